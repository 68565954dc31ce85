/*
 * Turns a map's world file into the map's two calibration points. onCreate reads the map image's
 * size and the six world-file lines, and refuses skewed files and pixels that are not square.
 * zoneSelectedListener takes a chosen UTM zone and converts the image points at 15% and 85% of
 * width and height into latitude and longitude. saveFixPoints range-checks them, then
 * saveWorldFile stores them with their pixel positions into the MapCalibration, but only when they
 * differ from the loaded ones. Other listeners cancel, delete the world file, or open a browser
 * map centred on the first point.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CalibrationWorldFileImportActivity extends AppCompatActivity
{
	/**
	 * Loaded from mapName + ".xml" in onCreate; saveWorldFile compares against it and overwrites
	 * it.
	 */
	MapCalibration fixPoints = new MapCalibration();
	/**
	 * Supplies fromUtm and the GRS80 and scale constants used by the zone conversion.
	 */
	UtmConverter worldFile = new UtmConverter();

	String username = "";
	
	//Map file name.
	private String mapName = "";
	private String mapFileName = "";

	String worldFileName = "";
	
	//UTM Zone selector spinner
	Spinner zoneSpinner = null;
	private ArrayAdapter zoneAdapter;
	
	//Status display.
	private TextView statusView = null;
	private Button openMapsButton = null;
	private Button applyButton = null;
	private Button cancelButton = null;
	private Button deleteButton = null;

	//Coordinates display.
	TextView latitudeView = null;
	TextView longitudeView = null;
	/**
	 * First calibration point, computed for the pixel at 15% of width and height; set only by
	 * zoneSelectedListener.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	/**
	 * Second calibration point, for the pixel at 85% of width and height.
	 */
	double secondLatitude = 0.0;
	double secondLongitude = 0.0;

	//World file values.
	double pixelWidth = 0.0;
	/**
	 * Easting and northing from world-file lines five and six; they stay 0.0 if reading fails.
	 */
	double originXutm = 0.0;
	double originYutm = 0.0;
	String zone = "";

	//Map image dimensions.
	int imageWidth = 0;
	int imageHeight = 0;

	//Button listener for "Apply" button.
	View.OnClickListener applyListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (saveFixPoints())
				finish();
		}
	};

	//Button listener for cancel button.
	View.OnClickListener cancelListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};

	//Button listener for Delete button.
	View.OnClickListener deleteListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			deleteWorldFile();
			// finish runs whatever delete returns.
			finish();
		}
	};

	//Button listener for open map link button in browser.
	View.OnClickListener openMapsListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Underscores in the map name become '+' before encoding; the result is the search
			// text of the link.
			String nameChars = mapName.replace('_', '+');
			String urlChars = Uri.encode(nameChars);
			// Centres the map on the first calibration point, with six decimals.
			String uriText = "http://maps.google.com/?ll=" + String.format("%1$.6f", latitude) + "," + String.format("%1$.6f", longitude);
			// Span is image width times pixel width, used for both parts: 3000 px × 2 gives
			// 6000.000000.
			uriText += "&t=h&hybrid=true&spn=" + String.format("%1$.6f", pixelWidth * imageWidth) + "," + String.format("%1$.6f", pixelWidth * imageWidth);
			uriText += "&z=14&q=" + urlChars;
			Uri googleMapsUri = Uri.parse(uriText);
			Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, googleMapsUri);
			try
			{
				// Any failure to start a viewer is caught, and the screen stays as it is.
				startActivity(googleMapsIntent);
			}
			catch (Exception e)
			{
			}
		}
	};

	AdapterView.OnItemSelectedListener zoneSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView parent, View v, int pos, long id)
		{
			zone = zoneAdapter.getItem(pos).toString();

			// "-" is entry 0 and means no zone: the fields show "?" and Apply is hidden.
			if (zone.equals("-"))
			{
				latitudeView.setText("?");
				longitudeView.setText("?");
				applyButton.setVisibility(View.INVISIBLE);
				return;
			}

			// The fix points sit at 15% and 85% of the image, where saveFixPoints puts their pixels.
			// Example: originY 6600000, imageHeight 2000 and pixelWidth 2 give 6599400.
			double NWx = originXutm + (imageWidth * 0.15)* pixelWidth;
			double NWy = originYutm - (imageHeight * 0.15)* pixelWidth;
			// UTM false easting, and false northing 10000000 m on the southern hemisphere.
			double E0 = 500000.0;
			double N0 = zone.endsWith("North") ? 0.0 : 10000000.0;
			double centralMeridian = 0.0;
			// Drops the six-character " North" or " South" suffix and maps zone n to meridian (n −
			// 0.5) × 6 − 180; zone 33 gives 15°.
			if (zone.endsWith("North"))
				centralMeridian =(Double.parseDouble(zone.substring(0,zone.length() - 6)) - 0.5) * 6.0 - 180.0;
			else
				centralMeridian =(Double.parseDouble(zone.substring(0,zone.length() - 6)) - 0.5) * 6.0 - 180.0;
			double centralLatitude = 0.0;
			if (zone.endsWith("North"))
				centralLatitude =0.0;
			else
				centralLatitude =0.0;

			// E0 and N0 are the same in the second call.
			double[] latLon = worldFile.fromUtm(NWx, NWy, centralMeridian, centralLatitude, E0, N0, worldFile.K0_UTM94, worldFile.GRS80_A, worldFile.GRS80_E2);
			// fromUtm's result is read as latitude at index 0 and longitude at index 1.
			latitude = latLon[0];
			longitude = latLon[1];
			// The second point at 85%. Example: width 3000 and pixelWidth 2 give originX + 5100.
			NWx = originXutm + (imageWidth * 0.85)* pixelWidth;
			NWy = originYutm - (imageHeight * 0.85)* pixelWidth;
			if (zone.endsWith("North"))
				centralMeridian =(Double.parseDouble(zone.substring(0,zone.length() - 6)) - 0.5) * 6.0 - 180.0;
			else
				centralMeridian =(Double.parseDouble(zone.substring(0,zone.length() - 6)) - 0.5) * 6.0 - 180.0;
			if (zone.endsWith("North"))
				centralLatitude =0.0;
			else
				centralLatitude =0.0;
			latLon = worldFile.fromUtm(NWx, NWy, centralMeridian, centralLatitude, E0, N0, worldFile.K0_UTM94, worldFile.GRS80_A, worldFile.GRS80_E2);
			secondLatitude = latLon[0];
			secondLongitude = latLon[1];

			// Only the first point is displayed; the second is kept for saving.
			latitudeView.setText(String.valueOf(latitude));
			longitudeView.setText(String.valueOf(longitude));
			// Apply appears only after a real zone has been converted.
			applyButton.setVisibility(View.VISIBLE);
		}

		@Override
		public void onNothingSelected(AdapterView parent)
		{
			// With nothing selected the fields show dashes and Apply stays hidden.
			latitudeView.setText("-");
			longitudeView.setText("-");
			applyButton.setVisibility(View.INVISIBLE);
	 	}
	};

	// Validates the computed fix points and saves them if they changed.
	private boolean saveFixPoints()
	{
		// When either point is out of range nothing is saved and the screen stays open.
		if (!isInputValid())
			return false;
		saveWorldFile();
		return true;
	}

	// Checks the computed fix points against the latitude and longitude ranges.
	boolean isInputValid()
	{
		double lat1 = latitude;
		double lon1 = longitude;
		double lat2 = secondLatitude;
		double lon2 = secondLongitude;
		// Same ranges as manual entry: latitude -90..90 inclusive, longitude from -180 up to but
		// not including 180.
		if (!(lat1 < -90.0) && !(lat1 > 90.0) && !(lat2 < -90.0) && !(lat2 > 90.0) && !(lon1 < -180.0) && !(lon1 >= 180.0)
				&& !(lon2 < -180.0) && !(lon2 >= 180.0))
			return true;
		Toast.makeText(getApplicationContext(), getString(R.string.msg_fixpoints_out_of_range), Toast.LENGTH_LONG).show();
		return false;
	}

	// Saves the computed fix points if they changed.
	void saveWorldFile()
	{
		double lat1 = latitude;
		double lon1 = longitude;
		double lat2 = secondLatitude;
		double lon2 = secondLongitude;
		Toast toast;
		// Exact comparison, so choosing the same zone again gives equal values and nothing is
		// saved.
		if (fixPoints.point1Geo.latitude == lat1 && fixPoints.point1Geo.longitude == lon1
				&& fixPoints.point2Geo.latitude == lat2 && fixPoints.point2Geo.longitude == lon2)
		{
			toast = Toast.makeText(getApplicationContext(), R.string.no_change_no_save, Toast.LENGTH_SHORT);
		}
		else
		{
			fixPoints.point1Geo.latitude = lat1;
			fixPoints.point1Geo.longitude = lon1;
			fixPoints.point2Geo.latitude = lat2;
			fixPoints.point2Geo.longitude = lon2;
			// A point counts as set only when neither part is exactly 0.0; the flags are never
			// cleared here.
			if (lat1 != 0.0 && lon1 != 0.0)
				fixPoints.point1CoordSet = true;
			if (lat2 != 0.0 && lon2 != 0.0)
				fixPoints.point2CoordSet = true;
			// Image fix points at 15% and 85% of the map size.
			fixPoints.setPoint1Pixel(imageWidth * 0.15F, imageHeight * 0.15F);
			fixPoints.point1MapSet = true;
			fixPoints.setPoint2Pixel(imageWidth * 0.85F, imageHeight * 0.85F);
			fixPoints.point2MapSet = true;
			// Save calibration points to disk.
			boolean saved = fixPoints.saveCalibration(username);
			toast = Toast.makeText(getApplicationContext(), getString(saved ? R.string.msg_fixpoints_saved : R.string.msg_save_failed), Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	//Deletes the world file from the maps folder.
	private void deleteWorldFile()
	{
		// Same folder that onCreate reads the world file from.
		File mapsDir = new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/maps");
		new File(mapsDir, worldFileName).delete();
	}

	//Called by system when creating activity.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_file_import);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		Bundle extras = getIntent().getExtras();
		// The intent must carry "mapname", "mapfilename" and "worldfilename" extras.
		mapName = extras.getString("mapname");
		mapFileName = extras.getString("mapfilename");
		worldFileName = extras.getString("worldfilename");
		setTitle(mapName);

		//Get username from settings.
		username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "");
		
		//Load calibration points.
		fixPoints.loadMap(mapName + ".xml");
		
		//Zone spinner.
		zoneSpinner = (Spinner) findViewById(R.id.select_zone);
		zoneAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zoneSpinner.setAdapter(zoneAdapter);
		// Spinner order: 0 is "-", 1..60 are "n North", 61..120 are "n South".
		zoneAdapter.add(new String("-"));
		for (int i = 1; i <= 60; i++)
		{
			zoneAdapter.add(Integer.toString(i) + " North");
		}
		for (int i = 1; i <= 60; i++)
		{
			zoneAdapter.add(Integer.toString(i) + " South");
		}
		zoneSpinner.setOnItemSelectedListener(new CoordinateSelectionListener(this));

		//Buttons and other views.
		openMapsButton = (Button) findViewById(R.id.open_google_maps);
		openMapsButton.setOnClickListener(new OpenMapLinkClickListener(this));
		applyButton = (Button) findViewById(R.id.apply);
		applyButton.setOnClickListener(new SaveWorldFileClickListener(this));
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new WorldFileCancelClickListener(this));
		deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setOnClickListener(deleteListener);
		latitudeView = (TextView) findViewById(R.id.latitude);
		longitudeView = (TextView) findViewById(R.id.longitude);
		statusView = (TextView) findViewById(R.id.worldfile_status);

		String inputMapFile = mapFileName;

		File dir = Environment.getExternalStorageDirectory();
		File mapsDir = new File(dir + "/gpsorienteering/maps");
		File inputMapFileHandle =  new File(mapsDir, inputMapFile);

		ImageSizeReader imageSize = null;

		//Get map image dimensions.
		try
		{
			imageSize = new ImageSizeReader(inputMapFileHandle);
			imageWidth = imageSize.getWidth();
			imageHeight = imageSize.getHeight();
		}
		catch (IOException e1)
		{
			// Without the image size no fix point can be placed.
			statusView.setText(R.string.msg_map_load_failed);
			statusView.setBackgroundColor(Color.RED);
			// Returning here skips the world file, so pixelWidth and both origins stay 0.0.
			return;
		}

		String inputString = worldFileName;

		File worldFileDir = Environment.getExternalStorageDirectory();
		File worldFileDirMapsDir = new File(worldFileDir + "/gpsorienteering/maps");
		File worldFileHandle =  new File(worldFileDirMapsDir, inputString);

		// A missing or short file, or a non-numeric line, shows an error. All world-file values
		// then stay 0.0.
		try (BufferedReader br = new BufferedReader(new FileReader(worldFileHandle)))
		{
			// These locals shadow the fields; the fields are copied only after both checks pass.
			double pixelWidth = Double.parseDouble(br.readLine());
			double dxy = Double.parseDouble(br.readLine());
			double dyx = Double.parseDouble(br.readLine());
			double pixelHeight = Double.parseDouble(br.readLine());
			double originX = Double.parseDouble(br.readLine());
			double originY = Double.parseDouble(br.readLine());
			// Only files with both skew terms exactly zero are accepted.
			if ((dxy == 0) && (dyx == 0))
			{
				// Pixel height must be about minus pixel width, as in north-up images: 2 and -2
				// sum to 0 and pass, while 2 and -2.5 give 0.5 and are refused.
				if(Math.abs(pixelHeight + pixelWidth) > 0.01)
				{
					new AlertDialog.Builder(this).setTitle(R.string.worldfile_error).setMessage(R.string.worldfile_scale_error).setPositiveButton(R.string.ok, null).show();
					statusView.setText(R.string.worldfile_error);
					statusView.setBackgroundColor(Color.RED);
					return; // No square pixels.
				}
				this.pixelWidth = pixelWidth;
				originXutm = originX;
				originYutm = originY;
			}
			else
			{
				new AlertDialog.Builder(this).setTitle(R.string.worldfile_error).setMessage(R.string.worldfile_skew_error).setPositiveButton(R.string.ok, null).show();
				statusView.setText(R.string.worldfile_error);
				statusView.setBackgroundColor(Color.RED);
				return; // Skewed world files are not supported.
			}
		}
		catch (Exception e)
		{
			// Catches parse errors, a null from readLine on a short file, and a missing file
			// alike.
			new AlertDialog.Builder(this).setTitle(R.string.worldfile_error).setMessage(R.string.worldfile_read_error).setPositiveButton(R.string.ok, null).show();
			statusView.setText(R.string.worldfile_error);
			statusView.setBackgroundColor(Color.RED);
		}
	}
}
