/*
 * Draws a time-based profile of a stored race result, with cumulative distance, elevation,
 * smoothed speed and per-leg average speed plotted as lines across the view. onCreate reads the
 * result file name, total time and title from the intent extras, restores the four show flags from
 * the default shared preferences and installs a ZoomImageView with this activity as its layer. The
 * first draw call derives milliseconds per pixel from the view width and then has loadProfile
 * parse the GPX file into ProfilePoint samples and axis ranges. Later draw calls only replot from
 * those fields. The options menu flips the show flags, saves them to preferences and invalidates
 * the view.
 */
package se.branefen.gpsorienteringdemo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResultProfileActivity extends AppCompatActivity implements MapLayer{

	// Fields used when drawing profile
	private String fileName;
	/**
	 * Samples built by loadProfile in time order, at most one per msPerPixel step of elapsed time,
	 * and read by draw.
	 */
	private Vector<ProfilePoint> profilePoints = new Vector<ProfilePoint>();
	/**
	 * Integer from the racetype element in the GPX metadata extensions, left at 0 when that
	 * element is absent.
	 */
	private int raceType = 0;
	private ZoomImageView profileView = null;
	/**
	 * Total race time in milliseconds, the same unit as the parsed timestamps; divided by the view
	 * width to get msPerPixel.
	 */
	private long totalTime = 0;
	/**
	 * Time covered by one horizontal pixel at zoom 1. draw sets it before loadProfile uses it as
	 * its sampling step.
	 */
	private float msPerPixel = 1;
	/**
	 * Point-to-point distance in metres summed over all legs; draw rounds it up to 100 m for the
	 * top of the distance axis.
	 */
	private double totalDistance = 0;
	/**
	 * Starting extremes that any real elevation replaces; loadProfile later rounds both outward to
	 * grid multiples.
	 */
	private double minAltitude = 10000;
	private double maxAltitude = -100;
	/**
	 * Height of one altitude grid band in metres, chosen from the rounded altitude range.
	 */
	private int altitudeStep = 10;
	/**
	 * Highest smoothed speed among stored samples, in km/h, later rounded up to the speed grid
	 * step.
	 */
	private double maxSpeed = 0F;
	/**
	 * Loading waits for the first draw because msPerPixel needs the view width.
	 */
	private boolean needsLoad = true;
	
	/**
	 * Curves draw plots, kept in step with the profile_show_* preferences.
	 */
	private boolean showAltitude = true;
	private boolean showDistance = true;
	private boolean showSpeed = true;
	private boolean showAvgSpeed = true;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Set up Action Bar
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		
		Intent receivedIntent = getIntent();
   		Bundle extras = receivedIntent.getExtras();
   		
   		// Get result to display
	   	fileName = extras.getString("resultfile");
	   	// Bundle.getLong gives 0 when the extra is absent.
	   	totalTime = extras.getLong("totaltime");
	   	// Get result title and set activity title
	   	setTitle(extras.getString("resulttitle"));
	   	
	   	// Set up settings for what to show in the profile
	   	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settingsEditor = settings.edit();
		
		// Writes a true default for each flag never saved, so a first visit shows every curve.
		if (!settings.contains("profile_show_altitude"))
		{
			settingsEditor.putBoolean("profile_show_altitude", true);
			settingsEditor.commit();
		}
		if (!settings.contains("profile_show_distance"))
		{
			settingsEditor.putBoolean("profile_show_distance", true);
			settingsEditor.commit();
		}
		if (!settings.contains("profile_show_speed"))
		{
			settingsEditor.putBoolean("profile_show_speed", true);
			settingsEditor.commit();
		}
		if (!settings.contains("profile_show_avg_speed"))
		{
			settingsEditor.putBoolean("profile_show_avg_speed", true);
			settingsEditor.commit();
		}
	
		showAltitude = settings.getBoolean("profile_show_altitude", true);
		showDistance = settings.getBoolean("profile_show_distance", true);
		showSpeed = settings.getBoolean("profile_show_speed", true);
		// The key was written above when missing, so this false fallback does not take effect.
		showAvgSpeed = settings.getBoolean("profile_show_avg_speed", false);
		
		// Prepare drawing
	    profileView = new ZoomImageView(this, this);
	    profileView.maxScale = 20F;
	    setContentView(profileView);			
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Each toggle has an on and an off item in separate groups so onPrepareOptionsMenu can
		// show just one. Average speed uses groups 6/7 with ids 5/6, and distance uses groups 4/5
		// with ids 7/8.
		menu.add(0, 1, 0, R.string.toggle_alt_on);
		menu.add(1, 2, 0, R.string.toggle_alt_off);
	    menu.add(2, 3, 0, R.string.toggle_speed_on); 
	    menu.add(3, 4, 0, R.string.toggle_speed_off); 
	    menu.add(6, 5, 0, R.string.toggle_avgspeed_on); 
	    menu.add(7, 6, 0, R.string.toggle_avgspeed_off); 
	    menu.add(4, 7, 0, R.string.toggle_dist_on); 
	    menu.add(5, 8, 0, R.string.toggle_dist_off); 
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Ids match onCreateOptionsMenu. An unknown id leaves the flags unchanged but still saves
		// and redraws.
		switch (item.getItemId()) {
		    case 1:
		    	showAltitude = true;
		    	break;
		    case 2:
		    	showAltitude = false;
		    	break;
		    case 3:
		    	showSpeed = true;
		    	break;
		    case 4:
		    	showSpeed = false;
		    	break;   
		    case 5:
		    	showAvgSpeed = true;
		    	break;
		    case 6:
		    	showAvgSpeed = false;
		    	break;
		    case 7:
		    	showDistance = true;
		    	break;
		    case 8:
		    	showDistance = false;
		    	break;	    	
		}
	    
		// Saves all four flags, so the choice carries over to the next profile opened.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putBoolean("profile_show_altitude", showAltitude);
		settingsEditor.putBoolean("profile_show_distance", showDistance);
		settingsEditor.putBoolean("profile_show_speed", showSpeed);
		settingsEditor.putBoolean("profile_show_avg_speed", showAvgSpeed);
		settingsEditor.commit();
		
		// Requests a redraw; draw reuses the samples already loaded.
		profileView.invalidate();
			
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// Hides the item for the state already in effect. For example, with altitude shown, only
		// the off item is visible.
		if (showAltitude)
		{
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(1, true);
		}
		else
		{
			menu.setGroupVisible(0, true);
			menu.setGroupVisible(1, false);
		}
		if (showSpeed)
		{
			menu.setGroupVisible(2, false);
			menu.setGroupVisible(3, true);
		}
		else
		{
			menu.setGroupVisible(2, true);
			menu.setGroupVisible(3, false);
		}
		if (showAvgSpeed)
		{
			menu.setGroupVisible(6, false);
			menu.setGroupVisible(7, true);
		}
		else
		{
			menu.setGroupVisible(6, true);
			menu.setGroupVisible(7, false);
		}
		if (showDistance)
		{
			menu.setGroupVisible(4, false);
			menu.setGroupVisible(5, true);
		}
		else
		{
			menu.setGroupVisible(4, true);
			menu.setGroupVisible(5, false);
		}

	    return true;
	}

	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	
	// ****************************** Profile **********************************
	
	private boolean loadProfile()
	{
		// Parses the result GPX file into profilePoints and sets the altitude and speed ranges. It
		// returns false on any exception, and draw then closes the activity. msPerPixel must
		// already be set.
		File resultFile, resultDir;
		Node node, secNode;

		try 
		{
			// Load result file
			resultDir = new File(Environment.getExternalStorageDirectory() + "/gpsorienteering/result");
			resultFile = new File(resultDir, fileName);
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			 
			Document doc = dBuilder.parse(resultFile);
			// Merges adjacent text nodes, so item(0) of an element's children holds its whole
			// value.
			doc.getDocumentElement().normalize();
			 
			double speed, prevSpeed = 0;
			double avgSpeed = 0;
			long lastTime = 0;
			double nextDrawTime = 0;
			float distance[];
			long firstTime = 0;
			double latitude = 0, longitude = 0;
			double altitude = 0, altSum = 0;
			int altCount = 0;
			double prevLatitude = 0, prevLongitude = 0;
			double startLatitude = 0, startLongitude = 0;
			double accelPrev = 0;
			int legNumber = 0;
			
			// The first sample after the start point is due once elapsed time exceeds one pixel's
			// worth.
			nextDrawTime = msPerPixel;

			
			// Without a metadata element, node is null and the resulting exception fails the load.
			NodeList tmpl = doc.getElementsByTagName("metadata");
			node = tmpl.item(0);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				NodeList tmpl2 = ((Element) node).getElementsByTagName("extensions");
				if (tmpl2.getLength() > 0)
				{
					secNode = tmpl2.item(0);
					if (secNode.getNodeType() == Node.ELEMENT_NODE)
					{
						NodeList tmpl3 = ((Element) secNode).getElementsByTagName("racetype");
						if (tmpl3.getLength() > 0)
						{
							Element tElement = (Element) tmpl3.item(0);
							tmpl3 = tElement.getChildNodes();
							if (tmpl3.getLength() > 0)
							{
								Node typeElement = tmpl3.item(0);
								String t = typeElement.getNodeValue();								
								raceType = Integer.parseInt(t);
							}							
						}
					}
				}
			}
			// Only the first trk is read; each trkseg inside it that has points counts as one leg.
			NodeList tmpl4 = doc.getElementsByTagName("trk");
			Element trkElement = (Element) tmpl4.item(0);
			NodeList segList = trkElement.getElementsByTagName("trkseg");

			// Loop through track segments
			for (int j = 0; j < segList.getLength(); j++)
			{			
				node = segList.item(j);
				if (node.getNodeType() == Node.ELEMENT_NODE)		
				{
					Element segElement = (Element)node;
					
					NodeList pntList = segElement.getElementsByTagName("trkpt");
					int nItems = pntList.getLength();
					
					if (nItems > 0)
					{
						// Legs are numbered from 1 in segment order; empty segments do not advance
						// the count.
						legNumber++;

						// Loop through track points in segment
						
						node = pntList.item(0);
						for (int i = 0; i < nItems; i++)
						{
							node = pntList.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE)
							{
							    Element lElement = (Element) node;
							    
							    String latT = lElement.getAttribute("lat");
							    String lonT = lElement.getAttribute("lon");
							    
								latitude = Double.parseDouble(latT);
								longitude = Double.parseDouble(lonT);

							    // Every trkpt needs a time child, or the load fails.
							    lElement = (Element) lElement.getElementsByTagName("time").item(0);
							    secNode = lElement.getChildNodes().item(0);
							    String timeStamp = secNode.getNodeValue();
							    long timeT = GpxUtils.parseTimestamp(timeStamp);
							    
							    lElement = (Element) node;
							    // ele is optional; values accumulate in altSum and altCount until
							    // the next stored sample averages them.
							    lElement = (Element) lElement.getElementsByTagName("ele").item(0);
							    if (lElement != null)
							    {
							    	secNode = lElement.getChildNodes().item(0);
							    	altSum += Double.parseDouble(secNode.getNodeValue());
							    	altCount++;
							    }

								// firstTime is set only here, so this branch runs for the first
								// point of the whole track, not of each leg.
								if (firstTime == 0)
								{  
									// The first point
									minAltitude = Math.min(minAltitude, altSum);
									maxAltitude = Math.max(maxAltitude, altSum);
									ProfilePoint profilePoint = new ProfilePoint(this, 0L, totalDistance, altSum, 0.0, legNumber);
									profilePoints.add(profilePoint);
									altSum = 0;
									altCount = 0;
									
									GpxUtils.parseTimestamp(timeStamp);
									
									startLatitude = latitude;
									startLongitude = longitude;
									firstTime = timeT;
								}
								else
								{
									distance = new float[2];
									// distance[0] is metres between successive points. It includes
									// the hop between legs, because the previous position carries
									// over.
									Location.distanceBetween(prevLatitude, prevLongitude, latitude, longitude, distance);
									
									totalDistance += distance[0];
									// Metres per millisecond times 3600 gives km/h; for example,
									// 10 m in 2000 ms gives 18 km/h.
									speed = (double)(distance[0] * 3600 / (timeT - lastTime));

									double accel = speed - prevSpeed;										
									
									// *** Smooth speed ***
									double factor  = Math.max(1, Math.abs(accel - accelPrev) * 15);
									double fraction = (timeT - lastTime) / (factor * 1000);
									fraction = Math.min(fraction, 1);
									double smoothSpeed = (1 - fraction) * avgSpeed + fraction * speed;

									long elapsedTime = timeT - firstTime;
									// Stores at most one sample per msPerPixel step; points in
									// between still feed distance, smoothing and elevation.
									if (elapsedTime > nextDrawTime)
									{
										// Draw data
										while (nextDrawTime < elapsedTime)
										{
											nextDrawTime += msPerPixel;
										}

										// Mean elevation of all points since the last stored
										// sample; without any, the last altitude is kept.
										altitude = altCount > 0 ? altSum / altCount : altitude;
										minAltitude = Math.min(minAltitude, altitude);
										maxAltitude = Math.max(maxAltitude, altitude);
										
										Location.distanceBetween(startLatitude, startLongitude, latitude, longitude, distance);
										
										// The maximum is taken only over stored samples, matching
										// what is plotted.
										maxSpeed = Math.max(maxSpeed, smoothSpeed);
																	
										ProfilePoint profilePoint = new ProfilePoint(this, elapsedTime, totalDistance, altitude, smoothSpeed, legNumber);
										profilePoints.add(profilePoint);

										altSum = 0;
										altCount = 0;
									}
									// Carried forward on every point, whether stored or not.
									prevSpeed = speed;
									accelPrev = accel;
									avgSpeed = smoothSpeed;
								}
								prevLatitude = latitude;
								prevLongitude = longitude;
								lastTime = timeT;
							}
						}
					}
				}
			}			 
			
			// Round min/max altitude
			minAltitude = ((int)(minAltitude) / 50) * 50;
			maxAltitude = ((int)(maxAltitude + 49.9) / 50) * 50;
			
			// Keeps the grid to a few bands; for example, 100..200 gives a difference of 100 and
			// four bands of 25 m.
			int altDiff = (int)(maxAltitude - minAltitude);
			if (altDiff <= 50)
			{
				altitudeStep = 10;
			}
			else if (altDiff <= 100)
			{
				altitudeStep = 25;
			}
			else if (altDiff <= 200)
			{
				altitudeStep = 50;
			}
			else
			{
				// Round to nearest 100
				minAltitude = ((int)(minAltitude) / 100) * 100;
				maxAltitude = ((int)(maxAltitude + 99.9) / 100) * 100;
				altitudeStep = 100;
			}
			
			// Rounds up to the grid step draw uses; for example, 34 becomes 40 and 12.3 becomes
			// 15.
			if (maxSpeed > 30)
			{
				maxSpeed = ((int)(maxSpeed + 9.9) / 10) * 10;
			}
			else
			{
				maxSpeed = ((int)(maxSpeed + 4.9) / 5) * 5;				
			}

			
		} 
		catch (Exception e) 
		{
			// Any failure ends with false.
			e.getMessage();
			return false;
		}			

		return true;
	}
	
	@Override
	public final boolean onTouch(MotionEvent event)
	{
		// No action
		return false;
	}

	
	@Override
	public final void draw(Canvas canvas)
	{
		int textSize = profileView.glassSize(26);
		int labelBottom = profileView.glassSize(30);
		int w = profileView.getWidth();
		int h = profileView.getHeight();
		// r is the baseline y of the plot; the strip below it holds labels and leg numbers.
		int r = h - labelBottom;
		
		if (needsLoad)
		{
			// Must be done here when the canvas is available
			needsLoad = false;
			// Integer division before conversion to float; for example, 3,600,000 ms over 1080 px
			// gives 3333.
			msPerPixel = totalTime / w;
			// Reset background
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			bmp.eraseColor(Color.WHITE); 
			profileView.setImageBitmap(bmp);
			
			if (!loadProfile())
			{
				finish();
				return;
			}
		}
		
		// Paints are rebuilt on each draw.
		Paint distancePaint = new Paint();
		distancePaint.setStrokeWidth(2);
		distancePaint.setAntiAlias(true);
		distancePaint.setColor(0xffff9a2f);
		distancePaint.setTextSize(textSize);

		Paint avgSpeedPaint = new Paint();
		avgSpeedPaint.setStrokeWidth(2);
		avgSpeedPaint.setAntiAlias(true);
		avgSpeedPaint.setColor(0xff00b000);
		avgSpeedPaint.setTextSize(textSize);

		Paint speedPaint = new Paint();
		speedPaint.setStrokeWidth(2);
		speedPaint.setAntiAlias(true);
		speedPaint.setColor(0xffc0c000);
		speedPaint.setTextSize(textSize);

		Paint speedGridPaint = new Paint();
		speedGridPaint.setStrokeWidth(1);
		speedGridPaint.setAntiAlias(true);
		speedGridPaint.setColor(0xff008000);
		speedGridPaint.setTextSize(textSize);

		Paint altitudePaint = new Paint();
		altitudePaint.setStrokeWidth(2);
		altitudePaint.setAntiAlias(true);
		altitudePaint.setColor(0xff0080ff);
		altitudePaint.setTextSize(textSize);

		Paint altitudeGridPaint = new Paint();
		altitudeGridPaint.setStrokeWidth(1);
		altitudeGridPaint.setAntiAlias(true);
		altitudeGridPaint.setColor(0xff0060a0);
		altitudeGridPaint.setTextSize(textSize);

		// Line and number for dividing legs
		Paint legPaint = new Paint();
		legPaint.setStrokeWidth(1);
		legPaint.setColor(Color.GRAY);
		legPaint.setTextSize(textSize);
		
		// X-axis line
		Paint axisPaint = new Paint();
		axisPaint.setStrokeWidth(1);
		axisPaint.setColor(Color.BLACK);
		
		// Get maximum distance
		int maxDist = (int) totalDistance;
		// Rounds up to a whole 100 m; for example, 4321 becomes 4400.
		maxDist = (maxDist + 99) / 100 * 100;
		
		if (showSpeed || showAvgSpeed)
		{
			// Horizontal speed grid lines
			int numberOfSpeedGridLines = 0;
			// Uses the same thresholds as loadProfile's rounding, so maxSpeed splits into whole
			// bands; for example, 15 gives 3 bands and 2 lines.
			if (maxSpeed > 30)
			{
				// Draw line every 10 km/h
				numberOfSpeedGridLines = (int)(maxSpeed / 10);
			}
			else
			{
				// Draw line every 5 km/h
				numberOfSpeedGridLines = (int)(maxSpeed / 5);
				
			}
			for (int i = 1; i < numberOfSpeedGridLines; i++)
			{
				// Integer band height measured upward from r; the baseline and the top edge get no
				// line.
				int speedLine = h - labelBottom - ((h - labelBottom) / numberOfSpeedGridLines) * i;
				canvas.drawLine(0, speedLine, w, speedLine, speedGridPaint);
			}
		}
		
		// Horizontal altitude grid lines
		if (showAltitude)
		{
			// Draw altitude grid lines
			int numberOfGridLines = ((int)(maxAltitude - minAltitude)) / altitudeStep;
			for (int i = 1; i < numberOfGridLines; i++)
			{
				int altLine = h - labelBottom - ((h - labelBottom) / numberOfGridLines) * i;
				altLine += 2;
				canvas.drawLine(0, altLine, w, altLine, altitudeGridPaint);
			}	
		}
		
		int prevX = 0;
		int prevDistY = 0, prevAltY = 0, prevSpeedY = 0, prevAvgY = 0;
		// Start of the current average speed line
		int avgX = 0;
		double avgTime = 0;
		double avgDistance = 0;
		int pointIndex = 0;
		boolean firstPass = true;
		
		// Number of leg currently being drawn
		int leg = 1;			
		
		for (ProfilePoint p : profilePoints)
		{
			// Time maps to x through msPerPixel and then the view's current X scale and
			// translation, so curves follow zoom and pan. Vertical positions ignore the matrix.
			int x = (int) (p.time / msPerPixel * profileView.matrixValues[Matrix.MSCALE_X] + profileView.matrixValues[Matrix.MTRANS_X]);
			// Each curve is scaled onto 0..r with its maximum at the top.
			int distY = (int) (r  - (r * p.distance) / maxDist);
			int altY = (int) (r  - ((r * (p.altitude - minAltitude)) / (maxAltitude - minAltitude)));
			int speedY = (int) (r - (r * p.speed) / maxSpeed);
			// The first point only sets the previous coordinates.
			if (firstPass)
			{
				firstPass = false;
			}
			else
			{
				if (showDistance)
				{
					canvas.drawLine(prevX, prevDistY, x, distY, distancePaint);
				}
				if (showAltitude)
				{
					canvas.drawLine(prevX, prevAltY, x, altY, altitudePaint);
				}
				if (showSpeed)
				{
					canvas.drawLine(prevX, prevSpeedY, x, speedY, speedPaint);
				}
			}
			
			// Draw average speed if end of leg or end
			int avgY;
			// Average speed is a step line. At each leg change, and at the last point, it takes
			// distance and time since the last break in km/h. It then draws a riser at the
			// previous break and a flat run to x. The point that starts a new leg closes the
			// previous span.
			if (showAvgSpeed && (p.leg != leg || pointIndex + 1 == profilePoints.size()))
			{
				double controlDistance = p.distance - avgDistance;
				double controlAvgSpeed = controlDistance * 3600 / (p.time - avgTime);
				avgY = (int) (r - r * controlAvgSpeed / maxSpeed);
				
				canvas.drawLine(avgX, prevAvgY, avgX, avgY, avgSpeedPaint);
				canvas.drawLine(avgX, avgY, x, avgY, avgSpeedPaint);
				
				avgDistance = p.distance;
				avgTime = p.time;
				avgX = x;
			}
			else
			{
				avgY = prevAvgY;
			}

			// Divider at the first sample of a new leg, labelled with the number of the leg just
			// finished.
			if (p.leg != leg)
			{
				// New leg, draw dividing line and leg number
				canvas.drawLine(x, 0, x, h, legPaint);
				canvas.drawText(Integer.toString(leg), x + 4, h, legPaint);
				
				leg = p.leg;
			}
			
			pointIndex++;
			prevAltY = altY;
			prevSpeedY = speedY;
			prevAvgY = avgY;
			prevDistY = distY;
			prevX = x;
		}
	
		// Draw x-axis
		canvas.drawLine(0, r, w, r, axisPaint);
		
		// Labels go left to right, and each one shown moves the next along by a scaled 125 px.
		int sxi = 6;
		if (showAltitude)
		{
			// Altitude
			canvas.drawText(Integer.toString((int) (minAltitude)) + " m", sxi, r - 2, altitudePaint);
			canvas.drawText(Integer.toString((int) (maxAltitude)) + " m", sxi, labelBottom, altitudePaint);
			sxi += profileView.glassSize(125);
		}
		
		if (showSpeed || showAvgSpeed)
		{
			// Speed
			canvas.drawText(Integer.toString((int) (maxSpeed)) + " km/h", sxi, labelBottom, avgSpeedPaint);
			sxi += profileView.glassSize(125);
		}
		
		if (showDistance)
		{
			// Distance
			canvas.drawText(Integer.toString(maxDist) + " m", sxi, labelBottom, distancePaint);
			sxi += profileView.glassSize(125);
		}
	}


}
