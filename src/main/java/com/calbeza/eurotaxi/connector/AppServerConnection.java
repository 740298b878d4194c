/*
 * Keeps one app-wide ServerConnection whose REST client, geocoding client and error handler are
 * created on first use and then configured.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.MainRestErrorHandler;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppServerConnection extends ServerConnection {
	private static AppServerConnection instance;
	private Context context;

	private AppServerConnection(Context context) {
	    this.context = context;
    }
	
	public static AppServerConnection getInstance(Context context) {
		if(instance == null) {
			// Detach the current view-change notifier while the singleton is built
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new AppServerConnection(context.getApplicationContext());
			instance.initialize();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		
		return instance;
	}
	
	private void initialize() {
		errorHandler = MainRestErrorHandler.getInstance(context);
		serverApi = new TaxiApiClient(context);
		geocodeService = new MapsGeocodeClient(context);
		
		// Runs last because configure installs errorHandler on serverApi and sets its base URL, so
		// both must already be assigned.
		configure();
	}
}
