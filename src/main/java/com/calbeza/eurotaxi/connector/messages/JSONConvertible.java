package com.calbeza.eurotaxi.connector.messages;

/**
 * Marks messages that UdpConnector.sendMessage turns into JSON (Gson, public and static fields).
 */
public interface JSONConvertible {
}
