/*
 * Resets the TCP connection after a reply timeout; then, even if the reset throws, it waits 2000
 * ms and calls connect again.
 */
package com.syrevel.gtracegoiot;

class DisconnectTask implements Runnable {
	final TcpClientTask outer;

	DisconnectTask(TcpClientTask outer) {
		this.outer = outer;
	}
	
    @Override
    public void run() {
    	try {
	    	outer.resetConnection("Disconnecting checkReply TIMEOUT...");
    	} finally {
    		try {
    			Thread.sleep(2000);
    			outer.connect();
    		} catch (Exception e) {
    		}
    	}

    }
}
