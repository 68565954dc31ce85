/*
 * Dialog button handler that removes the activity's selected control from its course, then
 * refreshes labels, the selection and the map.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;

/**
 * Deletes a waypoint.
 */
final class DeleteWaypointClickListener implements
		DialogInterface.OnClickListener {
	final EditCourseActivity activity;

	DeleteWaypointClickListener(EditCourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		activity.course.getControls().remove(activity.selectedPoint);
		// Removing a control can leave the required count above the new leg count, so it is
		// clamped down to that count.
		if (activity.course.getRequiredControlCount() > activity.course
				.getLegCount()) {
			activity.course.setRequiredControlCount(activity.course
					.getLegCount());
		}
		activity.updateControlLabels();
		activity.updateSelectedControl();
		activity.mapView.invalidate();
	}
}
