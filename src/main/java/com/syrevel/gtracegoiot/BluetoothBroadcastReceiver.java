/*
 * Discovers, pairs and then connects configured Bluetooth devices for the BluetoothLink it holds,
 * driven by system broadcasts. ACTION_FOUND collects unpaired devices in the link's deviceList.
 * When discovery finishes, createPendingBonds starts bonding one listed device, and each BONDED or
 * NONE bond broadcast, or the freezeTask watchdog, starts the next. Once no bond is pending,
 * configuration and paired devices are reloaded and connection attempts begin. The link's busy
 * flag stops a repeated discovery-finished broadcast from starting a parallel bond pass, and
 * pairing requests are answered with the configured pin.
 */
package com.syrevel.gtracegoiot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.reflect.Method;

class BluetoothBroadcastReceiver extends BroadcastReceiver {
	final BluetoothLink manager;
	/**
	 * One shared instance, so each removeCallbacks call cancels the exact watchdog that
	 * createPendingBonds posted; a new Runnable per post could not be cancelled this way.
	 */
	Runnable freezeTask = new BondFreezeRunnable(this);

	// Starts bonding with the next discovered, configured and unpaired device; returns false when nothing is pending.
	protected boolean createPendingBonds() {
		if (this.manager.deviceList == null) {
			this.manager.busy = false;
			return false;
		}
		int length = this.manager.deviceList.size();
		if (length <= 0)
			return false;
        length--;
		boolean start = false;
		// Walks from the last index down to 0, so removing the current entry never shifts an index
		// still to be visited. For example, with list [A, B, C], C already bonded and B
		// configured: C is removed, B gets createBond and is removed, the loop stops and returns
		// true, and A stays for the next call.
		while (length >= 0) {
			BluetoothDevice device = (BluetoothDevice) manager.deviceList.get(length);
			String deviceName = device.getName();
			int state = device.getBondState();
			// Devices already bonded or bonding are passed over, as are devices without a
			// configuration entry, but all of them are still removed from the list below.
			if ((device.getBondState() != BluetoothDevice.BOND_BONDED)
					&& (device.getBondState() != BluetoothDevice.BOND_BONDING)) {
				BluetoothDeviceConfig info = this.manager.findConfig(deviceName, "");
				// The 10000 ms watchdog posted next runs BondFreezeRunnable, which calls this
				// method again to move on to the next device if no bond state broadcast arrives.
				if (info != null) {
					// Watchdog in case the bond state never changes
					if (manager.handler != null)
						manager.handler.postDelayed(freezeTask, 10000);
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('d', "BluetoothMan", new StringBuilder().insert(0, "BluetoothMan::BluetoothBroadcastReceiver:checkBondBTDeviceCreation: ")
								.append(deviceName).append(" (").append(state).append(")").toString());
					try {
						// createBond is reached by reflection; any exception cancels the watchdog
						// and leaves start false, so the loop goes on to the next entry.
						Method method = device.getClass().getMethod("createBond", new Class[0]);
						method.invoke(device, new Object[0]);
						start = true;
					} catch (Exception e) {
						if (manager.handler != null)
							manager.handler.removeCallbacks(freezeTask);
						start = false;
						if (BluetoothLink.debugLog)
							FileLogger.writeLog('e', "BluetoothMan", new StringBuilder().insert(0, "BluetoothMan::BluetoothBroadcastReceiver:checkBondBTDeviceCreation: Error: ")
									.append(e.getMessage()).toString());
					}
				}
			}
            // Every examined entry is removed whatever its outcome, so a later call resumes from
            // the entries still left; a failed removal is ignored.
            try {
                manager.deviceList.remove(length);
            } catch (Exception e) {
            }
			if (start)
				break;
			length--;
		}
		// True only when a bond was started; the caller then waits for its bond state broadcast.
		return start;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice remote;
		String state;
		int newState;
		// Starting from an empty action means a null intent matches none of the branches below.
		String event = "";
		if (intent != null)
			event = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equals(event)) {
			if (BluetoothLink.debugLog)
				FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_FOUND");
			remote = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (remote != null) {
				String deviceName = remote.getName();
				// Only named devices that are neither bonded nor bonding are listed, and the
				// address scan below keeps one entry per address when a device is reported more
				// than once.
				if ((manager.deviceList != null) && (deviceName != null))
					if ((remote.getBondState() != BluetoothDevice.BOND_BONDED) && (remote.getBondState() != BluetoothDevice.BOND_BONDING)) {
						if (BluetoothLink.debugLog)
							FileLogger.writeLog('d', "BluetoothMan", new StringBuilder().insert(0, "BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_FOUND: ").
									append(deviceName).toString());
						int length = manager.deviceList.size();
						boolean found = false;
						if (length > 0)
							for (int i = 0; i <= length - 1; i++) {
								String listedAddress = ((BluetoothDevice) manager.deviceList.get(i)).getAddress();
								if (listedAddress.equals(remote.getAddress())) {
									found = true;
									break;
								}
							}
						if (!found)
							manager.deviceList.add(remote);
					}
			}
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(event)) {
			remote = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (remote != null) {
				String deviceName = remote.getName();
				newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
				intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
				// Any bond state broadcast cancels the watchdog, because the bond it guarded has
				// moved on.
				if (manager.handler != null)
					manager.handler.removeCallbacks(freezeTask);
				switch (newState) {
					case BluetoothDevice.BOND_NONE:
						if (BluetoothLink.debugLog)
							FileLogger.writeLog('d', "BluetoothMan", new StringBuilder().insert(0,
									"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_BOND_STATE_CHANGED:NONE:Unpaired with ")
									.append(deviceName).toString());
						break;
					case BluetoothDevice.BOND_BONDED:
						if (BluetoothLink.debugLog)
							FileLogger.writeLog('d', "BluetoothMan", new StringBuilder().insert(0,
									"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_BOND_STATE_CHANGED:BONDED:Paired with ")
									.append(deviceName).toString());
						break;
					case BluetoothDevice.BOND_BONDING:
						if (BluetoothLink.debugLog)
							FileLogger.writeLog('d', "BluetoothMan", new StringBuilder().insert(0,
									"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_BOND_STATE_CHANGED:BONDING:Pairing with ")
									.append(deviceName).toString());
						break;
				}
				// BONDED and NONE both end a bond attempt, whether it succeeded or failed, so
				// either one starts the next pending bond. Only when none is left are
				// configuration and paired devices reloaded and connections started; BONDING just
				// waits.
				if (((newState == BluetoothDevice.BOND_BONDED) || (newState == BluetoothDevice.BOND_NONE))
						&& (!createPendingBonds())) {
					manager.loadConfig();
					manager.loadPairedDevices();
					manager.initiateConnectionAttempts("ACTION_BOND_STATE_CHANGED/BOND_BONDED-BOND_NONE");
				}
			}
		} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(event)) {
			// Scan mode changes are only logged; none of these cases changes any state.
			newState = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, Integer.MIN_VALUE);
			switch (newState) {
				case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('d', "BluetoothMan",
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_SCAN_MODE_CHANGED:CONNECTABLE");
					break;
				case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('d', "BluetoothMan",
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_SCAN_MODE_CHANGED:DISCOVERABLE");
					break;
				case BluetoothAdapter.SCAN_MODE_NONE:
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('d', "BluetoothMan",
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_SCAN_MODE_CHANGED:NONE");
					break;
				case BluetoothAdapter.STATE_CONNECTING:
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('d', "BluetoothMan",
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_SCAN_MODE_CHANGED:CONNECTING");
					break;
				case BluetoothAdapter.STATE_CONNECTED:
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('d', "BluetoothMan",
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_SCAN_MODE_CHANGED:CONNECTED");
					break;
			}
		} else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(event)) {
			// Clearing busy here and when discovery starts lets the following
			// ACTION_DISCOVERY_FINISHED run a bond pass.
			manager.busy = false;
			if (BluetoothLink.debugLog)
				FileLogger.writeLog('d', "BluetoothMan",
						"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_REQUEST_DISCOVERABLE");
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(event)) {
			manager.busy = false;
			if (BluetoothLink.debugLog)
				FileLogger.writeLog('d', "BluetoothMan",
						"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_DISCOVERY_STARTED");
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(event)) {
			if (BluetoothLink.debugLog)
				FileLogger.writeLog('d', "BluetoothMan",
						"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_DISCOVERY_FINISHED");
			// Within this receiver, busy is cleared only by a discovery start, a discoverable
			// request or a null deviceList, so a second finish broadcast without one of these in
			// between returns here.
			if (manager.busy)
				return;
			manager.busy = true;
			if (!createPendingBonds()) {
				manager.loadConfig();
				manager.loadPairedDevices();
				manager.initiateConnectionAttempts("ACTION_DISCOVERY_FINISHED");
			}
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(event)) {
			newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
			// This default text stays for any state value outside the four cases below, and the
			// final log line reports it.
			state = "Bluetooth Status ERROR!!!";
			switch (newState) {
				case BluetoothAdapter.STATE_OFF:
					TrackerApplication.bluetoothOn = false;
					TrackerApplication.updateIgnitionStatus(this.manager.context,"BluetoothManRun/STATE_OFF");
					state = "Bluetooth Status OFF!!!";
					// With retries equal to 1 the adapter is restarted; any other count disables
					// it.
					if (manager.retries == 1)
						manager.restartAdapter();
					else
						manager.disableAdapter();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					TrackerApplication.bluetoothOn = false;
					TrackerApplication.updateIgnitionStatus(this.manager.context,"BluetoothManRun/STATE_TURNING_OFF");
					state = "Bluetooth Status Turning OFF...";
					// The bond watchdog is cancelled as the adapter goes down, so it cannot start
					// a bond pass on a closing adapter.
					if (manager.handler != null)
						manager.handler.removeCallbacks(freezeTask);
					break;
				case BluetoothAdapter.STATE_ON:
					TrackerApplication.bluetoothOn = true;
					TrackerApplication.updateIgnitionStatus(manager.context,"BluetoothMan/STATE_ON");
					state = "Bluetooth Status ON!!!";
					manager.loadConfig();
					manager.loadPairedDevices();
					// Connections start at once when verifyConfiguredAndPairedDevices passes and
					// at least one device is paired. Otherwise discovery runs, and its finish
					// broadcast leads on to bonding.
					if (manager.verifyConfiguredAndPairedDevices() && (manager.pairedCount > 0))
						manager.initiateConnectionAttempts("ACTION_STATE_CHANGED/STATE_ON");
					else
						manager.startDiscovery();
					// Message 1007 carries the state text and paired count to the caller handler,
					// and is sent only while debug logging is on.
					if (BluetoothLink.debugLog && (BluetoothLink.callerHandler != null))
						BluetoothLink.callerHandler.obtainMessage(1007, new StringBuilder(state).append(" CountPairedDevices: ").append(manager.pairedCount).toString()).sendToTarget();
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					TrackerApplication.bluetoothOn = true;
					TrackerApplication.updateIgnitionStatus(manager.context,"BluetoothMan/STATE_TURNING_ON");
					state = "Bluetooth Status Turning ON...";
					break;
			}
			if (BluetoothLink.debugLog)
				FileLogger.writeLog('d', "BluetoothMan", new StringBuilder().insert(0,
						"BluetoothMan::BluetoothBroadcastReceiver:onReceive:ACTION_STATE_CHANGED: ").append(state).toString());
		} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(event)) {
			if (BluetoothLink.debugLog)
				FileLogger.writeLog('d', "BluetoothMan", "BluetoothMan::BluetoothBroadcastReceiver:onReceive:PAIRING_REQUEST");
			BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String deviceName = device.getName();
			BluetoothDeviceConfig info = manager.findConfig(deviceName, "");
			String pin = "";
			// The pin of the matching configuration entry is sent. Without an
			// entry, or with an empty value, the request is left to the system.
			if (info != null)
				pin = info.pin;
			if (!TextUtils.isEmpty(pin)) {
				if (BluetoothLink.debugLog)
					FileLogger.writeLog('d', "BluetoothMan", new StringBuilder().insert(0,
							"BluetoothMan::BluetoothBroadcastReceiver:onReceive:PAIRING_REQUEST:PIN found: ").append(pin).toString());
				// Answer the pairing request through hidden BluetoothDevice methods
				try {
					// convertPinToBytes is invoked statically with the pin, and its byte array is
					// passed to setPin.
					Method setPin = device.getClass().getMethod("setPin", byte[].class);
					setPin.invoke(device, (byte[]) device.getClass().getMethod("convertPinToBytes", String.class).
							invoke(device.getClass(), pin));
				} catch (Exception e) {
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('e', "BluetoothMan", new StringBuilder().insert(0,
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:PAIRING_REQUEST ERROR: ").append(e.getMessage()).toString());
				}
				// Each hidden call has its own try, so a failure in one is logged and the next one
				// is still attempted.
				try {
					device.getClass().getMethod("setPairingConfirmation", Boolean.TYPE).invoke(device, true);
				} catch (Exception e) {
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('e', "BluetoothMan", new StringBuilder().insert(0,
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:PAIRING_REQUEST ERROR2: ").append(e.getMessage()).toString());
				}
				try {
					device.getClass().getMethod("cancelPairingUserInput", Boolean.TYPE).invoke(device, null);
				} catch (Exception e) {
					if (BluetoothLink.debugLog)
						FileLogger.writeLog('e', "BluetoothMan", new StringBuilder().insert(0,
								"BluetoothMan::BluetoothBroadcastReceiver:onReceive:PAIRING_REQUEST ERROR3: ").append(e.getMessage()).toString());
				}
			}
		}
	}

	BluetoothBroadcastReceiver(BluetoothLink manager) {
		this.manager = manager;
	}
}
