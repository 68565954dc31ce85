/*
 * Loads the check boxes and the interval spinner from the default shared preferences, using keys
 * that match their view ids, and keeps dependent controls enabled only while their switch is
 * checked. onCreate fills the controls, then attaches listeners that receive this activity, and
 * ends with updateSupportView so the enabled state follows the stored values. The controls and
 * selectedInterval are package-level fields, so those listener classes can reach them.
 */
package se.branefen.gpsorienteringdemo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * Edits the online support (ol_support_*) and voice (voice_*) settings of a race. Save stores
 * them and returns RESULT_OK; Cancel returns RESULT_CANCELED.
 */
public class RaceSupportSettingsActivity extends AppCompatActivity
{
	/**
	 * Default shared preferences, set in onCreate before any control is read or written.
	 */
	SharedPreferences preferences;
	CheckBox supportActiveBox;
	CheckBox showPosBox;
	CheckBox showDistBox;
	CheckBox voiceDistanceBox;
	CheckBox voiceDriftBox;
	private Spinner intervalSpinner;

	// Voice drift intervals in minutes.
	final String[] intervalValues = {"1", "2", "5", "10"};
	/**
	 * The chosen interval as text; "2" is used when no preference is stored.
	 */
	String selectedInterval = "2";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.race_support_settings);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		supportActiveBox = (CheckBox) findViewById(R.id.ol_support_active);
		showPosBox = (CheckBox) findViewById(R.id.ol_support_show_pos);
		showDistBox = (CheckBox) findViewById(R.id.ol_support_show_dist);
		voiceDistanceBox = (CheckBox) findViewById(R.id.voice_distance);
		voiceDriftBox = (CheckBox) findViewById(R.id.voice_drift);
		intervalSpinner = (Spinner) findViewById(R.id.voice_drift_interval);

		supportActiveBox.setChecked(preferences.getBoolean("ol_support_active", false));
		showPosBox.setChecked(preferences.getBoolean("ol_support_show_pos", false));
		showDistBox.setChecked(preferences.getBoolean("ol_support_show_dist", false));
		voiceDistanceBox.setChecked(preferences.getBoolean("voice_distance", false));
		voiceDriftBox.setChecked(preferences.getBoolean("voice_drift", false));
		// The interval is stored as a String and matched against intervalValues by text.
		selectedInterval = preferences.getString("voice_drift_interval", selectedInterval);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, intervalValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalSpinner.setAdapter(adapter);
		// indexOf gives -1 for a stored value that is not listed, such as "3", and Math.max turns
		// that into 0, which selects "1".
		intervalSpinner.setSelection(Math.max(0, Arrays.asList(intervalValues).indexOf(selectedInterval)));
		intervalSpinner.setOnItemSelectedListener(new SupportIntervalSelectedListener(this));

		// The two boxes that gate other controls both get a SupportSettingsOpenListener.
		supportActiveBox.setOnClickListener(new SupportSettingsOpenListener(this));
		voiceDriftBox.setOnClickListener(new SupportSettingsOpenListener(this));
		((Button) findViewById(R.id.save)).setOnClickListener(new SupportSettingsSaveListener(this));
		((Button) findViewById(R.id.cancel)).setOnClickListener(new SupportSettingsCancelListener(this));
		// Runs after the boxes are loaded so the first enabled state follows the stored settings.
		updateSupportView();
	}

	// The position and distance boxes apply only with support on, the interval only with drift
	// messages on.
	void updateSupportView()
	{
		showPosBox.setEnabled(supportActiveBox.isChecked());
		showDistBox.setEnabled(supportActiveBox.isChecked());
		intervalSpinner.setEnabled(voiceDriftBox.isChecked());
	}
}
