/*
 * Adapts the UDP connector to Android threading. A single lazily built instance wires the base
 * class to app-wide collaborators and string resources. It then overrides the base hooks so that
 * listener callbacks, booking-status changes and toasts are posted to the UI thread, outgoing
 * confirmations are sent from background tasks, and incoming-message handlers check that they are
 * not on the UI thread. The receive thread calls the handlers, the handlers call the confirmation
 * and notify hooks, and those hooks hand their work to the two executors and return at once.
 * getInstance must be the entry point, because init fills the dependencies that every handler
 * uses.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.AppOrderManager;
import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.ContextNotificationHelper;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUdpConnector extends UdpConnector
{
	/**
	 * Holds the application context rather than the caller's context, so the long-lived singleton
	 * does not keep an Activity alive.
	 */
	private Context appContext;
	private static AppUdpConnector instance;
	
	private AppUdpConnector(Context context)
	{
		appContext = context;
	}

	/**
	 * Builds and initializes the instance on the first call only; later calls ignore their context
	 * argument and return the same object. The current view-change notifier is cleared while the
	 * instance is built and restored afterwards.
	 */
	public static AppUdpConnector getInstance(Context context)
	{
		if (instance == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance = new AppUdpConnector(context.getApplicationContext());
			instance.init();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}

		return instance;
	}
	
	/**
	 * Fills the base class's message strings and collaborators. It must run before the receive
	 * loop delivers a packet, because onUdpMessage uses keepAliveTracker and the handlers use the
	 * notifier, the order manager and the retry settings.
	 */
	private void init()
	{
		Resources r = appContext.getResources();
		unfinishedBookingMessage = r.getString(R.string.you_have_unfinished_booking);
		bookingSuccessMessage = r.getString(R.string.successful_booking);
        removeOrderMessage = r.getString(R.string.remove_order_message);
        serverInfo = AppServerConnection.getInstance(appContext);
        keepAliveTracker = AppConnectionWatchdog.getInstance(appContext);
        retryConfig = AppPreferences.getInstance(appContext);
        notifier = ContextNotificationHelper.getInstance(appContext);
        orderManager = AppOrderManager.getInstance(appContext);
		context = appContext;
	}

	// Listener notifications and toasts run on the UI thread

	@Override
	protected void notifyOrderUpdate(final String packetString) {
		// Posts the base listener dispatch to the UI thread with no delay and returns immediately,
		// so the receive thread moves on to the next packet without waiting for listeners.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyOrderUpdate(packetString);
			}
		}, 0L);
	}

	@Override
	protected void notifyKeepAlive(final String packetString) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyKeepAlive(packetString);
			}
		}, 0L);
	}

	@Override
	protected void notifyOrderRemoval(final String packetString) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyOrderRemoval(packetString);
			}
		}, 0L);
	}

	@Override
	protected void notifyNewOrder(final String packetString) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyNewOrder(packetString);
			}
		}, 0L);
	}
	
	@Override
	protected void onBookingFailed(final long orderId) {
		// The base method writes bookingStatus and may show a prompt. Because it runs later on the
		// UI thread, a waiting bookOrder sees the failure at its first poll after the post has
		// run; the field is volatile, so the write is visible across threads.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.onBookingFailed(orderId);
			}
		}, 0L);
	}

	@Override
	protected void notifyBookingSuccess(final JSONObject json, final long orderId) {
		// Listeners are called and bookingStatus is set on the UI thread, not on the receive
		// thread that parsed the packet.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyBookingSuccess(json, orderId);
			}
		}, 0L);
	}
	
	@Override
	protected void notifyActionUnavailable(final String errorMessage) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyActionUnavailable(errorMessage);
			}
		}, 0L);
	}
	
	@Override
	protected void notifyUnactiveDriver(final JSONObject json) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyUnactiveDriver(json);
			}
		}, 0L);
	}

	@Override
	protected void notifyEmptyImei(final JSONObject json) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.notifyEmptyImei(json);
			}
		}, 0L);
	}

	@Override
	void showToast(final String text) {
		// Lets bookOrder show its warning toast from whichever thread calls it.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				AppUdpConnector.super.showToast(text);
			}
		}, 0L);
	}

	// Confirmations are sent from a background thread

	@Override
	void sendNewOrderConfirmation(final long id) {
		// Sends the acknowledgement from a background task, so the calling handler continues
		// before the datagram is out. Any Throwable from the send is passed to the default
		// uncaught-exception handler instead of being lost inside the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					AppUdpConnector.super.sendNewOrderConfirmation(id);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void sendRemoveOrderConfirmation(final long id) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					AppUdpConnector.super.sendRemoveOrderConfirmation(id);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void sendBookingResultConfirmation(final long id, final long orderId) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					AppUdpConnector.super.sendBookingResultConfirmation(id, orderId);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void sendUpdateOrderConfirmation(final long id) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					AppUdpConnector.super.sendUpdateOrderConfirmation(id);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	// Incoming message handling is expected to run on a background thread

	@Override
	void onUdpMessage(String packetString) {
		// Fails if called on the UI thread; the receive thread created by startReceiving passes
		// this check.
		BackgroundExecutor.checkBgThread();
		super.onUdpMessage(packetString);
	}

	@Override
	protected void handleOrderUpdate(String packetString, JSONObject json) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleOrderUpdate(packetString, json);
	}

	@Override
	protected void handleOrderRemoval(String packetString, JSONObject json) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleOrderRemoval(packetString, json);
	}

	@Override
	protected void handleNewOrder(String packetString, JSONObject json) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleNewOrder(packetString, json);
	}

	@Override
	protected void handleBookingFailed(String packetString, JSONObject json) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleBookingFailed(packetString, json);
	}

	@Override
	protected void handleBookingSuccess(JSONObject json) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleBookingSuccess(json);
	}
	
	@Override
	protected void handleActionUnavailable(JSONObject json) throws JSONException {
		BackgroundExecutor.checkBgThread();
		super.handleActionUnavailable(json);
	}
}
