package com.calbeza.eurotaxi.connector.messages;

/**
 * Acknowledges the received message with this id.
 */
public class RemoveOrderConfirmation implements JSONConvertible {
    public String type = "orderRemovalConfirmation";
    public long id;

    public RemoveOrderConfirmation(long id) {
        this.id = id;
    }
}
