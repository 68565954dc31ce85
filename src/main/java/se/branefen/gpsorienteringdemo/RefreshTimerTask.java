package se.branefen.gpsorienteringdemo;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {

    final GpsOrienteringMain activity;

    RefreshTimerTask(GpsOrienteringMain a) {
        activity = a;
    }

    @Override
    public final void run() {
        // Runs on the Timer's own thread, not the UI thread.
        activity.updateVariableOutputs();
    }
}
