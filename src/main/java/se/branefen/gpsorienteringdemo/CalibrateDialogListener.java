/*
 * Applies the activity's calibrationHandler to its calibrationState when pressed; the button index
 * is ignored, so every button it serves does the same.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class CalibrateDialogListener implements DialogInterface.OnClickListener {
    final CalibrateMapActivity activity;

    CalibrateDialogListener (CalibrateMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.calibrationHandler.apply(activity.calibrationState);
    }
}
