/*
 * Routes the helper's alarm and delete broadcasts. While enabled, rollover, tick and guard alarms
 * rebuild the notification and re-arm the guard; once disabled, they cancel all alarms and dismiss
 * it. A swipe-away re-posts the notification while enabled.
 */
package com.teltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PrayerNotifReceiver extends BroadcastReceiver {
    private static final String TAG = "TeltezoPrayerNotif";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (PrayerNotifHelper.ACTION_ROLLOVER.equals(action)
                || PrayerNotifHelper.ACTION_TICK.equals(action)) {
            // Re-render for the next prayer (rollover) or refresh the
            // countdown (tick); showOrUpdate re-arms its own scheduling.
            if (context != null) {
                // Cancelling the alarms when disabled ends the self-renewing chain instead of
                // letting it fire again.
                if (!PrayerNotifHelper.isEnabled(context)) {
                    PrayerNotifHelper.cancelAlarms(context);
                    PrayerNotifHelper.dismissNotification(context);
                } else {
                    PrayerNotifHelper.showOrUpdate(context);
                    // Re-armed here because showOrUpdate arms only the rollover or tick alarm when
                    // it posts.
                    PrayerNotifHelper.scheduleGuard(context);
                }
            }
        } else if (PrayerNotifHelper.ACTION_GUARD.equals(action)) {
            // Safety net firing every 15 min: force a fresh re-render while
            // enabled, or clean up everything once disabled.
            if (context != null) {
                if (!PrayerNotifHelper.isEnabled(context)) {
                    PrayerNotifHelper.cancelAlarms(context);
                    PrayerNotifHelper.dismissNotification(context);
                } else {
                    PrayerNotifHelper.showOrUpdate(context);
                    PrayerNotifHelper.scheduleGuard(context);
                }
            }
        } else if (PrayerNotifHelper.ACTION_DELETED.equals(action)) {
            // The notification was removed. Re-post only if still enabled.
            if (context != null && PrayerNotifHelper.isEnabled(context)) {
                Log.i(TAG, "Notification delete intent fired while enabled — re-posting");
                // The guard is not re-armed on this path.
                PrayerNotifHelper.showOrUpdate(context);
            }
        }
    }
}
