/*
 * Handles the clear button by calling clear(false) on the signature pad of the signature activity.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class SignatureClearListener implements View.OnClickListener {
	final ActivityMediaSignature activity;

	SignatureClearListener(ActivityMediaSignature ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		activity.signPad.clear(false);
	}
}
