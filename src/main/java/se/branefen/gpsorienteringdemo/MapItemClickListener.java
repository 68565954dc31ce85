/*
 * Opens a tapped map for calibration: records its index, marks the stored matrix invalid, and
 * starts CalibrateMapActivity with the map's name and file name.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class MapItemClickListener implements AdapterView.OnItemClickListener {

    final MapListFragment fragment;

    MapItemClickListener(MapListFragment f) {
        fragment = f;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position,
                            long id) {
        // The placeholder row shown when no maps exist leaves hasMaps false, so tapping it does
        // nothing.
        if (fragment.hasMaps) {
            fragment.selectedIndex = position;
            // Invalidate the stored matrix before opening the selected map
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("matrixvalid", false);
            editor.commit();

            Object selectedItem = fragment.mapList.getItemAtPosition(position);
            Intent startActivityCalibrate = new Intent(fragment.getActivity(),
                    CalibrateMapActivity.class);

            Bundle bundle = new Bundle();
            // position indexes mapEntries directly, which holds because the adapter was built from
            // that same sorted list.
            bundle.putString("mapname", (String) ((HashMap) fragment.mapEntries.get(position)).get("name"));
            bundle.putString("filename", (String) ((HashMap) fragment.mapEntries.get(position)).get("filename"));
            startActivityCalibrate.putExtras(bundle);
            // Started through the activity, so the result for request code 6 goes to the
            // activity's onActivityResult rather than the fragment's.
            fragment.getActivity().startActivityForResult(startActivityCalibrate, 6);
        }
    }
}
