/*
 * Supplies the single TripTracker for the app, wiring the app configuration and the preferences
 * whose accuracy and staying-speed limits addPoint reads.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;

import com.calbeza.eurotaxi.AppEnvironment;
import com.calbeza.eurotaxi.AppPreferences;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton trip tracker bound to the application context.
 */

public final class AndroidTripTracker extends TripTracker {
    private static AndroidTripTracker instance;
    private Context context;

    private AndroidTripTracker(Context context) {
        super();
        this.context = context;
    }

    /**
     * The first call builds the tracker from the application context, with the view notifier
     * cleared and then restored. Later calls ignore their argument.
     */
    public static AndroidTripTracker getInstance(Context context){
        if (instance == null){
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AndroidTripTracker(context.getApplicationContext());
            instance.initDependencies();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }
    /**
     * addPoint reads config, so this runs before the instance is returned.
     */
    private void initDependencies(){
        appConfig = AppEnvironment.getInstance(context);
        config = AppPreferences.getInstance(context);
    }
}
