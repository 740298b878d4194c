/*
 * Parses the keep-alive reply with Jackson into its id and an optional tariff Option, ignoring
 * unknown fields; each call creates a new ObjectMapper.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.counter.Option;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * UDP "receiveKeepAlive": the server's answer to a keepAlive; tariff is null when unchanged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceiveKeepAliveMessage {
    @JsonProperty
    public long id;
    @JsonProperty
    public Option tariff;

    public static ReceiveKeepAliveMessage fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, ReceiveKeepAliveMessage.class);
        } catch (IOException e) {
            // Parse failures surface as IllegalArgumentException wrapping the IOException.
            throw new IllegalArgumentException(e);
        }
    }
}
