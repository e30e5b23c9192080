/*
 * Stops the owning AdhanService when audio focus changes to AUDIOFOCUS_LOSS (-1); every other
 * focus change, gains included, is ignored.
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
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.i("TeltezoAdhan", "Audio focus lost — stopping adhan");
            service.stopSelf();
        }
    }
}
