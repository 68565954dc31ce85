/*
 * Dialog button handler with an empty onClick, so the button does nothing beyond the dialog's own
 * dismissal.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class ResultCourseEmptyClickListener implements DialogInterface.OnClickListener {
	final ResultForOneCourseTableActivity activity;

	ResultCourseEmptyClickListener(ResultForOneCourseTableActivity resultForOneCourseTableActivity) {
		this.activity = resultForOneCourseTableActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
