package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One row of GET /orders/dayHistory/{date}: an order or charge of that day; time is shown as sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Spending {
    @JsonProperty
    public String time;
    @JsonProperty
    public String comment;
    @JsonProperty
    public double sum;
    @JsonProperty
    public double profit;
}
