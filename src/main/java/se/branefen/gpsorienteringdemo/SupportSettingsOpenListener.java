package se.branefen.gpsorienteringdemo;

import android.view.View;

/**
 * Helper class implementing a click listener that updates the
 *  support settings view.
 */
final class SupportSettingsOpenListener implements View.OnClickListener {
	private final RaceSupportSettingsActivity activity;

	SupportSettingsOpenListener(RaceSupportSettingsActivity settingsActivity) {
		activity = settingsActivity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.updateSupportView();
	}
}
