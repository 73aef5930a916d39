/*
 * Plays a repeated alarm-stream tone for SensorsLocationTracker, sleeping toneDuration ms after
 * each start, then releases the generator.
 */
package com.syrevel.gtracegoiot;

import android.media.AudioManager;
import android.media.ToneGenerator;

class BeepTask implements Runnable {
	private final Integer repeatCount;
	private final Integer toneDuration;
	private final Integer toneType;
	private final Integer volume;
	final SensorsLocationTracker outer;
	
	BeepTask(SensorsLocationTracker outer, Integer volume, Integer repeatCount, Integer toneType, Integer toneDuration) {
		this.outer = outer;
		this.volume = volume;
		this.repeatCount = repeatCount;
		this.toneType = toneType;
		this.toneDuration = toneDuration;
	}
	
    @Override
    public void run() {
    	try {
    		ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
    		if(tone != null) {
    			for(int i=0; i<repeatCount; i++) {
        			tone.startTone(toneType, toneDuration);
                    if(i < repeatCount)
				        Thread.sleep(toneDuration);
    			}
    			tone.release();
    			
    		}
    	} catch (Exception e) {
    	} finally {
    		// alertBusy is cleared in finally so the tracker can start another alert even when
    		// creating the tone or sleeping throws.
    		outer.alertBusy = false;
    	}
    }
}
