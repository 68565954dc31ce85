/*
 * Runs the calibration when the calibration dialog is confirmed, then has the options menu rebuilt
 * and the activity refreshed.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/** Handles the confirmation of the calibration dialog */

final class CalibrateConfirmListener implements DialogInterface.OnClickListener {

    final CalibrateMapActivity activity;

    CalibrateConfirmListener(CalibrateMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.doCalibrate();
        // Invalidated after doCalibrate, so the menu is rebuilt against the calibrated state.
        ActivityCompat.invalidateOptionsMenu(activity);
        activity.refreshAfterCalibration();
    }
}
