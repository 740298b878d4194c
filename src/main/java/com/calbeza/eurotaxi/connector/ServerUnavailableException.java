package com.calbeza.eurotaxi.connector;

/**
 * Thrown while the server address is not known yet, so no packet can be built.
 */
public class ServerUnavailableException extends Exception {
}
