/*
 * Four possible outcomes of one booking attempt, returned to the caller.
 */
package com.calbeza.eurotaxi.connector;

/**
 * Outcome of UdpConnector.bookOrder.
 */
public enum BookingResult {
    SUCCESSFULL_BOOKING,
    UNSUCCESSFULL_BOOKING,
    ACTION_UNAVAILABLE,
    LOST_CONNECTION
}
