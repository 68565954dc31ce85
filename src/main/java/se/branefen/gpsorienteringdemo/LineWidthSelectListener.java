/*
 * Stores the chosen spinner position as the track line width, both in the activity and under the
 * "track_line_width" preference, without reloading the settings.
 */
package se.branefen.gpsorienteringdemo;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/** Stores the selected track line width */

final class LineWidthSelectListener implements AdapterView.OnItemSelectedListener {
    final TrackSettingsActivity activity;

    LineWidthSelectListener(TrackSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNothingSelected(AdapterView av) {
        // Ignore
    }

    @Override
    public final void onItemSelected(AdapterView av, View vh, int pos, long id) {
        // The position index is saved as is, so the width values depend on the order of the
        // spinner items.
        activity.lineWidth = pos;

        SharedPreferences.Editor prefsEditor = activity.prefs.edit();
        prefsEditor.putInt("track_line_width", activity.lineWidth);
        prefsEditor.commit();
    }
}
