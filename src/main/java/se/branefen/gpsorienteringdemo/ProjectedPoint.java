/*
 * Northing and easting pair on a projected grid; public fields set by the constructor.
 */
package se.branefen.gpsorienteringdemo;

public final class ProjectedPoint {
    public double northing = 0;
    public double easting = 0;

    public ProjectedPoint(double en, double ee) {
        northing = en;
        easting = ee;
    }
}
