/*
 * Deletes the course file named by the fragment's selectedFileName from the courses directory,
 * then rebuilds the list.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

final class DeleteConfirmListener
        implements DialogInterface.OnClickListener {

    final CourseListFragment fragment;

    DeleteConfirmListener(CourseListFragment fragment_)
    {    this.fragment = fragment_;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        File rootDir = Environment.getExternalStorageDirectory();
        File courseDir = new File(rootDir + "/gpsorienteering/courses");
        File fileToRemove = new File(courseDir, fragment.selectedFileName);
        // loadCourses runs whether or not the delete succeeded, so the list follows the
        // directory's contents.
        fileToRemove.delete();
        fragment.loadCourses();
    }
}
