/*
 * Installed on both the primary and the fallback player. The kind chosen at construction decides
 * whether an error leads to one retry with the bundled resource or ends the service. The
 * replacement player gets kind 1 listeners, so an error from it cannot start another fallback.
 */
package com.teltezo.app;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Kind 0 — MediaPlayer.OnErrorListener for the primary player: tears down the
 * failed player and falls back to the bundled adhan once; stops the service
 * when the fallback was already tried, is the failing source, or cannot start.
 * Kind 1 — MediaPlayer.OnErrorListener for the bundled fallback player: stops
 * the service when the fallback itself errors.
 */
public final class AdhanErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final AdhanService service;

    public AdhanErrorListener(AdhanService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        switch (kind) {
            case 0: {
                Log.e("TeltezoAdhan", "Adhan player error what=" + what + " extra=" + extra + " source=" + SourceResolver.resolveSourceName(service.sourceType));
                // fallbackTried is the marker that the fallback was already attempted, and 5 is
                // the sourceType given to the bundled source below, so an error in either case
                // stops the service at once.
                if (service.fallbackTried || service.sourceType == 5) {
                    service.stopSelf();
                    return true;
                }
                // Set before the rebuild, so even if setup throws partway, any later error goes
                // straight to stopSelf.
                service.fallbackTried = true;
                // The failed player is released before service.mp is replaced, so it is not
                // left holding resources.
                service.releasePlayer();
                boolean played = false;
                try {
                    service.mp = new MediaPlayer();
                    // The attributes are applied before the data source is set and before
                    // prepareAsync.
                    AudioAttributes attr = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                    service.mp.setAudioAttributes(attr);
                    service.sourceType = 5;
                    service.setBundledSource(service.mp, R.raw.adhan_default);
                    service.mp.setOnPreparedListener(new AdhanPreparedListener(service, 1));
                    service.mp.setOnCompletionListener(new AdhanCompletionListener(service, 1));
                    service.mp.setOnErrorListener(new AdhanErrorListener(service, 1));
                    // prepareAsync returns at once, so played means setup did not throw, not that
                    // sound is heard; playback starts in AdhanPreparedListener kind 1.
                    service.mp.prepareAsync();
                    Log.i("TeltezoAdhan", "Adhan fallback: bundled default");
                    played = true;
                } catch (Exception e) {
                    Log.e("TeltezoAdhan", "playBundledDefault failed", e);
                }
                if (!played) {
                    service.stopSelf();
                }
                break;
            }
            default: {
                service.stopSelf();
                break;
            }
        }
        // Returning true marks the error handled, so MediaPlayer does not then call the
        // OnCompletionListener.
        return true;
    }
}
