/*
 * Keeps one process-wide popup manager built from the application context, filling in the window
 * manager, notification manager, order manager and context the base class leaves unset. It also
 * adds UI-thread checks to layout updates and notification cancelling.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.app.NotificationManager;
import android.content.Context;
import android.view.WindowManager;

import com.calbeza.eurotaxi.AppOrderManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingletonOrderPopupManager
		extends OrderPopupManager
{

	private Context appContext;
	private static SingletonOrderPopupManager instance;

	private SingletonOrderPopupManager (Context appContext) {
		this.appContext = appContext;
	}

	public static SingletonOrderPopupManager getInstance (Context context) {
		if (instance == null) {
			// The notifier is cleared while the manager is built and the previous one restored, so
			// nothing built here joins a view's notifier scope.
			OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(null);
			// Using the application context keeps the singleton from holding on to the calling
			// view or activity.
			instance = new SingletonOrderPopupManager(context.getApplicationContext());
			instance.initManager();
			OnViewChangedNotifier.replaceNotifier(previousScope);
		}
		return instance;
	}

	private void initManager () {
		windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		orderManager = AppOrderManager.getInstance(appContext);
		context = appContext;
	}

	@Override
	public void updateViewLayouts () {
		BackgroundExecutor.checkUiThread();
		super.updateViewLayouts();
	}

	@Override
	public void cancelOrderNotification (long orderId) {
		BackgroundExecutor.checkUiThread();
		super.cancelOrderNotification(orderId);
	}

}
