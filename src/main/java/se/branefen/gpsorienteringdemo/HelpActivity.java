/*
 * Shows the help layout with the app name and installed versionName in the title. If the package
 * lookup fails, the stack trace is printed and the default title stays.
 */
package se.branefen.gpsorienteringdemo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.help);
		try
		{
			PackageInfo info;
			// Flags 0 are enough because only versionName is read.
			info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			this.setTitle(getString(R.string.app_name) + " v. " + info.versionName);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
	}

}
