/*
 * Holds a position as longitude and latitude in degrees, plus altitude, accuracy and a time. It
 * can convert itself to Cartesian coordinates on a sphere of radius R for the trip filter, or give
 * the straight-line distance to another point. @Keep stops code shrinking from removing the class.
 */
package com.calbeza.eurotaxi.counter;

import android.location.Location;
import android.os.Parcel;
import android.support.annotation.Keep;

@Keep
public class GeographicalPoint3D {
    private static double R = 6371302;

    /**
     * Reads three doubles in the order longitude, latitude, altitude; accuracy and time stay 0.
     */
    public GeographicalPoint3D(Parcel in) {
        double[] d = new double[3];
        in.readDoubleArray(d);
        longitude = d[0];
        latitude = d[1];
        altitude = d[2];
    }

    public GeographicalPoint3D(double longitude, double latitude, double altitude, double accuracy, long timestamp) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.time = timestamp;
    }

    /**
     * Keeps the fix's own time in milliseconds, whereas LocationTracker.toPoint stores conversion
     * seconds.
     */
    public GeographicalPoint3D(Location location) {
        this.longitude = location.getLongitude();
        this.latitude = location.getLatitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
    }

    public double longitude;
    public double latitude;
    public double altitude;
    public double accuracy;
    public double time;
    /**
     * Altitude is ignored here; latitude 0 and longitude 0 map to (R, 0, 0).
     */
    CartesianPoint3D toCartesianPoint3D(){
        double x = R * Math.cos(latitude / 180 * Math.PI) * Math.cos(longitude / 180 * Math.PI);
        double y = R * Math.cos(latitude / 180 * Math.PI) * Math.sin(longitude / 180 * Math.PI);
        double z = R * Math.sin(latitude / 180 * Math.PI);
        return new CartesianPoint3D(x, y, z);
    }
    /**
     * Adds altitude to the radius and returns the chord, not the surface path. Two sea-level
     * equator points 90 degrees apart give R times the square root of 2. The axis order differs
     * from toCartesianPoint3D, but the distance does not change.
     */
    double getDistanceTo(GeographicalPoint3D endPoint){
        double x1, y1, z1, x2, y2, z2;
        x1 = (altitude + R) * Math.cos(latitude / 180 * Math.PI) * Math.sin(longitude / 180 * Math.PI);
        y1 = (altitude + R) * Math.sin(latitude / 180 * Math.PI);
        z1 = (altitude + R) * Math.cos(latitude / 180 * Math.PI) * Math.cos(longitude / 180 * Math.PI);
        x2 = (endPoint.altitude + R) * Math.cos(endPoint.latitude / 180 * Math.PI) * Math.sin(endPoint.longitude / 180 * Math.PI);
        y2 = (endPoint.altitude + R) * Math.sin(endPoint.latitude / 180 * Math.PI);
        z2 = (endPoint.altitude + R) * Math.cos(endPoint.latitude / 180 * Math.PI) * Math.cos(endPoint.longitude / 180 * Math.PI);
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2) + Math.pow(z2 - z1, 2));
    }

    @Override
    public String toString(){
        // The leading empty string turns each + into a concatenation; time is left out.
        return "" + longitude + " " + latitude + " " + altitude + " " + accuracy;
    }
}
