package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One row of GET /orders/account/: totals for a month (date.day null) or for a day.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsEntry {
    @JsonProperty
    public StatisticsDate date;
    @JsonProperty
    public int ordersCount;
    @JsonProperty
    public double sum;
    @JsonProperty
    public double commission;
    @JsonProperty
    public double profit;
}
