/*
 * Finishes text-to-speech setup when the engine reports its init status. On success it picks
 * Brazilian Portuguese, falls back to plain Portuguese, marks TtsHelper ready and speaks the text
 * held from the request that created the engine. On error it shuts the engine down.
 */
package com.syrevel.gtracegoiot;

import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

class TtsInitListener implements TextToSpeech.OnInitListener {
	private final String text;
	
	TtsInitListener(String text) {
		this.text = text;
	}
	
    @Override
    public void onInit(int status) {
    	if(status == TextToSpeech.SUCCESS) {
    		// Try brasilian portuguese...
        	int result = TtsHelper.tts.isLanguageAvailable(TtsHelper.brLocale);
        	// If the Brazilian locale is not available, result is replaced by the plain Portuguese
        	// check, and only that result decides readiness below.
        	if (result != TextToSpeech.LANG_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            	result = TtsHelper.tts.isLanguageAvailable(TtsHelper.ptLocale);
        	    if (result == TextToSpeech.LANG_AVAILABLE ||  result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
        	    	TtsHelper.tts.setLanguage(TtsHelper.ptLocale);
                }
            } else {
            	TtsHelper.tts.setLanguage(TtsHelper.brLocale);
            }
        	// -1 and -2 are TextToSpeech.LANG_MISSING_DATA and LANG_NOT_SUPPORTED. In those cases
        	// the engine is shut down, and the next speak builds a new one.
        	if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
        		// ttsReady is set before speak runs, so speak takes the speaking path and does not
        		// start another init.
        		TtsHelper.ttsReady = true;
				if(!TextUtils.isEmpty(text)) {
					TtsHelper.speak(text);
				}
        	} else {
        		TtsHelper.shutdown();
        	}
    	} else if(status == TextToSpeech.ERROR) {
    		TtsHelper.shutdown();
    	}
    }
}
