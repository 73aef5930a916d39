/*
 * Speaks one text through the shared TtsHelper engine, queued after any speech already pending; on
 * Lollipop and later it passes a random utterance id. Any exception shuts the engine down, so the
 * next TtsHelper.speak creates a new one.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.util.UUID;

class SpeakTask implements Runnable {
	private final String text;
	
	SpeakTask(String text) {
		this.text = text;
	}
	
    @SuppressLint("NewApi")
	@Override
    public void run() {
		try {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		String utteranceId = UUID.randomUUID().toString();
	    		TtsHelper.tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
	    	} else {
	    		TtsHelper.tts.speak(text, TextToSpeech.QUEUE_ADD, null);
	    	}
		} catch(Exception e) {
			TtsHelper.shutdown();
		}
    }
}
