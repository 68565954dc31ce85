/*
 * Confirms deletion of the map chosen in MapListFragment: removes the map file and its calibration
 * XML from the external maps folder, then rebuilds the list.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;

final class DeleteMapDialogListener implements DialogInterface.OnClickListener {

    final MapListFragment fragment;

    DeleteMapDialogListener(MapListFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        File root = Environment.getExternalStorageDirectory();
        File mapDir = new File(root + "/gpsorienteering/maps");
        // selectedIndex was set by the long-click handler and indexes mapEntries, which still
        // holds the list that was on screen.
        File deleteFile = new File(mapDir, (String) (
                (HashMap) fragment.mapEntries.get(fragment.selectedIndex)).get("filename"));
        deleteFile.delete();
        // Delete the map's calibration file as well
        deleteFile = new File(mapDir, ((String) (
                (HashMap) fragment.mapEntries.get(fragment.selectedIndex)).get("name")) + ".xml");
        if (deleteFile.exists()) deleteFile.delete();
        // Comes last because reloading clears and refills mapEntries, which both lookups above
        // read.
        fragment.reloadMapList();
    }
}
