/*
 * Sizes a map scale bar for the current zoom. It takes a screen span near the lower right, maps
 * both ends back into bitmap pixels through the view's matrix, and turns them into geographic
 * points with the calibration. It then measures the distance between them in meters, rounds that
 * up to a round number, and moves the bar's left end so the bar shows exactly that distance.
 * update must run after matrixValues change, and the getters return the last computed values.
 */
package se.branefen.gpsorienteringdemo;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.location.Location;

public final class ScaleBar {

    private ZoomImageView view = null;
    private MapCalibration calibration = null;

    private float barLeft = 0f;
    private float barRight = 0f;
    private float barY = 0f;
    private int barMeters = 1;

    public ScaleBar(ZoomImageView image, MapCalibration cal) {
        view = image;
        calibration = cal;
    }

    public final void update() {
        float transX = view.matrixValues[Matrix.MTRANS_X];
        float transY = view.matrixValues[Matrix.MTRANS_Y];

        barLeft = 0.77f * view.getWidth();
        barRight = 0.95f * view.getWidth();
        barY = view.getHeight() - view.glassSize(50);

        // Only the matrix translation and scale are inverted to get from screen to bitmap
        // coordinates.
        float bitmapLeft = (barLeft - transX) / view.matrixValues[Matrix.MSCALE_X];
        float bitmapRight = (barRight - transX) / view.matrixValues[Matrix.MSCALE_X];
        float bitmapY = (barY - transY) / view.matrixValues[Matrix.MSCALE_Y];

        PointF topLeft = new PointF(bitmapLeft, bitmapY);
        GeoPoint leftGeo = calibration.pixelToGeo(topLeft);
        PointF topRight = new PointF(bitmapRight, bitmapY);
        GeoPoint rightGeo = calibration.pixelToGeo(topRight);
        float[] results = new float[1];
        Location.distanceBetween(leftGeo.latitude, leftGeo.longitude, rightGeo.latitude, rightGeo.longitude, results);
        float lengthMeters = results[0]; // meters

        // Pick the first step of the progression that is at least the measured length
        barMeters = 1;
        int k = 0;
        int tryMeters = barMeters;
        int[] progression = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000, 5000000, 10000000};
        // If the measured length is 1 m or less, the loop does not run and the bar stays at 1 m.
        while (barMeters < lengthMeters) {
            k++;
            tryMeters = progression[k-1];
            barMeters = tryMeters;
        }
        // Stretches the bar by tryMeters/lengthMeters with the right end fixed: a 180 px span
        // measuring 730 m picks 1000 m and moves barLeft from 770 to about 703.4.
        barLeft = barRight - (float)((barRight - barLeft) * tryMeters) / lengthMeters;
    }

    public final float getBarLeft() { return barLeft;}
    public final float getBarRight() { return barRight;}
    public final float getBarY() { return barY;}
    public final int getBarMeters() { return barMeters; }
}
