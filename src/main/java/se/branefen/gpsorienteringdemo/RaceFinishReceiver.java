/*
 * Closes the owning RaceLiveMapActivity when a broadcast reports the race as canceled or OK.
 * Before that, it dismisses the activity's open dialog ad if there is one.
 */
package se.branefen.gpsorienteringdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
* Receiver for handling race finish events (closes the live map activity).
*/
final class RaceFinishReceiver extends BroadcastReceiver {
  private final RaceLiveMapActivity activity;

  RaceFinishReceiver(RaceLiveMapActivity mapActivity) {
           activity = mapActivity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
          if (activity.ad != null) {
                  activity.ad.dismiss();
          }
          Bundle bundle = intent.getExtras();
          String event = bundle.getString("event");
           
          // Any other event value only dismisses the dialog, and the activity stays open.
          if (event.equals("RACE_CANCELED")) {
                  activity.finish();
           } else if (event.equals("RACE_OK")) {
                  activity.finish();
           }
  }
}
