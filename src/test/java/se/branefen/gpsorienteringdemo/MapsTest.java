/*
 * Drives map calibration through the activities as a user would. Each test starts the main
 * activity, puts image and world files in the maps folder and opens a map from the Maps tab. It
 * then works the map's menus, dialogs and taps, and reloads the calibration file with a new
 * MapCalibration to see what reached disk. placeFixPoint relies on a fixed order: menu item,
 * confirmation, tap on the map, then the coordinate dialog. Rejected input is checked through the
 * latest toast text, and maps() is also used by MapRulesTest.
 */
package se.branefen.gpsorienteringdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    /**
     * All map images and calibration files live in this folder under the app's root.
     */
    static File maps() {
        return new File(AppHost.root(), "maps");
    }

    /** A user's map image, 400 x 300 pixels, not calibrated. */
    static void writeMap(String name) throws Exception {
        // The image is blank: only its name and its 400 by 300 size matter, to the map list and to
        // the pixel arithmetic in the tests.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(maps(), name + ".png"));
    }

    /** Starts the app, adds a map and taps its row in the Maps tab. */
    static CalibrateMapActivity openMap(MainActivity main, String name) {
        ((MapListFragment) main.getFragmentManager().getFragments().get(0)).reloadMapList();
        // The list has just been reloaded, so a map written after startup is in it. Rows are
        // scanned by prefix, and the name must be listed for the loop to end.
        ListView list = (ListView) main.findViewById(R.id.maplist);
        int row = 0;
        while (!AppHost.rowText(list, row).startsWith(name)) {
            row++;
        }
        // The row click must start an activity for a result with request code 6, and
        // AppHost.follow returns it as a CalibrateMapActivity.
        list.performItemClick(null, row, row);
        assertEquals(6, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        return AppHost.follow(main, CalibrateMapActivity.class);
    }

    static void tap(CalibrateMapActivity activity, float x, float y) {
        // Both events use the same point, 50 ms apart, so nothing moves between press and release.
        long now = SystemClock.uptimeMillis();
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Chooses a fix point from the menu, taps it on the map and types its coordinates. */
    static void placeFixPoint(CalibrateMapActivity activity, int point, float x, float y, String lat, String lon) {
        // The dialog that follows the menu item is confirmed before the tap, and the tap opens the
        // coordinate dialog filled in next.
        activity.onOptionsItemSelected(new RoboMenuItem(point));
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        tap(activity, x, y);
        AlertDialog dialog = MainScreenTest.shownDialog();
        EditText[] edits = new EditText[2];
        // The first EditText in the dialog takes the latitude. The longitude field is child 3 of
        // the same parent, so this depends on the dialog's layout order.
        edits[0] = AppHost.find(dialog.getWindow().getDecorView(), EditText.class);
        edits[1] = (EditText) ((android.view.ViewGroup) edits[0].getParent()).getChildAt(3);
        edits[0].setText(lat);
        edits[1].setText(lon);
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void calibrateAMapByTappingTwoPointsAndSave() throws Exception {
        MainActivity main = AppHost.startMain();
        writeMap("Forest");
        CalibrateMapActivity calibrate = openMap(main, "Forest");
        // The new map shows in the second row with no calibration yet.
        assertEquals("Forest | Not calibrated", AppHost.rowText((ListView) main.findViewById(R.id.maplist), 1));

        // Two fix points far apart on the image, (100, 100) and (300, 200), whose coordinates
        // differ in both latitude and longitude.
        placeFixPoint(calibrate, 1, 100, 100, "59.5", "18.0");
        assertTrue(calibrate.calibration.point1MapSet && calibrate.calibration.point1CoordSet);
        placeFixPoint(calibrate, 2, 300, 200, "59.49", "18.02");
        // Item 3 with its confirmation completes the calibration. Item 4 with its confirmation
        // closes the activity, and Forest.xml then holds the calibration.
        calibrate.onOptionsItemSelected(new RoboMenuItem(3));
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(calibrate.calibration.isCalibrated());
        calibrate.onOptionsItemSelected(new RoboMenuItem(4));
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(calibrate.isFinishing());

        // A new MapCalibration reads Forest.xml, so this checks the saved file and not the
        // activity's object.
        MapCalibration saved = new MapCalibration();
        assertTrue(saved.loadMap("Forest.xml"));
        assertTrue(saved.isCalibrated());
        assertEquals(59.5, saved.point1Geo.latitude, 1e-9);
        // Returning RESULT_OK to the main activity refreshes the list; after that, no row may
        // still read Not calibrated.
        shadowOf(main).receiveResult(new Intent(main, CalibrateMapActivity.class), Activity.RESULT_OK, null);
        ListView list = (ListView) main.findViewById(R.id.maplist);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            assertFalse(AppHost.rowText(list, row).contains("Not calibrated"));
        }
    }

    @Test
    public void outOfRangeFixPointResetsTheCalibration() throws Exception {
        MainActivity main = AppHost.startMain();
        CalibrateMapActivity calibrate = openMap(main, "ExampleMap");
        assertTrue(calibrate.calibration.isCalibrated());
        // "-" is not a number, so the coordinates are refused and the example calibration stays as
        // it was.
        placeFixPoint(calibrate, 1, 100, 100, "-", "18");
        assertEquals("Latitude must be -90 to 90 and longitude -180 to 180.", ShadowToast.getTextOfLatestToast());
        assertTrue(calibrate.calibration.isCalibrated());
        // 95 parses but is past 90. This time the refusal also clears the calibration, including
        // fix point 2 on the map.
        placeFixPoint(calibrate, 1, 100, 100, "95", "18");
        assertEquals("Latitude must be -90 to 90 and longitude -180 to 180.", ShadowToast.getTextOfLatestToast());
        assertFalse(calibrate.calibration.isCalibrated());
        assertFalse(calibrate.calibration.point2MapSet);

        // Item 5 with its confirmation brings the calibration back.
        calibrate.onOptionsItemSelected(new RoboMenuItem(5));
        MainScreenTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(calibrate.calibration.isCalibrated());
    }

    @Test
    public void calibrationPointsByNumberAndByGps() throws Exception {
        MainActivity main = AppHost.startMain();
        CalibrateMapActivity calibrate = openMap(main, "ExampleMap");
        // Item 6 opens the screen where both fix points are typed as numbers.
        calibrate.onOptionsItemSelected(new RoboMenuItem(6));
        CalibrationPointsActivity points = AppHost.follow(calibrate, CalibrationPointsActivity.class);

        LocationManager locationManager = (LocationManager) points.getSystemService(Context.LOCATION_SERVICE);
        // A fix with 5 m accuracy goes in through the shadow LocationManager before the GPS button
        // reads it.
        Location fix = new Location("gps");
        fix.setLatitude(59.4);
        fix.setLongitude(18.1);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        AppHost.waitFor(() -> true);
        // The GPS button copies the fix into fix point 1, where its latitude shows as 59.4.
        points.findViewById(R.id.useGps1).performClick();
        assertEquals("59.4", ((EditText) points.findViewById(R.id.coordCalib1Lat)).getText().toString());
        ((EditText) points.findViewById(R.id.coordCalib2Lat)).setText(".");
        // "." cannot be parsed as a latitude, so saving is refused with the range toast.
        points.findViewById(R.id.save_calib).performClick();
        assertEquals("Latitude must be -90 to 90 and longitude -180 to 180.", ShadowToast.getTextOfLatestToast());
        ((EditText) points.findViewById(R.id.coordCalib2Lat)).setText("59.39");
        points.findViewById(R.id.save_calib).performClick();
        assertEquals("Calibration saved", ShadowToast.getTextOfLatestToast());

        // The result goes back to the calibration activity by hand, with the same request code 6.
        // Its calibration then holds the values saved on the other screen.
        calibrate.onActivityResult(6, Activity.RESULT_OK, null);
        assertEquals(59.4, calibrate.calibration.point1Geo.latitude, 1e-9);
        assertEquals(18.1, calibrate.calibration.point1Geo.longitude, 1e-9);
        assertEquals(59.39, calibrate.calibration.point2Geo.latitude, 1e-9);

        // A calibration file that cannot be written is not reported as saved.
        new File(maps(), "ExampleMap.xml").delete();
        // A directory with the calibration file's name makes the next write fail.
        new File(maps(), "ExampleMap.xml").mkdir();
        ((EditText) points.findViewById(R.id.coordCalib2Lat)).setText("59.38");
        points.findViewById(R.id.save_calib).performClick();
        assertEquals("The file could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    static void writeWorldFile(String name, double... values) throws Exception {
        // Writes one value per line in the order given, the six-line world file layout;
        // append(double) writes 0 as 0.0.
        StringBuilder text = new StringBuilder();
        for (double value : values) {
            text.append(value).append("\n");
        }
        Files.write(new File(maps(), name).toPath(), text.toString().getBytes("UTF-8"));
    }

    @Test
    public void worldFileImportComputesBothFixPointsForTheZone() throws Exception {
        MainActivity main = AppHost.startMain();
        writeMap("Forest");
        // Pixels are 2 m with no rotation, and the top-left corner is at easting 674000, northing
        // 6581000. The y size is negative because rows run south.
        writeWorldFile("Forest.pgw", 2.0, 0, 0, -2.0, 674000, 6581000);
        CalibrateMapActivity calibrate = openMap(main, "Forest");
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(calibrate);
        calibrate.onCreateOptionsMenu(menu);
        calibrate.onPrepareOptionsMenu(menu);
        // With Forest.pgw next to the image, item 7 must be visible once the menu is prepared.
        assertTrue(menu.findItem(7).isVisible());
        calibrate.onOptionsItemSelected(new RoboMenuItem(7));
        CalibrationWorldFileImportActivity importer = AppHost.follow(calibrate, CalibrationWorldFileImportActivity.class);

        // Applying before a zone is chosen is refused.
        importer.findViewById(R.id.apply).performClick();
        assertEquals("Choose the UTM zone first.", ShadowToast.getTextOfLatestToast());
        ((Spinner) importer.findViewById(R.id.select_zone)).setSelection(33);
        // waitFor polls until the importer's latitude is no longer 0, that is, until fix point 1
        // has been computed for the chosen zone.
        AppHost.waitFor(() -> importer.latitude != 0);
        // 15 % of 400 x 300 pixels at 2 m: easting 674120, northing 6580910 in zone 33.
        double[] expected = new UtmConverter().toLatLon("33 N 674120 6580910");
        assertEquals(expected[0], importer.latitude, 1e-9);
        assertEquals(expected[1], importer.longitude, 1e-9);
        // Apply saves the calibration and closes the importer.
        importer.findViewById(R.id.apply).performClick();
        assertTrue(importer.isFinishing());

        MapCalibration saved = new MapCalibration();
        saved.loadMap("Forest.xml");
        assertTrue(saved.isCalibrated());
        // Fix point 1 lies at 15 % of the width, 0.15 x 400 = 60, and fix point 2 at 85 % of the
        // height, 0.85 x 300 = 255.
        assertEquals(60f, saved.getPoint1X(), 1e-3f);
        assertEquals(255f, saved.getPoint2Y(), 1e-3f);
        assertEquals(expected[0], saved.point1Geo.latitude, 1e-9);
    }

    @Test
    public void worldFileErrorsAndDelete() throws Exception {
        MainActivity main = AppHost.startMain();
        writeMap("Forest");
        CalibrateMapActivity calibrate = openMap(main, "Forest");
        String[][] cases = {{"2.0\n0.1\n0\n-2.0\n674000\n6581000\n", "Rotated world files are not supported."},
                {"2.0\n0\n0\n-1.5\n674000\n6581000\n", "The pixels of the world file are not square."},
                {"2.0\nnorth\n", "The world file could not be read."}};
        for (String[] c : cases) {
            // The file is rewritten on each pass because the delete button at the end of the loop
            // removes it.
            Files.write(new File(maps(), "Forest.pgw").toPath(), c[0].getBytes("UTF-8"));
            calibrate.onOptionsItemSelected(new RoboMenuItem(7));
            CalibrationWorldFileImportActivity importer = AppHost.follow(calibrate, CalibrationWorldFileImportActivity.class);
            // Every case shows the same status text; only the dialog message tells them apart.
            assertEquals("World file error", ((TextView) importer.findViewById(R.id.worldfile_status)).getText().toString());
            assertEquals(c[1], shadowOf(MainScreenTest.shownDialog()).getMessage().toString());
            importer.findViewById(R.id.delete).performClick();
        }
        assertFalse(new File(maps(), "Forest.pgw").exists());
    }

    @Test
    public void mapInfoShowsAndEditsTheCalibrationFile() throws Exception {
        MainActivity main = AppHost.startMain();
        CalibrateMapActivity calibrate = openMap(main, "ExampleMap");
        // Item 8 opens the map info, whose owner comes from the example calibration file.
        calibrate.onOptionsItemSelected(new RoboMenuItem(8));
        MapInfoActivity info = AppHost.follow(calibrate, MapInfoActivity.class);
        assertEquals("Owner: Example club", ((TextView) info.findViewById(R.id.map_info_owner)).getText().toString());
        // The map button must start a VIEW intent whose query holds the map's coordinates.
        info.findViewById(R.id.open_google_maps).performClick();
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().contains("q=59.334,18.05"));

        // Item 9 opens the editor. The new owner contains &, so it has to pass through the XML
        // escaping on save.
        calibrate.onOptionsItemSelected(new RoboMenuItem(9));
        MapInfoEditActivity edit = AppHost.follow(calibrate, MapInfoEditActivity.class);
        ((EditText) edit.findViewById(R.id.owner)).setText("Club & friends");
        ((EditText) edit.findViewById(R.id.country)).setText("NO");
        edit.findViewById(R.id.buttonSave).performClick();
        MapCalibration saved = new MapCalibration();
        saved.loadMap("ExampleMap.xml");
        // Owner and country take the new values, while the scale text keeps its earlier value and
        // the calibration survives the save.
        assertEquals(Arrays.asList("Club & friends", "NO", "1:10.000"), Arrays.asList(saved.getOwner(), saved.getCountry(), saved.getScaleText()));
        assertTrue(saved.isCalibrated());
    }
}
