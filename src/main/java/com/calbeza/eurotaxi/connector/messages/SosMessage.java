package com.calbeza.eurotaxi.connector.messages;

/**
 * JSON body of POST /orders/createSos; both coordinates are null when the position is unknown.
 */
public class SosMessage {
    public Double longitude;
    public Double latitude;

    public SosMessage(Double longitude, Double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
