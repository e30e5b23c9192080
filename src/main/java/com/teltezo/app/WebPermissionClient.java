/*
 * Bridges WebView prompts for geolocation, camera and microphone to Android runtime permissions. A
 * prompt is granted at once when the matching permissions are already held. It is refused with a
 * UI notice via MainActivityTask when a saved "asked" flag shows that further prompts are blocked
 * and no system dialog is open.
 * Otherwise it becomes a task that asks the system. That task runs immediately only when the
 * activity has no pending geolocation, media or speech request; otherwise it is appended to
 * deferredActions, so only one system permission dialog is in flight at a time.
 */
package com.teltezo.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import prayer.PermissionRequestTask;

import java.util.ArrayList;

public final class WebPermissionClient extends WebChromeClient {

    public final MainActivity activity;

    public WebPermissionClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        MainActivity mainActivity = this.activity;
        // Either fine or coarse location is enough. retain=false in invoke means the WebView will
        // ask again on the next prompt rather than remember this answer.
        if (mainActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mainActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        // Once "don't ask again" is in effect, stop re-prompting.
        boolean geoAsked;
        try {
            // Any failure reading the flag counts as never asked, which leads to another system
            // prompt rather than a silent refusal.
            geoAsked = mainActivity.getSharedPreferences("shgf_qibla_perms", android.content.Context.MODE_PRIVATE)
                    .getBoolean("geo_asked", false);
        } catch (Throwable t) {
            geoAsked = false;
        }
        // Android reports no rationale both before the first request and after "don't ask again",
        // so a false value means the prompt is blocked only when geo_asked is also set and no
        // system dialog is still open (geo_asked is saved as a dialog opens, before its answer).
        boolean showRationale = mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                || mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (geoAsked && !showRationale && !mainActivity.permissionDialogOpen()) {
            callback.invoke(origin, false, false);
            mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 4));
        } else {
            PermissionRequestTask geoTask =
                    new PermissionRequestTask(this, callback, origin, 2);
            // Same gate as the media and microphone paths: when any of the three pending fields is
            // set, the task waits in deferredActions instead of starting a second system dialog.
            if (mainActivity.permissionDialogOpen()) {
                mainActivity.deferredActions.addLast(geoTask);
            } else {
                geoTask.run();
            }
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        boolean hasAudio = false;
        boolean hasVideo = false;
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                hasAudio = true;
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                hasVideo = true;
            }
        }
        // Requests naming neither audio nor video capture, such as protected media, are refused
        // outright.
        if (!hasAudio && !hasVideo) {
            request.deny();
            return;
        }

        MainActivity mainActivity = this.activity;
        // Only the permissions still missing are collected, so a page asking for video alone never
        // triggers a microphone prompt.
        if (hasVideo) {
            ArrayList<String> missing = new ArrayList<>();
            if (mainActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.CAMERA);
            }
            if (hasAudio && mainActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
            if (missing.isEmpty()) {
                request.grant(resources);
                return;
            }
            // Camera "don't ask again" must stop re-prompting; the mic-capable
            // subset can still be granted.
            if (missing.contains(Manifest.permission.CAMERA)) {
                boolean cameraAsked;
                try {
                    cameraAsked = mainActivity.getSharedPreferences("shgf_qibla_perms", android.content.Context.MODE_PRIVATE)
                            .getBoolean("camera_asked", false);
                } catch (Throwable t) {
                    cameraAsked = false;
                }
                boolean showRationale = mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                // Example: resources {audio, video}, camera blocked, microphone held gives a grant
                // of the audio resource only. If the microphone is not held, nothing is grantable
                // and the request is denied. The UI notice is shown in both cases. While a system
                // dialog is open, the request waits in deferredActions below instead.
                if (cameraAsked && !showRationale && !mainActivity.permissionDialogOpen()) {
                    ArrayList<String> grantable = new ArrayList<>();
                    for (String resource : resources) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                                && mainActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                            grantable.add(resource);
                        }
                    }
                    if (grantable.isEmpty()) {
                        request.deny();
                    } else {
                        request.grant(grantable.toArray(new String[0]));
                    }
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 3));
                    return;
                }
            }
            // At this point the camera is either promptable or not missing. For example, camera
            // held and microphone missing gives permissions {RECORD_AUDIO}, and no camera_asked
            // flag is saved.
            boolean askedCamera = missing.contains(Manifest.permission.CAMERA);
            String[] permissions = missing.toArray(new String[0]);
            PermissionGrantTask grantTask = new PermissionGrantTask(this, request, askedCamera, permissions);
            if (mainActivity.permissionDialogOpen()) {
                mainActivity.deferredActions.addLast(grantTask);
            } else {
                grantTask.run();
            }
        } else {
            // Audio only (microphone without camera).
            if (mainActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(resources);
                return;
            }
            // Audio-only requests with the microphone missing go through the same deferral gate,
            // with no saved-flag check on this path.
            PermissionRequestTask micTask =
                    new PermissionRequestTask(this, request, 6);
            if (mainActivity.permissionDialogOpen()) {
                mainActivity.deferredActions.addLast(micTask);
            } else {
                micTask.run();
            }
        }
    }
}
