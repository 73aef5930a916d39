/*
 * Records video with audio into the intent's MEDIA_PATH, previewing on the VideoView's surface,
 * and switches between front and back cameras through CameraCapturer. The four buttons get
 * listeners built with this activity. A recording runs prepareRecorder, then start, then
 * stopRecording, which also hands the camera back. state 2 marks review, and onStop treats 1 and 3
 * as active. finish() returns the path with RESULT_OK when saved is set, otherwise
 * RESULT_CANCELED.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class ActivityMediaVideo extends Activity implements SurfaceHolder.Callback {

	private Intent intent = null;
	
	VideoView preview = null;
	Chronometer chronometer = null;
	Button playStopButton = null;
	Button deleteButton = null;
	Button saveButton = null;
	Button cameraButton = null;
	
	private Handler handler = new Handler();
	
	String path = "";
	/**
	 * showReviewState sets 2. onStop treats 1 and 3 as active and clicks the toggle button to end
	 * them.
	 */
	int state = 0;
	
	private MediaRecorder recorder = null;
	private SurfaceHolder holder = null;
	private MediaController controller = null;
	
	private CameraCapturer cameraHelper = null;
	private Camera camera = null;
	private int cameraId = 0;
	
	private final boolean canRecord = false;
	private final boolean canPlay = false;
	
	/**
	 * Set just before start() and cleared by stopRecording. switchCamera reads it to choose
	 * between stopping through the button and releasing directly.
	 */
	private boolean recording = false;
	boolean saved = false;	
	/**
	 * Chooses which camera prepareRecorder opens; switchCamera updates it from CameraCapturer
	 * after a successful switch.
	 */
	private boolean frontCamera = false;
	
	
	
	/**
	 * Returns true at once if a recorder already exists, so repeated calls reuse it. Otherwise it
	 * builds one on the preview surface and opens the back or front camera when none is held and
	 * the helper exists. It then sets the sources, the profile, the size, a 180000 ms (3 minute)
	 * limit, a 10000000 byte limit and the output path. A failed prepare() calls stopRecording,
	 * which also releases the camera, and returns false.
	 */
	@SuppressLint("NewApi")
	private boolean prepareRecorder() {
		try {
			
			if(recorder != null)
				return true;
				
			recorder = new MediaRecorder();
			if(recorder != null) {
				recorder.setPreviewDisplay(holder.getSurface());
				
				if(camera == null) {									
					if(cameraHelper != null) {
						if(!frontCamera)
							camera = CameraCapturer.openCamera("BACK", "VIDEO");
						else
							camera = CameraCapturer.openCamera("FRONT", "VIDEO");
					}
				}
				
				if(camera != null)
					recorder.setCamera(camera);
		        
		        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		        
		        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		        recorder.setProfile(profile);
		        
		        // Set after setProfile, so this replaces the profile's frame size with 640 by 480.
		        recorder.setVideoSize(640, 480);
		        recorder.setMaxDuration(180000);
		        recorder.setMaxFileSize(10000000);
		        
		        recorder.setOutputFile(path);    
		        
		        try {	        	
					recorder.prepare();
				} catch (Exception e) {
					stopRecording();
					return false;
				}
		        
				return true;
			}
		} catch (Exception ex) {			
		}
		return false;		
	}	
	
	
	/**
	 * Moves the screen into review: state 2, the toggle button labelled "Ver", the chronometer
	 * reset to now and stopped, preview playback stopped, and delete and save shown and enabled.
	 */
	public void showReviewState() {		
		state = 2;
		playStopButton.setText("Ver");
		chronometer.setTextColor(Color.BLACK);
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.stop();
		preview.stopPlayback();
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setEnabled(true);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setEnabled(true);		
	}
	
	// Deletes the file at the activity's media path; the argument is not used
	public void deleteMediaFile(String path) {
		
		try {
			File mediaFile = new File(this.path);
			if(mediaFile != null && mediaFile.exists()) {
				mediaFile.delete();
			}			
		} catch (Exception e) {			
		}		
	}


	/**
	 * While recording, the toggle button is clicked so its listener ends the recording. An idle
	 * recorder is just released, so prepareRecorder builds a new one for the new camera. Opens the
	 * camera opposite to frontCamera and, on success, takes cameraId and frontCamera from
	 * CameraCapturer. Returns false when there is no helper or the open fails, leaving camera
	 * unchanged.
	 */
	@SuppressLint("NewApi")
	public boolean switchCamera() {
		boolean result = false;
		if(cameraHelper != null) {
			if(recorder != null) {
				if(recording) {	
					if(playStopButton != null)
						playStopButton.performClick();					
				} else {
					try {
						recorder.release();
						recorder = null;
					} catch (Exception ex) {						
					}
				}
			}				
			Camera newCamera = null;
			if(frontCamera)
				newCamera = CameraCapturer.openCamera("BACK", "VIDEO");
			else
				newCamera = CameraCapturer.openCamera("FRONT", "VIDEO");			
			if(newCamera != null) {
				result = true;
				camera = newCamera;
				cameraId = CameraCapturer.getCameraId();
				frontCamera = CameraCapturer.isFrontCamera();
			}
		}
		return result;
	}
	
	
	/**
	 * recording is set before start(), so the failure path clears it again. A second call while
	 * recording starts nothing, because prepareRecorder reuses the recorder and the flag is
	 * already set.
	 */
	@SuppressLint("NewApi")
	public void startRecording() {
		if(prepareRecorder()) {
			if(recorder != null) {
				if(!recording) {
			        recording = true;
			        try {
			            recorder.start();
					} catch (Exception e) {
						// A failed start releases the recorder and camera and clears recording.
						stopRecording();
					}
		        }
			}
		}		
	}
	
	/**
	 * Also returns the camera through CameraCapturer.release and nulls it, so the next
	 * prepareRecorder reopens one. recording is cleared outside the try, so it ends false even if
	 * a step above throws.
	 */
	public void stopRecording() {
		
		try {
			if(recorder != null) {

				// stop() and release() each have their own try, so a recorder that never started
				// is still released, and recorder is nulled either way.
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				try {
					recorder.release();					
				} catch (Exception e) {
				}
				recorder = null;				
			}
			if(cameraHelper != null) {
				if(camera != null) {
					CameraCapturer.release("VIDEO");
					camera = null;
				}				
			}						
		} catch (Exception ex) {			
		}
		recording = false;
	}
	
	
	
	@Override
	public void finish() {
		
		Intent result = new Intent();
		result.putExtra("MEDIA_PATH", path);
		if(saved)
			setResult(RESULT_OK, result);
		else
			setResult(RESULT_CANCELED, result);
	    super.finish();
	}	
		
	
	/**
	 * The no-title feature is requested before setContentView, as Android requires. Delete and
	 * save start hidden and disabled until showReviewState. The camera button is enabled only when
	 * the helper reports at least one camera.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_media_video);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		intent = getIntent();
		
		cameraHelper = CameraCapturer.getInstance(this);
		
		path = intent.getStringExtra("MEDIA_PATH");		
		
		preview = (VideoView) findViewById(R.id.m_vdvPreview);
		holder = preview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		chronometer = (Chronometer) findViewById(R.id.m_chrDuration);
		chronometer.setBase(SystemClock.elapsedRealtime());
		
		playStopButton = (Button) findViewById(R.id.m_btnRecordPlayStop);
		deleteButton = (Button) findViewById(R.id.m_btnDelete);
		deleteButton.setVisibility(View.INVISIBLE);
		deleteButton.setEnabled(false);
		saveButton = (Button) findViewById(R.id.m_btnSave);
		saveButton.setVisibility(View.INVISIBLE);
		saveButton.setEnabled(false);
		
		cameraButton = (Button) findViewById(R.id.m_btnCamera);
		if(cameraHelper != null) {
			int numOfCameras = cameraHelper.getCameraCount();
			if(numOfCameras > 0) {
				cameraButton.setVisibility(View.VISIBLE);
				cameraButton.setEnabled(true);
			}			
		}
				
		playStopButton.setOnClickListener(new VideoRecordToggleListener(this));
		deleteButton.setOnClickListener(new VideoResetListener(this));
		saveButton.setOnClickListener(new VideoCloseListener(this));
		cameraButton.setOnClickListener(new CameraSwitchListener(this));
		
	}
	
	/**
	 * Clicking the toggle lets its listener end an active state first. Any recorder still held is
	 * then stopped, which also releases the camera.
	 */
	@Override
	protected void onStop() {

		super.onStop();		
	
		if(state == 1 || state == 3) {
			playStopButton.performClick();
		}
		if(recorder != null) {
			stopRecording();
		}	
	}
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		 
	}

	
	/**
	 * The recorder previews on this surface, so recording stops and the camera is released when
	 * the surface goes away.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRecording();		
	}	

}
