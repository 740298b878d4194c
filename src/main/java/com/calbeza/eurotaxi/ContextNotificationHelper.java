/*
 * Builds one process-wide NotificationHelper on the application context, filling the inherited
 * notificationManager and promptPopup fields once, and sends every prompt through the UI thread
 * before the base class shows it.
 */
package com.calbeza.eurotaxi;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContextNotificationHelper extends NotificationHelper {
    private static ContextNotificationHelper instance;
    private Context appContext;

    private ContextNotificationHelper(Context context) {
        appContext = context;
    }

    /**
     * Lazy and unsynchronized: the first caller's context wins, and later context arguments are
     * ignored.
     */
    public static ContextNotificationHelper getInstance(Context context) {
        if (instance == null) {
            // The current view-change notifier is swapped for null while the instance is built,
            // and the previous one is put back afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so the singleton does not keep the calling Activity
            // alive.
            instance = new ContextNotificationHelper(context.getApplicationContext());
            instance.initServices();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initServices() {
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        promptPopup = ColoredOverlayPopup.create(appContext);
    }

    /**
     * The popup is a window, so it is shown on the UI thread whichever thread asks for it.
     */
    @Override
    public void showPrompt(final Context context, final String message, final boolean highlighted) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ContextNotificationHelper.super.showPrompt(context, message, highlighted);
            }
        }, 0L);
    }
}
