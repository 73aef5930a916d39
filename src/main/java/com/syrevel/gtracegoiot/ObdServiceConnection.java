/*
 * Tracks the binding to the OBD service for the dashboard, keeping its bound flag and service
 * reference current.
 */
package com.syrevel.gtracegoiot;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class ObdServiceConnection implements ServiceConnection
{
    final ActivityOBDDashboard activity;
    
    ObdServiceConnection(ActivityOBDDashboard activity) {
        this.activity = activity;
    }
    
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        this.activity.serviceBound = true;
        // The cast assumes the service returns a ServiceBinder; any other binder type throws
        // ClassCastException here.
        this.activity.serviceBinder = (ServiceBinder)binder;
        this.activity.service = this.activity.serviceBinder.getService();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Clearing the flag and the reference tells the dashboard the service is no longer usable.
        this.activity.serviceBound = false;
        this.activity.service = null;
    }
}
