/*
 * Mutable latitude and longitude pair in degrees, both starting at zero.
 */
package se.branefen.gpsorienteringdemo;

public final class GeoPoint {
    public double latitude = 0;
    public double longitude = 0;
}
