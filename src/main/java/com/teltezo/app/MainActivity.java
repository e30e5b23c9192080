/*
 * The WebView shell. The web app at appUrl is the user interface; it reaches the native parts
 * through WebBridge, added as TeltezoBridge. This activity loads the site, or its stored or bundled
 * copy when offline, shows the error view when neither can be shown, and answers the permission,
 * location-resolution and volume-key flows that the page and the WebView start.
 */
package com.teltezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;

public class MainActivity extends Activity {

    public static final String appUrl = "https://webapp.example/";
    /** The theme ids the page offers; WebBridge.setTheme saves only these. */
    public static final String[] THEME_IDS = {"black", "white", "green", "blue", "gold", "purple", "rose",
            "teal", "brown", "navy", "sand", "olive", "sky", "maroon", "gray", "orange", "mint", "indigo", "cream"};
    /** The live WebView, null while no activity shows one. */
    public static WebView activeWebView;

    public WebView webView;
    public View errorView;
    public View loadingView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public AudioManager audioManager;
    public AlertDialog dialog;
    public WebBridge jsBridge;
    public HifzTtsHelper hifzTts;
    public HifzSpeechHelper hifzSpeech;

    public boolean errorReported;
    public boolean pageLoaded;
    public boolean loadTimedOut;
    public boolean preferLocalPage;
    public boolean siteOffline;
    public boolean deferredTaskPending;
    public boolean loadingCachedCopy;
    public boolean loadingFallbackPage;
    public boolean storageSeeded;
    public boolean storageSeedAttempted;
    /** 1 loads the offline copy, 3 the site when the network is up (MainActivityTask kind 2). */
    public int loadMode;
    /** What a failed load of the site shows: 0 the error view, 1 or 2 the bundled offline page. */
    public int fallbackMode;

    /** One system permission dialog at a time; the prompts waiting behind it queue in deferredActions. */
    public GeolocationPermissions.Callback pendingGeoCallback;
    public String pendingGeoOrigin;
    public PermissionRequest pendingMediaRequest;
    public Runnable pendingSpeechRequest;
    public final ArrayDeque<Runnable> deferredActions = new ArrayDeque<>();

    public MainReceiver adhanStartedReceiver;
    public NetworkResyncCallback resyncCallback;
    public NetworkResyncCallback updateCallback;

    /** Launch timeout: a launch that finished no page in 20 s shows the offline copy. */
    public final Runnable launchTimeout = new Runnable() {
        @Override
        public void run() {
            if (!pageLoaded) {
                loadTimedOut = true;
                loadOfflinePage();
            }
        }
    };

    public static void stopPageMedia() {
        final WebView webView = activeWebView;
        if (webView != null) {
            webView.post(new WebViewScriptRunner(webView, 1));
        }
    }

    /** The value as a JavaScript string literal. */
    public static String toJsString(String value) {
        return JSONObject.quote(value);
    }

    public static String muezzinFromUrl(String url) {
        return url == null ? null : AdhanUtils.reciterKeyFor(url);
    }

    public static void saveQiblaPermFlag(Context context, String key) {
        context.getSharedPreferences("shgf_qibla_perms", Context.MODE_PRIVATE)
                .edit().putBoolean(key, true).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);
        findViewById(R.id.retry_button).setOnClickListener(new RetryClickListener(this));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        jsBridge = new WebBridge(this);
        jsBridge.activity = this;
        webView.addJavascriptInterface(jsBridge, "TeltezoBridge");
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new WebPermissionClient(this));
        activeWebView = webView;
        hifzTts = new HifzTtsHelper(this);
        hifzSpeech = new HifzSpeechHelper(this);

        adhanStartedReceiver = new MainReceiver(this);
        NotificationChannels.registerReceiverWithFlags(this, adhanStartedReceiver,
                new IntentFilter("com.teltezo.app.ADHAN_STARTED"));
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        resyncCallback = new NetworkResyncCallback(this, 0);
        updateCallback = new NetworkResyncCallback(this, 1);
        cm.registerDefaultNetworkCallback(resyncCallback);
        cm.registerDefaultNetworkCallback(updateCallback);

        deferredTaskPending = true;
        new Thread(new TaskRunnable(0, getApplicationContext())).start();
        FastUpdateCheck.startCheck(this);
        startAppLoad();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(adhanStartedReceiver);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(resyncCallback);
        cm.unregisterNetworkCallback(updateCallback);
        if (hifzTts.tts != null) {
            hifzTts.tts.shutdown();
        }
        hifzSpeech.destroyRecognizer();
        activeWebView = null;
        super.onDestroy();
    }

    // ── Loading ──

    public void startAppLoad() {
        loadingView.setVisibility(View.VISIBLE);
        pageLoaded = false;
        loadTimedOut = false;
        loadMode = OfflineCache.isNetworkAvailable(this) ? 3 : 1;
        handler.removeCallbacks(launchTimeout);
        handler.postDelayed(launchTimeout, 20000L);
        new MainActivityTask(this, 2).run();
    }

    public void clearLaunchState() {
        handler.removeCallbacks(launchTimeout);
    }

    public void loadOnlinePage() {
        webView.loadUrl(appUrl);
    }

    /** Loads the site URL with a local copy asked for, so AppWebViewClient serves it under the site's origin. */
    public void loadOfflinePage() {
        loadingCachedCopy = true;
        preferLocalPage = true;
        webView.loadUrl(appUrl);
    }

    public void openAssetOfflinePage() {
        loadingFallbackPage = true;
        webView.loadUrl("file:///android_asset/offline-page.html");
    }

    public void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    // ── Page callbacks ──

    public void notifyLocationEnabled() {
        runOnUiThread(new MainActivityUiTask(this,
                "(function(){try{if(typeof window.shgfOnLocationEnabled==='function'){window.shgfOnLocationEnabled();}}catch(e){}})()",
                1));
    }

    public void showDialogMessage(String reason) {
        handler.post(new MainActivityUiTask(this, reason, 3));
        handler.post(new MainActivityTask(this, 1));
    }

    public void deliverHifzResult(String json) {
        runOnUiThread(new MainActivityUiTask(this,
                "(function(){try{if(typeof window.shgfOnHifzResult==='function'){window.shgfOnHifzResult(" + json + ");}}catch(e){}})()",
                1));
    }

    public boolean openExternalUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** True while a system permission dialog for a page prompt or hifz is still open. */
    public boolean permissionDialogOpen() {
        return pendingGeoCallback != null || pendingMediaRequest != null || pendingSpeechRequest != null;
    }

    // ── Hifz ──

    public void requestHifzListening() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            hifzSpeech.startListening();
        } else if (permissionDialogOpen()) {
            deferredActions.addLast(new MainActivityTask(this, 13));
        } else {
            pendingSpeechRequest = new MainActivityTask(this, 13);
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1002);
        }
    }

    public void stopHifzListening() {
        hifzSpeech.listening = false;
        hifzSpeech.destroyRecognizer();
    }

    // ── Results ──

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        for (int result : grantResults) {
            granted |= result == PackageManager.PERMISSION_GRANTED;
        }
        switch (requestCode) {
            case 1002: {
                Runnable start = pendingSpeechRequest;
                pendingSpeechRequest = null;
                if (granted) {
                    if (start != null) start.run();
                } else {
                    hifzSpeech.deliverResult("error", null, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
                    if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        new AlertDialog.Builder(this)
                                .setTitle("إذن الميكروفون")
                                .setMessage("ركن الحفظ يحتاج الميكروفون حتى يسمع تلاوتك ويصححها.")
                                .setPositiveButton("اسمح", new DialogActionListener(this, 0))
                                .setNegativeButton("لاحقًا", new DialogActionListener(this, 1))
                                .show();
                    }
                }
                runNextDeferred();
                break;
            }
            case 1005: {
                GeolocationPermissions.Callback callback = pendingGeoCallback;
                String origin = pendingGeoOrigin;
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                if (callback != null) callback.invoke(origin, granted, false);
                if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    handler.post(new MainActivityTask(this, 4));
                }
                runNextDeferred();
                break;
            }
            case 1006: {
                PermissionRequest request = pendingMediaRequest;
                pendingMediaRequest = null;
                if (request != null) {
                    ArrayList<String> grantable = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        String needed = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) ? Manifest.permission.CAMERA
                                : PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) ? Manifest.permission.RECORD_AUDIO : null;
                        if (needed != null && checkSelfPermission(needed) == PackageManager.PERMISSION_GRANTED) {
                            grantable.add(resource);
                        }
                    }
                    if (grantable.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(grantable.toArray(new String[0]));
                    }
                }
                for (String permission : permissions) {
                    if (Manifest.permission.CAMERA.equals(permission)
                            && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                            && !shouldShowRequestPermissionRationale(permission)) {
                        handler.post(new MainActivityTask(this, 3));
                    }
                }
                runNextDeferred();
                break;
            }
            case 1008:
                webView.evaluateJavascript("window.shgfOnNotifPermission&&window.shgfOnNotifPermission(" + granted + ")", null);
                break;
            case 1009:
                webView.evaluateJavascript("window.shgfOnLocationPermission&&window.shgfOnLocationPermission(" + granted + ")", null);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void runNextDeferred() {
        Runnable next = deferredActions.pollFirst();
        if (next != null) next.run();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1007) {
            if (resultCode == RESULT_OK) {
                notifyLocationEnabled();
            } else {
                showDialogMessage("declined");
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ── Keys ──

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && webView != null) {
            webView.evaluateJavascript("window.__adhanPlaying===true",
                    new VolumeKeyCallback(this, keyCode == KeyEvent.KEYCODE_VOLUME_UP, keyCode));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
