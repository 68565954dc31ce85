// Stand-in for the Android support library's FragmentManager. It wraps the activity's
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager
{
	public final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager)
	{
		this.manager = manager;
	}
}
