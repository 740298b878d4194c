/*
 * Lazily creates one AppPreferences bound to the application context and returns it on every later
 * call, whatever context is passed then. During creation the view notifier is set to null and the
 * previous one restored afterwards, and init copies the stored context into the inherited field
 * before loading the remote-config defaults.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppPreferences extends Preferences {

    private static AppPreferences instance;

    public static AppPreferences getInstance(Context context) {
        if(instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            AppPreferences instance_ = new AppPreferences(context.getApplicationContext());
            instance = instance_;
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private Context rootContext;

    private AppPreferences(Context context) {
        rootContext = context;
    }

    private void init() {
        this.context = rootContext;
        loadDefaults();
    }

}
