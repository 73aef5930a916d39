/*
 * Restarts ActivityMessenger in a cleared task with OPTION set to RECONFIG, then closes the
 * parameters screen. Because the task is cleared, pressing back does not return here.
 */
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
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.activity.startActivity(it);
        this.activity.finish();
    }
}
