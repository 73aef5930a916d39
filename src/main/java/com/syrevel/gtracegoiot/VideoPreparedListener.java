/*
 * Once the video is ready, this resizes the preview so the whole frame fits without distortion. It
 * then attaches a media controller anchored to the preview and starts playback if the preview is
 * not already playing.
 */
package com.syrevel.gtracegoiot;

import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.MediaController;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
	final VideoRecordToggleListener videoListener;

	VideoPreparedListener(VideoRecordToggleListener vrtl) {
		videoListener = vrtl;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Adjust surface size and ratio
		final int videoWidth = mp.getVideoWidth();
		final int videoHeight = mp.getVideoHeight();
		final int screenWidth = videoListener.activity.preview.getWidth();
		final int screenHeight = videoListener.activity.preview.getHeight();

		// The smaller ratio keeps the whole frame visible. For example, a 1920x1080 video in a
		// 1080x1920 preview gives min(0.5625, 1.78) = 0.5625, which makes the preview 1080x607.
		final float scale = Math.min(
				(float) screenWidth / (float) videoWidth,
				(float) screenHeight / (float) videoHeight);
		ViewGroup.LayoutParams params = videoListener.activity.preview.getLayoutParams();
		params.width = (int) ((float) videoWidth * scale);
		params.height = (int) ((float) videoHeight * scale);

		videoListener.activity.preview.setLayoutParams(params);

		// Add a media-controller
		MediaController mc = new MediaController(videoListener.activity);
		videoListener.activity.preview.setMediaController(mc);
		mc.setAnchorView(videoListener.activity.preview);

		if (!videoListener.activity.preview.isPlaying()) {
			videoListener.activity.preview.start();
		}
	}
}
