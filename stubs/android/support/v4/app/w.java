// Stand-in for the Android support library's fragment manager (shrunk name that no published
// artifact has). It wraps the activity's android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

public class w
{
	public final FragmentManager manager;

	public w(FragmentManager manager)
	{
		this.manager = manager;
	}
}
