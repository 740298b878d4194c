package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.MainRestErrorHandler_;

public final class AppServerConnection extends ServerConnection {
	private static AppServerConnection instance;
	private Context context;

	private AppServerConnection(Context context) {
	    this.context = context;
    }
	
	public static AppServerConnection getInstance(Context context) {
		if(instance == null) {
			// Detach the current view-change notifier while the singleton is built
			org.a.a.c.c_2 previousNotifier = org.a.a.c.c_2.a((org.a.a.c.c_2) null);
			instance = new AppServerConnection(context.getApplicationContext());
			instance.initialize();
			org.a.a.c.c_2.a(previousNotifier);
		}
		
		return instance;
	}
	
	private void initialize() {
		clientInfo = MainRestErrorHandler_.getInstance_(context);
		serverApi = new TaxiApiClient(context);
		endpoint = new MapsGeocodeClient(context);
		
		configure();
	}
}
