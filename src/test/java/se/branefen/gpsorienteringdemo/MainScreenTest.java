/*
 * Runs the main screen through start-up, permissions, the user name dialog, long-press deletion,
 * result ordering and the options menu. The dialog helpers find the newest alert dialog that is
 * still showing, skipping progress dialogs, and press its buttons. After each click they idle the
 * main looper so the work the click posts can finish. The course tests also use shownDialog,
 * clickDialog and longPress. Most tests start the app through AppHost so the example files are on
 * disk.
 */
package se.branefen.gpsorienteringdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The last shown alert dialog that is still showing. */
    static AlertDialog shownDialog() {
        // Searches from the newest dialog backwards; progress dialogs and dismissed dialogs are
        // skipped, and if nothing matches the test fails.
        java.util.List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof android.app.ProgressDialog)
                    && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        throw new AssertionError("no dialog");
    }

    static AlertDialog clickDialog(int button) {
        AlertDialog dialog = shownDialog();
        dialog.getButton(button).performClick();
        // Idles the looper after the click so the dialog's follow-up work, such as deleting or
        // starting screens, is done before the caller asserts.
        AppHost.waitFor(() -> true);
        return dialog;
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly with no row view and the position as id, which is all the
        // list handlers here need.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    @Test
    public void resourcesLoadThroughR() {
        // Built without the splash, this only checks that layouts and strings resolve.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.view_pager) != null);
        assertEquals("Maps", main.getString(R.string.mapsText));
    }

    @Test
    public void startCreatesFoldersCopiesExamplesAndListsThem() {
        MainActivity main = AppHost.startMain();
        for (String folder : new String[] {"courses", "result", "maps", "courses_import", "export"}) {
            assertTrue(folder, new File(AppHost.root(), folder).isDirectory());
        }
        assertEquals("Maps", ((TextView) ((android.view.ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getText().toString());
        // The course list is visible and the map list hidden, so the screen opens on the courses
        // tab even though Maps is the first tab.
        assertTrue(main.findViewById(R.id.runlist).isShown());
        assertFalse(main.findViewById(R.id.maplist).isShown());
        assertTrue(AppHost.rowText((ListView) main.findViewById(R.id.maplist), 0).startsWith("ExampleMap | Example club 2012"));
        assertTrue(AppHost.rowText((ListView) main.findViewById(R.id.runlist), 0).startsWith("ExampleCourse | Standard | 3 controls"));
        assertTrue(AppHost.rowText((ListView) main.findViewById(R.id.resultlist), 0).contains("Example runner"));
        // Listing the results also writes the result cache file.
        assertTrue(new File(AppHost.root(), "result/resultcache.xml").exists());
    }

    @Test
    public void refusedStoragePermissionClosesSplash() {
        ActivityController<GpsOrienteringMain> splash = Robolectric.buildActivity(GpsOrienteringMain.class).setup();
        // Denying storage finishes the splash before it creates any folders.
        splash.get().onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(splash.get().isFinishing());
        assertFalse(AppHost.root().exists());
    }

    @Test
    public void folderFailureShowsItsCodeAndMapExtensionsAreRenamed() throws Exception {
        AppHost.root().getParentFile().mkdirs();
        // A plain file where the root folder belongs makes folder creation fail, and the dialog
        // shows the error code 102.
        AppHost.root().createNewFile();
        AppHost.startSplash();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Could not create the folders, error 102", shadowOf(dialog).getMessage().toString());

        AppHost.root().delete();
        File maps = new File(AppHost.root(), "maps");
        maps.mkdirs();
        // After the blocking file is removed, a new start renames .JPG and .jpeg map files to
        // .jpg; the assertions also require no ExampleMap.jpg in this run.
        Files.write(new File(maps, "Forest.JPG").toPath(), new byte[] {1});
        Files.write(new File(maps, "Park.jpeg").toPath(), new byte[] {1});
        AppHost.startSplash();
        assertTrue(new File(maps, "Forest.jpg").exists());
        assertTrue(new File(maps, "Park.jpg").exists());
        assertFalse(new File(maps, "ExampleMap.jpg").exists());
    }

    @Test
    public void firstStartAsksForUserName() {
        AppHost.startMain();
        AlertDialog dialog = shownDialog();
        // Walks the dialog's decor view to reach its text field.
        AppHost.find(dialog.getWindow().getDecorView(), EditText.class).setText("Anna");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Anna", PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).getString("username", ""));

    }

    @Test
    public void cancelLeavesUserNameEmpty() {
        MainActivity main = AppHost.startMain();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("username", ""));
    }

    @Test
    public void longPressDeletesMapCourseAndResultAfterConfirmation() throws Exception {
        MainActivity main = AppHost.startMain();
        ListView maps = (ListView) main.findViewById(R.id.maplist);
        longPress(maps, 0);
        // Cancelling keeps the map, and confirming removes both its image and its xml; the list
        // then shows a single No map row.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(AppHost.root(), "maps/ExampleMap.jpg").exists());
        longPress(maps, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(AppHost.root(), "maps/ExampleMap.jpg").exists());
        assertFalse(new File(AppHost.root(), "maps/ExampleMap.xml").exists());
        assertEquals("No map", AppHost.rowText(maps, 0));
        // A new map is written and opened before the course and result deletions are checked.
        MapsTest.writeMap("Forest");
        MapsTest.openMap(main, "Forest");

        ListView courses = (ListView) main.findViewById(R.id.runlist);
        longPress(courses, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(AppHost.root(), "courses/ExampleCourse.gpx").exists());
        assertFalse(AppHost.rowText(courses, 0).contains("ExampleCourse"));

        ListView results = (ListView) main.findViewById(R.id.resultlist);
        longPress(results, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // As in startMain, an empty ResultCache listener list means result loading has finished.
        AppHost.waitFor(() -> ResultCache.listeners.isEmpty());
        assertEquals(0, new File(AppHost.root(), "result").list((dir, name) -> name.endsWith(".gpx")).length);
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void resultsAreListedNewestFirstAfterANewFileAppears() throws Exception {
        MainActivity main = AppHost.startMain();
        File result = new File(AppHost.root(), "result");
        String gpx = new String(Files.readAllBytes(new File(result, "ExampleCourse 120324 1054.gpx").toPath()), "UTF-8");
        // A copy of the example result gets a later date, another runner and a new file name, so
        // after reloading it must be listed first.
        Files.write(new File(result, "130501 0900.gpx").toPath(),
                gpx.replace("2012-03-24", "2013-05-01").replace("Example runner", "Later runner").getBytes("UTF-8"));
        ResultListFragment fragment = (ResultListFragment) main.getFragmentManager().getFragments().get(2);
        fragment.reloadResultList();
        AppHost.waitFor(() -> ResultCache.listeners.isEmpty());
        ListView results = (ListView) main.findViewById(R.id.resultlist);
        assertEquals(2, results.getAdapter().getCount());
        assertTrue(AppHost.rowText(results, 0), AppHost.rowText(results, 0).startsWith("2013-05-01 09:00"));
        assertTrue(AppHost.rowText(results, 1).startsWith("2012-03-24 10:54"));
    }

    @Test
    public void menusOpenSettingsInfoAndHelpAndShowDemoNotices() {
        MainActivity main = AppHost.startMain();
        // Menu item 1 shows the demo notice, item 8 opens settings, and item 3 opens help.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals("Demo Version", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());

        main.onOptionsItemSelected(new RoboMenuItem(8));
        SettingsActivity settings = AppHost.follow(main, SettingsActivity.class);
        assertEquals("3", ((android.preference.EditTextPreference) settings.findPreference("log_interval")).getText());
        android.preference.PreferenceScreen screen = settings.getPreferenceScreen();
        // The last preference on the settings screen carries the intent for the info screen.
        Intent info = screen.getPreference(screen.getPreferenceCount() - 1).getIntent();
        Robolectric.buildActivity(InfoSettingsActivity.class, info).setup();

        main.onOptionsItemSelected(new RoboMenuItem(3));
        HelpActivity help = AppHost.follow(main, HelpActivity.class);
        assertEquals("GPS Orienteering Demo v. 1.0", help.getTitle().toString());
    }
}
