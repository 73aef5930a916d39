/*
 * Runnable that passes its stored text and log level to TcpClientTask.logMessage when executed.
 */
package com.syrevel.gtracegoiot;

class PostStatusTask implements Runnable {
	private final String text;
	private final int logLevel;
	final TcpClientTask outer;

	PostStatusTask(TcpClientTask outer, String text, int logLevel) {
		this.outer = outer;
		this.text = text;
		this.logLevel = logLevel;
	}

    @Override
    public void run() {
		outer.logMessage(text, logLevel);
    }
}
