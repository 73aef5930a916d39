/*
 * Starts a fresh device search when the disconnected indicator is tapped.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class DisconnectedClickListener implements View.OnClickListener
{
    final ActivityOBDDashboard activity;
    
    DisconnectedClickListener(ActivityOBDDashboard activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        this.activity.startDeviceSearch();
    }
}
