package com.syrevel.gtracegoiot;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Static text-to-speech wrapper. The engine is created lazily on the first speak and rebuilt after
 * any shutdown.
 */
public class TtsHelper {
    /**
     * Set by init(). initTts uses it to create the engine.
     */
    private static Context appContext = null;
	static TextToSpeech tts = null;
	static Locale brLocale = new Locale("pt", "br");
	static Locale ptLocale = new Locale("pt");
	static boolean ttsReady = false;
	public static boolean enabled;

	static {
        enabled = false;
    }

	public static void shutdown() {
		if(tts != null) {
			try {
				tts.stop();
				tts.shutdown();
			} catch(Exception e) {
			} finally {
				tts = null;
				// Reset on every path, so the next speak() always reinitializes.
				ttsReady = false;
			}
		} else {
			ttsReady = false;
		}
	}

    public static void init(Context context) {
        enabled = true;
        appContext = context;
    }

    /**
     * The text is kept by the init listener and spoken once the engine is ready. While an engine
     * exists, even one still initializing, no other is created.
     */
    public static void initTts(final String text) {
		if(tts==null) {
			try {
				tts = new TextToSpeech(appContext, new TtsInitListener(text));
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Empty text is ignored. Before the engine is ready, the text is handed to initialization
	 * instead of being spoken; while an engine is still initializing, it is dropped.
	 */
	public static void speak(String text) {
		if (!TextUtils.isEmpty(text)) {
			if(!ttsReady || tts==null) {
				initTts(text);
			} else {
				Thread speechThread = new Thread(new SpeakTask(text));
				if(speechThread != null) {
					speechThread.start();
				}
			}
		}
	}
}
