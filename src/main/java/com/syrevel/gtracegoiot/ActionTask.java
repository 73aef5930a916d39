package com.syrevel.gtracegoiot;

/**
 * Unregisters the given PreDrawWatcher when run.
 */
class ActionTask implements Runnable {
	private final PreDrawWatcher command;
	final LoadMessagesTask2 outer;

	ActionTask(LoadMessagesTask2 outer, PreDrawWatcher command) {
		this.outer = outer;
		this.command = command;
	}

	@Override
	public void run() {
		command.unregister();
	}
}
