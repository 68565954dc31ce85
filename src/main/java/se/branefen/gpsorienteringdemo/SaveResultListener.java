/*
 * Dialog button handler that stores the race service singleton in the activity and, when one
 * exists, stops the race with true.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class SaveResultListener
        implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    SaveResultListener(RaceActivity raceActivity) {
        activity = raceActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.raceService = RaceService.getInstance();
        if (activity.raceService != null) {
            activity.raceService.stopRace(true);
        }
    }
}
