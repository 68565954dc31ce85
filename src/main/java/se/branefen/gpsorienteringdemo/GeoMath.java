/*
 * Static helpers that wrap angles into ±180 degrees, turn north/east components into an angle, and
 * offset a point along a bearing.
 */
package se.branefen.gpsorienteringdemo;

/** 
 * Geographical mathematics.
 */
public final class GeoMath {
    /**
     * Wraps by whole turns into [-180, 180]; 540 becomes 180 and -190 becomes 170.
     */
    public static double normalizeAngle(double angle) {
	while (angle > 180) {
	    angle -= 360;
	}
	while (angle < -180) {
	    angle += 360;
	}
	return angle;
    }

    public static double bearingDegrees(double northComp, double eastComp) {
	return normalizeAngle(Math.atan2(northComp, eastComp) * 180 / Math.PI);
    }

    /**
     * Bearing 0 leaves x unchanged, while offsetY adds the full distance to y; bearing 90 adds the
     * distance to x instead.
     */
    public static float offsetX(float x, double bearingDegrees, float distance) {
	double bearing = normalizeAngle(bearingDegrees) * Math.PI / 180;
	return x + (float) (distance * Math.sin(bearing));
    }

    public static float offsetY(float y, double bearingDegrees, float distance) {
	double bearing = normalizeAngle(bearingDegrees) * Math.PI / 180;
	return y + (float) (distance * Math.cos(bearing));
    }
}
