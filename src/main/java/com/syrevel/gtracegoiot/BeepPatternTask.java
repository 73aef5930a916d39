/*
 * Plays one tone a set number of times on the alarm audio stream for TcpClientTask, then releases
 * the generator.
 */
package com.syrevel.gtracegoiot;

import android.media.AudioManager;
import android.media.ToneGenerator;

class BeepPatternTask implements Runnable {
	private final Integer repeatCount;
	private final Integer toneDuration;
	private final Integer toneType;
	private final Integer volume;
	final TcpClientTask outer;

	BeepPatternTask(TcpClientTask outer, Integer volume, Integer repeatCount, Integer toneType, Integer toneDuration) {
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
        			// Sleeping toneDuration ms before the next startTone lets the current tone
        			// finish first; e.g. repeatCount 3 with toneDuration 200 blocks this thread
        			// for about 600 ms.
        			Thread.sleep(toneDuration);
    			}
    			tone.release();
    		}
    	} catch (Exception e) {
    	}
    }
}
