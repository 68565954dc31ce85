/*
 * Drives the course screens as a user would: creating a course, editing it with the map tool
 * buttons, setting its properties, reading the course table and showing the own position. Helpers
 * draw the editor into a 480 by 800 bitmap so its buttons and view matrix exist. Taps are then
 * sent at fixed coordinates, and screen() turns a control's coordinates into the screen point to
 * touch. Each test starts from the launcher through AppHost, so the example map, course and result
 * files are in place before it runs.
 */
package se.branefen.gpsorienteringdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    /**
     * Stores the user name Eva in the default preferences right after start, the same value the
     * name dialog would save.
     */
    static MainActivity startNamed() {
        MainActivity main = AppHost.startMain();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("username", "Eva").commit();
        return main;
    }

    /**
     * Opens the editor straight from an intent carrying the course name, skipping the course list.
     */
    static EditCourseActivity openCourse(MainActivity main, String name) {
        Intent intent = new Intent(main, EditCourseActivity.class).putExtra("coursename", name);
        return Robolectric.buildActivity(EditCourseActivity.class, intent).setup().get();
    }

    /** Draws the editor as the screen would, which also places its tool buttons. */
    static void draw(EditCourseActivity editor) {
        // Laying the view out in a 480 by 800 frame gives the tap coordinates used below a fixed
        // meaning.
        editor.mapView.measure(480, 800);
        editor.mapView.layout(0, 0, 480, 800);
        editor.mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    static void touch(EditCourseActivity editor, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0, which is enough for
        // single-pointer gestures.
        editor.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(EditCourseActivity editor, float x, float y) {
        touch(editor, MotionEvent.ACTION_DOWN, x, y);
        touch(editor, MotionEvent.ACTION_UP, x, y);
        // Redrawing after each tap lets the editor refresh its buttons and matrix before the next
        // step reads them.
        draw(editor);
    }

    /** The lines of one frame of the editor. */
    static java.util.List<String> lines(EditCourseActivity editor) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // The Canvas subclass keeps only drawLine calls, rounded to whole pixels, so two frames
        // can be compared as lists of strings.
        editor.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, android.graphics.Paint paint) {
                lines.add(Math.round(x0) + "," + Math.round(y0) + " " + Math.round(x1) + "," + Math.round(y1));
            }
        });
        return lines;
    }

    /** The screen position of a geographic point in the editor. */
    static PointF screen(EditCourseActivity editor, double lat, double lon) {
        PointF p = editor.calibration.geoToPixel(lat, lon);
        float[] m = editor.mapView.matrixValues;
        // Applies the view's scale (m[0], m[4]) and translation (m[2], m[5]) to the bitmap pixel;
        // for example, pixel 100,50 with scale 2 and offset 10,20 lands at 210,120.
        return new PointF(p.x * m[0] + m[2], p.y * m[4] + m[5]);
    }

    @Test
    public void createACourseCheckingItsNameAndMap() throws Exception {
        MainActivity main = startNamed();
        // The second fragment of the main screen is cast to the course list.
        CourseListFragment fragment = (CourseListFragment) main.getFragmentManager().getFragments().get(1);
        // Menu item 10 first shows the demo notice; only after its neutral button is
        // CreateNewCourseActivity started, with request code 8.
        fragment.onContextItemSelected(new RoboMenuItem(10));
        assertEquals("Demo Version", shadowOf(MainScreenTest.shownDialog()).getTitle().toString());
        MainScreenTest.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(8, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        CreateNewCourseActivity create = AppHost.follow(main, CreateNewCourseActivity.class);
        EditText name = (EditText) create.findViewById(R.id.courseName);
        // Each rejected name (blank, containing a slash, or taken by the example course) leaves
        // its own toast, and the screen stays open.
        String[][] cases = {{" ", "Enter a course name."}, {"a/b", "The name contains characters that are not allowed.:\n / \\ ? % * : | \" < >"},
                {"ExampleCourse", "A course with this name already exists."}};
        for (String[] c : cases) {
            name.setText(c[0]);
            create.findViewById(R.id.createNewCourse).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        name.setText("Loop");
        create.findViewById(R.id.createNewCourse).performClick();
        // A valid name finishes the screen, and the saved course already refers to the example
        // map.
        assertTrue(create.isFinishing());
        GpxCourse course = new GpxCourse("Loop");
        assertTrue(course.load());
        assertEquals("ExampleMap", course.getMapName());

        // The creator's own result intent is handed back to the main screen, which then opens the
        // editor titled with the new name.
        shadowOf(main).receiveResult(new Intent(main, CreateNewCourseActivity.class), Activity.RESULT_OK, shadowOf(create).getResultIntent());
        EditCourseActivity editor = AppHost.follow(main, EditCourseActivity.class);
        assertEquals("Loop", editor.getTitle().toString());

        // Demo limit: with three course rows no further course is offered.
        new GpxCourse("Third").save("Eva");
        // Together with ExampleCourse and Loop, this makes three courses; the list is reloaded so
        // the menu sees them.
        fragment.loadCourses();
        fragment.onContextItemSelected(new RoboMenuItem(10));
        assertEquals("The demo version allows at most two courses.", shadowOf(MainScreenTest.shownDialog()).getMessage().toString());
        MainScreenTest.clickDialog(DialogInterface.BUTTON_NEUTRAL);
        // started() drains every started intent, so this also proves that nothing else opened the
        // creator.
        assertFalse(AppHost.started(main, CreateNewCourseActivity.class));

        new File(MapsTest.maps(), "ExampleMap.xml").delete();
        // With the example map's xml file gone, a creator built without an intent refuses to
        // create a course.
        CreateNewCourseActivity noMap = Robolectric.buildActivity(CreateNewCourseActivity.class).setup().get();
        ((EditText) noMap.findViewById(R.id.courseName)).setText("Other");
        noMap.findViewById(R.id.createNewCourse).performClick();
        assertEquals("No map", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editACourseWithTheToolButtons() {
        MainActivity main = startNamed();
        ListView courses = (ListView) main.findViewById(R.id.runlist);
        courses.performItemClick(null, 0, 0);
        EditCourseActivity editor = AppHost.follow(main, EditCourseActivity.class);
        draw(editor);
        // The example course holds five waypoints, its three controls plus start and finish.
        assertEquals(5, editor.course.getControlCount());

        // Demo limit: no sixth control.
        tap(editor, 20, 20);
        tap(editor, 240, 700);
        assertEquals("The demo version allows courses with at most five controls.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, editor.course.getControlCount());

        // Delete control 2, then save.
        Waypoint second = (Waypoint) editor.course.getControls().get(2);
        // Tool buttons sit in a left column 74 pixels apart, so this taps the fourth one; pressing
        // on the control then asks for confirmation.
        tap(editor, 20, 20 + 3 * 74);
        PointF p = screen(editor, second.latitude, second.longitude);
        touch(editor, MotionEvent.ACTION_DOWN, p.x, p.y);
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, editor.course.getControlCount());
        assertEquals("2", ((Waypoint) editor.course.getControls().get(2)).name);
        draw(editor);
        // The button at the top right saves; reading the file back shows the deletion was written.
        tap(editor, 480 - 40, 20);
        GpxCourse saved = new GpxCourse("ExampleCourse");
        saved.load();
        assertEquals(4, saved.getControlCount());

        // Add a control at the end and move it, then undo.
        tap(editor, 20, 20);
        tap(editor, 240, 700);
        assertEquals(5, editor.course.getControlCount());
        Waypoint added = (Waypoint) editor.course.getControls().lastElement();
        // A control added at the end takes over the finish type.
        assertEquals("FinishPoint", added.type);
        // The second button moves a control; dragging 30 pixels right and up must shift it more
        // than 20 pixels to the right on screen.
        tap(editor, 20, 20 + 74);
        p = screen(editor, added.latitude, added.longitude);
        touch(editor, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(editor, MotionEvent.ACTION_MOVE, p.x + 30, p.y - 30);
        touch(editor, MotionEvent.ACTION_UP, p.x + 30, p.y - 30);
        draw(editor);
        assertTrue(screen(editor, added.latitude, added.longitude).x > p.x + 20);
        // The right-hand button in the second row undoes the add, so the count drops back to 4.
        tap(editor, 480 - 40, 20 + 74);
        assertEquals(4, editor.course.getControlCount());

        // The gate tool turns a control into a gate, drawn from its first frame as it is stored;
        // the file keeps it.
        Waypoint first = (Waypoint) editor.course.getControls().get(1);
        // The third button turns the tapped control into a gate.
        tap(editor, 20, 20 + 2 * 74);
        p = screen(editor, first.latitude, first.longitude);
        touch(editor, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(editor, MotionEvent.ACTION_UP, p.x, p.y);
        // Two frames in a row must draw the same lines, so the gate looks the same from its first
        // frame on.
        assertEquals(lines(editor), lines(editor));
        tap(editor, 480 - 40, 20);
        saved = new GpxCourse("ExampleCourse");
        saved.load();
        assertTrue(((Waypoint) saved.getControls().get(1)).isActive());
    }

    @Test
    public void propertiesAreSavedAndTheEditorReloadsThem() throws Exception {
        MainActivity main = startNamed();
        EditCourseActivity editor = openCourse(main, "ExampleCourse");
        // Menu item 1 opens the properties screen for result code 32.
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(32, shadowOf(editor).peekNextStartedActivityForResult().requestCode);
        CoursePropertiesActivity properties = AppHost.follow(editor, CoursePropertiesActivity.class);
        ((Spinner) properties.findViewById(R.id.course_type)).setSelection(2);
        // The spinner's choice reaches courseType through posted work, so the test idles until it
        // arrives.
        AppHost.waitFor(() -> properties.courseType == 2);
        ((EditText) properties.findViewById(R.id.time_limit)).setText("45");
        ((CheckBox) properties.findViewById(R.id.allow_ol_support)).setChecked(false);
        Spinner map = (Spinner) properties.findViewById(R.id.map);
        map.setSelection(0);
        // Entry 0 of the map spinner is the no-map choice, which saves as an empty map name.
        assertEquals("(no map)", map.getSelectedItem());
        properties.findViewById(R.id.save_properties).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(properties).getResultCode());

        // Passing the result code back makes the editor reload the course with the new type,
        // limit, map and position setting.
        shadowOf(editor).receiveResult(new Intent(editor, CoursePropertiesActivity.class), shadowOf(properties).getResultCode(), null);
        assertEquals(2, editor.course.getRaceType());
        assertEquals(45, editor.course.getRaceTimeLimit());
        assertEquals("", editor.course.getMapName());
        assertFalse(editor.course.getAllowShowPosition());
        draw(editor);
        // A scale bar built afresh against the same view and calibration must match the editor's
        // private distanceMarker, read by reflection, to within half a pixel.
        ScaleBar expected = new ScaleBar(editor.mapView, editor.calibration);
        expected.update();
        java.lang.reflect.Field shown = EditCourseActivity.class.getDeclaredField("distanceMarker");
        shown.setAccessible(true);
        assertEquals(expected.getBarLeft(), ((ScaleBar) shown.get(editor)).getBarLeft(), 0.5f);

        // Without a maps folder only the no-map entry is offered.
        for (File file : MapsTest.maps().listFiles()) {
            file.delete();
        }
        MapsTest.maps().delete();
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        CoursePropertiesActivity again = AppHost.follow(editor, CoursePropertiesActivity.class);
        assertEquals(1, ((Spinner) again.findViewById(R.id.map)).getCount());
    }

    @Test
    public void courseTableShowsLegAndTotalLengths() {
        MainActivity main = startNamed();
        EditCourseActivity editor = openCourse(main, "ExampleCourse");
        editor.onOptionsItemSelected(new RoboMenuItem(3));
        CourseTableActivity table = AppHost.follow(editor, CourseTableActivity.class);
        ListView list = (ListView) table.findViewById(R.id.coursetablelist);
        // Menu item 3 opens the course table, with six rows for the five-waypoint example.
        assertEquals(6, list.getAdapter().getCount());
        GpxCourse course = editor.course;
        Waypoint start = (Waypoint) course.getControls().get(0);
        Waypoint first = (Waypoint) course.getControls().get(1);
        float[] leg = new float[1];
        // distanceBetween writes metres into leg[0]; it is cut to an int as in the table.
        Location.distanceBetween(start.latitude, start.longitude, first.latitude, first.longitude, leg);
        String row = AppHost.rowText(list, 2);
        assertTrue(row, row.startsWith("1 | " + new java.text.DecimalFormat("#.######").format(first.latitude)));
        // For the first leg the leg length and the running total are equal, so the same number
        // appears twice in the row.
        assertTrue(row, row.contains(" | " + (int) leg[0] + " | " + (int) leg[0]));
        assertTrue(AppHost.rowText(list, 5).contains(" | " + course.getTotalDistance()));
    }

    @Test
    public void ownPositionIsShownOrLocationSettingsOffered() {
        MainActivity main = startNamed();
        EditCourseActivity editor = openCourse(main, "ExampleCourse");
        LocationManager locationManager = (LocationManager) editor.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, menu item 4 offers a dialog whose positive button opens the location
        // source settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        editor.onOptionsItemSelected(new RoboMenuItem(4));
        // An always-true condition just runs the posted work once so the dialog can appear.
        AppHost.waitFor(() -> true);
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(editor).getNextStartedActivity().getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.06);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // Once GPS is on and a fix is simulated, the editor records that it has a fix; menu item 5
        // then leaves tracking off.
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.waitFor(() -> editor.hasGpsFix);
        draw(editor);
        editor.onOptionsItemSelected(new RoboMenuItem(5));
        assertFalse(editor.tracking);
    }
}
