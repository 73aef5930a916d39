/*
 * Runs when a bond started by createPendingBonds gets no bond state broadcast within the delay. It
 * tries the next pending device, or, when none is left, reloads the configuration and paired
 * devices and starts connection attempts.
 */
package com.syrevel.gtracegoiot;

class BondFreezeRunnable implements Runnable {
	final BluetoothBroadcastReceiver receiver;

	BondFreezeRunnable(BluetoothBroadcastReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		if (BluetoothLink.debugLog)
			FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::BluetoothBroadcastReceiver.runFreezeBonded");
		if (!receiver.createPendingBonds()) {
			receiver.manager.loadConfig();
			receiver.manager.loadPairedDevices();
			receiver.manager.initiateConnectionAttempts("runFreezeBonded");
		}
	}
}
