/*
 * Routes a dialog button click to one of several actions, chosen by the action number fixed at
 * construction. 0 requests the microphone permission with request code 1002, and 1 shows a toast
 * after a refusal. 2 clears the activity's current dialog and posts MainActivityTask kind 7, and 3
 * opens an update path picked from the install source that the WebBridge reports. Any other value
 * asks for exemption from battery optimization. Cases 0 through 3 cast the stored Activity to
 * MainActivity, so those actions work only when the listener is built with a MainActivity.
 */
package com.teltezo.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import app.location.AppLocationUtils;

/**
 * Click listener shared by several dialogs in {@link MainActivity}; the
 * action number selects what a click does.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; any value other than 0 to 3 falls to the default
     * battery-optimization request.
     */
    public final int action;
    public final Activity activity;

    public DialogActionListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: // ask for the microphone permission
                ((MainActivity) activity).requestPermissions(
                    new String[]{ android.Manifest.permission.RECORD_AUDIO },
                    1002);
                break;
            case 1: { // microphone permission declined
                MainActivity main = (MainActivity) activity;
                Toast.makeText(main,
                    "بدون إذن الميكروفون لن يعمل ركن الحفظ — يمكنك تفعيله لاحقًا من إعدادات التطبيق",
                    Toast.LENGTH_LONG).show();
                break;
            }
            case 2: { // clear the dialog and continue on the UI thread
                MainActivity main = (MainActivity) activity;
                // The reference is dropped before MainActivityTask kind 7 is posted, so that task
                // runs with MainActivity.dialog already null.
                main.dialog = null;
                main.runOnUiThread(new MainActivityTask(main, 7));
                break;
            }
            case 3: { // update from the store the app came from, or download it directly
                MainActivity main = (MainActivity) activity;

                // This default stays in place when the bridge is null or getInstallSource throws,
                // which leads to the direct-download branch.
                String installSource = "sideload";
                try {
                    WebBridge bridge = main.jsBridge;
                    if (bridge != null) installSource = bridge.getInstallSource();
                } catch (Throwable ignored) {}

                if ("huawei".equals(installSource)) {
                    String url = "https://appgallery.huawei.com/#/app/APPGALLERY_APP_ID";
                    // The web page is tried only when openExternalUrl reports false for the
                    // market: link.
                    if (!main.openExternalUrl("market://details?id="
                            + main.getPackageName())) {
                        main.openExternalUrl(url);
                    }
                } else if ("play".equals(installSource)) {
                    if (!main.openExternalUrl("market://details?id="
                            + main.getPackageName())) {
                        main.openExternalUrl("https://play.google.com/store/apps/details?id="
                            + main.getPackageName());
                    }
                } else if ("uptodown".equals(installSource)) {
                    main.openExternalUrl(
                            "https://www.uptodown.com/android/search/teltezo-alislam");
                } else {
                    // With no bridge there is nothing to download through, so the click does
                    // nothing; a missing bridge with the default "sideload" source always ends
                    // here.
                    if (main.jsBridge == null) break;
                    // The download URL depends only on whether the running package name equals
                    // com.teltezo.app; any other package id gets the second URL.
                    String apkUrl = "com.teltezo.app".equals(main.getPackageName())
                            ? "https://apk-primary.example/app.apk"
                            : "https://apk-mirror.example/app-release.apk";
                    Toast.makeText(main,
                            "جارٍ تنزيل التحديث — سيتم فتح المثبّت عند اكتماله",
                            Toast.LENGTH_LONG).show();
                    main.jsBridge.startUpdate(apkUrl);
                }
                break;
            }
            default:
                AppLocationUtils.requestIgnoreBatteryOptimizations(activity);
                break;
        }
    }
}
