/*
 * Shows or hides a dashboard panel on each tap.
 */
package com.syrevel.gtracegoiot;

import android.view.View;
import android.widget.LinearLayout;

class FirstButtonClickListener implements View.OnClickListener
{
    final ActivityOBDDashboard activity;
    private final LinearLayout layout;
    
    FirstButtonClickListener(ActivityOBDDashboard activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }
    
    @Override
    public void onClick(View v) {
        if (this.layout.getVisibility() == View.VISIBLE) {
            // GONE, rather than INVISIBLE, also frees the panel's space in the layout.
            this.layout.setVisibility(View.GONE);
            return;
        }
        this.layout.setVisibility(View.VISIBLE);
    }
}
