/*
 * Maps a geocoder's JSON reply onto nested public fields, so a reader walks addresses, then each
 * address's geometry, then its location for lat and lng; every level skips unknown keys.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Geocoder reply: {"results":[{"geometry":{"location":{"lat":..,"lng":..}}}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoCodeResults {
    /**
     * The JSON key "results" fills this list; when the key is absent the field stays null.
     */
    @JsonProperty("results")
    public List<Address> addresses;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Address {
        @JsonProperty
        public Geometry geometry;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Geometry {
        @JsonProperty
        public Location location;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Location {
        /**
         * Primitive doubles, so a location without lat or lng reads as 0.0.
         */
        @JsonProperty
        public double lat;
        @JsonProperty
        public double lng;
    }
}
