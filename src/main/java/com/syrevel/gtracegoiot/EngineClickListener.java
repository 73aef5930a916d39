/*
 * Opens the trouble-code screen from the dashboard's engine indicator.
 */
package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.view.View;

class EngineClickListener implements View.OnClickListener
{
    final ActivityOBDDashboard activity;
    
    EngineClickListener(ActivityOBDDashboard activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        final Intent intent = new Intent(this.activity, ActivityOBDDTCs.class);
        // If that screen is already in the task, the activities above it are cleared and it is
        // reused, instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(intent);
    }
}
