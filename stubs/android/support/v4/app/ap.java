// Stand-in for the Android support library's fragment pager adapter (shrunk member names that no
// published artifact has): the pages that android.support.v4.view.ViewPager shows.
package android.support.v4.app;

public abstract class ap
{
	public final w fragmentManager;

	public ap(w fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	/** The page at a position. */
	public abstract Fragment a(int position);

	/** The page's title. */
	public abstract CharSequence b(int position);

	/** The page count. */
	public abstract int c();
}
