package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

/**
 * Helper class implementing a dialog button listener.
 * Updates the map data with the activity's user name.
 */
final class ControlPointSelectListener implements DialogInterface.OnClickListener {
	private final RaceLiveMapActivity activity;

	ControlPointSelectListener(RaceLiveMapActivity mapActivity) {
		activity = mapActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.mapData.saveCalibration(activity.userName);
	}
}
