/*
 * Dialog button handler that marks the course table activity with result code 219 and then calls
 * finishTable.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

final class ResultCourseExitClickListener implements DialogInterface.OnClickListener {
	final ResultForOneCourseTableActivity activity;

	ResultCourseExitClickListener(ResultForOneCourseTableActivity resultForOneCourseTableActivity) {
		this.activity = resultForOneCourseTableActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		File dir = null;
		File dir2 = Environment.getExternalStorageDirectory();
		dir = new File(dir2 + "/gpsorienteering/result");
		// setResult runs before finishTable so that code is already in place for whatever
		// finishTable does.
		activity.setResult(219);
		activity.finishTable();
	}
}
