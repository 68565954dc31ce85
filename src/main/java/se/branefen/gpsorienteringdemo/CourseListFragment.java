/*
 * Lists the course files in gpsorienteering/courses on external storage, sorted by name. Each GPX
 * file is parsed for its code, race type, control count, map name and route length. loadCourses
 * rebuilds courseRows, which CourseListAdapter and the separate listener classes read by position.
 * The listeners also write selectedIndex and selectedFileName, which startRace and
 * DeleteConfirmListener read later. The add button opens a context menu whose entries show "Demo
 * Version" notice dialogs, and onCreateView finishes the activity when storage is unmounted or the
 * directory cannot be listed.
 */
package se.branefen.gpsorienteringdemo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This fragment shows a list of all courses
 */
public final class CourseListFragment extends Fragment implements LoadCallback {

    /**
     * Assigned in onCreateView; loadCourses sets a new adapter on it and restores the selection.
     */
    private ListView courseList = null;
    private FloatingActionButton addButton = null;

    //this list contains the names, codes, length, etc of all available courses
    ArrayList<HashMap<String, String>> courseRows = null;
    /**
     * Set to false when the directory has no .gpx files; the click and long-click listeners check
     * it so the placeholder row opens nothing and cannot be deleted.
     */
    boolean hasCourses = true;

    /**
     * File name including .gpx, written by a long press and read by DeleteConfirmListener to
     * choose the file to delete.
     */
    String selectedFileName = "";
    /**
     * Row position shared by the listeners and startRace; loadCourses clamps it to the current
     * rows.
     */
    int selectedIndex = 0;  //listview index of present selection...
    /**
     * Course ID of the long-pressed course, read from its GPX file by ItemLongClickListener.
     */
    String selectedResultInfo= "";

    //demo-check states
    int canCreateCourse = 0;

    /**
     * These handlers are built once in the constructor and each holds this fragment, so they read
     * and write its fields directly.
     */
    View.OnClickListener fabClickListener = null;
    AdapterView.OnItemClickListener itemClickListener = null;
    AdapterView.OnItemLongClickListener itemLongClickListener = null;
    DialogInterface.OnClickListener cancelListener = null;
    DialogInterface.OnClickListener deleteListener = null;
    /**
     * Used only as the OK handler of the create-course notice in onContextItemSelected.
     */
    private DialogInterface.OnClickListener createCourseListener = null;

    public CourseListFragment()
    {
        // The row list is created once and later cleared and refilled in place, so each adapter
        // built by loadCourses wraps this same list object.
        this.courseRows = new ArrayList<>();
        this.fabClickListener = new FabClickListener(this);
        this.itemClickListener = new ItemClickListener(this);
        this.itemLongClickListener = new ItemLongClickListener(this);
        this.cancelListener = new CancelDialogListener(this);
        this.deleteListener = new DeleteConfirmListener(this);
        this.createCourseListener = new CreateCourseDialogListener(this);
    }

    public static CourseListFragment newInstance() {
        return new CourseListFragment();
    }

	/* -------------------------------------------------------- *\
		Activity methods
	\* -------------------------------------------------------- */

    @TargetApi(Build.VERSION_CODES.M)
    final void startRace()
    {
        //check that the app has permission for fine location:
        boolean fineLocationPermission =
                (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);

        // Without the permission, a request with code 1 is sent and no race starts here;
        // onRequestPermissionsResult calls startRace again if the permission is granted.
        if (!fineLocationPermission) {
            //This is for Android 6.0 and later, where we must ask for permissions:
            ActivityCompat.requestPermissions(this.getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            return;
        }
        // The course file name is the selected row's name plus .gpx, e.g. row Park gives Park.gpx,
        // so the caller must set selectedIndex before calling this.
        Intent intent = new Intent(this.getActivity(), RaceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("coursefile", courseRows.get(selectedIndex).get("name") + ".gpx");
        intent.putExtras(bundle);
        // Started from the activity, so the result for request code 4 goes to the activity's
        // result callback.
        this.getActivity().startActivityForResult(intent, 4); //RACE_REQUEST
    }


    /**
     * The name is the file name minus its last four characters, so Park.gpx gives Park. The length
     * is the sum of distances between consecutive rtept points. Control count and race type are
     * stored only when that sum is at least one meter, so a course with fewer than two points
     * keeps 0 controls, 0 m and type 0.
     */
    private CourseInfo readCourse(String filename) {
        /*
         *  Parse given course file and fill in a CourseInfo
         *  (the default values are kept if any of these are missing):
         *          course name         //c.name     (String)    We get this from the filename here (without .gpx)
         *          course code id      //c.code       (String)
         *          course race type    //c.raceType    (int)
         *          number of controls  //c.controlCount (int)
         *          course map name     //c.mapName    (String)
         *          course length       //c.lengthMeters     (int)
         */

        CourseInfo c = new CourseInfo(this);
        //set course name (the filename.gpx with ".gpx" removed)
        c.name = filename.substring(0, filename.length()-4);
        // Any exception while opening or parsing ends parsing here, including a missing map
        // element or a non-numeric value. The fields set so far are kept and the partly filled
        // CourseInfo is returned.
        try{
            File root = Environment.getExternalStorageDirectory();
            String courseDirPath = root + "/gpsorienteering/courses";

            File courseFile = new File(courseDirPath, filename);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(courseFile);
            // Normalizing merges adjacent text nodes, so item(0) of an element's children holds
            // its whole text.
            doc.getDocumentElement().normalize();

            NodeList nlMapName = doc.getElementsByTagName("map");
            Node nodeInNlMapName = nlMapName.item(0);
            NodeList childNodesToNodeInNlMapName = nodeInNlMapName.getChildNodes();

            // Only the first map element's first child is read, and its text is trimmed.
            if(childNodesToNodeInNlMapName.getLength() > 0){
                c.mapName = childNodesToNodeInNlMapName.item(0).getNodeValue().trim();
            }
            NodeList nlCourseID = doc.getElementsByTagName("courseid");
            if(nlCourseID.getLength() > 0) {
                c.code = nlCourseID.item(0).getChildNodes().item(0).getNodeValue().trim();
            }
            // Stays 0 when racetype is absent or empty; loadCourses turns values 0 to 3 into type
            // names.
            int courseType = 0; //default 0: standard order
            NodeList nlRaceType = doc.getElementsByTagName("racetype");
            if(nlRaceType.getLength() > 0){
                NodeList nlRaceType2 = nlRaceType.item(0).getChildNodes();
                if(nlRaceType2.getLength() > 0){
                    courseType = Integer.parseInt(nlRaceType2.item(0).getNodeValue().trim());
                }
            }

            doc.getElementsByTagName("rte").item(0);
            NodeList nlRtepts = doc.getElementsByTagName("rtept");

            int nbrRtepts = nlRtepts.getLength();
            // The first point only sets lastLat and lastLon, and the i > 0 check skips a segment
            // from 0,0 to it.
            double lastLat = 0;
            double lastLon = 0;
            double sumDist = 0; //This is the sum of all segments
            for(int i = 0; i < nbrRtepts; i++){
                float segmentDist[] = new float[2];
                Node nRtept = nlRtepts.item(i);
                if(nRtept.getNodeType() == Node.ELEMENT_NODE){
                    //update lastLon/Lat and get data from the actual rtept here:
                    Element eRtept = (Element) nRtept;
                    String latStr = eRtept.getAttribute("lat");
                    String lonStr = eRtept.getAttribute("lon");
                    double fromLat = lastLat;
                    double fromLon = lastLon;
                    double toLat = Double.parseDouble(latStr);
                    double toLon = Double.parseDouble(lonStr);
                    lastLat = toLat;
                    lastLon = toLon;
                    if(i > 0){
                        // distanceBetween writes the distance in meters to segmentDist[0]; e.g.
                        // three points 120 m and 80 m apart give sumDist 200.
                        Location.distanceBetween(fromLat, fromLon, toLat, toLon, segmentDist);
                        sumDist += segmentDist[0];
                    }
                }
            }
            // The sum is truncated to whole meters, so 0.6 m becomes 0 and all defaults stay. Two
            // of the rtept points are counted as start and finish, so 7 points give 5 controls.
            if((int) sumDist != 0){
                c.lengthMeters = (int) sumDist;
                //If there are start- and finish control nbrRtepts-2 controls are controlpoints, else nbrRtepts are controlpoints
                c.controlCount = Math.max(0, (nbrRtepts - 2));
                c.raceType = courseType;
            }
        }
        catch (Exception e) {
        }
        return c;
    }


	/* -------------------------------------------------------- *\
		load/display list of selected all courses
	\* -------------------------------------------------------- */
    public final boolean loadCourses() {
        // When isAdded() is false the list is left as it is, and true is returned so the caller shows no
        // error.
        if(isAdded() == false){
            return true;
        }

        // update list of courses
        SuffixFilenameFilter gpxFilter;
        // This is the same courses path that readCourse and DeleteConfirmListener build.
        File root = Environment.getExternalStorageDirectory();
        String courseDirPath = root + "/gpsorienteering/courses";
        File courseDir = new File(courseDirPath);

        // fill courseList with all found .gpx files in gpsorienteering/courses:
        gpxFilter = new SuffixFilenameFilter(this, "gpx");
        // Only names ending in .gpx are listed, case-sensitively. File.list returns null when the
        // path is not a directory or cannot be read.
        String[] fileList = courseDir.list(gpxFilter);

        if(fileList==null){
            // onCreateView turns false into the restart message and finishes the activity. The old
            // rows stay as they were, since clear has not run yet.
            return false;
        }

        courseRows.clear();
        // One placeholder row with the no-course message keeps the list non-empty, so the
        // selection clamp below gives 0 and both buttons stay hidden.
        if(fileList.length == 0) { //no courses
            HashMap<String, String> rowItem = new HashMap<>();
            rowItem.put("name",         getString(R.string.msg_no_course));
            rowItem.put("filename",     "");
            rowItem.put("code",          "");
            rowItem.put("info2",        "");
            rowItem.put("info3",        "");
            rowItem.put("upload",       "");
            rowItem.put("showButtonRun", "false");
            rowItem.put("showButtonResult", "false");
            courseRows.add(rowItem);
            hasCourses = false;
        } else {
            // Created once per reload and asked for each course code whether stored results exist,
            // which decides whether the result button shows.
            ResultCache rc = new ResultCache(this.getActivity(), this);
            for (int i=0; i < fileList.length; i++) {
                CourseInfo c = readCourse(fileList[i]); //parse course files
                boolean showButtonRun = true;
                if(c.code.equals("--------")){
                    showButtonRun = false;
                }
                // Race types 0 to 3 get their own names; any other value gets the standard name.
                String raceType = getString(R.string.course_type_standard);
                switch (c.raceType){
                    case 0: raceType = getString(R.string.course_type_standard); break;
                    case 1: raceType = getString(R.string.course_type_any_order); break;
                    case 2: raceType = getString(R.string.course_type_rogaining); break;
                    case 3: raceType = getString(R.string.course_type_scatter); break;
                    default: raceType = getString(R.string.course_type_standard); break;
                }
                // Reads as the count, the control_points string, then the length, e.g. 5 and 2400
                // give "5 <control_points>, 2400 m".
                String lengthInfo = Integer.toString(c.controlCount) + " " +
                        getString(R.string.control_points) + ", " +
                        c.lengthMeters + " m";
                String mapInfo = getString(R.string.map) + ": ";
                // An empty map name is shown as the no_map string; empty is the CourseInfo default
                // when the file has no map text.
                if(c.mapName.equals("")){
                    mapInfo += getString(R.string.no_map);
                } else {
                    mapInfo += c.mapName;
                }

                HashMap<String, String> rowItem = new HashMap<>();
                rowItem.put("name",     c.name);
                rowItem.put("code",     c.code);
                rowItem.put("info1",    raceType);
                rowItem.put("info2",    lengthInfo);
                rowItem.put("info3",    mapInfo);
                // upload is empty for every row built here, so CourseListAdapter hides the
                // uploaded marker on all rows.
                rowItem.put("upload",   "");

                // The run button depends only on a parsed length above zero. Files that failed to
                // parse before the length was stored, or whose points sum to less than a meter,
                // cannot be started.
                rowItem.put("showButtonRun", c.lengthMeters > 0 ? "true" : "false");
                rowItem.put("showButtonResult",
                        rc.hasCourseId(c.code) ? "true" : "false");
                courseRows.add(rowItem);
            }
        }

        // sort rows by name
        Collections.sort(courseRows, new MapKeyComparator(this,"name"));

        // use CourseListAdapter
        CourseListAdapter adapter = new CourseListAdapter(this, this.getActivity(), courseRows,
                new String[] {"name", "upload", "info1", "info2", "info3"},
                new int[]{ R.id.NAME, R.id.UPLOADED, R.id.INFO1, R.id.INFO2, R.id.INFO3 });

        // Rows are sorted by name, ignoring case, before this adapter is built, so positions used
        // by the listeners refer to the sorted order.
        courseList.setAdapter(adapter);
        // fix selection index to be within supported range values
        this.selectedIndex = Math.min(Math.max(0, this.selectedIndex), this.courseRows.size()-1);
        // selectedIndex was clamped to 0..size-1 just before; e.g. 4 with three rows becomes 2,
        // and -1 becomes 0.
        this.courseList.setSelection(selectedIndex);

        return true;
    }


    /*---------------------------------------------------------*\
     | Process application life cycle methods and callbacks    |
     \---------------------------------------------------------*/

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup appContainer, Bundle savedInstanceState) {
        // Inflated without attaching, because the returned view is added to the container by the
        // fragment manager.
        final ViewGroup courseListFragment =
                (ViewGroup)inflater.inflate(R.layout.run_list, appContainer, false);

        // instantiate course list from layout object
        courseList = (ListView) courseListFragment.findViewById(R.id.runlist);
        //pressing the list:
        courseList.setOnItemLongClickListener(this.itemLongClickListener);
        courseList.setOnItemClickListener(this.itemClickListener);

        this.setHasOptionsMenu(true);

        //A click on this button pops up a context menu
        addButton = (FloatingActionButton) courseListFragment.findViewById(R.id.fab);
        addButton.setOnClickListener(this.fabClickListener);
        // Registering this fragment lets FabClickListener's openContextMenu show the menu built in
        // onCreateContextMenu.
        this.addButton.setOnCreateContextMenuListener(this);

        // Courses load only from mounted storage; otherwise success stays false.
        boolean mounted = GpxUtils.isStorageMounted();
        boolean success = false;
        if (mounted){
            success = this.loadCourses(); // list available courses
        }
        Toast toast = null;
        // On either failure a toast names the cause and the hosting activity is finished, though
        // the view is still returned.
        if(!success){
            if(!mounted){
                toast = Toast.makeText(this.getActivity(), getString(R.string.SDCard_not_mounted),Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(this.getActivity(), getString(R.string.error_restart_app),Toast.LENGTH_LONG);
            }
            toast.show();
            this.getActivity().finish();
        }

        return courseListFragment;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request sent in startRace. A grant retries the race with the same
        // selectedIndex, and a denial does nothing.
        switch (requestCode) {
            case 1: //request code used in startRace()
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission granted. Retry to run but this time with enabled permission
                    this.startRace();
                }
                break;
        }
    }


    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Item ids 10, 11 and 12 are the ones added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 10: /* create_course */
                // The count includes the placeholder row, so creating is offered with zero, one or
                // two course files and blocked from three.
                if (courseRows.size() < 3) {
                    final AlertDialog alertDialog =
                            new AlertDialog.Builder(this.getActivity())
                                    .setTitle("Demo Version")
                                    .setMessage(getString(R.string.disabled_full_course))
                                    .setNeutralButton("OK", this.createCourseListener)
                                    .show();
                    // Set when the dialog opens, before OK can be pressed;
                    // CreateCourseDialogListener starts the editor only when this is 1.
                    canCreateCourse = 1;
                } else {
                    // With three or more rows, OK has no listener, so it only closes the notice.
                    final AlertDialog alertDialog =
                            new AlertDialog.Builder(this.getActivity())
                                    .setTitle("Demo Version")
                                    .setMessage(getString(R.string.disabled_unlimited_courses))
                                    .setNeutralButton("OK", null)
                                    .show();
                }
                return true;

            // Import and download only show a notice; returning true marks the item as handled.
            case 11: /* Import */
                final AlertDialog alertDialog =
                        new AlertDialog.Builder(this.getActivity())
                                .setTitle("Demo Version")
                                .setMessage(getString(R.string.disabled_in_demo))
                                .setNeutralButton("OK", null)
                                .show();
                return true;

            case 12: /* Download */
                final AlertDialog alertDialog2 =
                        new AlertDialog.Builder(this.getActivity())
                                .setTitle("Demo Version")
                                .setMessage(getString(R.string.disabled_share))
                                .setNeutralButton("OK", null)
                                .show();
                return true;
        }
        // Ids other than 10 to 12 go to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Ids 10 to 12 must match the cases in onContextItemSelected.
        menu.add(0, 10, 0, R.string.newCourse);
        menu.add(0, 11, 0, R.string.import_course);
        menu.add(0, 12, 0, R.string.download_course);
    }

    /**
     * Rebuilds all rows and a new adapter when notified through LoadCallback.
     */
    @Override
    public final void onLoaded()
    {   this.loadCourses();
    }
}
