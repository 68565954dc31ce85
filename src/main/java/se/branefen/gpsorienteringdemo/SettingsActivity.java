/*
 * Shows the app's preference screen, built from the settings XML resource when the activity is
 * created.
 */
package se.branefen.gpsorienteringdemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// Class representing "Settings" page

public class SettingsActivity extends PreferenceActivity 
{
	private int selectedItem = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);	
	}

}
