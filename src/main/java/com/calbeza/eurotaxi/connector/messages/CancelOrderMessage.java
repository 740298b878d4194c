package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.model.CancelReason;

/**
 * JSON body of POST /orders/{id}/cancel; the reason goes as the enum name, e.g. "POLICE".
 */
public class CancelOrderMessage {
    public CancelReason reason;

    public CancelOrderMessage(CancelReason reason) {
        this.reason = reason;
    }
}
