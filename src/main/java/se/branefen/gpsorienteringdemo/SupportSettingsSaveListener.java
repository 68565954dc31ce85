/*
 * Copies the support settings form into the activity's shared preferences: five checkbox states as
 * booleans and the spinner's chosen interval as a string. It then reports RESULT_OK and closes the
 * form.
 */
package se.branefen.gpsorienteringdemo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Helper class implementing a click listener for the Save button.
 * Closes the form and saves any changed settings to preferences.
 */
final class SupportSettingsSaveListener implements View.OnClickListener {
	private final RaceSupportSettingsActivity activity;

	SupportSettingsSaveListener(RaceSupportSettingsActivity settingsActivity) {
		activity = settingsActivity;
	}
	
	@Override
	public final void onClick(View v) {
		SharedPreferences.Editor editor = activity.preferences.edit();
		editor.putBoolean("ol_support_active", activity.supportActiveBox.isChecked());
		editor.putBoolean("ol_support_show_pos", activity.showPosBox.isChecked());
		editor.putBoolean("ol_support_show_dist", activity.showDistBox.isChecked());
		editor.putBoolean("voice_distance", activity.voiceDistanceBox.isChecked());
		editor.putBoolean("voice_drift", activity.voiceDriftBox.isChecked());
		// selectedInterval holds whatever SupportIntervalSelectedListener last stored from
		// intervalValues.
		editor.putString("voice_drift_interval", activity.selectedInterval);

		// commit writes the edits synchronously, before the result is set and the activity
		// finishes.
		editor.commit();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
