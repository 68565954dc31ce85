/*
 * Handles a dialog button by storing the race service singleton in the activity and stopping the
 * race with false. SaveResultListener passes true instead.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class DiscardResultListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    DiscardResultListener(RaceActivity raceActivity) {
        activity = raceActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.raceService = RaceService.getInstance();
        // getInstance can give null here, and then the click does nothing.
        if (activity.raceService != null) {
            activity.raceService.stopRace(false);
        }
    }
}
