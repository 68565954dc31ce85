/*
 * Handler for the No button of the result delete dialog; it does nothing, so the dialog just
 * closes.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class ResultEmptyDialogListener implements DialogInterface.OnClickListener {

    final ResultListFragment fragment;

    ResultEmptyDialogListener(ResultListFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
