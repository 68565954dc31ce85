/*
 * Parses the dialog's two fields and checks them against latitude -90 to 90 and longitude -180 up
 * to, but not including, 180. On success the values are stored in the dialog's point and the
 * calibration is recalibrated. On a range failure a message is shown and the calibration is reset.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.widget.Toast;

/** 
 * Save the position if latitude and longitude are
 * within allowed ranges
 */

final class FixPointOkListener implements DialogInterface.OnClickListener {

    final FixPointDialog dialog;
    final CalibrateMapActivity activity;

    FixPointOkListener(FixPointDialog dialog, CalibrateMapActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String latString = this.dialog.latitudeEdit.getText().toString();
        // An empty field counts as 0. Other text that is not a number keeps the calibration as it
        // is and shows the range message.
        latString = latString.equals("") ? "0" : latString;
        String lngString = this.dialog.longitudeEdit.getText().toString();
        lngString = lngString.equals("") ? "0" : lngString;
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latString);
            lng = Double.parseDouble(lngString);
        } catch (NumberFormatException e) {
            Toast.makeText(activity.getApplicationContext(),
                           activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
            return;
        }

        // Example: latitude 90 is accepted, while longitude 180 is rejected because the upper
        // bound is exclusive; an out-of-range value resets the calibration, unlike a parse
        // failure, which returns before any change.
        if (lat < -90 || lat > 90 ||
                lng < -180 || lng >= 180) {
            Toast.makeText(activity.getApplicationContext(),
                           activity.getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
            activity.calibration.reset();
        } else {
            this.dialog.point.latitude = lat;
            this.dialog.point.longitude = lng;

            // Detect if we have entered fix points
            if (activity.calibration.point1Geo.latitude != 0 &&
                    activity.calibration.point1Geo.longitude != 0) {
                // A flag is set only when both parts are nonzero, and it is never cleared here.
                activity.calibration.point1CoordSet = true;
            }
            if (activity.calibration.point2Geo.latitude != 0 &&
                    activity.calibration.point2Geo.longitude != 0) {
                activity.calibration.point2CoordSet = true;
            }

            activity.calibration.setFixPoint(activity.fixPoint);

            activity.calibration.recalibrate();
        }

        // Redraw on every path except the parse failure, which has already returned.
        activity.mapView.invalidate();
    }
}
