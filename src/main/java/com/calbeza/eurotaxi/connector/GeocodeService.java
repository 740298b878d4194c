/*
 * Declares the one operation a geocoder offers: an address in, GeoCodeResults out.
 */
package com.calbeza.eurotaxi.connector;

import com.calbeza.eurotaxi.model.GeoCodeResults;

public interface GeocodeService {

    public GeoCodeResults geocode(String address);

}
