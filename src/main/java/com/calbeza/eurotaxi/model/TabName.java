package com.calbeza.eurotaxi.model;

/**
 * The main screen's tabs in page order: free orders ("on air"), trip, queue, office.
 */
public enum TabName {
    AIR, TRIP, QUEUE, OFFICE
}
