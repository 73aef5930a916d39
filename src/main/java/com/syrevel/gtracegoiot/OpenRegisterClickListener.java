/*
 * A click listener on the status screen that opens ActivityRegisterProfile.
 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of it in the task.
 */
package com.syrevel.gtracegoiot;

import android.content.Intent;
import android.view.View;

class OpenRegisterClickListener implements View.OnClickListener {
    final ActivityStatus activity;

    OpenRegisterClickListener(ActivityStatus activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent(this.activity.getApplicationContext(), ActivityRegisterProfile.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.activity.startActivity(it);
    }
}
