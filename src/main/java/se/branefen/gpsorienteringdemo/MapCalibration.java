/*
 * Maps positions between geographic coordinates and a map image using two calibration points. Each
 * point has a pixel position, a latitude and longitude, and flags saying which halves are set.
 * recalibrate converts both points to UTM through UtmConverter, projecting point 2 onto point 1's
 * zone, and derives a scale and rotation between the pixel vector and the grid vector. geoToPixel
 * and pixelToGeo then apply that transform forward and backward around point 1. Pixels are stored
 * multiplied by density. loadCalibration and saveCalibration read and write the points and map
 * info as XML in the maps folder of external storage.
 */
package se.branefen.gpsorienteringdemo;

import android.graphics.PointF;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MapCalibration {

    /**
     * isCalibrated needs all four flags; until then conversions return zeros and recalibrate
     * changes nothing.
     */
    public boolean point1MapSet = false;
    public boolean point2MapSet = false;
    public boolean point1CoordSet = false;
    public boolean point2CoordSet = false;
    /**
     * Held in caller pixels times density; the setters multiply and the getters divide, and the
     * XML file holds these stored values.
     */
    private PointF point1Pixel = new PointF();
    private PointF point2Pixel = new PointF();
    public GeoPoint point1Geo = new GeoPoint();
    public GeoPoint point2Geo = new GeoPoint();

    // UTM
    UtmConverter formatter = new UtmConverter();
    /**
     * Point 1 in UTM, built by recalibrate and null until it has run with all four flags set; the
     * code uses its latitude and longitude fields as northing and easting.
     */
    private ControlPoint originGrid;
    /**
     * Point 2 expressed on point 1's grid by projectGeo; read only inside recalibrate.
     */
    private ProjectedPoint projectedPoint2;
    /**
     * Grid distance per stored pixel, set by recalibrate; 1.0 until then.
     */
    private double scale;
    /**
     * Angle in radians from the pixel vector between the two points to their grid vector; 0 until
     * recalibrate.
     */
    private double rotation;

    /**
     * Multiplier from caller pixels to stored pixels; changing it later does not rescale points
     * already stored, so the getters then return different values.
     */
    private int density = 1;
    private String mapFileName = "";

    /**
     * Map info defaults, kept until a calibration file with a mapinfo element is loaded.
     */
    private String country = "-";
    private String owner = "-";
    private String year = "-";
    private String scaleText = "-";
    private String mapId = "";
    private String user = "";

    /**
     * -1 means the image size has not been read; isOnMap reads it on demand and loadMap resets it.
     */
    private int mapWidth = -1;
    private int mapHeight = -1;

    // Constructor
    public MapCalibration() {
        scale = 1.0;
        rotation = 0.0;
    }

    // Converts a single point to grid reference, projected to the grid of point 1 if needed
    private ProjectedPoint projectGeo(double latitude, double longitude) {
        String zoneText = formatter.toUtm(latitude, longitude);
        ControlPoint u = new ControlPoint(zoneText);

        // Fills originGrid on first use; recalibrate sets originGrid before calling here, so the
        // two do not loop.
        if (originGrid == null) {
            recalibrate();
        }

        if (u.number == originGrid.number) {
            // Geographical point in the origin grid, no projection needed
            return new ProjectedPoint(u.latitude, u.longitude);
        }

        // Find a mirrored longitude, relative point 1
        double mirroredLongitude = point1Geo.longitude - (longitude - point1Geo.longitude);
        while (mirroredLongitude < -180) mirroredLongitude += 360;
        while (mirroredLongitude > 180) mirroredLongitude -= 360;
        // The wrap loops keep the reflected longitude within -180..180: with point 1 at 179 and a
        // target at -179 the raw value 537 becomes 177, two degrees west as the target is two
        // degrees east.
        ControlPoint u2Mirrored = new ControlPoint(formatter.toUtm(latitude, mirroredLongitude));

        // Point at the longitude of point 1 and the given latitude
        ControlPoint u1MovedToOriginGrid = new ControlPoint(formatter.toUtm(latitude, point1Geo.longitude));

        // Now move the mirrored point to the longitude of point 1, projected to the same grid as the original point on the other side
        double northing = u2Mirrored.latitude + (u1MovedToOriginGrid.latitude - u2Mirrored.latitude) * 2;
        // Reflects the mirrored point's UTM values through the point at point 1's longitude, i.e.
        // 2·u1 − mirrored; for example eastings 500000 and 480000 give 520000.
        double easting = u2Mirrored.longitude + (u1MovedToOriginGrid.longitude - u2Mirrored.longitude) * 2;
        return new ProjectedPoint(northing, easting);
    }

    public final void setDensity(int n) {
        density = n;
    }

    // Returns an absolute length of a given distance on map
    public final double scaleDistance(double mapDistance) {
        // Before recalibrate has run, scale is 1.0 and the distance is only divided by density.
        return mapDistance / scale / density;
    } // scaleDistance

    // Returns the geographical point for a given point on the map image
    public final GeoPoint pixelToGeo(PointF pixel) {
        GeoPoint g = new GeoPoint();
        if (isCalibrated()) {
            // isCalibrated above guarantees this recalibrate fills originGrid.
            if (originGrid == null) {
                recalibrate();
            }

            // Offset
            double projectedNorthing = pixel.x * density - point1Pixel.x;
            double projectedEasting = -(pixel.y * density - point1Pixel.y);

            // Scale
            projectedNorthing = projectedNorthing * scale;
            projectedEasting = projectedEasting * scale;

            // North
            double rotatedNorthing = Math.cos(rotation) * projectedNorthing - Math.sin(rotation) * projectedEasting;
            // East
            double rotatedEasting = Math.sin(rotation) * projectedNorthing + Math.cos(rotation) * projectedEasting;

            // Now add to the origin point of the grid, i.e. the latitude and longitude of point 1
            double northing = originGrid.latitude + rotatedNorthing;
            // Rotating by +rotation undoes the -rotation of geoToPixel, so for points in point 1's
            // zone the two methods invert each other.
            double easting = originGrid.longitude + rotatedEasting;

            // Convert back to geographical coordinates
            ControlPoint u = new ControlPoint(northing, easting, originGrid.name);
            // The grid position is tagged with point 1's zone name and parsed back by toLatLon,
            // which returns latitude first.
            String utmText = u.serialize();
            double[] geo = formatter.toLatLon(utmText);

            g.longitude = geo[1];
            g.latitude = geo[0];
        }

        // Left at 0,0 when the calibration is incomplete.
        return g;
    } // pixelToGeo

    public final void setPoint1Pixel(float x, float y) {
        // Does not set point1MapSet or recalibrate; callers set the flag and call recalibrate
        // themselves, as CalibrationFitter does.
        point1Pixel.set(x * (float)density, y * (float)density);
    }

    public final void setPoint2Pixel(float x, float y) {
        point2Pixel.set(x * (float)density, y * (float)density);
    }

    public final void setMapSize(int width, int height) {
        mapWidth = width;
        mapHeight = height;
    }

    public final boolean isCalibrated() {
        return point1MapSet && point2MapSet && point1CoordSet && point2CoordSet;
    }

    // Clears both calibration points and their flags.
    public final void reset() {
        point1MapSet = false;
        point2MapSet = false;
        point1CoordSet = false;
        point2CoordSet = false;
        point1Pixel.set(0f, 0f);
        point2Pixel.set(0f, 0f);
        point1Geo.latitude = 0;
        point1Geo.longitude = 0;
        point2Geo.latitude = 0;
        point2Geo.longitude = 0;
    }

    // Marks the map position of fix point 1 or 2 as set.
    public final void setFixPoint(int fixPoint) {
        // Any value other than 1 or 2 is ignored.
        if (fixPoint == 1) {
            point1MapSet = true;
        } else if (fixPoint == 2) {
            point2MapSet = true;
        }
    }

    public final boolean loadMap(String filename) {
        // Returns false when the name is empty or the file cannot be read or parsed.
        mapFileName = filename;
        // The image size of another map is read again when needed.
        mapWidth = -1;
        mapHeight = -1;
        return loadCalibration();
    }

    public final void recalibrate() {
        // Without all four flags, originGrid, scale and rotation keep their previous values.
        if (isCalibrated()) {
            // Save factors for projection calculations locally
            String originUtmText = formatter.toUtm(point1Geo.latitude, point1Geo.longitude);
            originGrid = new ControlPoint(originUtmText);

            projectedPoint2 = projectGeo(point2Geo.latitude, point2Geo.longitude);

            // Bitmap y axis points down, so it is flipped
            double pixelNorthing = point2Pixel.x - point1Pixel.x;
            double pixelEasting = -(point2Pixel.y - point1Pixel.y);
            // Both angles use atan2(easting, northing), measured from the northing axis, so their
            // difference is the turn from pixel space to grid space.
            double rotationPixels = Math.atan2(pixelEasting, pixelNorthing);
            // For example a stored pixel offset of (300, -400) gives northing 300, easting 400 and
            // length 500; a grid vector of length 1000 then sets scale to 2.
            double scalePixels = Math.sqrt(pixelNorthing * pixelNorthing + pixelEasting * pixelEasting);

            // Measured from point 1's UTM values, the same origin that geoToPixel and pixelToGeo
            // offset against.
            double projectionNorthing = projectedPoint2.northing - originGrid.latitude;
            double projectionEasting = projectedPoint2.easting - originGrid.longitude;
            double rotationProjection = Math.atan2(projectionEasting, projectionNorthing);
            double scaleProjection = Math.sqrt(projectionNorthing * projectionNorthing + projectionEasting * projectionEasting);

            // Scale meters per pixel
            scale = scaleProjection / scalePixels;

            // Rotation in radians
            rotation = rotationProjection - rotationPixels;
        }
    } // recalibrate

    public final boolean isOnMap(double latitude, double longitude) {
        if (!isCalibrated()) {
            return false;
        }

        if (mapHeight == -1) {
            // Image size of current map not yet read
            MapFileFilter filter = new MapFileFilter(GpxUtils.stripExtension(mapFileName));
            String imageFileName = filter.findMapFile();

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard + "/gpsorienteering/maps");
            File imageFile = new File(dir, imageFileName);

            try {
                ImageSizeReader sizeReader = new ImageSizeReader(imageFile);
                // Divided by density so the size is in caller pixels, the unit pixelToGeo expects.
                mapWidth = sizeReader.getWidth() / density;
                mapHeight = sizeReader.getHeight() / density;
            } catch (IOException ioe) {
                // Without the image size no position can be placed on the map.
                ioe.printStackTrace();
                // The size stays -1, so the next call tries to read it again.
                return false;
            }
        }

        // The box comes from the geographic positions of the top-left and bottom-right image
        // corners; a position on a boundary counts as on the map.
        PointF upperLeft = new PointF(0f, 0f);
        GeoPoint upperLeftGeo = pixelToGeo(upperLeft);
        PointF lowerRight = new PointF((float)mapWidth, (float)mapHeight);
        GeoPoint lowerRightGeo = pixelToGeo(lowerRight);

        if (latitude > upperLeftGeo.latitude) return false;
        if (latitude < lowerRightGeo.latitude) return false;
        if (longitude < upperLeftGeo.longitude) return false;
        if (longitude > lowerRightGeo.longitude) return false;

        return true;
    }

    public final boolean loadCalibration() {
        if (mapFileName.equals("")) {
            // No map opened yet
            return false;
        }

        try {
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard + "/gpsorienteering/maps");
            File calibrationFile = new File(dir, mapFileName);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // With this feature, a document containing a DOCTYPE declaration fails to parse
                // and lands in the outer catch, returning false.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // Parser does not support the feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(calibrationFile);
            // normalize text representation
            doc.getDocumentElement().normalize();

            NodeList mapInfoList = doc.getElementsByTagName("mapinfo");
            Node mapInfoNode;
            Element mapInfoElement;

            // Without a mapinfo element the previous info fields are kept; a missing attribute
            // reads as an empty string.
            if (mapInfoList.getLength() > 0) {
                mapInfoNode = mapInfoList.item(0);

                if (mapInfoNode.getNodeType() == Node.ELEMENT_NODE) {
                    mapInfoElement = (Element) mapInfoNode;
                    year = mapInfoElement.getAttribute("year");
                    owner = mapInfoElement.getAttribute("owner");
                    country = mapInfoElement.getAttribute("country");
                    scaleText = mapInfoElement.getAttribute("scale");
                    mapId = mapInfoElement.getAttribute("mapid");
                    user = mapInfoElement.getAttribute("user");
                }
            }

            Element tmpElement;
            NodeList tmpNodeList;

            // A missing calibrationpoint1 or child element makes a call on null throw, which the
            // outer catch turns into false; fields assigned before that keep their new values.
            tmpNodeList = doc.getElementsByTagName("calibrationpoint1");
            Node point1Node = tmpNodeList.item(0);

            if (point1Node.getNodeType() == Node.ELEMENT_NODE) {
                Element point1Element = (Element) point1Node;

                tmpElement = (Element) point1Element.getElementsByTagName("coordset").item(0);
                // parseBoolean gives true only for the text true in any case, so any other text
                // clears the flag.
                point1CoordSet = Boolean.parseBoolean(tmpElement.getChildNodes().item(0).getNodeValue().trim());

                tmpElement = (Element) point1Element.getElementsByTagName("lat").item(0);
                NodeList latList = tmpElement.getChildNodes();
                point1Geo.latitude = Double.parseDouble(latList.item(0).getNodeValue().trim());

                tmpElement = (Element) point1Element.getElementsByTagName("lon").item(0);
                NodeList lonList = tmpElement.getChildNodes();
                point1Geo.longitude = Double.parseDouble(lonList.item(0).getNodeValue().trim());

                tmpElement = (Element) point1Element.getElementsByTagName("mapset").item(0);
                point1MapSet = Boolean.parseBoolean(tmpElement.getChildNodes().item(0).getNodeValue().trim());

                tmpElement = (Element) point1Element.getElementsByTagName("mapx").item(0);
                NodeList xList = tmpElement.getChildNodes();
                // Read straight into the stored, density-scaled point, matching what
                // saveCalibration writes.
                point1Pixel.x = Float.parseFloat(xList.item(0).getNodeValue().trim());

                tmpElement = (Element) point1Element.getElementsByTagName("mapy").item(0);
                NodeList yList = tmpElement.getChildNodes();
                point1Pixel.y = Float.parseFloat(yList.item(0).getNodeValue().trim());

                // Check new calibration point for validity
                if (point1Geo.latitude < -90 || point1Geo.latitude > 90) {
                    point1Geo.latitude = 0;
                    point1CoordSet = false;
                }
                // 180 itself is rejected while -180 is accepted.
                if (point1Geo.longitude < -180 || point1Geo.longitude >= 180) {
                    point1Geo.longitude = 0;
                    point1CoordSet = false;
                }
            }

            // Read and range-checked the same way as point 1.
            tmpNodeList = doc.getElementsByTagName("calibrationpoint2");
            Node point2Node = tmpNodeList.item(0);

            if (point2Node.getNodeType() == Node.ELEMENT_NODE) {
                Element point2Element = (Element) point2Node;

                tmpElement = (Element) point2Element.getElementsByTagName("coordset").item(0);
                point2CoordSet = Boolean.parseBoolean(tmpElement.getChildNodes().item(0).getNodeValue().trim());

                tmpElement = (Element) point2Element.getElementsByTagName("lat").item(0);
                NodeList latList = tmpElement.getChildNodes();
                point2Geo.latitude = Double.parseDouble(latList.item(0).getNodeValue().trim());

                tmpElement = (Element) point2Element.getElementsByTagName("lon").item(0);
                NodeList lonList = tmpElement.getChildNodes();
                point2Geo.longitude = Double.parseDouble(lonList.item(0).getNodeValue().trim());

                tmpElement = (Element) point2Element.getElementsByTagName("mapset").item(0);
                point2MapSet = Boolean.parseBoolean(tmpElement.getChildNodes().item(0).getNodeValue().trim());

                tmpElement = (Element) point2Element.getElementsByTagName("mapx").item(0);
                NodeList xList = tmpElement.getChildNodes();
                point2Pixel.x = Float.parseFloat(xList.item(0).getNodeValue().trim());

                tmpElement = (Element) point2Element.getElementsByTagName("mapy").item(0);
                NodeList yList = tmpElement.getChildNodes();
                point2Pixel.y = Float.parseFloat(yList.item(0).getNodeValue().trim());

                // Check new calibration point for validity
                if (point2Geo.latitude < -90 || point2Geo.latitude > 90) {
                    point2Geo.latitude = 0;
                    point2CoordSet = false;
                }
                if (point2Geo.longitude < -180 || point2Geo.longitude >= 180) {
                    point2Geo.longitude = 0;
                    point2CoordSet = false;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing element or an unparsable number, returns false
            // without recalibrating.
            return false;
        }

        // Save factors for projection calculations locally
        recalibrate();
        return true;
    } // loadCalibration

    // Escapes a value for use inside a double-quoted XML attribute
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // & must be replaced first; otherwise the &quot; and &lt; produced here would be escaped
        // again into &amp;quot; and &amp;lt;. null passes through unchanged.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    public final boolean saveCalibration(String username) {
        if (mapFileName.equals("")) {
            // No map opened yet
            return false;
        }

        try {
            // user and mapId change even if the write later fails, and every save makes a new
            // random map id.
            user = username;
            mapId = GpxUtils.generateRandomId();

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard + "/gpsorienteering/maps");
            File calibrationFile = new File(dir, mapFileName);

            XmlWriter writer = new XmlWriter(calibrationFile);

            writer.startElement("calibration");

            // The text fields sit inside double-quoted attributes and go through escapeAttribute;
            // the child elements below hold toString output of numbers and booleans.
            writer.writeEmptyElement("mapinfo",
                    "year=\"" + escapeAttribute(year) +
                            "\" owner=\"" + escapeAttribute(owner) +
                            "\" country=\"" + escapeAttribute(country) +
                            "\" scale=\"" + escapeAttribute(scaleText) +
                            "\" mapid=\"" + escapeAttribute(mapId) +
                            "\" user=\"" + escapeAttribute(username) +
                            "\"");

            writer.startElement("calibrationpoint1");
            writer.writeElement("coordset", Boolean.toString(point1CoordSet));
            writer.writeElement("lat", Double.toString(point1Geo.latitude));
            writer.writeElement("lon", Double.toString(point1Geo.longitude));
            writer.writeElement("mapset", Boolean.toString(point1MapSet));
            // Stored pixels are written unchanged, so the file holds density-scaled values.
            writer.writeElement("mapx", Float.toString(point1Pixel.x));
            writer.writeElement("mapy", Float.toString(point1Pixel.y));
            writer.endElement();

            writer.startElement("calibrationpoint2");
            writer.writeElement("coordset", Boolean.toString(point2CoordSet));
            writer.writeElement("lat", Double.toString(point2Geo.latitude));
            writer.writeElement("lon", Double.toString(point2Geo.longitude));
            writer.writeElement("mapset", Boolean.toString(point2MapSet));
            writer.writeElement("mapx", Float.toString(point2Pixel.x));
            writer.writeElement("mapy", Float.toString(point2Pixel.y));
            writer.endElement();

            writer.endElement();
            writer.close();
        } catch (Exception e) {
            return false;
        }

        return true;
    } // saveCalibration

    // Converts from geographical to pixel coordinates
    public final PointF geoToPixel(double latitude, double longitude) {
        PointF pixel = new PointF();

        if (isCalibrated()) {
            // The two calibration points are set
            // Project the point to the origo grid
            ProjectedPoint p = projectGeo(latitude, longitude);

            // Offset
            double en = p.northing - originGrid.latitude;
            double ee = p.easting - originGrid.longitude;

            // North
            double rotatedNorthing = Math.cos(-rotation) * en - Math.sin(-rotation) * ee;
            // East
            double rotatedEasting = Math.sin(-rotation) * en + Math.cos(-rotation) * ee;

            // Scale
            double scaledNorthing = rotatedNorthing / scale;
            // Dividing by scale turns grid distances back into stored pixels.
            double scaledEasting = rotatedEasting / scale;

            // Add to pixel reference point
            pixel.x = (float)((scaledNorthing + point1Pixel.x) / density);
            // Easting is negated back into image y, and dividing by density gives caller pixels;
            // with density 2, a stored x of 800 comes back as 400.
            pixel.y = (float)((-scaledEasting + point1Pixel.y) / density);
        }

        // Stays 0,0 when the calibration is incomplete.
        return pixel;
    } // geoToPixel

    // Getters
    public final float getPoint1X() {
      // Stored value divided by density; it matches what setPoint1Pixel was given while density is
      // unchanged.
      return point1Pixel.x / (float)density;
    }

    public final float getPoint1Y() {
      return point1Pixel.y / (float)density;
    }
    
    public final float getPoint2X() {
      return point2Pixel.x / (float)density;
    }

    public final float getPoint2Y() {
      return point2Pixel.y / (float)density;
    }
    
    public final int getDensity() {
      return density;
    }

    // Properties
    public final String getCountry() { return country; }
    public final void setCountry(String s) { country = s; }

    public final String getYear() { return year; }
    public final void setYear(String s) { year = s; }

    public final String getOwner() { return owner; }
    public final void setOwner(String s) { owner = s; }

    public final String getScaleText() { return scaleText; }
    public final void setScaleText(String s) { scaleText = s; }

    public final String getMapId() { return mapId; }
} // MapCalibration
