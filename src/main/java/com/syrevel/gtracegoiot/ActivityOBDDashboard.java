/*
 * Shows a vehicle dashboard with a speed/RPM meter, an engine fault badge and six info boxes,
 * filled from the static readings in VehicleState and the alert limits in TrackerApplication.
 * onStart starts MyService if it is not running and binds to it through ObdServiceConnection,
 * which is how the service field used by startDeviceSearch is reached. onCreate looks up the
 * views, attaches listeners, greys everything out, applies current data, schedules the first
 * PollRunnable after 150 ms and stores a LinkEventHandler for this instance in the static
 * linkEventHandler. refreshInfoBoxes falls back to resetInfoBoxes whenever VehicleState.connected
 * is false. onResume and onPause keep the screen on and set TrackerApplication.running, and
 * onDestroy cancels the pending poll and unbinds.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class ActivityOBDDashboard extends Activity {

    private final boolean enabledFlag = false;
    private final boolean debugFlag = false;

    /**
     * Static, so it is shared by every instance; onCreate clears it and then sets it from the
     * launching intent's "OPTION" extra.
     */
    static private String startOption = "";


    /**
     * Read by updateMirror on every resume; when true the whole content view is drawn flipped
     * vertically.
     */
    static public boolean mirrored = false;

    /**
     * Both are created in onCreate; onDestroy hands the runnable back to the handler's cancel.
     */
    PollHandler pollHandler = null;
    Runnable pollRunnable = null;

    /**
     * Reassigned by every onCreate with a handler built on the instance being created.
     */
    static public Handler linkEventHandler = null;

    // ---------- Referências às Views ----------

    DigitalMeterSyrevelTeslaView speedMeter;
    ImageView engineIcon;
    ImageView disconnectedIcon;

    LinearLayout infoBox01Layout;
    LinearLayout infoBox02Layout;
    LinearLayout infoBox03Layout;
    LinearLayout infoBox04Layout;
    LinearLayout infoBox05Layout;
    LinearLayout infoBox06Layout;

    View.OnClickListener infoBoxClickListener;

    ImageView infoBox01Icon;
    ImageView infoBox02Icon;
    ImageView infoBox03Icon;
    ImageView infoBox04Icon;
    ImageView infoBox05Icon;
    ImageView infoBox06Icon;

    TextView infoBox01Title;
    TextView infoBox02Title;
    TextView infoBox03Title;
    TextView infoBox04Title;
    TextView infoBox05Title;
    TextView infoBox06Title;

    TextView infoBox01Data;
    TextView infoBox02Data;
    TextView infoBox03Data;
    TextView infoBox04Data;
    TextView infoBox05Data;
    TextView infoBox06Data;

    Button firstButton;
    Button secondButton;


    ServiceBinder serviceBinder = null;

    /**
     * Stays null until set through the service connection; while it is null startDeviceSearch does
     * nothing.
     */
    MyService service = null;

    private Intent serviceIntent = null;

    boolean ready = true;

    /**
     * Checked in onStart so bindService is not called again while bound; onDestroy sets it back to
     * false after unbinding.
     */
    boolean serviceBound = false;

    ProgressDialog progressDialog = null;

    /**
     * A 2900 ms countdown ticking every 50 ms, built on this activity.
     */
    private final CountDownTimer countdownTimer = new PollCountdownTimer(this, 2900, 50);

    /**
     * The same connection object is passed to bindService in onStart and to unbindService in
     * onDestroy.
     */
    ServiceConnection serviceConnection = new ObdServiceConnection(this);

    /**
     * Asks the bound service to look for the OBD device.
     */
    final void startDeviceSearch() {

        // Without a bound service the request is dropped silently, with no toast.
        if (service != null) {

            Toast.makeText(this, "Buscando dispositivo...", Toast.LENGTH_SHORT).show();

            // A scan is only started when the service reports Bluetooth as not ready;
            // connectDevices runs in both cases, tagged with this activity's name.
            if (!service.isBluetoothReady()) {
                service.startBluetoothScan();
            }

            service.connectDevices("ActivityOBDDashboard");

        }

    }

    /**
     * Shows the disconnected state: meter off, grey icons and texts.
     */
    final void resetInfoBoxes() {

        // Only icons, visibility and colours change here; the data texts keep their last values
        // and are simply shown in grey.
        speedMeter.disable();

        disconnectedIcon.setVisibility(View.VISIBLE);
        engineIcon.setVisibility(View.INVISIBLE);

        infoBox01Icon.setImageResource(R.drawable.bat40x40off);
        infoBox02Icon.setImageResource(R.drawable.oil40x40off);
        infoBox03Icon.setImageResource(R.drawable.cons40x40off);
        infoBox04Icon.setImageResource(R.drawable.temp40x40off);
        infoBox05Icon.setImageResource(R.drawable.pump40x40off);
        infoBox06Icon.setImageResource(R.drawable.mix40x40off);

        infoBox01Title.setTextColor(Color.parseColor("#666666"));
        infoBox02Title.setTextColor(Color.parseColor("#666666"));
        infoBox03Title.setTextColor(Color.parseColor("#666666"));
        infoBox04Title.setTextColor(Color.parseColor("#666666"));
        infoBox05Title.setTextColor(Color.parseColor("#666666"));
        infoBox06Title.setTextColor(Color.parseColor("#666666"));

        infoBox01Data.setTextColor(Color.parseColor("#666666"));
        infoBox02Data.setTextColor(Color.parseColor("#666666"));
        infoBox03Data.setTextColor(Color.parseColor("#666666"));
        infoBox04Data.setTextColor(Color.parseColor("#666666"));
        infoBox05Data.setTextColor(Color.parseColor("#666666"));
        infoBox06Data.setTextColor(Color.parseColor("#666666"));

    }

    /**
     * Returns a copy of the image's bitmap with a red circular badge holding the text in its centre.
     */
    private Bitmap drawBadge(ImageView imgV, String text) {

        Bitmap badgedBitmap;
        // Assumes the ImageView holds a BitmapDrawable; any other drawable type makes this cast
        // throw. On later calls this is the badge from the previous call, since refreshInfoBoxes
        // puts the result back on engineIcon, so the new circle is painted over the old one.
        Bitmap bitmap = ((BitmapDrawable) imgV.getDrawable()).getBitmap();

        // One scale unit from HexCodec.dpToPx(1), used below to size the stroke, the text and the
        // shadow.
        float scale = HexCodec.dpToPx(1);

        Bitmap.Config bConfig = bitmap.getConfig();
        // getConfig can return null for some bitmaps, so ARGB_8888 is used then to allow
        // createBitmap to succeed.
        if (bConfig == null) bConfig = Bitmap.Config.ARGB_8888;

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // A new bitmap of the same size receives the original image first, so the badge is layered
        // on top and the source bitmap is left untouched.
        badgedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bConfig);
        Canvas canvas = new Canvas(badgedBitmap);

        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(1 * scale);
        mPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.STROKE);

        // Worked example: a 40x40 image gives 40 / 5.5 ≈ 7.27 px; dividing by a double keeps the
        // fraction.
        float radius = (float) (Math.min(width, height) / 5.5);

        canvas.drawCircle(width / 2, height / 2, radius, circlePaint);

        // Same red as the fill, drawn as a 1-unit round-capped stroke, so the disc's edge is
        // smoothed and grows slightly.
        canvas.drawCircle(width / 2, height / 2, radius, mPaint);

        Paint paint0 = new Paint();
        paint0.setColor(Color.WHITE);
        paint0.setTextSize(10 * scale);
        paint0.setAntiAlias(true);
        paint0.setTypeface(Typeface.SANS_SERIF);
        // Replaces the SANS_SERIF typeface set on the line above, so the text is drawn in the
        // default bold face.
        paint0.setTypeface(Typeface.DEFAULT_BOLD);
        paint0.setTextAlign(Paint.Align.RIGHT);
        paint0.setStyle(Paint.Style.FILL);
        paint0.setShadowLayer(1.0f * scale, 0, 0, Color.BLACK);

        Rect bounds = new Rect();
        paint0.getTextBounds(text, 0, text.length(), bounds);
        // right-aligned text, shifted by half its size so it is centred on the badge
        canvas.drawText(text, (width / 2) + bounds.width() / 2, (height / 2) + bounds.height() / 2, paint0);

        return badgedBitmap;

    }

    /**
     * Updates the meter and the info boxes from the current vehicle readings.
     */
    final void refreshInfoBoxes() {

        // Every later step assumes a live link, so the disconnected look is applied and nothing
        // else runs.
        if (!VehicleState.connected) {

            resetInfoBoxes();

            return;

        }


        disconnectedIcon.setVisibility(View.INVISIBLE);
        speedMeter.enable();
        // Passes speed with its alert limit and RPM with its alert limit together, so the meter
        // can judge each against its own bound.
        speedMeter.setReadings(VehicleState.vehicleSpeed, TrackerApplication.speedAlertLimit, VehicleState.engineRpm, TrackerApplication.rpmAlertLimit);

        // The badge appears only when PID 0x01 is reported as supported and at least one fault
        // code is counted.
        if (VehicleState.isPidSupported(0x01) && (VehicleState.dtcCount > 0)) {

            String txt;
            // Keeps the badge to at most two characters: a count of 3 shows "3" and a count of 12
            // shows "+9".
            if (VehicleState.dtcCount <= 9) {

                txt = String.valueOf(VehicleState.dtcCount);

            } else {

                txt = "+9";

            }

            engineIcon.setImageBitmap(drawBadge(engineIcon, txt));
            engineIcon.setVisibility(View.VISIBLE);

        } else {

            engineIcon.setVisibility(View.INVISIBLE);

        }

        // Unlike boxes 2 to 6, the battery box is always refreshed while connected, with no PID
        // support check.
        infoBox01Icon.setImageResource(R.drawable.bat40x40);

        double value = VehicleState.batteryVoltage;

        // A positive module voltage takes precedence for the box and the range check below; zero or
        // negative keeps batteryVoltage.
        if (VehicleState.controlModuleVoltage > 0) {
            value = VehicleState.controlModuleVoltage;
        }


        // Two-step formatting, for example 12.34 becomes "12.3" and then "12.3 V"; the default
        // locale is used, so the decimal mark may be a comma.
        infoBox01Data.setText(String.format("%s V", String.format("%.1f", value)));
        // Red only when both bounds are non-zero, batteryAlertMin is below batteryAlertMax and value lies
        // outside that range, e.g. with bounds 11.5 and 14.8, a value of 15.0 is red and 14.8 is
        // not.
        if ((TrackerApplication.batteryAlertMin != 0) && (TrackerApplication.batteryAlertMax != 0) && (TrackerApplication.batteryAlertMin < TrackerApplication.batteryAlertMax) && ((value < TrackerApplication.batteryAlertMin) || (value > TrackerApplication.batteryAlertMax))) {
            infoBox01Title.setTextColor(Color.RED);
            infoBox01Data.setTextColor(Color.RED);
        } else {
            infoBox01Title.setTextColor(Color.parseColor("#4A90D9"));
            infoBox01Data.setTextColor(Color.parseColor("#666666"));
        }

        // Boxes 2 to 6 change only when their PID is reported as supported; otherwise they keep
        // their current icon, colours and text, which after onCreate is the grey state from
        // resetInfoBoxes.
        if (VehicleState.isPidSupported(0x5C)) {
            infoBox02Icon.setImageResource(R.drawable.oil40x40);
            infoBox02Title.setTextColor(Color.parseColor("#4A90D9"));
            infoBox02Data.setTextColor(Color.parseColor("#666666"));
            // The shown text is whatever VehicleState.formatPidValue returns for first argument 1
            // and this box's PID.
            infoBox02Data.setText(VehicleState.formatPidValue(1, 0x5C));
        }

        if (VehicleState.isPidSupported(0x5E)) {
            infoBox03Icon.setImageResource(R.drawable.cons40x40);
            infoBox03Title.setTextColor(Color.parseColor("#4A90D9"));
            infoBox03Data.setTextColor(Color.parseColor("#666666"));
            infoBox03Data.setText(VehicleState.formatPidValue(1, 0x5E));
        }

        if (VehicleState.isPidSupported(0x05)) {
            infoBox04Icon.setImageResource(R.drawable.temp40x40);

            // A limit of 0 turns the alert off; otherwise the comparison is strict, so with a
            // limit of 100 a reading of 101 is red and 100 is not.
            if ((TrackerApplication.tempAlertLimit != 0) && (VehicleState.coolantTemp > TrackerApplication.tempAlertLimit)) {
                infoBox04Title.setTextColor(Color.RED);
                infoBox04Data.setTextColor(Color.RED);
            } else {
                infoBox04Title.setTextColor(Color.parseColor("#4A90D9"));
                infoBox04Data.setTextColor(Color.parseColor("#666666"));
            }

            infoBox04Data.setText(VehicleState.formatPidValue(1, 0x05));
        }

        if (VehicleState.isPidSupported(0x2F)) {
            infoBox05Icon.setImageResource(R.drawable.pump40x40);
            infoBox05Title.setTextColor(Color.parseColor("#4A90D9"));
            infoBox05Data.setTextColor(Color.parseColor("#666666"));
            infoBox05Data.setText(VehicleState.formatPidValue(1, 0x2F));
        }

        if (VehicleState.isPidSupported(0x52)) {
            infoBox06Icon.setImageResource(R.drawable.mix40x40);
            infoBox06Title.setTextColor(Color.parseColor("#4A90D9"));
            infoBox06Data.setTextColor(Color.parseColor("#666666"));
            infoBox06Data.setText(VehicleState.formatPidValue(1, 0x52));
        }

    }

    //****************************************************************

    public void openMode12Infos() {

        // The toast only warns: the screen is opened whether or not the link is up.
        if (!VehicleState.connected) {

            Toast.makeText(this, "*ATENÇÃO* OBD Não conectado!", Toast.LENGTH_SHORT).show();

        }

        Intent i = new Intent(this, ActivityOBDMode12Infos.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if that activity is already in the task, the activities
        // above it are finished and no second copy is stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);

    }

    //****************************************************************

    public void updateMirror() {

        // View.setScaleY exists only from Honeycomb on, so on older releases the mirror setting
        // has no effect.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final View contentView = findViewById(android.R.id.content);

            if (mirrored) {
                // A Y scale of -1 flips the content about the view's pivot, which by default is
                // its centre.
                contentView.setScaleY(-1);
            } else {
                contentView.setScaleY(1);
            }
        }

    }

    //****************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Portrait and landscape both load the same portrait layout.
        switch (getResources().getConfiguration().orientation) {

            case Configuration.ORIENTATION_PORTRAIT:
                setContentView(R.layout.activity_obd_dashboard_aportrait);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                setContentView(R.layout.activity_obd_dashboard_aportrait);
                break;

            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;

        }

        // Cleared first because the field is static and would otherwise keep the value from a
        // previous instance.
        startOption = "";

        // Any exception while reading the intent is swallowed, leaving startOption as it stood
        // when the exception happened.
        try {

            Intent intent = getIntent();
            if (intent != null) {

                // Bundle.getString with a default needs API 12; the older path uses
                // getStringExtra, which yields null when the extra is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

                    Bundle params = intent.getExtras();
                    if (params != null) {
                        startOption = params.getString("OPTION", "");
                    }

                } else {

                    startOption = intent.getStringExtra("OPTION");

                }

            }

        } catch (Exception ex) {

        }

        this.speedMeter = findViewById(R.id.m_dmdSpeedRPM);

        this.engineIcon = findViewById(R.id.m_imgEngine);
        this.engineIcon.setOnClickListener(new EngineClickListener(this));

        this.infoBoxClickListener = new InfoBoxClickListener(this);

        disconnectedIcon = findViewById(R.id.m_imgDisconnected);
        disconnectedIcon.setOnClickListener(new DisconnectedClickListener(this));

        this.infoBox01Layout = findViewById(R.id.m_lnrInfoBox01);
        this.infoBox02Layout = findViewById(R.id.m_lnrInfoBox02);
        this.infoBox03Layout = findViewById(R.id.m_lnrInfoBox03);
        this.infoBox04Layout = findViewById(R.id.m_lnrInfoBox04);
        this.infoBox05Layout = findViewById(R.id.m_lnrInfoBox05);
        this.infoBox06Layout = findViewById(R.id.m_lnrInfoBox06);

        infoBox01Layout.setOnClickListener(this.infoBoxClickListener);
        infoBox02Layout.setOnClickListener(this.infoBoxClickListener);
        infoBox03Layout.setOnClickListener(this.infoBoxClickListener);
        infoBox04Layout.setOnClickListener(this.infoBoxClickListener);
        infoBox05Layout.setOnClickListener(this.infoBoxClickListener);
        infoBox06Layout.setOnClickListener(this.infoBoxClickListener);

        this.infoBox01Icon = findViewById(R.id.m_imgInfoBox01);
        this.infoBox02Icon = findViewById(R.id.m_imgInfoBox02);
        this.infoBox03Icon = findViewById(R.id.m_imgInfoBox03);
        this.infoBox04Icon = findViewById(R.id.m_imgInfoBox04);
        this.infoBox05Icon = findViewById(R.id.m_imgInfoBox05);
        this.infoBox06Icon = findViewById(R.id.m_imgInfoBox06);

        this.infoBox01Title = findViewById(R.id.m_lblInfoBox01Title);
        this.infoBox02Title = findViewById(R.id.m_lblInfoBox02Title);
        this.infoBox03Title = findViewById(R.id.m_lblInfoBox03Title);
        this.infoBox04Title = findViewById(R.id.m_lblInfoBox04Title);
        this.infoBox05Title = findViewById(R.id.m_lblInfoBox05Title);
        this.infoBox06Title = findViewById(R.id.m_lblInfoBox06Title);

        this.infoBox01Data = findViewById(R.id.m_lblInfoBox01Data);
        this.infoBox02Data = findViewById(R.id.m_lblInfoBox02Data);
        this.infoBox03Data = findViewById(R.id.m_lblInfoBox03Data);
        this.infoBox04Data = findViewById(R.id.m_lblInfoBox04Data);
        this.infoBox05Data = findViewById(R.id.m_lblInfoBox05Data);
        this.infoBox06Data = findViewById(R.id.m_lblInfoBox06Data);

        if (firstButton != null) {
            firstButton.setOnClickListener(new FirstButtonClickListener(this, infoBox01Layout));
        }

        if (this.secondButton != null) {
            this.secondButton.setOnClickListener(new SecondButtonClickListener(this, infoBox05Layout));
        }

        // Resetting first greys out all six boxes, so after refreshInfoBoxes the boxes with
        // unsupported PIDs stay grey.
        this.resetInfoBoxes();
        this.refreshInfoBoxes();

        ActivityOBDDashboard.this.pollHandler = new PollHandler(this);
        ActivityOBDDashboard.this.pollRunnable = new PollRunnable(this);

        // The first poll runs 150 ms after creation.
        ActivityOBDDashboard.this.pollHandler.schedule(ActivityOBDDashboard.this.pollRunnable, 150);

        ActivityOBDDashboard.linkEventHandler = new LinkEventHandler(this);

    }

    //****************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_obd_dashboard, menu);
        return true;
    }

    //****************************************************************

    @Override
    protected void onDestroy() {

        // Cancelling before teardown stops a queued PollRunnable from running against a destroyed
        // activity.
        if (pollHandler != null) {
            pollHandler.cancel(pollRunnable);
        }

        if (serviceConnection != null) {

            // Unbinding when no binding exists throws, and that exception is swallowed here, so
            // onDestroy always reaches super.onDestroy.
            try {
                unbindService(serviceConnection);
            } catch (Exception ex) {
            }

            serviceBound = false;

        }

        super.onDestroy();

    }

    //****************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for the three items handled here; any other item gets the framework's answer.
        boolean returnValue = true;

        switch (item.getItemId()) {

            case R.id.item_menu_obd_mode12_infos:

                openMode12Infos();

                break;

            case R.id.item_menu_obd_dtcs: {

                // As with openMode12Infos, this only warns; the fault code screen opens anyway.
                if (!VehicleState.connected) {

                    Toast.makeText(this, "*ATENÇÃO* OBD Não conectado!", Toast.LENGTH_SHORT).show();

                }

                Intent i = new Intent(this, ActivityOBDDTCs.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);

                break;
            }

            case R.id.item_menu_odb_connect:

                // A new search starts only while disconnected; when already connected the user is
                // just told so.
                if (!VehicleState.connected) {

                    startDeviceSearch();

                } else {

                    Toast.makeText(this, "OBD já conectado!", Toast.LENGTH_SHORT).show();

                }

                break;

            default:

                returnValue = super.onOptionsItemSelected(item);

                break;

        }

        return returnValue;

    }

    //****************************************************************

    @Override
    protected void onPause() {

        // Cleared before the superclass call, mirroring onResume, which sets it after its
        // superclass call.
        TrackerApplication.running = false;

        try {

            // Lets the screen time out normally while the dashboard is not in the foreground.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception ex) {

        }

        super.onPause();

    }

    //****************************************************************

    @Override
    protected void onResume() {

        super.onResume();

        try {

            // Keeps the screen on while the dashboard is visible; a failure here is ignored.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch (Exception ex) {

        }

        TrackerApplication.running = true;

        // Applied on every resume so a change to the static mirrored flag made elsewhere shows up
        // when the user returns.
        this.updateMirror();

    }

    //****************************************************************

    @Override
    protected void onStart() {

        super.onStart();

        // start the service if needed and bind to it
        try {

            // Built once with the application context and then reused for both starting and
            // binding.
            if (serviceIntent == null) {
                serviceIntent = new Intent(this.getApplicationContext(), MyService.class);
            }

            if (serviceIntent != null) {

                // The service is started only when HexCodec.isServiceRunning reports it is not
                // running, tagged with OPTION "ACTIVITY".
                if (!HexCodec.isServiceRunning(MyService.class, this)) {

                    serviceIntent.putExtra("OPTION", ("ACTIVITY"));

                    // From Android O on, a service started this way must be started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        startForegroundService(serviceIntent);

                    } else {

                        startService(serviceIntent);

                    }

                }


                if (!serviceBound) {

                    // BIND_AUTO_CREATE creates the service if needed, so binding also works when
                    // the start call above was skipped.
                    bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);

                }

            }

        } catch (Exception ex) {

        }

    }

    //****************************************************************

    @Override
    protected void onStop() {

        // Nothing is released here; the binding and the poll stay active until onDestroy.
        super.onStop();

    }

}
