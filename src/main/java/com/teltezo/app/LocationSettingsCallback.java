/*
 * Handles both outcomes of a location-settings task. Success calls
 * MainActivity.notifyLocationEnabled. Failure either launches the system resolution flow with
 * request code 1007 or reports the problem through showDialogMessage.
 */
package com.teltezo.app;

import android.util.Log;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Result of the location-settings check: on success reports location as
 * enabled, otherwise shows the system resolution dialog when possible.
 */
public final class LocationSettingsCallback implements OnFailureListener, OnSuccessListener {

    public final MainActivity activity;

    public LocationSettingsCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof ResolvableApiException) {
            try {
                // The MainActivityTask of kind 8 (telling the page the location dialog is showing)
                // is only posted, so the resolution below may start before it runs. If
                // startResolutionForResult throws, that task is still queued alongside the error
                // dialog.
                activity.runOnUiThread(new MainActivityTask(activity, 8));
                ((ResolvableApiException) e).startResolutionForResult(activity, 1007);
            } catch (Throwable err) {
                Log.e("Teltezo", "location resolution failed", err);
                activity.showDialogMessage("dialog-launch-failed");
            }
        } else {
            Log.w("Teltezo", "location settings not resolvable: " + e);
            // Errors the system cannot resolve produce a message only, with no resolution attempt.
            activity.showDialogMessage("not-resolvable");
        }
    }

    @Override
    public void onSuccess(Object locationSettingsResponse) {
        activity.notifyLocationEnabled();
    }
}
