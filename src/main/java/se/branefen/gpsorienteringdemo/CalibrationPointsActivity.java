/*
 * Lets the user enter two calibration points for a map as latitude and longitude, or take them
 * from the live GPS fix, and then save them. onCreate loads the map's existing calibration into
 * four edit boxes, attaches listener objects to the buttons and starts GPS updates. The
 * LocationListener callbacks keep latitude, longitude and accuracy current and refresh the status
 * line, and onDestroy stops the updates. saveCalibrationPoints parses and range-checks all four
 * values, writes them into the MapCalibration only when something changed, and reports the outcome
 * in a toast.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CalibrationPointsActivity extends AppCompatActivity implements LocationListener
{
	/**
	 * Loaded from the map's .xml file in onCreate, then compared with and overwritten by
	 * saveCalibrationPoints.
	 */
	MapCalibration calibration = new MapCalibration();

	private LocationManager locationManager = null;

	/**
	 * Last GPS fix; both stay 0.0 until the first onLocationChanged.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	
	/**
	 * Whole metres; 0 makes the status line show the plain GPS-on text instead of a distance.
	 */
	int accuracy = 0;
	
	boolean gpsEnabled = true;
	String username = "";
	
	// Buttons.
	private Button useGps1Button = null;
	private Button useGps2Button = null;
	private Button saveButton = null;
	// Edit boxes.
	EditText lat1Edit = null;
	EditText lon1Edit = null;
	EditText lat2Edit = null;
	EditText lon2Edit = null;
	// Gps status text.
	private TextView gpsStatusView = null;

	//Button listener for "Use" button for fix point 1.
	View.OnClickListener useGps1Listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Rounds to seven decimals before showing: 59.123456789 × 10000000 rounds to
			// 591234568, which gives 59.1234568.
			lat1Edit.setText(Double.toString(Math.round(10000000 * latitude) / 10000000.0));
			lon1Edit.setText(Double.toString(Math.round(10000000 * longitude) / 10000000.0));
		}
	};

	//Button listener for "Use" button for fix point 2.
	View.OnClickListener useGps2Listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			lat2Edit.setText(Double.toString(Math.round(10000000 * latitude) / 10000000.0));
			lon2Edit.setText(Double.toString(Math.round(10000000 * longitude) / 10000000.0));
		}
	};

	//GPS location listeners. Called by system when GPS changes state.

	public void onLocationChanged(Location location)
	{
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// The cast truncates, so 7.9 m shows as 7, and anything under 1 m becomes 0 and shows the
		// GPS-on text.
		accuracy = (int)location.getAccuracy();
		showGpsStatus(accuracy);
	}

	public void onProviderDisabled(String provider)
	{
		gpsEnabled = false;
		gpsStatusView.setText(getString(R.string.GPSoff));
		gpsStatusView.setBackgroundColor(Color.RED);
		gpsStatusView.setTextColor(Color.BLACK);
	}

	public void onProviderEnabled(String provider)
	{
		// Reset to 0 so the status reads plain GPS-on until a real fix arrives.
		accuracy = 0;
		showGpsStatus(accuracy);
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	private void showGpsStatus(int accuracy)
	{
		// Any fix, or the provider coming back, undoes the red off state set by
		// onProviderDisabled.
		gpsEnabled = true;
		if (accuracy == 0)
			gpsStatusView.setText(getString(R.string.GPSon));
		else
			gpsStatusView.setText("GPS " + Integer.toString(accuracy) + " m");
		gpsStatusView.setBackgroundColor(Color.WHITE);
		gpsStatusView.setTextColor(Color.BLACK);

	}

	//Called by system when creating activity.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_calib);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a "mapname" extra. It sets the title and names the
		// calibration file, mapName + ".xml".
		String mapName = extras.getString("mapname");
		//Get username from settings.
		username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		setTitle(mapName);
		
		//Load calibration points.
		calibration.loadMap(mapName + ".xml");
		
		//Attach button listeners.
		useGps1Button = (Button) findViewById(R.id.useGps1);
		useGps1Button.setOnClickListener(new FixPoint1ClickListener(this));

		useGps2Button = (Button) findViewById(R.id.useGps2);
		useGps2Button.setOnClickListener(new FixPoint2ClickListener(this));

		//GPS status text.
		gpsStatusView = (TextView) findViewById(R.id.gpsStatus2);
		
		//Edit boxes.
		lat1Edit = (EditText) findViewById(R.id.coordCalib1Lat);
		lon1Edit = (EditText) findViewById(R.id.coordCalib1Lon);
		lat2Edit = (EditText) findViewById(R.id.coordCalib2Lat);
		lon2Edit = (EditText) findViewById(R.id.coordCalib2Lon);

		lat1Edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		lon1Edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		lat2Edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		lon2Edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The boxes start with the loaded values, and Double.toString output parses back to the
		// same double, so saving without edits reaches the no-change branch.
		lat1Edit.setText(Double.toString(calibration.point1Geo.latitude));
		lon1Edit.setText(Double.toString(calibration.point1Geo.longitude));
		lat2Edit.setText(Double.toString(calibration.point2Geo.latitude));
		lon2Edit.setText(Double.toString(calibration.point2Geo.longitude));
		
		//Save button.
		saveButton = (Button) findViewById(R.id.save_calib);
		saveButton.setOnClickListener(new CalibrationClickListener(this));
		
		//Start up GPS reader.
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Minimum time and distance of 0 ask for every fix. Fixes then arrive through the
		// callbacks above until onDestroy removes this listener.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// locationManager is still null if onCreate never reached the GPS setup.
		if (locationManager!= null)
		{
			locationManager.removeUpdates(this);
		}
	}

	// Handles clicks on save button.
	View.OnClickListener saveListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			saveCalibrationPoints();
		}
	};

	// Validates the entered fix point coordinates and saves them if they changed.
	void saveCalibrationPoints()
	{
		String lat1Text = lat1Edit.getText().toString();
		String lon1Text = lon1Edit.getText().toString();
		String lat2Text = lat2Edit.getText().toString();
		String lon2Text = lon2Edit.getText().toString();
		Toast toast;
		// All four boxes must hold numbers. An empty one, or other text, gets the out-of-range
		// message.
		if (!lat1Text.equals("") && !lon1Text.equals("") && !lat2Text.equals("") && !lon2Text.equals(""))
		{
			double lat1, lon1, lat2, lon2;
			try
			{
				lat1 = Double.parseDouble(lat1Text);
				lon1 = Double.parseDouble(lon1Text);
				lat2 = Double.parseDouble(lat2Text);
				lon2 = Double.parseDouble(lon2Text);
			}
			catch (NumberFormatException e)
			{
				Toast.makeText(getApplicationContext(), getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
				return;
			}
			// Latitude must lie in -90..90 inclusive; longitude may be -180.0 but must stay below
			// 180.0, so 180.0 is refused.
			if (!(lat1 < -90.0) && !(lat1 > 90.0) && !(lat2 < -90.0) && !(lat2 > 90.0) && !(lon1 < -180.0) && !(lon1 >= 180.0)
					&& !(lon2 < -180.0) && !(lon2 >= 180.0))
			{
				// Exact double comparison: all four must equal the loaded values for the save to
				// be skipped.
				if (calibration.point1Geo.latitude == lat1 && calibration.point1Geo.longitude == lon1
						&& calibration.point2Geo.latitude == lat2 && calibration.point2Geo.longitude == lon2)
				{
					toast = Toast.makeText(getApplicationContext(), R.string.no_change_no_save, Toast.LENGTH_SHORT);
				}
				else
				{
					calibration.point1Geo.latitude = lat1;
					calibration.point1Geo.longitude = lon1;
					calibration.point2Geo.latitude = lat2;
					calibration.point2Geo.longitude = lon2;
					// A point counts as set only when neither part is exactly 0.0; lat 0.0 with
					// lon 18.0 leaves the flag as it was. The flags are only raised here, never
					// cleared.
					if (lat1 != 0.0 && lon1 != 0.0)
						calibration.point1CoordSet = true;
					if (lat2 != 0.0 && lon2 != 0.0)
						calibration.point2CoordSet = true;
					// Save calibration points to disk.
					boolean saved = calibration.saveCalibration(username);
					toast = Toast.makeText(getApplicationContext(), getString(saved ? R.string.msg_fixpoints_saved : R.string.msg_save_failed), Toast.LENGTH_SHORT);
				}
			}
			else
			{
				toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG);
			}
		}
		else
		{
			toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG);
		}
		// Every branch that reaches here has assigned toast; a parse failure shows its own toast
		// and returns early.
		toast.show();
	}
}
