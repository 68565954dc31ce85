/*
 * Shows a ranked table of one course's results taken from ResultCache. loadResults makes a new
 * cache and fills the table at once, unless this activity is in ResultCache.listeners, in which
 * case onLoaded fills it later. onActivityResult reloads when the result screen returns. fillTable
 * sorts the results with RaceResultComparator and puts a header row before them, so list position
 * n shows result n - 1.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

/**
 * The results of one course, ranked by score and time. Row 0 is the header; row i shows
 * courseResults.get(i - 1), and a tap opens its result table.
 */
public class ResultForOneCourseTableActivity extends AppCompatActivity implements LoadCallback
{
	/**
	 * Raw Vector of RaceResult that fillTable replaces; the item click listener receives this
	 * activity and so can reach it.
	 */
	Vector courseResults = new Vector();
	private String courseName = "";
	private String courseId = "";
	private ResultCache resultCache = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_course_table);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		Bundle extras = getIntent().getExtras();
		// The intent must carry the coursename and courseid extras, which select the results.
		courseName = extras.getString("coursename");
		courseId = extras.getString("courseid");
		setTitle(getString(R.string.result_per_course) + ": " + courseName);
		((ListView) findViewById(R.id.course_result_list)).setOnItemClickListener(new ResultCourseItemClickListener(this));
		loadResults();
	}

	private void loadResults()
	{
		resultCache = new ResultCache(this, this);
		// While the cache loads new result files, onLoaded fills the table.
		if (!ResultCache.listeners.contains(this))
			fillTable();
	}

	/**
	 * Formats as h:mm:ss with hours neither padded nor capped: 3725000 ms is 3725 s, giving
	 * "1:02:05".
	 */
	private static String formatTime(long millis)
	{
		long seconds = millis / 1000;
		DecimalFormat twoDigits = new DecimalFormat("00");
		return seconds / 3600 + ":" + twoDigits.format(seconds / 60 % 60) + ":" + twoDigits.format(seconds % 60);
	}

	private void fillTable()
	{
		// Replaces the earlier list, so the ranks follow the latest sort.
		courseResults = resultCache.findResults(courseName, courseId);
		Collections.sort(courseResults, new RaceResultComparator());
		// With no results a dialog is shown, yet the code below still runs and sets a table
		// holding only the header row.
		if (courseResults.isEmpty())
		{
			new AlertDialog.Builder(this).setMessage(R.string.no_results_for_course)
				.setPositiveButton(R.string.ok, new ResultCourseExitClickListener(this))
				.setNegativeButton(R.string.cancel, new ResultCourseEmptyClickListener(this)).show();
		}

		// Every row is a map keyed rank, name, time and score, matching the adapter's from array.
		ArrayList<HashMap<String, String>> rows = new ArrayList<>();
		HashMap<String, String> header = new HashMap<>();
		header.put("rank", "#");
		header.put("name", getString(R.string.runner));
		header.put("time", getString(R.string.total_time));
		header.put("score", getString(R.string.score));
		rows.add(header);
		for (int i = 0; i < courseResults.size(); i++)
		{
			RaceResult result = (RaceResult) courseResults.get(i);
			HashMap<String, String> row = new HashMap<>();
			// Rank is the position after sorting, so equal results still get different ranks.
			row.put("rank", Integer.toString(i + 1));
			row.put("name", result.runnerName);
			// Aborted and unreadable results carry the largest time.
			row.put("time", result.timeMillis == 9999999999L ? getString(R.string.race_aborted) : formatTime(result.timeMillis));
			row.put("score", Integer.toString(result.score));
			rows.add(row);
		}
		((ListView) findViewById(R.id.course_result_list)).setAdapter(new SimpleAdapter(this, rows, R.layout.result_course_row,
				new String[] {"rank", "name", "time", "score"}, new int[] {R.id.RANK, R.id.NAME, R.id.TIME, R.id.SCORE}));
	}

	void finishTable()
	{
		finish();
	}

	@Override
	public void onLoaded()
	{
		// LoadCallback hook: fills the table again once the cache has loaded.
		fillTable();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result table may have deleted its result.
		loadResults();
	}
}
