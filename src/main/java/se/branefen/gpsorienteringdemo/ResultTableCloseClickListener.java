/*
 * Dialog button handler that finishes the owning ResultTableActivity, whichever button index it
 * receives.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class ResultTableCloseClickListener implements DialogInterface.OnClickListener {
	final ResultTableActivity  activity;

	ResultTableCloseClickListener(ResultTableActivity resultTableActivity) {
		this.activity = resultTableActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
