package com.calbeza.eurotaxi.connector.messages;

/**
 * Acknowledges the received message with this id.
 */
public class UpdateOrderConfirmation implements JSONConvertible {
    public String type = "orderUpdateConfirmation";
    public long id;

    public UpdateOrderConfirmation(long id) {
        this.id = id;
    }
}
