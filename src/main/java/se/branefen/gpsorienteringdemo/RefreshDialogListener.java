/*
 * Calls GpsOrienteringMain.startMainActivity with the stored activity when pressed, whatever the
 * button index.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class RefreshDialogListener implements DialogInterface.OnClickListener {

    final GpsOrienteringMain activity;

     RefreshDialogListener(GpsOrienteringMain a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GpsOrienteringMain.startMainActivity(activity);
    }
}
