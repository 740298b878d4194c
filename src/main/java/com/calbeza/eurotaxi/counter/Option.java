package com.calbeza.eurotaxi.counter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

/**
 * Tariff of an order, as the server sends it (REST body of /orders/{id}, or the tariff field of a
 * receiveKeepAlive message). Unknown JSON fields are skipped on read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Option {
    public String name;
    public String districtName;
    /**
     * Per km, before multiplier.
     */
    public BigDecimal priceForKm = BigDecimal.ZERO;
    /**
     * Per ten minutes of waiting, before multiplier.
     */
    public BigDecimal priceForWaiting = BigDecimal.ZERO;
    public BigDecimal multiplier = BigDecimal.ONE;
    public BigDecimal startPrice = BigDecimal.ZERO;
    public BigDecimal minPrice = BigDecimal.ZERO;
    /**
     * Waiting already counted for the order, in milliseconds.
     */
    public long stayTime;
    /**
     * Distance already covered for the order, in km.
     */
    public double routeLength;

    @Override
    public String toString() {
        return "Option{name=" + name + ", districtName=" + districtName + ", priceForKm=" + priceForKm
                + ", priceForWaiting=" + priceForWaiting + ", multiplier=" + multiplier + ", startPrice=" + startPrice
                + ", minPrice=" + minPrice + ", stayTime=" + stayTime + ", routeLength=" + routeLength + "}";
    }
}
