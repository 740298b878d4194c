/*
 * Parses a message that names its own id and the order to remove. Both ids default to 0 when
 * absent from the JSON, because they are primitive longs.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * UDP "orderRemoval" (also built from "bookingFailedNotification").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoveOrderMessage {
    @JsonProperty
    public long id;
    @JsonProperty
    public long orderId;

    public static RemoveOrderMessage fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, RemoveOrderMessage.class);
        } catch (IOException e) {
            // Bad JSON becomes an IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
