package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

/**
 * Helper class implementing a dialog button listener.
 * Calls punchCurrent() on the running race service.
 */
final class RaceServiceResetListener implements DialogInterface.OnClickListener {
	private final RaceLiveMapActivity activity;

	RaceServiceResetListener(RaceLiveMapActivity mapActivity) {
		activity = mapActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		RaceService raceService = RaceService.getInstance();
		if (raceService != null) {
			raceService.punchCurrent();
		}
	}
}
