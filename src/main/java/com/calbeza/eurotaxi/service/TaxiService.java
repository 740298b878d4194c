/*
 * A foreground Android service that keeps the driver's order state alive and reacts to UDP
 * messages through the MessageListener callbacks. In onCreate it publishes itself as the static
 * instance, schedules a 15-second wake-up alarm that restarts it through ServiceRecreator, and
 * starts the watchdog and coordinate sender. It then restores a saved login, begins UDP receiving,
 * and shows a persistent notification. New orders go to the order manager, a notification and
 * perhaps a popup; removals and successful bookings undo all three. The current order is chosen by
 * selectCurrentOrder, and setCurrentOrder broadcasts each change on the EventBus. logout undoes
 * most of onCreate, while onDestroy removes only the listener and the receiver.
 */
package com.calbeza.eurotaxi.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.MainActivity2;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.OrderManager;
import com.calbeza.eurotaxi.AppPreferences2;
import com.calbeza.eurotaxi.Preferences;
import com.calbeza.eurotaxi.connector.BookingResult;
import com.calbeza.eurotaxi.connector.ConnectionWatchdog;
import com.calbeza.eurotaxi.connector.CoordinatesSender;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.UdpConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.counter.TaxiCounter;
import com.calbeza.eurotaxi.counter.TripTracker;
import com.calbeza.eurotaxi.events.orderevents.OrderUpdateEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

public class TaxiService extends Service implements UdpConnector.MessageListener {
	private static final String TAG = TaxiService.class.getCanonicalName();

	/**
	 * Set in onCreate, so getInstance returns null until the service has been created.
	 */
	static BackgroundService_ backgroundService;

	public OrderStatus orderStatus;
	public boolean started = true;
	Order currentOrder;
	AppPreferences2 loginStorage;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	UdpConnector connector;
	ConnectionWatchdog connectionWatchdog;
	AlarmManager alarmManager;
	public TaxiCounter orderCounter;

	String newOrderText;
	String cancellationText;
	String deletedOrderText;
	String cancelledText;
	String orderText;
	String preorderText;
	String appName;
	String currentOrderCancelledText;
	String unknownAddressesText;
	String currentOrderUpdatedText;
	String someOrderUpdatedText;

	OrderPopupManager orderPopups;
	int layoutBackgroundColor;
	public MainActivity2 keepAliveHandler;
	NotificationHelper notifier;
	TripTracker counterRecorder;
	CoordinatesSender coordinatesSender;
	OrderManager orderManager;
	ServerConnection serverConnection;
	AppConfig userSession;
	Preferences preferences;
	/**
	 * Returned by onBind, so a client bound in the same process can reach this object through
	 * getService.
	 */
	private IBinder binder = new LocalBinder();

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public MainActivity2 getKeepAliveHandler() {
        return keepAliveHandler;
    }

    //getters & setters
    public Order getCurrentOrder() {
        return currentOrder;
    }

    /**
     * An OrderUpdateEvent is posted even when order is null, as logout does. clearCurrentOrder
     * writes the field directly and posts no event.
     */
    public void setCurrentOrder(Order order) {
        currentOrder = order;
        EventBus.getDefault().post(new OrderUpdateEvent(order));
    }

    public static TaxiService getInstance() {
        return backgroundService;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG + ".lifecycle", "onStartCommand");

		// START_STICKY asks the system to recreate the service after killing it. The intent and
		// startId are not used here.
		return START_STICKY;
	}

	@Override
    public IBinder onBind(Intent intent) {
		Logger.debug(TAG +".lifecycle", "onBind");
        return binder;
    }

	@Override
	public void onCreate() {
		Logger.debug(TAG + ".lifecycle", "onCreate");

		super.onCreate();
        // The cast means only a BackgroundService_ instance can run this method. A plain
        // TaxiService would throw a ClassCastException here.
        backgroundService = (BackgroundService_)this;
		startRecreation();

		connectionWatchdog.startChecking();
		coordinatesSender.init();

		restoreLoginIfNeeded();

		startListening();
		connector.addListener(this);
        Logger.debug(TAG, "Listener added");


		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		registerReceiver(configurationReceiver, filter);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity_.class), 0);

		Notification.Builder builder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.notification_car_icon)
			.setContentTitle(appName)
			.setContentText(appName + " service  Status: online")
			.setContentIntent(contentIntent);

		if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN ) {
			// startForeground needs a non-zero id, and the same id is used on both branches.
			// getNotification is used below API 16 because Notification.Builder.build does not
			// exist there.
			startForeground(-1337, builder.getNotification()); //regular Notification
		} else {
			startForeground(-1337, builder.build()); //regular Notification
		}

		// The wake lock is created only when this preference is on. logout releases it if it was
		// created, whatever the preference says by then.
		if (preferences.isAcquireWakelockEnabled()) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.acquire();
		}
	}


	PendingIntent createRecreationIntent() {
		// The same component and request code 0 make start and stop refer to one broadcast.
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for it.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, ServiceRecreator.class), PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public void startRecreation() {
		Logger.debug(TAG, "startHandlingRecreation");
		// The first firing is due now and then about every 15000 ms, waking the device. Inexact
		// timing lets the system shift deliveries.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 15 * 1000, createRecreationIntent());
	}

	public void stopRecreation() {
		Logger.debug(TAG, "stopHandlingRecreation");
		alarmManager.cancel(createRecreationIntent());
	}

	public void restoreLoginIfNeeded() {
		final boolean isLoggedOn = loginStorage.isLoggedOn().get();
		Logger.debug(TAG, "restoreLoginIfNeeded. isLoggedOn=" + isLoggedOn);

		if (isLoggedOn) {
			final String authToken = loginStorage.getLastAuthToken().get();

			// The stored token goes to both the server connection and the UDP connector, so both
			// act as the logged-in driver after a restart without a new login.
			serverConnection.setAuthToken(authToken);
			serverConnection.applyTimeouts();
			serverConnection.notifyConnectionChanged(false);
			connector.authToken = authToken;
		}
	}

	public void logout() {
		Logger.debug(TAG, "onLogout");
		// The alarm is cancelled first, so ServiceRecreator stops restarting the service once the
		// driver has logged out. The UDP listener and the configuration receiver stay registered
		// until onDestroy.
		stopRecreation();
		connectionWatchdog.stopChecking();
		coordinatesSender.stopSending();

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		orderManager.clear();

		connector.reset();
		stopForeground(true);
		setCurrentOrder(null);
	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG + ".lifecycle", "onDestroy");

		// Undoes the two registrations from onCreate. The recreation alarm is not cancelled here,
		// so unless logout ran, the next alarm restarts the service.
		connector.removeListener(this);
		unregisterReceiver(configurationReceiver);

		super.onDestroy();
	}

	public void startListening() {
		connector.startReceiving();
	}

	public void stopListening() {
		connector.stopReceiving();
	}

	public BookingResult bookOrder(Order order, int deliveryTime) throws Exception{
		// Any exception from the connector propagates before the analytics event is logged. Only a
		// result equal to SUCCESSFULL_BOOKING counts as success and removes the order from the
		// list, popups and notifications.
		BookingResult bookingResult = connector.bookOrder(order.orderId, deliveryTime);
        boolean isSuccessfulBooking = BookingResult.SUCCESSFULL_BOOKING.equals(bookingResult);

		if (isSuccessfulBooking){
			removeOrder(order.orderId);
		}

		Answers.getInstance().logPurchase(
                new PurchaseEvent()
                        .putItemType("order")
                        .putSuccess(isSuccessfulBooking)
        );

		return bookingResult;
	}

	void showNewOrder(NewOrderMessage message){

		// Nothing is shown unless the order manager accepts the message and returns true.
		if (orderManager.addOrderFromMessage(message)){

			final Intent notificationBarIntent = new Intent(this, MainActivity_.class);
			notificationBarIntent.setAction("GO_TO_TIME_CHOOSING");
			notificationBarIntent.putExtra("orderId", message.orderId);
			// The order id, cast to int, is both the request code and the notification id, so each
			// order gets its own PendingIntent. For example, order 42 uses code 42, and
			// removeOrder(42) later cancels notification 42.
			PendingIntent contentIntent = PendingIntent.getActivity(this, (int)message.orderId, notificationBarIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			String preOrderMessage ="";
			if (message.preOrderTime!=null){
				preOrderMessage = preorderText + ": ";
			}
			// The route parts are joined with ", ", for example {"A","B"} gives "A, B". A preorder
			// adds a prefix of the preorder text followed by ": ".
			String message_content = StringUtils.arrayToDelimitedString(message.route, ", ");

			notifier.showOrderNotification(this, preOrderMessage + message_content, R.drawable.notification_bar_car_icon, newOrderText, contentIntent, (int)message.orderId);

			// For example, a forced order with forced popups enabled shows a popup even while the
			// app is in front. A normal order in that case shows none.
			boolean forcedPopupRequired = (message.isOrderForced() && preferences.isShowPopupsOnForcedOrders());
			// && binds before ||. A forced popup ignores appInFront and isPopupEnabled, while a
			// normal popup needs both.
			boolean popupRequired = !orderPopups.appInFront && preferences.isShowPopupsEnabled() || forcedPopupRequired;

			//If popup is required, load and show it
			if (popupRequired){
				Logger.debug(TAG, "Showing popup");
				orderPopups.addOrder(message);
			}
		}
	}

	/**
	 * A message is skipped if it is null or its order has no arrival time. Among the rest, the
	 * pick is replaced by any order that compares earlier or has status ARRIVED, LANDED or
	 * COUNTER_ON. So the last such in-progress order in the array usually wins, unless a later
	 * order compares earlier.
	 */
	public void selectCurrentOrder(BasicOrderMessage[] msgs){
		// choose the soonest order
		Order minOrder = null;

		for (final BasicOrderMessage msg: msgs) {
			if (msg!=null){
				final Order order = Order.fromMessage(msg, this);
				if (order.timeOfArrival != null &&
						( minOrder == null ||
                                order.compareTo(minOrder ) < 0 ||
                                OrderStatus.ARRIVED.equals(order.status) ||
                                OrderStatus.LANDED.equals(order.status) ||
                                OrderStatus.COUNTER_ON.equals(order.status)
                        )
                ){
					minOrder = order;
				}
			}
		}
		if (minOrder != null && minOrder.timeOfArrival != null){
			// The gap is negative for past arrival times, so those qualify. For example, an
			// arrival 9 minutes ahead becomes current, while one 11 minutes ahead leaves
			// currentOrder unchanged, without clearing it.
			if ((minOrder.timeOfArrival.getTime() - new Date().getTime()) <= 600000){  // 600000 mills - ten minutes.
				Logger.debug(TAG, "changeCurrentOrder");
				setCurrentOrder(minOrder);

				if (OrderStatus.COUNTER_ON.equals(minOrder.status)){
					// Only a COUNTER_ON order restarts the counter for its id when it becomes
					// current.
					orderCounter.startForOrder(minOrder.orderId);
				}
			}
		}
	}

	public void removeOrder(long orderId){
		orderManager.removeOrderById(orderId);
		orderPopups.removePopup(orderId, true);

		try{
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// Cancels the id (int)orderId, the same id that showNewOrder gave the notification. A
			// failure here is only logged at debug level, and the list and popup removals above
			// still stand.
			notificationManager.cancel((int)orderId);
		}catch (Exception e) {
			Logger.debug(TAG, "Can't delete order from notificication list. orderId = " + orderId, e);
        }
    }

	public void clearCurrentOrder(){
		// The order is dropped only while it is still in a pre-trip status: CUSTOM_TIME_CHOOSING,
		// ACCEPTED or ACCEPTED_FOR_PREORDERS. An order that has arrived or is running its counter
		// stays.
		if (currentOrder != null && (OrderStatus.CUSTOM_TIME_CHOOSING.equals(currentOrder.status) || OrderStatus.ACCEPTED.equals(currentOrder.status ) || OrderStatus.ACCEPTED_FOR_PREORDERS.equals(currentOrder.status))){
			currentOrder = null;
		}
	}

	@Override
	public void onNewOrder(NewOrderMessage msg) {
		showNewOrder(msg);
	}

	@Override
	public void onOrderRemoval(RemoveOrderMessage msg) {
		removeOrder(msg.orderId);
	}

	@Override
	public void onKeepAlive(ReceiveKeepAliveMessage msg) {
		coordinatesSender.onKeepAliveReceived(msg);
	}

	@Override
	public void onOrderUpdate(final UpdateOrderMessage updOrderMsg) {
		if (updOrderMsg.status.equals("cancelled")){
			// The red-icon notification has no content intent and uses the order id as its
			// notification id. It therefore replaces that order's new-order notification.
			notifier.showOrderNotification(this, deletedOrderText, R.drawable.notification_bar_red_car_icon, cancellationText, null, (int)updOrderMsg.orderId);

			if (currentOrder != null && currentOrder.orderId == updOrderMsg.orderId) {
				notifier.showPrompt(this, currentOrderCancelledText, false);

			} else {
				// A missing route falls back to the unknown-addresses text. Otherwise the parts
				// are joined with " - ", so {"A","B"} yields the order text, "A - B", then the
				// cancelled text.
				String route = updOrderMsg.route != null ? TextUtils.join(" - ", updOrderMsg.route) : unknownAddressesText;
				notifier.showPrompt(this, orderText + " " + route + " " + cancelledText, false);
			}
		}else {
			if (currentOrder != null && currentOrder.orderId == updOrderMsg.orderId) {
				notifier.showPrompt(this, currentOrderUpdatedText, true);
			} else {
				notifier.showPrompt(this, someOrderUpdatedText, true);
			}
		}
	}

	/**
	 * This callback and the next three take no action in this service.
	 */
	@Override
	public void onActionUnavailable(String msg) {

	}

	@Override
	public void onUnactiveDriver(String msg) {

	}

	@Override
	public void onEmptyImei(String msg) {

	}

	@Override
	public void onBookingSuccess(JSONObject jsonmsg) {

	}

    public BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The popups are laid out again for the new configuration, for example after a screen
            // rotation.
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                orderPopups.updateViewLayouts();
            }
        }
    };

	public final class LocalBinder extends Binder {
        /**
         * Returns the outer service instance itself. This works only for clients in the same
         * process.
         */
        public TaxiService getService() {
            return TaxiService.this;
        }
    }
}
