/*
 * Asks the video activity to switch cameras and flips the button label only if switchCamera
 * returned true.
 */
package com.syrevel.gtracegoiot;

import android.view.View;

class CameraSwitchListener implements View.OnClickListener {
	final ActivityMediaVideo activity;

	CameraSwitchListener(ActivityMediaVideo ac) {
		activity = ac;
	}

	@Override
	public void onClick(View v) {
		boolean selCam = activity.switchCamera();
		if (selCam) {
			String contCam = ((String) activity.cameraButton.getText()).toUpperCase();
			// Any label containing "1" becomes "Cam. 2". Every other label, including an
			// unexpected one, becomes "Cam. 1".
			if (contCam.contains("1")) {
				activity.cameraButton.setText("Cam. 2");
			} else {
				activity.cameraButton.setText("Cam. 1");
			}
		}
	}
}
