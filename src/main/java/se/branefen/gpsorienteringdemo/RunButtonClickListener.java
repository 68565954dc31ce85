/*
 * Starts a race for one row unless the result directory already holds five or more .gpx files. In
 * that case it shows a demo notice instead.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import java.io.File;

final class RunButtonClickListener
        implements View.OnClickListener {

    final private int position;
    final private CourseListAdapter adapter;

    RunButtonClickListener(CourseListAdapter courseListAdapter, int position_)
    {    this.adapter = courseListAdapter;
        this.position = position_;
    }

    @Override
    public final void onClick(View v) {
        //check if the max limit of 5 results have been reached...
        //If not start race
        File root = Environment.getExternalStorageDirectory();
        // Result files are counted with the .gpx filter, so four files allow the race and five
        // block it.
        String mapDirPath = root + "/gpsorienteering/result";
        File mapDir = new File(mapDirPath);
        SuffixFilenameFilter gpxFilter = new SuffixFilenameFilter(adapter.fragment, "gpx");
        String[] fileList = mapDir.list(gpxFilter);

        if(fileList.length >= 5){
            //Max nbr of results (5) has been reached (Demo)
            new AlertDialog.Builder(adapter.fragment.getActivity())
                    .setTitle("Demo Version")
                    .setMessage(adapter.fragment.getString(R.string.disabled_unlimited_results))
                    .setNeutralButton("OK", null)
                    .show();
        } else {
            // Must be set before startRace, which reads selectedIndex to choose the course file.
            adapter.fragment.selectedIndex = this.position;
            adapter.fragment.startRace();
        }
    }
}
