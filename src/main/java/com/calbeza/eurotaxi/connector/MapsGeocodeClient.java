/*
 * Geocodes a free-text address with a GET to the public Google Maps geocoding JSON endpoint and
 * returns the reply mapped onto GeoCodeResults. The constructor sets the template's converters
 * once. Each geocode call then builds its own headers and variables, so calls share only the
 * template.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.model.GeoCodeResults;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class MapsGeocodeClient implements GeocodeService {

    private RestTemplate restTemplate = new RestTemplate();
    private String baseUrl = "http://maps.google.com/maps/api";

    public MapsGeocodeClient(Context context) {
        // Replacing the default converters with Jackson alone means every response is read as JSON
        // into the requested type.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
    }

    @Override
    public GeoCodeResults geocode(String address) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Collections.singletonList(MediaType.parseMediaType("application/json")));

        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

        Map<String, String> uriVariables = new HashMap<String, String>();
        // Passing the address as a template variable lets RestTemplate URL-encode it, so spaces or
        // commas stay inside the query value.
        uriVariables.put("address", address);

        // Exceptions from exchange are not caught here, unlike in TaxiApiClient, so they reach the
        // caller.
        return restTemplate.exchange(baseUrl.concat("/geocode/json?address={address}&sensor=true"), HttpMethod.GET, requestEntity, GeoCodeResults.class, uriVariables).getBody();
    }
}
