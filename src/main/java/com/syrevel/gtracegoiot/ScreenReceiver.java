/*
 * Turns rapid screen off and on toggles into a panic trigger. On its first non-empty action,
 * onReceive loads the panic settings from shared preferences. While panicButtonAlert is on, it
 * counts each change of screen state that comes more than 100 ms after the previous broadcast.
 * Reaching twice panicButtonCycles starts MyService with OPTION=PANIC; a lower count restarts the
 * reset timer. Screen off and on also set TrackerApplication.gpsEnabled, and unlocking clears the
 * count.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * This field is static, so the last state survives across receiver instances; it is -1 before
	 * any event and after actions other than screen off, screen on or user present.
	 */
	private static int lastScreenState = -1;
	private final boolean panicEnabledFlag;
	private final boolean headphoneFlag;
	private boolean prefsNotLoaded = true;
	private Context context;
	private long currentEventTime = 0, previousEventTime = 0;
	int pressCount;

	private Handler uiHandler = null;
	private Handler timerHandler;
	private Runnable resetRunnable;

	public ScreenReceiver() {
        this.panicEnabledFlag = false;
        this.headphoneFlag = false;
        this.timerHandler = new Handler();
		this.resetRunnable = new ScreenResetCounterTask(this);
		this.pressCount = 0;
	}

	private void restartTimer() {
		cancelTimer();
		scheduleTimer();
	}

	private void logMessage(String text) {
		postToHandler(uiHandler, text, 0);
	}

	final void notifyStatus(String text, int logLevel) {
	}
	
	private void cancelTimer() {
		timerHandler.removeCallbacks(resetRunnable);
	}

	private void scheduleTimer() {
		// If no toggle arrives within 3000 ms, ScreenResetCounterTask clears pressCount and the
		// sequence starts over.
		timerHandler.postDelayed(resetRunnable, 3000);
	}
	
	public void postToHandler(Handler mHandler, String message, int level) {
		// Nothing is posted when the handler is null; logMessage passes the handler created by the
		// latest onReceive.
		if(mHandler != null) {
			mHandler.post(new NotifyStatusTask(this, message, level));
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		int screenState;
		currentEventTime = System.currentTimeMillis();
		// previousEventTime starts at 0, so the first broadcast gives 0 ms and never counts as a
		// toggle; broadcasts at 10000 and 10050 ms give 50 ms, too close to count.
		long elapsedTime = (previousEventTime!=0)?(currentEventTime - previousEventTime):0L;
		previousEventTime = currentEventTime;
        uiHandler = new Handler();
		this.context = context;
		try {
			String action = "";
			if(intent != null)
				action = intent.getAction();
			if(!TextUtils.isEmpty(action)) {
				// Preferences are read once per receiver instance, so later changes reach only a
				// new instance.
				if(prefsNotLoaded) {
					SharedPreferences prefs = this.context.getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
					TrackerApplication.panicButtonAlert = prefs.getBoolean("panic_button_alert", true);
					TrackerApplication.panicHeadphoneAlert = prefs.getBoolean("panic_headphone_alert", false);
					TrackerApplication.panicAlertStatus = prefs.getInt("panic_alert_status", 0);
					TrackerApplication.panicButtonCycles = prefs.getInt("panic_button_alert_cycles", 3);
					TrackerApplication.panicHeadphoneCycles = prefs.getInt("panic_headphone_alert_cycles", 0);
					TrackerApplication.panicAlertBySms = prefs.getInt("panic_alert_by_sms", 2);
					prefsNotLoaded = false;
				}
				if(TrackerApplication.panicButtonAlert) {
					if(action.equals(Intent.ACTION_USER_PRESENT)) {
						pressCount = 0;
						cancelTimer();
						TrackerApplication.gpsEnabled = true;
						screenState = 1;
					} else {
						if(action.equals(Intent.ACTION_SCREEN_OFF)) {
							screenState = 0;
						} else if(action.equals(Intent.ACTION_SCREEN_ON)) {
							screenState = 1;
						}
						else {
							screenState = -1;
						}
						// A toggle counts only when the state differs from the last one and more
						// than 100 ms have passed; a repeated or too-fast event resets the count.
						if(screenState!=lastScreenState && elapsedTime > 100) {
							if(screenState==0) {
								TrackerApplication.gpsEnabled = false;
							} else {
								TrackerApplication.gpsEnabled = true;
							}
							// Each screen toggle counts; enough toggles in a row trigger the panic alert
							pressCount++;
							// With the default panicButtonCycles of 3, the sixth counted toggle
							// (off, on, off, on, off, on) fires the alert.
							if(pressCount >= (TrackerApplication.panicButtonCycles * 2)) {
								pressCount = 0;
								cancelTimer();
								Intent pIntent = new Intent(this.context.getApplicationContext(), MyService.class);
								if(pIntent != null) {
									pIntent.putExtra("OPTION", "PANIC");
									// From Android O, a service started from the background must
									// be started with startForegroundService.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										this.context.startForegroundService(pIntent);
									} else {
										this.context.startService(pIntent);
									}
								}
							} else {
								restartTimer();
							}
						} else {
							pressCount = 0;
							cancelTimer();
						}
					}
					lastScreenState = screenState;
				}
			}
		} catch(Exception e) {
			// On any exception the count and timer are reset before the failure is logged through
			// the UI handler.
			pressCount = 0;
			cancelTimer();
			logMessage("ScreenReceiver: FAULT!!! " + e.getMessage());
		}
	}
}
