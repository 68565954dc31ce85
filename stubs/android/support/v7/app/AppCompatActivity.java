// Stand-in for the Android support library's AppCompatActivity. It delegates to
// android.app.Activity.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity
{
	public ActionBar getSupportActionBar()
	{
		return new ActionBar(getActionBar());
	}

	public FragmentManager getSupportFragmentManager()
	{
		return new FragmentManager(getFragmentManager());
	}
}
