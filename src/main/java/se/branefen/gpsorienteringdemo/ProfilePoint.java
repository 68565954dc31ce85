package se.branefen.gpsorienteringdemo;

/** A point of the result profile: time, distance, altitude and speed in a leg. */
final class ProfilePoint {
    final ResultProfileActivity activity;
    final long time;
    final double distance;
    final double altitude;
    final double speed;
    final int leg;

    ProfilePoint(ResultProfileActivity activity, long time, double distance, double altitude, double speed, int leg) {
        this.activity = activity;
        this.time = time;
        this.distance = distance;
        this.altitude = altitude;
        this.speed = speed;
        this.leg = leg;
    }
}
