/*
 * Stops the owning AdhanService when audio focus changes to -1; every other focus change, gains
 * included, is ignored.
 */
package com.teltezo.app;

import android.media.AudioManager;
import android.util.Log;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AdhanService service;

    public AudioFocusListener(AdhanService service) {
        this.service = service;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        AdhanService local = service;
        if (focusChange == -1) {
            Log.i("TeltezoAdhan", "Audio focus lost — stopping adhan");
            local.stopSelf();
        }
    }
}
