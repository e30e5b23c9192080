/*
 * Starts a dhikr voice clip and publishes the player through a shared one-slot array, so another
 * task can stop it. A caller can wait on the latch. It is counted down by the completion or error
 * listener, by DhikrPlaybackStopper, or here when the player cannot be created or started.
 */
package com.teltezo.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/** Plays a dhikr voice clip; the latch is counted down once playback ends, fails or cannot start. */
public final class DhikrVoicePlaybackTask implements Runnable {
    public final Context context;
    public final int resId;
    public final CountDownLatch latch;
    public final MediaPlayer[] players;
    public final String voice;

    public DhikrVoicePlaybackTask(Context context, int resId, CountDownLatch latch,
                                  MediaPlayer[] players, String voice) {
        this.context = context;
        this.resId = resId;
        this.latch = latch;
        this.players = players;
        this.voice = voice;
    }

    @Override
    public void run() {
        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(context, resId);
            // MediaPlayer.create returns null when the resource cannot be prepared; the latch is
            // released at once so a waiter doesn't block.
            if (mp == null) {
                Log.w("TeltezoDhikr", "MediaPlayer.create returned null for resId=" + resId);
                latch.countDown();
            } else {
                // Stored before start, so a stop request arriving during playback finds the
                // player.
                players[0] = mp;
                // completion/error listeners release the player and unblock the latch.
                mp.setOnCompletionListener(new VoiceCompletionListener(players, latch));
                mp.setOnErrorListener(new VoiceErrorListener(players, latch));
                mp.start();
                Log.i("TeltezoDhikr", "Dhikr voice playing: voice=" + voice);
            }
        } catch (Exception e) {
            Log.e("TeltezoDhikr", "Dhikr voice playback failed", e);
            if (mp != null) {
                try { mp.release(); } catch (Exception ignored) {}
            }
            // Clears the slot so later stop calls don't touch the released player.
            players[0] = null;
            latch.countDown();
        }
    }
}
