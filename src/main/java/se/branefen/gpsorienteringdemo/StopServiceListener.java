/*
 * Dialog button handler that stores the race service singleton in the activity and, when one
 * exists, calls its punchCurrent.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class StopServiceListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    StopServiceListener(RaceActivity raceActivity) {
        activity = raceActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.raceService = RaceService.getInstance();
        if (activity.raceService != null) {
            activity.raceService.punchCurrent();
        }
    }
}
