package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Helper class implementing a click listener for the open live map button.
 * Opens the map activity.
 */
final class OpenLiveMapClickListener implements View.OnClickListener {
private final RaceActivity activity;

OpenLiveMapClickListener(RaceActivity raceActivity) {
activity = raceActivity;
}

@Override
public final void onClick(View v) {
Intent mapIntent = new Intent(activity, RaceLiveMapActivity.class);
Bundle b = new Bundle();
b.putString("coursename", activity.courseName);
mapIntent.putExtras(b);
activity.startActivity(mapIntent);
activity.finish();
}
}
