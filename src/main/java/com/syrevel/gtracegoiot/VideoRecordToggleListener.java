/*
 * Steps the video screen through four states on one button. State 0 records, 1 stops recording, 2
 * loads the file into the preview for viewing, and 3 stops viewing. Delete, save and camera are
 * hidden and disabled while recording. Delete and save come back after recording and after
 * viewing, but the camera button reappears only through the reset handler.
 */
package com.syrevel.gtracegoiot;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

class VideoRecordToggleListener implements View.OnClickListener {
	final ActivityMediaVideo activity;

	VideoRecordToggleListener(ActivityMediaVideo ac) {
		activity = ac;
	}

	@Override
	public void onClick(final View v) {
		if (activity.state == 0) { // Gravar
			activity.state++;
			activity.playStopButton.setText("Parar");
			activity.deleteButton.setVisibility(View.INVISIBLE);
			activity.deleteButton.setEnabled(false);
			activity.saveButton.setVisibility(View.INVISIBLE);
			activity.saveButton.setEnabled(false);
			activity.cameraButton.setVisibility(View.INVISIBLE);
			activity.cameraButton.setEnabled(false);
			activity.chronometer.setTextColor(Color.parseColor("#AD1457"));

			activity.chronometer.setBase(SystemClock.elapsedRealtime());
			activity.chronometer.start();

			activity.startRecording();
		} else {
			if (activity.state == 1) { // Parar Gravação
				activity.state++;
				activity.playStopButton.setText("Ver");
				activity.chronometer.setTextColor(Color.BLACK);

				activity.chronometer.setBase(SystemClock.elapsedRealtime());
				activity.chronometer.stop();
				activity.deleteButton.setVisibility(View.VISIBLE);
				activity.deleteButton.setEnabled(true);
				activity.saveButton.setVisibility(View.VISIBLE);
				activity.saveButton.setEnabled(true);

				activity.stopRecording();
			} else {
				if (activity.state == 2) { // Ver
					activity.state++;
					activity.playStopButton.setText("Parar");
					activity.chronometer.setTextColor(Color.parseColor("#4614AD"));

					activity.chronometer.setBase(SystemClock.elapsedRealtime());
					activity.chronometer.start();
					// Playback is not started here. The prepared listener starts it once the file
					// is loaded, and the completion listener restores the review state when it
					// ends.
					activity.preview.setVideoPath(activity.path);
					activity.preview.setKeepScreenOn(true);
					activity.preview.setOnPreparedListener(new VideoPreparedListener(this));
					activity.preview.setOnCompletionListener(new VideoCompletionListener(this));
					activity.deleteButton.setVisibility(View.INVISIBLE);
					activity.deleteButton.setEnabled(false);
					activity.saveButton.setVisibility(View.INVISIBLE);
					activity.saveButton.setEnabled(false);
				} else if (activity.state == 3) { // Parar Ver
					// Stopping a view uses the same call as playback completion, so both paths
					// restore the controls identically.
					activity.showReviewState();
				}
			}
		}
	}
}
