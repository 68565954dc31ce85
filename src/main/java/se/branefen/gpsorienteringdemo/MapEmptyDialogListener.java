/*
 * Handler for the No button of the map delete dialog; it does nothing, so the dialog just closes.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class MapEmptyDialogListener implements DialogInterface.OnClickListener {

    final MapListFragment fragment;

    MapEmptyDialogListener(MapListFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
    }
}
