package se.branefen.gpsorienteringdemo;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {

    final GpsOrienteringMain activity;

    RefreshTimerTask(GpsOrienteringMain a) {
        activity = a;
    }

    @Override
    public final void run() {
        // Runs on the Timer's own thread, so the main screen is started on the UI thread.
        activity.runOnUiThread(() -> GpsOrienteringMain.startMainActivity(activity));
    }
}
