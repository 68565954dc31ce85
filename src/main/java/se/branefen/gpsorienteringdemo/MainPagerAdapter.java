/*
 * Supplies a view pager with the caller's fragment list as pages. The three tab titles come from
 * string resources in the order map, course, results. The page count follows the list size, while
 * titles covers positions 0 to 2.
 */
package se.branefen.gpsorienteringdemo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

final class MainPagerAdapter extends FragmentPagerAdapter {

    final MainActivity activity;

    final String[] titles;
    private List fragments;

    public MainPagerAdapter(MainActivity act, FragmentManager fm,
                      List fragments) {
        super(fm);
        activity = act;
        titles = new String[]{act.getString(R.string.mapsText),
                act.getString(R.string.courseText), act.getString(R.string.resultsText)};
        this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(int pos) {
        // The raw List is cast on every fetch, so an element that is not a Fragment throws
        // ClassCastException here.
        return (Fragment) fragments.get(pos);
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }
}
