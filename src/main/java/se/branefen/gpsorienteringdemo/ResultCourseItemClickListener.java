package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class ResultCourseItemClickListener implements AdapterView.OnItemClickListener {
	final ResultForOneCourseTableActivity activity;

	ResultCourseItemClickListener(ResultForOneCourseTableActivity paramResultForOneCourseTableActivity1) {
		this.activity = paramResultForOneCourseTableActivity1;
	}

	@Override
	public final void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong) {
		if (paramInt > 0) {
			Intent localIntent1 = null;
			localIntent1 = new Intent(activity, ResultTableActivity.class);
			Bundle localBundle = new Bundle();

			String resultName = ((RaceResult) activity.courseResults.get(paramInt - 1)).fileName;
			localBundle.putString("resultfile", resultName);
			localIntent1.putExtras(localBundle);
			activity.startActivityForResult(localIntent1, 3);
		}
	}

}
