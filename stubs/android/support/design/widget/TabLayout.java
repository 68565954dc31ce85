// Stand-in for the Android support library's TabLayout: a row of buttons, one per page of a
// ViewPager.
package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout
{
	private final List<Tab> tabs = new ArrayList<>();

	public TabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setupWithViewPager(ViewPager viewPager)
	{
		removeAllViews();
		tabs.clear();
		for(int i = 0; i < viewPager.getAdapter().getCount(); i++)
		{
			Button button = new Button(getContext());
			button.setText(viewPager.getAdapter().getPageTitle(i));
			Tab tab = new Tab(viewPager, i, button);
			button.setOnClickListener(view -> tab.select());
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			tabs.add(tab);
		}
		getTabAt(viewPager.getCurrentItem()).select();
	}

	public int getTabCount()
	{
		return tabs.size();
	}

	public Tab getTabAt(int index)
	{
		// An index out of range throws IndexOutOfBoundsException in this stub, unlike the support
		// library's getTabAt, which gives null.
		return tabs.get(index);
	}

	public class Tab
	{
		private final ViewPager viewPager;
		private final int position;
		private final Button button;

		Tab(ViewPager viewPager, int position, Button button)
		{
			this.viewPager = viewPager;
			this.position = position;
			this.button = button;
		}

		public CharSequence getText()
		{
			return button.getText();
		}

		public boolean isSelected()
		{
			return button.isSelected();
		}

		/** Selects this tab and its page. */
		public void select()
		{
			for(Tab tab : tabs)
			{
				tab.button.setSelected(tab == this);
				tab.button.setAlpha(tab == this ? 1f : 0.5f);
			}
			viewPager.setCurrentItem(position);
		}
	}
}
