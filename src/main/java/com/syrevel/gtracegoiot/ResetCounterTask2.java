package com.syrevel.gtracegoiot;

/**
 * Posted with a delay; clears the toggle count when it fires.
 */
class ResetCounterTask2 implements Runnable {
	final ScreenReceiver outer;

	ResetCounterTask2(ScreenReceiver outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.pressCount = 0;
	}
}
