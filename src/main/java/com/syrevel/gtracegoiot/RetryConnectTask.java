/*
 * When run, asks the owning TCP client to send its first pending entry.
 */
package com.syrevel.gtracegoiot;

class RetryConnectTask implements Runnable {
	final TcpClientTask outer;

	RetryConnectTask(TcpClientTask outer) {
		this.outer = outer;
	}

    @Override
    public void run() {
    	outer.sendFirstPending();
    }
}
