/*
 * Shows one course as a table of its controls. The course name comes from the intent extras and is
 * used to load a GpxCourse. One header row of localized column titles is built first, then one row
 * per waypoint with its coordinates, leg length and running total. The rows are bound to the list
 * with a row layout chosen by the course's race type.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class CourseTableActivity extends AppCompatActivity
{
	private String courseName;
	private GpxCourse course;
	private ListView listView = null;
	/**
	 * Each entry is a HashMap keyed "chp", "value", "lat", "lon", "dist", "totdist" and "ele".
	 * Entry 0 is the header row, and the keys match the from-arrays of the SimpleAdapters below.
	 */
	private ArrayList rows = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		courseName = extras.getString("coursename");

		this.setContentView(R.layout.course_table);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		this.setTitle(courseName);

		listView = (ListView) findViewById(R.id.coursetablelist);

		// The course is read from external storage, so without it the activity closes before
		// anything is loaded. The return keeps the rest of onCreate from running.
		if(!GpxUtils.isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		course = new GpxCourse(courseName);
		course.load();

		HashMap map = new HashMap();
		map.put("chp", "");
		map.put("value", getString(R.string.value));
		map.put("lat", getString(R.string.latitude));
		map.put("lon", getString(R.string.longitude));
		map.put("dist", getString(R.string.leg_length));
		map.put("totdist", getString(R.string.total_length));
		map.put("ele", getString(R.string.height));
		rows.add(map);


		// Prints at most six decimals and drops trailing zeros, so 59.500000 becomes "59.5". The
		// separator follows the default locale.
		NumberFormat format = new DecimalFormat("#.######");
		// lastX and lastY hold the previous waypoint's latitude and longitude. A StartPoint
		// measures no leg, so the initial zeros are used only if a non-start waypoint comes first.
		double lastX = 0;
		double lastY = 0;
		double totDist = 0;
		int mapTotal = 0;

		for(Waypoint wp : (Vector<Waypoint>) course.getControls())
		{
			double dist = 0;
			if(!wp.type.equals("StartPoint"))
			{
				float[] distArray = new float[2];
				// distanceArray[0] receives the distance in meters from the previous waypoint to
				// this one.
				Location.distanceBetween(lastX, lastY, wp.latitude, wp.longitude, distArray);
				double resDist = distArray[0];
				dist = distArray[0];

				totDist += resDist;
			}

			lastX = wp.latitude;
			lastY = wp.longitude;

			map = new HashMap();
			if(wp.type.equals("StartPoint"))
			{
				map.put("chp", getString(R.string.start));
				map.put("value", "");
			}
			else if(wp.type.equals("FinishPoint"))
			{
				map.put("chp", getString(R.string.finish));
				// The finish row shows the sum of the point values of all controls before it.
				map.put("value", Integer.toString(mapTotal));
			}
			else
			{
				map.put("chp", wp.name);
				map.put("value", Integer.toString(wp.value));
				mapTotal += wp.value;
			}

			map.put("lat", format.format(wp.latitude));
			map.put("lon", format.format(wp.longitude));
			// The leg and total are truncated to whole meters, so 123.9 m shows as "123".
			map.put("dist", Integer.toString((int) dist));

			map.put("totdist", Integer.toString((int) totDist) + "  ");

			rows.add(map);
		}


		// Race type 2 uses the rogain row layout, which adds the VALUE column bound to the "value"
		// key. Other types show no point values.
		if(course.getRaceType() == 2)	//Rogain
		{
			SimpleAdapter adapter;
			adapter = new SimpleAdapter(this, rows, R.layout.course_rogain_row,
				new String[]{"chp", "value", "lat", "lon", "dist", "totdist", "ele"},
				new int[]{R.id.CHECKPOINT, R.id.VALUE, R.id.LAT, R.id.LON, R.id.SHORT_DIST, R.id.TOT_DIST, R.id.ELEVATION});

			listView.setAdapter(adapter);
		}
		else
		{
			SimpleAdapter adapter;
			adapter = new SimpleAdapter(this, rows, R.layout.course_row,
				new String[]{"chp", "lat", "lon", "dist", "totdist", "ele"},
				new int[]{R.id.CHECKPOINT, R.id.LAT, R.id.LON, R.id.SHORT_DIST, R.id.TOT_DIST, R.id.ELEVATION});

			listView.setAdapter(adapter);
		}
	}
}
