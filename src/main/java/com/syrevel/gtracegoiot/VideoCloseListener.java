/*
 * Handles the close button on the video screen: it marks the activity as saved and finishes it.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class VideoCloseListener implements View.OnClickListener {
	final ActivityMediaVideo activity;

	VideoCloseListener(ActivityMediaVideo ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		activity.saved = true;
		activity.finish();
	}
}
