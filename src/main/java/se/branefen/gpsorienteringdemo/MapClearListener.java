package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

/**
 * Helper class implementing a dialog button listener.
 * Clears the map data and redraws the map view.
 */
final class MapClearListener implements DialogInterface.OnClickListener {
	private final RaceLiveMapActivity activity;

	MapClearListener(RaceLiveMapActivity mapActivity) {
		activity = mapActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.mapData.loadCalibration();
		activity.mapView.invalidate();
	}
}
