/*
 * Dialog button handler that opens the system location source settings screen, started for a
 * result with request code 0.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Starts location settings view.
 */
final class LocationSettingsClickListener implements
		DialogInterface.OnClickListener {
	final EditCourseActivity activity;

	LocationSettingsClickListener(EditCourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		activity.startActivityForResult(new Intent(
				"android.settings.LOCATION_SOURCE_SETTINGS"), 0);
	}
}
