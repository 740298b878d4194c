package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.ContextNotificationHelper_;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager_;
import com.calbeza.taxi838.R;

public final class AppConnectionWatchdog extends ConnectionWatchdog {
	private static AppConnectionWatchdog instance;
	private Context context4;

	private AppConnectionWatchdog(Context context) {
	    context4 = context;
    }
	
	public static AppConnectionWatchdog getInstance(Context context) {
		if(instance == null) {
			// Detach the current view-change notifier while the singleton is built
			org.a.a.c.c_2 previousNotifier = org.a.a.c.c_2.a((org.a.a.c.c_2) null);
			instance = new AppConnectionWatchdog(context.getApplicationContext());
			instance.initialize();
			org.a.a.c.c_2.a(previousNotifier);
		}
		return instance;
	}
	
	private void initialize() {
		Resources res = context4.getResources();
		timeoutMessage = res.getString(R.string.inform_driver_connection_timed_out);
		warningTitle = res.getString(R.string.warning);
		
		popupVisibility = SingletonOrderPopupManager_.getInstance_(context4);
		notificationHelper = ContextNotificationHelper_.getInstance_(context4);
		
		context = context4;
	}
	
	@Override
	public void setLastActivityTime(final long recordTime) {
		org.a.a.b_2.a("", new Runnable() {
			@Override
			public void run() {
				AppConnectionWatchdog.super.setLastActivityTime(recordTime);
			}
		}, 0L);
	}
}
