/*
 * Runs when a reply check times out: it logs when debug logging is on, then sends message 1008
 * with the device and arg1 = 1, unless the thread is canceled or has no handler.
 */
package com.syrevel.gtracegoiot;

import android.os.Message;

class CheckReplyTimeoutTask implements Runnable {
	final BluetoothConnectionThread outer;

	CheckReplyTimeoutTask(BluetoothConnectionThread outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		if(outer.debugLogging) FileLogger.writeLog('e', "ThreadConnectionBTdevice", "[" + outer.deviceName + "] CheckReply TIMEOUT");
		if(!outer.canceled && outer.handler!=null) {
			Message message = outer.handler.obtainMessage();
			message.what = 1008;
			message.obj = outer.device;
			message.arg1 = 1;
			outer.handler.sendMessage(message);
		}
	}
}
