package com.calbeza.eurotaxi.connector.messages;

/**
 * JSON body of POST /orders/{id}/finishTrip: distance driven and the cost charged.
 */
public class TripFinishingMessage {
    public double distance;
    public double cost;

    public TripFinishingMessage(double distance, double cost) {
        this.distance = distance;
        this.cost = cost;
    }
}
