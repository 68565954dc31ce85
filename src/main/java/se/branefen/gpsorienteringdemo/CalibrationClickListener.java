/*
 * Click handler whose only job is to make the owning activity save its calibration points.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;

final class CalibrationClickListener implements View.OnClickListener {

    final CalibrationPointsActivity activity;

    CalibrationClickListener(CalibrationPointsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.saveCalibrationPoints();
    }
}
