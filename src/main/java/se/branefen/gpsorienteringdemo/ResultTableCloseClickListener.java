package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

final class ResultTableCloseClickListener implements DialogInterface.OnClickListener {
	final ResultTableActivity  activity;

	ResultTableCloseClickListener(ResultTableActivity paramResultTableActivity1) {
		this.activity = paramResultTableActivity1;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		activity.finish();
	}
}
