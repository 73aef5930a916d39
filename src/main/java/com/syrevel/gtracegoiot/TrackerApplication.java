/*
 * Holds the tracker's process-wide state as public static fields that receivers and services read
 * and write directly, and turns the enabled gate inputs into an ignition on or off status.
 * updateIgnitionStatus starts from on and lets each enabled gate force it off. Only on a change
 * does it snapshot the reference acceleration, stamp the on and off times, persist the status,
 * reload the transmit settings for the new state and start MyService with an
 * IGNITION_STATUS_CHANGED option. The static synchronized methods share the class lock, but direct
 * field access, as in HeadsetReceiver, takes no lock.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

public class TrackerApplication extends Application {

    /**
     * Both are set in onCreate; appContext is also replaced by any non-null context passed to
     * updateIgnitionStatus, which uses it for preferences and to start MyService.
     */
    private static TrackerApplication instance = null;
    private static Context appContext = null;
    /**
     * new Handler() binds to the Looper of the thread that first initializes this class and throws
     * if that thread has none.
     */
    private static Handler mainHandler = new Handler();

    /**
     * running is meant to go through isRunning, setRunning and clearRunning so that it is read and
     * written under the class lock.
     */
    public static boolean running = false;
    public static boolean stopRequested = false;
    public static String phoneNumber = "";
    public static int retryCount = 5;

    public static int headsetState = -1; // 0 (disconnected), 1(connected), other(unknow)
    public static int connectionType = -1;
    public static boolean smsEnabled = false;
    public static boolean headsetConnected = false;
    public static boolean gpsEnabled = true;
    public static boolean batteryLow = false;
    public static boolean batteryCharging = false;
    /**
     * Boxed Long values: == compares references, so compare them with equals or after unboxing.
     */
    public static Long lastPositionTime = Long.valueOf(0);
    public static Long lastPositionFix = Long.valueOf(0);
    public static double lastSpeed = 0.0;
    public static int satelliteCount = 0;
    public static int pendingCount = 0;
    public static String serverHost = "";
    public static String serverUser = "";
    public static String serverPassword = "";
    public static int serverPort = 2808;
    /**
     * panicButtonAlert, panicHeadphoneAlert, panicButtonCycles, panicHeadphoneCycles,
     * panicAlertStatus and panicAlertBySms are overwritten from shared preferences on a
     * HeadsetReceiver instance's first broadcast with an action.
     */
    public static boolean panicButtonAlert = true;
    public static boolean panicHeadphoneAlert = false;
    public static boolean panicSmsAlert = false;
    public static int panicButtonCycles = 3;
    /**
     * Headphone disconnections needed for PANIC; the test is >=, so 0 and 1 both alert on the
     * first disconnection.
     */
    public static int panicHeadphoneCycles = 0;
    public static int panicAlertStatus = 0;
    public static int panicCount = 0;
    public static int panicAlertBySms = 2;
    public static String smsRecipient = "";
    public static String smsSender = "";
    public static String smsText = "";
    public static String emailAddress = "";
    public static String emailPassword = "";
    public static String unlockCode = "123456";
    public static boolean unlockRequired = false;
    public static boolean unlockDone = false;
    public static boolean unlockEnabled = true;
    public static String smtpUser = "";
    public static int smtpPort = 587;
    public static String smtpHost = "";
    public static String smtpAuth = "";
    public static boolean smtpTls = false;
    public static boolean smtpEnabled = true;
    public static String mailCc = "";
    public static String mailTo = "";
    public static String mailSubject = "";
    public static int udpPort = 2121;
    public static String udpHost = "";
    public static String udpPassword = "";
    public static boolean udpEnabled = true;
    public static String pathSeparator = "/";
    /**
     * Each alert kind (speed, drive, stop, rpm, battery, temp) has a limit, four beep settings, a
     * latch and a time; here only the stop and drive latches are touched, zeroed when ignition
     * turns off.
     */
    public static double speedAlertLimit = 0.0;
    public static int speedAlertBeep = 0;
    public static int speedAlertBeepVolume = 0;
    public static int speedAlertBeepTimes = 0;
    public static int speedAlertBeepDuration = 0;
    public static int speedAlertLatch = 0;
    public static long speedAlertTime = 0;
    public static double driveAlertLimit = 0.0;
    public static int driveAlertBeep = 0;
    public static int driveAlertBeepVolume = 0;
    public static int driveAlertBeepTimes = 0;
    public static int driveAlertBeepDuration = 0;
    public static int driveAlertLatch = 0;
    public static long driveAlertTime = 0;
    public static double stopAlertLimit = 0.0;
    public static int stopAlertBeep = 0;
    public static int stopAlertBeepVolume = 0;
    public static int stopAlertBeepTimes = 0;
    public static int stopAlertBeepDuration = 0;
    public static int stopAlertLatch = 0;
    public static long stopAlertTime = 0;
    public static double rpmAlertLimit = 0.0;
    public static int rpmAlertBeep = 0;
    public static int rpmAlertBeepVolume = 0;
    public static int rpmAlertBeepTimes = 0;
    public static int rpmAlertBeepDuration = 0;
    public static int rpmAlertLatch = 0;
    public static long rpmAlertTime = 0;
    public static double batteryAlertMin = 0.0;
    public static double batteryAlertMax = 0.0;
    public static int batteryAlertBeep = 0;
    public static int batteryAlertBeepVolume = 0;
    public static int batteryAlertBeepTimes = 0;
    public static int batteryAlertBeepDuration = 0;
    public static int batteryAlertLatch = 0;
    public static long batteryAlertTime = 0;
    public static double tempAlertLimit = 0.0;
    public static int tempAlertBeep = 0;
    public static int tempAlertBeepVolume = 0;
    public static int tempAlertBeepTimes = 0;
    public static int tempAlertBeepDuration = 0;
    public static int tempAlertLatch = 0;
    public static long tempAlertTime = 0;
    public static double gpsOdometer = 0.0;
    public static double gpsSecondsMeter = 0.0;
    public static double canOdometer = 0.0;
    public static double canSecondsMeter = 0.0;
    public static boolean bluetoothOn = false;
    public static boolean mobileConnected = false;
    public static boolean wifiConnected = false;
    /**
     * ignitionTarget is the value computed by each updateIgnitionStatus call and ignitionStatus
     * the last accepted one; both are 0 or 1, and a difference means a change, so the first call
     * with no gate enabled turns ignition on.
     */
    public static int ignitionTarget = 0;
    public static int ignitionStatus = 0;
    /**
     * At most one of the two is non-zero after a change, because each change zeroes the other.
     */
    public static long ignitionOnTime = 0;
    public static long ignitionOffTime = 0;
    public static int tempCount = 0;
    public static long lastTempTime = 0;
    public static long lastSyncTime = 0;
    public static boolean sensorReady = false;
    public static boolean simReady = false;
    public static boolean gpsReady = false;
    /**
     * A gate value of exactly 1 enables the matching test in updateIgnitionStatus, and any other
     * value leaves it out.
     */
    public static int useCtGate = 0;
    public static int useHeadsetGate = 0;
    public static int useNetGate = 0;
    public static int useBluetoothGate = 0;
    public static int useConnectedGate = 0;
    public static int useSensorGate = 0;
    public static int useSimGate = 0;
    public static int useEngineGate = 0;
    public static double accelThresholdA = 0.56;
    public static double accelThresholdB = 5.0;
    public static double ignitionVoltage = 12.8;
    /**
     * 30 * 60 * 1000 = 1800000 ms, the same as the off-state time default in loadTransmitSettings.
     */
    public static int transmitIntervalDefault = 30 * 60 * 1000;
    public static double accelThresholdD = 0.56;
    public static int gpsFixedCount = 0;
    public static int gpsSearchCount = 0;
    public static int bootCount = 0;
    public static int resetCount = 0;
    public static int wakeCount = 0;
    public static int sleepCount = 0;
    public static int rebootCount = 0;
    public static double accelLimitB = 4.48;
    public static double accelLimitC = 5.04;
    public static double accelLimitD = 5.6;
    public static int sampleRate = 1;
    public static int sampleCount = 100;
    public static int sampleStep = 1;
    public static int sampleIndex = 0;
    /**
     * Reference acceleration, copied from sensorAccX/Y/Z when ignition turns on and saved to
     * preferences as Double.toString text; a turn-off leaves it unchanged.
     */
    public static double defAccX = 0.0;
    public static double defAccY = 0.0;
    public static double defAccZ = 0.0;
    public static int calibrationState = 0;
    public static boolean calibrated = true;
    public static int transmitTimeIgnOn = 590000;
    public static int pendingTransmitCount = 0;
    public static int retryIntervalFactor = 1;
    public static int retryFailCount = 0;
    /**
     * Replaced by loadTransmitSettings on each ignition change; 600000 ms is 10 minutes.
     */
    public static int transmitTimeMs = 600000;
    public static int transmitDist = 0;
    public static int transmitCourse = 0;
    public static int transmitTimeIdle = 300000;
    public static boolean gatewayConnected = false;
    public static boolean serverReachable = false;
    public static String outputsPassword = "";
    public static boolean smsReceived = false;
    public static String output1Label = "";
    public static boolean callActive = false;
    public static String output2Label = "";
    public static boolean gprsActive = false;
    public static String output3Label = "";
    public static boolean wifiActive = false;
    public static String output4Label = "";
    public static boolean powerOn = true;
    public static boolean debugMode = false;
    public static double sensorAccX = 0.0;
    public static double sensorAccY = 0.0;
    public static double sensorAccZ = 0.0;
    public static double sensorMagnitude = 0.0;
    public static int lastGpsState = -1;
    public static int lastNetState = -1;
    public static int lastBatteryState = -1;
    public static int lastSensorState = -1;
    public static int lastSimState = -1;
    public static int lastEngineState = -1;
    public static int pendingRequests = 0;
    public static int ctCount = 0;
    public static boolean alarmArmed = false;
    public static boolean alarmTriggered = false;
    public static boolean alarmSent = false;
    public static boolean alarmMuted = false;
    public static boolean alarmAcked = false;
    public static boolean alarmOverride = false;
    public static boolean alarmLocked = false;
    public static boolean alarmRetry = false;
    public static boolean alarmPending = false;
    public static int dataPacketCount = 0;
    public static int dataPacketFail = 0;
    public static int dataRetryCount = 0;
    public static int dataSentCount = 0;
    public static int dataAckCount = 0;
    public static int dataDropCount = 0;
    public static int dataQueueDepth = 0;
    public static int dataBufferSize = 0;
    public static int dataWindowSize = 0;

    /**
     * Created on the main thread as the manifest's Application, which also loads mainHandler there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver of the process is
        // created, so appContext is set before a receiver can call updateIgnitionStatus.
        instance = this;
        appContext = getApplicationContext();
    }

    /**
     * Synchronized on the class, so of concurrent callers only one sees and applies a given
     * change. Example: with only useHeadsetGate at 1, a headsetState of 0 gives target 0, while 1
     * or the unknown -1 give 1.
     */
    @SuppressLint("NewApi")
    public static synchronized void updateIgnitionStatus(Context context, String who) {
        // Each enabled gate below can only lower the target to 0, so one failing gate is enough
        // for off.
        ignitionTarget = 1;
        if (context != null) {
            // A null context keeps the previously stored one.
            appContext = context;
        }

        if (useCtGate == 1 && ctCount == 0) {
            ignitionTarget = 0;
        }
        if (useHeadsetGate == 1 && headsetState == 0) {
            ignitionTarget = 0;
        }
        // wifiConnected is tested first, so HexCodec.isNetworkConnected is called only when wifiConnected is false.
        if (useNetGate == 1 && !wifiConnected &&
                !HexCodec.isNetworkConnected(context)) {
            ignitionTarget = 0;
        }
        if (useBluetoothGate == 1 && !bluetoothOn) {
            ignitionTarget = 0;
        }
        if (useConnectedGate == 1 && !headsetConnected) {
            ignitionTarget = 0;
        }
        if (useSensorGate == 1 && !sensorReady) {
            ignitionTarget = 0;
        }
        if (useSimGate == 1 && !simReady) {
            ignitionTarget = 0;
        }
        if (useEngineGate == 1 && VehicleState.runState == 0) {
            ignitionTarget = 0;
        }

        // When the result matches the current status, nothing is written or started, so repeated
        // calls send no duplicate option.
        if (ignitionStatus != ignitionTarget) {
            ignitionStatus = ignitionTarget;
            if (ignitionTarget == 1) {
                // The acceleration at turn-on becomes the reference that is saved below.
                defAccX = sensorAccX;
                defAccY = sensorAccY;
                defAccZ = sensorAccZ;
                ignitionOnTime = System.currentTimeMillis();
                ignitionOffTime = 0;
            } else if (ignitionTarget == 0) {
                // On turning off, the on-time is cleared, the off-time is stamped, and the stop
                // and driving-time alert latches restart from zero.
                ignitionOnTime = 0;
                ignitionOffTime = System.currentTimeMillis();
                stopAlertLatch = 0;
                driveAlertLatch = 0;
            }

            // With no known context, the change stays in memory only: no persistence, no transmit
            // reload and no service start.
            if (appContext != null) {
                SharedPreferences prefs = appContext.getSharedPreferences("com.syrevel.gtracegoiot.prefs", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        // commit writes synchronously on this thread while the class lock is held.
                        editor.putInt("ign_current_status", ignitionStatus);
                        editor.putString("dirigi_analysis_def_accx", Double.toString(defAccX));
                        editor.putString("dirigi_analysis_def_accy", Double.toString(defAccY));
                        editor.putString("dirigi_analysis_def_accz", Double.toString(defAccZ));
                        editor.commit();
                    }
                    // Transmit settings are reloaded for the new state.
                    loadTransmitSettings(prefs);
                }
            }

            // The option names the new state, so MyService gets one ON or OFF notice per change.
            Intent intent = (appContext != null) ? new Intent(appContext.getApplicationContext(), MyService.class) : null;
            if (intent != null) {
                if (ignitionStatus == 0) {
                    intent.putExtra("OPTION", "IGNITION_STATUS_CHANGED_OFF");
                } else {
                    intent.putExtra("OPTION", "IGNITION_STATUS_CHANGED_ON");
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
            }
        }
    }

    /**
     * Loads the transmit settings of the current ignition state: on an ignition change and on
     * RECONFIG. The defaults are 180000 ms (3 min) when on and 1800000 ms (30 min) when off. Both
     * default to distance 0 and course 30.
     */
    static synchronized void loadTransmitSettings(SharedPreferences prefs) {
        // updateIgnitionStatus sets ignitionStatus before calling this, so the keys read are the
        // new state's; any status other than 1 reads the off keys, and prefs must not be null.
        if (ignitionStatus == 1) {
            transmitTimeMs = prefs.getInt("transm_time_ign_on", 3 * 60 * 1000);
            transmitDist = prefs.getInt("transm_dist_ign_on", 0);
            transmitCourse = prefs.getInt("transm_cour_ign_on", 30);
        } else {
            transmitTimeMs = prefs.getInt("transm_time_ign_off", 30 * 60 * 1000);
            transmitDist = prefs.getInt("transm_dist_ign_off", 0);
            transmitCourse = prefs.getInt("transm_cour_ign_off", 30);
        }
    }

    /**
     * These accessors share the class lock with updateIgnitionStatus, so a write made through one
     * is seen by a later read made through another.
     */
    public static synchronized boolean isRunning() {
        return running;
    }

    public static synchronized void setRunning() {
        running = true;
    }

    public static synchronized void clearRunning() {
        running = false;
    }
}
