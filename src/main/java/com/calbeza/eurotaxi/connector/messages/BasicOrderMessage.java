/*
 * Data holder for one order exchanged as JSON through Jackson. Each annotated public field maps to
 * the JSON property of the same name.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Properties with no matching field are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicOrderMessage {
    @JsonProperty
    public long id;
    @JsonProperty
    public long orderId;
    @JsonProperty
    public Date arrivalTime;
    @JsonProperty
    public Date bookingTime;
    @JsonProperty
    public Date onPlaceTime;
    @JsonProperty
    public Date preOrderTime;
    @JsonProperty
    public String comment;
    @JsonProperty
    public String[] route;
    @JsonProperty
    public boolean isSos;
    @JsonProperty
    public String type;
    @JsonProperty
    public String callSign;
    @JsonProperty
    public String[] tags;
    @JsonProperty
    public String backgroundColor;
    /**
     * Money amounts are BigDecimal, while sum and gain are kept as strings.
     */
    @JsonProperty
    public BigDecimal cost;
    @JsonProperty
    public BigDecimal tipAmount;
    @JsonProperty
    public BigDecimal commissionAmount;
    @JsonProperty
    public String sum;
    @JsonProperty
    public String status;
    @JsonProperty
    public String phone;
    @JsonProperty
    public String gain;
}
