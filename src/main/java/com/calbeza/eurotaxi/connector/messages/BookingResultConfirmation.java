package com.calbeza.eurotaxi.connector.messages;

/**
 * Acknowledges a booking success or failure notification with this id, for orderId.
 */
public class BookingResultConfirmation implements JSONConvertible {
    public String type = "bookingResultConfirmation";
    public long id;
    public long orderId;

    public BookingResultConfirmation(long id, long orderId) {
        this.id = id;
        this.orderId = orderId;
    }
}
