/*
 * Runnable that forwards its stored text and log level to ScreenReceiver.notifyStatus, so
 * postToHandler can run the call on a Handler.
 */
package com.syrevel.gtracegoiot;

class NotifyStatusTask implements Runnable {
	private final String text;
	private final int logLevel;
	final ScreenReceiver outer;
	
	NotifyStatusTask(ScreenReceiver outer, String text, int logLevel) {
		this.outer = outer;
		this.text = text;
		this.logLevel = logLevel;
	}
	
    @Override
    public void run() {
		outer.notifyStatus(text, logLevel);
    }
}
