/*
 * Acts on the result of a script evaluated in the WebView, for the volume key that triggered it.
 * When the page reports adhan playback, a second script either stops all adhan audio or lowers the
 * global audio element, and a toast confirms it. Any other result falls back to stepping the music
 * stream volume.
 */
package com.teltezo.app;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.widget.Toast;

/**
 * Handles a volume key press: while the adhan is playing it stops or ducks
 * the adhan in the page, otherwise it adjusts the media volume.
 */
public final class VolumeKeyCallback implements ValueCallback {

    public final MainActivity activity;
    /**
     * True stops the adhan completely; false only lowers its volume.
     */
    public final boolean stopAdhan;
    public final int keyCode;

    public VolumeKeyCallback(MainActivity activity, boolean stopAdhan, int keyCode) {
        this.activity = activity;
        this.stopAdhan = stopAdhan;
        this.keyCode = keyCode;
    }

    @Override
    public void onReceiveValue(Object value) {
        // evaluateJavascript reports JSON text, so a script returning boolean true arrives as
        // exactly "true"; null, "false" or anything else takes the volume branch.
        String res = (String) value;
        if ("true".equals(res)) {
            String msg;
            if (stopAdhan) {
                activity.webView.evaluateJavascript("(function () {\n  try {\n    if (typeof window.__stopAdhan === 'function') {\n      window.__stopAdhan();\n    } else {\n      var audios = document.querySelectorAll('audio');\n      for (var i = 0; i < audios.length; i++) {\n        try { audios[i].pause(); } catch (e) {}\n      }\n    }\n    window.__adhanPlaying = false;\n  } catch (e) {}\n  return true;\n})();\n", null);
                msg = "تم إيقاف الأذان";
            } else {
                // Each press lowers the volume by 0.2 with a floor of 0.05: 1.0 becomes 0.8, and
                // 0.2 becomes 0.05. A volume already at or below the floor, 0 included, stays.
                new WebViewScriptRunner(activity.webView, 2).run();
                msg = "تم تخفيض صوت الأذان";
            }
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        } else {
            // Without an AudioManager the key press has no effect at all.
            if (activity.audioManager != null) {
                // Only volume-up raises; every other key code, including volume-down, lowers.
                int direction = (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                        ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
                activity.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, direction,
                        AudioManager.FLAG_SHOW_UI);
            }
        }
    }
}
