/*
 * Parses a new-order message with Jackson, adding the arrival time and the forced flag to the
 * BasicOrderMessage fields; unknown JSON fields are ignored.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * UDP "newOrderSending". timeOfArrival comes as text such as "Mon Jan 02 2017 10:15:00 GMT+0200".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewOrderMessage extends BasicOrderMessage {
    @JsonProperty
    public String timeOfArrival;
    @JsonProperty
    public boolean isForced;

    public boolean isOrderForced() {
        return isForced;
    }

    public static NewOrderMessage fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, NewOrderMessage.class);
        } catch (IOException e) {
            // Malformed or mistyped JSON becomes an unchecked IllegalArgumentException that wraps
            // the IOException, so callers need no checked handling.
            throw new IllegalArgumentException(e);
        }
    }
}
