package com.syrevel.gtracegoiot;

/**
 * Defers the receiver's logEvent call with the message and level captured at creation.
 */
class BootDelayedRunnable implements Runnable {
	private final int level;
	private final String message;
	final BootReceiver receiver;

	BootDelayedRunnable(BootReceiver receiver, String message, int level) {
		this.receiver = receiver;
		this.message = message;
		this.level = level;
	}

	@Override
	public void run() {
		receiver.logEvent(message, level);
	}
}
