/*
 * Renders one order as a list row: a background colour, a time label with an optional day marker,
 * one route line per address, and a price, tip or SOS badge. The view fields, labels and default
 * background are not set here; a subclass inflates the layout and fills them. setOrder must
 * therefore only be called after that has happened. formatPrice builds the currency text with an
 * enlarged number, and setOrder uses it for both the price and the tip.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.taxi838.R;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderItemView extends RelativeLayout {
    Context context;
    String tomorrowLabel;
    String counterLabel;

    TextView timeTextView;
    TextView priceTextView;
    TextView tipTextView;
    TextView sosTextView;
    LinearLayout routeContainer;
    RelativeLayout backgroundLayout;
    int defaultBackground;

    boolean compact = false;
    boolean showDateFlag = false;
    boolean showPrice = false;

    public OrderItemView(Context context, boolean compact, boolean showDateFlag, boolean showPrice) {
        super(context);
        this.context = context;
        this.compact = compact;
        this.showDateFlag = showDateFlag;
        this.showPrice = showPrice;
    }

    /**
     * Formats the amount with no decimals in the configured locale, prefixes a plus sign for tips,
     * then appends the currency name. Only the number part, including its trailing space, is
     * scaled by 1.5. Example: 12.6 as a tip becomes "+13 " plus the currency, with the first 4
     * characters enlarged.
     */
    public SpannableString formatPrice(BigDecimal priceValue, boolean forTip) {
        String price = String.format(context.getResources().getConfiguration().locale, "%.0f ", priceValue);
        if (forTip) {
            price = "+" + price;
        }
        int priceLength = price.length();
        String currency = context.getResources().getString(R.string.currency_name);
        price = price + currency;
        SpannableString orderPrice = new SpannableString(price);
        orderPrice.setSpan(new RelativeSizeSpan(1.5f), 0, priceLength, 0);
        return orderPrice;
    }

    public void setOrder(Order order) {

        if (order.backgroundColor != null) {
            // Color.parseColor throws IllegalArgumentException if the colour string is not
            // recognised.
            backgroundLayout.setBackgroundColor(Color.parseColor(order.backgroundColor));
        } else {
            backgroundLayout.setBackgroundColor(defaultBackground);
        }
        if (order.timeOfArrival != null || order.preOrderTime != null) {
            // When both times are set, the arrival time wins over the pre-order time.
            Date shownTime = order.preOrderTime;
            if (order.timeOfArrival != null) {
                shownTime = order.timeOfArrival;
            }
            final String format = "HH:mm";
            final SimpleDateFormat timeFormat = new SimpleDateFormat(format);
            String orderTime = timeFormat.format(shownTime);
            // The length of the HH:mm part is saved so the later span shrinks only the appended
            // day marker. With no marker the span range is empty.
            int orderTimeLength = orderTime.length();
            if (showDateFlag) {
                final String dateFormat = "dd:MM:yy";
                final SimpleDateFormat dayFormat = new SimpleDateFormat(dateFormat);
                Date date = new Date();
                String todayDate = dayFormat.format(date);
                // Tomorrow is taken as exactly 24 hours after now. The int product 86,400,000 fits
                // without overflow.
                String tomorrowDate = dayFormat.format(new Date(date.getTime() + 1 * 24 * 60 * 60 * 1000));
                String shownDay = dayFormat.format(shownTime);
                // An order for today shows only its time. An order for tomorrow adds the tomorrow
                // label on a second line, and any other day adds its dd:MM:yy date there.
                if (!todayDate.equals(shownDay)) {
                    if (shownDay.equals(tomorrowDate)) {
                        orderTime += "\r\n" + tomorrowLabel;
                    } else {
                        orderTime += "\r\n" + shownDay;
                    }
                }
            }
            SpannableString timeText = new SpannableString(orderTime);
            // The day marker is drawn at 65% of the base size.
            timeText.setSpan(new RelativeSizeSpan(0.65f), orderTimeLength, orderTime.length(), 0);
            timeTextView.setText(timeText);
            timeTextView.setVisibility(View.VISIBLE);
        } else {
            timeTextView.setText("");
            timeTextView.setVisibility(View.INVISIBLE);
        }
        timeTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", this.context));

        //set and prepare adresses for view
        routeContainer.removeAllViews();
        // The container was just cleared because the adapter reuses this view for other orders. A
        // null route leaves the container empty.
        if (order.extendedRoute != null) {
            for (int i = 0; i < order.extendedRoute.length; i++) {
                RouteItemView line = RouteItemViewFactory.create(context, compact);
                // The comment is appended only to the first point, and the second argument marks
                // that first point.
                if (i == 0 && order.comment != null) {
                    line.setPoint(order.extendedRoute[i] + " " + order.comment, i == 0);
                } else {
                    line.setPoint(order.extendedRoute[i], i == 0);
                }
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels. The first line gets 12 px above and below, and each
                // later line gets 12 px below only.
                if (i == 0) {
                    llp.setMargins(0, 12, 0, 12);
                } else {
                    llp.setMargins(0, 0, 0, 12);
                }
                routeContainer.addView(line, llp);
            }
        }

        // set and prepare price for view
        if (order.cost != null) {
            // With a known cost, any tip is folded into the price: a cost of 100 and a tip of 20
            // shows 120, and the tip field stays hidden.
            tipTextView.setVisibility(GONE);
            if (order.tipAmount != null) {
                // price = order.cost + order.tip
                priceTextView.setText(formatPrice(order.cost.add(order.tipAmount), false));
            } else {
                // order.cost
                priceTextView.setText(formatPrice(order.cost, false));
            }
            priceTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", this.context));

        } else {
            // Without a cost, the price field shows the counter label. A tip, if present, is shown
            // separately with a plus sign.
            if (order.tipAmount == null) {
                tipTextView.setVisibility(GONE);
            } else {
                // only the tip
                tipTextView.setText(formatPrice(order.tipAmount, true));
                tipTextView.setVisibility(VISIBLE);
                tipTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", this.context));
            }
            priceTextView.setText(counterLabel);
            priceTextView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", this.context));
        }
        if (!showPrice) {
            priceTextView.setVisibility(GONE);
        } else {
            priceTextView.setVisibility(VISIBLE);
        }
        // An SOS order hides the price whatever showPrice says, and shows the SOS text with the
        // call sign on a second line. Otherwise price visibility follows showPrice.
        if (order.isSos) {
            sosTextView.setText(context.getString(R.string.sos) + "\n" + order.callSign);
            sosTextView.setVisibility(VISIBLE);
            priceTextView.setVisibility(GONE);
        }
        else {
            sosTextView.setVisibility(GONE);
            priceTextView.setVisibility(showPrice ? VISIBLE : GONE);
        }
    }
}
