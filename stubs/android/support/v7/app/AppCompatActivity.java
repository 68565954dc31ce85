// Stand-in for the Android support library's AppCompatActivity: the code calls it under shrunk
// member names that no published artifact has. It delegates to android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
	public ActionBar getSupportActionBar()
	{
		return new ActionBar(getActionBar());
	}

	/** The fragment manager. */
	public android.support.v4.app.w d()
	{
		return new android.support.v4.app.w(getFragmentManager());
	}
}
