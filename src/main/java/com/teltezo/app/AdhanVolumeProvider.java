/*
 * Relative control on a 0–100 scale starting at 50; only the sign of direction matters, so a
 * direction of zero does nothing.
 */
package com.teltezo.app;

import android.media.VolumeProvider;
import android.util.Log;

/**
 * Volume keys while the adhan plays: up stops the adhan, down lowers its volume.
 */
public final class AdhanVolumeProvider extends VolumeProvider {

    public final AdhanService service;

    public AdhanVolumeProvider(AdhanService service) {
        super(VOLUME_CONTROL_RELATIVE, 100, 50);
        this.service = service;
    }

    @Override
    public final void onAdjustVolume(int direction) {
        if (direction > 0) {
            Log.i("TeltezoAdhan", "Volume UP while adhan playing — stopping adhan");
            service.stopSelf();
        } else if (direction < 0) {
            Log.i("TeltezoAdhan", "Volume DOWN while adhan playing — lowering adhan volume");
            service.lowerVolume();
        }
    }
}
