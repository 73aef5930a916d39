package com.syrevel.gtracegoiot;

import android.content.Context;
import android.hardware.Camera;

/**
 * Holds the one camera the app records with. openCamera releases the camera it holds before
 * opening another; for the owner "VIDEO" the camera is opened unlocked, as MediaRecorder.setCamera
 * needs it, and release("VIDEO") locks it again before releasing it.
 */
class CameraCapturer {

	private static CameraCapturer instance = null;
	private static Camera camera = null;
	private static String owner = "";
	private static int cameraId = -1;
	private static boolean frontCamera = false;

	static synchronized CameraCapturer getInstance(Context context) {
		if (instance == null)
			instance = new CameraCapturer();
		return instance;
	}

	int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	/**
	 * Opens the first camera facing "BACK" or "FRONT"; null when there is none or it cannot be
	 * opened. The id and facing of the camera opened are kept for getCameraId / isFrontCamera.
	 */
	static synchronized Camera openCamera(String facing, String who) {
		int wanted = "FRONT".equals(facing) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == wanted) {
				release(owner);
				try {
					camera = Camera.open(id);
					if ("VIDEO".equals(who))
						camera.unlock();
				} catch (Exception ex) {
					camera = null;
					return null;
				}
				owner = who;
				cameraId = id;
				frontCamera = wanted == Camera.CameraInfo.CAMERA_FACING_FRONT;
				return camera;
			}
		}
		return null;
	}

	static int getCameraId() {
		return cameraId;
	}

	static boolean isFrontCamera() {
		return frontCamera;
	}

	static synchronized void release(String who) {
		if (camera == null)
			return;
		try {
			if ("VIDEO".equals(who))
				camera.lock();
			camera.release();
		} catch (Exception ex) {
		}
		camera = null;
	}
}
