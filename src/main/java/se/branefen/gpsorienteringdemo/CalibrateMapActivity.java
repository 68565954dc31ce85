/*
 * Lets the user place two calibration points on a map image, tie each to a latitude and longitude,
 * then recalculate and save the map's calibration. onCreate loads the calibration and the bitmap
 * and passes this activity to ZoomImageView as its layer, so the view calls draw and onTouch. The
 * menu opens dialogs whose listeners receive this activity, while doCalibrate,
 * refreshAfterCalibration, saveCalibration and finishCalibration wrap the steps of recalculating,
 * reporting, saving and leaving. fixPoint is the shared switch: selectFixPoint sets it, onTouch
 * places a point only while it is 1 or 2, and draw also shows the point being placed.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;
import java.util.function.IntFunction;

/**
 * Shows a map with its two calibration points. The user chooses a fix point from the menu, taps
 * its place on the map and types its latitude and longitude; with both points set, the map is
 * calibrated and the calibration saved to maps/<mapname>.xml.
 */
public class CalibrateMapActivity extends AppCompatActivity implements MapLayer
{
	/**
	 * Holds both fix points in full-size map pixels and in geo coordinates; loaded in onCreate and
	 * reloaded in onActivityResult after other screens return.
	 */
	MapCalibration calibration = new MapCalibration();
	/**
	 * Stays null until onCreate, so draw and onTouch rely on onCreate having run.
	 */
	ZoomImageView mapView = null;

	// The fix point (1 or 2) that the next tap on the map places; 0 when taps only pan the map.
	int fixPoint = 0;
	// The fix point that the instruction dialog offers to place.
	int calibrationState = 0;
	// Starts placing the fix point that it is given.
	final IntFunction<Boolean> calibrationHandler = this::selectFixPoint;

	/**
	 * Base name of the map: the calibration file is mapName + ".xml", and findWorldFile looks for
	 * mapName plus a world-file extension.
	 */
	private String mapName = "";
	/**
	 * Name of the image file inside the maps directory, passed on to the world-file import screen.
	 */
	private String mapFileName = "";
	/**
	 * One Paint for every draw call; draw sets antialiasing, text size, style, width and colour
	 * each time, so no earlier setting carries over.
	 */
	private final Paint paint = new Paint();
	/**
	 * Screen position of the last ACTION_DOWN while a fix point is being placed; onTouch compares
	 * the ACTION_UP position against it.
	 */
	private final float[] downPoint = new float[2];

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		// The intent must carry the mapname and filename extras.
		Bundle extras = getIntent().getExtras();
		mapName = extras.getString("mapname");
		mapFileName = extras.getString("filename");
		setTitle(mapName);

		mapView = new ZoomImageView(this, this);
		// A map without a calibration file starts uncalibrated.
		calibration.loadMap(mapName + ".xml");
		File mapsDir = new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/maps");
		// A null bitmap means the image could not be decoded; the activity then shows a message
		// and finishes without setting a content view.
		Bitmap mapBitmap = EditCourseActivity.decodeMapBitmap(new File(mapsDir, mapFileName).toString(), calibration);
		if (mapBitmap == null)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mapView.setImageBitmap(mapBitmap);
		mapView.transScale = calibration.getDensity();
		setContentView(mapView);
	}

	/**
	 * Always returns true. It is the target of calibrationHandler, so calling the handler with 2
	 * sets fixPoint to 2 and the next tap on the map places point 2.
	 */
	private boolean selectFixPoint(int point)
	{
		fixPoint = point;
		return true;
	}

	// Ends placing fix points and recalculates the calibration from both points.
	void doCalibrate()
	{
		// Clearing fixPoint first means later taps pan the map instead of moving a point.
		fixPoint = 0;
		calibration.recalibrate();
	}

	/**
	 * Redraws the points and reports whether the recalculation produced a calibration.
	 */
	void refreshAfterCalibration()
	{
		mapView.invalidate();
		Toast.makeText(getApplicationContext(),
				getString(calibration.isCalibrated() ? R.string.calibrated : R.string.not_calibrated), Toast.LENGTH_SHORT).show();
	}

	void saveCalibration()
	{
		// The calibration is saved with the "username" preference, or "" when none is stored.
		calibration.saveCalibration(PreferenceManager.getDefaultSharedPreferences(this).getString("username", ""));
	}

	void finishCalibration()
	{
		Toast.makeText(getApplicationContext(), getString(R.string.msg_fixpoints_saved), Toast.LENGTH_SHORT).show();
		// Returns RESULT_OK to the screen that started this one.
		setResult(RESULT_OK);
		finish();
	}

	// The world file beside the map image, or null when there is none.
	private String findWorldFile()
	{
		File mapsDir = new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/maps");
		// Extensions are checked in this order and the first existing file wins; with both map.jgw
		// and map.tfw present the result is "map.jgw".
		for (String extension : new String[] {".jgw", ".pgw", ".gfw", ".tfw", ".wld"})
		{
			if (new File(mapsDir, mapName + extension).exists())
				return mapName + extension;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids 1 to 9 are matched in onPrepareOptionsMenu and onOptionsItemSelected, and ids 6
		// to 9 also serve as request codes for the screens they start.
		menu.add(0, 1, 0, R.string.set_fixpoint1);
		menu.add(0, 2, 0, R.string.set_fixpoint2);
		menu.add(0, 3, 0, R.string.calibrate);
		menu.add(0, 4, 0, R.string.save);
		menu.add(0, 5, 0, R.string.reload_calibration);
		menu.add(0, 6, 0, R.string.calibration_points);
		menu.add(0, 7, 0, R.string.import_world_file);
		menu.add(0, 8, 0, R.string.map_info);
		menu.add(0, 9, 0, R.string.edit_map_info);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Calibrate needs both points placed on the map, Save needs a valid calibration, and
		// import is shown only while findWorldFile finds a file, checked on every menu
		// preparation.
		menu.findItem(3).setEnabled(calibration.point1MapSet && calibration.point2MapSet);
		menu.findItem(4).setEnabled(calibration.isCalibrated());
		menu.findItem(7).setVisible(findWorldFile() != null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		Bundle bundle = new Bundle();
		switch (item.getItemId())
		{
		case 1:
		case 2:
			// Remembers which point (1 or 2) the instruction dialog is about, so its OK listener
			// can start placing that point.
			calibrationState = item.getItemId();
			new AlertDialog.Builder(this).setTitle(item.getTitle()).setMessage(R.string.msg_tap_fixpoint)
				.setPositiveButton(R.string.ok, new CalibrateDialogListener(this))
				.setNegativeButton(R.string.cancel, null).show();
			return true;
		case 3:
			new AlertDialog.Builder(this).setTitle(R.string.calibrate).setMessage(R.string.msg_calibrate_q)
				.setPositiveButton(R.string.yes, new CalibrateConfirmListener(this))
				.setNegativeButton(R.string.no, null).show();
			return true;
		case 4:
			new AlertDialog.Builder(this).setTitle(R.string.save).setMessage(R.string.save_change_q)
				.setPositiveButton(R.string.yes, new CalibrateDialogClickListener(this))
				.setNegativeButton(R.string.no, null).show();
			return true;
		case 5:
			new AlertDialog.Builder(this).setTitle(R.string.reload_calibration).setMessage(R.string.msg_reload_calibration_q)
				.setPositiveButton(R.string.yes, new ReloadCalibrationListener(this))
				.setNegativeButton(R.string.no, null).show();
			return true;
		// Cases 6 to 9 break out to the shared code below, which attaches the bundle and starts
		// the screen with the item id as request code.
		case 6:
			intent = new Intent(this, CalibrationPointsActivity.class);
			bundle.putString("mapname", mapName);
			break;
		case 7:
			intent = new Intent(this, CalibrationWorldFileImportActivity.class);
			bundle.putString("mapname", mapName);
			bundle.putString("mapfilename", mapFileName);
			bundle.putString("worldfilename", findWorldFile());
			break;
		case 8:
			intent = new Intent(this, MapInfoActivity.class);
			bundle.putString("name", mapName);
			bundle.putString("code", calibration.getMapId());
			bundle.putString("shared", getString(R.string.no));
			bundle.putString("owner", calibration.getOwner());
			bundle.putString("country", calibration.getCountry());
			bundle.putString("year", calibration.getYear());
			bundle.putString("scale", calibration.getScaleText());
			bundle.putString("calibrated", getString(calibration.isCalibrated() ? R.string.yes : R.string.no));
			// The map info screen shows fix point 1's geo position as the map's location.
			bundle.putString("lat", Double.toString(calibration.point1Geo.latitude));
			bundle.putString("lon", Double.toString(calibration.point1Geo.longitude));
			break;
		case 9:
			intent = new Intent(this, MapInfoEditActivity.class);
			bundle.putString("name", mapName);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		intent.putExtras(bundle);
		startActivityForResult(intent, item.getItemId());
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode and resultCode are ignored, so the calibration is reloaded after any of the
		// started screens returns, even after a cancel.
		super.onActivityResult(requestCode, resultCode, data);
		// The other screens may have changed the calibration file.
		calibration.loadCalibration();
		// Rebuilds the menu so the enabled and visible items follow the reloaded calibration.
		ActivityCompat.invalidateOptionsMenu(this);
		mapView.invalidate();
	}

	// Draws each placed calibration point as a numbered circle.
	@Override
	public void draw(Canvas canvas)
	{
		float[] points = {calibration.getPoint1X(), calibration.getPoint1Y(), calibration.getPoint2X(), calibration.getPoint2Y()};
		// A point is drawn when it is set on the map or is the one being placed now.
		boolean[] placed = {calibration.point1MapSet || fixPoint == 1, calibration.point2MapSet || fixPoint == 2};
		float radius = mapView.glassSize(30);
		paint.setAntiAlias(true);
		paint.setTextSize(radius);
		for (int i = 0; i < 2; i++)
		{
			if (!placed[i])
				continue;
			// Bitmap pixels to screen: pixel x 100 with scale 2 and translation -50 lands at
			// screen x 150. Only scale and translation are used.
			float x = points[2 * i] * mapView.matrixValues[Matrix.MSCALE_X] + mapView.matrixValues[Matrix.MTRANS_X];
			float y = points[2 * i + 1] * mapView.matrixValues[Matrix.MSCALE_Y] + mapView.matrixValues[Matrix.MTRANS_Y];
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mapView.glassSize(6));
			paint.setColor(Color.MAGENTA);
			canvas.drawCircle(x, y, radius, paint);
			paint.setStyle(Paint.Style.FILL);
			// The number sits up and to the right of the circle, one radius away.
			canvas.drawText(Integer.toString(i + 1), x + radius, y - radius, paint);
		}
	}

	// A tap while a fix point is chosen places it there and asks for its coordinates.
	@Override
	public boolean onTouch(MotionEvent event)
	{
		// Returning false leaves the event unconsumed while no fix point is being placed.
		if (fixPoint == 0)
			return false;
		// A tap counts only when the finger lifts within glassSize(20) of where it went down on
		// both axes; a longer move counts as a drag and places nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			downPoint[0] = event.getX();
			downPoint[1] = event.getY();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(event.getX() - downPoint[0]) < mapView.glassSize(20)
				&& Math.abs(event.getY() - downPoint[1]) < mapView.glassSize(20))
		{
			// Inverse of the transform in draw: screen x 150 with translation -50 and scale 2
			// gives pixel 100.
			float bx = (event.getX() - mapView.matrixValues[Matrix.MTRANS_X]) / mapView.matrixValues[Matrix.MSCALE_X];
			float by = (event.getY() - mapView.matrixValues[Matrix.MTRANS_Y]) / mapView.matrixValues[Matrix.MSCALE_Y];
			if (fixPoint == 1)
				calibration.setPoint1Pixel(bx, by);
			else
				calibration.setPoint2Pixel(bx, by);
			mapView.invalidate();
			// The dialog edits the geo position of the point just placed.
			new FixPointDialog(this, this, fixPoint == 1 ? calibration.point1Geo : calibration.point2Geo).show();
			return true;
		}
		// ACTION_DOWN and non-tap events return false, so they are not consumed here.
		return false;
	}
}
