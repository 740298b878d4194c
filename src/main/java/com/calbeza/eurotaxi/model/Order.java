/*
 * Order model built from server order messages, sorted for display and passed between Android
 * components. fromMessage copies the message fields, joins the route, picks the arrival time and
 * maps the text status to an OrderStatus. Parcelling writes the whole order as one JSON string
 * with Jackson, and CREATOR reads it back the same way. compareTo puts SOS orders first and then
 * sorts by arrival time. Equality and hashing use only orderId.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calbeza.eurotaxi.AppPreferences;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxi838.R;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Order implements Parcelable, Comparable<Order> {

    public static final String TAG = Order.class.getCanonicalName();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Reads the single JSON string that writeToParcel wrote. A parse failure is logged and
     * rethrown unchecked.
     */
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel parcel) {
            try {
                String orderJson = parcel.readString();
                return OBJECT_MAPPER.readValue(orderJson, Order.class);
            } catch (IOException e) {
                Logger.error(TAG, "Cannot create order from parcelable", e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public Order[] newArray(int i) {
            return new Order[i];
        }
    };
    public String callSign;
    public String route;
    public BigDecimal cost;
    public Date onPlaceTime;
    public Date receiveTime;
    public String comment;
    public long orderId;
    public Date bookingTime;
    public BigDecimal tipAmount;
    public BigDecimal commissionAmount;
    public OrderStatus status;
    public String[] tags;
    public boolean isSos;
    public String backgroundColor;
    public Date timeOfArrival;
    public String[] extendedRoute;
    public String phone;
    public Date preOrderTime;

    public static Order fromMessage(BasicOrderMessage message, Context context) {
        Order order = new Order();
        order.backgroundColor = message.backgroundColor;
        Resources res = context.getResources();
        order.extendedRoute = message.route;
        if (order.extendedRoute != null) {
            // Route stops are separated by blank lines. With no route, the localized no-data text
            // is used.
            order.route = TextUtils.join("\n\n", order.extendedRoute);
        } else {
            order.route = res.getString(R.string.no_data);
        }
        order.cost = message.cost;
        order.comment = message.comment;
        order.orderId = message.orderId;
        order.tipAmount = message.tipAmount;
        order.commissionAmount = message.commissionAmount;
        order.callSign = message.callSign;
        order.isSos = message.isSos;
        order.tags = message.tags;
        try {
            order.phone = message.phone;
        }catch (Exception e){
            Logger.warn(TAG, "Unknown phone", e );
            order.phone = res.getString(R.string.unknown_phone);
        }
        order.preOrderTime = message.preOrderTime;
        // A pre-order's time takes the place of the message's arrival time.
        if (message.preOrderTime == null)
            order.timeOfArrival = message.arrivalTime;
        else if (message.preOrderTime != null) {
            order.timeOfArrival = message.preOrderTime;
        }
        order.onPlaceTime = message.onPlaceTime;
        order.bookingTime = message.bookingTime;
        // message.status must be non-null. An unmatched status leaves order.status null.
        if (message.status.equals("accepted"))
            order.status = OrderStatus.CONFIRMED;
        else if (message.status.equals("arrived"))
            order.status = OrderStatus.ARRIVED;
        else if (message.status.equals("landed")) {
            // A landed order with no cost (null or zero) shows the counter if that setting is on.
            // A landed order with a cost is always LANDED.
            if (order.cost == null || order.cost.floatValue() == 0)
                if (AppPreferences.getInstance(context).isShowCounterEnabled())
                    order.status = OrderStatus.COUNTER_ON;
                else
                    order.status = OrderStatus.LANDED;
            else
                order.status = OrderStatus.LANDED;
        }
        return order;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        try {
            parcel.writeString(OBJECT_MAPPER.writeValueAsString(this));
        } catch (IOException e) {
            Logger.error(TAG, "Cannot create parcelable from order", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public int compareTo(Order compared) {
        // sos is always higher in list
        if (isSos && !compared.isSos) return -1;
        if (!isSos && compared.isSos) return 1;
        // A null arrival time sorts before any set one, and two nulls compare equal; set times
        // sort earliest first.
        if (timeOfArrival == null) {
            return compared.timeOfArrival == null ? 0 : -1;
        } else {
            return compared.timeOfArrival == null ? 1 : timeOfArrival.compareTo(compared.timeOfArrival);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        // Two orders with the same id are equal whatever their other fields.
        return orderId == order.orderId;

    }

    @Override
    public int hashCode() {
        // Folds the upper and lower 32 bits of the id together, the same value Long.hashCode
        // gives.
        return (int) (orderId ^ (orderId >>> 32));
    }

    public static class Comparators {
        public static Comparator<Order> RECEIVE_TIME_ASC = new Comparator<Order>() {
            @Override
            public int compare(Order order, Order order2) {
                // Both receiveTime values must be set; fromMessage never sets them.
                return order.receiveTime.compareTo(order2.receiveTime);
            }
        };

        public static Comparator<Order> RECEIVE_TIME_DESC = new Comparator<Order>() {
            @Override
            public int compare(Order order, Order order2) {
                return order2.receiveTime.compareTo(order.receiveTime);
            }
        };
    }
}
