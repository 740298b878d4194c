/*
 * One keep-alive report: message id, optional position, order, stay time, route length and locale.
 * type is fixed to keepAlive, and the boxed fields may be null.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.counter.GeographicalPoint3D;

public class KeepAliveMessage implements JSONConvertible {
    public final String type = "keepAlive";
    public int id;
    GeographicalPoint3D point;
    Long orderId;
    Long stayTime;
    Double routeLength;
    String locale;
    public KeepAliveMessage(int id, GeographicalPoint3D point, Long orderId, Long stayTime, Double routeLength, String locale) {
        this.id = id;
        this.point = point;
        this.orderId = orderId;
        this.stayTime = stayTime;
        this.routeLength = routeLength;
        this.locale = locale;
    }
}
