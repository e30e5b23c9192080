/*
 * Runs after an earlier script finishes in the WebView and ignores that script's result. It builds
 * one follow-up script from the flags and values captured at construction and evaluates it with a
 * JsResultCallback of kind 1. Each section calls a page function only if it exists. The whole
 * script sits in one try/catch, so a missing function is skipped, but a call that throws abandons
 * every later section.
 */
package com.teltezo.app;

import android.webkit.ValueCallback;

/**
 * Runs the page-state restore script (alert settings, adhan setup, dhikr,
 * theme, khatm page) in the WebView.
 */
public final class PageStateRestoreCallback implements ValueCallback {

    public final MainActivity activity;
    /**
     * These strings act only as presence flags: a non-null value adds the matching restore calls,
     * and their contents never enter the script.
     */
    public final String prayerAlertsJson;
    public final String remindWindowJson;
    public final String adhanSetupJson;
    /**
     * When false, dhikrEnabled, dhikrIntervalMinutes and dhikrVoiceId are ignored.
     */
    public final boolean dhikrSync;
    public final boolean dhikrEnabled;
    public final int dhikrIntervalMinutes;
    public final String dhikrVoiceId;

    public final boolean themeSync;
    public final String theme;
    public final boolean khatmSync;

    public PageStateRestoreCallback(MainActivity activity, String prayerAlertsJson,
                             String remindWindowJson,
                             String adhanSetupJson,
                             boolean dhikrSync, boolean dhikrEnabled,
                             int dhikrIntervalMinutes, String dhikrVoiceId,
                             boolean themeSync, String theme,
                             boolean khatmSync) {
        this.activity = activity;
        this.prayerAlertsJson = prayerAlertsJson;
        this.remindWindowJson = remindWindowJson;
        this.adhanSetupJson = adhanSetupJson;
        this.dhikrSync = dhikrSync;
        this.dhikrEnabled = dhikrEnabled;
        this.dhikrIntervalMinutes = dhikrIntervalMinutes;
        this.dhikrVoiceId = dhikrVoiceId;
        this.themeSync = themeSync;
        this.theme = theme;
        this.khatmSync = khatmSync;
    }

    @Override
    public void onReceiveValue(Object result) {
        // Cleared on every callback, even when the WebView is null, whatever the earlier script
        // returned.
        activity.errorReported = false;
        if (activity.webView != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("(function(){try{");
            // The prayer alerts or the reminder window alone is enough to trigger the same
            // alert-settings restore.
            if (prayerAlertsJson != null || remindWindowJson != null) {
                sb.append("if(typeof window.shgfRestoreAlertSettings==='function'){window.shgfRestoreAlertSettings();}");
            }
            if (adhanSetupJson != null) {
                // All five calls depend on adhanSetupJson alone; prayerAlertsJson does not trigger
                // them.
                sb.append("if(typeof restoreAdhanSetup==='function'){restoreAdhanSetup();}");
                sb.append("if(typeof renderMuezzins==='function'){renderMuezzins();}");
                sb.append("if(typeof renderLocCard==='function'){renderLocCard();}");
                sb.append("if(typeof loadPrayer==='function'){loadPrayer();}");
                sb.append("if(typeof saveAdhanSetup==='function'){saveAdhanSetup();}");
            }
            if (dhikrSync) {
                // Values are written only if the page's dhikr object exists, but saveDhikr runs
                // whenever it is defined. For example, a 30-minute interval yields
                // dhikr.intervalMinutes=30, and the voice id goes through MainActivity.toJsString
                // rather than being appended raw.
                sb.append("if(typeof dhikr!=='undefined'){dhikr.enabled=")
                        .append(dhikrEnabled ? "true" : "false")
                        .append(";dhikr.intervalMinutes=")
                        .append(dhikrIntervalMinutes)
                        .append(";dhikr.voiceId=")
                        .append(MainActivity.toJsString(dhikrVoiceId))
                        .append(";}if(typeof saveDhikr==='function'){saveDhikr();}");
            }

            if (themeSync) {
                // The theme string also goes through toJsString before it becomes the applyTheme
                // argument.
                sb.append("if(typeof applyTheme==='function'){applyTheme(")
                        .append(MainActivity.toJsString(theme))
                        .append(");}");
            }
            // Re-render the khatm page from the restored progress.
            if (khatmSync) {
                sb.append("if(typeof renderKhatmPage==='function'&&typeof getKhatmPage==='function'){renderKhatmPage(getKhatmPage());}");
            }
            sb.append("}catch(e){}})()");
            // The script returns nothing of its own, so JsResultCallback kind 1 is reached once
            // evaluation completes, not with a meaningful value.
            activity.webView.evaluateJavascript(sb.toString(), new JsResultCallback(activity, 1));
        }
    }
}
