/*
 * When playback reaches its end, this simulates a press of the play/stop button, so that button's
 * click handler stops playback and restores the controls as if the user had pressed it. The player
 * and the button must both exist first.
 */
package com.syrevel.gtracegoiot;

import android.media.MediaPlayer;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
	final ActivityMediaAudio activity;

	AudioCompletionListener(ActivityMediaAudio ac) {
		activity = ac;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (activity.player != null && activity.playStopButton != null) {
			activity.playStopButton.performClick();
		}
	}
}
