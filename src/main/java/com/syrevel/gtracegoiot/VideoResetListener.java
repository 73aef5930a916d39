/*
 * Handles the delete button on the video screen. It deletes the file with the "BUTTON" argument,
 * hides delete and save, and shows the camera button again. It then returns the cycle to state 0
 * with the "Gravar" label and saved cleared.
 */
package com.syrevel.gtracegoiot;

import android.graphics.Color;
import android.view.View;

class VideoResetListener implements View.OnClickListener {
	final ActivityMediaVideo activity;

	VideoResetListener(ActivityMediaVideo ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		activity.deleteMediaFile("BUTTON");
		activity.deleteButton.setVisibility(View.INVISIBLE);
		activity.deleteButton.setEnabled(false);
		activity.saveButton.setVisibility(View.INVISIBLE);
		activity.saveButton.setEnabled(false);
		activity.cameraButton.setVisibility(View.VISIBLE);
		activity.cameraButton.setEnabled(true);
		activity.state = 0;
		activity.playStopButton.setText("Gravar");
		activity.saved = false;

		// The background ends up transparent. Blue is set first so the final call changes the
		// background from a different value.
		activity.preview.setBackgroundColor(Color.BLUE);
		activity.preview.setBackgroundColor(Color.TRANSPARENT);
	}
}
