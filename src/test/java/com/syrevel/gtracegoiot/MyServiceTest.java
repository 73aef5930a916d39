/*
 * Robolectric tests of MyService as it runs after the device boots. The setup sends
 * BOOT_COMPLETED, takes the service start the app makes in answer and builds the service from that
 * intent, so every test begins with a service that has been created and started. Tests feed
 * simulated GPS locations, GNSS status, screen broadcasts and ignition changes, then read queued
 * rows through TestSupport.rows as pipe-separated lines. Statics on DatabaseHelper and
 * TrackerApplication persist between tests in the sandbox, so each run starts by setting them
 * back.
 */
package com.syrevel.gtracegoiot;

import static com.syrevel.gtracegoiot.TestSupport.clear;
import static com.syrevel.gtracegoiot.TestSupport.deliverStarts;
import static com.syrevel.gtracegoiot.TestSupport.idle;
import static com.syrevel.gtracegoiot.TestSupport.prefs;
import static com.syrevel.gtracegoiot.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    private Application app;
    private ServiceController<MyService> controller;

    @Before
    public void bootStartsTheService() throws Exception {
        // App statics outlive a test in Robolectric's sandbox.
        clear(DatabaseHelper.class, "instance");
        TrackerApplication.ignitionStatus = 0;
        // The position test advances the main looper by exactly this value, 600000 ms, to reach
        // the next queued position.
        TrackerApplication.transmitTimeMs = 600000;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot receiver on the main looper so its service start is recorded;
        // without this getNextStartedService has nothing to return.
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("BOOT", start.getStringExtra("OPTION"));
        // Robolectric only records the started intent, so it is handed to a controller here;
        // startCommand(0, 1) passes flags 0 and start id 1.
        controller = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
    }

    /**
     * Sends one GPS location stamped with the current time, then idles so main-looper listeners
     * receive it before the test reads the queue.
     */
    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /**
     * Builds a set of receiver classes so tests can check membership regardless of order or of
     * other receivers the app holds.
     */
    private Set<Class<?>> registered() {
        Set<Class<?>> registered = new HashSet<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            registered.add(w.broadcastReceiver.getClass());
        }
        return registered;
    }

    @Test
    public void bootPutsServiceInForegroundWithReceiversAndAlarm() {
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
        Set<Class<?>> receivers = Set.of(HeadsetReceiver.class, ScreenReceiver.class, ConnReceiver.class, BatteryReceiver.class,
                BluetoothBroadcastReceiver.class);
        assertTrue(registered().containsAll(receivers));
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // Expecting exactly five fewer receivers after destroy shows the service unregisters the
        // five it registered and no others.
        int before = shadowOf(app).getRegisteredReceivers().size();
        controller.destroy();
        assertEquals(before - 5, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void positionIsQueuedOncePerTransmitIntervalWithTheSatellitesInTheFix() {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int svid = 1; svid <= 9; svid++) {
            // The satellites have signal 30, elevation 45 and azimuth 90; only svid 1 to 7 have
            // usedInFix set, so the row ends with 7 rather than 9.
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= 7, false, 0, false, 0);
        }
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(status.build());
        fix(-23.5, -46.6);
        // A second location within the same transmit interval adds no row.
        fix(-23.5, -46.6);
        assertEquals(1, rows("POSITION").size());
        assertTrue(rows("POSITION").get(0), rows("POSITION").get(0).endsWith("|7|"));

        // Moving the looper clock forward one full interval lets the next location be queued;
        // coordinates are written with six decimals, so -23.6 becomes -23.600000.
        ShadowLooper.idleMainLooper(TrackerApplication.transmitTimeMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        fix(-23.6, -46.7);
        List<String> positions = rows("POSITION");
        assertEquals(2, positions.size());
        assertTrue(positions.get(1), positions.get(1).contains("|-23.600000|-46.700000|"));
    }

    @Test
    public void ignitionTransitionsAndScreenPanicQueueTheirRows() throws Exception {
        // With the headset gate on, headsetState 1 turns ignition on and 0 turns it off; the
        // second update passes a null context.
        TrackerApplication.useHeadsetGate = 1;
        TrackerApplication.headsetState = 1;
        TrackerApplication.updateIgnitionStatus(app, "test");
        TrackerApplication.headsetState = 0;
        TrackerApplication.updateIgnitionStatus(null, "test");
        TrackerApplication.useHeadsetGate = 0;
        // Service starts recorded by the ignition updates are handed to the controller before the
        // two rows are checked.
        deliverStarts(controller);
        assertEquals(1, rows("IGNITION_STATUS_CHANGED_ON").size());
        assertEquals(1, rows("IGNITION_STATUS_CHANGED_OFF").size());

        // One cycle (off then on, each more than 100 ms after the last toggle) is a panic.
        prefs().edit().putInt("panic_button_alert_cycles", 1).commit();
        // The location comes before the screen toggles so the panic row carries these coordinates.
        fix(-23.5, -46.6);
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF}) {
            app.sendBroadcast(new Intent(action));
            idle();
            // Broadcasts go off, on, off, 150 ms apart, which makes one full cycle with every
            // toggle past the 100 ms gap.
            Thread.sleep(150);
        }
        deliverStarts(controller);
        List<String> panic = rows("PANIC");
        assertEquals(1, panic.size());
        assertTrue(panic.get(0), panic.get(0).contains("|-23.500000|-46.600000|"));
    }

    @Test
    public void messageTextIsEscapedInOneLine() {
        // Each special character is replaced by a marker so the event stays one pipe-delimited
        // line: the pipe becomes <-PP->, the semicolon <-CM->, CR <-CR-> and LF <-LF->.
        assertTrue(controller.get().sendMessage("MSG", "a|b;c\r\nd"));
        String line = DatabaseHelper.getInstance(app).getEvent("LAST").event;
        // The -1 limit keeps trailing empty fields, so the count is always 9; a pipe left in the
        // text would add a field.
        assertEquals(9, line.split("\\|", -1).length);
        assertTrue(line, line.startsWith("MSG|") && line.endsWith("|a<-PP->b<-CM->c<-CR-><-LF->d"));
    }
}
