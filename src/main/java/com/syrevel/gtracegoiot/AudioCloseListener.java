/*
 * Handles the close button on the audio screen: it marks the activity as saved, disables the save
 * button and finishes the activity.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class AudioCloseListener implements View.OnClickListener {
	final ActivityMediaAudio activity;

	AudioCloseListener(ActivityMediaAudio ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		activity.saved = true;
		activity.saveButton.setEnabled(false);
		activity.finish();
	}
}
