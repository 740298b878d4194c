/*
 * Keeps one app-wide CoordinatesSender and, on first use, wires its base class fields to the UDP
 * connector, trip counter, environment, preferences, server connection and location tracker
 * singletons. Starting the sender and showing toasts are posted to the UI thread, while the
 * periodic sending still runs on the base class Timer.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.AppEnvironment;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.counter.AndroidLocationTracker;
import com.calbeza.eurotaxi.counter.AppTaxiCounter;
import com.calbeza.taxi838.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppCoordinatesSender extends CoordinatesSender {
	private static AppCoordinatesSender instance;
	private Context rootContext;

	private AppCoordinatesSender(Context context) {
	    rootContext = context;
    }
	
	/**
	 * Later calls return the same instance and ignore their context. The application context is
	 * kept, so no activity is held.
	 */
	public static AppCoordinatesSender getInstance(Context context) {
		if(instance == null) {
			// Detach the current view-change notifier while the singleton is built
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new AppCoordinatesSender(context.getApplicationContext());
			instance.initialize();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}
	
	/**
	 * Must run before init, because init reads config and locationTracker and each tick reads
	 * serverConnection and connection.
	 */
	private void initialize() {
		Resources res = rootContext.getResources();
		unknownLocation = res.getString(R.string.unknown_location);
        connectionErrorMessage = res.getString(R.string.error_connecting_to_server);

        connection = AppUdpConnector.getInstance(rootContext);
        tripCounter = AppTaxiCounter.getInstance(rootContext);
        settings = AppEnvironment.getInstance(rootContext);
        config = AppPreferences.getInstance(rootContext);
        serverConnection = AppServerConnection.getInstance(rootContext);
        locationTracker = AndroidLocationTracker.getInstance(rootContext);

        context = rootContext;
    }
	
	@Override
	public void init() {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppCoordinatesSender.super.init();
			}
		}, 0L);
	}

	@Override
	void showToast(final String errorMessage) {
		// The base sendCoordinates calls this from the Timer thread, which has no Looper, so the
		// toast is posted to the UI thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppCoordinatesSender.super.showToast(errorMessage);
			}
		}, 0L);
	}
}
