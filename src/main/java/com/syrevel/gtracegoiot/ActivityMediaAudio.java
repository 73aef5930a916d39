/*
 * Records audio into the file named by the launching intent's MEDIA_PATH extra, plays it back, and
 * returns that path to the caller. The play/stop, delete and save buttons each get a listener
 * built with this activity. startRecording and releaseRecorder share the single recorder field,
 * and startPlayback and stopPlayback share the player field. finish() releases both, then reports
 * RESULT_OK when saved is set; otherwise it deletes the file and reports RESULT_CANCELED.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.MediaController;

import java.io.File;

public class ActivityMediaAudio extends Activity {

	
	private Intent intent = null;
	
	Chronometer chronometer = null;
	Button playStopButton = null;
	Button deleteButton = null;
	Button saveButton = null;
	
	/**
	 * Output and playback file, set from the intent extra in onCreate; it is null if the extra is
	 * missing.
	 */
	String path = "";	
	/**
	 * Read by finish(): true keeps the file and returns RESULT_OK, false deletes the file.
	 */
	boolean saved = false;
	
	int state = 0;
	
	private MediaRecorder recorder = null;
	MediaPlayer player = null;
	MediaController controller = null;
	
	private final boolean canRecord = false;
	private final boolean canPlay = false;
	
	
	
	/**
	 * Removes the file at path if it exists. Any exception is swallowed, including the
	 * NullPointerException from new File when path is null.
	 */
	public void deleteMediaFile() {
		
		try {
			File mediaFile = new File(path);
			if(mediaFile != null && mediaFile.exists()) {
				mediaFile.delete();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * The showReview argument is not read here. Nulling the field at the end is what lets
	 * startRecording build a fresh recorder next time.
	 */
	public void releaseRecorder(boolean showReview) {
		try {
			// stop() comes before reset() and release(). A recorder that never started throws in
			// stop(), and is still released.
			if(recorder != null) {
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				recorder.reset();
				recorder.release();
				recorder = null;
			}	
		} catch (Exception ex) {
			
		}	
	}	
		
	/**
	 * Does nothing while a recorder exists, so a second call during recording keeps the current
	 * one. Setup follows the order MediaRecorder requires: source, output format, encoder, output
	 * file, prepare, start. Any failure goes to releaseRecorder, which leaves recorder null.
	 */
	@SuppressLint("NewApi")
	public void startRecording() {
		try {
			if(recorder == null) {
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		        // HE-AAC is used from API 16 (Jelly Bean) on; older releases fall back to plain
		        // AAC.
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
		        } else {
		        	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		        }
	            recorder.setOutputFile(path);
	            recorder.prepare();	            
	            recorder.start();
			}				
		} catch (Exception ex) {			
			releaseRecorder(false);
		}   
	}
	
	
	
	/**
	 * Plays path once from the start. prepare() is synchronous, so the call blocks until the file
	 * is ready. On any failure, stopPlayback releases the player and nulls it.
	 */
	public void startPlayback() {
		
		try {
			player = new MediaPlayer();
			if(player != null) {
				player.setDataSource(path);
				player.setLooping(false);
				player.setOnCompletionListener(new AudioCompletionListener(this));
				player.prepare();
				player.start();	
			}			
		} catch (Exception ex) {
			stopPlayback();
		}
	}
	
	/**
	 * stop() has its own try, so a player it fails on is still reset and released.
	 */
	public void stopPlayback() {
		try {
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) {
				}
				player.reset();
				player.release();
				player = null;
			}
		} catch (Exception ex) {			
		}
	}
	

	
	@Override
	public void finish() {
		// The recorder and player let go of the microphone and the file before it is kept or
		// deleted.
		releaseRecorder(false);
		stopPlayback();
		// Both outcomes carry MEDIA_PATH, so the caller gets the path either way.
		Intent result = new Intent();
		result.putExtra("MEDIA_PATH", path);
		if(saved)
			setResult(RESULT_OK, result);
		else {
			deleteMediaFile();
			setResult(RESULT_CANCELED, result);
		}
	    super.finish();
	}	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_media_audio);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		intent = getIntent();		
		path = intent.getStringExtra("MEDIA_PATH");
		
		chronometer = (Chronometer) findViewById(R.id.m_chrDuration);
		chronometer.setBase(SystemClock.elapsedRealtime());
		
		playStopButton = (Button) findViewById(R.id.m_btnRecordPlayStop);
		deleteButton = (Button) findViewById(R.id.m_btnDelete);
		saveButton = (Button) findViewById(R.id.m_btnSave);
		
		
		playStopButton.setOnClickListener(new AudioRecordToggleListener(this));		
		deleteButton.setOnClickListener(new AudioResetListener(this));
		saveButton.setOnClickListener(new AudioCloseListener(this));
				
	}
	
	
	@Override
	protected void onStop() {

		super.onStop();		
		
	}

}
