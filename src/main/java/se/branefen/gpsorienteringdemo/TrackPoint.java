/*
 * Holds one logged GPS fix as final fields, namely time, latitude, longitude, pdop and elevation,
 * together with a reference to a RaceService.
 */
package se.branefen.gpsorienteringdemo;

/** A logged GPS fix of the race track. */
final class TrackPoint {
    final RaceService service;
    final long time;
    final double latitude;
    final double longitude;
    final int pdop;
    final double elevation;

    TrackPoint(RaceService service, long time, double latitude, double longitude, int pdop, double elevation) {
        this.service = service;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pdop = pdop;
        this.elevation = elevation;
    }
}
