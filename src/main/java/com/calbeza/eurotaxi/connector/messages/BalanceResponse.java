/*
 * Reply carrying the balance as text; Jackson fills balance and skips any other JSON fields.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceResponse {
    @JsonProperty
    public String balance;
}
