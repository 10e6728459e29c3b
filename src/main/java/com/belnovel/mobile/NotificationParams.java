/*
 * Immutable pair of a notification id and its Notification, kept together because starting a
 * foreground service needs both.
 */
package com.belnovel.mobile;

import android.app.Notification;

/** The notification a foreground service shows while it reads in the background. */
public class NotificationParams {
    public final int id;
    public final Notification notification;

    public NotificationParams(int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }

    public int getId() {
        return id;
    }

    public Notification getNotification() {
        return notification;
    }
}
