/*
 * Runnable that only logs that the live page changed and its cached copy was refreshed.
 */
package com.teltezo.app;

import android.util.Log;

public final class LivePageChangedLogger implements Runnable {
    @Override
    public void run() {
        Log.i("Teltezo", "ETag: live page changed — file cache refreshed; new page on next cold launch");
    }
}
