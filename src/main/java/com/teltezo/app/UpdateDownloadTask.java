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
        String apkUrl = this.apkUrl;
        java.io.File outFile = null;
        java.net.HttpURLConnection c = null;
        try {
            java.net.URL u = new java.net.URL(apkUrl);
            c = (java.net.HttpURLConnection) u.openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "TeltezoApp-Updater/4.15");
            c.connect();
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new java.io.IOException("HTTP " + code);
            long total = c.getContentLengthLong(); // -1 if unknown
            java.io.File dir = host.context.getExternalFilesDir("updates");
            if (dir == null) throw new java.io.IOException("no updates dir");
            if (!dir.exists() && !dir.mkdirs()) throw new java.io.IOException("cannot create updates dir");
            outFile = new java.io.File(dir, "teltezo-update.apk");
            try (java.io.InputStream is = c.getInputStream();
                 java.io.FileOutputStream os = new java.io.FileOutputStream(outFile)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                int lastPct = -1;
                while ((n = is.read(buf)) != -1) {
                    os.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        int pct = (int) Math.min(100, (done * 100) / total);
                        if (pct != lastPct) {
                            final int pctFinal = pct;
                            lastPct = pct;
                            String js = "(function(){try{if(typeof window.__shgfUpdateProgress==='function'){"
                                      + "window.__shgfUpdateProgress(" + pctFinal + ");}}catch(e){}})()";
                            host.handler.post(new UpdateDownloadTask(host, js, 1));
                        }
                    }
                }
            }
            c.disconnect();
            final String doneJs = "(function(){try{if(typeof window.__shgfUpdateProgress==='function'){"
                    + "window.__shgfUpdateProgress(100);}}catch(e){}})()";
            host.handler.post(new UpdateDownloadTask(host, doneJs, 1));
            Uri apkUri = ApkFileProvider.getUpdateApkUri(host.context);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                host.context.startActivity(install);
            } catch (Throwable t) {
                host.reportUpdateError("تعذّر فتح المثبّت: " + t.getMessage());
                return;
            }
            host.handler.post(new UpdateDownloadTask(host,
                "(function(){try{if(typeof window.__shgfUpdateDownloaded==='function'){window.__shgfUpdateDownloaded();}}catch(e){}})()",
                1));
        } catch (Throwable t) {
            if (outFile != null) outFile.delete();
            String msg = t.getMessage();
            host.reportUpdateError("تعذّر تنزيل التحديث" + (msg != null && !msg.isEmpty() ? ": " + msg : ""));
        } finally {
            if (c != null) c.disconnect();
            host.updating = false;
        }
    }
}
