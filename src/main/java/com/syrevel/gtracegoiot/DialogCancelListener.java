/*
 * Button handler that cancels the dialog it was clicked in, whichever button was pressed.
 */
package com.syrevel.gtracegoiot;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
	final ActivityMessenger activity;

	DialogCancelListener(ActivityMessenger ma) {
		activity = ma;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
