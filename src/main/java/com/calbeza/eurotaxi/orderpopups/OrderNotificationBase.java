/*
 * Base popup view that shows one incoming order and handles the driver's answer to it. showOrder
 * fills the route rows, pre-order time, price, tip and commission, and shows one of two booking
 * blocks. The view fields, labels, color, connection and popup manager must be set by a subclass
 * before it runs. The click handlers either open the time chooser and dismiss every popup, or book
 * the order on the server and report the result to the popup manager.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.PreOrderOption;
import com.calbeza.eurotaxi.TaxiRelativeLayout;
import com.calbeza.eurotaxi.TimeChooserActivity_;
import com.calbeza.eurotaxi.connector.ServerConnection;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.utils.FontLoader;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OrderNotificationBase
		extends RelativeLayout
{
	@SuppressLint("SimpleDateFormat")
	public final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	@SuppressLint("SimpleDateFormat")
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd:MM:yy");
	LinearLayout routeContainer;
	TextView ordersLeftView;
	TextView bigTimeView;
	TextView bigPriceView;
	TextView preOrderTimeView;
	TextView tipValueText;
	TextView tipNameText;
	TextView commissionValueText;
	TextView commissionNameText;
	TaxiRelativeLayout orderBookingLayout;
	TaxiRelativeLayout preorderBookingLayout;
	ProgressBar progressBar;

	String moreAddressesLabel;
	String ordersInAirLabel;
	String tomorrowLabel;
	String counterLabel;
	String currencyName;

	int highlightColor;

	ServerConnection orderConnector;
	OrderPopupManager popupManager;
	/**
	 * Order currently on screen; the click handlers read it, so showOrder must have run before any
	 * click.
	 */
	private NewOrderMessage currentOrder;

	public OrderNotificationBase (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showOrder (NewOrderMessage order, int ordersLeft) {
		currentOrder = order;

		routeContainer.removeAllViews();


		String[] parsedRoute = buildRouteLines(currentOrder.route, currentOrder.comment);


		for (int i = 0; i < parsedRoute.length; i++) {
			RoutePointView pointView = InflatedRoutePointView.create(getContext());

			// The first row carries the first route entry plus the comment, so it may wrap to five
			// lines.
			if (i == 0) {
				pointView.pointText.setMaxLines(5);
			}

			pointView.setPointText(parsedRoute[i]);
			routeContainer.addView(pointView);
		}

		final Typeface scadaRegular =
				FontLoader.getTypeface("fonts/Scada-Regular.ttf", getContext());

		updateOrdersLeft(ordersLeft);

		ordersLeftView.setTypeface(scadaRegular);

		if (currentOrder.preOrderTime != null) {
			preOrderTimeView.setTypeface(scadaRegular);
			preOrderTimeView.setVisibility(View.VISIBLE);
			bigTimeView.setVisibility(View.VISIBLE);
			bigTimeView.setBackgroundColor(highlightColor);

			Date currentTime = new Date();
			Date preOrderTime = currentOrder.preOrderTime;
			String preTime = timeFormat.format(preOrderTime);
			// Marks where the HH:mm part ends so only the appended day suffix is shrunk; e.g.
			// "14:30" gives 5, so everything from index 5 on, the line break and day, is drawn at
			// 65 percent size.
			int separatorPosition = preTime.length();

			String today = dateFormat.format(currentTime);
			// Tomorrow is now plus 24 hours, compared as dd:MM:yy text: a time on today's date
			// gets no suffix, one on the next date gets the tomorrow label, and any other date
			// gets its dd:MM:yy text.
			String tomorrow = dateFormat.format(new Date(currentTime.getTime() + 24 * 60 * 60 * 1000));
			String day = dateFormat.format(preOrderTime);

			if (!today.equals(day)) {
				if (day.equals(tomorrow)) {
					preTime += "\r\n" + tomorrowLabel;
				} else {
					preTime += "\r\n" + day;
				}
			}

			SpannableString sBigTimeView = new SpannableString(preTime);
			sBigTimeView.setSpan(new RelativeSizeSpan(0.65f), separatorPosition, preTime.length(), 0);
			bigTimeView.setText(sBigTimeView);
			bigTimeView.setTypeface(scadaRegular);
		} else {
			preOrderTimeView.setVisibility(View.GONE);
			bigTimeView.setVisibility(View.GONE);
		}

		bigPriceView.setBackgroundColor(highlightColor);
		Locale locale = getContext().getResources().getConfiguration().locale;
		// With a cost, the number is rounded to whole units and enlarged 1.5 times, e.g. 12.6
		// becomes "13 " followed by the currency name at normal size; a null cost shows the
		// counter label instead.
		if (currentOrder.cost != null) {
			String preCurrency = String.format(locale, "%.0f ", currentOrder.cost);
			int separatorPosition = preCurrency.length();
			String priceText = preCurrency + currencyName;
			SpannableString sPriceText = new SpannableString(priceText);
			sPriceText.setSpan(new RelativeSizeSpan(1.5f), 0, separatorPosition, 0);
			bigPriceView.setText(sPriceText);
			bigPriceView.setTypeface(scadaRegular);
		} else {
			bigPriceView.setText(counterLabel);
			bigPriceView.setTypeface(scadaRegular);
		}

		showTipAndCommission(currentOrder, locale);

		orderBookingLayout.setBackgroundColor(highlightColor);
		preorderBookingLayout.setBackgroundColor(highlightColor);

		// Exactly one booking block is visible: the plain one for immediate orders, the pre-order
		// one when a pre-order time exists.
		if (currentOrder.preOrderTime == null) {
			orderBookingLayout.setVisibility(VISIBLE);
			orderBookingLayout.setEnabled(true);
			preorderBookingLayout.setVisibility(GONE);
		} else {
			preorderBookingLayout.setVisibility(VISIBLE);
			preorderBookingLayout.setEnabled(true);
			orderBookingLayout.setVisibility(GONE);
		}
	}

	public void updateOrdersLeft (int ordersLeft) {
		// The shown count excludes the order on screen, so a total of 3 reads as the label
		// followed by 2.
		ordersLeftView.setText(ordersInAirLabel + " " + (ordersLeft - 1));
	}


	void onPreOrderClicked () {
		openPreOrderChooser(currentOrder.orderId);
		popupManager.dismissAll();
	}

	void onOrderBookingClicked () {
		progressBar.setVisibility(VISIBLE);
		acceptOrder(currentOrder);
	}

	void onLessThan10MinutesClicked () {
		openTimeChooser(currentOrder.orderId, PreOrderOption.LESS_THEN_10_MINUTES);
		popupManager.dismissAll();
	}

	void acceptOrder (NewOrderMessage order) {
		DummyResponse response = orderConnector.serverApi.bookOrder(order.orderId);
		onBookingResponse(response, order.orderId);
	}

	/**
	 * A non-null response counts as a successful booking, which removes the order from the order
	 * manager and cancels its system notification; the popup is removed either way and the next
	 * queued order is shown.
	 */
	public void onBookingResponse (DummyResponse response, long orderId) {
		progressBar.setVisibility(GONE);
		if (response != null) {
			popupManager.cancelOrderNotification(orderId);
		}
		popupManager.removePopup(orderId, true);
	}

	private void openTimeChooser (long orderId, PreOrderOption preOrderOption) {
		TimeChooserActivity_.intent(getContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).orderId(orderId).preOrderOption(preOrderOption).start();
	}

	private void openPreOrderChooser (long orderId) {
		TimeChooserActivity_.intent(getContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).orderId(orderId).preOrderOption(PreOrderOption.BOOK_PREORDER).start();
	}


	private String[] buildRouteLines (String[] route, String comment) {
		// Works on a copy so appending the comment leaves the order's own route array unchanged;
		// route must hold at least one entry.
		String[] parsedRoute = route.clone();

		if (comment != null && comment.length() != 0) {
			parsedRoute[0] += ", " + comment;
		}
		// Routes longer than three points collapse to first, a count line and last; e.g. five
		// points give the first, the label followed by 3, and the fifth.
		if (parsedRoute.length > 3) {
			parsedRoute = new String[]{
					parsedRoute[0],
					moreAddressesLabel + (route.length - 2),
					parsedRoute[route.length - 1]
			};
		}
		return parsedRoute;
	}

	private void showTipAndCommission (NewOrderMessage currentOrder, Locale locale) {
		showAmount(currentOrder.tipAmount, locale, tipValueText, tipNameText, "+");
		showAmount(currentOrder.commissionAmount, locale, commissionValueText, commissionNameText, "-");
	}

	private void showAmount (BigDecimal amount, Locale locale, TextView amountValueText, TextView amountNameText, String sign) {
		if (amount != null) {
			amountValueText.setVisibility(View.VISIBLE);
			amountNameText.setVisibility(View.VISIBLE);
			// Two decimals after the sign, e.g. a tip of 2.5 shows "+2.50 "; a null amount hides
			// both the value and its name.
			amountValueText.setText(sign + String.format(locale, "%.02f ", amount));
		} else {
			amountValueText.setVisibility(View.GONE);
			amountNameText.setVisibility(View.GONE);
		}
	}

}
