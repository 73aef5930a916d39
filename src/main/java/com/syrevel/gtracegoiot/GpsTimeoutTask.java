package com.syrevel.gtracegoiot;

/**
 * Fired on GPS timeout; calls loadSettings with the label runTimeoutGPSLocationUpdate.
 */
class GpsTimeoutTask implements Runnable {
	final SensorsLocationTracker outer;
	
	GpsTimeoutTask(SensorsLocationTracker outer) {
		this.outer = outer;
	}
	
    @Override
    public void run() {
    	outer.loadSettings("runTimeoutGPSLocationUpdate");
    }
}
