/*
 * Opens the course editor for the tapped row, first marking the stored matrix preference invalid.
 * It also records the row in selectedIndex. Taps on the placeholder row are ignored through
 * hasCourses.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

/**
 * Course list item click listener
 */
final class ItemClickListener
        implements AdapterView.OnItemClickListener {

    final CourseListFragment fragment;

    ItemClickListener(CourseListFragment courseListFragment)
    {    this.fragment = courseListFragment;
    }

    @Override
    public final void onItemClick(
            AdapterView parent, View view, int index, long id) {
        if (fragment.hasCourses) {

            // invalidate the stored matrix in the settings
            SharedPreferences.Editor
                    spe = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit();
            spe.putBoolean("matrixvalid", false);
            // commit writes synchronously, so matrixvalid is already false when the editor starts.
            spe.commit();

            // start with the clicked course to edit
            Intent i = new Intent(fragment.getActivity(), EditCourseActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("coursename", fragment.courseRows.get(index).get("name"));
            i.putExtras(bundle);
            // The editor gets the row's name as coursename, e.g. Park. Request code 35 is reported
            // to the hosting activity's result callback.
            fragment.getActivity().startActivityForResult(i, 35); //EDIT_COURSE_REQUEST
            fragment.selectedIndex = index;
        }
    }
}
