/*
 * Holds the TextToSpeech engine and its status flags for speaking single words, and tells the page
 * through deliverHifzResult when speech fails. The tts, initStarted, ready, failed and pendingWord
 * fields are public and set outside these methods. speakWord checks only tts and ready.
 */
package com.teltezo.app;

import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * HifzTtsHelper — TTS الصوت الموحد للحفظ.
 */
public final class HifzTtsHelper {

    public final MainActivity activity;
    public TextToSpeech tts;
    public boolean initStarted = false;
    public boolean ready = false;
    public boolean failed = false;
    public String pendingWord = null;
    public HifzTtsHelper(MainActivity activity) { this.activity = activity; }

    /** Notify the page that TTS is unusable, so it can surface an error. */
    public void notifyUnavailable() {
        activity.deliverHifzResult("{\"type\":\"tts-unavailable\"}");
    }

    /** Speak one word via the current engine, if it is ready. */
    public void speakWord(String word) {
        // A word requested before the engine is ready is dropped silently, and no tts-unavailable
        // message is sent.
        if (tts == null || !ready) return;
        try {
            // QUEUE_FLUSH cuts off any word still being spoken, so only the latest request is
            // heard; every word uses the same utterance id.
            int rc = tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, "teltezo-word");
            if (rc == TextToSpeech.ERROR) {
                Log.w("TeltezoHifzTts", "TTS speak returned ERROR for word");
                notifyUnavailable();
            }
        } catch (Exception e) {
            Log.e("TeltezoHifzTts", "TTS speak failed", e);
            notifyUnavailable();
        }
    }
}
