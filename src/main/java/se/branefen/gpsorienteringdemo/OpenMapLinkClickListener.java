/*
 * Opens a map centred on the midpoint of the two calibration points by sending an ACTION_VIEW
 * intent for a map URL built from that midpoint.
 */
package se.branefen.gpsorienteringdemo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenMapLinkClickListener implements View.OnClickListener {

    final CalibrationWorldFileImportActivity activity;


    OpenMapLinkClickListener(CalibrationWorldFileImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // A zero latitude or longitude is how the zone listener marks coordinates as not computed,
        // so the click does nothing; a point exactly on the equator or the prime meridian is
        // skipped too.
        if (this.activity.latitude != 0 && this.activity.longitude != 0) {
            Double midLat  = (this.activity.latitude + this.activity.secondLatitude) / 2;
            Double midLong = (this.activity.longitude + this.activity.secondLongitude) / 2;
            StringBuilder str = new StringBuilder();
            str.append("http://maps.google.com/maps?z=8&t=h&q=loc:");
            str.append(Double.toString(midLat));
            str.append("+");
            str.append(Double.toString(midLong));
            Uri uri = Uri.parse(str.toString());
            Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                this.activity.startActivity(webIntent);
            }
            catch (ActivityNotFoundException ex) {
                // Do nothing if loading link fails.
            }
        }
    }
}
