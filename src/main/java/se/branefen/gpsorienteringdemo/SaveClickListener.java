/*
 * Saves the world file and closes the activity on every click, without the coordinate and input
 * checks that SaveWorldFileClickListener applies first.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {

    final CalibrationWorldFileImportActivity activity;


    SaveClickListener(CalibrationWorldFileImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        this.activity.saveWorldFile();
        this.activity.finish();
    }
}
