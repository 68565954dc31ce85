package se.branefen.gpsorienteringdemo;

/** A track point read from a result file: a row of ResultRowList. */
final class ResultTrackPoint {
    final ResultTableActivity activity;
    final long time;
    final double lat;
    final double lon;
    final int pdop;
    final double alt;

    ResultTrackPoint(ResultTableActivity activity, long time, double lat, double lon, int pdop, double alt) {
        this.activity = activity;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.pdop = pdop;
        this.alt = alt;
    }
}
