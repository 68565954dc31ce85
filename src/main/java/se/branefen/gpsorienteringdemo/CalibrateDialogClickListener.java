package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class CalibrateDialogClickListener implements
        DialogInterface.OnClickListener {
    final CalibrateMapActivity activity;

    CalibrateDialogClickListener(CalibrateMapActivity paramCalibrateMapActivity) {
        activity = paramCalibrateMapActivity;
    }

    @Override
    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
        activity.saveCalibration();
        android.support.v4.app.a.a(activity);
        activity.finishCalibration();
    }
}
