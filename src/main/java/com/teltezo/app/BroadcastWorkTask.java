/*
 * Runs the work behind a broadcast receiver after onReceive and then ends the receiver's async
 * result. Kind 0 re-arms the adhan alarms and kind 1 handles one dhikr reminder. Every other kind
 * hands the pending result to PrayerAlertReceiver.rescheduleAlarms, which then owns finishing it.
 */
package com.teltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/** Receiver work that finishes the receiver's pending result (kind: 0 boot reschedule, 1 dhikr reminder, anything else: prayer alert). */
public final class BroadcastWorkTask implements Runnable {
    public final int kind;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public BroadcastWorkTask(Context context, BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.kind = kind;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        // Kinds 0 and 1 call pendingResult.finish() in a finally block, so the result is released
        // even when scheduling throws; the default branch does not finish it here.
        switch (kind) {
            case 0: {
                try {
                    AdhanScheduler.scheduleAlarmsSafely(context.getApplicationContext());
                } catch (Exception e) {
                    Log.w("TeltezoAdhan", "boot reschedule failed", e);
                } finally {
                    pendingResult.finish();
                }
                break;
            }
            case 1: {
                try {
                    SharedPreferences prefs = context.getSharedPreferences("teltezo_dhikr", Context.MODE_PRIVATE);
                    // This break leaves the switch from inside the try, so the finally still
                    // finishes the pending result when reminders are disabled.
                    if (!prefs.getBoolean("enabled", false)) break;
                    int interval = prefs.getInt("intervalMinutes", 60);
                    // The stored counter is incremented and saved before showing. A stored 4
                    // becomes 5 and the notification gets 5; the defaults are 60 minutes and count
                    // 0.
                    int count = prefs.getInt("count", 0) + 1;
                    prefs.edit().putInt("count", count).apply();
                    // Rescheduling has its own catch, so a failure there still lets the current
                    // reminder show.
                    try {
                        AdhanUtils.scheduleDhikrAlarm(context, interval);
                    } catch (Throwable e) {
                        Log.e("TeltezoDhikr", "Dhikr reschedule failed", e);
                    }
                    DhikrReminderReceiver.showDhikr(context, count);
                } catch (Throwable t) {
                    Log.e("TeltezoDhikr", "DhikrReminderReceiver failed", t);
                } finally {
                    pendingResult.finish();
                }
                break;
            }
            default: {
                PrayerAlertReceiver.rescheduleAlarms(context, pendingResult);
            }
        }
    }
}
