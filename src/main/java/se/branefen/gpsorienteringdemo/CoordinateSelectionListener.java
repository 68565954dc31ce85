/*
 * Recomputes the calibration's geographic position each time a zone is picked in the activity's
 * zone spinner. It builds a zone string from the spinner text and projects two image points from
 * the UTM origin and pixel width. It converts each point through the activity's world file and
 * writes both latitude/longitude pairs and their displayed midpoint back to the activity.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;
import android.widget.AdapterView;

final class CoordinateSelectionListener implements AdapterView.OnItemSelectedListener {

    final CalibrationWorldFileImportActivity activity;


    CoordinateSelectionListener(CalibrationWorldFileImportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View v, int position, long id) {
        String selectedZone = this.activity.zoneSpinner.getSelectedItem().toString();
        // A "-" entry or a zero pixel width sets all coordinates to 0, which the open-map and
        // save-world-file listeners treat as not computed.
        if (selectedZone.equals("-") || this.activity.pixelWidth == 0) {
            this.activity.latitude  = 0;
            this.activity.longitude = 0;
            this.activity.secondLatitude  = 0;
            this.activity.secondLongitude = 0;
            this.activity.latitudeView.setText("");
            this.activity.longitudeView.setText("");
            return;
        }
        // The text up to the first space is the zone number; a selection with no space makes
        // substring throw.
        String zoneNumber = selectedZone.substring(0, selectedZone.indexOf(' '));
        this.activity.zone = zoneNumber + " ";
        // H is among the letters UtmInverseConverter treats as southern; N is not.
        if (selectedZone.contains("South")) {
            this.activity.zone += "H";
        }
        else {
            this.activity.zone += "N";
        }

        // The points lie 15% and 85% of the way across the image: origin (500000, 6500000),
        // pixelWidth 2 and a 1000x800 image give (500300, 6499760) and (501700, 6498640).
        final double COORDINATE_COFACTOR = 0.15;

        // Coordinate pair at first field corner.
        Double easting  = this.activity.originXutm + (this.activity.pixelWidth * COORDINATE_COFACTOR) * this.activity.imageWidth;
        Double northing = this.activity.originYutm - (this.activity.pixelWidth * COORDINATE_COFACTOR) * this.activity.imageHeight;
        ControlPoint utmCoord = new ControlPoint(easting, northing, this.activity.zone);
        String ramerCoord = utmCoord.serialize();
        double[] latLong = this.activity.worldFile.toLatLon(ramerCoord);
        this.activity.latitude  = latLong[0];
        this.activity.longitude = latLong[1];

        // Coordinate pair at second field corner.
        easting  = this.activity.originXutm + (this.activity.pixelWidth * (1 - COORDINATE_COFACTOR)) * this.activity.imageWidth;
        northing = this.activity.originYutm - (this.activity.pixelWidth * (1 - COORDINATE_COFACTOR)) * this.activity.imageHeight;
        utmCoord = new ControlPoint(easting, northing, this.activity.zone);
        ramerCoord = utmCoord.serialize();
        latLong = this.activity.worldFile.toLatLon(ramerCoord);
        this.activity.secondLatitude = latLong[0];
        this.activity.secondLongitude = latLong[1];

        // Calculations for display coordinates.
        java.text.NumberFormat latLong5Digits = new java.text.DecimalFormat("#.#####");
        // The midpoint is shown with at most five decimals, and trailing zeros are dropped.
        this.activity.latitudeView.setText(latLong5Digits.format((this.activity.latitude + this.activity.secondLatitude) / 2));
        this.activity.longitudeView.setText(latLong5Digits.format((this.activity.longitude + this.activity.secondLongitude) / 2));
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
