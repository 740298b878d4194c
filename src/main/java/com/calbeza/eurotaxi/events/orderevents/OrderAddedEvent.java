package com.calbeza.eurotaxi.events.orderevents;

import com.calbeza.eurotaxi.model.Order;

/**
 * Posted on the EventBus when an order is added.
 */
public class OrderAddedEvent {
    public final Order order;

    public OrderAddedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
