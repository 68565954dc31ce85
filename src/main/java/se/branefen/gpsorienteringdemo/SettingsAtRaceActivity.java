/*
 * Shows the preference screen used during a race and locks the screen orientation to portrait or
 * landscape according to the prefer_portrait_orientation preference.
 */
package se.branefen.gpsorienteringdemo;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

// Class representing "Settings" page used during a race

public class SettingsAtRaceActivity extends PreferenceActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings_at_race);	
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The fallback is true, so portrait applies when the preference was never saved; it is
		// read only once, on creation.
		boolean portrait = settings.getBoolean("prefer_portrait_orientation", true);
		if (portrait)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}	
	}
}
