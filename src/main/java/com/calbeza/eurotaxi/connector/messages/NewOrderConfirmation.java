package com.calbeza.eurotaxi.connector.messages;

/**
 * Acknowledges the received message with this id.
 */
public class NewOrderConfirmation implements JSONConvertible {
    public String type = "newOrderConfirmation";
    public long id;

    public NewOrderConfirmation(long id) {
        this.id = id;
    }
}
