/*
 * Wraps Notification.Builder.setCustomBigContentView so callers can set the expanded custom layout
 * in one call.
 */
package com.teltezo.app;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationStyles {

    /** Sets the expanded custom content view on the builder. */
    public static void applyBigContent(Notification.Builder builder, RemoteViews views) {
        builder.setCustomBigContentView(views);
    }
}
