/*
 * Vibrates the device repeatCount times for the TCP client, pausing vibrateDuration plus 1500 ms
 * between pulses but not after the last one; e.g. repeatCount 3 with 400 ms starts pulses at 0,
 * 1900 and 3800 ms.
 */
package com.syrevel.gtracegoiot;

import android.content.Context;
import android.os.Vibrator;

class VibrateTask implements Runnable {
	private final Integer repeatCount;
	private final Integer vibrateDuration;
	final TcpClientTask outer;

	VibrateTask(TcpClientTask outer, Integer repeatCount, Integer vibrateDuration) {
		this.outer = outer;
		this.repeatCount = repeatCount;
		this.vibrateDuration = vibrateDuration;
	}

    @Override
    public void run() {
    	try {
        	Vibrator vibrator = (Vibrator) outer.context.getSystemService(Context.VIBRATOR_SERVICE);
        	if(vibrator != null) {
        	    for(int i=0; i<repeatCount; i++) {
            		vibrator.vibrate(vibrateDuration);
            		if(i < (repeatCount - 1))
            			Thread.sleep(vibrateDuration + 1500);
        	    }
        	}
    	} catch (Exception e) {
    	}

    }
}
