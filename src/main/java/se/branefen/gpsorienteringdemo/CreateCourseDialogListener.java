package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * This dialog listener starts CreateNewCourseActivity if creating a course is allowed in the demo-version
 */
final class CreateCourseDialogListener
        implements DialogInterface.OnClickListener {

    final CourseListFragment fragment;

    CreateCourseDialogListener(CourseListFragment fragment_)
    {    this.fragment = fragment_;
    }

    /**
     * OK button of the create-course dialog. The creator opens only when canCreateCourse is 1,
     * which a(MenuItem) sets while there are fewer than 3 rows.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        //start a Create New Course activity
        if(fragment.canCreateCourse == 1){
            Intent intent = new Intent(fragment.getActivity(), CreateNewCourseActivity.class);
            // Request code 8, so the result goes to the activity.
            fragment.getActivity().startActivityForResult(intent, 8);//REQUEST_NEW_COURSE = 8;
        }
    }
}
