/*
 * Fires when a Bluetooth connection attempt times out, logging the device name if debug logging is
 * on, then calling reportConnectFailure.
 */
package com.syrevel.gtracegoiot;

class ConnectionTimeoutTask implements Runnable {
	final BluetoothConnectionThread outer;
	
	ConnectionTimeoutTask(BluetoothConnectionThread outer) {
		this.outer = outer;
	}
	
    @Override
    public void run() {
    	if(outer.debugLogging) FileLogger.writeLog('d', "ThreadConnectionBTdevice", "ThreadConnectionBTdevice::runTimeoutConnection: With " + outer.deviceName);
    	outer.reportConnectFailure();
    }
}
