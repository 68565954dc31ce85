package se.branefen.gpsorienteringdemo;

import android.app.Activity;
import android.view.View;

/**
 * Helper class implementing a click listener for the Cancel button.
 * Closes the form without saving.
 */
final class SupportSettingsCancelListener implements View.OnClickListener {
	private final RaceSupportSettingsActivity activity;

	SupportSettingsCancelListener(RaceSupportSettingsActivity settingsActivity) {
		activity = settingsActivity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
