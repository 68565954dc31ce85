package se.branefen.gpsorienteringdemo;

import android.location.Location;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one course in memory and reads or writes it as a GPX 1.1 file named after the course,
 * under gpsorienteering/courses on external storage. save and load build the same path, so
 * courseName must stay usable as a file name.
 */
public final class GpxCourse {
    
    /**
     *  Private fields
     */
    private String courseName;   // Name of the course (and also the name of the GPX-file)
    private String courseId;      // Unique identifier of the course.
    private String mapName;       // Name of the map file
    private String userName;      // Name of the user that created the course
    /**
     * Only values 2 and 3 change what is saved or loaded. Any other value writes and reads just
     * the racetype element.
     */
    private int raceType;         // Type of race (Score-O=2, Rogaining=3 etc ...)
    private int raceTimeLimit;    // For Score-O the time limit of the race
    private int racePenaltyTimeLimit; // For Score-O event the timelimit used for computing time penalties
    private int racePenaltyManual; // For Score-O, manual penalty setting
    private int requiredControlCount;        // For Rogaining the number of control waypoints the sportsman must visit
    private boolean allowShowPosition;    // If true the show my position feature is allowed in the race
    private Vector controls;     // Sequence of controls (waypoints)
    
    /**
     * Constructor
     * 
     * @param courseName The name of the course
     */
    public GpxCourse(String courseName) {
        this.courseId = "";
        this.courseName = courseName;
        this.raceType = 0;
        // These defaults stay in place when a loaded file lacks the matching element. For example,
        // a Score-O file without racetimelimit keeps 60.
        this.raceTimeLimit = 60;
        this.racePenaltyTimeLimit = 1;
        this.racePenaltyManual = 0;
        this.requiredControlCount = 0;
        this.mapName = "";
        this.userName = "";
        this.allowShowPosition = false;
        this.controls = new Vector();
    }
    
    /**
     * Sets the required control count (for rogaining)
     */
    public final void setRequiredControlCount(int value) {
        // No range check is done here. The value is written only when raceType is 3.
        requiredControlCount = value;
    }
    
    public final void setRaceType(int value) {
        raceType = value;
    }

    public final void setAllowShowPosition(boolean value) {
        allowShowPosition = value;
    }

    public final void setMapName(String value) {
        mapName = value;
    }

    public final void setRaceTimeLimit(int value) {
        raceTimeLimit = value;
    }

    public final void setRacePenaltyManual(int value) {
        racePenaltyManual = value;
    }

    public final void setRacePenaltyTimeLimit(int value) {
        racePenaltyTimeLimit = value;
    }

    /**
     * Saves the course to disk
     * @throws IOException If the course file cannot be opened.
     */
    public final void save(String userName) throws IOException {
    
        // Save courses user name
        this.userName = userName;
    
        // Get path to courses directory
        final File sdcard = Environment.getExternalStorageDirectory();
        // The directory is neither created nor checked here.
        final File patho = new File(sdcard + "/gpsorienteering/courses");
    
        // Set path to GPX-file
        final File pathToGPX = new File(patho, courseName + ".gpx");
    
        // Generate unique course ID
        courseId = GpxUtils.generateRandomId();
        
        // Create XML writer
        final XmlWriter writer = new XmlWriter(pathToGPX);
        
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
        writer.writeElement("map", mapName);
        writer.writeElement("courseid", courseId);
        // Type of race
        writer.writeElement("racetype", Integer.toString(raceType));
        // The Score-O fields are written only for raceType 2, and load reads them only for
        // raceType 2. The two conditions must stay in step.
        if (raceType == 2) {
            // Score-O time limit
            writer.writeElement("racetimelimit", Integer.toString(raceTimeLimit));
            writer.writeElement("racepenalty_timelimit", Integer.toString(racePenaltyTimeLimit));
            writer.writeElement("racepenalty_manual", Integer.toString(racePenaltyManual));
        }
        if (raceType == 3) {
            // For Rogaining, minimum number of control points
            writer.writeElement("required_nb_cp", Integer.toString(requiredControlCount));
        }
        // User name
        writer.writeElement("username", userName);
        // If we allow show my position feature
        writer.writeElement("allowshowposition", Boolean.toString(allowShowPosition));
        // Closes extensions, then metadata.
        writer.endElement();
        writer.endElement();
    
        // One route holds all controls. load takes the first route's first name, so name must stay
        // ahead of the first rtept.
        writer.startElement("rte");
        writer.writeElement("name", courseName);
        
        // Write the control points
        for (Iterator <Waypoint>itr = controls.iterator(); itr.hasNext();) {
            final Waypoint w = itr.next();
            // Control code, gate and point value share a single extensions element per rtept. This
            // flag opens it once and closes it once, further down.
            boolean hasExtension = false;
            writer.startElementWithAttr("rtept", "lon=\"" + Double.toString(w.longitude) + "\" lat=\"" + Double.toString(w.latitude) + "\"");
            // Name of waypoint
            writer.writeElement("name", w.name);
            // Type of control
            writer.writeElement("type", w.type);
            // controlCode must be non-null. An empty string means no control code element is written.
            if (! w.controlCode.equals("")) {
                // Control code associated with this control
                writer.startElement("extensions");
                hasExtension = true;
                writer.writeElement("controlcode", w.controlCode);
            }
            if (w.isActive()) {
                // Heading pointing at the gate,if any
                if (hasExtension == false) {
                    writer.startElement("extensions");
                    hasExtension = true;
                }
                writer.writeElement("kind", "gatecontrol");
                // load reads the angle back into gateAngle.
                writer.writeElement("angle", Double.toString(w.gateAngle));
            }
            if (raceType == 2) {
                // For score-O event we must output the point value of the control
                if (hasExtension == false) {
                    writer.startElement("extensions");
                    hasExtension = true;
                }
                // Validate point value
                if (! w.type.equals("Control")) {
                    // This changes the waypoint in memory too, so after a save every non-Control
                    // waypoint also has value 0.
                    w.value = 0;  // no point value for start and finish
                }
                writer.writeElement("value", Integer.toString(w.value));
            }
            if (hasExtension) {
                writer.endElement();
            }
            // Closes rtept.
            writer.endElement();
        }
        
        // Closes rte, then gpx.
        writer.endElement();
        writer.endElement();
    
        // Flush output stream and close file
        writer.close();
    }
        
    /**
     * Load course from GPX file
     * 
     * @return true if the course was successfully read, false otherwise
     */
    public final boolean load() {
    
        // Any exception sends load to return false: missing file, XML error, a required element
        // missing, or a non-numeric number. Fields assigned before the failure keep their new
        // values.
        try {
            // Get handle to storage directory
            final File sdcard = Environment.getExternalStorageDirectory();
            final File pathToCourseDirectory = new File(sdcard + "/gpsorienteering/courses");
            
            // File to load
            final File courseFile = new File(pathToCourseDirectory, courseName + ".gpx");
        
            // Create "parser"
            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        
            // Open course file
            final Document doc = dBuilder.parse(courseFile);
            // Merges adjacent text nodes, so item(0) of an element holds its whole text.
            doc.getDocumentElement().normalize();
        
            // Get name of map file
            final NodeList nList = doc.getElementsByTagName("map");
            // The map element is required. Without it item(0) is null, the next call throws, and
            // load returns false. An empty map element leaves mapName unchanged.
            final Node nNode = nList.item(0);
            NodeList cNode = nNode.getChildNodes();
            if (cNode.getLength() > 0) {
                // We have a map name, so let's store it
                mapName = cNode.item(0).getNodeValue().trim();
            }

            // Get course ID
            final NodeList nodeList = doc.getElementsByTagName("courseid");
            // courseid, username, allowshowposition and racetype are optional. If one is absent or
            // empty, the current field value is kept.
            if (nodeList.getLength() > 0) {
                cNode = nodeList.item(0).getChildNodes();
                if (cNode.getLength() > 0) {
                    courseId = cNode.item(0).getNodeValue().trim();
                }
            }
            
            // Get user who created course
            final NodeList nodeList1 = doc.getElementsByTagName("username");
            if (nodeList1.getLength() > 0) {
                cNode = nodeList1.item(0).getChildNodes();
                if (cNode.getLength() > 0) {
                    userName = cNode.item(0).getNodeValue().trim();
                }
            }
                    
            // Get flag allowshowposition
            final NodeList nodeList2 = doc.getElementsByTagName("allowshowposition");
            if (nodeList2.getLength() > 0) {
                cNode = nodeList2.item(0).getChildNodes();
                if (cNode.getLength() > 0) {
                    // Any text other than "true" (ignoring case) gives false.
                    allowShowPosition = Boolean.parseBoolean(cNode.item(0).getNodeValue().trim());
                }
            }
            
            // Get type of race
            final NodeList nodeList3 = doc.getElementsByTagName("racetype");
            if (nodeList3.getLength() > 0) {
                cNode = nodeList3.item(0).getChildNodes();
                if (cNode.getLength() > 0) {
                    raceType = Integer.parseInt(cNode.item(0).getNodeValue().trim());
                }
            }
            
            // raceType must be read before this point, because it decides which of the following
            // elements are looked at.
            if (raceType == 2) {
                // Score-O time limit
                final NodeList nodeList4 = doc.getElementsByTagName("racetimelimit");
                if (nodeList4.getLength() > 0) {
                    cNode = nodeList4.item(0).getChildNodes();
                    if (cNode.getLength() > 0) {
                        raceTimeLimit = Integer.parseInt(cNode.item(0).getNodeValue().trim());
                    }
                }
                
                // Score-O time limit for time penalization
                final NodeList nodeList5 = doc.getElementsByTagName("racepenalty_timelimit");
                if (nodeList5.getLength() > 0) {
                    cNode = nodeList5.item(0).getChildNodes();
                    if (cNode.getLength() > 0) {
                        racePenaltyTimeLimit = Integer.parseInt(cNode.item(0).getNodeValue().trim());
                    }
                }

                // Override penalty for Score-O
                final NodeList nodeList6 = doc.getElementsByTagName("racepenalty_manual");
                if (nodeList6.getLength() > 0) {
                    cNode = nodeList6.item(0).getChildNodes();
                    if (cNode.getLength() > 0) {
                        racePenaltyManual = Integer.parseInt(cNode.item(0).getNodeValue().trim());
                    }
                }
            }
            
            if (raceType == 3) {
                // For Rogaining, get the minimum number of controls
                final NodeList nodeList7 = doc.getElementsByTagName("required_nb_cp");
                if (nodeList7.getLength() > 0) {
                    cNode = nodeList7.item(0).getChildNodes();
                    if (cNode.getLength() > 0) {
                        requiredControlCount = Integer.parseInt(cNode.item(0).getNodeValue().trim());
                    }
                }
            }
            
            // Let's get name of course
            final Node xmlRouteNode = doc.getElementsByTagName("rte").item(0);
            // A rte with a non-empty name is required. getElementsByTagName searches all
            // descendants in document order, so the route name must come before any rtept name.
            if (xmlRouteNode.getNodeType() == Node.ELEMENT_NODE) {
                final Element e = (Element)xmlRouteNode;
                final NodeList xmlRouteNameList = e.getElementsByTagName("name");
                final Element xmlRouteName = (Element)xmlRouteNameList.item(0);
                final NodeList n = xmlRouteName.getChildNodes();
                courseName = n.item(0).getNodeValue().trim();
            }
            
            // Resets control points
            controls.clear();
        
            // Get coordinate sequence
            final NodeList nl = doc.getElementsByTagName("rtept");
        
            double old_lat = 0;
            double old_lon = 0;
            final float r[] = new float[2];
            
            // Loop over the points and save them in a vector
            for (int s = 0; s < nl.getLength(); s++) {
                final Node fstNode = nl.item(s);
                if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
                    final Element fstElmnt = (Element)fstNode;
                    
                    // Get position, altitude of this control
                    final String sLat = fstElmnt.getAttribute("lat");
                    final String sLon = fstElmnt.getAttribute("lon");
                    // A missing lat or lon attribute comes back as an empty string, so parseDouble
                    // throws and load returns false.
                    final double lat = Double.parseDouble(sLat);
                    final double lon = Double.parseDouble(sLon);
                    if (s > 0) {
                        Location.distanceBetween(old_lat, old_lon, lat, lon, r);
                    }
                    
                    // Get control name
                    final Element fstNodeNameList = (Element)fstElmnt.getElementsByTagName("name").item(0);
                    final NodeList n = fstNodeNameList.getChildNodes();
                    final String name = n.item(0).getNodeValue();
                    
                    // Altitude
                    final NodeList alt = fstElmnt.getElementsByTagName("ele");
                    Element el = null;
                    if (alt.getLength() > 0) {
                        el = (Element)alt.item(0);
                    }
                    if (el != null) {
                        Double.parseDouble(el.getChildNodes().item(0).getNodeValue());
                    }

                    // Get control type
                    el = (Element)(fstElmnt.getElementsByTagName("type").item(0));
                    final String type = el.getChildNodes().item(0).getNodeValue();
                    
                    // Control code
                    String controlCode = "";
                    final NodeList codes = fstElmnt.getElementsByTagName("controlcode");
                    // The control code is optional and defaults to an empty string, matching what
                    // save treats as no code.
                    if (codes.getLength() > 0) {
                        el = (Element)(codes.item(0));
                        controlCode = el.getChildNodes().item(0).getNodeValue();
                    }
                    int value = 0;

                    // Point values are read only for Score-O. Every other race type keeps value at
                    // 0.
                    if (raceType == 2) {
                        // Get control point value for Score Orienteering events
                        final NodeList pointList = fstElmnt.getElementsByTagName("value");
                        if (pointList.getLength() > 0) {
                            el = (Element)(pointList.item(0));
                            value = Integer.parseInt(el.getChildNodes().item(0).getNodeValue());
                        }
                    }

                    // Get information if this control includes an aiming gate
                    boolean isGate = false;
                    // A gate without an angle element gets 1000.
                    double gateAngle = 1000;
                    final NodeList gate = fstElmnt.getElementsByTagName("kind");
                    if (gate.getLength() > 0) {
                        el = (Element)(gate.item(0));
                        // Only the exact text "gatecontrol" counts, untrimmed. Any other kind
                        // leaves the control as a normal one.
                        if (el.getChildNodes().item(0).getNodeValue().equals("gatecontrol")) {
                            final NodeList xml_angle = fstElmnt.getElementsByTagName("angle");
                            if (xml_angle.getLength() > 0) {
                                el = (Element)(xml_angle.item(0));
                                gateAngle = Double.parseDouble(el.getChildNodes().item(0).getNodeValue());
                            }
                            isGate = true;
                        }
                    }
                    
                    // Create control
                    final Waypoint w = new Waypoint(name, type, lat, lon);
                    w.value = value;
                    w.controlCode = controlCode;
                    if (isGate == true) {
                        // Status and gateAngle are set only for gate controls. Other waypoints
                        // keep whatever the Waypoint constructor gives them.
                        w.setStatus(1);
                        w.gateAngle = gateAngle;
                    }
                    
                    // Add waypoint to course
                    controls.add(w);
            
                    old_lat = lat;
                    old_lon = lon;
                }
            }
        }
        catch (Exception e) {
            e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Getters for private variables
     */
    public final String getCourseName() {
        return courseName;
    }
    
    public final String getCourseId() {
        return courseId;
    }
    
    public final String getMapName() {
        return mapName;
    }
    
    public final boolean getAllowShowPosition() {
        return allowShowPosition;
    }
    
    public final int getRaceType() {
        return raceType;
    }
    
    public final int getRaceTimeLimit() {
        return raceTimeLimit;
    }
    
    public final int getRacePenaltyTimeLimit() {
        return racePenaltyTimeLimit;
    }
    
    public final int getRacePenaltyManual() {
        return racePenaltyManual;
    }

    public final int getRequiredControlCount() {
        return requiredControlCount;
    }

    /**
     * Returns the live Vector, not a copy. Changes made by callers are what save writes.
     */
    public final Vector getControls() {
        return controls;
    }
    
    public final int getControlCount() {
        return controls.size();
    }
    
    /**
     * Get number of legs
     * 
     * @return The number of legs of the course
     */
    public final int getLegCount() {
        // We assume we have a start and finish
        int legCount = controls.size() - 2;
        if (legCount < 0) {
            legCount = 0;
        }
        return legCount;
    }
    
    /**
     * Get length of course in meter
     * 
     * @return Length of course in meter (as a rounded integer)
     */
    public final int getTotalDistance() {
        
        // Sums the distance between consecutive controls in list order, then truncates. For
        // example, 120.7 m + 80.6 m = 201.3 m returns 201. With zero or one control the result is
        // 0.
        double old_lat = 0;
        double old_lon = 0;
        final float r[] = new float[2];
        double d = 0;

        int i = 0;
        for (Iterator <Waypoint>itr = controls.iterator(); itr.hasNext();)
        {
            final Waypoint w = itr.next();
            if (i > 0) {
                Location.distanceBetween(old_lat, old_lon, w.latitude, w.longitude, r);
                d += r[0];
            }
            old_lat = w.latitude;
            old_lon = w.longitude;
            i++;
        }
        
        return (int)d;
    }
    
    /**
     * Get latitude span
     * 
     * @return minimum latitude of all controls
     */
    public final double getMinLatitude() {
        // The seed is just below the highest possible latitude. With no controls each min getter
        // returns its seed, which is larger than the matching max getter's seed.
        double lat = 89.99999999;
        for (Iterator <Waypoint>itr = controls.iterator(); itr.hasNext();) {
            final Waypoint w = itr.next();
            if (w.latitude < lat) {
                lat = w.latitude;
            }
        }
        return lat;
    }
    
    /**
     * Get latitude span
     * 
     * @return Maximum latitude of all controls
     */
    public final double getMaxLatitude() {
        double lat = -89.99999999;
        for (Iterator <Waypoint>itr = controls.iterator(); itr.hasNext();) {
            final Waypoint w = itr.next();
            if (w.latitude > lat) {
                lat = w.latitude;
            }        
        }
        return lat;
    }
    
    /**
     * Get longitude span
     * 
     * @return Minimum longitude of all controls
     */
    public final double getMinLongitude() {
        double lon = 179.99999999; 
        for (Iterator <Waypoint>itr = controls.iterator(); itr.hasNext();) {
            final Waypoint w = itr.next();
            if (w.longitude < lon) {
                lon = w.longitude;
            }
        }
        return lon;
    }
    
    
    /**
     * Get longitude span
     * 
     * @return Maximum longitude of all controls
     */
    public final double getMaxLongitude() {
        double lon = -179.99999999; 
        for (Iterator <Waypoint>itr = controls.iterator(); itr.hasNext();) {
            final Waypoint w = itr.next();
            if (w.longitude > lon) {
                lon = w.longitude;
            }
        }
        return lon;
    }
}
