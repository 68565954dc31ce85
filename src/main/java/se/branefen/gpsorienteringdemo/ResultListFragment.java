/*
 * Lists saved race results newest first and hosts their open and delete actions. reloadResultList
 * takes all results from a ResultCache, turns each into a row map of date, course, runner, course
 * summary and map name, sorts by date and sets a new SimpleAdapter. onCreateView runs it once, and
 * onLoaded, the LoadCallback the fragment hands to ResultCache, runs it again. The click and
 * long-click listeners read resultEntries by list position, and the long press stores the chosen
 * file in pendingResultFile for the delete listener.
 */
package se.branefen.gpsorienteringdemo;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ResultListFragment extends Fragment
        implements LoadCallback {

    /**
     * Set on each reload from whether the cache returned any results; the click listener checks
     * it.
     */
    boolean hasResults = true;
    String pendingResultFile = "";
    String pendingResultCode = "";
    /**
     * Each entry is a HashMap with String keys date, course, info1, info2, info3, filename and
     * code, indexed by list position.
     */
    ArrayList resultEntries = new ArrayList();
    private Vector results = null;
    private ListView resultList = null;
    int selectedIndex = 0;
    AdapterView.OnItemClickListener itemClickListener = new ResultItemClickListener(this);
    AdapterView.OnItemLongClickListener itemLongClickListener = new ResultItemLongClickListener(this);
    DialogInterface.OnClickListener cancelListener = new ResultEmptyDialogListener(this);
    DialogInterface.OnClickListener confirmListener = new DeleteResultDialogListener(this);

    public static ResultListFragment newInstance() {
        return new ResultListFragment();
    }

    /**
     * Reads eleven characters as six digits, a separator and four digits: "123456 7890" becomes
     * "2012-34-56 78:90", with the separator kept; shorter input makes substring throw.
     */
    private static String formatResultDate(String dateString) {
        String s = "20" + dateString.substring(0, 2) + "-" + dateString.substring(2, 4)
                + "-" + dateString.substring(4, 9) + ":" + dateString.substring(9, 11);
        return s;
    }

    /* Reads all available results and saves them sorted in resultEntries. */
    public final void reloadResultList() {
        // Skipped while the fragment is detached, since getString and getActivity need an attached
        // activity.
        if (isAdded()) {
            ResultCache rc = new ResultCache(this.getActivity(), this);
            results = rc.getAllResults();
            if (results.size() == 0) {
                hasResults = false;
            } else {
                hasResults = true;
            }
            // Clean up result list before we fill it up with data extracted from the results array
            resultEntries.clear();
            for (RaceResult r : (Vector<RaceResult>) results) {
                String course = r.courseId;
                course.equals("--------");
                String courseType = getString(R.string.course_type_standard);
                // raceType selects the course type: 1 any order, 2 rogaining, 3 scatter,
                // anything else standard.
                switch (r.raceType) {
                    case 1:
                        courseType = getString(R.string.course_type_any_order);
                        break;
                    case 2:
                        courseType = getString(R.string.course_type_rogaining);
                        break;
                    case 3:
                        courseType = getString(R.string.course_type_scatter);
                        break;
                }
                // The last four characters of the result file name, the extension, are
                // dropped.
                String filename = GpxUtils.stripExtension(r.fileName);
                String info1 = "" + r.runnerName;
                String info2;
                if (r.timeMillis == 9999999999L) {
                    // Special time indicating that course was aborted
                    info2 = courseType + ". " + getString(R.string.race_aborted) + ".";
                } else {
                    if (r.raceType == 3 || r.raceType == 2) {
                        // Scatter and rogaining courses show no distance
                        info2 = courseType + ", " + Integer.toString(r.checkpointCount - 2)
                                + " " + getString(R.string.control_points);
                    } else {
                        // The shown count is checkpointCount minus two: 12 on a 4500 m course
                        // gives "<standard>, 10 <control points>, 4500 m".
                        info2 = courseType + ", " + Integer.toString(r.checkpointCount - 2)
                                + " " + getString(R.string.control_points)
                                + ", " + r.courseLength + " m";
                    }
                }
                String infoMap = "";
                infoMap = getString(R.string.map) + ": " + r.mapName;

                // Reversing the name lets find() hit the rightmost six digits, space, four digits
                // in the original; the pattern is written backwards to match.
                Pattern p = Pattern.compile("\\d{4} \\d{6}");
                Matcher m = p.matcher((new StringBuilder(filename)).reverse().toString());
                int i = -1;
                if (m.find()) {
                    i = m.end();
                }
                String dateString = "";
                // course drops the one separator character before the date; a date at the very
                // start of the name (startCourse 0) leaves it empty.
                if (i != -1) {
                    int l = filename.length();
                    // i counts reversed characters up to the match end, so l - i is where the
                    // 11-character date starts: "Loop_123456 7890" has l 16, i 11, start 5, date
                    // "123456 7890", course "Loop".
                    int startCourse = l - i;
                    dateString = formatResultDate(filename.substring(startCourse, startCourse + 11));
                    course = filename.substring(0, Math.max(0, startCourse - 1));
                } else {
                    // Names without a date get this marker, which the descending sort puts after
                    // every dated row.
                    dateString =  "------ ----";
                    course = filename;
                }

                // Nu har vi all info för att skapa ett nytt objekt.
                HashMap item = new HashMap();
                item.put("date", dateString);
                item.put("course", course);
                item.put("info1", info1);
                item.put("info2", info2);
                item.put("info3", infoMap);
                item.put("filename", filename);
                item.put("code", "");
                resultEntries.add(item);
            }

            // Now the HashMap sequence must be sorted on the elements

            ResultDateComparator comparator = new ResultDateComparator(this, "date");
            // Date strings compare in time order as text, so the reversed comparator lists the
            // newest first.
            Collections.sort(resultEntries, comparator);

            SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                    resultEntries, R.layout.result_list_row,
                    new String[] {"date", "course", "info1", "info2", "info3"},
                    new int[] {R.id.DATETIME, R.id.COURSE,
                            R.id.INFO1, R.id.INFO2, R.id.INFO3});

            resultList.setAdapter(adapter);
            selectedIndex = Math.max(0, selectedIndex);
            // Clamped to 0..size-1: index 7 with 3 entries becomes 2; with no entries it becomes
            // -1.
            selectedIndex = Math.min(selectedIndex, resultEntries.size() - 1);
            resultList.setSelection(selectedIndex);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.result_list,
                container, false);
        resultList = (ListView) mainView.findViewById(R.id.resultlist);
        // Set up listener for results list
        resultList.setOnItemLongClickListener(itemLongClickListener);
        resultList.setOnItemClickListener(itemClickListener);
        setHasOptionsMenu(true);
        // Runs after resultList is assigned, since the reload sets the adapter on it.
        reloadResultList();
        return mainView;
    }

    @Override
    public final void onLoaded() {
        // LoadCallback hook: rebuilds the list from a fresh ResultCache.
        reloadResultList();
    }
}
