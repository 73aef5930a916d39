/*
 * Sets ScreenReceiver.pressCount back to zero when it runs, so counting starts over after the
 * posted delay.
 */
package com.syrevel.gtracegoiot;

/**
 * Posted with a delay; clears the toggle count when it fires.
 */
class ScreenResetCounterTask implements Runnable {
	final ScreenReceiver outer;

	ScreenResetCounterTask(ScreenReceiver outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.pressCount = 0;
	}
}
