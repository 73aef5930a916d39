/*
 * Dispatches internal messages by their what code for the BluetoothLink it holds. Codes 1002,
 * 1003, 1005 and 1007 are passed on with the same code and object to the static callerHandler when
 * one is set, and 1009 is passed on as code 1. 1001 cancels discovery, 1003 and 1006 stop
 * communication for the named device, and 1002, 1003 and 1004 retry the configured devices only
 * while the link is running. Any other code is ignored.
 */
package com.syrevel.gtracegoiot;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

class BluetoothEventHandler extends Handler {
	final BluetoothLink manager;

	BluetoothEventHandler(BluetoothLink manager) {
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 1001:
			{
				manager.cancelDiscovery();
				break;
			}
			case 1002:
			{
				String message = (String) msg.obj;
				if (BluetoothLink.callerHandler != null)
					BluetoothLink.callerHandler.obtainMessage(1002, message).sendToTarget();
				if (this.manager.running)
					this.manager.tryToConnectConfiguredDevices();
				break;
			}
			case 1003:
			{
				String message = (String) msg.obj;
				if (BluetoothLink.callerHandler != null)
					BluetoothLink.callerHandler.obtainMessage(1003, message).sendToTarget();
				manager.stopCommunication(message, "BLUETOOTH DISCONNECTED DEVICE");
				if (this.manager.running)
					this.manager.tryToConnectConfiguredDevices();
				break;
			}
			case 1004:
			{
				if (manager.running)
					manager.tryToConnectConfiguredDevices();
				break;
			}
			case 1005:
			{
				String deviceName = (String) msg.obj;
				if (BluetoothLink.callerHandler != null)
					BluetoothLink.callerHandler.obtainMessage(1005, deviceName).sendToTarget();
				break;
			}
			case 1006:
			{
				String deviceName = (String) msg.obj;
				manager.stopCommunication(deviceName, "BLUETOOTH DISCONNECTED DEVICE");
				break;
			}
			case 1007:
			{
				String stateDesc = (String) msg.obj;
				if (BluetoothLink.callerHandler != null)
					BluetoothLink.callerHandler.obtainMessage(1007, stateDesc).sendToTarget();
				break;
			}
			// Restarts communication for a device dropped by a read error, passing arg1 as the
			// reconnect count. Devices without a configuration entry stay stopped.
			case 1008:
			{
				BluetoothDevice device = (BluetoothDevice) msg.obj;
				int reconnectCount = msg.arg1;
				if (device != null) {
					String deviceName = device.getName();
					// The old session is stopped before a new one is started under the same device
					// name.
					manager.stopCommunication(deviceName, "BLUETOOTH DISCONNECTED DEVICE BY READ ERROR");
					BluetoothDeviceConfig info = manager.findConfig(deviceName, "");
					if (info != null)
						manager.startCommunication(device, info.name, info.protocol, true, reconnectCount, null);
				}
				break;
			}
			case 1009:
			{
				String eventString = (String) msg.obj;
				if (BluetoothLink.callerHandler != null) {
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('i', "BluetoothMan", "BluetoothMan::run: PUBLISHING EVENT!!!");
					// Events reach the caller under code 1, not 1009, and are logged as lost when
					// no caller is set.
					BluetoothLink.callerHandler.obtainMessage(1, eventString).sendToTarget();
				} else if (BluetoothLink.debugLog) {
					FileLogger.writeLog('e', "BluetoothMan", "BluetoothMan::run: PUBLISHING EVENT CALLER UNDEFINED!!!");
				}
				break;
			}
		}
	}
}
