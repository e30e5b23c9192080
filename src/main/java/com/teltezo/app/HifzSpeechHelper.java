/*
 * Runs one Arabic speech-recognition session at a time for MainActivity and reports each event to
 * the page as a small JSON string through deliverHifzResult. startListening creates the
 * recognizer, attaches a HifzRecognitionListener holding this helper, and sets listening.
 * destroyRecognizer releases the recognizer and nulls the field but leaves listening unchanged.
 * Android requires SpeechRecognizer to be used from the main thread, so startListening belongs
 * there.
 */
package com.teltezo.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * HifzSpeechHelper — التعرف على الكلام عبر SpeechRecognizer.
 */
public final class HifzSpeechHelper {

    public final MainActivity activity;
    /**
     * Guards startListening against a second session. This class sets it true only on a successful
     * start and false only on failure, so whatever ends a session must clear it, or later starts
     * return immediately.
     */
    public boolean listening = false;
    public SpeechRecognizer recognizer;
    public HifzSpeechHelper(MainActivity activity) { this.activity = activity; }

    /** Returns the first result string from a SpeechRecognizer results Bundle, or null. */
    public static String extractTopResult(Bundle bundle) {
        // A null bundle, a missing or empty list, or a null or empty first hypothesis all return
        // null, so callers see a single "no result" value.
        if (bundle == null) return null;
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (results == null || results.isEmpty()) return null;
        String best = results.get(0);
        return (best == null || best.isEmpty()) ? null : best;
    }

    /** Delivers a recognition event to the page as JSON. */
    public void deliverResult(String type, String text, int errorCode) {
        // type is appended unescaped, so it must be a plain literal. "code" is added only for type
        // "error", giving for example {"type":"error","code":-1}, while a call with no text gives
        // {"type":"unavailable"}.
        StringBuilder sb = new StringBuilder(64)
            .append("{\"type\":\"").append(type).append("\"");
        if (text != null) {
            sb.append(",\"text\":\"");
            // minimal JSON string escape
            StringBuilder esc = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                switch (c) {
                    case '"':  esc.append("\\\""); break;
                    case '\\': esc.append("\\\\"); break;
                    case '\n': esc.append("\\n"); break;
                    case '\r': esc.append("\\r"); break;
                    case '\t': esc.append("\\t"); break;
                    default:
                        if (c < 0x20) esc.append(String.format("\\u%04x", (int)c));
                        else esc.append(c);
                }
            }
            sb.append(esc).append("\"");
        }
        if ("error".equals(type)) sb.append(",\"code\":").append(errorCode);
        sb.append("}");
        activity.deliverHifzResult(sb.toString());
    }

    /** Destroy + null the recognizer, swallowing any teardown error. */
    public void destroyRecognizer() {
        if (recognizer != null) {
            // Any exception from destroy is swallowed, so the field is still nulled afterwards.
            try { recognizer.destroy(); } catch (Exception e) {
                // ignore teardown errors
            }
            recognizer = null;
        }
    }

    /**
     * Start a single recognition session (Arabic, partial results on).
     * Results are delivered via deliverResult.
     */
    public void startListening() {
        if (listening) return;
        Context ctx = activity;
        // Without a recognition service the page receives {"type":"unavailable"}, and no
        // recognizer is created.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            Log.w("TeltezoHifz", "SpeechRecognizer not available on this device");
            deliverResult("unavailable", null, 0);
            return;
        }
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
            recognizer.setRecognitionListener(new HifzRecognitionListener(this));

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The ar-SA tag fills the language and preference extras, and only that preference is
            // asked for.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-SA");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-SA");
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
            // Show partial hypotheses while the user speaks — the JS shouldn't wait for silence.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Ask for more than one hypothesis.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // Identifies this app to the recognition service.
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());

            recognizer.startListening(intent);
            // Set only after startListening returns without throwing, so a failed start leaves it
            // false.
            listening = true;
            Log.i("TeltezoHifz", "Hifz listening started (ar-SA, partial results on)");
        } catch (Exception e) {
            Log.e("TeltezoHifz", "startListening failed", e);
            // The failure path resets the flag and destroys the half-built recognizer before
            // sending the page error code -1.
            listening = false;
            destroyRecognizer();
            deliverResult("error", null, -1);
        }
    }
}
