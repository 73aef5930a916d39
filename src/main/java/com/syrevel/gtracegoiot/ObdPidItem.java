/*
 * Holds one row for the OBD lists. pid, code and value are fixed when the row is built. Only the
 * supported flag can change later, through setSupported.
 */
package com.syrevel.gtracegoiot;

/**
 * One row of the OBD lists: a PID, its label and its display value. A row that is not supported
 * is not visible.
 */
public class ObdPidItem {

	private int pid;
	private String code;
	private String value;
	private boolean supported;

	public ObdPidItem(int pid, String code, String value, boolean supported) {
		this.pid = pid;
		this.code = code;
		this.value = value;
		this.supported = supported;
	}

	public int getPid() {
		return pid;
	}

	public String getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	/**
	 * Visibility has no rule of its own: it returns the supported flag unchanged.
	 */
	public boolean isVisible() {
		return supported;
	}
}
