/*
 * Runnable with two untyped operands whose meaning depends on kind. For kind 0 they must be the
 * shared player slot array and its latch; for any other kind they must be a WebView and the script
 * to evaluate. The casts throw ClassCastException when the pairing is wrong.
 */
package com.teltezo.app;

import android.media.MediaPlayer;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

/** Kind 0 stops and releases dhikr playback; any other kind runs a script in a web view. */
public final class DhikrPlaybackStopper implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public DhikrPlaybackStopper(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MediaPlayer[] players = (MediaPlayer[]) first;
                CountDownLatch latch = (CountDownLatch) second;
                MediaPlayer mp = players[0];
                // An empty slot means playback already ended or never started; the latch is still
                // counted down so a waiter is released either way.
                if (mp != null) {
                    try { mp.stop(); } catch (Exception ignored) {}
                    try { mp.release(); } catch (Exception ignored) {}
                    players[0] = null;
                }
                latch.countDown();
                break;
            }
            default: {
                WebView wv = (WebView) first;
                String js = (String) second;
                wv.evaluateJavascript(js, null);
                break;
            }
        }
    }
}
