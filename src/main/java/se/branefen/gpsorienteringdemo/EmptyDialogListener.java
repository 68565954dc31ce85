/*
 * Dialog button handler that does nothing, so pressing the button only lets the dialog dismiss as
 * usual.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class EmptyDialogListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    EmptyDialogListener(MainActivity act) {
        activity = act;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
