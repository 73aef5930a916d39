/*
 * Turns wired-headset plug broadcasts into tracker events. On its first broadcast with an action,
 * an instance loads the panic settings from shared preferences into TrackerApplication's static
 * fields; it then works out the plug state and acts only when that state differs from the last one
 * seen and more than 100 ms have passed since the previous broadcast. An accepted change is stored
 * in TrackerApplication.headsetState, triggers updateIgnitionStatus, and starts MyService with an
 * OPTION extra: PANIC once enough disconnections are counted, otherwise a headset on or off
 * notice. lastHeadsetState is static and shared by every instance, while the timing, the counter
 * and the handlers belong to one instance.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;

public class HeadsetReceiver extends BroadcastReceiver {

    /**
     * Holds -1 until a plug broadcast is handled, then the last resolved state: 0, 1, or -1 when
     * neither the extra nor the AudioManager gave one; it is updated even for a rejected
     * broadcast.
     */
    private static int lastHeadsetState = -1; // Variabile per rilevare cambiamenti

    private Context context;
    private final boolean forceAlert = false;
    private final boolean silentMode = false;
    private boolean firstRun = true;
    /**
     * System.currentTimeMillis stamps of this instance's latest broadcasts; previousEventTime 0
     * means none yet, so the first broadcast gets delta 0 and always fails the delta > 100 test.
     */
    private long lastEventTime = 0;
    private long previousEventTime = 0;
    private Handler receiverHandler = null;
    /**
     * Handler() binds to the Looper of the thread that constructs the receiver, so the reset timer
     * runs there; construction on a thread without a Looper throws.
     */
    private Handler resetHandler = new Handler();
    private Runnable resetTask = new ResetCounterTask(this);

    /**
     * Disconnections counted toward panicHeadphoneCycles; package-private so ResetCounterTask can
     * clear it.
     */
    int pressCount = 0;

    // Riavvia il timer di reset del contatore
    private void restartResetTimer() {
        // Removing first keeps at most one reset pending, so the 10-second window counts from the
        // latest reconnection.
        cancelReset();
        scheduleReset();
    }

    // Timer per il reset del contatore
    private void cancelReset() {
        resetHandler.removeCallbacks(resetTask);
    }

    private void scheduleReset() {
        // A disconnection must come within 10000 ms of the previous reconnection, or the count
        // starts over.
        resetHandler.postDelayed(resetTask, 10000);
    }

    private void logMessage(String message) {
        // Before any onReceive, receiverHandler is null and postLog drops the message.
        postLog(receiverHandler, message, 0);
    }

    final void logEvent(String message, int level) {
    }

    /**
     * The message is posted rather than handled here, so logEvent runs later on the handler's
     * thread.
     */
    public void postLog(Handler handler, String message, int level) {
        if (handler != null) {
            handler.post(new LogPostTask(this, message, level));
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
        // delta is the gap since this instance's previous broadcast of any action; for example,
        // broadcasts at 5000 and 5080 ms give delta 80, which fails the test below.
        lastEventTime = System.currentTimeMillis();
        long delta = 0;
        if (previousEventTime != 0) {
            delta = lastEventTime - previousEventTime;
        }
        previousEventTime = lastEventTime;
        // A new Handler on the thread running onReceive each time, which logMessage then posts to.
        receiverHandler = new Handler();

        String action = "";
        Boolean processAlert = false;
        context = paramContext;

        try {
            if (paramIntent != null) {
                action = paramIntent.getAction();
            }

            if (!TextUtils.isEmpty(action)) {

                // Loaded once per instance; each default equals TrackerApplication's initial
                // value, so a missing key changes nothing.
                if (firstRun) {
                    SharedPreferences settings = context.getSharedPreferences("com.syrevel.gtracegoiot.prefs", context.MODE_PRIVATE);
                    TrackerApplication.panicButtonAlert = settings.getBoolean("panic_button_alert", true);
                    TrackerApplication.panicHeadphoneAlert = settings.getBoolean("panic_headphone_alert", false);
                    TrackerApplication.panicAlertStatus = settings.getInt("panic_alert_status", 0);
                    TrackerApplication.panicButtonCycles = settings.getInt("panic_button_alert_cycles", 3);
                    TrackerApplication.panicHeadphoneCycles = settings.getInt("panic_headphone_alert_cycles", 0);
                    TrackerApplication.panicAlertBySms = settings.getInt("panic_alert_by_sms", 2);
                    firstRun = false;
                }

                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // -1 when the intent carries no state extra.
                    int state = paramIntent.getIntExtra("state", -1);

                    switch (state)
                    {
                        case -1: // stato non fornito: lo chiede all'AudioManager
                            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            // Without an AudioManager the state stays -1 and the broadcast falls
                            // to the rejecting else branch.
                            if (manager != null) {
                                boolean wiredHeadsetOn = manager.isWiredHeadsetOn();
                                if (wiredHeadsetOn) {
                                    state = 1;
                                } else {
                                    state = 0;
                                }
                            }
                            break;
                    }

                    // A second broadcast within 100 ms is rejected even when its state differs.
                    if (state != -1 && state != HeadsetReceiver.lastHeadsetState && delta > 100) {
                        TrackerApplication.headsetState = state;
                        // headsetState is set first because updateIgnitionStatus reads it for the
                        // headset gate.
                        TrackerApplication.updateIgnitionStatus(context, "AudioInOutChangeReceiver");

                        if (TrackerApplication.panicHeadphoneAlert) {
                            if (TrackerApplication.headsetState == 0) //disconnected
                            {
                                // With panicHeadphoneCycles 3, disconnections count 1, 2, 3 and
                                // the third sends PANIC and clears the count; with the default 0,
                                // the first one already meets the >= test.
                                pressCount += 1;
                                if (pressCount >= TrackerApplication.panicHeadphoneCycles) {
                                    pressCount = 0;
                                    cancelReset();
                                    processAlert = true;

                                    Intent intent = new Intent(context.getApplicationContext(), MyService.class);
                                    if (intent != null) {
                                        intent.putExtra("OPTION", "PANIC");
                                        // From Android O on, startForegroundService is needed to
                                        // start a service from the background, and the service
                                        // must then call startForeground promptly.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                            context.startForegroundService(intent);
                                        } else {
                                            context.startService(intent);
                                        }
                                    }
                                }
                            } else {
                                // A reconnection opens the 10-second window that the next
                                // disconnection must fall into.
                                restartResetTimer();
                            }
                        }

                        // After a PANIC, the plain on or off notice is skipped for this change.
                        if (!processAlert) {
                            Intent intent = new Intent(context.getApplicationContext(), MyService.class);
                            if (intent != null) {
                                if (TrackerApplication.headsetState == 0) {
                                    intent.putExtra("OPTION", "HEADSET_E1_CHANGED_OFF");
                                } else {
                                    intent.putExtra("OPTION", "HEADSET_E1_CHANGED_ON");
                                }
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    context.startForegroundService(intent);
                                } else {
                                    context.startService(intent);
                                }
                            }
                        }
                    } else {
                        // Unknown state, unchanged state, or a gap of 100 ms or less: the
                        // disconnection count starts over.
                        pressCount = 0;
                        cancelReset();
                    }
                    // Aggiorna il valore precedente
                    HeadsetReceiver.lastHeadsetState = state;
                }
            }
        } catch (Exception e) {
            // Any exception clears the count and its timer, and the message is logged through
            // receiverHandler.
            pressCount = 0;
            cancelReset();
            logMessage("AudioInOutChangeReceiver: FAULT!!! " + e.getMessage());
        }
    }
}
