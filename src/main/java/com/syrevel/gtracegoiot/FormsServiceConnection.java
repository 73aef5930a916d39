/*
 * Keeps the form screen's service field in step with the binding: it is set from the ServiceBinder
 * on connect and set back to null when the connection drops, so the screen must check it for null
 * before sending.
 */
package com.syrevel.gtracegoiot;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the form screen the bound service, through which a form is sent.
 */
class FormsServiceConnection implements ServiceConnection {
	final ActivityForms activity;

	FormsServiceConnection(ActivityForms activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.service = ((ServiceBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.service = null;
	}
}
