/*
 * Pause and stop from media buttons or controllers both end the AdhanService outright; there is no
 * resume path, and other callbacks keep their MediaSession.Callback defaults.
 */
package com.teltezo.app;

import android.media.session.MediaSession;
import android.util.Log;

/** Stops the adhan when the media session is paused or stopped. */
public final class AdhanSessionCallback extends MediaSession.Callback {

    final AdhanService service;

    public AdhanSessionCallback(AdhanService service) {
        this.service = service;
    }

    @Override
    public void onPause() {
        Log.i("TeltezoAdhan", "MediaSession onPause — stopping adhan");
        service.stopSelf();
    }

    @Override
    public void onStop() {
        Log.i("TeltezoAdhan", "MediaSession onStop — stopping adhan");
        service.stopSelf();
    }
}
