/*
 * Opens the mode-specific information screen when the info box is tapped.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class InfoBoxClickListener implements View.OnClickListener
{
    final ActivityOBDDashboard activity;
    
    InfoBoxClickListener(ActivityOBDDashboard activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        this.activity.openMode12Infos();
    }
}
