/*
 * Saves the world file and closes the activity only when coordinates have been computed and the
 * activity's input check passes; without coordinates it shows a long toast instead.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;
import android.widget.Toast;

final class SaveWorldFileClickListener implements View.OnClickListener {

    final CalibrationWorldFileImportActivity activity;


    SaveWorldFileClickListener(CalibrationWorldFileImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (this.activity.latitude != 0 && this.activity.longitude != 0) {
            // If the input check fails, nothing is saved and the activity stays open.
            if (this.activity.isInputValid()) {
                this.activity.saveWorldFile();
                this.activity.finish();
            }
        }
        else {
            Toast.makeText(this.activity.getApplicationContext(),
                           this.activity.getString(R.string.msg_worldfile_import_not_complete),
                           Toast.LENGTH_LONG).show();
        }
    }
}
