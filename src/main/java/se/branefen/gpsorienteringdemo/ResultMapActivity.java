/*
 * Shows a result's track on its calibrated map as a ZoomImageView layer, each segment coloured by
 * the speed between two points. onCreate starts a MapLoadTask with this activity; loadResult fills
 * routeData, mapName, mapMissing and projection from the result file, and decodeBitmap reads the
 * map image through the same projection. draw does nothing until routes exist and scaleBar is set,
 * then converts each stored point from map pixels through density and the view matrix to the
 * screen. onTouch never consumes a touch.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shows the track of a result on its calibrated map, leg by leg, coloured and as wide as the
 * track settings say, with a scale bar.
 */
public class ResultMapActivity extends AppCompatActivity implements MapLayer
{
	/**
	 * File name inside the gpsorienteering/result directory, from the resultfile extra.
	 */
	String resultFile = "";
	RouteSet routeData = null;
	/**
	 * Set by loadResult: true when no map name was found or the map file does not exist.
	 */
	boolean mapMissing = false;
	String mapName = "";
	Bitmap mapBitmap = null;
	ZoomImageView mapView = null;
	/**
	 * Calibration of the result's map: loadResult loads it and projects points with it, and draw
	 * reads its density and scale from it.
	 */
	MapCalibration projection = new MapCalibration();
	long lastTimestamp = 0L;
	/**
	 * draw draws nothing while this is null.
	 */
	ScaleBar scaleBar = null;

	private final Paint paint = new Paint();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		Bundle extras = getIntent().getExtras();
		resultFile = extras.getString("resultfile");
		setTitle(extras.getString("resulttitle"));

		routeData = new RouteSet(this);
		mapView = new ZoomImageView(this, this);
		new MapLoadTask(this).execute();
	}

	/**
	 * Reads the map name and one route per track segment (leg) of a result file. The points are
	 * kept in full-size map pixels. Returns "" or an error text.
	 */
	final String loadResult(String fileName, RouteSet routes)
	{
		// Every exception, from parsing or a bad number or a trkpt without a time element, becomes
		// an error text instead of propagating.
		try
		{
			File resultDir = new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/result");
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(resultDir, fileName));
			NodeList maps = doc.getElementsByTagName("map");
			// The first map element anywhere in the document names the map.
			mapName = maps.getLength() > 0 ? maps.item(0).getTextContent().trim() : "";
			File mapsDir = new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/maps");
			// The map image file name comes from MapFileFilter, looked up in the maps directory.
			mapMissing = mapName.equals("") || !new File(mapsDir, new MapFileFilter(mapName).findMapFile()).exists();
			if (mapMissing)
				return getString(R.string.msg_map_missing);
			if (!projection.loadMap(mapName + ".xml") || !projection.isCalibrated())
				return getString(R.string.msg_map_not_calib);

			NodeList names = doc.getElementsByTagName("name");
			// The route set's name comes from the first name element anywhere in the document.
			routes.name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : "";
			NodeList segments = doc.getElementsByTagName("trkseg");
			for (int i = 0; i < segments.getLength(); i++)
			{
				Route route = new Route(this);
				// index is the segment's position in the file, even when earlier segments were
				// skipped: with segment 0 empty, the first added route has index 1.
				route.index = i;
				NodeList points = ((Element) segments.item(i)).getElementsByTagName("trkpt");
				for (int j = 0; j < points.getLength(); j++)
				{
					Element point = (Element) points.item(j);
					PointF pixel = projection.geoToPixel(Double.parseDouble(point.getAttribute("lat")),
							Double.parseDouble(point.getAttribute("lon")));
					// pdop is optional and becomes 0 when absent.
					NodeList pdop = point.getElementsByTagName("pdop");
					route.points.add(new MapPoint(this, pixel.x, pixel.y,
							pdop.getLength() > 0 ? Float.parseFloat(pdop.item(0).getTextContent().trim()) : 0f,
							GpxUtils.parseTimestamp(point.getElementsByTagName("time").item(0).getTextContent().trim())));
				}
				// Segments without points are dropped.
				route.valid = route.points.size() > 0;
				if (route.valid)
					routes.addRoute(route);
			}
			// A file whose segments all lack points counts as having no track.
			if (routes.size() == 0)
				return getString(R.string.msg_no_track);
		}
		catch (Exception e)
		{
			return getString(R.string.error_dialog) + ": " + e.getMessage();
		}
		// "" means success; any other text is the message to show.
		return "";
	}

	final Bitmap decodeBitmap(String mapPath)
	{
		return EditCourseActivity.decodeMapBitmap(mapPath, projection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, R.string.track_settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == 1)
		{
			// Request code 42; onActivityResult does not check it.
			startActivityForResult(new Intent(this, TrackSettingsActivity.class), 42);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The track settings may have changed.
		mapView.invalidate();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.saveMatrix();
	}

	// Draws each leg segment by segment in the colour of its speed, then the scale bar.
	@Override
	public void draw(Canvas canvas)
	{
		if (routeData.size() == 0 || scaleBar == null)
			return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With coding 2 both limits come from the speed preferences, otherwise from the pace ones
		// in seconds; each value must parse as an integer or parseInt throws.
		int colorCoding = prefs.getInt("color_coding", 1);
		int greenLimit = colorCoding == 2 ? Integer.parseInt(prefs.getString("red_value_speed", "4"))
				: Integer.parseInt(prefs.getString("green_value_pace_sec", "360"));
		int redLimit = colorCoding == 2 ? Integer.parseInt(prefs.getString("green_value_speed", "10"))
				: Integer.parseInt(prefs.getString("red_value_pace_sec", "600"));
		float scaleX = mapView.matrixValues[Matrix.MSCALE_X];
		float scaleY = mapView.matrixValues[Matrix.MSCALE_Y];
		float transX = mapView.matrixValues[Matrix.MTRANS_X];
		float transY = mapView.matrixValues[Matrix.MTRANS_Y];
		// Stored points are full-size map pixels; dividing by density gives bitmap pixels, so mapX
		// 2000 with density 2 becomes 1000.
		float density = projection.getDensity();
		// Bitmap pixels per metre.
		double pixelsPerMeter = projection.scaleDistance(1);

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Line width is track_line_width + 1, which is 5 when the preference is unset.
		paint.setStrokeWidth(mapView.glassSize(prefs.getInt("track_line_width", 4) + 1));
		for (int i = 0; i < routeData.size(); i++)
		{
			Route route = (Route) routeData.routes.get(i);
			MapPoint previous = null;
			for (Object object : route.points)
			{
				MapPoint point = (MapPoint) object;
				if (previous != null)
				{
					float x1 = (float) previous.mapX / density;
					float y1 = (float) previous.mapY / density;
					float x2 = (float) point.mapX / density;
					float y2 = (float) point.mapY / density;
					// Distance in bitmap pixels divided by pixels per metre gives metres.
					double meters = Math.hypot(x2 - x1, y2 - y1) / pixelsPerMeter;
					long millis = point.timestamp - previous.timestamp;
					// Metres times 3600 over milliseconds is km/h: 100 m in 30000 ms gives 12
					// km/h. Equal or backward timestamps give 0.
					float speed = millis > 0 ? (float) (meters * 3600 / millis) : 0f;
					paint.setColor(TrackSettingsActivity.colorForValue(speed, colorCoding, greenLimit, redLimit));
					// Bitmap pixels to screen with the view's scale and translation, the same
					// transform the calibration screen uses.
					canvas.drawLine(x1 * scaleX + transX, y1 * scaleY + transY, x2 * scaleX + transX, y2 * scaleY + transY, paint);
				}
				previous = point;
			}
		}

		// Updates the bar before its ends and length are read below.
		scaleBar.update();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(mapView.glassSize(6));
		canvas.drawLine(scaleBar.getBarLeft(), scaleBar.getBarY(), scaleBar.getBarRight(), scaleBar.getBarY(), paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(mapView.glassSize(30));
		// The length label sits glassSize(10) above the bar, starting at its left end.
		canvas.drawText(scaleBar.getBarMeters() + " m", scaleBar.getBarLeft(), scaleBar.getBarY() - mapView.glassSize(10), paint);
	}

	@Override
	public boolean onTouch(MotionEvent event)
	{
		// Always false, so this layer consumes no touch.
		return false;
	}
}
