/*
 * Watches for a stalled server link. startChecking runs a Timer every minute that compares the
 * current time with the last recorded activity. After more than ten idle minutes it either calls
 * the registered listeners, when the app is in front, or posts a notification that opens
 * MainActivity_ with a timeout action. Callers keep the watchdog quiet by calling
 * setLastActivityTime, and stopChecking cancels the timer.
 */
package com.calbeza.eurotaxi.connector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionWatchdog {
	protected final static String TAG = ConnectionWatchdog.class
			.getCanonicalName();

	Context context;
	String timeoutMessage;
	String warningTitle;
	OrderPopupManager popupVisibility;
	NotificationHelper notificationHelper;

	private ArrayList<ConnectionTimeoutListener> listeners = new ArrayList<ConnectionTimeoutListener>();
	private long lastActivityTime;
	public Timer timer;

	public interface ConnectionTimeoutListener {
		void onConnectionTimedOut();
	}

	public void addListener(ConnectionTimeoutListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(ConnectionTimeoutListener listener) {
		listeners.remove(listener);
	}

	public void setLastActivityTime(long recordTime) {
		lastActivityTime = recordTime;
	}

	public void startChecking() {
		Logger.debug(TAG, "startChecking, timer=" + timer);
		if (timer == null) {
			// Resets the clock so the first check, which runs immediately, does not fire on a
			// stale timestamp.
			lastActivityTime = new Date().getTime();
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Date now = new Date();
					long idleTime = now.getTime() - lastActivityTime;
					// The threshold is 600000 ms. With activity last recorded 11 minutes ago, idle
					// is 660000 and the timeout path runs.
					if (idleTime > 10 * 60 * 1000) {
						Logger.warn(TAG, "Detected problem with connection, "
								+ ("isAppVisible="
										+ popupVisibility.appInFront));
						if (popupVisibility.appInFront) {
							// Listeners are called on the Timer's thread, not the UI thread.
							for (ConnectionTimeoutListener listener : listeners) {
								listener.onConnectionTimedOut();
							}
							// Checking stops only in this branch. In the background branch the
							// timer keeps running and showOrderNotification is called again on
							// each later tick until activity is recorded.
							stopChecking();
						} else {
							Intent intent = new Intent(context,
									MainActivity_.class);
							intent.setAction("CONNECTION_TIMED_OUT");
							PendingIntent notifyIntent = PendingIntent
									.getActivity(context, 0, intent,
											PendingIntent.FLAG_UPDATE_CURRENT);
							notificationHelper.showOrderNotification(context,
									warningTitle, R.drawable.no_connection_icon,
									timeoutMessage, notifyIntent, 0);
						}
					}
				}
			}, 0, 60000L);
		}
	}

	public void stopChecking() {
		Logger.debug(TAG, "stopChecking, timer=" + timer);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
