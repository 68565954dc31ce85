/*
 * Confirms deletion of a result: deletes the file named in the fragment's pendingResultFile from
 * the external result folder, redraws the list and sets a preference flag.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

final class DeleteResultDialogListener implements DialogInterface.OnClickListener {

    final ResultListFragment fragment;

    DeleteResultDialogListener(ResultListFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        File root = Environment.getExternalStorageDirectory();
        File deleteDir = new File(root + "/gpsorienteering/result");
        // pendingResultFile holds the file name with its .gpx extension, as stored by the
        // long-click handler.
        File deleteFile = new File(deleteDir, fragment.pendingResultFile);
        deleteFile.delete();
        fragment.reloadResultList();

        // Flag that the results need refreshing
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously before returning, so the flag is already stored when the
        // dialog closes.
        editor.putBoolean("refresh_results", true);
        editor.commit();;
    }
}
