package com.syrevel.gtracegoiot;

/**
 * Defers the receiver's logEvent call with the action and code captured at creation.
 */
class BootDelayedRunnable implements Runnable {
	private final int code;
	private final String action;
	final BootReceiver receiver;

	BootDelayedRunnable(BootReceiver receiver, String action, int code) {
		this.receiver = receiver;
		this.action = action;
		this.code = code;
	}

	@Override
	public void run() {
		receiver.logEvent(action, code);
	}
}
