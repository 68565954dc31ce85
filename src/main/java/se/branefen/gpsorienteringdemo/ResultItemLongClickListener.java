/*
 * Long-pressing a result stores its index, .gpx file name and code in the fragment, then asks
 * whether to delete it with a Yes/No dialog wired to the fragment's listeners.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class ResultItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final ResultListFragment fragment;

    ResultItemLongClickListener(ResultListFragment f) {
        fragment = f;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View v,
                                   int position, long id) {
        fragment.selectedIndex = position;
        String resultString = (String) (((HashMap) fragment.resultEntries.get(position)).get("filename"));
        // DeleteResultDialogListener later deletes the file named here from the result folder.
        fragment.pendingResultFile = GpxUtils.appendGpxExtension(resultString);
        fragment.pendingResultCode = (String) (((HashMap) fragment.resultEntries.get(position)).get("code"));
        String msgString = fragment.getString(R.string.delete_this_result);
        AlertDialog alert = new AlertDialog.Builder(fragment.getActivity())
                .setMessage(msgString)
                .setNegativeButton(fragment.getString(R.string.no), fragment.cancelListener)
                .setPositiveButton(fragment.getString(R.string.yes), fragment.confirmListener)
                .show();
        // Returning true consumes the long press so no item click follows.
        return true;
    }
}
