/*
 * Copies the current GPS position into the second fix point's latitude and longitude fields, but
 * only when GPS is on and the accuracy is usable; otherwise a toast says why.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;
import android.widget.Toast;

final class FixPoint2ClickListener implements View.OnClickListener {

    final CalibrationPointsActivity activity;

    FixPoint2ClickListener(CalibrationPointsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Checked in order: GPS off, then accuracy in (0, 13] fills the fields; anything else,
        // such as 0 or 20, gets the bad-accuracy toast.
        if (!activity.gpsEnabled)
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.GPSoff), Toast.LENGTH_SHORT).show();
        else if (activity.accuracy > 0 && activity.accuracy <= 13) {
            activity.lat2Edit.setText(Double.toString(activity.latitude));
            activity.lon2Edit.setText(Double.toString(activity.longitude));
            Toast.makeText(activity.getApplicationContext(),
                           activity.getString(R.string.msg_fixpoint2_set), Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.GPS_bad_accuracy), Toast.LENGTH_SHORT).show();
    }
}
