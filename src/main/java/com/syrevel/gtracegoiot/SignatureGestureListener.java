/*
 * Gesture listener for the signature overlay. It keeps a reference to the activity but takes no
 * action when a gesture is performed.
 */
package com.syrevel.gtracegoiot;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;

public class SignatureGestureListener implements GestureOverlayView.OnGesturePerformedListener {
    final ActivityMediaSignature activity;

	public SignatureGestureListener(ActivityMediaSignature ac) {
		activity = ac;
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Intentionally empty
	}


}
