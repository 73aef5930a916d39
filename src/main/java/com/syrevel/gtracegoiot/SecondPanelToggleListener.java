/*
 * A click listener that switches the device panel between visible and gone. isShown is false when
 * any ancestor is hidden, and that case also makes it visible.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class SecondPanelToggleListener implements View.OnClickListener {
    final ActivitySettingsMain activity;

    SecondPanelToggleListener(ActivitySettingsMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.devicePanel.setVisibility(this.activity.devicePanel.isShown() ? View.GONE : View.VISIBLE);
    }
}
