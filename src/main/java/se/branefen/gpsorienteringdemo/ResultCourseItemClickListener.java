/*
 * Opens ResultTableActivity for the tapped race result in the course list, passing its file name
 * as the "resultfile" extra with request code 3.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class ResultCourseItemClickListener implements AdapterView.OnItemClickListener {
	final ResultForOneCourseTableActivity activity;

	ResultCourseItemClickListener(ResultForOneCourseTableActivity resultForOneCourseTableActivity) {
		this.activity = resultForOneCourseTableActivity;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Row 0 has no result entry, and row n maps to courseResults entry n-1; for example,
		// tapping row 2 opens courseResults.get(1).
		if (position > 0) {
			Intent intent = new Intent(activity, ResultTableActivity.class);
			Bundle extras = new Bundle();

			String resultName = ((RaceResult) activity.courseResults.get(position - 1)).fileName;
			extras.putString("resultfile", resultName);
			intent.putExtras(extras);
			activity.startActivityForResult(intent, 3);
		}
	}

}
