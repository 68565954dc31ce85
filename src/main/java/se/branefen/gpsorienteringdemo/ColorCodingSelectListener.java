/*
 * Keeps the chosen color coding in the activity, persists it under the "color_coding" preference
 * and then reloads the activity's settings.
 */
package se.branefen.gpsorienteringdemo;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/** Stores the selected color coding and reloads the settings */

final class ColorCodingSelectListener implements AdapterView.OnItemSelectedListener {
    final TrackSettingsActivity activity;

    ColorCodingSelectListener(TrackSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNothingSelected(AdapterView av) {
        // Ignore
    }

    @Override
    public final void onItemSelected(AdapterView av, View vh, int pos, long id) {
        // The spinner position itself is the stored value, so the order of the spinner items
        // defines the codes.
        activity.colorCoding = pos;

        SharedPreferences.Editor prefsEditor = activity.prefs.edit();
        prefsEditor.putInt("color_coding", activity.colorCoding);
        prefsEditor.commit();

        activity.loadSettings();
    }
}
