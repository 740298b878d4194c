/*
 * Lazily creates one PermissionChecker on the application context and returns it on every later
 * call, so later callers' contexts are ignored and no activity is held. As in AppPreferences, the
 * view notifier is set to null during creation and then restored; init does nothing.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionCheckerFactory extends PermissionChecker {

    private static PermissionCheckerFactory instance;

    public static PermissionCheckerFactory getInstance(Context context) {
        if(instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            PermissionCheckerFactory instance_ = new PermissionCheckerFactory(context.getApplicationContext());
            instance = instance_;
            instance_.init();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private Context rootContext;

    private PermissionCheckerFactory(Context context) {
        super(context);
        rootContext = context;
    }

    private void init() { }

}
