/*
 * Captures a signature drawn on a GestureOverlayView and saves it as an image at the intent's
 * MEDIA_PATH. The pad and both buttons get listeners built with this activity. saveSignature
 * renders the pad's drawing cache to a bitmap, writes it through BitmapUtil and then resizes the
 * file. The drawn gesture and the path survive recreation through instance state. finish() returns
 * the path with RESULT_OK when saved is set, otherwise RESULT_CANCELED, and deletes nothing.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;

public class ActivityMediaSignature extends Activity {
	
	
	private Intent intent = null;
	
	GestureOverlayView signPad = null;
	
	private Button redrawButton = null;
	private Button saveButton = null;
	
	String path = "";
	boolean saved = false;
	
	Bitmap bitmap = null;
	Gesture gesture = null;

	private final boolean canDraw = false;
	private final boolean canSave = false;
	
	
	/**
	 * Returns false if there is no pad or any step throws. The cache is destroyed and then
	 * re-enabled so that getDrawingCache builds a fresh bitmap of the pad as it looks now. The
	 * cache is turned off again after writing.
	 */
	@SuppressLint("NewApi")
	final boolean saveSignature() {
		boolean result = true;
		if(signPad != null) {
			try {
				signPad.destroyDrawingCache();
				signPad.setDrawingCacheEnabled(true);
				bitmap = signPad.getDrawingCache();				
				result = BitmapUtil.saveBitmap(bitmap, path, 100);
				if(result) {
					// Runs only after a successful write, with the arguments 800, 600 and 100; its
					// own result does not change the return value.
					BitmapUtil.resizeImageFile(path, 800, 600, 100);
				}				
				signPad.setDrawingCacheEnabled(false);
			} catch (Exception ex) {
				result = false;
			}			
		} else {
			result = false;
		}
		return result;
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_media_signature);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		intent = getIntent();		
		if(intent != null)
			path = intent.getStringExtra("MEDIA_PATH");
		
		signPad = (GestureOverlayView) findViewById(R.id.sign_pad);
		redrawButton = (Button) findViewById(R.id.redraw_button);
		saveButton = (Button) findViewById(R.id.save_button);
		
		if(signPad != null) {
			
			if(gesture != null)
				signPad.setGesture(gesture);
			
			signPad.addOnGesturePerformedListener(new SignatureGestureListener(this));
			redrawButton.setOnClickListener(new SignatureClearListener(this));
			saveButton.setOnClickListener(new SignatureSaveListener(this));			
		}		
	}
	
	
	/**
	 * This runs after onCreate, so signPad already exists and the restored gesture can be redrawn.
	 * path keeps the intent's value when no key was saved.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
		super.onRestoreInstanceState(savedInstanceState);
		
		path = savedInstanceState.getString("MEDIA_PATH", path);
		gesture = (Gesture) savedInstanceState.getParcelable("GESTURE");
		if(gesture != null && signPad != null) {
			signPad.setGesture(gesture);
		}		
	}


	/**
	 * Path and gesture are stored only when something has been drawn. With an empty pad nothing is
	 * saved, and a recreated activity reads the path from the intent again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		
		gesture = signPad.getGesture();
		if(gesture != null) {			
			outState.putParcelable("GESTURE", gesture);
			outState.putString("MEDIA_PATH", path);
		}
		
		super.onSaveInstanceState(outState);
	}	
	
}
