/*
 * Connects the messenger activity to its service. On connect it flags the activity as bound, casts
 * the binder, stores the service and reports the current activity name. On disconnect it clears
 * the flag and the service reference.
 */
package com.syrevel.gtracegoiot;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class MessengerServiceConnection implements ServiceConnection {
	final ActivityMessenger activity;

	MessengerServiceConnection(ActivityMessenger am) {
		activity = am;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// This is set before the cast, so the flag stays true even if the cast or lookup fails and
		// the error is swallowed below.
		activity.serviceBound = true;
		// Bound to the service, cast the IBinder and get the service instance

		try {
			activity.serviceBinder = (ServiceBinder) service;

			activity.service = activity.serviceBinder.getService();
			activity.service.setCurrentActivity("ActivityMessenger");
		} catch (Exception e) {
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
		activity.service = null;
	}
}
