/*
 * Dialog button handler whose onClick body is empty, so pressing the button does nothing beyond
 * the dialog's own closing.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

/**
 * Does nothing; the dialog just closes.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
	final EditCourseActivity activity;

	CancelClickListener(EditCourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
	}
}
