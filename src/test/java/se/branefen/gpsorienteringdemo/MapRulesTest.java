/*
 * Checks the map rules without the UI: a calibration survives a save and reload with XML-escaped
 * text, and a calibrated map converts between pixels and coordinates both ways. It also checks
 * that UTM conversion round-trips in both hemispheres, and that image sizes come from JPEG and PNG
 * files while a text file is refused. exampleCalibration copies the bundled example map and its
 * calibration into the maps folder and loads them, and the first two tests build on it.
 */
package se.branefen.gpsorienteringdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PointF;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * Files.copy without options throws when the target exists, so this needs a maps folder that
     * does not yet hold the example files. loadMap must return true, or the test stops here.
     */
    static MapCalibration exampleCalibration() throws Exception {
        MapsTest.maps().mkdirs();
        Files.copy(new File("src/main/assets/example_map.xml").toPath(), new File(MapsTest.maps(), "ExampleMap.xml").toPath());
        Files.copy(new File("src/main/assets/example_map.jpg").toPath(), new File(MapsTest.maps(), "ExampleMap.jpg").toPath());
        MapCalibration calibration = new MapCalibration();
        assertTrue(calibration.loadMap("ExampleMap.xml"));
        return calibration;
    }

    @Test
    public void calibrationSaveLoadRoundTripKeepsSpecialCharacters() throws Exception {
        MapCalibration calibration = exampleCalibration();
        calibration.setOwner("A&B \"club\" <north>");
        calibration.saveCalibration("Eva");
        String file = new String(Files.readAllBytes(new File(MapsTest.maps(), "ExampleMap.xml").toPath()), "UTF-8");
        // The saved attribute escapes &, the double quote and <, but leaves > as it is, which XML
        // allows inside a quoted attribute.
        assertTrue(file, file.contains("owner=\"A&amp;B &quot;club&quot; &lt;north>\""));

        // A fresh object reads the file back, so the owner, the calibration and fix point 2 at x
        // 700 all come from disk, not from memory.
        MapCalibration loaded = new MapCalibration();
        loaded.loadMap("ExampleMap.xml");
        assertEquals("A&B \"club\" <north>", loaded.getOwner());
        assertTrue(loaded.isCalibrated());
        assertEquals(calibration.point2Geo.longitude, loaded.point2Geo.longitude, 0);
        assertEquals(700f, loaded.getPoint2X(), 0f);
    }

    @Test
    public void pixelAndGeoConvertBothWaysOnACalibratedMap() throws Exception {
        MapCalibration calibration = exampleCalibration();
        // Fix point 2 of the example map sits at pixel 700, 500, so its own coordinates must
        // convert back to that pixel within half a pixel.
        PointF point2 = calibration.geoToPixel(calibration.point2Geo.latitude, calibration.point2Geo.longitude);
        assertEquals(700, point2.x, 0.5);
        assertEquals(500, point2.y, 0.5);
        GeoPoint geo = calibration.pixelToGeo(new PointF(400, 300));
        PointF back = calibration.geoToPixel(geo.latitude, geo.longitude);
        assertEquals(400, back.x, 0.1);
        assertEquals(300, back.y, 0.1);
        assertTrue(calibration.isOnMap(geo.latitude, geo.longitude));
        // A tenth of a degree of latitude is about 11 km, which puts the point off the example
        // map.
        assertFalse(calibration.isOnMap(geo.latitude + 0.1, geo.longitude));
        // 2 m per pixel: 100 m is 50 pixels.
        assertEquals(50, calibration.scaleDistance(100), 1);
    }

    @Test
    public void utmRoundTripNorthAndSouth() {
        UtmConverter converter = new UtmConverter();
        for (double[] point : new double[][] {{59.3293, 16.2}, {-33.8688, 152.0}, {-0.5, -80.0}, {70.2, 26.5}}) {
            String utm = converter.toUtm(point[0], point[1]);
            // Each point goes to a UTM string and back, and the distance on the ground between
            // start and result is checked rather than the difference in degrees.
            double[] back = converter.toLatLon(utm);
            // The forward series alone is off by a few centimetres; a wrong inverse term by metres.
            float[] metres = new float[1];
            android.location.Location.distanceBetween(point[0], point[1], back[0], back[1], metres);
            assertTrue(utm + " is off by " + metres[0] + " m", metres[0] < 0.2);
        }
        // The first four characters hold the zone number and latitude band, here for one northern
        // and one southern point.
        assertEquals("33 V", converter.toUtm(59.3293, 16.2).substring(0, 4));
        assertEquals("56 H", converter.toUtm(-33.8688, 152.0).substring(0, 4));
        // This direct inverse call must return latitude 0 and longitude 15 within 1e-9.
        double[] inverse = converter.fromUtm(500000, 0, 15, 0, 500000, 0, UtmConverter.K0_UTM94, UtmConverter.GRS80_A, UtmConverter.GRS80_E2);
        assertEquals(0, inverse[0], 1e-9);
        assertEquals(15, inverse[1], 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageSizeIsReadFromTheImageFile() throws Exception {
        File dir = Files.createTempDirectory("images").toFile();
        for (String format : new String[] {"jpg", "png"}) {
            File file = new File(dir, "map." + format);
            // ImageIO.write returns false when it has no writer for the format, so a missing
            // encoder fails here, before any size is read.
            assertTrue(format, ImageIO.write(new BufferedImage(321, 123, BufferedImage.TYPE_INT_RGB), format, file));
            ImageSizeReader reader = new ImageSizeReader(file);
            assertEquals(format, 321, reader.getWidth());
            assertEquals(format, 123, reader.getHeight());
        }
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
        // Reading a file that is not an image must throw IOException; fail() runs only if the
        // constructor returns normally.
        try {
            new ImageSizeReader(text);
            fail();
        } catch (IOException expected) {
        }
    }
}
