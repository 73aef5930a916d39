package com.syrevel.gtracegoiot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

/**
 * Registered by MyService for battery changed and power connected / disconnected. Keeps
 * TrackerApplication.batteryCharging and batteryLow (15% or less) up to date.
 */
public class BatteryReceiver extends BroadcastReceiver {

    private Handler handler = null;

    final void logInfo(String message, int level) {
    }

    public void postLog(Handler handler, String message, int level) {
        if (handler != null) {
            handler.post(new BatteryLogTask(this, message, level));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handler = new Handler();
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            TrackerApplication.batteryCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            TrackerApplication.batteryLow = level >= 0 && scale > 0 && level * 100 / scale <= 15;
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            TrackerApplication.batteryCharging = true;
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            TrackerApplication.batteryCharging = false;
        }
        postLog(handler, "BatteryReceiver: " + action + " - charging: " + TrackerApplication.batteryCharging
                + " - low: " + TrackerApplication.batteryLow, 0);
    }
}
