package se.branefen.gpsorienteringdemo;

import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Serves the page fragments in list order. The page count comes from the list, but titles are
 * fixed at three.
 */
final class MainPagerAdapter extends android.support.v4.app.ap {

    final MainActivity activity;

    final String[] titles;
    private List fragments;

    public MainPagerAdapter(MainActivity act, android.support.v4.app.w fm,
                      List fragments) {
        super(fm);
        activity = act;
        titles = new String[]{act.getString(R.string.mapsText),
                act.getString(R.string.courseText), act.getString(R.string.resultsText)};
        this.fragments = fragments;
    }

    @Override
    public final Fragment a(int pos) {
        return (Fragment) fragments.get(pos);
    }

    /**
     * titles has exactly three entries, so only positions 0 to 2 have a title.
     */
    @Override
    public final CharSequence b(int position) {
        return titles[position];
    }

    @Override
    public final int c() {
        return fragments.size();
    }
}
