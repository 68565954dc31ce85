/*
 * Asks whether to delete the long-pressed course. It stores the course's file name, its course ID
 * and a selection index in the fragment, so DeleteConfirmListener can remove the file and reload.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Course list item long click handler
 */
final class ItemLongClickListener
        implements AdapterView.OnItemLongClickListener {

    final CourseListFragment fragment;

    ItemLongClickListener(CourseListFragment fragment_)
    {    this.fragment = fragment_;
    }

    @Override
    public final boolean onItemLongClick(
            AdapterView<?> parent, View view, int index, long id) {
        if(fragment.hasCourses){
            String courseName = fragment.courseRows.get(index).get("name");
            fragment.selectedFileName = GpxUtils.appendGpxExtension(courseName);
            // The selection moves one row up so the list lands on the row above after a delete;
            // e.g. index 3 gives 2, and index 0 stays 0.
            fragment.selectedIndex = Math.max(0, index-1);
            String msg = fragment.getString(R.string.delete) + " " + courseName + "?";
            GpxCourse gpxCourse = new GpxCourse(courseName);
            gpxCourse.load();
            fragment.selectedResultInfo = gpxCourse.getCourseId();
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(msg)
                    .setNegativeButton(fragment.getString(R.string.no), fragment.cancelListener)
                    .setPositiveButton(fragment.getString(R.string.yes), fragment.deleteListener)
                    .show();
        }
        // Returning true consumes the long press, so the item click is not also fired.
        return true;
    }
}
