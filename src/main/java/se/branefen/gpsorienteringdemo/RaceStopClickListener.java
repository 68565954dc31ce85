package se.branefen.gpsorienteringdemo;

import android.view.View;

/**
 * Helper class implementing a click listener that asks the RaceActivity
 * to stop the race.
 */
final class RaceStopClickListener implements View.OnClickListener {
	private final RaceActivity activity;

	RaceStopClickListener(RaceActivity raceActivity) {
		activity = raceActivity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.manualPunch();
	}
}
