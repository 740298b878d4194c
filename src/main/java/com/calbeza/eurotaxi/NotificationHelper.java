/*
 * Posts auto-cancelling order notifications with the default sound through notificationManager,
 * and shows a message popup through promptPopup. Both fields must be set first, as
 * ContextNotificationHelper does.
 */
package com.calbeza.eurotaxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationHelper {
    NotificationManager notificationManager;
    OverlayPopup promptPopup;

    public void showOrderNotification(Context context, String title, int resId, String content, PendingIntent pendingIntent, int notificationId) {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(resId)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .getNotification();

        // Posting again with the same notificationId replaces the notification already shown.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * The message and highlight are set before show, so the popup appears with the new content.
     */
    public void showPrompt(Context context, String message, boolean highlighted) {
        promptPopup.setMessage(message);
        promptPopup.setHighlighted(highlighted);

        promptPopup.show();
    }
}
