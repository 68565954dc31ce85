/*
 * Saves the EditText's current text, empty or not, as the "username" string in the default shared
 * preferences; commit writes it synchronously and the button index is ignored.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

final class UsernameDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText input;

    UsernameDialogListener (MainActivity a, EditText et) {
        activity = a;
        input = et;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Read at click time, so edits made up to the press are kept.
        String name = input.getText().toString();
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", name);
        editor.commit();
    }
}
