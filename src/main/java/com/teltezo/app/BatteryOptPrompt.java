/*
 * Runs against an Activity, checking first the battery-optimisation exemption, then the saved
 * last-asked time, and only then showing the dialog. Its positive button passes to
 * DialogActionListener kind 4, and its negative button does nothing. The only constructor sets
 * forceAsk to false, so the weekly limit always applies. Any Throwable is swallowed, so a failure
 * never reaches the caller.
 */
package com.teltezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import app.location.AppLocationUtils;

/**
 * Prompt asking the user to exempt the app from battery optimisations.
 *
 * <p>Shown at most once per week (tracked in SharedPreferences) and only when
 * the exemption is NOT already granted.
 */
public final class BatteryOptPrompt implements Runnable {

    public final Activity activity;
    public final boolean forceAsk;

    public BatteryOptPrompt(Activity activity) {
        this.activity = activity;
        this.forceAsk = false;
    }

    @Override
    public final void run() {
        try {
            if (AppLocationUtils.isIgnoringBatteryOptimizations(activity)) return;

            SharedPreferences prefs = activity.getSharedPreferences("teltezo_battery_opt", Context.MODE_PRIVATE);
            long lastAsk = prefs.getLong("last_asked_ms", 0);
            // 604,800,000 ms is 7 × 24 × 60 × 60 × 1000; a stored value of 0 means the user was
            // never asked, so the first run always shows the dialog.
            boolean askedRecently = !forceAsk && lastAsk > 0
                    && (System.currentTimeMillis() - lastAsk) < 604800000L;
            if (askedRecently) return;
            // The time is saved before show, so a dismissed dialog, or one that fails to appear,
            // still counts as asked.
            prefs.edit().putLong("last_asked_ms", System.currentTimeMillis()).apply();

            new AlertDialog.Builder(activity)
                .setTitle("التشغيل في الخلفية")
                .setMessage("حتى يصلك الأذان وتذكير الصلاة على النبي في وقته والتطبيق مقفول، اسمح للتطبيق بالعمل في الخلفية — ضغطة واحدة من غير ما تدخل الإعدادات.")
                .setPositiveButton("السماح", new DialogActionListener(activity, 4))
                .setNegativeButton("لاحقًا", new DialogClickListener(0))
                .setCancelable(true)
                .show();
        } catch (Throwable ignored) {}
    }
}
