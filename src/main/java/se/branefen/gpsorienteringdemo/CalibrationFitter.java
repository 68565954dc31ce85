package se.branefen.gpsorienteringdemo;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Sets both coordinates and places the pixel points near opposite corners. It then bisects point 2
 * until (latitude1, longitude2) lands on x = xRight, or else (latitude2, longitude1) on y =
 * yBottom.
 */
public final class CalibrationFitter {

  public static void fitCalibrationToBitmap(MapCalibration calibration, Bitmap bitmap, double latitude1, double longitude1, double latitude2, double longitude2) {
    // Set geographical point coordinates
    calibration.point1Geo.latitude = latitude1;
    calibration.point1Geo.longitude = longitude1;
    calibration.point1CoordSet = true;

    calibration.point2Geo.latitude = latitude2;
    calibration.point2Geo.longitude = longitude2;
    calibration.point2CoordSet = true;

    // Distribute points in a rectangle in the upper left and lower right corners of the bitmap, as a starting point
    float xLeft = (float)bitmap.getWidth() * 0.1f;
    float xRight = (float)bitmap.getWidth() * 0.9f;
    float yTop = (float)bitmap.getHeight() * 0.15f;
    float yBottom = (float)bitmap.getHeight() * 0.9f;

    // Set calibration points
    calibration.setPoint1Pixel(xLeft, yTop);
    calibration.setPoint2Pixel(xRight, yBottom);
    calibration.point1MapSet = true;
    calibration.point2MapSet = true;

    calibration.recalibrate();

    // Adjust by trial and error
    PointF projectedPixel2 = calibration.geoToPixel(latitude1, longitude2);

    // Within 2 pixels, the starting placement is kept.
    if (Math.abs(projectedPixel2.x - xRight) > 2d) {
      // Try a third point, trying to correct the error in one operation
      calibration.setPoint2Pixel(xRight, yBottom * 0.9f + 0.1f * yTop);

      calibration.recalibrate();

      float errorMiddle = Math.abs(calibration.geoToPixel(latitude1, longitude2).x - xRight);
      float errorStart = Math.abs(projectedPixel2.x - xRight);
      int counter = 0;
      boolean tryNext = true;

      // A smaller error means reducing the height helps, so bisect point 2's y between yTop and
      // yBottom.
      if (errorMiddle < errorStart) {
        // The third point produced a better result, search along the vertical axis
        float highY = yTop;
        float lowY = yBottom;
        float midY = (lowY + highY) / 2;

        while (tryNext) {
          // Set calibration points
          calibration.setPoint2Pixel(xRight, midY);
          calibration.recalibrate();
          PointF projected = calibration.geoToPixel(latitude1, longitude2);

          if (Math.abs(projected.x - xRight) < 2d) {
            // Point hit target
            tryNext = false;
          } else if (projected.x - xRight > 0f) {
            // Too far east, move the bottom limit up
            lowY = midY;
            midY = (highY + midY) / 2;
          } else {
            highY = midY;
            midY = (lowY + midY) / 2;
          }

          counter++;
          // Gives up after 26 tries even without a hit.
          if (counter > 25) {
            tryNext = false;
          }
        } // while trying next attempt

        // Center the fitted height on the bitmap
        float fittedHeight = midY - yTop;
        float fittedBottom = (bitmap.getHeight() + fittedHeight) / 2;
        calibration.setPoint1Pixel(xLeft, (bitmap.getHeight() - fittedHeight) / 2);
        calibration.setPoint2Pixel(xRight, fittedBottom);
        calibration.recalibrate();
        return;
      } // fitted on vertical axis

      // X adjustment
      float highX = xRight;
      float lowX = xLeft;
      float midX = (highX + lowX) / 2;

      while (tryNext) {
        // Set calibration points
        calibration.setPoint2Pixel(midX, yBottom);
        calibration.recalibrate();
        // The target here is the other corner: (latitude2, longitude1) should land at y = yBottom.
        PointF projected = calibration.geoToPixel(latitude2, longitude1);

        if (Math.abs(projected.y - yBottom) < 2d) {
          // Point hit target
          tryNext = false;
        } else if (projected.y - yBottom > 0f) {
          // Too far south, move the right limit left
          highX = midX;
          midX = (lowX + midX) / 2;
        } else {
          lowX = midX;
          midX = (highX + midX) / 2;
        }

        counter++;
        if (counter > 25) {
          tryNext = false;
        }
      } // while trying next attempt

      // Center the fitted width on the bitmap
      float fittedWidth = midX - xLeft;
      float fittedRight = (bitmap.getWidth() + fittedWidth) / 2;
      calibration.setPoint1Pixel((bitmap.getWidth() - fittedWidth) / 2, yTop);
      calibration.setPoint2Pixel(fittedRight, yBottom);
      calibration.recalibrate();
    } // horizontal error
  } // fitCalibrationToBitmap
}
