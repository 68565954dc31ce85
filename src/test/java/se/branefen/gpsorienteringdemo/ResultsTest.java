/*
 * Robolectric tests of the result screens: the per-leg table, rogaining scoring, the ranking of
 * one course, the map with its track settings, the altitude profile, KML export, track colours and
 * the locking of ResultCache. The helpers derive extra GPX results from the bundled example by
 * string replacement, write them into the result folder and reload the result list. A result opens
 * by clicking its row in the main screen and following the activity that the click started. Tests
 * that add results go through startWithResults, which waits until ResultCache.listeners is empty
 * so that the lists are loaded before anything reads them.
 */
package se.branefen.gpsorienteringdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    /**
     * Clicks the given row of the main screen's result list, then hands back the
     * ResultTableActivity that the click started, as AppHost.follow builds it.
     */
    static ResultTableActivity openResult(MainActivity main, int row) {
        ListView results = (ListView) main.findViewById(R.id.resultlist);
        results.performItemClick(null, row, row);
        return AppHost.follow(main, ResultTableActivity.class);
    }

    /**
     * Joins the text of every adapter row with a newline, so each expected row in the tests ends
     * in "\n", and the heading row, which is adapter row 0, comes first.
     */
    static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(AppHost.rowText(list, i)).append("\n");
        }
        return text.toString();
    }

    static File resultDir() {
        return new File(AppHost.root(), "result");
    }

    static String example() throws Exception {
        // The path is relative, so the tests must run with the module folder as the working
        // directory.
        return RaceTest.read(new File("src/main/assets/example_result.gpx"));
    }

    /** Another result of the example course, made from the example with edits. */
    static void writeResult(String name, String gpx) throws Exception {
        // Writes UTF-8 bytes and replaces any result of the same name.
        Files.write(new File(resultDir(), name).toPath(), gpx.getBytes("UTF-8"));
    }

    /**
     * extra holds pairs of file name and GPX text; an odd count throws
     * ArrayIndexOutOfBoundsException at extra[i + 1].
     */
    static MainActivity startWithResults(String... extra) throws Exception {
        MainActivity main = CoursesTest.startNamed();
        for (int i = 0; i < extra.length; i += 2) {
            writeResult(extra[i], extra[i + 1]);
        }
        ((ResultListFragment) main.getFragmentManager().getFragments().get(2)).reloadResultList();
        // The reload runs in the background, and the lists are only complete once every listener
        // has been removed.
        AppHost.waitFor(() -> ResultCache.listeners.isEmpty());
        return main;
    }

    /** Two fingers that spread apart on a view. */
    static void pinch(android.view.View view) {
        // Sends one gesture: step -1 is ACTION_DOWN with one finger, step 0 puts the second finger
        // down at pointer index 1, and steps 1 to 10 move both fingers.
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = -1; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            for (int i = 0; i < 2; i++) {
                // The fingers sit at 240 ∓ (50 + 15·step) on one line: 190 and 290 (100 apart) at
                // steps -1 and 0, 40 and 440 (400 apart) at step 10.
                at[i].x = 240 + (2 * i - 1) * (50 + 15 * Math.max(0, step));
                at[i].y = 400;
            }
            int action = step < 0 ? MotionEvent.ACTION_DOWN : step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            int count = step < 0 ? 1 : 2;
            // Each event comes 20 ms after the one before; at step -1 only the first pointer of
            // ids and at is read.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * (step + 1), action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void resultTableShowsEachLegWithTimesLengthsAndPace() {
        MainActivity main = AppHost.startMain();
        ResultTableActivity table = openResult(main, 0);
        assertEquals("Leg time | Total time | Track length | Extra % | Pace \n"
                + "1 | 3:15 | 3:15 | 584 | +0% | 5:33  \n"
                + "2 | 2:18 | 5:33 | 412 | +0% | 5:34  \n"
                + "3 | 2:48 | 8:21 | 500 | +0% | 5:35  \n"
                + "Finish | 3:15 | 11:36 | 584 | +0% | 5:33  \n"
                + "TOTAL | 11:36 | 2081 | +0% | 5:34  \n", rows((ListView) table.findViewById(R.id.raceresultlist)));
    }

    @Test
    public void rogainingScoresWithTimePenaltyAndDemoNoticeForLongResults() throws Exception {
        // racetype 2 turns the example into rogaining, with a 10-minute limit and 2 points lost
        // per started minute over it.
        String rogaine = example().replace("<racetype>0</racetype>",
                "<racetype>2</racetype><racetimelimit>10</racetimelimit><racepenalty_timelimit>2</racepenalty_timelimit>");
        for (int i = 1; i <= 3; i++) {
            // Controls 1, 2 and 3 get values 10, 20 and 30, 60 points in all, so the total is 60 -
            // 4 = 56.
            rogaine = rogaine.replace("<name>" + i + "</name>", "<name>" + i + "</name><extensions><value>" + (10 * i) + "</value></extensions>");
        }
        // The first track segment including its closing tag, which is 9 characters long.
        String segment = example().substring(example().indexOf("<trkseg>"), example().indexOf("</trkseg>") + 9);
        // Puts two more copies of that segment between the first and second segments, so this
        // result gets a longer track than the example.
        String longRace = example().replace("</trkseg>\n    <trkseg>", "</trkseg>" + segment + segment + "<trkseg>");
        MainActivity main = startWithResults("ExampleCourse 130101 1000.gpx", rogaine, "ExampleCourse 110101 1000.gpx", longRace);

        ResultTableActivity table = openResult(main, 0);
        String rows = rows((ListView) table.findViewById(R.id.raceresultlist));
        // 11:36 over the 10 minute limit: 2 started minutes at 2 points.
        assertTrue(rows, rows.contains("Penalty (points per minute) | -4 |   (2*2)\n"));
        assertTrue(rows, rows.endsWith("TOTAL | 11:36 | 2081 | 56\n"));

        // Row 2 is "ExampleCourse 110101", the longer result; opening it shows the demo dialog.
        openResult(main, 2);
        assertEquals("Demo Version", shadowOf(MainScreenTest.shownDialog()).getTitle().toString());
    }

    @Test
    public void resultsOfOneCourseAreRankedAndOpenTheirTable() throws Exception {
        // Timestamps beginning T10:5 become T10:4, ten minutes earlier, so the asserted total
        // grows from 11:36 to 21:36.
        String slower = example().replace("Example runner", "Slow runner").replace("T10:5", "T10:4");
        String aborted = example().replace("Example runner", "Lost runner");
        // The ABORTED file name makes the ranking show "Aborted" and place this runner last.
        MainActivity main = startWithResults("ExampleCourse 130101 1000.gpx", slower, "ExampleCourse 130102 1000 abc ABORTED.gpx", aborted);
        ListView courses = (ListView) main.findViewById(R.id.runlist);
        courses.getAdapter().getView(0, null, courses).findViewById(R.id.course_result_button).performClick();
        assertEquals(23, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        ResultForOneCourseTableActivity ranking = AppHost.follow(main, ResultForOneCourseTableActivity.class);
        ListView list = (ListView) ranking.findViewById(R.id.course_result_list);
        assertEquals("# | Runner | Total time | Score\n1 | Example runner | 0:11:36 | 0\n2 | Slow runner | 0:21:36 | 0\n3 | Lost runner | Aborted | 0\n", rows(list));
        // Row 2 is "Slow runner", because row 0 is the heading; its file is the one written as
        // 130101.
        list.performItemClick(null, 2, 2);
        Intent open = shadowOf(ranking).getNextStartedActivityForResult().intent;
        assertEquals("ExampleCourse 130101 1000.gpx", open.getStringExtra("resultfile"));
        Robolectric.buildActivity(ResultTableActivity.class, open).setup();

        // With every GPX result deleted, a new ranking of the same course finds none, shows its
        // notice and finishes with result code 219.
        for (File file : resultDir().listFiles((dir, name) -> name.endsWith(".gpx"))) {
            file.delete();
        }
        ResultForOneCourseTableActivity empty = Robolectric.buildActivity(ResultForOneCourseTableActivity.class, ranking.getIntent()).setup().get();
        AppHost.waitFor(() -> ResultCache.listeners.isEmpty());
        assertEquals("There are no results for this course.", shadowOf(MainScreenTest.shownDialog()).getMessage().toString());
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(219, shadowOf(empty).getResultCode());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void routeOnTheMapWithTrackSettings() {
        MainActivity main = AppHost.startMain();
        ResultTableActivity table = openResult(main, 0);
        // Menu item 1 of the table starts the map with request code 9.
        table.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(9, shadowOf(table).peekNextStartedActivityForResult().requestCode);
        ResultMapActivity map = AppHost.follow(table, ResultMapActivity.class);
        // scaleBar is set only once the map has loaded, so the checks after it wait for that.
        AppHost.waitFor(() -> map.scaleBar != null);
        assertEquals("ExampleMap", map.mapName);
        assertEquals(4, map.routeData.size());
        assertEquals(GpxUtils.parseTimestamp("2012-03-24T11:05:36Z"), map.lastTimestamp);
        MapPoint first = (MapPoint) map.routeData.getLastRoute().points.firstElement();
        // The example's first route point must lie within 1 map pixel of (650, 350).
        assertEquals(650, first.mapX, 1);
        assertEquals(350, first.mapY, 1);
        // The raw numbers serve as measure specs whose mode bits are zero, that is UNSPECIFIED
        // with sizes 480 and 800.
        map.mapView.measure(480, 800);
        map.mapView.layout(0, 0, 480, 800);
        map.mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

        map.onOptionsItemSelected(new RoboMenuItem(1));
        TrackSettingsActivity settings = AppHost.follow(map, TrackSettingsActivity.class);
        assertEquals(1, ((android.widget.Spinner) settings.findViewById(R.id.color_coding)).getSelectedItemPosition());
        // The preview is locked: a pinch does not zoom it.
        ZoomImageView preview = AppHost.find(settings.getWindow().getDecorView(), ZoomImageView.class);
        android.graphics.Matrix before = new android.graphics.Matrix(preview.matrix);
        pinch(preview);
        assertEquals(before, preview.matrix);
        // The colour coding is changed in the preferences directly; the cancelled result and the
        // second draw then run with value 2.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putInt("color_coding", 2).commit();
        shadowOf(map).receiveResult(new Intent(map, TrackSettingsActivity.class), Activity.RESULT_CANCELED, null);
        map.mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void profileTogglesItsCurves() throws Exception {
        // The newer result was tracked without elevations.
        MainActivity main = startWithResults("ExampleCourse 130101 1000.gpx", example().replaceAll("<ele>[^<]*</ele>", ""));
        ResultTableActivity table = openResult(main, 1);
        table.onOptionsItemSelected(new RoboMenuItem(2));
        ResultProfileActivity profile = AppHost.follow(table, ResultProfileActivity.class);
        // Group 0 of the profile opened from row 1 is collapsed at first; turning off altitude
        // (item 2) and distance (item 8) expands it.
        assertEquals(Boolean.FALSE, RaceTest.shownGroups(profile).get(0));
        profile.onOptionsItemSelected(new RoboMenuItem(2));
        profile.onOptionsItemSelected(new RoboMenuItem(8));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(profile).getBoolean("profile_show_altitude", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(profile).getBoolean("profile_show_distance", true));
        assertEquals(Boolean.TRUE, RaceTest.shownGroups(profile).get(0));

        ResultTableActivity flatTable = openResult(main, 0);
        flatTable.onOptionsItemSelected(new RoboMenuItem(2));
        ResultProfileActivity flat = AppHost.follow(flatTable, ResultProfileActivity.class);
        ZoomImageView view = AppHost.find(flat.getWindow().getDecorView(), ZoomImageView.class);
        view.measure(480, 800);
        view.layout(0, 0, 480, 800);
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // profilePoints is private, so reflection reads it; the profile drawn for row 0 must have
        // more than two points and no NaN altitude.
        java.lang.reflect.Field points = ResultProfileActivity.class.getDeclaredField("profilePoints");
        points.setAccessible(true);
        java.util.List<?> profilePoints = (java.util.List<?>) points.get(flat);
        assertTrue(profilePoints.size() > 2);
        for (Object point : profilePoints) {
            assertFalse(Double.isNaN(((ProfilePoint) point).altitude));
        }
    }

    @Test
    public void kmlExportOffersTheTrackToAViewer() throws Exception {
        MainActivity main = AppHost.startMain();
        ResultTableActivity table = openResult(main, 0);
        // Menu item 5 writes my_track.kml even when no app resolves the view intent, in which case
        // it only shows the toast.
        table.onOptionsItemSelected(new RoboMenuItem(5));
        assertEquals("No app can show the track file.", ShadowToast.getTextOfLatestToast());
        String kml = RaceTest.read(new File(resultDir(), "my_track.kml"));
        // The asserted figure is one less than the number of Placemark tags, so the file holds six
        // of them.
        assertEquals(5, RaceTest.count(kml, "<Placemark>") - 1);
        assertTrue(kml, kml.contains("<coordinates>18.051759,59.327705</coordinates>"));

        Intent viewer = new Intent(Intent.ACTION_VIEW);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "earth";
        info.activityInfo.name = "earth.Viewer";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        // Registers a viewer for exactly this content URI and KML MIME type, so that the second
        // export finds an app and starts it.
        shadowOf(table.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("content://se.branefen.gpsorienteringdemo.provider/result/my_track.kml"),
                        "application/vnd.google-earth.kml+xml"), info);
        table.onOptionsItemSelected(new RoboMenuItem(5));
        Intent started = shadowOf(table).getNextStartedActivity();
        assertEquals("content://se.branefen.gpsorienteringdemo.provider/result/my_track.kml", started.getDataString());
        // With the FileProvider set up, the started URI opens and its bytes must equal the KML
        // file.
        Robolectric.setupContentProvider(android.support.v4.content.FileProvider.class);
        try (java.io.InputStream in = table.getContentResolver().openInputStream(started.getData())) {
            assertEquals(kml, new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void trackColourGoesFromGreenToRedBetweenTheLimits() {
        assertEquals(Color.BLUE, TrackSettingsActivity.colorForValue(8, 0, 360, 600));
        // Pace limits 6:00 and 10:00 per km are 10 and 6 km/h.
        assertEquals(Color.GREEN, TrackSettingsActivity.colorForValue(12, 1, 360, 600));
        // Value 8 lies between 6 and 10 km/h and gives rgb(255, 234, 0), a colour between green
        // and red.
        assertEquals(Color.rgb(255, 234, 0), TrackSettingsActivity.colorForValue(8, 1, 360, 600));
        assertEquals(Color.RED, TrackSettingsActivity.colorForValue(5, 1, 360, 600));
        // Speed limits: red at 4 km/h and below, green at 10 and above.
        assertEquals(Color.GREEN, TrackSettingsActivity.colorForValue(10, 2, 4, 10));
        assertEquals(Color.RED, TrackSettingsActivity.colorForValue(4, 2, 4, 10));
    }

    /** The load task adds to the results on its own thread: the lists read them under its lock. */
    @Test
    public void resultReadersHoldTheLockOfTheLoadTasksAdds() {
        AppHost.startMain();
        // The callback does nothing; the results are taken from the cache after AppHost.startMain.
        ResultCache cache = new ResultCache(RuntimeEnvironment.getApplication(), () -> { });
        boolean[] readWithoutLock = {false};
        // Swaps in a Vector whose iterator records whether the reading thread holds that vector's
        // monitor, so any of the three reads below that iterates without synchronizing on results
        // sets the flag.
        cache.results = new java.util.Vector(cache.results) {
            @Override
            public java.util.Iterator iterator() {
                readWithoutLock[0] |= !Thread.holdsLock(this);
                return super.iterator();
            }
        };
        assertTrue(cache.hasCourseId(((RaceResult) cache.results.get(0)).courseId));
        assertEquals(1, cache.findResults("ExampleCourse", ((RaceResult) cache.results.get(0)).courseId).size());
        assertEquals(1, cache.getAllResults().size());
        assertFalse(readWithoutLock[0]);
    }
}
