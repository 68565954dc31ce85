/*
 * Form for creating a new course. It needs a username in the default preferences. It offers only
 * maps whose calibration XML loads and reports calibrated. Its spinner and create button use
 * CreateCourseSpinnerListener and CreateCourseSaveListener, each built with this activity. The
 * package-private fields selectedMap, hasMaps, username and courseNameInput are left visible to
 * them.
 */
package se.branefen.gpsorienteringdemo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public class CreateNewCourseActivity extends AppCompatActivity
{
	private Spinner mapSpinner = null;
	private Button createButton = null;
	EditText courseNameInput = null;
	boolean hasMaps = true;
	String selectedMap = "";
	String username = "";
	String[] mapNames;

	AdapterView.OnItemSelectedListener mapSelectedListener = new CreateCourseSpinnerListener(this);
	View.OnClickListener createClickListener = new CreateCourseSaveListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		username = prefs.getString("username", "");
		// finish() only schedules the close, and the rest of onCreate still runs after the toast.
		if(username.equals(""))
		{	//If username not set, close the activity
			Toast.makeText(getApplicationContext(), getString(R.string.name_set), Toast.LENGTH_LONG).show();
			finish();
		}

		setContentView(R.layout.new_course);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		createButton = (Button)findViewById(R.id.createNewCourse);
		createButton.setOnClickListener(createClickListener);

		courseNameInput = (EditText)findViewById(R.id.courseName);

		mapSpinner = (Spinner)findViewById(R.id.courseMap);

		if(!GpxUtils.isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		File root = Environment.getExternalStorageDirectory();
		File sdDir = new File(root + "/gpsorienteering/maps");

		MapFileFilter filter = new MapFileFilter("");
		String[] files = sdDir.list(filter);

		// nummaps counts the entries that survive the calibration check. Rejected entries are
		// blanked to "" instead of being removed.
		int nummaps = files.length;
		for(int i = 0; i < files.length; i++)
		{
			// "Forest.jpg" becomes "Forest", and its calibration is then looked up as
			// "Forest.xml".
			files[i] = stripExtension(files[i]);

			MapCalibration map = new MapCalibration();
			boolean loadsok = map.loadMap(files[i] + ".xml");
			if(!loadsok || !map.isCalibrated())
			{
				files[i] = "";
				nummaps -= 1;
			}
		}

		// The empty string sorts lowest, so a reverse sort pushes every blanked entry to the end.
		// Then the first nummaps entries are exactly the valid names. For example, ["B", "", "A"]
		// becomes ["B", "A", ""] and two names are copied.
		Arrays.sort(files, Collections.reverseOrder());

		if(nummaps > 0)
		{
			mapNames = new String[nummaps];
			for(int i = 0; i < nummaps; i++)
			{
				mapNames[i] = files[i];
			}
		}
		else
		{
			// A single placeholder entry keeps the spinner non-empty, and hasMaps false marks that
			// it is not a real map.
			mapNames = new String[1];
			mapNames[0] = getString(R.string.msg_no_map);
			hasMaps = false;
		}

		// The names are re-sorted ascending for display, after the reverse sort above served only
		// to drop the blanks.
		Arrays.sort(mapNames);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mapNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapSpinner.setAdapter(adapter);
		mapSpinner.setOnItemSelectedListener(mapSelectedListener);	//To get Map selected
	}

	/**
	 * Removes the last four characters, so it assumes a four-character suffix such as ".jpg". A
	 * string shorter than four characters throws StringIndexOutOfBoundsException.
	 */
	static String stripExtension(String str)
	{
		return str.substring(0, str.length()-4);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}


}
