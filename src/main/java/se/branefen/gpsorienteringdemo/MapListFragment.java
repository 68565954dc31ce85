/*
 * Shows the map files from external storage in a sorted list and hosts their actions.
 * reloadMapList rebuilds mapEntries, the list the adapter and listeners read by position, from the
 * files and their calibration XML. Tapping opens a map for calibration, a long press with the
 * delete listeners removes one, and the floating button opens a context menu whose two download
 * items only show a demo notice. selectedIndex and selectedCode carry the chosen map from the long
 * press to the delete dialog. reloadMapList sets the adapter on mapList, so onCreateView must have
 * run first.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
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

public final class MapListFragment extends Fragment {

    ListView mapList = null;
    private FloatingActionButton fab = null;
    /**
     * False when the folder cannot be listed or holds no maps; taps on the list are then ignored.
     */
    boolean hasMaps = true;
    /**
     * Each entry is a HashMap with the String keys name, filename, code, infomap and info2.
     */
    ArrayList mapEntries = new ArrayList();
    /**
     * Position in the sorted mapEntries of the last map tapped or long-pressed; kept within
     * 0..size-1 on reload.
     */
    int selectedIndex = 0;
    String selectedCode = "";
    View.OnClickListener fabClickListener = new MapFabClickListener(this);
    AdapterView.OnItemClickListener itemClickListener = new MapItemClickListener(this);
    AdapterView.OnItemLongClickListener itemLongClickListener = new MapItemLongClickListener(this);
    DialogInterface.OnClickListener deleteCancelListener = new MapEmptyDialogListener(this);
    DialogInterface.OnClickListener deleteConfirmListener = new DeleteMapDialogListener(this);

    public static MapListFragment newInstance() {
        return new MapListFragment();
    }

    public final boolean reloadMapList() {
        // Does nothing and still returns true while the fragment is not attached to an activity.
        if (isAdded()) {
            mapEntries.clear();
            File root = Environment.getExternalStorageDirectory();
            File map_directory = new File(root + "/gpsorienteering/maps");
            String[] fileArray = map_directory.list(new MapFileFilter(""));
            // File.list gives null when the path is not a readable directory; this is the only
            // case returning false, which makes onCreateView close the activity.
            if (fileArray == null) {
                hasMaps = false;
                return false;
            }
            // An empty folder gets one placeholder row, so the list and selectedIndex stay valid.
            if (fileArray.length == 0) {
                HashMap item = new HashMap();
                item.put("name", getString(R.string.msg_no_map));
                item.put("filename", "");
                item.put("code", "");
                item.put("infomap", "");
                item.put("info2", "");
                mapEntries.add(item);
                hasMaps = false;
            } else {
                hasMaps = true;
                for (int i = 0; i < fileArray.length; i++) {
                    MapCalibration mapCalibration = new MapCalibration();
                    // The calibration file for "Forest.gpx" is "Forest.xml"; the same stem is the
                    // shown name.
                    mapCalibration.loadMap(GpxUtils.stripExtension(fileArray[i]) + ".xml");
                    String infomap = "";
                    // Owner and year are skipped when "-", and each kept value is followed by a
                    // space: owner "Club" with year "-" gives "Club ".
                    if (!mapCalibration.getOwner().equals("-")) {
                        infomap += mapCalibration.getOwner() + " ";
                    }
                    if (!mapCalibration.getYear().equals("-")) {
                        infomap += mapCalibration.getYear() + " ";
                    }
                    HashMap item = new HashMap();
                    item.put("name", GpxUtils.stripExtension(fileArray[i]));
                    item.put("filename", fileArray[i]);
                    item.put("code", mapCalibration.getMapId());
                    item.put("infomap", infomap);
                    String cal = "";
                    if (!mapCalibration.isCalibrated()) {
                        cal = getString(R.string.not_calibrated);
                    }
                    item.put("info2", cal);
                    mapEntries.add(item);
                }
            }

            MapListKeyComparator comparator =
                    new MapListKeyComparator(this, "name");
            Collections.sort(mapEntries, comparator);

            MapListAdapter adapter = new MapListAdapter(this, getActivity(),
                    mapEntries, new String[] {"name", "info2", "infomap"},
                    new int[] {R.id.NAME, R.id.INFO2, R.id.INFO_MAP});

            // A fresh adapter is set on each reload so the ListView shows the rebuilt list.
            mapList.setAdapter(adapter);

            selectedIndex = Math.max(0, selectedIndex);
            // mapEntries holds at least one entry here, so the index ends in 0..size-1: 5 with 3
            // entries becomes 2.
            selectedIndex = Math.min(selectedIndex, mapEntries.size() - 1);
            mapList.setSelection(selectedIndex);
        }
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.map_list,
                container, false);
        mapList = (ListView) mainView.findViewById(R.id.maplist);

        // Set up listener for long click menu
        mapList.setOnItemLongClickListener(itemLongClickListener);
        mapList.setOnItemClickListener(itemClickListener);
        setHasOptionsMenu(true);

        fab = (FloatingActionButton) mainView.findViewById(R.id.fab);
        fab.setOnClickListener(fabClickListener);
        // Registers the fragment to build the button's context menu, which MapFabClickListener
        // opens on a tap.
        fab.setOnCreateContextMenuListener(this);

        // Without mounted external storage, or when the map folder cannot be listed, a toast is
        // shown and the activity finishes.
        if (GpxUtils.isStorageMounted()) {
            if (! reloadMapList()) {
                Toast toast = Toast.makeText(getActivity(),
                        getString(R.string.error_restart_app),
                        Toast.LENGTH_LONG);
                toast.show();
                getActivity().finish();
            }
        } else {
            Toast toast = Toast.makeText(getActivity(),
                    getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT);
            toast.show();
            getActivity().finish();
        }
        return mainView;
        }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both download items, added in onCreateContextMenu with ids 1 and 2, only show a demo
            // notice.
            case 1:
            case 2:
                AlertDialog alert = new AlertDialog.Builder(getActivity())
                        .setTitle("Demo Version")
                        .setMessage(getString(R.string.disabled_in_demo))
                        .setNeutralButton("OK", null)
                        .show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view,
                                          ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, 1, 0, R.string.download_public_map);
        menu.add(0, 2, 0, R.string.download_protected_map);

        // && binds tighter than ||, so the tip shows when there are no maps, or when the only map
        // is named ExampleMap.
        if (!hasMaps || (mapEntries.size() == 1)
                && (((HashMap) mapEntries.get(0)).get("name")
                .equals("ExampleMap"))
               ) {
            AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.help_tip)
                .setMessage(getString(R.string.help_add_maps))
                .setNeutralButton("OK", null)
                .show();
        }
    }

    }
