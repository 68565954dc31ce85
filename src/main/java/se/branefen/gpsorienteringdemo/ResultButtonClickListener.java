/*
 * Opens the results table for one course row, passing its name and code as coursename and
 * courseid, with request code 23.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class ResultButtonClickListener
        implements View.OnClickListener {

    /**
     * Captured when getView built the row; at click time it indexes the current sorted courseRows.
     */
    final private int position;
    final private CourseListAdapter adapter;

    ResultButtonClickListener(CourseListAdapter courseListAdapter, int position_)
    {    this.adapter = courseListAdapter;
        this.position = position_;
    }

    @Override
    public final void onClick(View v) {
        adapter.fragment.selectedIndex = this.position;

        // Here we call another class to show the result for the clicked course...
        Intent intent = new Intent(adapter.fragment.getActivity(), ResultForOneCourseTableActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("coursename", adapter.fragment.courseRows.get(this.position).get("name"));
        // The code is the same value ResultCache.hasCourseId checked to show this button.
        bundle.putString("courseid", adapter.fragment.courseRows.get(this.position).get("code"));
        intent.putExtras(bundle);
        adapter.fragment.getActivity().startActivityForResult(intent, 23);
    }
}
