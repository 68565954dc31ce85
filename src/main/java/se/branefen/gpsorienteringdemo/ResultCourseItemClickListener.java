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
		if (position > 0) {
			Intent localIntent1 = null;
			localIntent1 = new Intent(activity, ResultTableActivity.class);
			Bundle localBundle = new Bundle();

			String resultName = ((RaceResult) activity.courseResults.get(position - 1)).fileName;
			localBundle.putString("resultfile", resultName);
			localIntent1.putExtras(localBundle);
			activity.startActivityForResult(localIntent1, 3);
		}
	}

}
