/*
 * Handles the delete button on the audio screen: it removes the recorded file, disables delete and
 * save, and returns the cycle to state 0 with the "Gravar" label and saved cleared.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class AudioResetListener implements View.OnClickListener {
	final ActivityMediaAudio activity;

	AudioResetListener(ActivityMediaAudio ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		activity.deleteMediaFile();
		activity.deleteButton.setEnabled(false);
		activity.saveButton.setEnabled(false);
		activity.state = 0;
		activity.playStopButton.setText("Gravar");
		activity.saved = false;
	}
}
