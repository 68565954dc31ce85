// Stand-in for the Android support library's FragmentPagerAdapter: the pages that
// android.support.v4.view.ViewPager shows.
package android.support.v4.app;

public abstract class FragmentPagerAdapter
{
	public final FragmentManager fragmentManager;

	public FragmentPagerAdapter(FragmentManager fragmentManager)
	{
		this.fragmentManager = fragmentManager;
	}

	public abstract Fragment getItem(int position);

	public abstract CharSequence getPageTitle(int position);

	public abstract int getCount();
}
