/*
 * When video playback ends, this puts the screen back into its review state through the activity
 * that the toggle listener holds.
 */
package com.syrevel.gtracegoiot;

import android.media.MediaPlayer;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
	final VideoRecordToggleListener videoListener;

	VideoCompletionListener(VideoRecordToggleListener vrtl) {
		videoListener = vrtl;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		videoListener.activity.showReviewState();
	}
}
