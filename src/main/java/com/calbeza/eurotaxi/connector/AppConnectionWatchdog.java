/*
 * Keeps one app-wide ConnectionWatchdog. On the first getInstance call it fills the base class
 * fields from string resources and from the popup-manager and notification singletons. Every
 * activity-time update is then moved onto the UI thread.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.ContextNotificationHelper;
import com.calbeza.eurotaxi.orderpopups.SingletonOrderPopupManager;
import com.calbeza.taxi838.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppConnectionWatchdog extends ConnectionWatchdog {
	private static AppConnectionWatchdog instance;
	private Context rootContext;

	private AppConnectionWatchdog(Context context) {
	    rootContext = context;
    }
	
	/**
	 * Returns the shared instance and builds it on the first call; later calls ignore the context
	 * passed in. The application context is stored, so the singleton does not keep an activity
	 * alive.
	 */
	public static AppConnectionWatchdog getInstance(Context context) {
		if(instance == null) {
			// Detach the current view-change notifier while the singleton is built
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new AppConnectionWatchdog(context.getApplicationContext());
			instance.initialize();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance;
	}
	
	private void initialize() {
		Resources res = rootContext.getResources();
		timeoutMessage = res.getString(R.string.inform_driver_connection_timed_out);
		warningTitle = res.getString(R.string.warning);
		
		popupVisibility = SingletonOrderPopupManager.getInstance(rootContext);
		notificationHelper = ContextNotificationHelper.getInstance(rootContext);
		
		context = rootContext;
	}
	
	@Override
	public void setLastActivityTime(final long recordTime) {
		// Posts the write to the UI thread with no delay, so the timestamp is stored there rather
		// than on the caller's thread.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppConnectionWatchdog.super.setLastActivityTime(recordTime);
			}
		}, 0L);
	}
}
