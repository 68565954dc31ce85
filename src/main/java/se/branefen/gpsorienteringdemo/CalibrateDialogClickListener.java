/*
 * Dialog button handler that, whichever button is pressed, saves the calibration on the owning
 * CalibrateMapActivity, rebuilds its options menu and then ends calibration mode.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class CalibrateDialogClickListener implements
        DialogInterface.OnClickListener {
    final CalibrateMapActivity activity;

    CalibrateDialogClickListener(CalibrateMapActivity calibrateMapActivity) {
        activity = calibrateMapActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.saveCalibration();
        ActivityCompat.invalidateOptionsMenu(activity);
        activity.finishCalibration();
    }
}
