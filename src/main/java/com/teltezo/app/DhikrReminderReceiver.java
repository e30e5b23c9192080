/*
 * Delivers the periodic dhikr reminder. onReceive keeps the broadcast alive with goAsync and hands
 * it to a BroadcastWorkTask of kind 1. showDhikr picks a phrase, posts a notification, then plays
 * the reciter clip saved under voiceId in the teltezo_dhikr preferences. Playback is posted to the
 * main looper through DhikrVoicePlaybackTask while the caller waits on a CountDownLatch. Calling
 * showDhikr or playDhikrVoice on the main thread would stall it for up to 18 seconds, because the
 * posted playback cannot start until that wait ends.
 */
package com.teltezo.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The periodic dhikr reminder: shows a notification with one of the
 * salawat phrases and plays the selected reciter's clip.
 */
public class DhikrReminderReceiver extends BroadcastReceiver {

    private static final String TAG_DHIKR = "TeltezoDhikr";

    /** Shows the reminder for the given fire count (the phrase rotates with it) and plays the voice clip. */
    public static void showDhikr(Context ctx, int displayIndex) {
        // Counts are 1-based: 1 gives phrase 0, 2 gives 1, 3 gives 2 and 4 wraps to 0. Zero or
        // negative counts use phrase 0, and the index never exceeds 2, so DHIKR_PHRASES needs at
        // least three entries.
        int phraseIndex = displayIndex <= 0 ? 0 : ((displayIndex - 1) % 3);
        String text = AdhanUtils.DHIKR_PHRASES[phraseIndex];
        // The saved id passes through normalizeReciter; when nothing is saved it defaults to
        // naqshbandi.
        String voiceId = AdhanUtils.normalizeReciter(ctx.getSharedPreferences("teltezo_dhikr", Context.MODE_PRIVATE)
                .getString("voiceId", "naqshbandi"));
        // A notification failure is only logged, so the voice clip still plays afterwards.
        try {
            showDhikrNotification(ctx, text);
            Log.i(TAG_DHIKR, "Dhikr reminder #" + displayIndex + " shown: " + text + " voice=" + voiceId);
        } catch (Throwable t) {
            Log.e(TAG_DHIKR, "Dhikr notification failed", t);
        }
        // Plays the bundled clip locally; blocks this thread until it ends or times out.
        try {
            playDhikrVoice(ctx, voiceId);
        } catch (Throwable t) {
            Log.e(TAG_DHIKR, "Dhikr voice playback failed", t);
        }
    }

    public static void playDhikrVoice(Context ctx, String voiceId) {
        int resId;
        // The id is normalized again because this public method can be called with raw ids; any
        // unmatched id falls to the naqshbandi clip.
        switch (AdhanUtils.normalizeReciter(voiceId)) {
            case "osama":        resId = R.raw.dhikr_osama;        break;
            case "khourchid":    resId = R.raw.dhikr_khourchid;    break;
            case "afasy":        resId = R.raw.dhikr_afasy;        break;
            case "raad":         resId = R.raw.dhikr_raad;         break;
            case "samir":        resId = R.raw.dhikr_samir;        break;

            case "muaiqly":      resId = R.raw.dhikr_muaiqly;      break;
            case "shaarawy":     resId = R.raw.dhikr_shaarawy;     break;
            case "dukhayn":      resId = R.raw.dhikr_dukhayn;      break;
            case "saly":         resId = R.raw.dhikr_saly;         break;
            case "naqshbandi":
            default:              resId = R.raw.dhikr_naqshbandi;   break;
        }
        if (resId == 0) {
            Log.w(TAG_DHIKR, "No dhikr voice clip for voice=" + voiceId);
            return;
        }
        // Playback starts on the main thread; wait up to 15 s for it to finish, then stop it.
        CountDownLatch latch;
        // Single-slot holder shared by DhikrVoicePlaybackTask and DhikrPlaybackStopper, so both posted
        // tasks see the same player slot.
        MediaPlayer[] mpHolder;
        mpHolder = new MediaPlayer[1];
        // Count of one: the wait below ends as soon as any task counts it down once.
        latch = new CountDownLatch(1);
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.post(new DhikrVoicePlaybackTask(ctx, resId, latch, mpHolder, voiceId));
        try {
            // A clip that runs past 15 s, or never signals, takes this branch. The stopper is
            // posted to the same main handler and given 3 more seconds, and the method then
            // returns whether or not the stop completed.
            if (!latch.await(15, TimeUnit.SECONDS)) {
                Log.w(TAG_DHIKR, "Dhikr voice playback timed out; stopping");
                handler.post(new DhikrPlaybackStopper(mpHolder, latch, 0));
                latch.await(3, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }


    /** Posts the dismissible dhikr notification that opens {@link MainActivity} when tapped. */
    public static void showDhikrNotification(Context ctx, String text) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Create the dhikr channel if it does not exist yet.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && NotificationChannels.getDhikrChannel(nm) == null) {
                android.app.NotificationChannel ch = NotificationChannels.createDhikrChannel();
                NotificationChannels.setDhikrDescription(ch);
                nm.createNotificationChannel(ch);
            }
            Intent intent = new Intent(ctx, MainActivity.class);
            // Request code 2002 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
            // reminder instead of creating a new one each time.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2002, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            android.app.Notification.Builder nb;
            // Before Android O there are no channels, so the builder's priority sets the
            // importance instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                nb = NotificationChannels.createDhikrBuilder(ctx);
            } else {
                nb = new android.app.Notification.Builder(ctx);
                nb.setPriority(android.app.Notification.PRIORITY_HIGH);
            }
            nb.setContentTitle("شغف الاسلام");
            nb.setContentText(text);
            nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm);
            nb.setContentIntent(pi);
            // Tapping the notification dismisses it.
            nb.setAutoCancel(true);
            nb.setCategory(android.app.Notification.CATEGORY_REMINDER);
            // The fixed id 3003 makes each reminder replace the previous one rather than stack up.
            nm.notify(3003, nb.build());
        } catch (Throwable t) {
            Log.e(TAG_DHIKR, "showNotification failed", t);
        }
    }

    /** Handles the reminder alarm on a background thread. */
    @Override public void onReceive(Context context, Intent intent) {
        // Kind 1 here, against kind 0 in BootReceiver, tells BroadcastWorkTask which job to run;
        // the broadcast stays open until that task finishes the PendingResult.
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(
            new BroadcastWorkTask(context, pending, 1)
        ).start();
    }
}
