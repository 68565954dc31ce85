/*
 * Dialog button handler that rereads the map's calibration file, overwriting unsaved point edits,
 * then invalidates the map view so it redraws.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class ReloadCalibrationListener implements DialogInterface.OnClickListener {

    final CalibrateMapActivity activity;

    ReloadCalibrationListener(CalibrateMapActivity calibrateMapActivity) {
        activity = calibrateMapActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The load result is ignored; on failure, the points read before the error remain.
        activity.calibration.loadCalibration();
        activity.mapView.invalidate();
    }
}
