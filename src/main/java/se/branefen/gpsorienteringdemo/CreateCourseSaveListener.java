package se.branefen.gpsorienteringdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Listener for save button click in "Create Course" activity
 *
 */
final class CreateCourseSaveListener implements android.view.View.OnClickListener {

    /**
     * Copy of reference to the activity that created this listener
     */
    final CreateNewCourseActivity activity;

    /**
     * Constructor
     *
     * @param a The activity that owns this listener
     */
    CreateCourseSaveListener(final CreateNewCourseActivity a) {
        activity = a;
    }

    /**
     * The checks run in order: map, name present, forbidden characters, name not already used.
     * Each failure shows a toast and returns without closing the activity.
     */
    public final void onClick(final View view) {


        // Check that a map have been chosen
        if ((!activity.hasMaps) || (activity.selectedMap.equals(""))) {
            // Map is not loaded
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_no_map), Toast.LENGTH_SHORT).show();
            return;
        }

        // Validate course name
        final String cn = activity.courseNameInput.getText().toString().trim();
        // The name is trimmed first, so a name made only of whitespace counts as missing.
        if (cn.equals("")) {
            // Course name is missing
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_missing), Toast.LENGTH_LONG).show();
            return;
        }

        // Check that name doesn't contain invalid characters
        if ((cn.contains("/")) || (cn.contains("\\")) || (cn.contains("?")) ||
                (cn.contains("%")) || (cn.contains("*")) ||
                (cn.contains(":")) || (cn.contains("|")) ||
                (cn.contains("\"")) || (cn.contains("<")) || (cn.contains(">"))) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_invalid_chars) + ":\n / \\ ? % * : | \" < >", Toast.LENGTH_SHORT).show();
            return;
        }

        // Course name must be unique when saved as a GPX file

        // Get list of GPX files already in GPS Orienteering courses directory
        // Get path to courses directory
        final File sdcard = Environment.getExternalStorageDirectory();
        final File pathToCourseDirectory = new File(sdcard + "/gpsorienteering/courses");

        // Filter to select only gpx files from folder
        final String[] courseFiles = pathToCourseDirectory.list(new CreateCourseFileFilter(activity, "gpx"));
        for (int i = 0; i < courseFiles.length; i++) {
            // Remove ".gpx" from file name
            courseFiles[i] = CreateNewCourseActivity.stripExtension(courseFiles[i]);

            // Check if new course name equals any existing course names
            if (courseFiles[i].equals(cn)) {
                // Inform user that a course with same name already exists, please choose another name
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_course_name_used), Toast.LENGTH_SHORT).show();
                return;
            }

        }

        // Create GPX file with specified course name
        try {

            // Get handle to storage directory
            final File sdcard2 = Environment.getExternalStorageDirectory();
            final File pathToCourseDirectory2 = new File(sdcard2 + "/gpsorienteering/courses");

            // Set path to GPX-file
            final File pathToGPX = new File(pathToCourseDirectory2, cn + ".gpx");

            // Load the selected map
            final MapCalibration activeMap = new MapCalibration();
            activeMap.loadMap(activity.selectedMap + ".xml");

            // Create XML writer
            final XmlWriter writer = new XmlWriter(pathToGPX);

            // Get ID of course
            final String myCourseID = GpxUtils.generateRandomId();

            // Start making GPX xml
            writer.startElementWithAttr("gpx", "xmlns=\"http://www.topografix.com/GPX/1/1\" " +
                    "creator=\"GPS_Orienteering\" " +
                    "version=\"1.1\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");

            // Metadata
            writer.startElement("metadata");
            writer.writeElement("time", GpxUtils.currentTimestamp());
            writer.startElement("extensions");
            writer.writeElement("map", activity.selectedMap);
            writer.writeElement("courseid", myCourseID);
            writer.writeElement("username", activity.username);
            // Always show my position
            writer.writeElement("allowshowposition", Boolean.toString(true));
            writer.endElement();
            writer.endElement();

            writer.startElement("rte");
            // The route gets a name but no rtept, so loading this file gives an empty control
            // list.
            writer.writeElement("name", cn);
            writer.endElement();

            writer.endElement();

            // Flush output stream and close file
            writer.close();
        } catch (Exception e) {
            // The course file could not be written: the activity stays open.
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_save_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        // Return to parent activity
        final Intent intent = new Intent();
        // This point is reached after a successful write. The caller gets the trimmed name under
        // the key coursename.
        intent.putExtra("coursename", cn);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
