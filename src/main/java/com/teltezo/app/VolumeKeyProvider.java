/*
 * Handles hardware volume keys while this provider is attached to a media session. When
 * AdhanUtils.webAdhanPlaying is set, the keys drive the page and the remote volume. Otherwise they
 * adjust the device music stream and then call AdhanUtils.updateRemoteVolume.
 */
package com.teltezo.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.webkit.WebView;

public final class VolumeKeyProvider extends VolumeProvider {

    public VolumeKeyProvider(int volumeControl, int maxVolume, int currentVolume) {
        super(volumeControl, maxVolume, currentVolume);
    }

    // Called when the user presses the hardware volume keys while this provider is active.
    @Override
    public final void onAdjustVolume(int direction) {
        // A direction of 0 asks for no change and is ignored; positive raises, negative lowers.
        if (direction == 0) return;

        if (AdhanUtils.webAdhanPlaying) {
            if (direction > 0) {
                MainActivity.stopPageMedia();
            } else {
                // Volume down: notify the page and lower the remote volume.
                final WebView webView = MainActivity.activeWebView;
                if (webView != null) {
                    webView.post(new WebViewScriptRunner(webView, 2));
                }
                VolumeProvider provider = AdhanUtils.volumeProvider;
                if (provider != null) {
                    try {
                        // Lowers by 15, clamped at 0: from 40 it becomes 25, from 10 it becomes 0.
                        // Failures are swallowed so a key press never throws.
                        provider.setCurrentVolume(Math.max(0, provider.getCurrentVolume() - 15));
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            try {
                // Otherwise adjust the music stream.
                boolean raise = (direction > 0);
                Context context = AdhanUtils.appContext;
                if (context != null) {
                    final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        // FLAG_SHOW_UI shows the system volume panel for the change. Without a
                        // context or an AudioManager, the press is dropped silently.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, raise ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                        AdhanUtils.updateRemoteVolume();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
