/*
 * Receives each loader's batch on the main thread; server loaders pass null when a load fails.
 */
package com.pelvono.app.notification;

import com.pelvono.app.model.AppNotification;

import java.util.List;

/**
 * Response Interface
 */
public interface OnlineAppNotificationListener {
    void onAppNotificationReceived(List<AppNotification> appNotifications);
}
