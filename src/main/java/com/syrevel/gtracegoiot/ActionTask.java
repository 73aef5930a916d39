package com.syrevel.gtracegoiot;

/**
 * Unregisters the given PreDrawListener when run.
 */
class ActionTask implements Runnable {
	private final PreDrawListener command;
	final LoadFastMessagesTask outer;

	ActionTask(LoadFastMessagesTask outer, PreDrawListener command) {
		this.outer = outer;
		this.command = command;
	}

	@Override
	public void run() {
		command.unregister();
	}
}
