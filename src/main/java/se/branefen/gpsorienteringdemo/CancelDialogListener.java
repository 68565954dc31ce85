/*
 * Handles the No button of the delete dialog. Its onClick does nothing, so the dialog closes and
 * the course file stays.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class CancelDialogListener
        implements DialogInterface.OnClickListener {
    final CourseListFragment fragment;
    CancelDialogListener(CourseListFragment fragment_)
    {    this.fragment = fragment_;
    }
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
