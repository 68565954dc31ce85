package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Helper class implementing a dialog button listener.
 * Creates and shows a dialog asking whether to save the result.
 */
final class SaveResultDialogListener implements DialogInterface.OnClickListener {
	private final RaceLiveMapActivity activity;

	SaveResultDialogListener(RaceLiveMapActivity mapActivity) {
		activity = mapActivity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.msg_save_result))
		.setNegativeButton(activity.getString(R.string.no), activity.finishListener)
		.setPositiveButton(activity.getString(R.string.yes), activity.resumeListener)
		.show();
	}
}
