/*
 * Runnable that passes its stored text and log level to SensorsLocationTracker.logEvent when
 * executed.
 */
package com.syrevel.gtracegoiot;

class PostLogTask implements Runnable {
	private final String text;
	private final int logLevel;
	final SensorsLocationTracker outer;
	
	PostLogTask(SensorsLocationTracker outer, String text, int logLevel) {
		this.outer = outer;
		this.text = text;
		this.logLevel = logLevel;
	}
	
    @Override
    public void run() {
		outer.logEvent(text, logLevel);
    }
}
