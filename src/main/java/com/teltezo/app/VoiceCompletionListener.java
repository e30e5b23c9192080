/*
 * Completion callback for a dhikr voice clip. It releases the finished player, empties the shared
 * slot so stop requests skip it, and counts down the latch a waiter is blocked on.
 */
package com.teltezo.app;

import android.media.MediaPlayer;

import java.util.concurrent.CountDownLatch;

public final class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayer[] players;
    public final CountDownLatch latch;

    public VoiceCompletionListener(MediaPlayer[] players, CountDownLatch latch) {
        this.players = players;
        this.latch = latch;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        try { player.release(); } catch (Exception ignored) {}
        players[0] = null;
        latch.countDown();
    }
}
