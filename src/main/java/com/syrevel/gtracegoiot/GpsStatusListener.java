package com.syrevel.gtracegoiot;

import android.location.GpsSatellite;
import android.location.GpsStatus;

/**
 * Keeps the tracker's firstFixReceived flag and satellitesInFix up to date from GPS status
 * events.
 */
class GpsStatusListener implements GpsStatus.Listener {
	final SensorsLocationTracker outer;

	GpsStatusListener(SensorsLocationTracker outer) {
		this.outer = outer;
	}

	@Override
	public void onGpsStatusChanged(int event) {
        if(outer.locationManager != null)
		    outer.locationManager.getGpsStatus(null);

        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                outer.firstFixReceived = true;
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (outer.locationManager != null) {
                    try {
                        GpsStatus mstatus = outer.locationManager.getGpsStatus(null);
                        if (mstatus != null) {
                            Iterable<GpsSatellite> statuses = mstatus.getSatellites();
                            // The count is rebuilt on each status event as the number of
                            // satellites used in the current fix.
                            outer.satellitesInFix = 0;
                            for (GpsSatellite satellite : statuses) {
                                if (satellite.usedInFix())
                                    outer.satellitesInFix++;
                            }
                        }
                    } catch(Exception e) {
                        // If the status cannot be read, satellitesInFix is forced to 1 so it does not
                        // read as zero satellites.
                        outer.satellitesInFix = 1;
                    }
                }
                break;
        }
	}
}
