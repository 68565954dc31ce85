/*
 * Opens a tapped result in ResultTableActivity, or closes the host activity when there are no
 * results to show.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class ResultItemClickListener implements AdapterView.OnItemClickListener {

    final ResultListFragment fragment;

    ResultItemClickListener(ResultListFragment f) {
        fragment = f;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position,
                            long id) {
        if (!fragment.hasResults) {
            fragment.getActivity().finish();
            return;
        }
        fragment.selectedIndex = position;
        // filename was stored without its last four characters, so appending .gpx rebuilds the
        // name of a .gpx result file.
        String filename =
                (String) (((HashMap) fragment.resultEntries.get(position)).get("filename"));
        // Open the selected result
        Intent startActivityCalibrate = new Intent(fragment.getActivity(),
                ResultTableActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("resultfile", GpxUtils.appendGpxExtension(filename));
        startActivityCalibrate.putExtras(bundle);
        // Started from the fragment without a request code, so no result comes back.
        fragment.startActivity(startActivityCalibrate);
    }
}
