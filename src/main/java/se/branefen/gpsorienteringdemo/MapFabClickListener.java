/*
 * Opens the floating button's context menu through the activity; MapListFragment registers itself
 * to fill that menu.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;

final class MapFabClickListener implements View.OnClickListener {

    final MapListFragment fragment;

    MapFabClickListener(MapListFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(View v) {
        fragment.getActivity().openContextMenu(v);
    }
}
