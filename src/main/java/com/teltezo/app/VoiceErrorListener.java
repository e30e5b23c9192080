/*
 * Error callback for a dhikr voice clip. It logs the error codes, releases the player, empties the
 * shared slot and counts down the latch.
 */
package com.teltezo.app;

import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public final class VoiceErrorListener implements MediaPlayer.OnErrorListener {
    public final MediaPlayer[] players;
    public final CountDownLatch latch;

    public VoiceErrorListener(MediaPlayer[] players, CountDownLatch latch) {
        this.players = players;
        this.latch = latch;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.w("TeltezoDhikr", "Dhikr voice playback error what=" + what + " extra=" + extra);
        try { player.release(); } catch (Exception ignored) {}
        players[0] = null;
        latch.countDown();
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener, which would count the latch down again.
        return true;
    }
}
