/*
 * Dialog button handler that opens the system location source settings from the race activity. The
 * result comes back to the activity's onActivityResult with request code 0.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class OpenLocationSettingsListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    OpenLocationSettingsListener(RaceActivity raceActivity) {
        activity = raceActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        // Bring up the location settings menu
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
    }
}
