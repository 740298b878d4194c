package com.calbeza.eurotaxi.events.orderevents;

import com.calbeza.eurotaxi.model.Order;

/**
 * Posted on the EventBus when an order is removed.
 */
public class OrderRemovedEvent {
    public final Order order;

    public OrderRemovedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
