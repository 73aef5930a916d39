package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

/**
 * Target of MyService's repeating alarm: wakes the service (restarting it if it was stopped).
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static int seq = 0;
    private Handler handler = null;

    final void logInfo(String action, int currentSeq) {
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        handler = new Handler();
        seq++;
        handler.post(new AlarmDispatchRunnable(this, intent.getAction(), seq));
        Intent serviceIntent = new Intent(context.getApplicationContext(), MyService.class);
        serviceIntent.putExtra("OPTION", "ALARM");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
