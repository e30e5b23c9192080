/*
 * Each listener is registered on a MediaPlayer before prepareAsync, so playback starts only once
 * the source is ready. Both kinds read the service's currentVolume at that moment and set the
 * static AdhanService.playing flag, which every service instance shares.
 */
package com.teltezo.app;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Kind 0 — MediaPlayer.OnPreparedListener for the primary player: applies the
 * service volume, starts playback, raises the playing flag and logs the source.
 * Kind 1 — MediaPlayer.OnPreparedListener for the bundled fallback player:
 * applies the service volume and starts playback.
 */
public final class AdhanPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int kind;
    public final AdhanService service;

    public AdhanPreparedListener(AdhanService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        switch (kind) {
            case 0: {
                try {
                    // The same gain goes to the left and right channels; if setVolume throws, the
                    // error is ignored and playback still starts at the player's own level.
                    float gain = service.currentVolume;
                    mp.setVolume(gain, gain);
                } catch (Exception ignored) {
                }
                mp.start();
                AdhanService.playing = true;
                // sourceType is turned into a name only for this log line.
                Log.i("TeltezoAdhan", "Adhan started, source=" + SourceResolver.resolveSourceName(service.sourceType));
                break;
            }
            default: {
                try {
                    float gain = service.currentVolume;
                    mp.setVolume(gain, gain);
                } catch (Exception ignored) {
                }
                mp.start();
                AdhanService.playing = true;
                break;
            }
        }
    }
}
