/*
 * Closes the calibration import activity on click without saving, unlike the two save listeners,
 * which call saveWorldFile before finishing.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;

final class WorldFileCancelClickListener implements View.OnClickListener {

    final CalibrationWorldFileImportActivity activity;


    WorldFileCancelClickListener(CalibrationWorldFileImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.finish();
    }
}
