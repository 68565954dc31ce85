package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.view.View;

/**
 * Listener for button press warning message when trying to use disabled feature in Demo version
 *
 */
final class DemoWarningClickListener implements View.OnClickListener {

    /**
     * Copy of reference to the activity that created this listener
     */
    final CoursePropertiesActivity activity;

    /**
     * Constructor
     *
     * @param a The activity that owns this listener
     */
    DemoWarningClickListener(final CoursePropertiesActivity a) {
        activity = a;
    }

    /**
     * Every click gets the same response. The only state held is the activity, which supplies the
     * context and the message string.
     */
    @Override
	public final void onClick(final View view) {
        // Show warning
    	new AlertDialog.Builder(activity)
        .setTitle("Demo Version")
        .setMessage(activity.getString(R.string.disabled_in_demo))
        .setNeutralButton("OK", null)
        .show();
        
    }
}
