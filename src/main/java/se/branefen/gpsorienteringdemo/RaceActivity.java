/*
 * Runs one orienteering race on screen. `onCreate` parses a GPX course from external storage into
 * `Waypoint` controls and shows the control count, course length and map name. The course comes
 * from the intent's "coursefile" extra, or from the running `RaceService` when there are no
 * extras. GPS fixes reach `onLocationChanged`, and the first real fix while `raceState` is 1
 * starts `RaceService` with the course file. After that the next-control display is read from the
 * `RaceService` singleton on each resume. Dialog and click listeners are separate classes given
 * this activity. `raceReceiver` is registered only between `onResume` and `onPause`.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RaceActivity extends AppCompatActivity implements LocationListener {

  /**
   * Only `updateGpsStatus` moves the state from 1 to 2, and `abortRace` sets 3.
   */
  private int raceState = 0; // 0 = course needs to load, 1 = course loaded, 2 = race active, 3 = cancl req fin

  private TextView nextCheckpointView = null;
  private Button showMapButton = null;
  private TextView courseTypeView = null;
  private TextView courseInfoView = null;
  private TextView remainingTimeView = null;
  private TextView scatterStatusView = null;
  private TextView gpsStatusView = null;

  RaceService raceService = null;

  private LocationManager locationManager = null;

  /**
   * Filled by `loadCourse` in file order. The first and last points count as start and finish, so
   * the shown control count is size minus two.
   */
  private Vector controls = new Vector();
  private String courseFile = "";
  String courseName = "";
  private String courseInfo = "";
  private String mapName = "";
  private Waypoint nextControl = null;

  /**
   * Set after the first enable-GPS dialog and by every GPS status update. After that the
   * disabled-provider dialog is no longer shown.
   */
  boolean gpsWarningShown = false;
  private AlertDialog gpsDialog = null;

  /**
   * With 0, an off-site manual punch asks whether to punch anyway. With any other value it only
   * shows a short message. This class never changes it.
   */
  int manualPunchMode = 0;

  /**
   * Zero means no fix yet; `isNearControl` then answers false.
   */
  private double currentLatitude = 0d;
  private double currentLongitude = 0d;

  /**
   * Set in `onCreate` and read on every fix, so the map button appears only after a position
   * arrives.
   */
  private boolean mapAvailable = false;

  private Menu optionsMenu = null;

  AlertDialog punchDialog = null;
    /**
     * Positive button of the abort confirmation in the options menu.
     */
    private DialogInterface.OnClickListener cancelRaceListener = new SaveResultPromptListener(this);
    DialogInterface.OnClickListener keepRacingListener = new DiscardResultListener(this);
    DialogInterface.OnClickListener confirmPunchListener = new SaveResultListener(this);
    /**
     * Positive button of the "punch anyway" dialog in `manualPunch`.
     */
    DialogInterface.OnClickListener punchAnywayListener = new StopServiceListener(this);
    /**
     * Positive button of the dialog shown when the GPS provider is disabled.
     */
    private DialogInterface.OnClickListener enableGpsListener = new OpenLocationSettingsListener(this);

  // receives the broadcasts sent by RaceService
  private BroadcastReceiver raceReceiver = new RaceEventReceiver(this);
    /**
     * Attached to the next-checkpoint view in `onCreate`.
     */
    View.OnClickListener checkpointClickListener = new RaceStopClickListener(this);
    View.OnClickListener showMapListener = new OpenLiveMapClickListener(this);

  // Loads the specified course file and creates an entry for each control.
  private boolean loadCourse(String courseFile) {
    NodeList rtepts;
    Node n;
    // The previous point's position, used to add up each leg's length.
    double lastLat = 0d;
    double lastLon = 0d;
    double lat, lon;
    double thisLegLength;
    double courseLength = 0d;
    Element e;
    boolean loaded = false;
    try
    {
      // Courses are read from the "gpsorienteering/courses" folder on external storage.
      File path = new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/courses");
      File file = new File(path, courseFile);
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      try {
        // Rejects documents that contain a DOCTYPE. Parsers that lack this feature throw
        // `ParserConfigurationException`, which is ignored so parsing still goes ahead.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException ignored) {
        // feature not supported by this parser
      }
      DocumentBuilder db = dbf.newDocumentBuilder();
      Document doc = db.parse(file);
      // Normalising merges adjacent text nodes, so each `item(0)` text lookup below gets the whole
      // value.
      doc.getDocumentElement().normalize();

      // The map element is optional. Without it, or without text inside it, `mapName` stays "".
      n = doc.getElementsByTagName("map").item(0);
      mapName = "";
      if (n != null) 
      {
        NodeList nl = n.getChildNodes();
        if (nl.getLength() > 0) mapName = nl.item(0).getNodeValue().trim();
      }

      // A course needs an `rte` element with a `name` child. Without one, a `NullPointerException`
      // is raised here and the outer catch makes the method return false.
      Node rte = doc.getElementsByTagName("rte").item(0);
      if (rte.getNodeType() == Node.ELEMENT_NODE)
      {
        e = (Element)rte;
        Element e2 = (Element) e.getElementsByTagName("name").item(0);
        courseName = e2.getChildNodes().item(0).getNodeValue();
      }

      rtepts = doc.getElementsByTagName("rtept");

      for (int i = 0; i < rtepts.getLength(); i++)
      {
        n = rtepts.item(i);
        if (n.getNodeType() == Node.ELEMENT_NODE) 
        {
          e = (Element) n;
          String latStr = e.getAttribute("lat");
          String lonStr = e.getAttribute("lon");
          lat = Double.parseDouble(latStr);
          lon = Double.parseDouble(lonStr);
          // The first point has no leg. Each later point adds its ellipsoid distance in metres
          // from the previous one, so legs of 400 m and 600 m give 1000 m.
          if (i > 0)
          {
            float results[] = new float[2];
            Location.distanceBetween(lastLat, lastLon, lat, lon, results);
            thisLegLength = results[0];
            courseLength += thisLegLength; // in meters
          }
          lastLat = lat;
          lastLon = lon;
          Element e2;
          // Each `rtept` needs `name` and `type` child elements with text; otherwise the outer
          // catch ends loading with false.
          e2 = (Element) e.getElementsByTagName("name").item(0);
          String name = e2.getChildNodes().item(0).getNodeValue();
          e2 = (Element) e.getElementsByTagName("type").item(0);
          String type = e2.getChildNodes().item(0).getNodeValue();
          Waypoint control = new Waypoint(name, type, lat, lon);
          controls.add(control);
        }
      }
      loaded = true;
      // Truncates the length to whole metres. Twelve points over 3456.7 m on map "Forest" give "10
      // <control_points>, 3456 m, Forest".
      courseInfo = Integer.toString((controls.size() - 2)) + " " +
              getString(R.string.control_points) + ", " +
              Integer.toString((int)courseLength) + " m, " +
              mapName;
      courseInfoView.setText(courseInfo);
    }
    catch (Exception ex)
    {
      ex.getMessage();
      // Any parse, I/O or number-format error ends up here, and `loaded` is still false for
      // failures while reading the file.
      return loaded;
    }
    return true;
  }

  // Returns whether the current position is less than 50 m from the control.
  private boolean isNearControl(Waypoint control) 
  {
    double cLat = control.latitude;
    double cLon = control.longitude;
    // A zero coordinate counts as unknown, so a control at exactly latitude or longitude 0 is
    // never near.
    if (cLat == 0.0d || cLon == 0.0d) return false; // to ignore unknown locations
    try {
        if (currentLatitude != 0.0 && currentLongitude != 0.0) {
            float[] results = new float[2];
            // The distance is truncated to whole metres before comparing, so 49.9 m gives 49
            // (near) and 50.2 m gives 50 (not near).
            Location.distanceBetween(currentLatitude, currentLongitude, cLat, cLon, results);
            int distance = (int) results[0];
            return distance < 50;
        }
    } catch (NumberFormatException e) {}
    return false;
  }

  private void updateGpsStatus(int accuracy) { //Update status text in User interface
    // Any GPS status update closes a pending enable-GPS dialog.
    if (gpsDialog != null)
    {
      gpsDialog.dismiss();
      gpsDialog = null;
    }
    gpsWarningShown = true;
    gpsStatusView.setBackgroundColor(0xffc0c0c0);
    gpsStatusView.setTextColor(0xff000000);
    // `onProviderEnabled` passes 0 before any fix arrives. A fix whose accuracy is under 1 m also
    // truncates to 0, shows the same text and does not start the race.
    if (accuracy == 0) {
      gpsStatusView.setText(getString(R.string.GPSon));
    } else
    {
      gpsStatusView.setText("GPS " + Integer.toString(accuracy) + " m");
      // Switching to state 2 before starting means only the first qualifying fix launches the
      // service. From Android O, a service that will run in the foreground has to be started with
      // `startForegroundService`.
      if (raceState == 1) 
      {
        raceState = 2;
        Intent intent = new Intent(RaceActivity.this, RaceService.class);
        intent.putExtra("coursefile", courseFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForegroundService(intent);
        }
        else
        {
          startService(intent);
        }
      }
    }
  }
  
  final void updateNextControlView() { //Update next Control in User interface
      // Null when no service is running; the view then keeps its earlier text, such as the
      // wait-for-GPS message.
      raceService = RaceService.getInstance();
      if (raceService != null) {
          nextControl = raceService.getCurrentPoint(); //takes info from RaceService
          nextCheckpointView.setTextColor(0xff000000);
          nextCheckpointView.setTextSize(45);
          // Start and finish are recognised by their type strings. Other controls show their name
          // alone at size 70, or name plus control code on two lines at size 50.
          if (nextControl.type.equals("StartPoint")) {
              nextCheckpointView.setTextSize(38);
              nextCheckpointView.setText(getString(R.string.start));
          }
          else {
              if (nextControl.type.equals("FinishPoint")) {
                  nextCheckpointView.setVisibility(View.VISIBLE);
                  nextCheckpointView.setText(R.string.finish);
              } else {
                  String nr = nextControl.name;
                  String name = nextControl.controlCode;
                  if (name.equals("")) {
                      nextCheckpointView.setTextSize(70);
                      nextCheckpointView.setText(nr);
                  } else {
                      nextCheckpointView.setTextSize(50);
                      nextCheckpointView.setText(nr + "\n" + name);
                  }
              }
          }
          nextCheckpointView.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkpoint));
      }
  }

  final void abortRace() {
      // Sets state 3 before closing the screen.
      this.raceState = 3;
      this.finish();
  }

  // Punches the current control when near it; otherwise asks whether to punch anyway or tells that manual punching is not allowed.
  final void manualPunch() {
      raceService = RaceService.getInstance();
      if (raceService != null) {
          // Uses the last stored position; within 50 m the service punches directly and no dialog
          // is shown.
          if (isNearControl(raceService.getCurrentPoint())) {
              raceService.punchCurrent();
              return;
          }
          if (manualPunchMode == 0) {
              punchDialog = new AlertDialog.Builder(this)
                      .setMessage(getString(R.string.manual_punch_not_allowed) + " " + getString(R.string.punch_anyway))
                      .setNegativeButton(getString(R.string.no), null)
                      .setPositiveButton(getString(R.string.yes), punchAnywayListener)
                      .show();
              return;
          }
          Toast.makeText(this, getString(R.string.manual_punch_not_allowed), Toast.LENGTH_SHORT).show();
      }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 18 is the one used when opening the settings screen from the options menu. The
    // settings are re-applied whatever the result code. Unlike `onCreate`, this also clears the
    // keep-screen-on flag.
    if (requestCode == 18) {
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RaceActivity.this);
          boolean keepDisplayOn = prefs.getBoolean("keep_display_on", false);
          if (keepDisplayOn)
              getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          else
              getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

          boolean preferPortraitOrientation = prefs.getBoolean("prefer_portrait_orientation", true);
          if (preferPortraitOrientation)
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          else
              setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.perform_race);

    ActionBar ab = getSupportActionBar();
    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayUseLogoEnabled(true);
    ab.setDisplayShowTitleEnabled(true);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RaceActivity.this);
    boolean keepDisplayOn = prefs.getBoolean("keep_display_on", false);
    if (keepDisplayOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    boolean preferPortraitOrientation = prefs.getBoolean("prefer_portrait_orientation", true);
    if (preferPortraitOrientation) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    // Courses and maps live on external storage, so the screen closes when it is not mounted.
    if (!GpxUtils.isStorageMounted()) {
      Toast.makeText(RaceActivity.this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    Bundle b = getIntent().getExtras();
    if (b == null) // activity can reconstruct itself from service info.
    {
      if (RaceService.getInstance() == null) // service no longer running.
      {
        finish();
      } else {
        // Rebuilds the file name from the service's course name, so "sprint" becomes "sprint.gpx".
        courseFile = RaceService.getInstance().getCourseName() + ".gpx";
      }
    } else courseFile = b.getString("coursefile");
    
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // A minimum time of 0 ms and distance of 0 m asks for every GPS fix. The listener is removed
    // in `onDestroy`.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this);
    
    nextCheckpointView = (TextView) findViewById(R.id.nextCheckpointNumber);
    nextCheckpointView.setText(R.string.wait_gps);
    nextCheckpointView.setOnClickListener(checkpointClickListener);
    nextCheckpointView.setBackgroundColor(0xffffffff); //white
    nextCheckpointView.setTransformationMethod(null); //to get strings with correct capitalization
    
    gpsStatusView = (TextView) findViewById(R.id.gpsStatus);

    courseTypeView = (TextView) findViewById(R.id.course_type);
    courseInfoView = (TextView) findViewById(R.id.courseInfo);
    remainingTimeView = (TextView) findViewById(R.id.remaining_time);
    scatterStatusView = (TextView) findViewById(R.id.scatter_status);
    
    showMapButton = (Button)findViewById(R.id.showMap);
    showMapButton.setVisibility(View.GONE);
    showMapButton.setOnClickListener(showMapListener);
    showMapButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white));
    showMapButton.setText(R.string.map);

    setVolumeControlStream(AudioManager.STREAM_MUSIC); //hardware volume keys control the music stream

    // On failure the screen closes, and raceState stays 0, so no fix will start the service.
    boolean success = loadCourse(courseFile);
    if (success) {
      raceState = 1;

      setTitle(getString(R.string.race) + ": " + courseName);

      File sdDir = Environment.getExternalStorageDirectory();

      File mapDir = new File( sdDir + "/gpsorienteering/maps");

      // The map button is offered only when the course names a map and the file that
      // `MapFileFilter` finds for it exists in the maps folder.
      MapFileFilter mapFileFilter = new MapFileFilter(mapName);
      //parameter is the name of the map
     String nameFoundMap = mapFileFilter.findMapFile();
      String fileNamePath = mapDir.toString() + "/" + nameFoundMap;
      File mapFile = new File(fileNamePath);

      if (!mapName.equals("") && mapFile.exists()) {
          mapAvailable = true;
      }
    } else {
      // A missing or broken course file cannot be run.
      Toast.makeText(RaceActivity.this, getString(R.string.msg_course_load_failed), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    // These views are hidden for the standard course type set just below.
    remainingTimeView.setVisibility(View.GONE);
    scatterStatusView.setVisibility(View.GONE);
    courseTypeView.setText(getString(R.string.course_type_standard));
    // Counts all points, start and finish included. The dialog only informs; nothing else here
    // depends on the count.
    if (controls.size() > 5)
    {
      new AlertDialog.Builder(this)
              .setTitle("Demo Version")
              .setMessage(getString(R.string.disabled_full_race))
              .setNeutralButton("OK", null)
              .show();
    }
  }

  @Override


  public boolean onCreateOptionsMenu(Menu inputMenu) {
    super.onCreateOptionsMenu(inputMenu);
    // Item ids 1 (abort) and 4 (settings) are the cases handled in `onOptionsItemSelected`.
    inputMenu.add(0, 1, 0, R.string.abortText);
    inputMenu.add(0, 4, 0, R.string.settingsText);
    optionsMenu = inputMenu;
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // `onCreate` can finish before creating the location manager, for example when storage is not
    // mounted.
    if (locationManager != null)
      locationManager.removeUpdates(this); // if we created location manager, remove listener.
  }

  @Override
  public void onLocationChanged(Location location) { 
    // Every fix updates the position that `isNearControl` measures from.
    currentLatitude = location.getLatitude();
    currentLongitude = location.getLongitude();

    // Truncated to whole metres, so 7.9 m shows as "GPS 7 m".
    int accuracy = (int)location.getAccuracy();
            updateGpsStatus(accuracy);
            if (mapAvailable) {
                showMapButton.setVisibility(View.VISIBLE);
            }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
 

    switch (item.getItemId()) 
    {
    // HANDLE ABORTING RACE

      case 1:
          // With no running service the screen just closes. At the start point the race stops
          // without asking. Past the start, the user must confirm.
          raceService = RaceService.getInstance();
          if (raceService == null) {
              abortRace();
          }
          else if (raceService.getCurrentPoint().type.equals("StartPoint")) { //cancel the race
              raceService.stopRace(false);
          }
          else //ask the user before cancelling the race
          {
              new AlertDialog.Builder(RaceActivity.this)
                      .setTitle(getString(R.string.msg_doublecheck_cancel_race))
                      .setIcon(R.drawable.exclamation)
                      .setNegativeButton(getString(R.string.no), null)
                      .setPositiveButton(getString(R.string.yes), cancelRaceListener)
                      .show();
          }
          break;
    // HANDLE SHOWING SETTINGS
      case 4:
          startActivityForResult(new Intent(RaceActivity.this, SettingsAtRaceActivity.class), 18);
          break;

    // HANDLE OTHER CASE
      default:
      return super.onOptionsItemSelected(item);

    }
    return true;

  }

  @Override
  public void onPause() {
      super.onPause();
      // Paired with the registration in `onResume`, so race broadcasts are handled only while this
      // screen is in the foreground.
      unregisterReceiver (raceReceiver);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (menu != null)
      super.onPrepareOptionsMenu(menu);
    return true;
  }

  @Override
  public void onProviderDisabled(String provider) {
    gpsStatusView.setText(getString(R.string.GPSoff));
    gpsStatusView.setBackgroundColor(0xffff0000);
    gpsStatusView.setTextColor(0xff000000);

    // Shown at most once, and not at all after any GPS status update has run.
    if (!gpsWarningShown)
    {
      gpsDialog = new AlertDialog.Builder(this)
              .setMessage(getString(R.string.msg_enable_gps_must))
              .setPositiveButton(getString(R.string.msg_enable_gps), enableGpsListener)
              .show();
      gpsWarningShown = true;
    }
  }

  @Override
  public void onProviderEnabled(String provider) {
    updateGpsStatus(0);
  }

  @Override
  public void onResume() {
      super.onResume();

      // Only intents with this action string reach `raceReceiver`.
      registerReceiver(raceReceiver, new IntentFilter("se.branefen.gpsorienteringdemo.raceservice"));

      raceService = RaceService.getInstance();
      // If the race had started but the service has since gone, the screen closes.
      if (raceState == 2 && raceService == null)  // No service is running
      {
          abortRace();
      }
      // Refreshes the next-control display from the service on every resume.
      updateNextControlView();

  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

    @Override
    public void onStop() {
        super.onStop();
    }

}
