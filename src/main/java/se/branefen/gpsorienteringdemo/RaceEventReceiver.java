/*
 * Reacts to a broadcast race event on the owning RaceActivity. Any open punch dialog is closed
 * first, then the "event" string extra of the intent picks the action.
 */
package se.branefen.gpsorienteringdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
* Receiver for handling race events (next control point, race canceled or finished).
*/
final class RaceEventReceiver extends BroadcastReceiver {
         private final RaceActivity activity;

         RaceEventReceiver(RaceActivity raceActivity) {
                  activity = raceActivity;
         }

         @Override
         public final void onReceive(Context context, Intent intent) {
                  // The dialog is dismissed for every event, including values that match no branch
                  // below.
                  if (activity.punchDialog != null) {
                           activity.punchDialog.dismiss();
                  }
                  Bundle bundle = intent.getExtras();
                  String event = bundle.getString("event");
                   
                  // NEXT_CONTROL_POINT refreshes the next-control view, while RACE_CANCELED and
                  // RACE_OK both end in abortRace.
                  if (event.equals("NEXT_CONTROL_POINT")) {
                          activity.updateNextControlView();
                   } else if (event.equals("RACE_CANCELED")){
                           activity.abortRace();
                   } else if (event.equals("RACE_OK")) {
                           activity.abortRace();
                   }
          }
}
