package se.branefen.gpsorienteringdemo;

import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: starts the app from its launcher under Robolectric as a user would and
 * prints what the main screen shows. Run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity main = AppHost.startMain();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        StringBuilder out = new StringBuilder("\n" + main.getTitle() + "\n");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append("Tab: ").append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).isSelected() ? " (selected)" : "").append("\n");
        }
        for (int id : new int[] {R.id.maplist, R.id.runlist, R.id.resultlist}) {
            ListView list = (ListView) main.findViewById(id);
            out.append(main.getResources().getResourceEntryName(id)).append(":\n");
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                out.append("  ").append(AppHost.rowText(list, row)).append("\n");
            }
        }
        System.out.println(out);
    }
}
