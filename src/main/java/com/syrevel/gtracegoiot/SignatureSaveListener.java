/*
 * Handles the save button on the signature screen: it stores saveSignature's result in the saved
 * flag, then finishes the activity whether or not saving succeeded.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class SignatureSaveListener implements View.OnClickListener {
	final ActivityMediaSignature activity;

	SignatureSaveListener(ActivityMediaSignature ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		activity.saved = activity.saveSignature();
		activity.finish();
	}
}
