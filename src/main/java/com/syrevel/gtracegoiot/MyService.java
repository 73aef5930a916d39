/*
 * Keeps tracking running as a sticky foreground service and stores every event it reports as a
 * line in events_queue. onCreate sets up its parts in order: receivers, parameters, the Bluetooth
 * link, transmit settings, the location tracker, the TCP client and the alarm. onStartCommand then
 * acts on each OPTION, and onDestroy tears the same parts down. All events go through sendMessage
 * and eventLine. Link messages reach handleLinkMessage on the main thread through handler.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The tracking service. Started with a String extra OPTION (BOOT, ACTIVITY, NETWORK_CONNECTED,
 * NETWORK_DISCONNECTED, IGNITION_STATUS_CHANGED_ON/_OFF, PANIC, HEADSET_E1_CHANGED_ON/_OFF, MSG with
 * extra "message", RECONFIG, ALARM from AlarmReceiver); every start puts it in the foreground.
 * onCreate registers the receivers, loads the transmit settings, starts the GPS part and the wake-up alarm.
 *
 * Each event the app reports is one row of events_queue (DatabaseHelper.insertEvent), one text line
 * built only by eventLine:
 *
 *   TYPE|TIME|FIX_TIME|LATITUDE|LONGITUDE|SPEED|COURSE|SATELLITES|TEXT
 *
 * TYPE is POSITION, MSG or the OPTION that reported it (IGNITION_STATUS_CHANGED_ON, PANIC, ...),
 * or OBD, AS, XIOBX for the readings of a Bluetooth device (publishDeviceEvents);
 * TIME is when the event happened and FIX_TIME the time of the last GPS fix, both UTC
 * "yyyy-MM-dd HH:mm:ss"; LATITUDE/LONGITUDE in degrees (6 decimals), SPEED in km/h, COURSE in
 * degrees, SATELLITES used in the fix; FIX_TIME to SATELLITES are empty before the first fix.
 * Inside TEXT, '|', ';', CR and LF are written as <-PP->, <-CM->, <-CR->, <-LF->, the escapes
 * DatabaseHelper.insertMessage undoes. Parts of the app queue an event with sendMessage(type, text).
 */
public class MyService extends Service {

    /**
     * onCreate creates this channel on API 26 and later, and onStartCommand builds its
     * notification on the same id, so the two must match.
     */
    static final String CHANNEL_ID = "MyService";
    /**
     * A fixed id, so each start replaces the same notification instead of adding another.
     */
    static final int NOTIFICATION_ID = 1;

    /**
     * Bound to the main looper and dispatching to handleLinkMessage. The link reports through it,
     * onStartCommand posts LogFlushTask on it, and onDestroy clears it.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), this::handleLinkMessage);
    /**
     * Null until onCreate runs; sendMessage checks it and writes no position while it is null.
     */
    SensorsLocationTracker tracker = null;
    TcpClientTask tcpClient = null;
    BluetoothLink link = null;
    /** Name of the screen bound to the service, set through setCurrentActivity. */
    String currentActivity = "";

    /**
     * The registered instances are kept because unregisterReceiver needs the very objects that
     * were registered.
     */
    private HeadsetReceiver headsetReceiver = null;
    private ScreenReceiver screenReceiver = null;
    private ConnReceiver connReceiver = null;
    private BatteryReceiver batteryReceiver = null;
    /**
     * Kept so that onDestroy cancels the same alarm.
     */
    private PendingIntent alarmIntent = null;

    /**
     * No replacement mark contains a character that is replaced, so the chain cannot escape twice:
     * "a|b;c" becomes "a<-PP->b<-CM->c", and null gives an empty field.
     */
    static String escape(String text) {
        return text == null ? "" : text.replace("|", "<-PP->").replace(";", "<-CM->")
                .replace("\r", "<-CR->").replace("\n", "<-LF->");
    }

    /**
     * The one place the event line is built (format in the class comment).
     */
    static String eventLine(String type, long time, Location fix, int satellites, String text) {
        // A new formatter on each call, since SimpleDateFormat must not be shared between threads;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The four bars leave FIX_TIME, LATITUDE, LONGITUDE, SPEED and COURSE empty when there is
        // no fix. The line still has nine fields: PANIC with empty text gives PANIC|TIME followed
        // by seven bars.
        String position = "||||";
        if (fix != null) {
            // Speed comes in m/s, so 10 m/s becomes 36 km/h. %.0f rounds speed and course, and
            // Locale.US keeps '.' as the decimal mark.
            position = sdf.format(new Date(fix.getTime())) + "|"
                    + String.format(Locale.US, "%.6f|%.6f|%.0f|%.0f", fix.getLatitude(), fix.getLongitude(),
                    fix.getSpeed() * 3.6, fix.getBearing());
        }
        // TYPE is escaped too. SATELLITES stays empty without a fix, even when a count is known.
        return escape(type) + "|" + sdf.format(new Date(time)) + "|" + position + "|"
                + (fix != null ? String.valueOf(satellites) : "") + "|" + escape(text);
    }

    /**
     * Queues one event with the last position. True when the row was stored.
     */
    public boolean sendMessage(String type, String text) {
        // TIME is now, not the fix time; the position is whatever the tracker last kept.
        StoredMessage event = new StoredMessage();
        event.event = eventLine(type, System.currentTimeMillis(), tracker != null ? tracker.lastLocation : null,
                TrackerApplication.satelliteCount, text);
        // The result is read as a row id, so anything above 0 counts as stored;
        // publishDeviceEvents sets its flag on this result.
        return DatabaseHelper.getInstance(getApplicationContext()).insertEvent(event) > 0;
    }

    public void setCurrentActivity(String name) {
        currentActivity = name;
    }

    /**
     * Owns the Bluetooth link: its handler is this service's, its receiver is registered here, and
     * the configured bt_devN devices are connected. Runs on the main thread, whose looper start()
     * takes.
     */
    private void startBluetoothLink() {
        TtsHelper.init(getApplicationContext());
        // Shares this service's handler, so link events land in handleLinkMessage on the main
        // thread.
        link = BluetoothLink.getInstance(this, handler, "MyService");
        link.start();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered on the service context; onDestroy unregisters this same receiver.
        registerReceiver(link.receiver, filter);
        // An adapter that is off connects on its STATE_ON broadcast.
        link.enableAdapter();
        // Queued behind the link's run(), which builds the handler the connections report to.
        link.thread.postTask(() -> connectDevices("MyService"));
    }

    /** True when the adapter is on and every configured device is paired. */
    public boolean isBluetoothReady() {
        // link is set in onCreate, so this must not be called before that.
        return link.isAdapterEnabled() && link.verifyConfiguredAndPairedDevices();
    }

    /** Turns the adapter on, or discovers devices to pair when it is on already. */
    public void startBluetoothScan() {
        if (!link.isAdapterEnabled())
            link.enableAdapter();
        else
            link.startDiscovery();
    }

    /** Reloads the device settings and paired devices and connects them; caller says who asks. */
    public void connectDevices(String caller) {
        // Runs on the link's thread when started from startBluetoothLink, and on the main thread
        // for RECONFIG. Settings are reloaded first, then the paired devices, and only then are
        // connections started.
        link.loadConfig();
        link.loadPairedDevices();
        link.initiateConnectionAttempts(caller);
    }

    /**
     * Messages from the link: 1002 connected, 1003 connection failed, 1005 not paired and 1007
     * text go on to the OBD dashboard; 1 (publish) queues the devices' readings.
     */
    boolean handleLinkMessage(Message msg) {
        switch (msg.what) {
            case 1002:
            case 1003:
            case 1005:
            case 1007:
                // A new message is obtained for the dashboard because the incoming one is recycled
                // once this callback returns. With no dashboard handler the event is dropped but
                // still reported as handled.
                if (ActivityOBDDashboard.linkEventHandler != null)
                    ActivityOBDDashboard.linkEventHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
                return true;
            case 1:
                // obj must be a String or null, or the cast throws.
                publishDeviceEvents((String) msg.obj);
                return true;
        }
        // false passes other codes on to Handler.handleMessage, which does nothing by default.
        return false;
    }

    /**
     * Queues one event per device type whose readings BluetoothConnectionThread stored since the
     * last publish (its published flag is 0), then sets the flag. TEXT is that type's prefs as
     * key=value joined by ';': OBD the can_* keys, AS the as_* and io_* keys, XIOBX the xiobx_* and
     * io_* keys, led by xiobx_reply=<text> when the box answered a command.
     */
    void publishDeviceEvents(String text) {
        SharedPreferences prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", MODE_PRIVATE);
        // Each row holds the event TYPE, its published flag and a regex for its keys.
        // String.matches needs the whole key to match, so "can_.*" takes can_x but not xcan_x; io_
        // keys go into both AS and XIOBX.
        String[][] types = {{"OBD", "can_published", "can_.*"}, {"AS", "as_event__published", "(as|io)_.*"},
                {"XIOBX", "xiobx_event_published", "(xiobx|io)_.*"}};
        for (String[] type : types) {
            // A missing flag reads as 1, so a type is published only once its flag has been
            // written as 0.
            if (prefs.getInt(type[1], 1) != 0)
                continue;
            ArrayList<String> values = new ArrayList<>();
            if (type[0].equals("XIOBX") && text != null && !text.isEmpty())
                values.add("xiobx_reply=" + text);
            Map<String, ?> all = prefs.getAll();
            // Sorted through a TreeSet, so the pairs come out in key order, such as
            // can_a=1;can_b=2, whatever order getAll returns.
            for (String key : new TreeSet<>(all.keySet())) {
                // Every flag key matches its own pattern, so it is skipped by name.
                if (key.matches(type[2]) && !key.equals(type[1]))
                    values.add(key + "=" + all.get(key));
            }
            // The flag is set only when the row was stored, so a failed insert is published again
            // next time; commit writes before the next type is read. eventLine escapes the whole
            // TEXT, so these ';' separators are stored as <-CM->.
            if (sendMessage(type[0], String.join(";", values)))
                prefs.edit().putInt(type[1], 1).commit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; FormsServiceConnection casts it back to ServiceBinder to
        // reach this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a channel that already exists leaves it as it is, so this runs on every
        // onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "GtraceGoIoT", NotificationManager.IMPORTANCE_LOW));
        }
        // tracker and tcpClient stay null until their lines below have run.
        registerReceivers();
        loadParameters();
        startBluetoothLink();
        TrackerApplication.loadTransmitSettings(getSharedPreferences("com.syrevel.gtracegoiot.prefs", MODE_PRIVATE));
        tracker = new SensorsLocationTracker(this);
        tcpClient = new TcpClientTask(this);
        tcpClient.start();

        // Wakes the service through AlarmReceiver every 15 minutes, also while the device sleeps.
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first wake comes one interval from now. Being inexact, the system may batch the
        // wakes, so the period is approximate.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
    }

    /**
     * One long-lived instance of each receiver: their debounce and cycle counters live in the
     * instance, and each reads the panic settings on its first broadcast.
     */
    private void registerReceivers() {
        headsetReceiver = new HeadsetReceiver();
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        screenReceiver = new ScreenReceiver();
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenFilter);
        connReceiver = new ConnReceiver();
        registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        batteryReceiver = new BatteryReceiver();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    /**
     * Loads what the parameters screen writes and no other part reads: the four output labels
     * and the outputs password (PasswordDialogListener compares with outputsPassword).
     */
    void loadParameters() {
        SharedPreferences prefs = getSharedPreferences("com.syrevel.gtracegoiot.prefs", MODE_PRIVATE);
        TrackerApplication.output1Label = prefs.getString("output1_label", "");
        TrackerApplication.output2Label = prefs.getString("output2_label", "");
        TrackerApplication.output3Label = prefs.getString("output3_label", "");
        TrackerApplication.output4Label = prefs.getString("output4_label", "");
        TrackerApplication.outputsPassword = prefs.getString("sms_pwd", "");
    }

    private void unregisterReceivers() {
        // Each call throws if its receiver is not registered, so every call here must be paired
        // with a registerReceivers.
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(screenReceiver);
        unregisterReceiver(connReceiver);
        unregisterReceiver(batteryReceiver);
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground first, on every start and before OPTION is read, so a missing or
        // unknown option still gets the notification.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("GtraceGoIoT").setContentText("Rastreamento ativo").setOngoing(true).build());

        // A sticky restart passes a null intent, which, like a missing extra, runs as the empty
        // option and only flushes the log.
        String option = intent != null ? intent.getStringExtra("OPTION") : null;
        if (option == null) option = "";
        LogBuffer.add("MyService", "onStartCommand: " + option);
        switch (option) {
            case "NETWORK_CONNECTED":
                // Runs on the TCP client's worker thread, not here on the main thread.
                tcpClient.worker.postTask(new RetryConnectTask(tcpClient));
                break;
            case "NETWORK_DISCONNECTED":
                tcpClient.resetConnection("NETWORK_DISCONNECTED");
                break;
            case "IGNITION_STATUS_CHANGED_ON":
            case "IGNITION_STATUS_CHANGED_OFF":
            case "HEADSET_E1_CHANGED_ON":
            case "HEADSET_E1_CHANGED_OFF":
            case "PANIC":
                // These events carry only their type, with empty text.
                sendMessage(option, "");
                break;
            case "MSG":
                // A missing message extra becomes an empty TEXT through escape.
                sendMessage("MSG", intent.getStringExtra("message"));
                break;
            case "RECONFIG":
                // New receivers read the panic settings again.
                unregisterReceivers();
                registerReceivers();
                loadParameters();
                TrackerApplication.loadTransmitSettings(getSharedPreferences("com.syrevel.gtracegoiot.prefs", MODE_PRIVATE));
                tracker.requestGpsUpdates("RECONFIG");
                connectDevices("RECONFIG");
                break;
        }
        // Posted rather than run, so the flush runs on the main thread after this start's log line
        // is added.
        handler.post(new LogFlushTask());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        tcpClient.resetConnection("onDestroy");
        tcpClient.worker.stopLooper();
        unregisterReceiver(link.receiver);
        link.stopCommunication("", "MyService/onDestroy");
        tracker.locationManager.removeUpdates(tracker);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
        // This drops pending handler work, including a posted LogFlushTask, which is why
        // LogBuffer.flush is called directly below.
        handler.removeCallbacksAndMessages(null);
        // Leaves the foreground.
        new StopServiceTask(this).run();
        LogBuffer.flush();
        super.onDestroy();
    }
}
