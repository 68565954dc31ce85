/*
 * On click, copies year and scale from the spinners and country and owner from the text fields
 * into the activity's map calibration. It then writes the calibration file under the activity's
 * username and closes the activity.
 */
package se.branefen.gpsorienteringdemo;

import android.view.View;

final class SaveMapInfoListener implements View.OnClickListener {

    final MapInfoEditActivity activity;

    SaveMapInfoListener(MapInfoEditActivity mapInfoEditActivity) {
        activity = mapInfoEditActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.mapInfo.setYear(activity.fromYearSpinner.getSelectedItem().toString());
        activity.mapInfo.setScaleText(activity.scaleSpinner.getSelectedItem().toString());

        activity.mapInfo.setCountry(activity.countryField.getText().toString());
        activity.mapInfo.setOwner(activity.ownerField.getText().toString());

        // The save result is ignored, so the activity closes even when writing fails.
        activity.mapInfo.saveCalibration(activity.username);
        activity.finish(); // close this activity
    }
}
