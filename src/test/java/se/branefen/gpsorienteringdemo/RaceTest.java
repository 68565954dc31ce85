/*
 * Runs races end to end. A test writes or picks a course, starts it from its row in the courses
 * tab, then feeds timed GPS fixes through the shadow LocationManager. RaceService, built by hand
 * from the intent the race screen started, decides the punches. startRace sets race, service, gps
 * and controls, and fix advances time, so startRace must run before fix, control or nextControl.
 * Results are read from the next-control label, started intents, toasts and the GPX files in the
 * result folder, whose tags count tallies.
 */
package se.branefen.gpsorienteringdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class RaceTest {

    MainActivity main;
    RaceActivity race;
    ServiceController<RaceService> service;
    LocationManager gps;
    /**
     * The controls of the running course in file order, loaded by startRace so fix can aim at
     * them.
     */
    Vector<Waypoint> controls;
    /**
     * A fixed start in epoch milliseconds that fix moves forward, so every fix time, and every
     * time in the result files, follows from it.
     */
    long time = 1700000000000L;
    /**
     * Run by startRace after the main activity starts and before the course list loads, so a test
     * can write its own course first.
     */
    Runnable beforeRace;

    @After
    public void stopService() {
        // Null when no race was started, or after a test has cleared it following its own destroy.
        if (service != null) {
            service.destroy();
        }
    }

    /** A GPS fix some seconds after the last one, metres north of a point. */
    void fix(Waypoint w, double metresNorth, long seconds) {
        // The clock moves before the fix is built, so seconds is the gap since the previous fix.
        time += seconds * 1000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // At about 111200 m per degree of latitude, 100 m north adds roughly 0.0009 degrees;
        // longitude stays the same.
        location.setLatitude(w.latitude + metresNorth / 111200);
        location.setLongitude(w.longitude);
        location.setAccuracy(4);
        location.setAltitude(25);
        location.setTime(time);
        shadowOf(gps).simulateLocation(location);
        // With a condition that is already true, waitFor only lets the simulated location be
        // handled before the caller checks its effect.
        AppHost.waitFor(() -> true);
    }

    Waypoint control(int index) {
        return controls.get(index);
    }

    /** A course on the example map, saved as the editor saves it. */
    static void writeCourse(String name, int controlCount, boolean gate) {
        GpxCourse course = new GpxCourse(name);
        for (int i = 0; i < controlCount; i++) {
            // The first waypoint is the start and the last the finish; with controlCount 3 the
            // types are StartPoint, Control, FinishPoint.
            String type = i == 0 ? "StartPoint" : i == controlCount - 1 ? "FinishPoint" : "Control";
            // Each waypoint is 0.001 degrees, about 111 m, north of the last, and odd ones sit
            // 0.002 degrees further east, so the course zigzags.
            Waypoint w = new Waypoint(i == 0 ? "Start" : Integer.toString(i), type, 59.329 + 0.001 * i, 18.055 + 0.002 * (i % 2));
            // Only control 1 becomes a gate, with status 1 and a gate angle of 90 degrees.
            if (gate && i == 1) {
                w.setStatus(1);
                w.gateAngle = 90;
            }
            course.getControls().add(w);
        }
        course.setMapName("ExampleMap");
        // The checked exception is wrapped because writeCourse runs inside the Runnable
        // beforeRace, which cannot throw one.
        try {
            course.save("Eva");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app, taps the run button of a course row and lets the first fix start the service. */
    void startRace(String courseName) {
        main = CoursesTest.startNamed();
        if (beforeRace != null) {
            beforeRace.run();
        }
        // The courses tab is fragment 1, and loadCourses reloads it so a course written by
        // beforeRace is listed.
        CourseListFragment fragment = (CourseListFragment) main.getFragmentManager().getFragments().get(1);
        fragment.loadCourses();
        ListView courses = (ListView) main.findViewById(R.id.runlist);
        int row = 0;
        // Matching the name plus a space keeps it from matching a longer course name that starts
        // the same way.
        while (!AppHost.rowText(courses, row).startsWith(courseName + " ")) {
            row++;
        }
        // The row view is built from the adapter to reach its run button. The click must start an
        // activity for a result with request code 4.
        courses.getAdapter().getView(row, null, courses).findViewById(R.id.run_button).performClick();
        assertEquals(4, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        race = AppHost.follow(main, RaceActivity.class);
        gps = (LocationManager) race.getSystemService(Context.LOCATION_SERVICE);
        // The course is loaded again here only to learn where its controls lie.
        GpxCourse course = new GpxCourse(courseName);
        course.load();
        controls = course.getControls();
        fix(control(0), 100, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RaceService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and given a start command here.
        service = Robolectric.buildService(RaceService.class, started).create().startCommand(0, 1);
        AppHost.waitFor(() -> true);
    }

    /** The menu groups that onPrepareOptionsMenu shows or hides. */
    static java.util.Map<Integer, Boolean> shownGroups(Activity activity) {
        java.util.Map<Integer, Boolean> groups = new java.util.HashMap<>();
        // A dynamic proxy implements Menu and records each setGroupVisible call as group id mapped
        // to visibility.
        Menu menu = (Menu) java.lang.reflect.Proxy.newProxyInstance(Menu.class.getClassLoader(), new Class<?>[] {Menu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setGroupVisible")) {
                        groups.put((Integer) args[0], (Boolean) args[1]);
                    }
                    // Other calls return false, 0 or null by return type, so onPrepareOptionsMenu
                    // can run without a real menu.
                    return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                });
        activity.onPrepareOptionsMenu(menu);
        return groups;
    }

    String nextControl() {
        return ((TextView) race.findViewById(R.id.nextCheckpointNumber)).getText().toString();
    }

    static File[] results(String suffix) {
        // Lists files in the result folder whose names end with the suffix: ".gpx" gives every
        // result, "ABORTED.gpx" only aborted ones.
        return new File(AppHost.root(), "result").listFiles((dir, name) -> name.endsWith(suffix));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    static int count(String text, String part) {
        // split with limit -1 keeps trailing empty strings, so the parts minus one are the
        // occurrences: "a<x>b<x>" splits into a, b and "", giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void runACourseFromItsRowToTheResultsTab() throws Exception {
        startRace("ExampleCourse");
        assertEquals("Start", nextControl());
        // Standing on the start 2 s later punches it, and control 1 becomes next.
        fix(control(0), 0, 2);
        assertEquals("1", nextControl());
        NotificationManager notifications = (NotificationManager) race.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 154 reports the last punch.
        assertEquals("Last punch: Start", shadowOf(notifications).getNotification(154).extras.getString("android.text"));
        for (int i = 1; i <= 3; i++) {
            // Each control is first approached from 150 m north, then reached a minute later.
            fix(control(i), 150, 60);
            fix(control(i), 0, 60);
        }
        assertEquals("Finish", nextControl());
        fix(control(4), 0, 60);
        assertTrue(race.isFinishing());

        // One file is the example result already in the folder, named from ExampleCourse 1203; the
        // new result is the other one.
        File[] files = results(".gpx");
        assertEquals(2, files.length);
        File result = files[0].getName().startsWith("ExampleCourse 1203") ? files[1] : files[0];
        // The new name holds six digits, four digits and an eight-character word part.
        assertTrue(result.getName(), result.getName().matches("ExampleCourse \\d{6} \\d{4} \\w{8}\\.gpx"));
        String gpx = read(result);
        // Four track segments, one per leg between the five controls, and a route point for each
        // of start, 1, 2, 3 and finish.
        assertEquals(4, count(gpx, "<trkseg>"));
        assertEquals(5, count(gpx, "<rtept"));
        assertEquals(0, count(gpx, "manual_punch"));
        // The fix two seconds after the initial time value is written as an ISO UTC timestamp.
        assertTrue(gpx.contains("<time>2023-11-14T22:13:22Z</time>"));

        // onResume reloads results. Waiting until ResultCache has no listeners left lets the list
        // fill before its two rows are counted.
        main.onResume();
        AppHost.waitFor(() -> ResultCache.listeners.isEmpty());
        assertEquals(2, ((ListView) main.findViewById(R.id.resultlist)).getAdapter().getCount());
    }

    @Test
    public void manualAndGesturePunchesAreMarkedInTheFile() throws Exception {
        startRace("ExampleCourse");
        fix(control(0), 0, 2);
        // Far from control 1: asked to punch anyway.
        race.findViewById(R.id.nextCheckpointNumber).performClick();
        // Confirming the dialog punches control 1 by hand, so control 2 is next.
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", nextControl());
        // 40 m from control 2, outside the punch radius but near: punched at once.
        fix(control(2), 40, 10);
        assertEquals("2", nextControl());
        race.findViewById(R.id.nextCheckpointNumber).performClick();
        AppHost.waitFor(() -> true);
        assertEquals("3", nextControl());
        // The gesture: the phone held on x, y, x, y, x.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Sensor timestamps are in nanoseconds and start at 1 s.
        long nanos = 1000000000L;
        for (int step = 0; step < 5; step++) {
            float[] values = step % 2 == 0 ? new float[] {9.8f, 0, 0} : new float[] {0, 9.8f, 0};
            for (int held = 0; held < 2; held++) {
                // Each reading comes 0.4 s after the last, and each pose gets two, so a pose lasts
                // 0.8 s and the five poses span 4 s.
                nanos += 400000000L;
                // Readings go straight into the service's listener rather than through the
                // SensorManager.
                service.get().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(nanos).setValues(values).build());
            }
        }
        AppHost.waitFor(() -> true);
        assertEquals("Finish", nextControl());
        // stopRace(true) leaves an ABORTED result file, which is read next.
        service.get().stopRace(true);
        String gpx = read(results("ABORTED.gpx")[0]);
        // Controls 1, 2 and 3, and the segment that the stop ends.
        assertEquals(4, count(gpx, "<manual_punch>true</manual_punch>"));
    }

    @Test
    public void liveMapWithManualPunchAndSupportSettings() {
        startRace("ExampleCourse");
        fix(control(0), 0, 2);
        // After the start punch the live map button is shown. Pressing it closes the race screen
        // and starts the live map for this course.
        assertTrue(race.findViewById(R.id.showMap).isShown());
        race.findViewById(R.id.showMap).performClick();
        assertTrue(race.isFinishing());
        Intent intent = shadowOf(race).getNextStartedActivity();
        assertEquals("ExampleCourse", intent.getStringExtra("coursename"));
        RaceLiveMapActivity live = Robolectric.buildActivity(RaceLiveMapActivity.class, intent).setup().get();
        // Measuring, laying out and drawing at 480 by 800 gives the view a size before touches are
        // sent.
        live.mapView.measure(480, 800);
        live.mapView.layout(0, 0, 480, 800);
        live.mapView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)));
        fix(control(1), 30, 30);
        long now = android.os.SystemClock.uptimeMillis();
        // Actions 0 and 1 are ACTION_DOWN and ACTION_UP, a tap 50 px from the right edge near the
        // top. With the runner 30 m from control 1, this punches it and makes control 2 current.
        live.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, 480 - 50, 40, 0));
        live.mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 1, 480 - 50, 40, 0));
        assertEquals("2", RaceService.getInstance().getCurrentPoint().name);

        Menu menu = new RoboMenu(live);
        live.onCreateOptionsMenu(menu);
        // The third item is id 6 in group 2, and the fourth item is in group 3. Before support is
        // turned on, group 2 is shown and group 3 hidden.
        assertEquals(6, menu.getItem(2).getItemId());
        assertEquals(2, menu.getItem(2).getGroupId());
        assertEquals(3, menu.getItem(3).getGroupId());
        assertEquals(Boolean.TRUE, shownGroups(live).get(2));
        assertEquals(Boolean.FALSE, shownGroups(live).get(3));
        live.onOptionsItemSelected(menu.getItem(2));
        // Item 6 opens the support settings for a result with request code 36.
        assertEquals(36, shadowOf(live).peekNextStartedActivityForResult().requestCode);
        RaceSupportSettingsActivity support = AppHost.follow(live, RaceSupportSettingsActivity.class);
        // The show-position box stays disabled until the active option is clicked.
        assertFalse(support.findViewById(R.id.ol_support_show_pos).isEnabled());
        support.findViewById(R.id.ol_support_active).performClick();
        assertTrue(support.findViewById(R.id.ol_support_show_pos).isEnabled());
        ((CheckBox) support.findViewById(R.id.ol_support_show_pos)).setChecked(true);
        support.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(support).getResultCode());
        // Once the settings are saved and returned, the two groups swap visibility.
        shadowOf(live).receiveResult(new Intent(live, RaceSupportSettingsActivity.class), Activity.RESULT_OK, null);
        assertEquals(Boolean.FALSE, shownGroups(live).get(2));
        assertEquals(Boolean.TRUE, shownGroups(live).get(3));

        // Back from the live map starts RaceActivity.
        live.onBackPressed();
        assertEquals(RaceActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void abortAtTheStartStopsAtOnceAndLaterAsks() throws Exception {
        startRace("ExampleCourse");
        // Item 1 before the start is punched ends the race at once with no question. The one .gpx
        // file is the example result already there.
        race.onOptionsItemSelected(new RoboMenuItem(1));
        AppHost.waitFor(() -> true);
        assertTrue(race.isFinishing());
        assertEquals(1, results(".gpx").length);
        // Destroyed now so the next startRace builds a fresh service.
        service.destroy();

        // Once the start and control 1 are punched, item 1 needs a confirmation and then asks
        // whether to save.
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            startRace("ExampleCourse");
            fix(control(0), 0, 2);
            fix(control(1), 0, 60);
            race.onOptionsItemSelected(new RoboMenuItem(1));
            MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals("Save the result?", shadowOf(MainScreenTest.shownDialog()).getTitle().toString());
            MainScreenTest.clickDialog(answer);
            assertTrue(race.isFinishing());
            // "No" discards the track; "yes" saves it as ABORTED.
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE ? 2 : 1, results(".gpx").length);
            // Each run's service is destroyed here; clearing service after the loop keeps the
            // @After method from destroying the last one again.
            service.destroy();
        }
        service = null;
        // Only the positive answer wrote an ABORTED file, and that file is read here.
        String gpx = read(results("ABORTED.gpx")[0]);
        // Start and 1 punched, 2, 3 and the finish not: each listed once.
        assertEquals(5, count(gpx, "<rtept"));
        assertEquals(1, count(gpx, "<name>2</name>"));
        assertEquals(2, count(gpx, "<trkseg>"));
    }

    @Test
    public void serviceWithoutACourseCancelsTheRace() {
        AppHost.startMain();
        // A restart by the system brings no intent; a course file can go missing.
        for (Intent intent : new Intent[] {null, new Intent().putExtra("coursefile", "Missing.gpx")}) {
            // Built without a start intent; onStartCommand is called directly with each case.
            RaceService started = Robolectric.buildService(RaceService.class).create().get();
            started.onStartCommand(intent, 0, 1);
            assertTrue(shadowOf(started).isStoppedBySelf());
            java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The last broadcast must carry event RACE_CANCELED, and the service must have stopped
            // itself.
            assertEquals("RACE_CANCELED", sent.get(sent.size() - 1).getStringExtra("event"));
            started.onDestroy();
        }
    }

    @Test
    public void settingsDuringARaceApplyOnReturn() {
        startRace("ExampleCourse");
        // Item 4 opens the race settings for a result with request code 18. The settings activity
        // is built, and the preferences are then changed directly.
        race.onOptionsItemSelected(new RoboMenuItem(4));
        assertEquals(18, shadowOf(race).peekNextStartedActivityForResult().requestCode);
        Robolectric.buildActivity(SettingsAtRaceActivity.class, shadowOf(race).getNextStartedActivity()).setup();
        PreferenceManager.getDefaultSharedPreferences(race).edit().putBoolean("keep_display_on", true)
                .putBoolean("prefer_portrait_orientation", false).commit();
        // The race screen applies the stored settings when the result returns. The keep-screen-on
        // flag is set, and with portrait not preferred the screen turns landscape.
        shadowOf(race).receiveResult(new Intent(race, SettingsAtRaceActivity.class), Activity.RESULT_OK, null);
        assertTrue((race.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, race.getRequestedOrientation());
    }

    @Test
    public void demoRunsNoRaceWithFiveResultsStored() throws Exception {
        main = CoursesTest.startNamed();
        // The example result plus four copies, each with a different six-digit part in its name,
        // make five stored results.
        File example = new File(AppHost.root(), "result/ExampleCourse 120324 1054.gpx");
        for (int i = 1; i <= 4; i++) {
            Files.copy(example.toPath(), new File(example.getParentFile(), "ExampleCourse 12032" + i + " 1000.gpx").toPath());
        }
        ListView courses = (ListView) main.findViewById(R.id.runlist);
        // Row 0's run button must show the demo limit message and start no RaceActivity.
        courses.getAdapter().getView(0, null, courses).findViewById(R.id.run_button).performClick();
        assertEquals("The demo version stores at most five results.", shadowOf(MainScreenTest.shownDialog()).getMessage().toString());
        assertFalse(AppHost.started(main, RaceActivity.class));
    }

    @Test
    public void punchRadiusAndDwellTime() {
        startRace("ExampleCourse");
        fix(control(0), 0, 2);
        // 8 m away: in the zone, punched after 3 s.
        fix(control(1), 8, 60);
        assertEquals("1", nextControl());
        // The first 8 m fix starts the dwell, and the second, 3 s later, completes it.
        fix(control(1), 8, 3);
        assertEquals("2", nextControl());
        // 20 m away: outside the 15 m radius, never punched.
        fix(control(2), 20, 60);
        fix(control(2), 20, 10);
        assertEquals("2", nextControl());
        // 14 m away: punched after 5 s in the zone.
        fix(control(2), 14, 1);
        // The dwell starts at the first 14 m fix, so 4 s in the zone is not yet enough.
        fix(control(2), 14, 4);
        assertEquals("2", nextControl());
        // The fifth second completes the dwell and punches control 2.
        fix(control(2), 14, 1);
        assertEquals("3", nextControl());
    }

    @Test
    public void gateIsPunchedWhenThePathCrossesIt() {
        beforeRace = () -> writeCourse("GateCourse", 3, true);
        startRace("GateCourse");
        fix(control(0), 0, 2);
        // At 90 degrees the gate line runs north-south: walking along it crosses nothing.
        Waypoint gate = control(1);
        // Going from 15 m south to 15 m north of the gate runs along its line, so control 1 stays
        // unpunched.
        fix(gate, -15, 30);
        fix(gate, 15, 10);
        assertEquals("1", nextControl());
        // From west of the gate to east of it.
        fix(new Waypoint("", "", gate.latitude, gate.longitude - 0.0002), 0, 30);
        fix(new Waypoint("", "", gate.latitude, gate.longitude + 0.0002), 0, 10);
        assertEquals("Finish", nextControl());
    }

    @Test
    public void demoStopsTheRaceAfterFourPunchesPastTheStart() throws Exception {
        // Seven controls leave six after the start, so stopping after four punches past the start
        // cuts the course short.
        beforeRace = () -> writeCourse("LongCourse", 7, false);
        startRace("LongCourse");
        // The start and controls 1 to 4 are punched a minute apart, and after the fourth punch
        // past the start the race ends without asking.
        for (int i = 0; i <= 4; i++) {
            fix(control(i), 0, 60);
        }
        assertTrue(race.isFinishing());
        String gpx = read(results("ABORTED.gpx")[0]);
        // All seven controls are listed as route points, and the four legs as segments.
        assertEquals(7, count(gpx, "<rtept"));
        assertEquals(4, count(gpx, "<trkseg>"));
    }

    @Test
    public void trackIsLoggedAtTheLogInterval() throws Exception {
        startRace("ExampleCourse");
        // The interval is set after the service has started, so the service is destroyed and
        // rebuilt with the course file to read the new value.
        PreferenceManager.getDefaultSharedPreferences(race).edit().putString("log_interval", "5").commit();
        service.destroy();
        service = Robolectric.buildService(RaceService.class, new Intent(race, RaceService.class).putExtra("coursefile", "ExampleCourse.gpx")).create().startCommand(0, 1);
        fix(control(0), 0, 2);
        for (int i = 1; i <= 20; i++) {
            // Twenty fixes one second apart, each a metre further north and 101 to 120 m from
            // control 1, stay out of its zone, so only track logging is exercised.
            fix(control(1), 100 + i, 1);
        }
        service.get().stopRace(true);
        String gpx = read(results("ABORTED.gpx")[0]);
        // The start punch, then one point every 5 s over 20 s.
        assertEquals(5, count(gpx, "<trkpt"));
    }
}
