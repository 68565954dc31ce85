/*
 * On click, opens a second dialog asking whether to save the result. Its no button uses the
 * activity's keepRacingListener and its yes button uses confirmPunchListener. Those fields must
 * therefore be set before this handler runs.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class SaveResultPromptListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    SaveResultPromptListener(RaceActivity raceActivity) {
        activity = raceActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new AlertDialog.Builder(activity)
                .setTitle(
                        activity.getString(
                                R.string.msg_save_result))
                .setNegativeButton(
                        activity.getString(R.string.no),
                        activity.keepRacingListener)
                .setPositiveButton(
                        activity.getString(R.string.yes),
                        activity.confirmPunchListener)
                .show();
    }
}
