package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

/**
 * Helper class implementing a dialog button listener.
 * Calls stopRace(false) on the running race service.
 */
final class RaceServiceOffListener implements DialogInterface.OnClickListener {
	private final RaceLiveMapActivity activity;
	
	RaceServiceOffListener(RaceLiveMapActivity mapActivity) {
		activity = mapActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		RaceService raceService = RaceService.getInstance();
		if (raceService != null) {
			raceService.stopRace(false);
		}
	}
}
