/*
 * Downloads an update APK, or, when built with a nonzero mode, runs apkUrl as a script on the
 * activity's UI thread. In download mode it streams the file into the app's external updates
 * directory. Progress, completion and downloaded scripts go back to the page as new script-mode
 * instances queued on host.handler. After saving, it opens the system package installer with
 * ApkFileProvider's URI. A failure deletes the partial file and reports through
 * host.reportUpdateError. The finally block resets host.updating on every exit.
 */
package com.teltezo.app;

import android.content.Intent;
import android.net.Uri;

/** In-app APK downloader; in script mode it runs a script in the page instead. */
public final class UpdateDownloadTask implements Runnable {
    public UpdateDownloadTask(WebBridge host, String apkUrl, int mode) { this.mode = mode; this.host = host; this.apkUrl = apkUrl; }
    // 0 downloads the APK at apkUrl; any other value runs apkUrl as a script in the page.
    public final int mode;
    public final WebBridge host;
    public final String apkUrl;
    @Override public void run() {
        if (mode != 0) {
            MainActivity act = host.activity;
            if (act != null) {
                String js = this.apkUrl;
                act.runOnUiThread(new MainActivityUiTask(act, js, 4));
            }
            return;
        }
        java.io.File outFile = null;
        java.net.HttpURLConnection connection = null;
        try {
            java.net.URL url = new java.net.URL(apkUrl);
            connection = (java.net.HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "TeltezoApp-Updater/4.15");
            connection.connect();
            int code = connection.getResponseCode();
            // Redirects were already followed, so only a final non-2xx status lands here, and it
            // becomes an error through the catch below.
            if (code < 200 || code >= 300) throw new java.io.IOException("HTTP " + code);
            long total = connection.getContentLengthLong(); // -1 if unknown
            java.io.File dir = host.context.getExternalFilesDir("updates");
            if (dir == null) throw new java.io.IOException("no updates dir");
            if (!dir.exists() && !dir.mkdirs()) throw new java.io.IOException("cannot create updates dir");
            // The fixed name means each download overwrites the previous APK.
            outFile = new java.io.File(dir, "teltezo-update.apk");
            try (java.io.InputStream is = connection.getInputStream();
                 java.io.FileOutputStream os = new java.io.FileOutputStream(outFile)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int read;
                int lastPct = -1;
                while ((read = is.read(buf)) != -1) {
                    os.write(buf, 0, read);
                    done += read;
                    if (total > 0) {
                        // Progress is posted only when the whole percent changes. For a
                        // 2,000,000-byte file, the first 8192-byte chunk gives 819200 / 2000000 =
                        // 0, and later chunks step up to 100. With an unknown length of -1, no
                        // intermediate progress is sent.
                        int pct = (int) Math.min(100, (done * 100) / total);
                        if (pct != lastPct) {
                            lastPct = pct;
                            String js = "(function(){try{if(typeof window.__shgfUpdateProgress==='function'){"
                                      + "window.__shgfUpdateProgress(" + pct + ");}}catch(e){}})()";
                            host.handler.post(new UpdateDownloadTask(host, js, 1));
                        }
                    }
                }
            }
            connection.disconnect();
            final String doneJs = "(function(){try{if(typeof window.__shgfUpdateProgress==='function'){"
                    + "window.__shgfUpdateProgress(100);}}catch(e){}})()";
            // Sent even when the length was unknown, so the page always sees completion.
            host.handler.post(new UpdateDownloadTask(host, doneJs, 1));
            Uri apkUri = ApkFileProvider.getUpdateApkUri(host.context);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                host.context.startActivity(install);
            } catch (Throwable t) {
                host.reportUpdateError("تعذّر فتح المثبّت: " + t.getMessage());
                // Returning skips the downloaded callback but still runs the finally block, which
                // resets host.updating.
                return;
            }
            host.handler.post(new UpdateDownloadTask(host,
                "(function(){try{if(typeof window.__shgfUpdateDownloaded==='function'){window.__shgfUpdateDownloaded();}}catch(e){}})()",
                1));
        } catch (Throwable t) {
            // Deletes a partially written APK so a failed run leaves no file for the installer.
            if (outFile != null) outFile.delete();
            String msg = t.getMessage();
            host.reportUpdateError("تعذّر تنزيل التحديث" + (msg != null && !msg.isEmpty() ? ": " + msg : ""));
        } finally {
            if (connection != null) connection.disconnect();
            host.updating = false;
        }
    }
}
