/*
 * On click, builds a Google Maps web link from the activity's latitude and longitude text at zoom
 * 8 and asks the system to view it.
 */
package se.branefen.gpsorienteringdemo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenInMapsListener implements View.OnClickListener {

    final MapInfoActivity activity;

    OpenInMapsListener(MapInfoActivity mapInfoActivity) {
        activity = mapInfoActivity;
    }

    @Override
    public final void onClick(View v) {
        // Show the map position in an external maps app
        String uri = "http://maps.google.com/maps?z=8&t=h&q=" + activity.latText + "," + activity.lonText;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri));
        // If no app can open the link, the exception is swallowed and the click has no effect.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
