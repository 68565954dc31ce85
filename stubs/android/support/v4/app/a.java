// Stand-in for the Android support library's ActivityCompat helper (shrunk name that no published
// artifact has).
package android.support.v4.app;

import android.app.Activity;

public class a
{
	/** Rebuilds the activity's options menu. */
	public static void a(Activity activity)
	{
		activity.invalidateOptionsMenu();
	}
}
