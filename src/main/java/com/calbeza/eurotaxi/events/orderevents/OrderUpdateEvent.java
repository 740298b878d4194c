package com.calbeza.eurotaxi.events.orderevents;

import com.calbeza.eurotaxi.model.Order;

/**
 * Posted on the EventBus when an order is updated.
 */
public class OrderUpdateEvent {
    public final Order order;

    public OrderUpdateEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
