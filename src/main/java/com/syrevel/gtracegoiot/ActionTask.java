package com.syrevel.gtracegoiot;

/**
 * Unregisters the given PreDrawListener when run.
 */
class ActionTask implements Runnable {
	private final PreDrawListener command;
	final LoadMessagesTask2 outer;

	ActionTask(LoadMessagesTask2 outer, PreDrawListener command) {
		this.outer = outer;
		this.command = command;
	}

	@Override
	public void run() {
		command.unregister();
	}
}
