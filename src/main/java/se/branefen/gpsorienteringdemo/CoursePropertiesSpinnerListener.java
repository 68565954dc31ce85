package se.branefen.gpsorienteringdemo;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for changes to the course type drop-down
 *
 */
final class CoursePropertiesSpinnerListener implements AdapterView.OnItemSelectedListener {

    /**
     * Copy of reference to the activity that created this listener
     */
    final CoursePropertiesActivity activity;

    /**
     * Constructor
     *
     * @param a The activity that owns this listener
     */
    CoursePropertiesSpinnerListener(final CoursePropertiesActivity a) {
        activity = a;
    }

    // Handle changes to course type drop down
    @Override
	public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
        // Handle change to course type selection
        activity.courseType = position;
        // The drop-down position is used directly as the course type. The field is set before
        // setCourseType runs.
        activity.setCourseType(position);
    }

    // No selection, mark course type as unset
    @Override
	public final void onNothingSelected(final AdapterView parent) {
        // -1 marks the type as unset. setCourseType is not called in this case.
        activity.courseType = -1;
    }
}
