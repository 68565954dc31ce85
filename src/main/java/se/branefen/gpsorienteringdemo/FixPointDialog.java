/*
 * Builds an alert dialog with a latitude field and a longitude field, both prefilled from the
 * given GeoPoint, and wires OK and Cancel to listeners that either update or reset the activity's
 * calibration. The builder keeps the edit fields and the point as fields, so FixPointOkListener
 * can read the text after the dialog closes and write the parsed values straight into that same
 * GeoPoint object.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 
 * This class implements an input dialog for fix point positions,
 * where the user can enter the latitude and longitude of a point.
 */

final class FixPointDialog extends AlertDialog.Builder {

    EditText latitudeEdit;
    EditText longitudeEdit;

    /**
     * Holds the caller's reference, so the values the OK listener writes here change the caller's
     * point as well.
     */
    GeoPoint point;

    final CalibrateMapActivity activity;

    public FixPointDialog(CalibrateMapActivity activity, Context context, GeoPoint point) {
        super(context);

        this.activity = activity;
        this.point = point;

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams
                                    (ViewGroup.LayoutParams.FILL_PARENT,
                                     ViewGroup.LayoutParams.FILL_PARENT));

        // A single WRAP_CONTENT params object is shared by all four child views.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
                                (LinearLayout.LayoutParams.WRAP_CONTENT,
                                 LinearLayout.LayoutParams.WRAP_CONTENT);

        //
        // Latitude
        //
        TextView latitudeText = new TextView(context);
        latitudeText.setLayoutParams(p);
        latitudeText.setText(R.string.latitude);
        mainLayout.addView(latitudeText);
        latitudeEdit = new EditText(context);
        latitudeEdit.setInputType(0x00003002);
        latitudeEdit.setLayoutParams(p);
        // Prefilled with Double.toString, e.g. 59.3 shows as "59.3", so unchanged text parses back
        // to the same value in the OK listener.
        latitudeEdit.setText(Double.toString(this.point.latitude));
        mainLayout.addView(latitudeEdit);

        //
        // Longitude
        //
        TextView longitudeText = new TextView(context);
        longitudeText.setLayoutParams(p);
        longitudeText.setText(R.string.longitude);
        mainLayout.addView(longitudeText);
        longitudeEdit = new EditText(context);
        longitudeEdit.setInputType(0x00003002);
        longitudeEdit.setLayoutParams(p);
        longitudeEdit.setText(Double.toString(this.point.longitude));
        mainLayout.addView(longitudeEdit);

        /** Set the layout for this Dialog */
        setView(mainLayout);

        // Both listeners receive this builder so they can reach the edit fields and the point
        // after the dialog closes.
        setPositiveButton(activity.getString(R.string.ok), new FixPointOkListener(this, activity));
        setNegativeButton(activity.getString(R.string.cancel), new FixPointCancelListener(this, activity));
    }
}
