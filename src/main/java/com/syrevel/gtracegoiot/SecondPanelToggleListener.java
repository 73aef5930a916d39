package com.syrevel.gtracegoiot;

import android.view.View;

class SecondPanelToggleListener implements View.OnClickListener {
    final ActivitySettingsMain activity;

    SecondPanelToggleListener(ActivitySettingsMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.layoutH.setVisibility(this.activity.layoutH.isShown() ? 8 : 0);
    }
}
