/*
 * Runs an orienteering race as an Android service. It loads a course of route points from an XML
 * file on external storage and follows GPS fixes. It punches the current control when the runner
 * stays close enough or crosses a gate line, and also accepts a punch made by a sequence of phone
 * tilts read from the accelerometer. Each punch moves the point from controlPoints to
 * passedPoints, plays a sound, updates the ongoing notification and broadcasts an event; the first
 * punch opens a GPX track file and each later leg gets its own track segment. Reaching the finish,
 * reaching the limit on passed controls, or a call to stopRace writes the route into the track
 * file, moves it to the result folder and stops the service.
 */
package se.branefen.gpsorienteringdemo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers itself as both accelerometer and GPS listener, so the callbacks below read and update
 * the same race fields directly.
 */
public class RaceService  extends Service implements  SensorEventListener, LocationListener{

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service
     * exists.
     */
    private static RaceService instance = null;

    public static RaceService getInstance() {
        return instance;
    }

    /**
     * Race phase: 0 before a course is loaded, 2 while racing, 3 after finishRace; location fixes
     * are evaluated for punching only in 2.
     */
    private int state = 0;
    private SoundPool mSoundPool;
    private int punchSoundId;
    private int longBeepSoundId;

    private String resultFileName;

    private TextView distanceView = null;
    private TextView speedView = null;

    /**
     * Fix time in ms of the last evaluated fix; fixes less than 1000 ms after it are not used for
     * punching or logging. The fields down to altitude keep that fix for the track points that
     * punch writes.
     */
    private long lastFixTime = 0;
    private double lastLat = 0.0;
    private double lastLon = 0.0;
    /**
     * Position of the fix just before the current one, updated on every fix; the gate check uses
     * the segment from it to the new fix, and 0.0 means there is none yet.
     */
    private double prevLat = 0.0;
    private double prevLon = 0.0;
    private double altitude = 0.0;
    private int accuracy = 0;
    /**
     * Time of the last written track point; logTrackPoint keeps written points at least 1000 ms
     * apart.
     */
    private long lastLogTime = 0;

    /**
     * Replaced by the time of the first punch; used in file names and in the GPX metadata.
     */
    private Date startTime = new Date();
    private boolean aborted = false;
    /**
     * True until the first punch, which starts the clock and the GPX file; with disableAutostart
     * set, the zone check does not start for the first point.
     */
    private boolean firstRun = true;
    private boolean disableAutostart = false;
    /**
     * Milliseconds between logged track points on a leg, set from the log_interval preference
     * given in seconds.
     */
    private long logInterval = 3000;

    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    private LocationManager locationManager = null;

    /**
     * Unpunched points in course order; currentPoint is taken from index 0 after loading and after
     * each punch. passedPoints collects punched points in punch order.
     */
    private Vector controlPoints = new Vector();
    private Vector passedPoints = new Vector();

    private String courseFile = "";
    private String courseName = "";
    private String summary = "";
    private String mapName = "";
    private String userName = "";
    private String courseId = "";
    private String resultId = "";

    private Waypoint currentPoint = null;

    private int raceType = 0;

    /**
     * True while a leg between two punches is being recorded as an open trkseg element.
     */
    private boolean tracking = false;
    private boolean inZone = false;
    /**
     * Reset to 25 by punch; the zone check in onLocationChanged computes its own radius for each
     * fix.
     */
    private int punchDistance = 25;
    private long zoneEnterTime = 0;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Both stay null until the first punch, and gpxWriter stays null if the file cannot be opened.
     */
    private File gpxFile = null;
    private XmlWriter gpxWriter = null;

    private SensorManager sensorManager;
    private Sensor sensor;

    private int mode = 1;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate(){
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Setup runs only on the first start command; later commands only resend
        // NEXT_CONTROL_POINT.
        if (state == 0) {
            // A restart by the system brings no intent, and so no course.
            courseFile = intent != null ? intent.getExtras().getString("coursefile") : "";

            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Zero minimum time and distance ask for every GPS fix; throttling happens in
            // onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

            SoundPool.Builder spb;

            // SoundPool.Builder exists from API 21; older versions use the constructor on the
            // music stream. Either pool plays at most two sounds at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                spb = new SoundPool.Builder();
                spb.setMaxStreams(2);
                mSoundPool = spb.build();
            }
            else {
                mSoundPool = new SoundPool(2,AudioManager.STREAM_MUSIC,0);
            }

            punchSoundId = mSoundPool.load(this, R.raw.punchbeep, 1);
            longBeepSoundId = mSoundPool.load(this, R.raw.longbeep, 1);

            // On success the race begins at the first loaded point; on failure state stays 0 and
            // the race is cancelled below.
            if (loadCourse(courseFile)) {
                state = 2;
                currentPoint = (Waypoint) controlPoints.get(0);
            }

            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            // Notification channels exist from Android O; the builder below uses the same channel
            // id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "se.branefen.gpsorienteering";
                String channelName = "GpsOrienteeringService";
                NotificationChannel chan = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(chan);
            }
            Intent notificationintent = new Intent(this, RaceService.class);

            notificationBuilder = new NotificationCompat.Builder(this, "se.branefen.gpsorienteering")
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(courseName)
                    .setContentText(getString(R.string.notificationTextDefault))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);

            Notification notification = notificationBuilder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // punch also uses id 154, so each punch rewrites this same notification.
                startForeground(154, notification);
            }
            if (state == 0) {
                // The course could not be loaded: the race is cancelled.
                finishRace(false, false);
                return Service.START_NOT_STICKY;
            }

            SimpleDateFormat df = new SimpleDateFormat("yyMMdd HHmm");
            // Provisional result name; writeResultFile replaces it with the name of the moved
            // file.
            resultFileName = GpxUtils.stripExtension(courseFile) + " " + df.format(startTime) + ".gpx";

            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Accelerometer events drive gesture punching in handleAccelerometer.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GpsOrientering");
            // A partial wake lock keeps the CPU running with the screen off; onDestroy releases
            // it.
            this.wakeLock.acquire();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            disableAutostart = prefs.getBoolean("disable_autostart", false);

            // The default "3" gives 3000 ms; a value that is not an integer throws here.
            logInterval = Integer.parseInt(prefs.getString("log_interval", "3")) * 1000L;
            userName = prefs.getString("username", "");

            SharedPreferences.Editor editor = prefs.edit();
            // The shared matrixvalid flag is cleared at each race start.
            editor.putBoolean("matrixvalid", false);
            editor.commit();
        }
        // Sent on every start command, including repeated ones while a race runs.
        Intent presentationIntent = new Intent("se.branefen.gpsorienteringdemo.raceservice");
        presentationIntent.putExtra("event","NEXT_CONTROL_POINT");
        sendBroadcast(presentationIntent);

        // A sticky restart comes back with a null intent, which the check at the top turns into a
        // cancelled race.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each resource may still be null if setup stopped early, hence the separate checks.
        if (this.sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (this.locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (this.notificationManager != null) {
            notificationManager.cancelAll();
        }
        if (this.wakeLock != null) {
            wakeLock.release();
        }
        if (this.mSoundPool != null) {
            mSoundPool.release();
        }
        instance = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the accelerometer is registered, so other sensor types do not occur.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                handleAccelerometer(event);
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // Horizontal accuracy in meters, written as pdop in track points and used to widen the
        // punch radius.
        int pdop = (int) location.getAccuracy();
        long time = location.getTime();
        double ele = location.getAltitude();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Punch radius: the normal_punch_distance setting, raised to the fix accuracy and capped
        // at 25 m. With the default 15, accuracy 8 gives 15, accuracy 20 gives 20 and accuracy 40
        // gives 25.
        int normalDistanceSetting = Integer.parseInt(prefs.getString("normal_punch_distance", Integer.toString(15)));
        normalDistanceSetting = Math.max(normalDistanceSetting, pdop);
        int punchDistance = Math.min(25, normalDistanceSetting);

        if (state == 2) {
            double targetLat = currentPoint.latitude;
            double targetLon = currentPoint.longitude;

            float distance = 0;
            boolean insidePDOP = false;

            try {
                // A coordinate of exactly 0.0 is taken as no position.
                if (targetLat != 0.0 && targetLon != 0.0 && lat != 0.0 && lon != 0.0) {
                    float[] dist = new float[2];

                    Location.distanceBetween(
                        lat,
                        lon,
                        targetLat,
                        targetLon,
                        dist
                    );
                    distance = dist[0];
                    int intDistance = (int) distance;
                    // Fixes within 1 s of the last evaluated one are skipped entirely, so the
                    // stored values and the punch checks only see evaluated fixes.
                    if ((time - lastFixTime) >= 1000) {
                        lastFixTime = time;
                        lastLat = lat;
                        lastLon = lon;
                        accuracy = pdop;
                        altitude = ele;

                        if (tracking) {
                            // Log track...
                            if ((time - lastLogTime) >= logInterval) {
                                logTrackPoint(time, lat, lon, pdop, ele);
                            }
                        }

                        // Check for punch
                        if (!currentPoint.isActive()) {
                            // Entering the radius starts the zone timer once. Leaving the radius
                            // does not stop it; only punch clears inZone.
                            if (intDistance <= punchDistance && !inZone) {
                                // Skipped for the first point when autostart is disabled, so the
                                // start has to be punched another way.
                                if (!(firstRun && disableAutostart)) {
                                    inZone = true;
                                    zoneEnterTime = time;
                                }
                            }

                            // Once in the zone: within 5 m it punches at once, within 10 m after 3
                            // s in the zone, and at any distance after 5 s. Entering at 20 m and
                            // standing at 8 m punches at 3 s; standing at 15 m punches at 5 s.
                            if (inZone) {
                                // Check if close enough to punch at once
                                if (intDistance <= 5) {
                                    insidePDOP = true;
                                } else if (intDistance <= 10) {
                                    if ((time - zoneEnterTime) >= 3000) {
                                        insidePDOP = true;
                                    }
                                }

                                if (insidePDOP) {
                                    // Punch!
                                    punch(false);
                                } else {
                                    // Reached even after the runner has left the radius, since
                                    // inZone stays set.
                                    if ((time - zoneEnterTime) >= 5000) {
                                        // Punch!
                                        punch(false);
                                    }
                                }
                            }
                        } else {
                            // Gate control: punch when the path since the previous fix crosses the gate line
                            if (prevLat != 0.0 && prevLon != 0.0) {

                                boolean crossing = false;

                                // Gate position
                                double waypointLat = currentPoint.latitude;
                                double waypointLon = currentPoint.longitude;
                                // Gate angle in radians
                                double angle = currentPoint.gateAngle * 0.017453292519943295;
                                // 25 m divided by the equatorial radius of the earth
                                double ld = 3.919639857218495e-06;
                                // Equatorial radius of the earth in meters
                                double earthRadius = 6.378137E06;

                                // Half the gate in degrees latitude and longitude (0.017453292519943295 converts degrees to radians)
                                double gateLat = Math.asin(ld) / 0.017453292519943295 * Math.sin(angle);
                                // With angle 0 the whole offset is in longitude, so the gate runs
                                // east–west through the control, 50 m long. At 60° latitude cos is
                                // 0.5, so 25/(0.5*6378137) rad is about 4.49e-4 degrees.
                                double gateLon = Math.asin(25.0 / (Math.cos(waypointLat * 0.017453292519943295) * earthRadius))
                                        / 0.017453292519943295 * Math.cos(angle);
                                // One gate end; the other end is the waypoint minus the same
                                // offsets, so the control sits at the middle of the gate.
                                double gate1startLat = waypointLat + gateLat;
                                double gate1startLon = waypointLon + gateLon;

                                // Gate line from one end to the other
                                double gate1Lat = waypointLat - gateLat - gate1startLat;
                                double gate1Lon = waypointLon - gateLon - gate1startLon;
                                // atan2 takes latitude first, so below cos pairs with longitude
                                // and sin with latitude.
                                double virtualGateAngle = Math.atan2(gate1Lat, gate1Lon);

                                double gate1AngleSin = Math.sin(virtualGateAngle);
                                double gate1AngleCos = Math.cos(virtualGateAngle);

                                // Line from the present position to the previous one
                                double gate2Lat = prevLat - lat;
                                double gate2Lon = prevLon - lon;
                                // Direction from the current fix back to the previous one.
                                double gate2Angle = Math.atan2(gate2Lat, gate2Lon);

                                double gate2AngleSin = Math.sin(gate2Angle);
                                double gate2AngleCos = Math.cos(gate2Angle);

                                // Lengths are in degrees, the same unit as the intersection
                                // parameters they bound.
                                double gate1Length = Math.sqrt(gate1Lon * gate1Lon + gate1Lat * gate1Lat);
                                double gate2Length = Math.sqrt(gate2Lon * gate2Lon + gate2Lat * gate2Lat);

                                // Equal angles mean parallel lines with no single crossing point,
                                // so no punch is possible.
                                if (virtualGateAngle != gate2Angle) {
                                    // Solves gate1start + cx2·(cos g1, sin g1) = current +
                                    // cx1·(cos g2, sin g2): cx1 is the distance from the current
                                    // fix toward the previous one, and cx2 the distance from the
                                    // first gate end.
                                    double startLon = lon - gate1startLon;
                                    double startLat = lat - gate1startLat;
                                    double cx1 = (gate1AngleSin * startLon - gate1AngleCos * startLat) / ((gate2AngleSin * gate1AngleCos) - (gate1AngleSin * gate2AngleCos));
                                    double cx2;

                                    if (Math.abs(gate1AngleSin) < 0.0001) {
                                        // Avoid dividing by a near-zero sine
                                        cx2 = (startLon + gate2AngleCos * cx1) / gate1AngleCos;
                                    } else {
                                        cx2 = (startLat + gate2AngleSin * cx1) / gate1AngleSin;
                                    }

                                    // A crossing needs the intersection strictly inside both
                                    // segments, between the two fixes and between the gate ends.
                                    if (cx2 > 0.0 && cx1 > 0.0 && cx2 < gate1Length && cx1 < gate2Length) {
                                        crossing = true;
                                    }
                                }

                                if (crossing) {
                                    punch(false);
                                }
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                distanceView.setText("-");
                speedView.setText("-");
            }
        }

        // Stored on every fix, including skipped and non-racing ones, so the next gate check
        // compares with the fix just before it.
        prevLat = lat;
        prevLon = lon;
    }

    /**
     * Parses the course XML. The map element must exist, while courseid is optional. Each rtept
     * needs lat and lon attributes and name and type children; any missing part or parse error
     * makes the method return false. The course length sums straight-line distances between
     * consecutive points.
     */
    private boolean loadCourse(String courseFile) {
        double prevLatitude = 0.0;
        double prevLongitude = 0.0;
        double distance = 0.0;

        double latitude;
        double longitude;

        boolean success;

        try {
            File sdCard = Environment.getExternalStorageDirectory();
            File file = new File(sdCard + "/gpsorienteering/courses", courseFile);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);

            doc.getDocumentElement().normalize();

            mapName = "";
            NodeList elements = doc.getElementsByTagName("map");
            Node node = elements.item(0);
            NodeList kids = node.getChildNodes();
            if (kids.getLength() > 0) {
                mapName = kids.item(0).getNodeValue().trim();
            }

            courseId = "";
            elements = doc.getElementsByTagName("courseid");
            if (elements.getLength() > 0) {
                node = elements.item(0);
                kids = node.getChildNodes();
                if (kids.getLength() > 0) {
                    courseId = kids.item(0).getNodeValue().trim();
                }
            }

            node = doc.getElementsByTagName("rte").item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element eElement = (Element) node;
                courseName = eElement.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue();
            }

            NodeList points = doc.getElementsByTagName("rtept");

            for (int i = 0; i < points.getLength(); i++) {
                node = points.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) node;

                    String latStr = eElement.getAttribute("lat");
                    String lonStr = eElement.getAttribute("lon");
                    latitude = Double.parseDouble(latStr);
                    longitude = Double.parseDouble(lonStr);

                    // The first point has no predecessor to measure from.
                    if (i > 0) {
                        float[] dist = new float[2];

                        Location.distanceBetween(
                            prevLatitude,
                            prevLongitude,
                            latitude,
                            longitude,
                            dist
                        );
                        distance += dist[0];
                    }


                    String name = eElement.getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue();
                    String type = eElement.getElementsByTagName("type").item(0).getChildNodes().item(0).getNodeValue();

                    boolean isGate = false;
                    // A gate without an angle element keeps 1000.0 as its angle.
                    double angle = 1000.0;
                    NodeList kinds = eElement.getElementsByTagName("kind");
                    if (kinds.getLength() > 0) {
                        // Only a kind of exactly gatecontrol makes a gate; gates get status 1 and
                        // their angle in degrees, which onLocationChanged converts to radians.
                        if (kinds.item(0).getChildNodes().item(0).getNodeValue().equals("gatecontrol")) {
                            isGate = true;
                            NodeList alist = eElement.getElementsByTagName("angle");
                            if (alist.getLength() > 0) {
                                angle = Double.parseDouble(alist.item(0).getChildNodes().item(0).getNodeValue());
                            }
                        }
                    }

                    Waypoint w = new Waypoint(name, type, latitude, longitude);
                    if (isGate) {
                        w.setStatus(1);
                        w.gateAngle = angle;
                    }
                    controlPoints.add(w);

                    prevLatitude = latitude;
                    prevLongitude = longitude;
                }
            }
            success = true;
            double tmp = distance;
            // Counts all points but two; for example 7 route points totalling 2345.6 m give "5",
            // the control_points text, "2345 m" and then the map name.
            summary = Integer.toString(controlPoints.size() - 2) + " " + getString(R.string.control_points) +
                    ", " + Integer.toString((int) tmp) + " m, " +
                    mapName;

        } catch (Exception e) {
            success = false;
            e.getMessage();
        }
        return success;
    }

    /**
     * Decides whether a gesture punch is allowed: with raceType 0 any point qualifies. Otherwise
     * it is true only within 50 m of the last evaluated fix, and false when either position is
     * 0.0.
     */
    private boolean isNearPoint(Waypoint w) {
        if (raceType == 0) {
            return true;
        }
        double lat = w.latitude;
        double lon = w.longitude;

        if (lat == 0.0 || lon == 0.0) {
            return false;
        }
        try {
            if (this.lastLat != 0.0 && this.lastLon != 0.0) {
                float distance = 0;

                float[] dist = new float[2];

                Location.distanceBetween(
                        this.lastLat,
                        this.lastLon,
                        lat,
                        lon,
                        dist
                );
                distance = dist[0];

                if ((int) distance < 50) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Shared punch step for GPS, gestures and punchCurrent; manual marks the closing track segment
     * with a manual_punch extension. The order matters: the open segment gets a final point and is
     * closed before the point moves to passedPoints, and currentPoint advances only after the new
     * segment has been started.
     */
    private void punch(boolean manual) {
        String notificationText = getString(R.string.last_punch) + ": " + currentPoint.name;
        notificationBuilder.setContentText(notificationText);
        notificationManager.notify(154, notificationBuilder.build());

        Intent intent;
        // The first punch sets the start time and result id and opens the GPX file, which leaves
        // trk open with no segment yet.
        if (firstRun) {
            firstRun = false;
            startTime = new Date();
            resultId = GpxUtils.generateRandomId();
            startGpxFile();
        }
        // Clears the zone timer and any gesture progress so the next point starts fresh.
        punchDistance = 25;
        inZone = false;
        resetGesture();
        // tracking is false on the first punch, so no segment is closed then.
        if (tracking) {
            logTrackPoint(lastFixTime, lastLat, lastLon, accuracy, altitude);
            finishGpxTrack(manual);
            tracking = false;
        }
        passedPoints.add(currentPoint);
        controlPoints.remove(currentPoint);

        // The finish ends the race with success; the result file is written before finishRace
        // stops the service.
        if (currentPoint.type.equals("FinishPoint")) {
            playLongBeep();
            writeResultFile();
            finishRace(true, true);
        } else if (passedCount() >= 4) {
            playLongBeep();
            aborted = true;
            writeResultFile();
            finishRace(false, true);
        } else {
            playPunchSound();
            tracking = true;
            startTrackSegment();
            // The point logged before closing the old segment set lastLogTime to lastFixTime.
            // Adding 1000 ms lets the opening point of the new segment pass logTrackPoint's 1 s
            // check. On the start no point was logged, so no shift is needed.
            if (!currentPoint.type.equals("StartPoint")) {
                lastFixTime += 1000;
            }
            logTrackPoint(lastFixTime, lastLat, lastLon, accuracy, altitude);

            intent = new Intent("se.branefen.gpsorienteringdemo.raceservice");
            intent.putExtra("event", "NEXT_CONTROL_POINT");
            sendBroadcast(intent);
            currentPoint = (Waypoint) controlPoints.get(0);
        }
    }

    /**
     * Closes the element that is open, the trkseg of the leg, after the optional manual_punch
     * extension, and flushes so the leg is written out.
     */
    private void finishGpxTrack(boolean manual) {
        if (this.gpxWriter != null) {
            if (manual) {
                gpxWriter.startElement("extensions");
                gpxWriter.writeElement("manual_punch", "true");
                gpxWriter.endElement();
            }

            gpxWriter.endElement();
            gpxWriter.flush();
        }
    }

    /**
     * Drops points less than 1000 ms after the last written one; with lastLogTime 10000 and time
     * 10800 nothing is written.
     */
    private void logTrackPoint(long time, double lat, double lon, int pdop, double ele) {
        if ((time - lastLogTime) >= 1000) {
            writeTrackPoint(new TrackPoint(this, time, lat, lon, pdop, ele));
            lastLogTime = time;
        }
    }

    private void writeTrackPoint(TrackPoint p) {
        if (gpxWriter != null) {
            // A fixed "." separator keeps the GPX numbers independent of the device locale; "#.#"
            // rounds elevation to one decimal, so 123.46 becomes 123.5.
            DecimalFormat df = new DecimalFormat("#.#");
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            dfs.setMinusSign('-');
            df.setDecimalFormatSymbols(dfs);

            String lon = Double.toString(p.longitude);
            String lat = Double.toString(p.latitude);
            String ele = df.format(p.elevation);
            String time = GpxUtils.formatUtcTimestamp(new Date(p.time));

            gpxWriter.startElementWithAttr("trkpt", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
            gpxWriter.writeElement("ele", ele);
            gpxWriter.writeElement("time", time);
            gpxWriter.writeElement("pdop", Integer.toString(p.pdop));
            gpxWriter.endElement();
        }
    }

    /**
     * Moves to state 3, reports the outcome, raises the refresh_results flag and stops the
     * service; cont or success sends RACE_OK with resultFileName, otherwise RACE_CANCELED.
     */
    private void finishRace(boolean cont, boolean success) {
        Intent intent;

        // State 3 keeps onLocationChanged from punching fixes that arrive before the service is
        // destroyed.
        state = 3;
        intent = new Intent("se.branefen.gpsorienteringdemo.raceservice");

        // stopRace(true) with a track file reports RACE_OK, but aborted is already set, so the
        // file name carries ABORTED.
        if (cont || success) {
            intent.putExtra("event", "RACE_OK");
            intent.putExtra("resultfile", resultFileName);
        } else {
            intent.putExtra("event", "RACE_CANCELED");
        }
        this.sendBroadcast(intent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("refresh_results", true);
        editor.commit();

        this.stopSelf();
    }

    /**
     * Number of passed points without the first one; 0 while none or one has been passed.
     */
    private int passedCount() {
        int count = passedPoints.size() - 1;
        if (count < 0) {
            count = 0;
        }
        return count;
    }

    /**
     * Opens the track file and writes the gpx root, metadata with map, course id, race type and
     * result id extensions, and the track name. The gpx and trk elements stay open for the
     * segments and for writeResultFile.
     */
    private void startGpxFile() {
        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()) {
            File folder = new File(root + "/gpsorienteering");
            boolean success = folder.exists();
            if (!success) {
                success = folder.mkdirs();
            }
            if (success) {
                SimpleDateFormat df = new SimpleDateFormat("yyMMdd HHmm");
                // Written in gpsorienteering with an "auto" prefix and moved into result by
                // writeResultFile. If storage is not writable or the file cannot be opened,
                // gpxWriter stays null and all GPX output is skipped.
                String filename = "auto" + GpxUtils.stripExtension(courseFile) + " " + df.format(startTime) + " " + resultId + ".gpx";
                gpxFile = new File(folder, filename);
                try {
                    gpxWriter = new XmlWriter(gpxFile);
                } catch (IOException e) {
                    return;
                }

                /* Root */
                gpxWriter.startElementWithAttr("gpx", "xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"GPS_Orienteering\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");

                /* Metadata */
                gpxWriter.startElement("metadata");
                gpxWriter.writeElement("text", "GpsOrientering");
                gpxWriter.writeElement("time", GpxUtils.formatUtcTimestamp(startTime));

                gpxWriter.startElement("extensions");
                if (!mapName.equals("")) {
                    gpxWriter.writeElement("map", mapName);
                }
                if (!courseId.equals("")) {
                    gpxWriter.writeElement("courseid", courseId);
                }
                gpxWriter.writeElement("racetype", Integer.toString(raceType));
                if (!resultId.equals("")) {
                    gpxWriter.writeElement("resultid", resultId);
                }
                gpxWriter.endElement();

                gpxWriter.endElement();

                /* Track */
                gpxWriter.startElement("trk");
                if (!userName.equals("")) {
                    gpxWriter.startElement("extensions");
                    gpxWriter.writeElement("username", userName);
                    gpxWriter.endElement();
                }
                gpxWriter.writeElement("name", courseName);
            }
        }
    }

    /**
     * Opened after each punch that does not end the race; finishGpxTrack closes it at the next
     * punch.
     */
    private void startTrackSegment() {
        if (gpxWriter != null) {
            gpxWriter.startElement("trkseg");
        }
    }

    /**
     * Appends the route, first the passed points in punch order and then the unpunched ones in
     * course order, with gatecontrol extensions for gate points. It then closes the document and
     * moves the file into gpsorienteering/result. The new name adds resultId, and " ABORTED" when
     * aborted, and is kept in resultFileName for the RACE_OK broadcast.
     */
    private void writeResultFile() {
        Waypoint point;

        if (gpxWriter != null) {
            gpxWriter.endElement(); // trkseg
            gpxWriter.startElement("rte");
            gpxWriter.writeElement("name", courseName);

            for (Object aPassedPoints : passedPoints) {
                point = (Waypoint) aPassedPoints;

                String lon = Double.toString(point.longitude);
                String lat = Double.toString(point.latitude);

                gpxWriter.startElementWithAttr("rtept", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
                gpxWriter.writeElement("name", point.name);
                gpxWriter.writeElement("type", point.type);

                // The extensions element is closed only when it was opened.
                boolean getESC = false;
                if (point.isActive()) {
                    gpxWriter.startElement("extensions");
                    gpxWriter.writeElement("kind", "gatecontrol");
                    gpxWriter.writeElement("angle", Double.toString(point.gateAngle));
                    getESC = true;
                }
                if (getESC) {
                    gpxWriter.endElement();
                }

                gpxWriter.endElement();
            }
            for (Object controlPoint1 : controlPoints) {
                point = (Waypoint) controlPoint1;

                String lon = Double.toString(point.longitude);
                String lat = Double.toString(point.latitude);

                gpxWriter.startElementWithAttr("rtept", "lon=\"" + lon + "\" lat=\"" + lat + "\"");
                gpxWriter.writeElement("name", point.name);
                gpxWriter.writeElement("type", point.type);

                boolean getESC = false;
                if (point.isActive()) {
                    gpxWriter.startElement("extensions");
                    gpxWriter.writeElement("kind", "gatecontrol");
                    gpxWriter.writeElement("angle", Double.toString(point.gateAngle));
                    getESC = true;
                }
                if (getESC) {
                    gpxWriter.endElement();
                }

                gpxWriter.endElement();
            }

            // Closes rte and then the gpx root.
            gpxWriter.endElement();
            gpxWriter.endElement();
            gpxWriter.close();

            File root = Environment.getExternalStorageDirectory();
            File folder = new File(root + "/gpsorienteering/result");
            boolean success = folder.exists();
            if (!success) {
                success = folder.mkdirs();
            }
            if (success) {
                SimpleDateFormat df = new SimpleDateFormat("yyMMdd HHmm");
                String suffix = aborted ? " ABORTED" : "";
                resultFileName = GpxUtils.stripExtension(courseFile) + " " + df.format(startTime) + " " + resultId + suffix + ".gpx";
                File resultFile = new File(folder, resultFileName);
                gpxFile.renameTo(resultFile);
            }
        }
    }

    private void playPunchSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Volume follows the music stream as a fraction from 0 to 1, so 6 of 15 plays at 0.4.
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        mSoundPool.play(punchSoundId, volume, volume, 1, 0, 1f);
    }

    private void playLongBeep() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;
        // A loop count of 3 repeats the beep three times after the first play.
        mSoundPool.play(longBeepSoundId, volume, volume, 1, 3, 1f);
    }

    /**
     * Gesture recognizer state: gestureFirst and gestureSecond hold the two orientations of the
     * sequence, and gestureState its step (0, 1, 3, 5, 7).
     */
    private int gestureFirst = 0;
    private int gestureSecond = 0;

    private int gestureState = 0;

    /**
     * The orientation being held and the event timestamp in ns when that hold began.
     */
    private int lastGesture = 0;
    private long gestureTime = 0;

    /**
     * The last accepted orientation and the time its hold began.
     */
    private int prevGesture = 0;
    private long prevGestureTime = 0;

    /**
     * Recognizes a tilt sequence A, B, A, B, A of two different held orientations, then punches
     * manually if gesture punching is enabled and isNearPoint allows it.
     */
    private void handleAccelerometer(SensorEvent event) {
        // An axis counts when its acceleration exceeds 8 m/s²; at rest gravity of about 9.8
        // dominates one axis. The gesture is 1, 2 or 3 for x, y or z only when exactly one axis
        // counts, otherwise 0.
        boolean xOver = Math.abs(event.values[0]) > 8;
        boolean yOver = Math.abs(event.values[1]) > 8;
        boolean zOver = Math.abs(event.values[2]) > 8;

        boolean newGesture = false;
        boolean resetGesture = false;

        int gesture = 0;

        if (xOver && !yOver && !zOver) {
            gesture = 1;
        }
        if (!xOver && yOver && !zOver) {
            gesture = 2;
        }
        if (!xOver && !yOver && zOver) {
            gesture = 3;
        }

        // Restarts the hold timer when the orientation changes or none is clear.
        if (gesture != lastGesture || gesture == 0) {
            gestureTime = event.timestamp;
            lastGesture = gesture;
        }

        // An orientation counts once it has been held for more than 350 ms, since timestamps are
        // in ns.
        if ((event.timestamp - gestureTime) > 350000000 && lastGesture != 0) {
            boolean validGesture = true;
            boolean resetSameGesture = false;
            // More than 4.5 s since the previous accepted orientation began makes the later steps
            // start over.
            if ((event.timestamp - prevGestureTime) > 4500000000L) {
                resetSameGesture = true;
            }
            int key = lastGesture;

            // Holding on, or returning to the orientation just accepted, is ignored, so steps must
            // alternate.
            if (key == prevGesture) {
                return;
            }

            // For example x, y, x, y, x moves the state 0→1→3→5→7, and the fifth x sets
            // newGesture; a third axis or a slow step resets it to 0.
            switch (gestureState) {
                case 0:
                    gestureFirst = key;
                    gestureSecond = 0;
                    gestureState = 1;
                    validGesture = false;
                    break;

                case 1:
                    // The second orientation has no time limit, and it always differs from the
                    // first because equal keys returned above.
                    gestureSecond = key;
                    gestureState = 3;
                    validGesture = false;
                    break;

                case 3:
                    if (resetSameGesture) {
                        resetGesture = true;
                        break;
                    }
                    if (key == gestureFirst) {
                        gestureState = 5;
                        validGesture = false;
                    } else {
                        resetGesture = true;
                    }
                    break;

                case 5:
                    if (resetSameGesture) {
                        resetGesture = true;
                        break;
                    }
                    if (key == gestureSecond) {
                        gestureState = 7;
                        validGesture = false;
                    } else {
                        resetGesture = true;
                    }
                    break;

                case 7:
                    if (!resetSameGesture && key == gestureFirst) {
                        newGesture = true;
                    }
                    // The sequence starts over after the last step
                    resetGesture = true;
                    break;
            }

            // Clearing lastGesture and restarting gestureTime means a continued hold is seen again
            // after 350 ms, and is then dropped by the prevGesture check.
            prevGesture = lastGesture;
            prevGestureTime = gestureTime;
            lastGesture = 0;
            gestureTime = event.timestamp;
            // resetGesture also clears prevGesture, so the orientation that caused the reset may
            // start a new sequence.
            if (resetGesture) {
                resetGesture();
                validGesture = true;
            }
            // validGesture is false only for the steps in between, and newGesture is set only in
            // step 7.
            if (validGesture) {
                if (newGesture) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean punchEnabled = prefs.getBoolean("enable_gesture_punch", true);

                    // The preference defaults to enabled.
                    if (punchEnabled && this.isNearPoint(currentPoint)) {
                        punch(true);
                    }
                }
            }
        }
    }

    /**
     * Also called by punch, so a partial sequence does not carry over to the next control.
     */
    private void resetGesture() {
        gestureFirst = 0;
        gestureSecond = 0;
        gestureState = 0;
        prevGesture = 0;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Ends the race on request. aborted is set first so writeResultFile adds the ABORTED suffix;
     * with cont false the track file is closed and deleted, and the race is reported as cancelled.
     */
    public final void stopRace(boolean cont) {
        aborted = true;
        if (gpxWriter != null) {
            if (cont) {
                // writeResultFile lists the unpunched controlPoints after the passed ones.
                finishGpxTrack(true);
                writeResultFile();
            } else {
                gpxWriter.close();
                gpxFile.delete();
            }
        }
        // Without a track file there is no result to report.
        finishRace(false, cont && gpxWriter != null);
    }

    /**
     * Punches the current point at once with no distance check, and the leg is marked
     * manual_punch.
     */
    public final void punchCurrent() {
        punch(true);
    }

    /**
     * Null until a course has loaded.
     */
    public final Waypoint getCurrentPoint() {
        return currentPoint;
    }

    public final String getCourseName() {
        return courseName;
    }

    public final int getMode() {
        return mode;
    }
}
