/*
 * Parses an order update into the BasicOrderMessage fields alone and adds none of its own; unknown
 * fields are ignored, and parse errors become IllegalArgumentException.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * UDP "orderUpdate"; status "cancelled" means the order was cancelled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateOrderMessage extends BasicOrderMessage {
    public static UpdateOrderMessage fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, UpdateOrderMessage.class);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
