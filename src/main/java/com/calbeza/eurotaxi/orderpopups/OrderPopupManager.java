/*
 * Shows incoming orders one at a time as system overlay windows and replays the notification sound
 * while any popup is open. addOrder queues an order and opens it at once only when nothing is
 * displayed; removePopup closes a popup, cancels the ring timer once none are left and, if asked,
 * opens the next queued order. popupViews maps order id to displayed view and pendingOrders holds
 * the queue. The window, notification and order managers and the context are left null here and
 * must be set before use.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calbeza.eurotaxi.OrderManager;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class OrderPopupManager
{
	WindowManager windowManager;

	HashMap<Long, View> popupViews = new HashMap<>();
	LinkedList<NewOrderMessage> pendingOrders = new LinkedList<>();
	private static final String logTag = OrderPopupManager.class.getCanonicalName();
	Ringtone ringtone;
	Timer ringTimer;
	OrderManager orderManager;
	public boolean appInFront;
	Context context;

	NotificationManager notificationManager;

	public OrderPopupManager () {
	}

	public void startRingtone () {
		// Each second the task stops the previous ringtone and plays the default notification
		// sound again; the timer is kept so removePopup can cancel it.
		ringTimer = new Timer();
		TimerTask ringTask = new TimerTask()
		{
			@Override
			public void run () {
				if (ringtone != null) {
					ringtone.stop();
				}
				Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				if (notificationSound != null) {
					ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notificationSound);
					if (ringtone != null) ringtone.play();
				}
			}
		};
		ringTimer.schedule(ringTask, 0, 1000);
	}

	public void addOrder (NewOrderMessage order) {
		pendingOrders.add(order);
		// Only an order arriving with no popup open is shown right away; later ones wait until
		// removePopup shows them.
		if (popupViews.size() == 0) {
			showNextOrder();
		}
		refreshOrderCounts();
	}

	private void refreshOrderCounts () {
		for (long id : popupViews.keySet()) {
			OrderNotificationBase popupView = (OrderNotificationBase) popupViews.get(id);
			// The shown count comes from orderManager, not from pendingOrders.
			popupView.updateOrdersLeft(orderManager.getOrders().size());
		}

	}

	public void updateViewLayouts () {
		for (long id : popupViews.keySet()) {
			View popupView = popupViews.get(id);
			WindowManager.LayoutParams params = createLayoutParams();
			windowManager.updateViewLayout(popupView, params);
		}
	}

	public Point getDisplaySize () {
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public WindowManager.LayoutParams createLayoutParams () {
		Point size = getDisplaySize();
		final int w = size.x;
		final int h = size.y;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				PixelFormat.TRANSLUCENT
		);
		params.gravity = Gravity.CENTER;
		// The window is inset by 5 percent of the display on each side; e.g. a 1080 by 1920
		// display gives left 54 and top 96, so a 972 by 1728 window centered on screen.
		int top = 5 * h / 100;
		int left = 5 * w / 100;
		params.width = w - 2 * left;
		params.height = h - 2 * top;

		return params;
	}

	int indexOfOrder (long orderId) {
		int index = 0;
		for (NewOrderMessage message : pendingOrders) {
			if (message.orderId == orderId) return index;
			index++;
		}
		return -1;
	}

	public void showNextOrder () {
		WindowManager.LayoutParams params = createLayoutParams();
		// Callers invoke this only with at least one queued order, so pollFirst returns a real
		// order here.
		NewOrderMessage order = pendingOrders.pollFirst();
		View popupView = createPopupView(order);
		if (popupViews.size() == 0) {
			startRingtone();
		}
		popupViews.put(order.orderId, popupView);
		windowManager.addView(popupView, params);
		// Every open popup then gets fresh layout params from the current display size.
		updateViewLayouts();
	}

	public View createPopupView (NewOrderMessage order) {
		LayoutInflater layoutInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final OrderNotificationBase popupView =
				(OrderNotificationBase) layoutInflater.inflate(R.layout.notification_window_layout, null);
		// The count passed is the order manager's current total, which updateOrdersLeft shows
		// minus one.
		popupView.showOrder(order, orderManager.getOrders().size());
		return popupView;
	}

	public void cancelOrderNotification (long orderId) {
		orderManager.removeOrderById(orderId);
		// The system notification is cancelled using the order id narrowed to int.
		notificationManager.cancel((int) orderId);
	}

	public void removePopup (long orderId, boolean showNext) {
		// The order leaves the queue whether or not it has a popup.
		int indexToRemove = indexOfOrder(orderId);
		if (indexToRemove != -1) {
			pendingOrders.remove(indexToRemove);
		}
		if (popupViews.containsKey(orderId)) {
			View popupToDismiss = popupViews.get(orderId);
			// An IllegalArgumentException from removeView, as when the view is no longer attached,
			// is only logged so the map entry is still removed.
			try {
				windowManager.removeView(popupToDismiss);
			} catch (IllegalArgumentException e) {
				Logger.log(logTag, "Popup was deleted in unexpectable way", e);
			}
			popupViews.remove(orderId);
			if (popupViews.size() == 0 && ringTimer != null) {
				ringTimer.cancel();
			}
			if (showNext && pendingOrders.size() > 0) {
				showNextOrder();
			}
		}
		refreshOrderCounts();
	}

	/**
	 * Clearing the queue first means removePopup never opens a next order; ids are copied because
	 * removePopup changes popupViews, which a loop over its key set could not survive.
	 */
	public void dismissAll () {
		ArrayList<Long> toDismiss = new ArrayList<>();
		pendingOrders.clear();
		for (long orderId : popupViews.keySet()) {
			toDismiss.add(orderId);
		}
		for (long orderId : toDismiss) {
			removePopup(orderId, false);
		}

	}
}
