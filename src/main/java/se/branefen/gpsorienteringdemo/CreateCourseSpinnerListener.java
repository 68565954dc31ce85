package se.branefen.gpsorienteringdemo;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for changes to the "Map to Use" drop-down
 *
 */
final class CreateCourseSpinnerListener implements AdapterView.OnItemSelectedListener {
    
    /**
     * Copy of reference to the activity that created this listener
     */
    final CreateNewCourseActivity activity;
    
    /**
     * Constructor
     * 
     * @param a The activity that owns this listener
     */
    CreateCourseSpinnerListener(final CreateNewCourseActivity a) {
        activity = a;
    }
    
    // Handle changes to map selection
    public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
        // The position indexes mapNames, so the drop-down entries must be in the same order as
        // that array.
        activity.selectedMap = activity.mapNames[position];
    }
    
    public final void onNothingSelected(final AdapterView parent) {
        // An empty name is what the save listener rejects as no map chosen.
        activity.selectedMap = "";
    }
}
