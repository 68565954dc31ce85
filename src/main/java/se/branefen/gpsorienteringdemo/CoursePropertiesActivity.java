/*
 * Edits a course's race type, options and map, then saves them. onCreate builds the course type
 * spinner, loads the GpxCourse named by the "coursename" extra and shows its values. It then fills
 * the map spinner with a no-map entry and every map whose calibration loads, is complete and
 * covers every control. setCourseType shows the extra fields for types 2 and 3 and fills them from
 * the course. saveListener copies the fields into the course, saves it, returns RESULT_OK and
 * closes; any exception is shown in a dialog instead.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

public class CoursePropertiesActivity extends AppCompatActivity
{
	/**
	 * The map spinner's adapter wraps this array, so spinner positions index it.
	 */
	private String[] mapNames;
	
	// Course data.
	private GpxCourse course;
	private String courseName;
	
	// Course dialog.
	private Spinner courseTypeSpinner = null;
	private TextView courseCodeView = null;
	private TextView typeDescriptionView = null;
	private CheckBox allowOlSupportBox = null;
	private EditText timeLimitEdit = null;
	private EditText penaltyTimeLimitEdit = null;
	private EditText penaltyManualEdit = null;
	private TextView requiredNbCpTitleView = null;
	private EditText requiredNbCpEdit = null;
	private Button saveButton = null;
	// Make it visible or not depending on course type.
	private TableLayout rogainingTable = null;
	// Make it visible or not depending on course type.
	private TableLayout scatterTable = null;

	/**
	 * -1 until setCourseType runs; going by the descriptions, 0 is standard, 1 any order, 2
	 * rogaining and 3 scatter.
	 */
	int courseType = -1; 

	private String username = "";
	
	//Map spinner.
	private Spinner mapSpinner = null;
	
	//Course type spinner selection listener.
	AdapterView.OnItemSelectedListener courseTypeSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView parent, View v, int pos, long id)
		{
			setCourseType(pos);
		}

		@Override
		public void onNothingSelected(AdapterView parent)
	 	{
		}
	};

	//Check if a map can be used for a course.
	private boolean isMapValid(MapCalibration calibration)
	{
		// Without a loaded course, no map qualifies.
		if (course == null)
			return false;
		Vector<Waypoint> controls = course.getControls();
		for (Waypoint control: controls)
		{
			// Every control must lie on the map, so a course with no controls accepts any
			// calibrated map.
			if (! calibration.isOnMap(control.latitude, control.longitude))
				return false;
		}
		return true;
	}

	final void setCourseType(int courseType)
	{
		this.courseType = courseType;
		switch (this.courseType)
		{
			case 0:
				typeDescriptionView.setText(R.string.course_type_standard_desc);
				rogainingTable.setVisibility(View.GONE);
				scatterTable.setVisibility(View.GONE);
				break;
			case 1:
				typeDescriptionView.setText(R.string.course_type_any_order_desc);
				rogainingTable.setVisibility(View.GONE);
				scatterTable.setVisibility(View.GONE);
				break;
			case 2:
				typeDescriptionView.setText(R.string.course_type_rogaining_desc);
				// Refilled from the course each time type 2 is chosen, which overwrites unsaved
				// edits in these fields.
				timeLimitEdit.setText(Integer.toString(course.getRaceTimeLimit()));
				penaltyTimeLimitEdit.setText(Integer.toString(course.getRacePenaltyTimeLimit()));
				penaltyManualEdit.setText(Integer.toString(course.getRacePenaltyManual()));
				rogainingTable.setVisibility(View.VISIBLE);
				scatterTable.setVisibility(View.GONE);
				break;
			case 3:
				typeDescriptionView.setText(R.string.course_type_scatter_desc);
				// Adds " (max n)", where n is the leg count, the same upper bound saveListener
				// enforces.
				requiredNbCpTitleView.setText(getString(R.string.required_number_cp) + " (max " + Integer.toString(course.getLegCount()) + ")");
				requiredNbCpEdit.setText(Integer.toString(course.getRequiredControlCount()));
				rogainingTable.setVisibility(View.GONE);
				scatterTable.setVisibility(View.VISIBLE);
			default:
				break;
		}
	}

	//Populate the map spinner.
	private void populateMapSpinner()
	{
		// Leaves the activity when external storage is not mounted.
		if (! GpxUtils.isStorageMounted())
		{
			//Clean up.
			Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		//Find all map files.
		File dir = Environment.getExternalStorageDirectory();
		File mapsDir = new File(dir + "/gpsorienteering/maps");
		MapFileFilter mapFileFilter = new MapFileFilter("");
		// Lists the map files in the maps folder that MapFileFilter accepts.
		mapNames = mapsDir.list(mapFileFilter);
		// A missing maps folder lists as null: only the no-map entry is offered.
		if (mapNames == null)
			mapNames = new String[0];
		// Remove file extension.
		int mapCount = 0;
		for (int i = 0; i < mapNames.length; i++)
		{
			mapNames[i] = GpxUtils.stripExtension(mapNames[i]);
			
			//Check if map is calibrated and valid for course.
			MapCalibration calibration = new MapCalibration();
            // Maps that fail to load, lack calibration, or miss a control are blanked to ""
            // instead of removed.
            boolean result = calibration.loadMap(mapNames[i] + ".xml");
            if ((!result) || (!calibration.isCalibrated()) || (!isMapValid(calibration)))
            	mapNames[i] = "";
            else
            	mapCount++;
		}
		// Empty names sort last, leaving the valid maps first.
		Arrays.sort(mapNames, Collections.reverseOrder());
		
		// Keeps the first mapCount names, which are the valid ones, plus the no-map entry. Files
		// A, B and C with B invalid become [C, A, ""] and then [C, A, no map].
		String[] mapNamesStrippedArray = new String[mapCount + 1];
		for (int i = 0; i < mapCount; i++)
		{
			mapNamesStrippedArray[i] = mapNames[i];
		}
		mapNamesStrippedArray[mapCount] = getString(R.string.no_map);
		mapNames = mapNamesStrippedArray;
		// Sorted ascending, so the no-map text lands wherever its letters place it.
		Arrays.sort(mapNames);

		//Set up map spinner.
		SpinnerAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mapNames);
		((ArrayAdapter<String>) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mapSpinner.setAdapter(adapter);
		int selectedIndex = 0;
		// The last match wins; with no match, entry 0 is selected.
		for (int i = 0; i < (mapCount + 1); i++)
		{
			if (mapNames[i].equals(course.getMapName()))
				selectedIndex = i;
		}
	    mapSpinner.setSelection(selectedIndex);
	}

	//Called by system when creating activity.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_properties);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		//Retrieve course name.
		courseName = getIntent().getExtras().getString("coursename");
		
		//Get username from settings.
		username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");

		// Views.
		courseTypeSpinner = (Spinner) findViewById(R.id.course_type);
		String[] courseTypes = {getString(R.string.course_type_standard) + " (" + getString(R.string.course_type_standard_short) + ")", 
				getString(R.string.course_type_any_order) + " (" + getString(R.string.course_type_any_order_short) + ")", getString(R.string.course_type_rogaining) + " (" + getString(R.string.course_type_rogaining_short) + ")", getString(R.string.course_type_scatter) + " (" + getString(R.string.course_type_scatter_short) + ")"};
		SpinnerAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, courseTypes);
		((ArrayAdapter<String>) adapter).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		courseTypeSpinner.setAdapter(adapter);
		courseTypeSpinner.setOnItemSelectedListener(new CoursePropertiesSpinnerListener(this));
		
		courseCodeView = (TextView) findViewById(R.id.course_code);
		typeDescriptionView = (TextView) findViewById(R.id.course_type_description);
		timeLimitEdit = (EditText) findViewById(R.id.time_limit);
		penaltyTimeLimitEdit = (EditText) findViewById(R.id.penalty_tl);
		penaltyManualEdit = (EditText) findViewById(R.id.penalty_man);
		requiredNbCpTitleView = (TextView) findViewById(R.id.req_nb_cb_title);
		requiredNbCpEdit = (EditText) findViewById(R.id.required_nb_cp);
		allowOlSupportBox = (CheckBox) findViewById(R.id.allow_ol_support);
		rogainingTable = (TableLayout) findViewById(R.id.table1);
		scatterTable = (TableLayout) findViewById(R.id.table2);
		
		// Save button.
		saveButton = (Button) findViewById(R.id.save_properties);
		saveButton.setOnClickListener(saveListener);
		
		// Map spinner
		mapSpinner = (Spinner) findViewById(R.id.map);
		//Check if external storage is available.
		if (! GpxUtils.isStorageMounted())
		{
			// Leaves before the course is loaded when storage is missing; populateMapSpinner
			// checks again.
			Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Show everything.
		course = new GpxCourse(courseName);
		course.load();
		// Fills the type's fields straight from the loaded course, and setSelection then makes the
		// spinner agree.
		setCourseType(course.getRaceType());
		courseTypeSpinner.setSelection(course.getRaceType());
		courseCodeView.setText(course.getCourseId());
		allowOlSupportBox.setChecked(course.getAllowShowPosition());
	    this.setTitle(getString(R.string.course) + ": " + courseName);
		//Populate map spinner.
		populateMapSpinner();
	}
	
	// Save button action.
	View.OnClickListener saveListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Save all values to disk.
			try
			{
				// Whatever setCourseType last stored, from onCreate or a spinner selection.
				course.setRaceType(courseType);
				course.setAllowShowPosition(allowOlSupportBox.isChecked());
				// ArrayAdapter item ids equal positions, and the adapter wraps mapNames, so the id
				// indexes this array.
				// The no-map entry is stored as an empty map name.
				String mapName = mapNames[(int) mapSpinner.getSelectedItemId()];
				course.setMapName(mapName.equals(getString(R.string.no_map)) ? "" : mapName);
				// Empty or non-numeric text throws NumberFormatException; the dialog shows it and
				// save is skipped, though the setters above have already changed the course in
				// memory.
				if (courseType == 2)
				{
					course.setRaceTimeLimit(Integer.parseInt(timeLimitEdit.getText().toString()));
					course.setRacePenaltyManual(Integer.parseInt(penaltyManualEdit.getText().toString()));
					course.setRacePenaltyTimeLimit(Integer.parseInt(penaltyTimeLimitEdit.getText().toString()));
				}
				if (courseType == 3)
				{
					int legCount = course.getLegCount();
					int reqCount = Integer.parseInt(requiredNbCpEdit.getText().toString());
					// The allowed range is 1..legCount; with 10 legs, 0 and 11 are refused with
					// the range in the message.
					if ((reqCount > legCount) || (reqCount < 1))
						throw new Exception("Invalid number! Range is 1.." + Integer.toString(legCount) + ".");
					course.setRequiredControlCount(reqCount);
				}
				// A failure inside save also ends up in the dialog below, and the screen stays
				// open.
				course.save(username);
			}
			catch (Exception e)
			{
				// Shows the exception's message and keeps the screen open for correction.
				new AlertDialog.Builder(CoursePropertiesActivity.this).setTitle(R.string.error_dialog).setMessage(e.getMessage()).setNegativeButton(R.string.ok, null).show();
				return;
			}
			// The screen closes only after save() has returned. RESULT_OK makes the editor reload.
			setResult(RESULT_OK);
			finish();
		}
	};
}
