package se.branefen.gpsorienteringdemo;

import android.view.View;
import android.widget.AdapterView;

/**
 * Helper class implementing a select item listener that stores
 *  the chosen voice drift interval.
 */
final class SupportIntervalSelectedListener implements AdapterView.OnItemSelectedListener {
	private final RaceSupportSettingsActivity activity;

	SupportIntervalSelectedListener(RaceSupportSettingsActivity settingsActivity) {
		activity = settingsActivity;
	}
	
	@Override
	public final void onItemSelected(AdapterView<?> a, View v, int i, long l) {
		activity.selectedInterval = activity.intervalValues[i];
	}

	@Override
	public void onNothingSelected(AdapterView<?> a) {
	}
}
