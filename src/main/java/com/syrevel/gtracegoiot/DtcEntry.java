/*
 * Wraps a trouble code as an ObdPidItem, passing 0 first, then the code, the name and the visible
 * flag.
 */
package com.syrevel.gtracegoiot;

/**
 * A trouble code row: the code is shown as the label and its description as the value.
 */
public class DtcEntry extends ObdPidItem {

	public DtcEntry(String code, String name, boolean visible) {
		super(0, code, name, visible);
	}
}
