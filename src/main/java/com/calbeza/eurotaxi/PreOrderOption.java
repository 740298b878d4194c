/*
 * Enumerates four pre-order choices; the code here gives them no values or behaviour.
 */
package com.calbeza.eurotaxi;

public enum PreOrderOption {
    LESS_THEN_5_MINUTES,
    LESS_THEN_10_MINUTES,
    CUSTOM_TIME,
    BOOK_PREORDER
}
