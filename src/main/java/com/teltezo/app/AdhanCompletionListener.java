/*
 * Both kinds end in stopSelf on the owning AdhanService, so the service runs for only one
 * playback; the kinds differ only in whether the end is logged.
 */
package com.teltezo.app;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Kind 0 — MediaPlayer.OnCompletionListener for the primary player: logs the
 * end of the adhan and stops the service.
 * Kind 1 — MediaPlayer.OnCompletionListener for the bundled fallback player:
 * stops the service once the fallback adhan has finished playing.
 */
public final class AdhanCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final AdhanService service;

    public AdhanCompletionListener(AdhanService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Only kind 0 logs the finish; kind 1 stops silently.
        switch (kind) {
            case 0: {
                Log.i("TeltezoAdhan", "Adhan finished");
                service.stopSelf();
                break;
            }
            default: {
                service.stopSelf();
                break;
            }
        }
    }
}
