/*
 * Builds, posts and keeps current an ongoing next-prayer notification with a countdown, reading
 * location, method and cached timings from the "teltezo_adhan" preferences. showOrUpdate is the
 * main entry point. It builds the notification via resolveNextPrayer, posts it under NOTIF_ID and
 * starts PrayerNotifService. It then arms a PrayerNotifReceiver broadcast at the next prayer time
 * (API 24+) or one minute ahead (older), whose handler calls showOrUpdate again, so updates form a
 * self-renewing alarm chain backed by a 15-minute guard. Static fields carry state between calls:
 * sDisplayedPrayerTime lets refreshCountdownText choose a cheap re-post, and the bitmap cache
 * limits image rendering to once per 15 seconds per prayer.
 */
package com.teltezo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared builder/scheduler/renderer for the next-prayer notification.
 * Both {@link PrayerNotifService} and {@link PrayerNotifReceiver} delegate
 * here so the tick / rollover / guard AlarmManager pattern lives in
 * one place. The displayed notification is ongoing (FLAG_ONGOING_EVENT)
 * and only alerts once.
 */
public final class PrayerNotifHelper {

    /**
     * No instances; every member is static.
     */
    private PrayerNotifHelper() {}

    static final String TAG = "TeltezoPrayerNotif";

    /**
     * Passed to both notify and cancel, so every post replaces the same single notification.
     */
    static final int NOTIF_ID = 3002;

    /**
     * A request code, together with the action and target component, identifies each
     * PendingIntent. cancelAlarms, scheduleGuard and showOrUpdate must pass the same code and
     * action so that cancel and re-arm hit the existing alarm rather than create a second one.
     */
    static final int REQ_TICK = 3002;
    static final int REQ_ROLLOVER = 3004;
    static final int REQ_GUARD = 3005;
    static final int REQ_DELETED = 3005;

    /**
     * PrayerNotifReceiver dispatches on these actions, and they also keep the alarm intents
     * distinct from one another. ACTION_SERVICE_SHOW is sent to PrayerNotifService when
     * showOrUpdate starts it.
     */
    static final String ACTION_TICK = "com.teltezo.app.PRAYER_NOTIF_TICK";
    static final String ACTION_ROLLOVER = "com.teltezo.app.PRAYER_NOTIF_ROLLOVER";
    static final String ACTION_GUARD = "com.teltezo.app.PRAYER_NOTIF_GUARD";
    static final String ACTION_DELETED = "com.teltezo.app.PRAYER_NOTIF_DELETED";
    static final String ACTION_SERVICE_SHOW = "com.teltezo.app.PRAYER_NOTIF_SERVICE_SHOW";

    /**
     * Fixed pixel size of the BigPictureStyle countdown image; buildTextLayout also uses the width
     * as its layout width.
     */
    private static final int COUNTDOWN_BMP_WIDTH = 1080;
    private static final int COUNTDOWN_BMP_HEIGHT = 720;
    /**
     * Vertical space kept free around the text block: the three lines must fit in 720 - 96 = 624
     * px.
     */
    private static final int COUNTDOWN_VERT_PAD_PX = 96;
    /**
     * Pixel gap between stacked lines; it is not scaled when the text shrinks.
     */
    private static final float COUNTDOWN_LINE_GAP_PX = 16f;
    /**
     * The shrink loop stops after three passes or once the scale is at or below 0.3, keeping
     * whatever layouts it has by then.
     */
    private static final int COUNTDOWN_SHRINK_MAX_ATTEMPTS = 3;
    private static final float COUNTDOWN_SHRINK_FLOOR = 0.3f;
    /**
     * Minimum age before a cached countdown bitmap for the same prayer is rendered again.
     */
    private static final long COUNTDOWN_RERENDER_INTERVAL_MS = 15000L;

    /**
     * Cached countdown bitmap reused across re-renders for the same prayer,
     * together with the prayer time it was rendered for and when.
     */
    public static Bitmap cachedCountdownBitmap = null;
    /**
     * Written only by getCountdownBitmap. The prayer time stays -1 until the first successful
     * render, and a different prayer time forces a re-render regardless of age.
     */
    public static long cachedBitmapPrayerTime = -1L;
    public static long cachedBitmapRenderedAt = 0L;

    /**
     * The prayer-time epoch ms currently being displayed in the visible
     * notification (or -1 if none has been built yet). The countdown refresh
     * compares it with the freshly resolved next prayer to decide between a
     * cheap re-post and a full {@link #showOrUpdate}.
     */
    public static long sDisplayedPrayerTime = -1L;

    /**
     * Build the visible next-prayer notification, or null when there is no
     * next prayer to show or building fails.
     */
    public static Notification buildNextPrayerNotification(Context context) {
        // Any failure in resolving, styling, channel setup or building is caught below and turned
        // into null. showOrUpdate treats null as "no prayer" and dismisses the notification.
        try {
            NextPrayer next = resolveNextPrayer(context);
            if (next == null) {
                return null;
            }
            String title = next.title;
            long time = next.time;
            String timeText = next.timeText;
            boolean useChronometer = next.useChronometer;
            // Milliseconds left until the prayer. For example, a prayer at 17:05 seen at 15:00
            // gives 7,500,000, which formatCountdown renders as "02:05:00".
            long diffMs = time - System.currentTimeMillis();
            // The countdown is shown only on API 24+ (useChronometer) and while the prayer is
            // still ahead. A time already reached falls back to the plain title and text.
            boolean showCountdown = useChronometer && diffMs > 0L;

            CharSequence contentTitle;
            if (showCountdown) {
                contentTitle = buildStyledTitle(diffMs, next.name, timeText);
            } else {
                contentTitle = title;
            }

            String timeLine;
            if (useChronometer) {
                timeLine = "الساعة " + formatPrayerTime(timeText, false);
            } else {
                // Pre-24 devices get the remaining time appended to the time line. That text
                // changes only when showOrUpdate rebuilds the notification, which the one-minute
                // tick alarm triggers.
                timeLine = "الساعة " + formatPrayerTime(timeText, false) + " — متبقي "
                        + PrayerUtils.formatDuration(diffMs);
            }
            // With a countdown, the styled title already carries the remaining time, so no content
            // text is set.
            String contentText = showCountdown ? null : timeLine;

            Log.i(TAG, "Next prayer: " + contentTitle + " (source=" + next.source
                    + ", chronometer=" + useChronometer + ")");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // On API 26+ a notification needs a channel. It is created only when
                // NextPrayerChannels.getNextPrayerChannel returns null, so an existing channel is left untouched
                // by the setup below.
                if (nm != null && NextPrayerChannels.getNextPrayerChannel(nm) == null) {
                    NotificationChannel channel = NextPrayerChannels.createNextPrayerChannel();
                    NextPrayerChannels.setNextPrayerDescription(channel);
                    NextPrayerChannels.hideBadge(channel);
                    nm.createNotificationChannel(channel);
                }
            }

            // Tapping opens MainActivity. FLAG_IMMUTABLE is required for PendingIntents on API
            // 31+, and FLAG_UPDATE_CURRENT refreshes any existing intent under request code 0.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 0, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Swiping the notification away broadcasts ACTION_DELETED, and the receiver re-posts
            // it while the feature is enabled.
            Intent deleteIntent = new Intent(context, PrayerNotifReceiver.class);
            deleteIntent.setAction(ACTION_DELETED);
            PendingIntent deletePending = PendingIntent.getBroadcast(
                    context, REQ_DELETED, deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Assigned before the builder runs, so it already names this prayer even if a later
            // step throws and null is returned. refreshCountdownText compares against it.
            sDisplayedPrayerTime = time;

            Notification.Builder builder = NotificationChannels.createNextPrayerBuilder(context)
                    .setContentTitle(contentTitle)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deletePending)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_REMINDER);
            if (contentText != null) {
                builder.setContentText(contentText);
            }

            // The custom view shows the countdown captured at build time and changes only when the
            // notification is rebuilt.
            String countdownText = showCountdown ? formatCountdown(diffMs) : "00:00:00";
            Bitmap bitmap;
            if (useChronometer) {
                // Stamped with the current time on each rebuild.
                builder.setWhen(System.currentTimeMillis());
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notif_next_prayer);
                views.setTextViewText(R.id.prayer_notif_title, title);
                views.setTextViewText(R.id.prayer_notif_time, timeLine);
                views.setTextViewText(R.id.prayer_notif_countdown, countdownText);
                NotificationStyles.applyBigContent(builder, views);
                // May return a cached image up to 15 seconds old, so its countdown can trail the
                // text by that much. A null result leaves the default style.
                bitmap = getCountdownBitmap(context, next, diffMs);
                if (bitmap != null) {
                    builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
                }
            } else {
                bitmap = null;
            }

            // The public version receives the same title, text, custom view and bitmap from a
            // second builder. If building it fails, the notification is posted without one.
            Notification publicVersion = buildPublicNotification(context, next.title, contentTitle,
                    contentText, timeLine, countdownText, next.useChronometer, bitmap);
            if (publicVersion != null) {
                builder.setPublicVersion(publicVersion);
            }

            Notification n = builder.build();
            // Sets the flag on the built object as well; the OR keeps every flag the builder
            // already set.
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            return n;
        } catch (Throwable t) {
            Log.w(TAG, "buildNotification failed", t);
            return null;
        }
    }

    /**
     * Build the lock-screen public version of the notification with the
     * same content as the visible one (without the delete intent).
     */
    public static Notification buildPublicNotification(Context context, String viewTitle,
            CharSequence contentTitle, String contentText, String timeLine, String countdownText,
            boolean useChronometer, Bitmap bitmap) {
        // Mirrors the main builder without the delete intent and channel setup, and the same tap
        // target opens MainActivity.
        try {
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 0, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = NotificationChannels.createNextPrayerBuilder(context)
                    .setContentTitle(contentTitle)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setCategory(Notification.CATEGORY_REMINDER);
            if (contentText != null) {
                builder.setContentText(contentText);
            }
            // The custom view is added only on the countdown path; a null bitmap means no
            // BigPictureStyle is set.
            if (useChronometer) {
                builder.setWhen(System.currentTimeMillis());
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notif_next_prayer);
                views.setTextViewText(R.id.prayer_notif_title, viewTitle);
                views.setTextViewText(R.id.prayer_notif_time, timeLine);
                views.setTextViewText(R.id.prayer_notif_countdown, countdownText);
                NotificationStyles.applyBigContent(builder, views);
                if (bitmap != null) {
                    builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
                }
            }
            return builder.build();
        } catch (Throwable t) {
            Log.w(TAG, "buildPublicNotification failed", t);
            return null;
        }
    }

    /**
     * Resolve the next prayer from the SharedPreferences state written by the
     * adhan settings (cached timings, coordinates, method, timezone).
     *
     * Returns null if no city/coords are configured, no timings are
     * available, or any step fails.
     */
    public static NextPrayer resolveNextPrayer(Context context) {
        try {
            SharedPreferences prefs =
                    context.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE);
            // Either a saved city or a saved latitude is enough to continue; with neither there is
            // no location and nothing is shown.
            if (!prefs.contains("city") && !prefs.contains("latitude")) {
                return null;
            }

            String cachedTimingsJson = prefs.getString("cached_timings_json", null);
            String cachedTimingsDate = prefs.getString("cached_timings_date", null);
            String today = todayDateKey(prefs);
            String latStr = prefs.getString("latitude", null);
            // A missing or unparsable coordinate is passed on as NaN instead of aborting the
            // lookup; longitude below is handled the same way.
            double lat;
            if (latStr != null) {
                try {
                    lat = Double.parseDouble(latStr);
                } catch (NumberFormatException e) {
                    lat = Double.NaN;
                }
            } else {
                lat = Double.NaN;
            }
            String lngStr = prefs.getString("longitude", null);
            double lng;
            if (lngStr != null) {
                try {
                    lng = Double.parseDouble(lngStr);
                } catch (NumberFormatException e) {
                    lng = Double.NaN;
                }
            } else {
                lng = Double.NaN;
            }
            int calcMethod = resolveCalculationMethod(prefs);
            String providedTimezone = prefs.getString("timezone", "");

            // showOrUpdate repeats this resolve call with the same inputs to find its alarm time.
            // A change to the inputs here must be made there too, or the rollover alarm and the
            // displayed prayer can disagree.
            Pair<HashMap<String, String>, String> computed = AdhanScheduler.resolveTimings(null, cachedTimingsJson, cachedTimingsDate,
                    today, lat, lng, calcMethod, providedTimezone);
            // An empty map is treated like no timings at all.
            Map timings = computed.first;
            if (timings == null || timings.isEmpty()) {
                Log.w(TAG, "No timings available — hiding next-prayer notification");
                return null;
            }

            long nowMs = System.currentTimeMillis();
            // The saved timezone string is passed through as read, including the empty default.
            PrayerInfo next = PrayerUtils.getNextPrayer(timings, providedTimezone, nowMs);
            if (next == null) return null;

            // Friday override: Dhuhr is shown as الجمعة.
            String nameEn = next.name;
            String nameArTmp;
            if ("Dhuhr".equals(nameEn)
                    && PrayerUtils.isFriday(next.time, providedTimezone)) {
                nameArTmp = "الجمعة";
            } else {
                nameArTmp = PrayerUtils.prayerNamesArabic.get(nameEn);
            }
            // A prayer with no Arabic entry falls back to the generic name. This guarantees
            // buildStyledTitle a non-null name for its length arithmetic.
            String nameAr = nameArTmp == null ? "الصلاة" : nameArTmp;

            // useChronometer is true on API 24+, which selects the countdown view in the builder
            // and the rollover alarm path in showOrUpdate. source is only logged.
            return new NextPrayer(
                    "الصلاة القادمة: ".concat(nameAr),
                    nameAr,
                    next.timeText,
                    next.time,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N,
                    computed.second
            );
        } catch (Throwable t) {
            Log.w(TAG, "resolveNextPrayer failed", t);
            return null;
        }
    }

    /**
     * Build the styled title: bold "الصلاة القادمة" label, enlarged bold
     * time, bold prayer name, followed by the remaining time.
     */
    public static SpannableString buildStyledTitle(
            long diffMs,
            String nameAr,
            String timeHHmm
    ) {
        String timeUi = formatPrayerTime(timeHHmm, true);
        String fullStr = "الصلاة القادمة " + timeUi + " " + nameAr + " — متبقي "
                + formatCountdown(diffMs);
        SpannableString s = new SpannableString(fullStr);

        // The offsets follow the exact concatenation order of fullStr, so both must change
        // together. Example: timeUi "5:05 م" (6 chars) gives time 15–21 and the name starting at
        // 22; a 4-char name ends at 26.
        int prefixLen = "الصلاة القادمة ".length();   // 15
        int timeStart = prefixLen;                    // time follows the prefix's trailing space
        int timeEnd = timeStart + timeUi.length();
        int nameStart = timeEnd + 1;                  // skip the space after time
        int nameEnd = nameStart + nameAr.length();

        // Time part: larger + BOLD
        s.setSpan(new RelativeSizeSpan(1.3f), timeStart, timeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), timeStart, timeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // "الصلاة القادمة" label: BOLD
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, prefixLen - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Prayer name: BOLD
        s.setSpan(new StyleSpan(Typeface.BOLD), nameStart, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return s;
    }

    /**
     * Cancel the tick, rollover and guard alarms. Idempotent: cancelling an
     * alarm that was never scheduled is a no-op.
     */
    public static void cancelAlarms(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Only the three alarm codes are cancelled; the delete intent is not an alarm and is
            // left alone.
            int[] reqCodes = new int[] { REQ_TICK, REQ_ROLLOVER, REQ_GUARD };
            for (int rc : reqCodes) {
                String action = (rc == REQ_TICK) ? ACTION_TICK
                        : (rc == REQ_ROLLOVER) ? ACTION_ROLLOVER : ACTION_GUARD;
                // The intent is rebuilt with the same component and action as when it was armed.
                // PendingIntent matching ignores extras but compares action, component and request
                // code, so cancel reaches the live alarm.
                Intent i = new Intent(context, PrayerNotifReceiver.class);
                i.setAction(action);
                PendingIntent pi = PendingIntent.getBroadcast(
                        context, rc, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                am.cancel(pi);
            }
        } catch (Throwable t) {
            Log.w(TAG, "cancelAlarms failed", t);
        }
    }

    /**
     * Stops the service, then cancels NOTIF_ID, each in its own try so that a failure in one still
     * lets the other run. Cancelling an absent notification does nothing.
     */
    public static void dismissNotification(Context context) {
        if (context == null) return;
        try {
            context.stopService(new Intent(context, PrayerNotifService.class));
        } catch (Throwable t) {
            Log.w(TAG, "dismiss: stopService failed", t);
        }
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable t) {
            Log.w(TAG, "dismiss: cancel failed", t);
        }
    }

    /**
     * Resolve the saved calculation method id. A stored `method` in 1..23 is
     * used as is, except method 5, which is only kept when the saved
     * country/city passes the Egypt location check. Otherwise the method is
     * derived from the location.
     */
    public static int resolveCalculationMethod(SharedPreferences prefs) {
        // Example: a saved 5 with a non-Egypt country or city skips the early return, so the
        // method is derived from country and city. A saved 0 or 24 is derived the same way, and
        // any other value in 1..23 is returned unchanged. The default 3 is never used, since the
        // key is known to exist.
        if (prefs.contains("method")) {
            int saved = prefs.getInt("method", 3);
            if (saved >= 1 && saved <= 23) {
                if (saved != 5
                        || PrayerUtils.isEgyptLocation(
                        prefs.getString("country", null),
                        prefs.getString("city", null))) {
                    return saved;
                }
            }
        }
        return PrayerUtils.getCalculationMethod(
                null,
                prefs.getString("country", null),
                prefs.getString("city", null));
    }

    // ── Internals ───────────────────────────────────────────────────────────

    /**
     * Convert a countdown delta (ms) to zero-padded "HH:MM:SS";
     * "00:00:00" when the delta is not positive.
     * Example: diffMs = 5h 32m 46s → "05:32:46".
     */
    public static String formatCountdown(long diffMs) {
        if (diffMs <= 0) return "00:00:00";
        // Integer division drops leftover milliseconds, so 999 ms shows "00:00:00" even though
        // diffMs > 0. Hours are not capped: 100 hours prints three digits.
        long totalSeconds = diffMs / 1000;
        long h = totalSeconds / 3_600;
        long m = (totalSeconds % 3_600) / 60;
        long s = totalSeconds % 60;
        // Locale.ROOT keeps ASCII digits whatever the device locale.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Convert a 24-hour HH:mm time (`"17:05"`, Western or Arabic-Indic
     * digits) to 12-hour (`{h}:{mm} {ص|م}`). With `westernDigits=true` the
     * digits stay Western, otherwise they are mapped to Arabic-Indic.
     * Input that can't be parsed is returned unchanged.
     */
    public static String formatPrayerTime(String time24, boolean westernDigits) {
        if (time24 == null) return null;

        // First convert any Arabic-Indic digits to Western, then parse.
        StringBuilder sb = new StringBuilder(time24.length());
        for (int i = 0; i < time24.length(); i++) {
            char c = time24.charAt(i);
            // U+0660..U+0669 map one-to-one onto '0'..'9', so Arabic-Indic input parses like its
            // Western form.
            if (c >= '\u0660' && c <= '\u0669') {
                c = (char) ('0' + (c - '\u0660'));
            }
            sb.append(c);
        }
        String cleaned = sb.toString();

        int colonIdx = cleaned.indexOf(':');
        // No colon, or a colon at index 0, means there is no hour part. The original string is
        // returned, not the digit-normalised one.
        if (colonIdx <= 0) return time24;
        int hour, minute;
        try {
            hour = Integer.parseInt(cleaned.substring(0, colonIdx));
            // Everything after the colon must be a plain integer, so "17:05:30" or "17:05 (EET)"
            // fails to parse and is returned unchanged.
            minute = Integer.parseInt(cleaned.substring(colonIdx + 1));
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return time24;
        } catch (NumberFormatException ignored) {
            return time24;
        }

        // Example: "17:05" has hour 17, so the period is م, h12 is 5 and mm is "05", giving "5:05
        // م". "00:30" gives h12 12 and "12:30 ص".
        String period = hour < 12 ? "ص" : "م";
        int h12 = hour % 12;
        if (h12 == 0) h12 = 12;
        String mm = minute < 10 ? "0" + minute : String.valueOf(minute);

        String western = h12 + ":" + mm + " " + period;
        if (westernDigits) return western;
        if (western == null) return null;

        // Map Western digits to Arabic-Indic.
        StringBuilder out = new StringBuilder(western.length());
        // Continuing the example, "5:05 م" has each digit shifted into the Arabic-Indic range; the
        // colon, space and period letter are kept.
        for (int i = 0; i < western.length(); i++) {
            char c = western.charAt(i);
            if (c >= '0' && c <= '9') {
                c = (char) ('\u0660' + (c - '0'));
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Return the cached countdown bitmap for the current prayer, rendering
     * a new one when the prayer changed or the cached one is at least
     * 15 seconds old. Returns null if rendering fails.
     */
    public static Bitmap getCountdownBitmap(
            Context context,
            NextPrayer next,
            long diffMs
    ) {
        // No image once the prayer time is reached; the notification takes the plain path then
        // anyway.
        if (diffMs <= 0) return null;
        long nowMs = System.currentTimeMillis();

        // Reuse needs a bitmap, the same prayer time and an age under 15 s. For example, after a
        // render at t=0 for a 17:05 prayer, a call at t=14 s reuses it and a call at t=15 s
        // renders again.
        if (cachedCountdownBitmap != null
                && cachedBitmapPrayerTime == next.time
                && (nowMs - cachedBitmapRenderedAt) < COUNTDOWN_RERENDER_INTERVAL_MS) {
            return cachedCountdownBitmap;
        }

        try {
            Bitmap fresh = renderCountdownBitmap(context, next, diffMs);
            if (fresh != null) {
                cachedCountdownBitmap = fresh;
                cachedBitmapPrayerTime = next.time;
                cachedBitmapRenderedAt = nowMs;
                return cachedCountdownBitmap;
            }
            // A null or failed render stamps the time but keeps the old bitmap and prayer time.
            // For the same prayer, the previous bitmap is then returned for the next 15 s instead
            // of retrying at once. A different prayer re-renders immediately because its time no
            // longer matches.
            cachedBitmapRenderedAt = nowMs;
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "countdown bitmap render failed", t);
            cachedBitmapRenderedAt = nowMs;
            return null;
        }
    }

    /**
     * Render a 1080x720 countdown panel for BigPictureStyle.
     * Content: dark background, centered gold countdown, smaller
     * "متبقي - {prayer}" + "الساعة {time}" labels — shrunk if
     * needed so no text is clipped at the top/bottom edge.
     */
    public static Bitmap renderCountdownBitmap(
            Context context,
            NextPrayer next,
            long diffMs
    ) {
        int w = COUNTDOWN_BMP_WIDTH;
        int h = COUNTDOWN_BMP_HEIGHT;
        // scaledDensity includes the user's font scale. It is capped at 3 to keep sizes within the
        // fixed 1080 px canvas, and a non-positive value falls back to 3.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        density = density > 0 ? Math.min(density, 3f) : 3f;

        // Usable text width: 1080 - 96 = 984 px.
        int desiredTextW = w - 96;

        String countdownStr = formatCountdown(diffMs);
        String titleTxt = "متبقي - " + next.name;
        String timeTxt = "الساعة " + formatPrayerTime(next.timeText, false);
        float countdownSizeSp = 72f;
        {
            float bigSizePx = countdownSizeSp * density;
            float measuredPx = createPaint("#D4AF37", true, bigSizePx).measureText(countdownStr);
            // Width fit for the countdown only, since the labels may wrap instead. Example:
            // density 3 gives 216 px; if the string measures 1200 px wide, the size becomes 72 ×
            // 984 / 1200 ≈ 59 sp.
            if (measuredPx > desiredTextW) {
                countdownSizeSp = countdownSizeSp * desiredTextW / measuredPx;
            }
        }
        float countdownScale = 1.0f;
        int totalTextH = 0;
        StaticLayout titleLayout = null;
        StaticLayout countdownLayout = null;
        StaticLayout timeLayout = null;

        // Height fit lays out all three lines at the current scale. If their stacked height
        // exceeds 624 px, the scale is multiplied by 624 divided by that height; 800 px at scale 1
        // gives 0.78. The loop ends when the block fits, the scale is at or below 0.3, or three
        // passes are done, and the last layouts are drawn.
        for (int attempt = 0; attempt < COUNTDOWN_SHRINK_MAX_ATTEMPTS; attempt++) {
            float labelSp = 36f * countdownScale;
            float cdSp = countdownSizeSp * countdownScale;
            Paint title = createPaint("#E8C766", true, labelSp * density);
            Paint countdown = createPaint("#D4AF37", true, cdSp * density);
            Paint time = createPaint("#F5E6B8", false, labelSp * density);
            titleLayout = buildTextLayout(titleTxt, title);
            countdownLayout = buildTextLayout(countdownStr, countdown);
            timeLayout = buildTextLayout(timeTxt, time);

            totalTextH = titleLayout.getHeight()
                    + (int) COUNTDOWN_LINE_GAP_PX
                    + countdownLayout.getHeight()
                    + (int) COUNTDOWN_LINE_GAP_PX
                    + timeLayout.getHeight();

            if (totalTextH <= h - COUNTDOWN_VERT_PAD_PX || countdownScale <= COUNTDOWN_SHRINK_FLOOR) {
                break;
            }
            countdownScale *= (float) (h - COUNTDOWN_VERT_PAD_PX) / totalTextH;
        }

        // ARGB_8888 uses 4 bytes per pixel: 1080 × 720 × 4 = 3,110,400 bytes per render.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.parseColor("#141414"));

        // Leaves equal space above and below the block. Each layout is drawn at cy, and cy then
        // advances by its height plus the gap, matching the sum in totalTextH. Layouts span the
        // full width with centered alignment, so no horizontal translation is needed.
        int cy = (h - totalTextH) / 2;
        c.save();
        c.translate(0, cy);
        titleLayout.draw(c);
        c.restore();
        cy += titleLayout.getHeight() + (int) COUNTDOWN_LINE_GAP_PX;

        c.save();
        c.translate(0, cy);
        countdownLayout.draw(c);
        c.restore();
        cy += countdownLayout.getHeight() + (int) COUNTDOWN_LINE_GAP_PX;

        c.save();
        c.translate(0, cy);
        timeLayout.draw(c);
        c.restore();

        return bmp;
    }

    /**
     * Text wider than the full bitmap width wraps onto more lines, adding height that the shrink
     * loop in renderCountdownBitmap measures. With include-pad off, getHeight counts the lines
     * without extra font padding. StaticLayout.Builder requires API 23.
     */
    public static StaticLayout buildTextLayout(String text, Paint paint) {
        TextPaint textPaint = new TextPaint(paint);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(
                text, 0, text.length(), textPaint, COUNTDOWN_BMP_WIDTH)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false);
        return builder.build();
    }

    /**
     * Color.parseColor throws on an unparsable hex string; the callers here pass fixed literals.
     */
    public static Paint createPaint(String colorHex, boolean bold, float sizePx) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        p.setColor(Color.parseColor(colorHex));
        p.setTextSize(sizePx);
        return p;
    }

    /**
     * Reads the switch from its own preferences file, separate from the adhan settings. An absent
     * key or a null context counts as disabled, which makes the receiver tear down alarms.
     */
    public static boolean isEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return context.getSharedPreferences("teltezo_prayer_notif", Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    /**
     * Re-post the displayed notification with a fresh countdown. When no
     * prayer is displayed yet, the displayed prayer has passed, or the next
     * prayer no longer matches it, a full {@link #showOrUpdate} runs instead.
     */
    public static void refreshCountdownText(PrayerNotifService svc) {
        // When disabled this just returns; it neither dismisses the notification nor cancels
        // alarms.
        if (svc == null || !isEnabled(svc)) return;
        try {
            // Three cases fall back to the full showOrUpdate, which also restarts the service and
            // re-arms alarms: nothing displayed yet, the displayed prayer time reached, or a
            // freshly resolved next prayer that differs.
            if (sDisplayedPrayerTime <= 0) {
                showOrUpdate(svc);
                return;
            }
            long nowMs = System.currentTimeMillis();
            if (sDisplayedPrayerTime - nowMs <= 0) {
                showOrUpdate(svc);
                return;
            }
            NextPrayer next = resolveNextPrayer(svc);
            if (next == null || next.time != sDisplayedPrayerTime) {
                showOrUpdate(svc);
                return;
            }
            // Same prayer: rebuild and re-post under NOTIF_ID without touching the service or
            // alarms, though buildNextPrayerNotification resolves the prayer a second time. A null
            // build leaves the old notification in place.
            Notification n = buildNextPrayerNotification(svc);
            if (n == null) return;
            NotificationManager nm = (NotificationManager)
                    svc.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, n);
        } catch (Throwable t) {
            Log.w(TAG, "refreshCountdownText failed", t);
        }
    }

    /** Re-arm the 15-minute guard alarm. */
    public static void scheduleGuard(Context context) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(context, PrayerNotifReceiver.class);
            i.setAction(ACTION_GUARD);
            PendingIntent pi = PendingIntent.getBroadcast(
                    context, REQ_GUARD, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancel-then-set keeps a single guard alarm, due 900000 ms (15 minutes) after the
            // latest call. setAndAllowWhileIdle lets it fire in device idle mode, at an inexact
            // time.
            am.cancel(pi);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000L, pi);
        } catch (Throwable t) {
            Log.w(TAG, "scheduleGuard failed", t);
        }
    }

    /**
     * Post (or update) the notification and bind the foreground service,
     * then schedule the rollover alarm at the next prayer time (API 24+) or
     * the 1-minute tick alarm on older versions. Without a next prayer the
     * notification is dismissed and only the guard alarm is re-armed.
     */
    public static void showOrUpdate(Context context) {
        // The success path arms no guard; PrayerNotifReceiver calls scheduleGuard after this
        // returns.
        if (context == null) return;
        Notification n = buildNextPrayerNotification(context);
        // With no next prayer, the notification and service go away but the guard stays armed, so
        // the chain tries again later.
        if (n == null) {
            dismissNotification(context);
            scheduleGuard(context);
            return;
        }
        // Posting comes before the service start, so the notification is shown even if starting
        // the service fails.
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, n);
        } catch (Throwable t) {
            Log.w(TAG, "showOrUpdate: notify failed", t);
        }
        try {
            Intent serviceIntent = new Intent(context, PrayerNotifService.class);
            serviceIntent.setAction(ACTION_SERVICE_SHOW);
            // On API 26+ a service started this way must call startForeground shortly after
            // starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.startForegroundCompat(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Throwable t) {
            Log.w(TAG, "bindForegroundService failed (plain notification still posted)", t);
        }
        // On API 24+ a single rollover alarm fires at the next prayer time; older versions get a
        // tick every minute to refresh the remaining-time text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            long triggerMs = -1L;
            // Recomputes the next prayer with the same inputs as resolveNextPrayer, but without
            // its city/latitude precondition. Any failure leaves triggerMs at -1, and no rollover
            // is armed.
            try {
                SharedPreferences prefs =
                        context.getSharedPreferences("teltezo_adhan", Context.MODE_PRIVATE);
                String cachedTimingsJson = prefs.getString("cached_timings_json", null);
                String cachedTimingsDate = prefs.getString("cached_timings_date", null);
                String today = todayDateKey(prefs);
                String latStr = prefs.getString("latitude", null);
                double lat;
                if (latStr != null) {
                    try {
                        lat = Double.parseDouble(latStr);
                    } catch (NumberFormatException e) {
                        lat = Double.NaN;
                    }
                } else {
                    lat = Double.NaN;
                }
                String lngStr = prefs.getString("longitude", null);
                double lng;
                if (lngStr != null) {
                    try {
                        lng = Double.parseDouble(lngStr);
                    } catch (NumberFormatException e) {
                        lng = Double.NaN;
                    }
                } else {
                    lng = Double.NaN;
                }
                int calcMethod = resolveCalculationMethod(prefs);
                String providedTimezone = prefs.getString("timezone", "");
                Pair<HashMap<String, String>, String> computed = AdhanScheduler.resolveTimings(null, cachedTimingsJson, cachedTimingsDate,
                        today, lat, lng, calcMethod, providedTimezone);
                Map timings = computed.first;
                if (timings != null && !timings.isEmpty()) {
                    PrayerInfo next = PrayerUtils.getNextPrayer(
                            timings, providedTimezone, System.currentTimeMillis());
                    if (next != null) {
                        triggerMs = next.time;
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "nextTriggerMs failed", t);
            }
            // Example: for a next prayer at 17:05, the rollover fires then and the receiver calls
            // showOrUpdate, which moves on to the following prayer. Without a trigger time, no
            // rollover is set here and only the guard keeps the chain going.
            if (triggerMs > 0L) {
                try {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (am != null) {
                        Intent i = new Intent(context, PrayerNotifReceiver.class);
                        i.setAction(ACTION_ROLLOVER);
                        PendingIntent pi = PendingIntent.getBroadcast(
                                context, REQ_ROLLOVER, i,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        am.cancel(pi);
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "scheduleRollover failed", t);
                }
            }
        } else {
            try {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    Intent i = new Intent(context, PrayerNotifReceiver.class);
                    i.setAction(ACTION_TICK);
                    PendingIntent pi = PendingIntent.getBroadcast(
                            context, REQ_TICK, i,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.cancel(pi);
                    // 60000 ms is one minute; each tick re-runs showOrUpdate, which arms the next
                    // tick.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, pi);
                }
            } catch (Throwable t) {
                Log.w(TAG, "scheduleTick failed", t);
            }
        }
    }

    /** Today's date as yyyy-MM-dd in the saved timezone (or the device default). */
    public static String todayDateKey(SharedPreferences prefs) {
        String tz = prefs.getString("timezone", null);
        // A missing or blank timezone uses the device default; TimeZone.getTimeZone maps an
        // unknown ID to GMT.
        Calendar cal = Calendar.getInstance(tz != null && !tz.isEmpty()
                ? TimeZone.getTimeZone(tz)
                : TimeZone.getDefault());
        // Calendar.MONTH is zero-based, so month index 0 becomes "01".
        return String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }
}
