/*
 * Wraps the event strings that DriverInfoMessage carries in its analyticsData field.
 */
package com.calbeza.eurotaxi.connector.messages;

public class AnalyticsData {
    public String[] events;

    public AnalyticsData(String[] events) {
        this.events = events;
    }
}
