/*
 * Preference screen built from the R.xml.info_settings resource.
 */
package se.branefen.gpsorienteringdemo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class InfoSettingsActivity extends PreferenceActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.info_settings);
	}

}
