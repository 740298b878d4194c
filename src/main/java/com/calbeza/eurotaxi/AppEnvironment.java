/*
 * Lazily creates one AppEnvironment bound to the application context, so the AppConfig values it
 * inherits are reached through a single shared instance.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppEnvironment extends AppConfig {

    private Context appContext;
    private static AppEnvironment instance;

    private AppEnvironment(Context appContext) {
        this.appContext = appContext;
    }

    public static AppEnvironment getInstance(Context context) {
        if (instance == null) {
            // The current view notifier is cleared while the instance is built, so nothing
            // registered during construction attaches to a view's notifier, and the previous
            // notifier is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppEnvironment(context.getApplicationContext());
            instance.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init() {
    }
}
