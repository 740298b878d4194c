/*
 * Tracks the device position through LocationManager. startUpdates registers a listener that
 * writes each fix into lastPoint and its arrival time into lastFixTime, and getCurrentPoint and
 * getRecentLocation read that shared state. Each method needs fine-location permission, and its
 * dependency fields must be set first, as the Android subclass does.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calbeza.eurotaxi.AppConfig;
import com.calbeza.eurotaxi.PermissionChecker;
import com.calbeza.eurotaxi.Preferences;

import java.util.List;

public class LocationTracker {
    AppConfig appConfig;
    Context context;
    PermissionChecker permissionChecker;
    LocationManager locationManager;
    Preferences config;
    GeographicalPoint3D lastPoint;
    LocationListener listener;
    long lastFixTime;
    private static final String TAG = LocationTracker.class.getCanonicalName();

    public LocationTracker() {
    }

    /**
     * Returns null unless the GPS last-known fix passes both checks. Before any update lastFixTime
     * is 0, so the result is null.
     */
    public Location getRecentLocation() {
        Location lastLocation = null;
        if (hasLocationPermission()) {
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // accept the GPS fix only if it is accurate enough and an update arrived within the last 10 seconds
            if (gpsLocation != null && !(gpsLocation.getAccuracy() > config.getMaximumGoodAccuracy()) && lastFixTime >= System.currentTimeMillis() - 10000) {
                lastLocation = gpsLocation;
            }
        }
        return lastLocation;
    }

    public GeographicalPoint3D getCurrentPoint() {
        if (!hasLocationPermission()) {
            return null;
        }
        // Falls back to the first enabled provider that has a last-known fix and caches it. If
        // none is found, lastPoint stays null and the search repeats on the next call.
        if (lastPoint == null) {
            for (String provider : locationManager.getProviders(true)) {
                Location lastLocation = locationManager.getLastKnownLocation(provider);
                lastPoint = toPoint(lastLocation);
                if (lastPoint != null) {
                    return lastPoint;
                }
            }
        }
        return lastPoint;
    }

    /**
     * Does nothing until startUpdates has created a listener.
     */
    public void stopUpdates() {
        if (hasLocationPermission() && listener != null) {
            locationManager.removeUpdates(listener);
        }
    }

    public void startUpdates() {
        if (!hasLocationPermission()) {
            return;
        }
        // This listener is the only writer of lastFixTime.
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastFixTime = System.currentTimeMillis();
                lastPoint = toPoint(location);
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {}

            @Override
            public void onProviderEnabled(String s) {}

            @Override
            public void onProviderDisabled(String s) {}
        };
        // getProviders(false) also lists disabled providers; zero time and distance ask for every
        // update.
        List<String> providers = locationManager.getProviders(false);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 0, 0, listener);
        }
        // Seeds lastPoint from the network provider's last-known fix; a null fix clears any
        // earlier point.
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        lastPoint = toPoint(lastLocation);
    }

    /**
     * The time is the conversion moment in whole seconds, not the fix's own time.
     */
    private GeographicalPoint3D toPoint(Location location) {
        return location == null ? null : new GeographicalPoint3D(location.getLongitude(),
                location.getLatitude(),
                location.getAltitude(),
                location.getAccuracy(),
                System.currentTimeMillis() / 1000);
    }

    /**
     * Only fine location counts; without it every other method returns early.
     */
    boolean hasLocationPermission() {
        return permissionChecker.hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
