// Stand-in for the Android support library's ViewPager. It adds every page fragment of an
// android.support.v4.app.FragmentPagerAdapter to itself, so all stay added, and shows one page
// at a time.
package android.support.v4.view;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout
{
	private FragmentPagerAdapter adapter;
	private int currentItem;

	public ViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdapter(FragmentPagerAdapter adapter)
	{
		this.adapter = adapter;
		FragmentTransaction transaction = manager().beginTransaction();
		for(int i = 0; i < adapter.getCount(); i++)
			transaction.add(getId(), adapter.getItem(i));
		transaction.commitNow();
		setCurrentItem(0);
	}

	public FragmentPagerAdapter getAdapter()
	{
		return adapter;
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	public void setCurrentItem(int item)
	{
		currentItem = item;
		for(int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(i == item ? VISIBLE : GONE);
	}

	/** Page views arrive in page order as their fragments create them. */
	@Override
	public void onViewAdded(android.view.View child)
	{
		super.onViewAdded(child);
		child.setVisibility(indexOfChild(child) == currentItem ? VISIBLE : GONE);
	}

	private FragmentManager manager()
	{
		return adapter.fragmentManager.manager;
	}
}
