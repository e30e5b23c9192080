/*
 * Adapts SpeechRecognizer callbacks to HifzSpeechHelper, reporting each outcome through
 * deliverResult as an error, a final result or a partial result; the unused callbacks are empty.
 */
package com.teltezo.app;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.util.Log;

/** Forwards speech recognizer callbacks to the hifz speech helper. */
public final class HifzRecognitionListener implements RecognitionListener {
    final HifzSpeechHelper helper;

    public HifzRecognitionListener(HifzSpeechHelper helper) {
        this.helper = helper;
    }

    @Override public void onReadyForSpeech(Bundle params) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}

    @Override
    public void onError(int error) {
        // An error ends the session. listening is cleared and the recognizer destroyed before the
        // error code is delivered, so the receiver sees a stopped helper.
        Log.w("TeltezoHifz", "SpeechRecognizer error: " + error);
        helper.listening = false;
        helper.destroyRecognizer();
        helper.deliverResult("error", null, error);
    }

    @Override
    public void onResults(Bundle results) {
        String text = HifzSpeechHelper.extractTopResult(results);
        helper.listening = false;
        helper.destroyRecognizer();
        // The session ends even when no text was extracted, and in that case nothing is delivered.
        if (text != null) {
            helper.deliverResult("final", text, 0);
        }
    }

    @Override
    public void onPartialResults(Bundle partial) {
        // Partial results leave listening and the recognizer untouched, because more callbacks
        // follow.
        String text = HifzSpeechHelper.extractTopResult(partial);
        if (text != null) {
            helper.deliverResult("partial", text, 0);
        }
    }

    @Override public void onEvent(int eventType, Bundle params) {}
}
