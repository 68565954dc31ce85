// Stand-in for the Android support library's Fragment (shrunk member names that no published
// artifact has). It bridges the framework's android.app.Fragment callbacks to those names.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return a(inflater, container);
	}

	/** Creates the fragment's view. */
	public View a(LayoutInflater inflater, ViewGroup container)
	{
		return null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return a(item);
	}

	/** A context menu item was chosen. */
	public boolean a(MenuItem item)
	{
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		a(requestCode, grantResults);
	}

	/** The answer to a permission request. */
	public void a(int requestCode, int[] grantResults)
	{
	}

	/** Whether the fragment is added to its activity. */
	public final boolean h()
	{
		return isAdded();
	}

	/** The fragment has an options menu. */
	public final void i()
	{
		setHasOptionsMenu(true);
	}
}
