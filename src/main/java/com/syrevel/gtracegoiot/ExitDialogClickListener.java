/*
 * A dialog button listener that closes the owning activity whichever button was pressed.
 */
package com.syrevel.gtracegoiot;

import android.app.Activity;
import android.content.DialogInterface;

class ExitDialogClickListener implements DialogInterface.OnClickListener {
    final Activity activity;

    ExitDialogClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
