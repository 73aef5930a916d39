package com.syrevel.gtracegoiot;

/**
 * Fired on GPS timeout; calls requestGpsUpdates with the label runTimeoutGPSLocationUpdate.
 */
class GpsTimeoutTask implements Runnable {
	final SensorsLocationTracker outer;
	
	GpsTimeoutTask(SensorsLocationTracker outer) {
		this.outer = outer;
	}
	
    @Override
    public void run() {
    	outer.requestGpsUpdates("runTimeoutGPSLocationUpdate");
    }
}
