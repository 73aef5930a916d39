/*
 * Keeps a PreDrawListener and a LoadFastMessagesTask reference so the listener can be unregistered
 * later from a posted Runnable.
 */
package com.syrevel.gtracegoiot;

/**
 * Unregisters the given PreDrawListener when run.
 */
class ActionTask implements Runnable {
	private final PreDrawListener listener;
	final LoadFastMessagesTask task;

	ActionTask(LoadFastMessagesTask task, PreDrawListener listener) {
		this.task = task;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.unregister();
	}
}
