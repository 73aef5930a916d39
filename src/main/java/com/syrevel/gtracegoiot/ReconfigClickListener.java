package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.view.View;

class ReconfigClickListener implements View.OnClickListener {
    final ActivitySettingsParameters activity;

    ReconfigClickListener(ActivitySettingsParameters activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent(this.activity.getApplicationContext(), ActivityMessenger.class);
        it.putExtra("OPTION", "RECONFIG");
        it.addFlags(335577088);
        this.activity.startActivity(it);
        this.activity.finish();
    }
}
