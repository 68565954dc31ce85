/*
 * SimpleAdapter for map rows that binds name, calibration status and owner/year info, then hides
 * empty info lines per row.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

final class MapListAdapter extends SimpleAdapter {

    final MapListFragment fragment;

    MapListAdapter(MapListFragment f, Context context,
                          List data, String[] from, int[] to) {
        super(context, data, R.layout.map_list_row, from, to);
        fragment = f;
    }

    @Override
    public final View getView(int position, View convertView,
                              ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        TextView mapInfoTv = (TextView) v.findViewById(R.id.INFO_MAP);
        // If MapInfo is empty GONE otherwise VISIBLE
        boolean empty = ((HashMap) fragment.mapEntries.get(position)).get("infomap").equals("");
        // Visibility is set in both branches because recycled row views keep the state of the row
        // they last showed.
        if (empty) {
            mapInfoTv.setVisibility(View.GONE);
        } else {
            mapInfoTv.setVisibility(View.VISIBLE);
        }
        TextView text2Tv = (TextView) v.findViewById(R.id.INFO2);
        // Hide calibration info only when it is empty and map info is shown
        if (((HashMap) fragment.mapEntries.get(position)).get("info2").equals("") && !empty) {
            text2Tv.setVisibility(View.GONE);
        } else {
            text2Tv.setVisibility(View.VISIBLE);
        }
        return v;
    }
}
