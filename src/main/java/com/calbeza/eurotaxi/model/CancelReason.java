package com.calbeza.eurotaxi.model;

/**
 * Why the driver cancels an order; sent to the server by name in the cancel message.
 */
public enum CancelReason {
    BREAKDOWN,
    OTHER,
    POLICE,
    CLIENT_REFUSED
}
