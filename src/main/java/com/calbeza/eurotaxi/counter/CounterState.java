/*
 * Counter modes. TaxiCounter stores them by ordinal, so reordering the constants changes what
 * stored values mean.
 */
package com.calbeza.eurotaxi.counter;

public enum CounterState {
    ON,
    PARTIALLY_ON,
    OFF
}
