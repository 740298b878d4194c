/*
 * Booking request for order id with an optional delivery time.
 */
package com.calbeza.eurotaxi.connector.messages;

public class BookOrderMessage implements JSONConvertible {
    /**
     * Shared by all instances, it counts constructions.
     */
    public static int messageId = 0;
    public String type = "orderBooking";
    public Integer deliveryTime;
    public long id;
    public BookOrderMessage(long id, Integer deliveryTime) {
        this.deliveryTime = deliveryTime;
        this.id = id;
        messageId++;
    }
}
