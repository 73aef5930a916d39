/*
 * A click listener that switches the server panel between visible and gone. isShown is also false
 * when an ancestor is hidden, and that case makes the panel visible.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class FirstPanelToggleListener implements View.OnClickListener {
    final ActivitySettingsMain activity;

    FirstPanelToggleListener(ActivitySettingsMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.serverPanel.setVisibility(this.activity.serverPanel.isShown() ? View.GONE : View.VISIBLE);
    }
}
