/*
 * Long-pressing a real map asks whether to delete it: the index and the map id from the map's
 * calibration file are stored in the fragment, then a Yes/No dialog is shown whose buttons are the
 * fragment's delete listeners.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class MapItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final MapListFragment fragment;

    MapItemLongClickListener(MapListFragment f) {
        fragment = f;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View v,
                                   int position, long id) {
        if (fragment.hasMaps) {
            String mapname = (String) ((HashMap) fragment.mapEntries.get(position)).get("name");
            fragment.selectedIndex = Math.max(0, position);
            String msgString = fragment.getString(R.string.delete) + " " + mapname + "?";
            /* get the code from the MapCalibration */
            MapCalibration mapCalibration = new MapCalibration();
            mapCalibration.loadMap(mapname + ".xml");
            // selectedCode comes from <name>.xml, the same calibration file the delete handler
            // removes.
            fragment.selectedCode = mapCalibration.getMapId();
            AlertDialog alert = new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(msgString)
                    .setNegativeButton(fragment.getString(R.string.no), fragment.deleteCancelListener)
                    .setPositiveButton(fragment.getString(R.string.yes), fragment.deleteConfirmListener)
                    .show();
        }
        // Returning true consumes the long press, also for the placeholder row, so no item click
        // follows.
        return true;
    }
}
