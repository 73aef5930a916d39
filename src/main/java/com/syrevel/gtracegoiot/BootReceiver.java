/*
 * Starts MyService, with the extra OPTION set to BOOT, when one of the listed boot, quick-boot
 * power-on or user-unlocked actions arrives, after first calling HexCodec.getBatteryInfo with the
 * receiving context. Any exception is caught and its message goes through postLog, which posts a
 * BootDelayedRunnable to the Handler created in onReceive, so nothing is posted before the first
 * broadcast arrives.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

public class BootReceiver extends BroadcastReceiver {

	private final boolean connected = false;
	private final boolean started = false;

	private Context context;
	private Intent serviceIntent = null;
	private Intent alarmIntent = null;

    private Handler handler = null;
	private AlarmManager alarmManager = null;
	
	private void reportError(String aMessage) {
		postLog(handler, aMessage, 0);
	}
	
	final void logEvent(String aMessage, int level) {
	}	

	public void postLog(Handler handler, String msg, int level) {
		if (handler != null) {
			handler.post(new BootDelayedRunnable(this, msg, level));
		}
	}
	

	@Override
	@SuppressLint("NewApi")
	public void onReceive(Context mcontext, Intent intent) {

		// A Handler made with no Looper binds to the thread running onReceive, so the runnables
		// posted to it run on that thread.
		handler = new Handler();

		context = mcontext;

		String action = "";

		try {

			if(intent !=null) {
				action = intent.getAction();
			}

			if(!TextUtils.isEmpty(action) && (Intent.ACTION_BOOT_COMPLETED.equals(action)
					|| Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
					|| Intent.ACTION_BOOT_COMPLETED.equals(action)
					|| "android.intent.action.QUICKBOOT_POWERON".equals(action)
					|| "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
					|| Intent.ACTION_USER_UNLOCKED.equals(action))) {

				HexCodec.getBatteryInfo(this.context);

				// serviceIntent is assigned only below, so one receiver instance starts the
				// service at most once.
				if (serviceIntent == null) {

					alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

					serviceIntent = new Intent(this.context.getApplicationContext(), MyService.class);
					serviceIntent.putExtra("OPTION", "BOOT");

					// From Android O a start from the background needs startForegroundService, and
					// the started service must then call startForeground itself.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						//start your service as Foreground service
						this.context.startForegroundService(serviceIntent);
					} else {
						//start your service as simple service
						this.context.startService(serviceIntent);
					}
				}

			}

		}
		catch(Exception ex) {
			reportError("BootReceiver: FAULT!!! " + ex.getMessage());
		}
	}
	
}
