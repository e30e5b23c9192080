/*
 * Runs the runtime permission request for a WebView camera or microphone prompt that
 * WebPermissionClient could not grant at once. It parks the WebView request on the activity before
 * asking, so the later permission result can be matched to it. When CAMERA is among the
 * permissions, it also saves a flag recording that the camera was asked.
 */
package com.teltezo.app;

import android.webkit.PermissionRequest;

public final class PermissionGrantTask implements Runnable {

    public final WebPermissionClient client;
    public final PermissionRequest request;
    public final boolean requestsCamera;
    public final String[] permissions;

    public PermissionGrantTask(WebPermissionClient client, PermissionRequest request, boolean requestsCamera, String[] permissions) {
        this.client = client;
        this.request = request;
        this.requestsCamera = requestsCamera;
        this.permissions = permissions;
    }

    @Override
    public final void run() {
        MainActivity activity = this.client.activity;
        // While this field is non-null, WebPermissionClient queues further prompts in
        // deferredActions, so it must be set before the system dialog opens.
        activity.pendingMediaRequest = this.request;
        if (this.requestsCamera) {
            // Remember that the camera prompt was shown, so a later
            // "don't ask again" state can be recognised.
            MainActivity.saveQiblaPermFlag(activity, "camera_asked");
        }
        // Ask for all missing permissions in one system dialog.
        activity.requestPermissions(this.permissions, 1006);
    }
}
