package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of POST /orders: the id of the taximeter order the server created.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateOrderResponse {
    @JsonProperty
    public long id;
}
