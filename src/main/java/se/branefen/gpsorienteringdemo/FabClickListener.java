package se.branefen.gpsorienteringdemo;

import android.view.View;

/**
 * Add button click event handler
 */
final class FabClickListener
        implements View.OnClickListener {

    final CourseListFragment fragment;

    FabClickListener(CourseListFragment fragment_)
    {    this.fragment = fragment_;
    }

    @Override
    public final void onClick(View v) {
        // The fragment is this button's context-menu listener, so the menu shows ids 10 to 12.
        fragment.getActivity().openContextMenu(v); //shows the new course, import or download context menu
    }
}
