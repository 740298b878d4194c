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
	private Context context4;

	private AppConnectionWatchdog(Context context) {
	    context4 = context;
    }
	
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
		Resources res = context4.getResources();
		timeoutMessage = res.getString(R.string.inform_driver_connection_timed_out);
		warningTitle = res.getString(R.string.warning);
		
		popupVisibility = SingletonOrderPopupManager.getInstance(context4);
		notificationHelper = ContextNotificationHelper.getInstance(context4);
		
		context = context4;
	}
	
	@Override
	public void setLastActivityTime(final long recordTime) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppConnectionWatchdog.super.setLastActivityTime(recordTime);
			}
		}, 0L);
	}
}
