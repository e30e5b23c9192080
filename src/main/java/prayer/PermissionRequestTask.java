/*
 * Asks the system for a permission that a WebView prompt needs, after parking the prompt on the
 * activity so the permission result can answer it. Kind 2 is a geolocation prompt (code 1005),
 * kind 6 a microphone-only capture request (code 1006).
 */
package prayer;

import android.Manifest;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import com.teltezo.app.MainActivity;
import com.teltezo.app.WebPermissionClient;

public final class PermissionRequestTask implements Runnable {
    public final int kind;
    public final WebPermissionClient client;
    public final Object prompt;
    public final String origin;

    public PermissionRequestTask(WebPermissionClient client, GeolocationPermissions.Callback callback, String origin, int kind) {
        this.kind = kind;
        this.client = client;
        this.prompt = callback;
        this.origin = origin;
    }

    public PermissionRequestTask(WebPermissionClient client, PermissionRequest request, int kind) {
        this.kind = kind;
        this.client = client;
        this.prompt = request;
        this.origin = null;
    }

    @Override
    public void run() {
        MainActivity activity = client.activity;
        if (kind == 2) {
            activity.pendingGeoCallback = (GeolocationPermissions.Callback) prompt;
            activity.pendingGeoOrigin = origin;
            // Remember that the prompt was shown, so a later "don't ask again" state is recognised.
            MainActivity.saveQiblaPermFlag(activity, "geo_asked");
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1005);
        } else {
            activity.pendingMediaRequest = (PermissionRequest) prompt;
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
        }
    }
}
