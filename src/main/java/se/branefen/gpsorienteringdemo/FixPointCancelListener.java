/*
 * Cancelling the fix point dialog resets the whole calibration and redraws the map, discarding any
 * fix point set so far.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class FixPointCancelListener implements DialogInterface.OnClickListener {

    final FixPointDialog dialog;
    final CalibrateMapActivity activity;

    FixPointCancelListener(FixPointDialog dialog, CalibrateMapActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.calibration.reset();
        // Redraw so the reset shows at once.
        activity.mapView.invalidate();
    }
}
