/*
 * Supplies the single LocationTracker for the app. On its first call, getInstance builds the
 * tracker from the application context and fills the base-class fields that every location method
 * reads: location manager, configs, permission checker and context. Callers therefore always get a
 * wired tracker.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.location.LocationManager;

import com.calbeza.eurotaxi.AppEnvironment;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.PermissionCheckerFactory;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton location tracker bound to the application context.
 */

public final class AndroidLocationTracker extends LocationTracker {
    private static AndroidLocationTracker instance;
    private Context appContext;

    private AndroidLocationTracker(Context appContext) {
        super();
        this.appContext = appContext;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static AndroidLocationTracker getInstance(Context context){
        if (instance == null){
            // The view notifier is cleared while the tracker is built and then restored, so the
            // caller's notifier ends up unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AndroidLocationTracker(context.getApplicationContext());
            instance.initDependencies();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }
    private void initDependencies(){
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        appConfig = AppEnvironment.getInstance(appContext);
        config = AppPreferences.getInstance(appContext);
        permissionChecker = PermissionCheckerFactory.getInstance(appContext);
        context = appContext;
    }
}
