/*
 * Concrete order popup that binds the base class's fields once its layout is inflated and puts the
 * booking work on the right threads. The constructor fills labels, color, server connection and
 * popup manager while this view's notifier is in scope, registering itself as listener.
 * onFinishInflate then passes the inflated views to onViewChanged, which binds view fields and
 * click listeners. acceptOrder moves the server call to a background thread, and onBookingResponse
 * brings its result back to the UI thread before the base class touches views or the popup
 * manager.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbeza.eurotaxi.TaxiRelativeLayout;
import com.calbeza.eurotaxi.connector.AppServerConnection;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.taxi838.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderNotificationView_
		extends OrderNotificationBase
		implements OnViewChangedListener
{

	private boolean viewInitialized = false;
	private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

	public OrderNotificationView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFields();
	}

	@Override
	public void onFinishInflate ()
	{
		// The flag makes view binding run only on the first onFinishInflate.
		if (!viewInitialized) {
			viewInitialized = true;
			viewInjector.notifyViewChanged(new HasViews() {
				public View findViewById (int id) {
					return OrderNotificationView_.this.findViewById(id);
				}
			});
		}
		super.onFinishInflate();
	}

	private void initFields () {
		// The notifier swap scopes the listener registration to this view; it is restored at the
		// end so the caller's scope is unaffected.
		OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(viewInjector);

		Resources resources_ = getContext().getResources();
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		ordersInAirLabel = resources_.getString(R.string.orders_in_the_air);
		tomorrowLabel = resources_.getString(R.string.tomorrow_small);
		moreAddressesLabel = resources_.getString(R.string.more_addresses);
		counterLabel = resources_.getString(R.string.counter_small);
		currencyName = resources_.getString(R.string.currency_name);
		highlightColor = ContextCompat.getColor(getContext(), R.color.darker_white_for_popup);
		orderConnector = AppServerConnection.getInstance(getContext());
		// The popup manager is the shared singleton, so every popup view reports to the same
		// manager.
		popupManager = SingletonOrderPopupManager.getInstance(getContext());

		OnViewChangedNotifier.replaceNotifier(previousScope);
	}


	@Override
	public void onViewChanged (HasViews hasViews) {
		routeContainer = (LinearLayout) hasViews.findViewById(R.id.orderLinearLayout);
		ordersLeftView = (TextView) hasViews.findViewById(R.id.ordersLeftTextView);
		preOrderTimeView = (TextView) hasViews.findViewById(R.id.preOrderTimeTextView);
		bigTimeView = (TextView) hasViews.findViewById(R.id.bigTimeTextView);
		bigPriceView = (TextView) hasViews.findViewById(R.id.bigPriceTextView);
		orderBookingLayout = (TaxiRelativeLayout) hasViews.findViewById(R.id.orderBooking);
		preorderBookingLayout = (TaxiRelativeLayout) hasViews.findViewById(R.id.preorderBooking);
		progressBar = (ProgressBar) hasViews.findViewById(R.id.progressBar);
		tipValueText = (TextView) hasViews.findViewById(R.id.tipValueTextView);
		tipNameText = (TextView) hasViews.findViewById(R.id.tipNameTextView);
		commissionValueText = (TextView) hasViews.findViewById(R.id.commissionValueTextView);
		commissionNameText = (TextView) hasViews.findViewById(R.id.commissionNameTextView);

		View preOrderOk = hasViews.findViewById(R.id.preOrderOk);
		View orderCancel = hasViews.findViewById(R.id.orderCancel);
		View preorderCancel = hasViews.findViewById(R.id.preorderCancel);
		View lessThen10Minutes = hasViews.findViewById(R.id.lessThen10Minutes);
		// Each listener is attached only when its view exists in the inflated layout.
		if (preOrderOk != null) {
			preOrderOk.setOnClickListener(new View.OnClickListener() {

				public void onClick (View view) {
					OrderNotificationView_.this.onPreOrderClicked();
				}

			});
		}
		// orderCancel and preorderCancel are both wired to onOrderBookingClicked.
		if (orderCancel != null) {
			orderCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick (View view) {
					OrderNotificationView_.this.onOrderBookingClicked();
				}

			});
		}
		if (preorderCancel != null) {
			preorderCancel.setOnClickListener(new View.OnClickListener() {

				public void onClick (View view) {
					OrderNotificationView_.this.onOrderBookingClicked();
				}

			});
		}
		if (lessThen10Minutes != null) {
			lessThen10Minutes.setOnClickListener(new View.OnClickListener() {

				public void onClick (View view) {
					OrderNotificationView_.this.onLessThan10MinutesClicked();
				}

			});
		}
	}

	@Override
	public void onBookingResponse (final DummyResponse response, final long orderId) {
		// Posts to the UI thread with no delay, since the base handler changes view visibility and
		// the popup manager's windows and is reached from the background booking task.
		UiThreadExecutor.runTask("", new Runnable() {

			public void run () {
				OrderNotificationView_.super.onBookingResponse(response, orderId);
			}

		}, 0L);
	}

	@Override
	void acceptOrder (final NewOrderMessage message) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

			@Override
			public void execute () {
				try {
					// Runs the blocking bookOrder call off the UI thread; any throwable is handed
					// to the default uncaught exception handler instead of leaving the task.
					OrderNotificationView_.super.acceptOrder(message);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}

		});
	}

	@Override
	public void showOrder (NewOrderMessage order, int ordersInQueue) {
		// checkUiThread throws when called from another thread, as showOrder changes views
		// directly.
		BackgroundExecutor.checkUiThread();
		super.showOrder(order, ordersInQueue);
	}

}
