package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class ResultCourseEmptyClickListener implements DialogInterface.OnClickListener {
	final ResultForOneCourseTableActivity activity;

	ResultCourseEmptyClickListener(ResultForOneCourseTableActivity paramResultForOneCourseTableActivity1) {
		this.activity = paramResultForOneCourseTableActivity1;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
	}
}
