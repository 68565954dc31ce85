/*
 * Round-trip and geometry checks that run without starting the app. One test fits a calibration to
 * a blank bitmap and checks where a corner lands in pixels. The other test saves a course once for
 * each race type and reads it back from its file. It then checks which settings each type keeps
 * and which fall back to defaults.
 */
package se.branefen.gpsorienteringdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CourseRulesTest {

    @Test
    public void blankMapIsFittedSoTheNorthEastCornerLiesAtNinetyPercentOfItsWidth() {
        MapCalibration calibration = new MapCalibration();
        // The arguments give two corners of the map: latitude 59.333101 with longitude 18.051759,
        // and latitude 59.326806 with longitude 18.069353.
        CalibrationFitter.fitCalibrationToBitmap(calibration, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888),
                59.333101, 18.051759, 59.326806, 18.069353);
        // Pairing the first latitude with the second longitude gives the north-east corner; 90% of
        // the 480-pixel width is 432, checked to within 2 pixels.
        assertEquals(432, calibration.geoToPixel(59.333101, 18.069353).x, 2);
    }

    @Test
    public void gpxSaveLoadRoundTripForEachRaceTypeAndGates() throws Exception {
        // The app is never started here, so the courses folder that the splash would create is
        // made by hand before save writes into it.
        new File(AppHost.root(), "courses").mkdirs();
        // Race types 0 to 3 are each saved and reloaded; the asserts at the end show which fields
        // only some types keep.
        for (int type = 0; type <= 3; type++) {
            GpxCourse course = new GpxCourse("Type" + type);
            String[] kinds = {"StartPoint", "Control", "Control", "FinishPoint"};
            for (int i = 0; i < kinds.length; i++) {
                // Index i gets latitude 59.3 + i*0.001 and longitude 18.0 + i*0.002, so index 1 is
                // 59.301, 18.002, as checked after loading.
                Waypoint w = new Waypoint(Integer.toString(i), kinds[i], 59.3 + i * 0.001, 18.0 + i * 0.002);
                w.value = 10 * i;
                w.controlCode = i == 1 ? "31" : "";
                course.getControls().add(w);
            }
            Waypoint gate = (Waypoint) course.getControls().get(2);
            // Status 1 makes the gate read back as active, while index 1 keeps its default status
            // and reads back inactive.
            gate.setStatus(1);
            gate.gateAngle = 135;
            course.setRaceType(type);
            course.setMapName("ExampleMap");
            course.setAllowShowPosition(true);
            course.setRaceTimeLimit(90);
            course.setRacePenaltyManual(2);
            course.setRacePenaltyTimeLimit(5);
            course.setRequiredControlCount(2);
            course.save("Eva");

            // A fresh object with the same name holds nothing but what load() reads from the saved
            // file.
            GpxCourse loaded = new GpxCourse("Type" + type);
            assertTrue(loaded.load());
            assertEquals(type, loaded.getRaceType());
            assertEquals(course.getCourseId(), loaded.getCourseId());
            assertEquals("ExampleMap", loaded.getMapName());
            assertTrue(loaded.getAllowShowPosition());
            assertEquals(4, loaded.getControlCount());
            Waypoint first = (Waypoint) loaded.getControls().get(1);
            assertEquals(59.301, first.latitude, 1e-9);
            assertEquals(18.002, first.longitude, 1e-9);
            assertEquals("Control", first.type);
            assertEquals("31", first.controlCode);
            Waypoint loadedGate = (Waypoint) loaded.getControls().get(2);
            assertTrue(loadedGate.isActive());
            assertEquals(135, loadedGate.gateAngle, 1e-9);
            assertFalse(first.isActive());
            // Control values, time limit and penalties survive only for type 2, where other types
            // read back 0, 60, 1 and 0; the required count survives only for type 3.
            assertEquals(type == 2 ? 10 : 0, first.value);
            assertEquals(type == 2 ? 90 : 60, loaded.getRaceTimeLimit());
            assertEquals(type == 2 ? 5 : 1, loaded.getRacePenaltyTimeLimit());
            assertEquals(type == 2 ? 2 : 0, loaded.getRacePenaltyManual());
            assertEquals(type == 3 ? 2 : 0, loaded.getRequiredControlCount());
        }
    }
}
