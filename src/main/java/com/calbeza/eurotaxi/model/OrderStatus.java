package com.calbeza.eurotaxi.model;

/**
 * fromMessage produces only CONFIRMED, ARRIVED, LANDED and COUNTER_ON.
 */
public enum OrderStatus {
    NO_ORDER,
    ACCEPTED,
    ACCEPTED_FOR_PREORDERS,
    CONFIRMED,
    ARRIVED,
    LANDED,
    INTENDED_TO_CANCEL,
    UNCHANGED_STATUS,
    CUSTOM_TIME_CHOOSING,
    COUNTER_ON,
    COUNTER_OFF,
    COUNTER_ORDER_FINISHED
}
