package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class CalibrateDialogClickListener implements
        DialogInterface.OnClickListener {
    final CalibrateMapActivity activity;

    CalibrateDialogClickListener(CalibrateMapActivity paramCalibrateMapActivity) {
        activity = paramCalibrateMapActivity;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        activity.saveCalibration();
        ActivityCompat.invalidateOptionsMenu(activity);
        activity.finishCalibration();
    }
}
