/*
 * Runs MainActivity jobs on the UI thread, reading its one string field as a version, script,
 * reason or word depending on kind. Kind 0 shows the update dialog and kinds 1 to 4 evaluate
 * scripts in the WebView. Every other kind feeds a word into the hifz text-to-speech helper, which
 * creates the engine on first use.
 */
package com.teltezo.app;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/** Small main-thread jobs from MainActivity; text is the new version for kind 0, a script for kinds 1, 2 and 4, a reason for kind 3 and a word to speak otherwise. */
public final class MainActivityUiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public MainActivityUiTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // The dialog is shown only while the JavaScript bridge exists and the activity is
                // alive; failures are logged and dropped.
                if (activity.jsBridge == null) break;
                try {
                    if (activity.isFinishing() || activity.isDestroyed()) break;
                    new AlertDialog.Builder(activity)
                            .setTitle("يوجد تحديث جديد")
                            .setMessage("الإصدار " + text + " متاح الآن. حدّث التطبيق للحصول على أحدث المزايا والإصلاحات.")
                            .setPositiveButton("حدّث الآن", new DialogActionListener(activity, 3))
                            .setNegativeButton("لاحقًا", null)
                            .setCancelable(true)
                            .show();
                } catch (Throwable t) {
                    Log.w("Teltezo", "fast update dialog failed", t);
                }
                break;
            }
            case 1: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(this.text, null);
                break;
            }
            case 2: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(this.text, null);
                break;
            }
            case 3: {
                if (activity.webView == null) break;
                // The reason is passed as the hook's single string argument, written between
                // single quotes as given.
                activity.webView.evaluateJavascript("(function(){try{if(typeof window.shgfOnLocationDialogUnavailable==='function'){window.shgfOnLocationDialogUnavailable('" + text + "');}}catch(e){}})()", null);
                break;
            }
            case 4: {
                if (activity.webView == null) break;
                activity.webView.evaluateJavascript(this.text, null);
                break;
            }
            default: {
                HifzTtsHelper helper = activity.hifzTts;
                if (helper == null) break;
                synchronized (helper) {
                    // A null or blank word is ignored. Otherwise the helper's state picks one path
                    // under its monitor. A failed helper reports unavailable. If not started, it
                    // queues the word and creates the engine. If started but not ready, it
                    // replaces the queued word, so three words sent before init completes leave
                    // only the third queued. If ready, it speaks now.
                    if (text == null) break;
                    String cleaned = text.trim();
                    if (cleaned.isEmpty()) break;
                    if (helper.failed) {
                        helper.notifyUnavailable();
                    } else if (!helper.initStarted) {
                        helper.pendingWord = cleaned;
                        // initStarted is set before the constructor runs, so a word arriving
                        // before init completes is queued rather than creating a second engine.
                        helper.initStarted = true;
                        try {
                            helper.tts = new TextToSpeech(helper.activity, new TtsInitListener(helper));
                        } catch (Exception e) {
                            Log.e("TeltezoHifzTts", "TextToSpeech creation failed", e);
                            // Setting failed makes every later word go straight to
                            // notifyUnavailable instead of retrying creation.
                            helper.failed = true;
                            helper.notifyUnavailable();
                        }
                    } else if (!helper.ready) {
                        helper.pendingWord = cleaned;
                    } else {
                        helper.speakWord(cleaned);
                    }
                }
                break;
            }
        }
    }
}
