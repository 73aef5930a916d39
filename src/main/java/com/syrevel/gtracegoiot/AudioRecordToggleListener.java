/*
 * Runs the audio screen's four-step cycle on one button. State 0 starts recording, 1 stops it, 2
 * starts playback, and 3 stops playback and returns to 2. Each branch first moves the shared state
 * counter, then relabels the button and recolors and starts or stops the chronometer. Delete and
 * save are enabled only while nothing is recording or playing. State goes back to 0 only through
 * the reset handler.
 */
package com.syrevel.gtracegoiot;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

class AudioRecordToggleListener implements View.OnClickListener {
	final ActivityMediaAudio activity;

	AudioRecordToggleListener(ActivityMediaAudio ac) {
		activity = ac;
	}

	@Override
	public void onClick(final View v) {
		if (activity.state == 0) { // Gravar
			activity.state++;
			activity.playStopButton.setText("Parar");
			activity.deleteButton.setEnabled(false);
			activity.saveButton.setEnabled(false);
			activity.chronometer.setTextColor(Color.parseColor("#AD1457"));

			// Rebasing to the current elapsed time makes the chronometer count this take from
			// zero.
			activity.chronometer.setBase(SystemClock.elapsedRealtime());
			activity.chronometer.start();

			activity.startRecording();
		} else {
			if (activity.state == 1) { // Parar Gravação
				activity.state++;
				activity.playStopButton.setText("Ouvir");
				activity.chronometer.setTextColor(Color.BLACK);

				activity.chronometer.setBase(SystemClock.elapsedRealtime());
				activity.chronometer.stop();
				activity.deleteButton.setEnabled(true);
				activity.saveButton.setEnabled(true);
				activity.releaseRecorder(true);
			} else {
				if (activity.state == 2) { // Ouvir
					activity.state++;
					activity.playStopButton.setText("Parar");
					activity.chronometer.setTextColor(Color.parseColor("#4614AD"));

					activity.chronometer.setBase(SystemClock.elapsedRealtime());
					activity.chronometer.start();
					activity.deleteButton.setEnabled(false);
					activity.saveButton.setEnabled(false);

					activity.startPlayback();
				} else if (activity.state == 3) { // Parar Ouvir
					// This is assigned rather than decremented, so repeated listen/stop presses
					// only alternate between 2 and 3.
					activity.state = 2;
					activity.playStopButton.setText("Ouvir");
					activity.chronometer.setTextColor(Color.BLACK);

					activity.chronometer.setBase(SystemClock.elapsedRealtime());
					activity.chronometer.stop();
					activity.deleteButton.setEnabled(true);
					activity.saveButton.setEnabled(true);

					activity.stopPlayback();
				}
			}
		}
	}
}
