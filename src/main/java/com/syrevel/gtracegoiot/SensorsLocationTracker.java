/*
 * Takes GPS fixes on the main looper and satellite counts from a status callback, and publishes
 * time, speed and satellite count in TrackerApplication's static fields. For each fix it decides
 * whether to queue a report through MyService.sendMessage. A timeout Runnable on the service
 * handler is rearmed on every fix and every re-request, so it runs only after a full transmit
 * interval without a fix. The constructor posts to service.handler and uses it, so that handler
 * must already be set when the tracker is built.
 */
package com.syrevel.gtracegoiot;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * The GPS part of MyService. Listens to GPS fixes, keeps the last one, and queues a POSITION event
 * when TrackerApplication.transmitTimeMs has passed, or the vehicle moved transmitDist metres or
 * turned transmitCourse degrees since the last reported fix (0 turns the distance or course test
 * off). With no fix for a whole transmit interval, GpsTimeoutTask requests the updates again.
 */
class SensorsLocationTracker implements LocationListener {

    final MyService service;
    boolean alertBusy = false;
    LocationManager locationManager;
    boolean firstFixReceived = false;
    /**
     * Number of satellites used in the latest status, copied to TrackerApplication.satelliteCount
     * on each location update.
     */
    int satellitesInFix = 0;
    /** The last fix, and the last one reported. */
    Location lastLocation = null;
    /**
     * Stays null until sendMessage first accepts a report, so the first fix is always reported.
     */
    private Location lastSent = null;
    private long lastSentTime = 0;
    private final Runnable timeoutTask = new GpsTimeoutTask(this);

    SensorsLocationTracker(MyService service) {
        this.service = service;
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GpsStatus is refused on Android 12+: from 24 on, GnssStatus does what GpsStatusListener does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.registerGnssStatusCallback(new GnssStatus.Callback() {
                    @Override
                    public void onFirstFix(int ttffMillis) {
                        firstFixReceived = true;
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        // Counts only the satellites marked as used in the fix, not all visible
                        // ones: 12 visible with 7 used gives 7.
                        int used = 0;
                        for (int i = 0; i < status.getSatelliteCount(); i++) {
                            if (status.usedInFix(i)) used++;
                        }
                        satellitesInFix = used;
                    }
                }, service.handler);
            } else {
                locationManager.addGpsStatusListener(new GpsStatusListener(this));
            }
        } catch (Exception e) {
            postLog(service.handler, "SensorsLocationTracker: GpsStatus " + e.getMessage(), 0);
        }
        requestGpsUpdates("SensorsLocationTracker");
    }

    /**
     * The level argument is ignored, and every entry goes to LogBuffer under the same tag.
     */
    final void logEvent(String text, int level) {
        LogBuffer.add("SensorsLocationTracker", text);
    }

    /**
     * Defers logging to the handler's thread through a PostLogTask; with a null handler the line
     * is dropped.
     */
    public void postLog(Handler handler, String text, int level) {
        if (handler != null) {
            handler.post(new PostLogTask(this, text, level));
        }
    }

    /**
     * (Re)requests the GPS updates and restarts the no-fix timeout. A disabled GPS is signalled
     * with beeps.
     */
    void requestGpsUpdates(String caller) {
        postLog(service.handler, caller + ": GPS updates, transmit " + TrackerApplication.transmitTimeMs + " ms / "
                + TrackerApplication.transmitDist + " m / " + TrackerApplication.transmitCourse + " deg", 0);
        try {
            // Removing this listener first keeps repeated calls from stacking registrations.
            locationManager.removeUpdates(this);
            // Asks for a fix at most once per second with no minimum distance. The distance and
            // course filters are applied later, in onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                playAlert(3, 3, 100, 500);
            }
        } catch (Exception e) {
            postLog(service.handler, caller + ": FAULT!!! " + e.getMessage(), 0);
        }
        // Cancelling before reposting keeps at most one timeout pending. The timeout is rearmed
        // even when the request above threw.
        service.handler.removeCallbacks(timeoutTask);
        service.handler.postDelayed(timeoutTask, TrackerApplication.transmitTimeMs);
    }

    /**
     * Same defaults as BluetoothConnectionThread.playAlert; volume and duration (ms) set the tone.
     */
    private void playAlert(Integer index, Integer count, Integer volume, Integer duration) {
        // While alertBusy is set, further alerts are dropped rather than queued.
        if (!alertBusy) {
            alertBusy = true;
            // Non-positive arguments fall back to defaults: count 1, volume 100, duration 2500 ms.
            if (count <= 0) count = 1;
            if (volume <= 0) volume = 100;
            if (duration <= 0) duration = 2500;
            new Thread(new BeepTask(this, volume, count, HexCodec.getAlertTone(index), duration)).start();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        TrackerApplication.lastPositionTime = location.getTime();
        // getSpeed is in metres per second, so 10 m/s is stored as 36 km/h.
        TrackerApplication.lastSpeed = location.getSpeed() * 3.6;
        TrackerApplication.satelliteCount = satellitesInFix;
        // Every fix pushes the no-fix timeout a full transmit interval further out.
        service.handler.removeCallbacks(timeoutTask);
        service.handler.postDelayed(timeoutTask, TrackerApplication.transmitTimeMs);

        long now = SystemClock.elapsedRealtime();
        // Reports on the first fix, once the interval has passed on the elapsed-realtime clock, or
        // when the fix is at least transmitDist metres from the last reported one. For example,
        // with transmitDist 100, a fix 120 m away reports even 2 s after the last report.
        boolean report = lastSent == null || now - lastSentTime >= TrackerApplication.transmitTimeMs
                || (TrackerApplication.transmitDist > 0 && location.distanceTo(lastSent) >= TrackerApplication.transmitDist);
        // lastSent is never null here, because a null lastSent already made report true. Both
        // fixes must carry a bearing.
        if (!report && TrackerApplication.transmitCourse > 0 && location.hasBearing() && lastSent.hasBearing()) {
            // Takes the shorter way round the circle: bearings 350 and 10 differ by 340, and
            // min(340, 20) gives 20 degrees.
            float turn = Math.abs(location.getBearing() - lastSent.getBearing());
            report = Math.min(turn, 360 - turn) >= TrackerApplication.transmitCourse;
        }
        // The reference fix and time move only when sendMessage returns true, so a refused report
        // is tried again on the next fix.
        if (report && service.sendMessage("POSITION", "")) {
            lastSent = location;
            lastSentTime = now;
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
