/*
 * Rebuilds time-based work after boot and clock broadcasts. Both paths call goAsync and hand the
 * PendingResult to a BroadcastWorkTask of kind 0 on a new thread. Both also refresh the
 * next-prayer notification and its guard only when PrayerNotifHelper reports the notification
 * enabled. Only the boot path restores the dhikr reminder and registers AdhanScheduler's network
 * callback.
 */
package com.teltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Re-schedules the adhan alarms, the dhikr reminder and the next-prayer
 * notification after a reboot, and re-asserts the adhan alarms and the
 * next-prayer notification after the clock or timezone changes.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        // QUICKBOOT_POWERON gets exactly the same handling as a normal boot completion.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            Log.i("TeltezoAdhan", "Boot completed — re-scheduling adhan alarms + dhikr reminder");
            // Alarm re-registration runs on a background thread and finishes the pending result.
            final BroadcastReceiver.PendingResult pending = goAsync();
            // The application context is handed to the thread because it outlives this receiver
            // invocation.
            final Context appCtx = ctx.getApplicationContext();
            new Thread(
                new BroadcastWorkTask(appCtx, pending, 0)
            ).start();
            // Re-register the periodic dhikr reminder alarm as well.
            AdhanUtils.restoreDhikrReminder(ctx);
            // The notification and its guard are skipped entirely while the feature is off, so
            // nothing is posted for users who disabled it.
            if (PrayerNotifHelper.isEnabled(ctx)) {
                PrayerNotifHelper.showOrUpdate(ctx);
                PrayerNotifHelper.scheduleGuard(ctx);
            }
            // Registered on boot only; a time or timezone change leaves the callback as it was.
            AdhanScheduler.registerNetworkCallback(ctx);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // Alarms were keyed to the old clock; rebuild them the same way as on boot.
            Log.i("TeltezoAdhan", "Time/timezone changed — re-asserting adhan + next-prayer notification");
            final BroadcastReceiver.PendingResult pending = goAsync();
            final Context appCtx = ctx.getApplicationContext();
            new Thread(
                new BroadcastWorkTask(appCtx, pending, 0)
            ).start();
            if (PrayerNotifHelper.isEnabled(ctx)) {
                PrayerNotifHelper.showOrUpdate(ctx);
                PrayerNotifHelper.scheduleGuard(ctx);
            }
        }
        // Any other action is ignored.
    }
}
