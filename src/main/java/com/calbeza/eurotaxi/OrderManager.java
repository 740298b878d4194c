/*
 * Keeps an in-memory set of orders, unique by orderId, and announces each addition and removal on
 * the default EventBus. Incoming NewOrderMessage objects are converted to Order here. That
 * conversion parses the arrival time string and joins the route into a single text. Changes and
 * lookups synchronize on the manager. getOrders, however, returns the live set itself, so callers
 * that iterate it must synchronize on the manager too.
 */
package com.calbeza.eurotaxi;

import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.events.orderevents.OrderAddedEvent;
import com.calbeza.eurotaxi.events.orderevents.OrderRemovedEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

public class OrderManager {
    static final String TAG = OrderManager.class.getCanonicalName();
    private HashSet<Order> orders = new HashSet<Order>();

    public synchronized HashSet<Order> getOrders() {
        return orders;
    }

    public synchronized void clear() {
        orders.clear();
    }

    /**
     * An order whose id is already present is rejected and false is returned with no event.
     * Otherwise the receive time is stamped, the order is stored, and OrderAddedEvent is posted
     * while the lock is still held.
     */
    public synchronized boolean addOrder(Order order) {
        if (findOrderById(order.orderId) == null) {
            order.receiveTime = new Date();
            orders.add(order);
            postAddedEvent(order);
            return true;
        } else
            return false;
    }


    public boolean addOrderFromMessage(NewOrderMessage message) {
        return addOrder(toOrder(message));
    }

    /**
     * Removes the stored order with the same id, which need not be the instance passed in.
     * OrderRemovedEvent is posted even when nothing matched. Returns the argument, or null for a
     * null argument.
     */
    public Order removeOrder(Order orderToRemove) {
        if (orderToRemove == null) {
            return null;
        }
        synchronized (this) {
            orders.remove(findOrderById(orderToRemove.orderId));
            postRemovedEvent(orderToRemove);
            return orderToRemove;
        }
    }

    /**
     * An unknown id yields null and no event, because removeOrder returns early on null.
     */
    public Order removeOrderById(long orderId) {
        return removeOrder(findOrderById(orderId));
    }

    /**
     * A linear scan that returns the first order with a matching id.
     */
    public synchronized Order findOrderById(long orderId) {
        for (Order o : orders) {
            if (o.orderId == orderId)
                return o;
        }
        return null;
    }

    private Order toOrder(NewOrderMessage message) {
        Order result = new Order();
        String[] extendedRoute = message.route;
        String route = joinRoute(message.route, message.comment);

        // only to parse TimeOfArrival String
        final String dateFormat = "EEE MMM dd yyyy HH:mm:ss z";
        final SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.US);
        // parsing preTime
        if (message.preOrderTime != null) {
            result.preOrderTime = message.preOrderTime;
        } else {
            result.preOrderTime = null;
        }
        // If the string fails to parse, the exception is logged and timeOfArrival stays null. It
        // does not fall back to the pre-order time, which is used only when no string was sent.
        if (message.timeOfArrival != null) {
            try {
                result.timeOfArrival = dateFormatter.parse(message.timeOfArrival);
            } catch (ParseException e) {
                Logger.logException(TAG, "Failed to parse preOrderTime. preOrderTime = " + message.preOrderTime, e);
            }
        } else {
            result.timeOfArrival = result.preOrderTime;
        }
        result.comment = message.comment;
        result.route = route;
        result.phone = message.phone;
        result.extendedRoute = extendedRoute;
        result.cost = message.cost;
        result.orderId = message.orderId;
        result.commissionAmount = message.commissionAmount;
        result.tipAmount = message.tipAmount;
        result.backgroundColor = message.backgroundColor;
        result.callSign = message.callSign;
        result.isSos = message.isSos;
        return result;
    }

    private String nullToEmpty(String string) {
        if (string == null) {
            return "";
        } else {
            return string;
        }
    }

    /**
     * Joins the route points with blank lines and appends the comment to the first point. Example:
     * ["A","B"] with comment "x" gives "A x\n\nB". A null point becomes empty text. With no route
     * at all, the comment alone is returned, which may be null.
     */
    private String joinRoute(String[] route, String comment) {
        if (route == null || route.length == 0) {
            return comment;
        }
        String result = nullToEmpty(route[0]);
        if (comment != null) {
            result += " " + comment;
        }
        for (int i = 1; i < route.length; i++) {
            result += "\n\n" + nullToEmpty(route[i]);
        }
        return result;
    }

    private void postAddedEvent(Order order) {
        EventBus.getDefault().post(new OrderAddedEvent(order));
    }

    private void postRemovedEvent(Order order) {
        EventBus.getDefault().post(new OrderRemovedEvent(order));
    }
}
