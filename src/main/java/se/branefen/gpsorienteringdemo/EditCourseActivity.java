/*
 * Shows a course's points over a map bitmap and lets the user edit them with on-screen tool
 * buttons: add, move, delete, and a port-point tool that toggles a point's status or turns a gate.
 * onCreate loads the course, the map's calibration and the bitmap; when there is no map, draw
 * builds a blank canvas and fits the calibration to the span of the controls. The ZoomImageView
 * holds this activity as its MapLayer and calls draw and onTouch. onTouch changes tool,
 * selectedPoint, draggingBearing and editMode, and draw reads them on the next repaint. Saving
 * writes the course file, undo reloads it, and the options menu shows the GPS position or opens
 * the table, properties, race and result screens.
 */
package se.branefen.gpsorienteringdemo;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Implements MapLayer (draw, onTouch), LocationListener for the GPS overlay, and LoadCallback,
 * whose onLoaded is called back by the ResultCache created in onCreate.
 */
public class EditCourseActivity extends AppCompatActivity implements LoadCallback, LocationListener, MapLayer {
   
   /**
    * Course being edited. The order of its controls is the course order: index 0 is the start and
    * the last index is the finish, which updateControlLabels and draw both rely on.
    */
   GpxCourse course;
   /**
    * True after an unsaved change. While it is set, draw places the save and undo buttons, and
    * onOptionsItemSelected refuses every item except showing or hiding the position.
    */
   boolean editMode = false;
   /**
    * Set by selectPointAt when the hit was on a gate's direction handle rather than on the point
    * itself. The move and port-point tools then change gateAngle on drag instead of the position.
    */
   boolean draggingBearing = false;

   ZoomImageView mapView = null;
   /**
    * Stays null when there is no map. The first draw then replaces it with a blank bitmap the size
    * of the view.
    */
   private Bitmap mapBitmap = null;
   /**
    * When set, draw leaves the four tool button anchors null, so isInside rejects them and only
    * panning and zooming remain.
    */
   private boolean noMap = false;
   /**
    * Converts between latitude/longitude and bitmap pixel coordinates. decodeMapBitmap stores the
    * sample size used for the bitmap in it as the density.
    */
   MapCalibration calibration = new MapCalibration();
   
   String mapFilePath;
   
   /**
    * Compared with the reloaded course's map name in onActivityResult to detect that the
    * properties screen switched maps.
    */
   String mapName = "";
   String courseName;
   
   /**
    * Read from the default preferences under "username". Saving stores the course under it, and an
    * empty value blocks running the course and viewing results.
    */
   String userName = "";

   /**
    * Point hit by the last tap of the add, move, delete or port-point tool, or null. Draw hides
    * the add-tool midpoint squares while it is set.
    */
   Waypoint selectedPoint = null;
   
   private boolean hasResults = false;
   
   /**
    * Button width and height are taken once from the save button image, and isInside uses that
    * size for every button.
    */
   private boolean buttonSizesKnown = false;
   /**
    * Button anchors are top-left corners in screen pixels, set in draw; a null anchor means the
    * button is not shown and cannot be hit.
    */
   private PointF saveButtonPos;
   private PointF undoButtonPos;
   private Bitmap saveButtonBitmap = null;
   private Bitmap undoButtonBitmap = null;
   
   private PointF addButtonPos;
   private PointF moveButtonPos;
   private PointF deleteButtonPos; 
   private PointF portButtonPos;
   private Bitmap addButtonBitmap = null;
   private Bitmap moveButtonBitmap = null;
   private Bitmap deleteButtonBitmap = null;
   private Bitmap portButtonBitmap = null;
   /**
    * Both stay 0 until loadButtonBitmaps runs, and with a zero size isInside matches nothing.
    */
   private int buttonWidth = 0;
   private int buttonHeight = 0;
   
   /** Set to true when the current GPS position should be displayed. */
   boolean tracking = false;
   
   /**
    * 0 - drag and zoom tool
    * 1 - add control
    * 2 - move control
    * 3 - delete control
    * 5 - port point (toggles point status)
    */
   private int tool = 0; // start with zoom and drag tool selected
   
   /**
    * Last GPS fix. Draw shows it only while tracking is on and accuracy, in metres, is above 0.
    */
   boolean hasGpsFix = false;
   double latitude = 0;
   double longitude = 0;
   int accuracy = 0;  
   /**
    * Limits the GPS-disabled dialog to one showing per activity instance.
    */
   boolean gpsWarningShown = false;
   
   /**
    * Null until startGpsTracking succeeds; onDestroy removes updates only when it is set.
    */
   private LocationManager locationManager = null;
   private ScaleBar distanceMarker = null;
   private ResultCache resultChecker = null;
   
   /**
    * Handlers for the GPS-disabled dialog and for the delete confirmation that onTouch opens with
    * the delete tool.
    */
   private DialogInterface.OnClickListener gpsEnableListener = new LocationSettingsClickListener(this);
   private DialogInterface.OnClickListener deleteCancelListener = new CancelClickListener(this);
   private DialogInterface.OnClickListener deleteConfirmListener = new DeleteWaypointClickListener(this);
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      ActionBar ab = getSupportActionBar();
      ab.setDisplayShowHomeEnabled(true);
      ab.setDisplayUseLogoEnabled(true);
      ab.setDisplayShowTitleEnabled(true);

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      userName = prefs.getString("username", "");

      // The caller passes the course name under "coursename". It names the course file to load and
      // is the window title.
      Bundle b = getIntent().getExtras();
      courseName = b.getString("coursename");
           
      // Checked before anything reads external storage. Finishing with return leaves the map
      // fields unset.
      if (!GpxUtils.isStorageMounted()) {
         Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
         finish();  
         return;
      }
      
      course = new GpxCourse(courseName);
      course.load();            
            
      // Created before the map check, so every path that continues has a view to draw into, and
      // this activity is passed as the view's layer.
      mapView = new ZoomImageView(this, this);
      
      File root = Environment.getExternalStorageDirectory();                  
      File mapsdir = new File(root + "/gpsorienteering/maps");
      MapFileFilter mff = new MapFileFilter(course.getMapName());      
      // The map file lies in gpsorienteering/maps under external storage, under the name
      // MapFileFilter finds for the course's map name.
      File mapFile = new File(mapsdir.toString() + "/" + mff.findMapFile());
      mapName = course.getMapName();

      // Three cases: the course has no map, its map file is missing, or the map is loaded with its
      // calibration. The first two go on with noMap set and a null bitmap.
      if (course.getMapName().equals("")) {
    	  noMap = true;
    	  // Without a map, draw fits the calibration to the controls' latitude and longitude
    	  // extremes, so the course needs at least two controls to have an extent.
    	  if (course.getControlCount() < 2) {
    		  Toast.makeText(getApplicationContext(), getString(R.string.msg_course_no_map_at_least2cp) , Toast.LENGTH_LONG).show();
    		  finish();
    		  return;
    	  }
      } else if (!mapFile.exists()) {
         new AlertDialog.Builder(this)
            .setIcon(R.drawable.exclamation)
            .setTitle(getString(R.string.msg_map_missing))
            .setMessage(course.getMapName())
            .setNegativeButton(getString(R.string.ok), null)
            .show();
         // The editor stays open after the warning. The calibration stays empty, and draw builds
         // the blank canvas and loads the button images.
         noMap = true;                           
      }
      else {
         
         // Open calibration info.
         boolean ok = calibration.loadMap(course.getMapName() + ".xml");
            
         // A map without its calibration file or without a finished calibration cannot place the
         // controls, so the editor closes.
         if (!ok) {
        	   Toast.makeText(getApplicationContext(), getString(R.string.msg_calib_file_missing) , Toast.LENGTH_SHORT).show();
               finish();
               return;
         }
         
         if (!calibration.isCalibrated()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_map_not_calib) , Toast.LENGTH_SHORT).show();
            finish();
            return;   
         }
         
         mapFilePath = mapFile.toString();
         // The calibration is passed in so that the sample size chosen for the decode is recorded
         // in it.
         mapBitmap = decodeMapBitmap(mapFilePath, calibration);
         if (mapBitmap == null) {
             Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed) , Toast.LENGTH_SHORT).show();
             finish();    
             return;
         }
         // Button images must exist before the first draw, which reads their sizes and draws them.
         loadButtonBitmaps();
         mapView.setImageBitmap(mapBitmap);       
      }
      
      // transScale takes the density, which is the decode sample size when a map was loaded.
      // selectPointAt divides the gate handle distance by it.
      mapView.transScale = calibration.getDensity();
      this.setContentView(mapView);
        
      // The scale bar reads zoom and scale from the view and the calibration each time draw calls
      // update.
      distanceMarker = new ScaleBar(mapView, calibration);
      this.setTitle(courseName);

      
      resultChecker = new ResultCache(this, this);
      // hasResults is set here and again by onLoaded when the cache reports back, and it gates the
      // results menu item.
      hasResults = resultChecker.hasCourseId(course.getCourseId());
   }
   
   /**
    * Returns the decoded map, or null when BitmapFactory cannot read the file. Oversized or
    * out-of-memory decodes are retried with inSampleSize doubled each time. For example, a 20000
    * by 12000 image is too wide at sample size 1 and is accepted at 2 as 10000 by 6000, so a
    * density of 2 is recorded.
    */
   static Bitmap decodeMapBitmap(String mapFilePath, MapCalibration calibration) {
	   // Requests a garbage collection before the large allocation, which can free memory held by
	   // an earlier map bitmap.
	   System.gc();
	   BitmapFactory.Options options = new BitmapFactory.Options();
	   boolean bitmapLoaded = false;
	   Bitmap bitmap = null;
	   // A sample size of 1 is full resolution and matches the default of a new Options object, so
	   // the first pass needs no setting.
	   int sampleSize = 1;
       while (!bitmapLoaded) {
	       try {
	           bitmap = BitmapFactory.decodeFile(mapFilePath, options);
	           if (bitmap == null) {
	        	   // Not a readable image; the caller reports the failure.
	        	   break;
	           }
	           if (bitmap.getHeight() > 16000 || bitmap.getWidth() > 16000) {
	        	   // Too large, decode again with a higher sample size.
	        	   sampleSize *= 2;
	        	   options.inSampleSize = sampleSize;
	           }
	           else {
	        	   bitmapLoaded = true;
	           }
	       } catch (OutOfMemoryError e) {
	           sampleSize *= 2;
	           options.inSampleSize = sampleSize;
	       }
       }
       // Written even when the decode failed. onCreate and onActivityResult copy it into
       // mapView.transScale.
       calibration.setDensity(sampleSize);
       return bitmap;
   }
   
   /**
    * Takes a tap in bitmap pixels, already undone from the view's zoom and scroll, and selects the
    * nearest control within the search radius. A gate handle that is closer than any point wins
    * and sets draggingBearing.
    */
   private void selectPointAt(float bx, float by) {
       // Cleared first, so a tap that hits nothing leaves no selection.
       selectedPoint = null;
       // distance from the clicked point for which to search for points to select
       float pixelRadius = mapView.glassSize(60);
       // Turns the screen search radius into bitmap pixels. If glassSize(60) gives 120 screen
       // pixels at zoom 2, points up to 60 bitmap pixels away qualify.
       pixelRadius /= mapView.matrixValues[Matrix.MSCALE_X];
       // Starts far above any real search radius, so the first candidate inside pixelRadius is
       // always taken. Later ones must be strictly closer, so on a tie the earlier point stays.
       double minRadius = 10000;
       
       for (Enumeration<Waypoint> en = course.getControls().elements(); en.hasMoreElements();) {
           Waypoint cp = en.nextElement();
           PointF p = calibration.geoToPixel(cp.latitude, cp.longitude);
           float dx = bx - p.x;
           float dy = by - p.y;
           double distance = Math.sqrt(dx * dx + dy * dy);
           if (distance < minRadius && distance < pixelRadius) {
               selectedPoint = cp;
               // A direct hit on a point clears any handle flag left from an earlier tap.
               draggingBearing = false;
               minRadius = distance;
           }
           // A gate's direction handle sits at bearing gateAngle + 90, at 40 scaled distance
           // units divided by transScale. A hit on the handle sets draggingBearing, so a drag
           // rotates the gate instead of moving it.
           if (cp.isActive() && (tool == 2 || tool == 5)) {
    	       // For gates, with the move or port point tool selected, also
    	       // check if a click is on the direction indicator off the gate.
        	   float lengthOffBoard = (float) calibration.scaleDistance(40) / mapView.transScale; 
    		   // Uses sin for x and cos for y at gateAngle + 90, the same convention as the arc
    		   // ends drawn around a selected gate in drawControlLeg.
    		   double dirPointX = p.x + lengthOffBoard * Math.sin((cp.gateAngle + 90) * Math.PI / 180);
    		   double dirPointY = p.y + lengthOffBoard * Math.cos((cp.gateAngle + 90) * Math.PI / 180);
    		   dx = bx - (float) dirPointX;
    		   dy = by - (float) dirPointY;
    		   distance = Math.sqrt(dx * dx + dy * dy);
               if (distance < minRadius && distance < pixelRadius) {
                   selectedPoint = cp;
                   draggingBearing = true;
                   minRadius = distance;
               }
           }
       }
   }
   
   
   /**
    * Draws an outlined triangle with its vertices on a circle of the given radius, at rotation,
    * rotation + 120 degrees and rotation + 240 degrees, in radians. With fill set, an X of
    * half-width crossRadius marks the centre instead of a filled shape.
    */
   private static void drawTriangleMarker(Canvas canvas, Paint paint, boolean fill, float xc, float yc,
			float radius, double rotation, int crossRadius) {
	   // Offsets of 2π/3 and 4π/3 make the triangle equilateral. A rotation of -π/2 puts the first
	   // vertex straight above the centre, because canvas y grows downwards.
	   double rotation2 = rotation + 2 * Math.PI / 3;
	   double rotation3 = rotation + 4 * Math.PI / 3;
	   float x1 = (float) (xc + radius * Math.cos(rotation));
	   float y1 = (float) (yc + radius * Math.sin(rotation));
	   float x2 = (float) (xc + radius * Math.cos(rotation2));
	   float y2 = (float) (yc + radius * Math.sin(rotation2));
	   float x3 = (float) (xc + radius * Math.cos(rotation3));
	   float y3 = (float) (yc + radius * Math.sin(rotation3));
	   canvas.drawLine(x1, y1, x2, y2, paint);
	   canvas.drawLine(x2, y2, x3, y3, paint);
	   canvas.drawLine(x3, y3, x1, y1, paint);
	   if (fill) {
		   float minx = xc - crossRadius;
		   float maxx = xc + crossRadius;
		   float miny = yc - crossRadius;
		   float maxy = yc + crossRadius;
		   canvas.drawLine(minx,  miny, maxx, maxy, paint);
		   canvas.drawLine(minx,  maxy, maxx, miny, paint);
	   }
	}

   
   /**
    * Draws a gate at screen point px, py: a line of half-length legLength across gateAngle, plus
    * two ticks at its ends, each reaching legLength / 3 along gateAngle on both sides. A finish
    * gate gets a double line. A selected gate also gets an arc with arrow strokes showing port and
    * starboard.
    */
   private void drawControlLeg(Canvas canvas, float px, float py, float legLength, double gateAngle, boolean drawFinishPoint, boolean selected, Paint paint) {
	  // gateAngle is the gate direction in degrees. The gate line runs across it, at ±90
	  // degrees with half-length legLength.
	  float lineStartX = GeoMath.offsetX(px, gateAngle + 90, legLength);
	  float lineStartY = GeoMath.offsetY(py, gateAngle + 90, legLength);
	  
	  float lineEndX = GeoMath.offsetX(px, gateAngle - 90, legLength);
	  float lineEndY = GeoMath.offsetY(py, gateAngle - 90, legLength);
	  
	  float fwCircle1X = GeoMath.offsetX(lineStartX, gateAngle - 180, legLength / 3);
	  float fwCircle1Y = GeoMath.offsetY(lineStartY, gateAngle - 180, legLength / 3);
	  float fwCircle2X = GeoMath.offsetX(lineStartX, gateAngle, legLength / 3);
	  float fwCircle2Y = GeoMath.offsetY(lineStartY, gateAngle, legLength / 3);
	  float fwCircle3X = GeoMath.offsetX(lineEndX, gateAngle - 180, legLength / 3);
	  float fwCircle3Y = GeoMath.offsetY(lineEndY, gateAngle - 180, legLength / 3); 
	  float fwCircle4X = GeoMath.offsetX(lineEndX, gateAngle, legLength / 3);
	  float fwCircle4Y = GeoMath.offsetY(lineEndY, gateAngle, legLength / 3); 

	  
	  // draw gate baseline
	  if (drawFinishPoint) {
		  // The finish line is split into two parallel lines shifted legLength / 10 each way. With
		  // a legLength of 50 they lie 5 pixels on each side of the centre line.
		  float shiftLength = legLength / 10;
		  float lineStartXInner = GeoMath.offsetX(lineStartX, gateAngle, shiftLength);
		  float lineStartYInner = GeoMath.offsetY(lineStartY, gateAngle, shiftLength);
		  float lineEndXInner = GeoMath.offsetX(lineEndX, gateAngle, shiftLength);
		  float lineEndYInner = GeoMath.offsetY(lineEndY, gateAngle, shiftLength);
		  canvas.drawLine(lineStartXInner, lineStartYInner, lineEndXInner, lineEndYInner, paint);
		  float lineStartXOuter = GeoMath.offsetX(lineStartX, gateAngle - 180, shiftLength);
		  float lineStartYOuter = GeoMath.offsetY(lineStartY, gateAngle - 180, shiftLength);
		  float lineEndXOuter = GeoMath.offsetX(lineEndX, gateAngle - 180, shiftLength);
		  float lineEndYOuter = GeoMath.offsetY(lineEndY, gateAngle - 180, shiftLength);
		  canvas.drawLine(lineStartXOuter, lineStartYOuter, lineEndXOuter, lineEndYOuter, paint);
	  } else {
		  canvas.drawLine(lineStartX, lineStartY, lineEndX, lineEndY, paint);
	  }
	  // These two ticks cross the gate line at its two ends.
	  canvas.drawLine(fwCircle1X, fwCircle1Y, fwCircle2X, fwCircle2Y, paint);
	  canvas.drawLine(fwCircle3X, fwCircle3Y, fwCircle4X, fwCircle4Y, paint);
	  
	  if (selected) {
		  // The evaluation is left to right, so legLength * 3 / 2 is 1.5 times legLength. A
		  // legLength of 40 gives an arc of radius 60 and arrow strokes of 10.
		  float selectedCircleRadius = legLength * 3/2;
		  float dirLineLength = legLength / 4;
		  // show what's to port
		  if (selectedCircleRadius > mapView.glassSize(40)) {
			  RectF rect = new RectF(px - selectedCircleRadius, py - selectedCircleRadius, px + selectedCircleRadius, py + selectedCircleRadius);
			  // drawArc takes degrees clockwise from the positive x axis. A 60-degree sweep
			  // starting 30 degrees before -gateAngle centres the arc on -gateAngle.
			  float startAngle = (float)(- (double) 30 - gateAngle);
			  float sweepAngle = 2 * 30;
			  canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
			  // Both arc ends, at gateAngle - 30 and gateAngle + 30 (each plus 90), are placed
			  // with the same sin and cos convention. Each end gets two short strokes.
			  float selectedCircleLineStart1X = (float) (px + selectedCircleRadius * Math.sin(((gateAngle - 30) + 90) * Math.PI / 180));
			  float selectedCircleLineStart1Y = (float) (py + selectedCircleRadius * Math.cos(((gateAngle - 30) + 90) * Math.PI / 180));
			  float selectedCircleLineEnd1X = GeoMath.offsetX(selectedCircleLineStart1X, (gateAngle - 30) + 90 + 45, dirLineLength);
			  float selectedCircleLineEnd1Y = GeoMath.offsetY(selectedCircleLineStart1Y, (gateAngle - 30) + 90 + 45, dirLineLength);
			  canvas.drawLine(selectedCircleLineStart1X, selectedCircleLineStart1Y, selectedCircleLineEnd1X, selectedCircleLineEnd1Y, paint);
			  float selectedCircleLineEnd1bX = GeoMath.offsetX(selectedCircleLineStart1X, (gateAngle - 30) + 90 + 135, dirLineLength);
			  float selectedCircleLineEnd1bY = GeoMath.offsetY(selectedCircleLineStart1Y, (gateAngle - 30) + 90 + 135, dirLineLength);
			  canvas.drawLine(selectedCircleLineStart1X, selectedCircleLineStart1Y, selectedCircleLineEnd1bX, selectedCircleLineEnd1bY, paint);
			  // show what's to starboard  
			  float selectedCircleLineStart2X = (float) (px + selectedCircleRadius * Math.sin((gateAngle + 30 + 90) * Math.PI / 180));
			  float selectedCircleLineStart2Y = (float) (py + selectedCircleRadius * Math.cos((gateAngle + 30 + 90) * Math.PI / 180));
			  float selectedCircleLineEnd2X = GeoMath.offsetX(selectedCircleLineStart2X, (gateAngle - 30) + 90 + 10, dirLineLength);
			  float selectedCircleLineEnd2Y = GeoMath.offsetY(selectedCircleLineStart2Y, (gateAngle - 30) + 90 + 10, dirLineLength);
			  canvas.drawLine(selectedCircleLineStart2X, selectedCircleLineStart2Y, selectedCircleLineEnd2X, selectedCircleLineEnd2Y, paint);
			  float selectedCircleLineEnd2bX = GeoMath.offsetX(selectedCircleLineStart2X, (gateAngle - 30) - 80 + 90, dirLineLength);
			  float selectedCircleLineEnd2bY = GeoMath.offsetY(selectedCircleLineStart2Y, (gateAngle - 30) - 80 + 90, dirLineLength);
			  canvas.drawLine(selectedCircleLineStart2X, selectedCircleLineStart2Y, selectedCircleLineEnd2bX, selectedCircleLineEnd2bY, paint);
		  }
	  }
   }
  
   /**
    * Only reloads the button images. Draw decides from editMode whether the save and undo buttons
    * are placed.
    */
   private void setEditMode(boolean editMode) {
	   this.editMode = editMode;
	   loadButtonBitmaps();
   }

   // After a deletion: the deleted point is no longer selected, and the change can be saved.
   void updateSelectedControl() {
	   selectedPoint = null;
	   setEditMode(true);
   }
   
   /**
    * Tests whether a screen point lies in the button whose top-left corner is rectAnchor. The test
    * is half-open: with the anchor at (5, 5) and a width of 100, x from 5 to 104 hits. A null
    * anchor never hits.
    */
   private boolean isInside(PointF point, PointF rectAnchor) {
       if (rectAnchor == null)
          return false;
       float rx = rectAnchor.x;
       float ry = rectAnchor.y;
       return (point.x >= rx) && (point.x < rx + buttonWidth) 
               && (point.y >= ry) && (point.y < ry + buttonHeight);   
   }
   
   /**
    * Adds a point where the add tool touched down, in bitmap pixels. A tap within 10 pixels of a
    * leg's midpoint inserts a new point at that midpoint between the leg's two points. Any other
    * tap appends the point as the new finish. Either way the new point becomes selectedPoint, so
    * ACTION_MOVE can drag it.
    */
   private void addPointAt(float bx, float by) {
	   selectedPoint = null;
	   float prevX = 0;
	   float prevY = 0;

	   // See if target course leg is close and insert point in that
	   // case.
	   int pointNo = 0;
	   for (Enumeration<Waypoint> en = course.getControls().elements(); en.hasMoreElements();) {
		   Waypoint p = en.nextElement();
		   PointF pixelPoint = calibration.geoToPixel(p.latitude, p.longitude);
		   if (pointNo > 0) {
			   // Only the midpoint of each leg is tested, not the whole segment. For points at
			   // (0,0) and (100,0), a tap at (52,3) is about 3.6 pixels from (50,0) and inserts
			   // there at index 1.
			   float pointOnLineX = (pixelPoint.x + prevX) / 2;
			   float pointOnLineY = (pixelPoint.y + prevY) / 2;
			   float dx = bx - pointOnLineX;
			   float dy = by - pointOnLineY;
			   double distance = Math.sqrt(dx * dx + dy * dy);

			   // The threshold is in bitmap pixels, so the area that hits on screen grows with the
			   // zoom.
			   if (distance < 10) {
				   // insert point at this point
				   GeoPoint ep2 = calibration.pixelToGeo(new PointF(pointOnLineX, pointOnLineY));
				   selectedPoint = new Waypoint("", "", ep2.latitude, ep2.longitude);
				   course.getControls().insertElementAt(selectedPoint, pointNo);
				   // Inserting shifts positions, so every name and type is renumbered.
				   updateControlLabels();
				   return;
			   }
		   }
		   prevX = pixelPoint.x;
		   prevY = pixelPoint.y;
		   pointNo++;
	   }
	   // Reached only when no midpoint was close. The appended point becomes the finish, and the
	   // old finish becomes a numbered control when the labels are updated.
	   if (selectedPoint == null) {
		   GeoPoint ep2 = calibration.pixelToGeo(new PointF(bx, by));
		   selectedPoint = new Waypoint("", "", ep2.latitude, ep2.longitude);
		   course.getControls().add(selectedPoint);
		   updateControlLabels();
	   }
   }

   /**
    * Choosing the active tool again goes back to tool 0. Any selection is dropped and the button
    * images are reloaded, so only the new tool's button is drawn in colour.
    */
   private void setTool(int tool) {
	   selectedPoint = null;
      if (this.tool == tool) {

         // Clicking again on the currently selected button goes back to
         // the normal zoom and drag tool.
         this.tool = 0;
      }
      else {
         this.tool = tool;
      }
      loadButtonBitmaps();
   }
   
   /**
    * Opens the race screen for this course file and closes the editor. Without fine location
    * permission it asks for it with request code 1, and onRequestPermissionsResult calls this
    * again if permission is granted.
    */
   @TargetApi(23)
   private void startRace() {
	   if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
		   ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		   return;
	   }
	   
	   Intent intent = new Intent(EditCourseActivity.this, RaceActivity.class);
       Bundle bundle = new Bundle();

       bundle.putString("coursefile", courseName + ".gpx");
       intent.putExtras(bundle);
       startActivityForResult(intent, 4);
       finish();
   }
   
   /**
    * Asks for GPS updates at a minimum time and distance of 0 and sets tracking, which draw and
    * onPrepareOptionsMenu read. The permission request uses code 2 so that the grant resumes here.
    */
   @TargetApi(23)
   private void startGpsTracking() {
	 if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	 	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
		return;
	 }
     locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
     locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);   // Update as often as possible
     tracking = true;
  }

   /**
    * A cancelled request delivers an empty grantResults and is treated like a denial; denials only
    * return.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startRace();
            }
            return;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startGpsTracking();
            }
            return;
         }
      }
   }
			
				
   /**
    * Names the points by position: Start, then 1, 2 and so on, then Finish, and sets a matching
    * type. Four points become Start, 1, 2, Finish. A single point is both first and last, and the
    * first branch makes it Start.
    */
   final void updateControlLabels() {
       int pointNo = 0;
       for (Enumeration<Waypoint> en = course.getControls().elements(); en.hasMoreElements();) {
          Waypoint p = en.nextElement();
          String wpType;
          if (pointNo == 0) {
              p.name = this.getString(R.string.start);
              wpType = "StartPoint";
          } else if (pointNo == course.getControlCount() - 1) {
              p.name = this.getString(R.string.finish);
              wpType = "FinishPoint";
          } else {
              p.name = Integer.toString(pointNo);
              wpType = "Control";
          }
          p.type = wpType; // TODO: Does type belong rather to the course definition? 
          pointNo++;
       }
   }
   
   /**
    * Decodes every button image again on each call. All tool buttons are grey, and the button of
    * the active tool is replaced by its coloured image; tool 0 colours none.
    */
   private void loadButtonBitmaps() {

		saveButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.save_button);
		undoButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.undo_button);

		// Sizes come from the save image on the first call only, so all buttons are taken to be
		// the same size.
		if (!buttonSizesKnown) {
			buttonWidth = saveButtonBitmap.getWidth();
			buttonHeight = saveButtonBitmap.getHeight();
			buttonSizesKnown = true;
		}

		addButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.add_grey_button);
		moveButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.move_grey_button);
		portButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.port_point_grey_button);
		deleteButtonBitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.delete_grey_button);
		
		switch (tool) {
		case 0:
			// No color button
			break;
		case 1:
			addButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.add_button);
			break;
		case 2:
			moveButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.move_button);
			break;
		case 3:
			deleteButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete_button);
			break;
		case 5:
			portButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.port_point_button);
			break;
		}
	}
		
      
   /**
    * Handles returns from other screens. Code 32 is the properties screen started from the menu,
    * and code 49 re-reads the results cache. Other codes are ignored.
    */
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        if (requestCode == 32) {
        	if (resultCode == RESULT_OK) {
        		
        		// Update course.
        		setResult(219);
                // The course is reloaded from its file, since the properties screen may have
                // changed it, including its map.
                course = new GpxCourse(courseName);            
                course.load();
                
                if (!mapName.equals(course.getMapName())) {
                	// Reset map zoom and scroll settings if map has been changed. 
            	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mapView.context);
            	    SharedPreferences.Editor editor = settings.edit();
            	    editor.putBoolean("matrixvalid", false);
            	    editor.commit();
        			
        			mapName = course.getMapName();
        			// The old bitmap and calibration belonged to the previous map. A null bitmap
        			// makes draw build a blank canvas if no new map is loaded, and the scale bar
        			// is rebuilt around the new calibration.
        			mapBitmap = null;
                	calibration = new MapCalibration();
                	distanceMarker = new ScaleBar(mapView, calibration);
                	
                	if (course.getMapName().equals("")) {
                		noMap = true;
                	} else {
                		// A map without a calibration cannot place the controls, as in onCreate.
                		if (!calibration.loadMap(course.getMapName() + ".xml") || !calibration.isCalibrated()) {
                			Toast.makeText(getApplicationContext(), getString(R.string.msg_map_not_calib) , Toast.LENGTH_SHORT).show();
                			finish();
                			return;
                		}
                	
                		File root = Environment.getExternalStorageDirectory();                  
                		File mapsdir = new File(root + "/gpsorienteering/maps");
                		MapFileFilter mff = new MapFileFilter(course.getMapName());
                		mapFilePath = new File(mapsdir.toString() + "/" + mff.findMapFile()).toString();
                		mapBitmap = decodeMapBitmap(mapFilePath, calibration);
                		if (mapBitmap == null) {
                			Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed) , Toast.LENGTH_SHORT).show();
                			finish();    
                			return;
                		}
                		mapView.setImageBitmap(mapBitmap);
                		// The new sample size is passed on, as in onCreate, for the gate handle
                		// hit tests.
                		mapView.transScale = calibration.getDensity();
                		noMap = false;
                	}
                }
                // Button images are reloaded and the view is redrawn with the reloaded course and
                // map.
                loadButtonBitmaps();
                mapView.invalidate();
        	}
        }
        else if (requestCode == 49) {
			// The cache is rebuilt and the results flag checked again, since results for this
			// course may have been added or removed.
			resultChecker = new ResultCache(this, this);
			hasResults = resultChecker.hasCourseId(course.getCourseId());
		}
    }
   
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
        if (mapView != null) {
           // The view's zoom and scroll are stored, so they are kept across the configuration
           // change.
           mapView.saveMatrix();
        }
    } 
   
   @Override
   public void onDestroy() {
      super.onDestroy();
      // The map bitmap is recycled here, and location updates are stopped if tracking was ever
      // started.
      if (mapBitmap != null) {
          mapBitmap.recycle();
       }
      if (locationManager != null) {
         locationManager.removeUpdates(this);
      } 
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      // Items 4 and 5 sit alone in groups 2 and 3, so onPrepareOptionsMenu can show exactly one of
      // show position and hide position.
      menu.add(0, 1, 0, R.string.properties);
      menu.add(0, 3, 0, R.string.show_table);
      menu.add(2, 4, 0, R.string.show_position);
      menu.add(3, 5, 0, R.string.hide_position);
      menu.add(0, 12, 0, R.string.run_course);
      menu.add(0, 13, 0, R.string.result_per_course);
      return true;
   }
   
   @Override
   public void onProviderEnabled(String provider) {
      // With accuracy 0, draw hides the position until the next fix sets it again.
      accuracy = 0;
   }
   
   @Override
   public void onProviderDisabled(String provider) {
      // Give warning that GPS is not enabled (but potentially available).
      if (!gpsWarningShown) {
         new AlertDialog.Builder(this)
            .setMessage(getString(R.string.msg_enable_gps_must))
            .setPositiveButton(getString(R.string.msg_enable_gps), gpsEnableListener)
            .show();
         gpsWarningShown = true;
      }
      hasGpsFix = false;
   }
 
   @Override
   public void onLocationChanged(Location location) {
      
      // Each fix stores the position and accuracy in whole metres and repaints, so the marker
      // follows the device.
      hasGpsFix = true;
      latitude = location.getLatitude();
      longitude = location.getLongitude();
      accuracy = (int) location.getAccuracy();
      mapView.invalidate();      
   }
   
   /**
    * The order of the checks matters. Showing and hiding the position always work. Any other item
    * is refused while there are unsaved edits. The table and properties work without a user name,
    * but running the course and viewing results need one.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == 4) {
         startGpsTracking();
         return true;
      }
      if (item.getItemId() == 5) {
         // Stops updates and the overlay, and repaints so the position marker disappears.
         locationManager.removeUpdates(this);
         tracking = false;
         mapView.invalidate();
         return true;
      }
      if (editMode) {
         Toast.makeText(getApplicationContext(), getString(R.string.msg_leave_edit_mode), Toast.LENGTH_SHORT).show();
         return true;         
      }
      if (item.getItemId() == 3) {
          Intent i = new Intent(this, CourseTableActivity.class);
          Bundle b = new Bundle();
          b.putString("coursename", courseName);
          i.putExtras(b);
          startActivityForResult(i, 13);
          return true;
       }
       
      if (item.getItemId() == 1) {
          Intent i = new Intent(this, CoursePropertiesActivity.class);
          Bundle b = new Bundle();
          b.putString("coursename", courseName);
          i.putExtras(b);
          startActivityForResult(i, 32);
          return true;
       }

      if (userName.equals("")) {
          Toast.makeText(getApplicationContext(), getString(R.string.name_set), Toast.LENGTH_LONG).show();
          return true;
      }    
       
      switch (item.getItemId()) {
      case 12:
    	  
         File root = Environment.getExternalStorageDirectory();   
         File resultgpxdir = new File(root + "/gpsorienteering/result");

         // Counts result files ending in gpx through the filter. At 5 or more, running is refused
         // with a dialog.
         if (resultgpxdir.list(new EditCourseFileFilter(this, "gpx")).length >= 5) {
            new AlertDialog.Builder(this)
               .setTitle("Demo Version")
               .setMessage(getString(R.string.disabled_unlimited_results))
               .setNeutralButton("OK", null)
               .show();
         }
         else {
        	 // A race needs a start and a finish, so at least two controls.
        	 if (course.getControlCount() < 2) {
        		 Toast.makeText(getApplicationContext(), R.string.run_course_requires_2cp , Toast.LENGTH_SHORT).show();
        	 }
        	 else {
        		 startRace();
        	 }
         }
         return true;
         
      case 13:
         // hasResults comes from the results cache, set in onCreate and refreshed by onLoaded and
         // request code 49.
         if (hasResults) {
            Intent i = new Intent(this, ResultForOneCourseTableActivity.class);
            Bundle b = new Bundle();
            b.putString("coursename", courseName);
            b.putString("courseid", course.getCourseId());
            i.putExtras(b);
            startActivityForResult(i, 23);
            // The editor closes after opening the results table.
            finish();
            
         } else {
             Toast.makeText(getApplicationContext(),R.string.no_results_for_course , Toast.LENGTH_SHORT).show();
         }
         return true;
      }

      return super.onOptionsItemSelected(item);
   }
   
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (menu == null) {
         return true;
      }
      
      super.onPrepareOptionsMenu(menu);
      
      // Shows the hide item while tracking and the show item otherwise.
      if (tracking) {
         menu.setGroupVisible(2, false);
         menu.setGroupVisible(3, true);
      } else {
         menu.setGroupVisible(2, true);
         menu.setGroupVisible(3, false);
      }
      
      return true;
   }
   
   // --- MapLayer implementation ---
   
   @Override
   public void draw(Canvas canvas) {
	     
	   // With no map, the first draw makes a bitmap the size of the view and fits the calibration
	   // to the controls' latitude and longitude extremes. The controls then fill the canvas, and
	   // the button images are loaded here.
	   if (mapBitmap == null) {
		   
		   mapBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Config.ARGB_8888);
		   mapBitmap.eraseColor(0xFFF0F0F0); // Erase with map background color.
		   
		   CalibrationFitter cf = new CalibrationFitter();
		   cf.fitCalibrationToBitmap(calibration, mapBitmap, course.getMaxLatitude(), course.getMinLongitude(), course.getMinLatitude(), course.getMaxLongitude());
		   loadButtonBitmaps();
		   mapView.setImageBitmap(mapBitmap);
	   }
	   
      Paint paint = new Paint();
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(mapView.glassSize(4));
      paint.setAntiAlias(true);

      paint.setColor(0xffff00ff);
      
      Paint controlLegpaint = new Paint(); // paint for course legs
      controlLegpaint.setStyle(Paint.Style.STROKE);
      controlLegpaint.setStrokeWidth(mapView.glassSize(4));
      controlLegpaint.setAntiAlias(true);
      controlLegpaint.setColor(0xffff00ff);
      
      // Minimum marker sizes on screen. Markers grow above them once the true-scale size is
      // larger.
      float radius = mapView.glassSize(15);
      int crossRadius = mapView.glassSize(8);
      
      boolean drawCircleAsCross = false;
      float cpRadius;
      
      // Use the true-scale control radius when it is larger than the minimum screen radius.
      if (calibration.scaleDistance(15) * mapView.matrixValues[Matrix.MSCALE_X] > radius) 
      {
    	  cpRadius = (int) (calibration.scaleDistance(15) * mapView.matrixValues[Matrix.MSCALE_X]);
    	  drawCircleAsCross = true;
      } else {
    	  cpRadius = radius;
      }
      
      // Size of gates, scaled in the same way from 25 m.
      int gpsRadius = (int) radius;
      // Gate half-length, chosen the same way from 25 m.
      if (calibration.scaleDistance(25) * mapView.matrixValues[Matrix.MSCALE_X] > radius) 
      {
    	  gpsRadius = (int) (calibration.scaleDistance(25) * mapView.matrixValues[Matrix.MSCALE_X]);
      }
      
      // Label size grows with the control radius but is at least 35 before glassSize scaling.
      float textSize = Math.max(35F, cpRadius);
      paint.setTextSize(mapView.glassSize((int) textSize));       
        
      // The previous point's screen position and waypoint carry over between iterations. The start
      // is drawn when the second point is reached, since its triangle and default gate direction
      // depend on the leg to that point.
      float prevx = 0;
      float prevy = 0;
      Waypoint prevc = null;
      
      int pointNumber = 0;
      for (Enumeration<Waypoint> en = course.getControls().elements(); en.hasMoreElements();) {
    	  Waypoint controlPoint = en.nextElement();
    	  
    	  boolean isGate = controlPoint.isActive();
    	  boolean isFinish = pointNumber == course.getControlCount() - 1 ? true : false;
    	  
          PointF p = calibration.geoToPixel(controlPoint.latitude, controlPoint.longitude);
          // From bitmap pixels to screen pixels: the value times the view scale plus the view
          // translation.
          float x = p.x * mapView.matrixValues[Matrix.MSCALE_X] + mapView.matrixValues[Matrix.MTRANS_X];
          float y = p.y * mapView.matrixValues[Matrix.MSCALE_Y] + mapView.matrixValues[Matrix.MTRANS_Y];
          
          paint.setStyle(Paint.Style.STROKE);
          // A course with only one control is drawn as a lone start marker or gate with no leg or
          // label. An unset gate angle defaults to 90 and is written back into the waypoint.
          if (course.getControlCount() == 1) {
        	  if (!isGate) 
        	  	drawTriangleMarker(canvas, paint, drawCircleAsCross, x, y, cpRadius, -Math.PI/2, crossRadius); 
        	  else {
        		  // Draw the gate as a line crossing the course.
        		  if (controlPoint.gateAngle == 1000) {
	        		  // Default direction of 90 degrees if not specified.
	        		  controlPoint.gateAngle = 90;
        		  }

    			   drawControlLeg(canvas, x, y, gpsRadius, controlPoint.gateAngle, false, tool == 2 || tool == 5, controlLegpaint);

      		   }
          } else {
	          // At the second control, draw the start point: a triangle, or a gate with an S label.
	          if (pointNumber == 1) {
	        	  if (!prevc.isActive()) {
	        		  // atan2 of the screen vector gives the leg direction in radians, so one
	        		  // triangle vertex points at the second control.
	        		  double startCpBearing = Math.atan2(y-prevy, x-prevx);
	        		  drawTriangleMarker(canvas, paint, drawCircleAsCross, prevx, prevy, cpRadius, startCpBearing, crossRadius);
	        	  } else {
	        		  double startLineDirection; 
	        		  // Same unset value of 1000 as for other gates. The start gate's direction
	        		  // comes from the leg to the second control and is stored back into the
	        		  // waypoint, and drawn as stored.
	        		  if (prevc.gateAngle == 1000) {
	        			  startLineDirection = GeoMath.bearingDegrees(prevy - y, x - prevx);
	        		      prevc.gateAngle = GeoMath.normalizeAngle(startLineDirection + 90);
	        		  }
	        		  startLineDirection = prevc.gateAngle;
	        		  drawControlLeg(canvas, prevx, prevy, gpsRadius, startLineDirection, false, tool == 2 || tool == 5, controlLegpaint);
	        	     paint.setStyle(Paint.Style.FILL);
	        		 canvas.drawText("S", prevx - mapView.glassSize(20), prevy - gpsRadius - mapView.glassSize(15), paint);
	        	  }
	          }
	          
	          // Skips index 0, whose marker was drawn through prevc when the loop reached index 1.
	          if (pointNumber > 0) {
		          if (!isGate) {
		        	  /* Draw non-gate circle */
		        	  paint.setStyle(Paint.Style.STROKE);
	        		  canvas.drawCircle(x, y, (int) cpRadius, paint); 
		        	  
	        		  if (drawCircleAsCross) {
	        			  float minx = x - crossRadius;
	        			  float maxx = x + crossRadius;
	        			  float miny = y - crossRadius;
	        			  float maxy = y + crossRadius;
	        			  canvas.drawLine(minx,  miny, maxx, maxy, paint);
	        			  canvas.drawLine(minx,  maxy, maxx, miny, paint);
	        		  }
	
	        		  // The finish gets a second circle at 0.7 of the radius; a radius of 30 gives
	        		  // 21.
	        		  if (isFinish) {
	        			  // Draw inner circle for finish point.
	        			  canvas.drawCircle(x, y, (int) (cpRadius * 0.7), paint); 
	        		  }
		          } else {
		        	  // Draw gate leg
		        	  double gateDirection = controlPoint.gateAngle;
		        	  // A direction of 1000 means unset. It is derived from the incoming leg and
		        	  // written back into the waypoint, so drawing changes the course data that a
		        	  // later save stores. The gate is drawn as stored.
		        	  if (gateDirection == 1000) {
		        		  // Not specified: derive it from the direction of the course leg.
		        		  gateDirection = GeoMath.bearingDegrees(prevy - y, x - prevx);
		        		  controlPoint.gateAngle = GeoMath.normalizeAngle(gateDirection + 90);
		        		  gateDirection = controlPoint.gateAngle;
		        	  }
		        	  drawControlLeg(canvas, x, y, gpsRadius, gateDirection, isFinish, tool == 2 || tool == 5, controlLegpaint);
		          }
	
		          // The finish has no label. Other points show their name, plus " - " and the
		          // control code when one is set, for example "3 - 45".
		          if (!isFinish) {
		        	  paint.setStyle(Paint.Style.FILL);
		        	  String label;
		        	  
		        	  if (controlPoint.controlCode.equals("")) {
		        		  label = controlPoint.name;
		        	  } else {
		        		  label = controlPoint.name + " - " + controlPoint.controlCode;
		        	  }
		        	  
		        	  // For race type 2 the label also shows the point's value followed by
		        	  // "p".
		        	  if (this.course.getRaceType() == 2) {
			      		  label += " (" + Integer.toString(controlPoint.value) + "p)";
		        	  }
		        	  
		        	  // The label sits above the marker by its radius plus glassSize(15), so it
		        	  // clears a gate as well as a circle.
		        	  float labelDistance = isGate ? gpsRadius : cpRadius;
		        	  canvas.drawText(label, x - mapView.glassSize(20), y - labelDistance - mapView.glassSize(15), paint);
		          }
		          
		          // Legs are drawn for race type 0, or whenever the add tool is active so that
		          // legs and their insert squares are visible. Each leg is shortened so that it
		          // does not cross the circles.
		          if (this.course.getRaceType() == 0 || tool == 1) { // Standard Course
			          // Shorten connection lines with control point radius so the course line do not disturb the control point circle.
			          float edx = x - prevx; // ...vector...
			          float edy = y - prevy;
			          float d = (float) Math.sqrt(edx * edx + edy * edy);// ...and its length.
			          // If the points are no further apart than one control radius, there is no
			          // room for a line.
			          if (d > cpRadius) {
			        	  float ps; 
			        	  float pex;
			        	  float pey;
			        	  if (!isGate) {
		        		      // If endpoint is not a gate, shorten both end and beginning of line
			        	      ps = cpRadius / d;
				        	  pey = (1 - ps) * y + ps * prevy;
			        		  pex = (1 - ps) * x + ps * prevx;
		        		  } else {
			        		  // For gates - shorten start of line only
			        		  pex = (float) x;
			        		  pey = (float) y;
			        	  }
		        		  // The start of the line is pulled forward the same way unless the
		        		  // previous point is a gate. prevx and prevy are changed here but reset
		        		  // at the end of the loop.
		        		  if (!prevc.isActive()) {
			        		  ps = cpRadius / d;
			        		  prevx = ps * x + (1 - ps) * prevx;
			        		  prevy = ps * y + (1 - ps) * prevy;
		        		  }
				          canvas.drawLine((float) prevx, (float) prevy, (float) pex, (float) pey, paint);
				          // While the add tool waits for a tap, a square marks the middle of each
				          // drawn leg.
				          if (tool == 1 && selectedPoint == null) {
				        	  paint.setStyle(Paint.Style.STROKE);
				        	  float cx = (float) (prevx + pex) / 2;
				        	  float cy = (float) (prevy + pey) / 2;
				        	  float xofs = mapView.glassSize(10);
				        	  canvas.drawRect(cx-xofs, cy-xofs, cx+xofs, cy+xofs, paint);
				          }
			          }
		          }
	          }
          }
          prevc = controlPoint;
          prevx = x;
          prevy = y;
          pointNumber++;
      }      
      
      // The position is drawn only while tracking, after a fix and with a positive accuracy. The
      // translucent circle shows the accuracy in metres scaled to screen pixels, and a small solid
      // dot marks the centre.
      if (tracking && hasGpsFix && accuracy > 0) {
         PointF p = calibration.geoToPixel(latitude, longitude);
         int x = (int) (p.x * mapView.matrixValues[Matrix.MSCALE_X] + mapView.matrixValues[Matrix.MTRANS_X]);
         int y = (int) (p.y * mapView.matrixValues[Matrix.MSCALE_Y] + mapView.matrixValues[Matrix.MTRANS_Y]);         
         paint.setStyle(Paint.Style.FILL);
         int pixelAccuracy = (int) (calibration.scaleDistance(accuracy) * mapView.matrixValues[Matrix.MSCALE_X]);
		 paint.setColor(0x600040C0);
         canvas.drawCircle(x, y, pixelAccuracy, paint);
         paint.setColor(0xff0000ff);
         canvas.drawCircle(x, y, mapView.glassSize(8), paint);
         paint.setTextSize(mapView.glassSize(25));
      }
      
      if (!noMap) {
	      // The tool buttons are stacked in the top-left corner with 10-pixel gaps. With a height
	      // of 80 they start at y = 5, 95, 185 and 275.
	      addButtonPos = new PointF(5, 5);
          moveButtonPos = new PointF(5, 5 + 10 + buttonHeight);
          portButtonPos = new PointF(5, 5 + 2*(10 + buttonHeight));
          deleteButtonPos = new PointF(5, 5 + 3*(10 + buttonHeight));
      }
      
      if (editMode) { 
         // Save and undo are stacked at the right edge while editing. Otherwise their anchors are
         // nulled, so isInside cannot match them.
         saveButtonPos = new PointF(mapView.getWidth() - buttonWidth - 5, 5);
         undoButtonPos = new PointF(mapView.getWidth() - buttonWidth - 5, 5 + 10 + buttonHeight);
      } else {
         saveButtonPos = null;
         undoButtonPos = null;
      }
      
      if (!noMap) {
	      canvas.drawBitmap(addButtonBitmap, addButtonPos.x, addButtonPos.y, null);      
	      canvas.drawBitmap(moveButtonBitmap, moveButtonPos.x, moveButtonPos.y, null);      
	      canvas.drawBitmap(portButtonBitmap, portButtonPos.x, portButtonPos.y, null);      
	      canvas.drawBitmap(deleteButtonBitmap, deleteButtonPos.x, deleteButtonPos.y, null);      
      }
      
      if (saveButtonPos != null)
         canvas.drawBitmap(saveButtonBitmap, saveButtonPos.x, saveButtonPos.y, null);      
      if (undoButtonPos != null)
         canvas.drawBitmap(undoButtonBitmap, undoButtonPos.x, undoButtonPos.y, null);  
      
      // Draw distance scale bar.
      if (distanceMarker != null) {
         distanceMarker.update();
         
         // Draw semi-transparent "glass" area for scale bar.
         paint.setStyle(Paint.Style.FILL);
         paint.setColor(0xA0ffffff);
         canvas.drawRoundRect(new RectF(distanceMarker.getBarLeft() - mapView.glassSize(10), distanceMarker.getBarY() - mapView.glassSize(30), distanceMarker.getBarRight() + mapView.glassSize(10), distanceMarker.getBarY() + mapView.glassSize(45)), mapView.glassSize(10), mapView.glassSize(10), paint);
         
         // Draw scale bar with end markers.
         paint.setColor(0xff000000);
         paint.setStrokeWidth(mapView.glassSize(4));
         canvas.drawLine(distanceMarker.getBarLeft(), distanceMarker.getBarY() - mapView.glassSize(20), distanceMarker.getBarLeft(), distanceMarker.getBarY() + mapView.glassSize(20), paint);
         canvas.drawLine(distanceMarker.getBarRight(), distanceMarker.getBarY() - mapView.glassSize(20), distanceMarker.getBarRight(), distanceMarker.getBarY() + mapView.glassSize(20), paint);
         canvas.drawLine(distanceMarker.getBarLeft(), distanceMarker.getBarY(), distanceMarker.getBarRight(), distanceMarker.getBarY(), paint);
         
         // Draw scale text.
         paint.setStrokeWidth(mapView.glassSize(2));
         paint.setStyle(Paint.Style.FILL);
         paint.setTextSize(mapView.glassSize(35));
         String s = Integer.toString(distanceMarker.getBarMeters()) + " m";
         // The label is right-aligned by an estimate of 20 glass units per character.
         canvas.drawText(s, distanceMarker.getBarRight() - mapView.glassSize(s.length() * 20), distanceMarker.getBarY() + mapView.glassSize(35), paint);
      }
      
      // The title shows the course name and the course's total distance in metres, refreshed on
      // every repaint.
      this.setTitle(courseName + " - " + Integer.toString(course.getTotalDistance()) + " m.");
   }

   /**
    * Returns true when a button or the active tool used the event; false leaves it to the view's
    * panning and zooming. Tool taps are turned into bitmap pixels as (screen - translation) /
    * scale. At scale 2 and translation -100, screen x 300 becomes bitmap x 200.
    */
   @Override
   public boolean onTouch(MotionEvent event) {
      
	   boolean blockDefaultDragZoomAction = false;
	   
	   float px = mapView.matrixValues[Matrix.MTRANS_X];
       float py = mapView.matrixValues[Matrix.MTRANS_Y];
       
       PointF screenPoint = new PointF(event.getX(), event.getY());
       
       // Buttons are tested only on ACTION_DOWN, so moving or lifting over a button does nothing.
       switch (event.getAction() & MotionEvent.ACTION_MASK) {
       case MotionEvent.ACTION_DOWN:
          if (isInside(screenPoint, addButtonPos)) {
             setTool(1);
             blockDefaultDragZoomAction = true;
          }
          else if (isInside(screenPoint, moveButtonPos)) {
             setTool(2);
             blockDefaultDragZoomAction = true;
          }
          else if (isInside(screenPoint, portButtonPos)) {
              setTool(5);
              blockDefaultDragZoomAction = true;
           }
          else if (isInside(screenPoint, deleteButtonPos)) {
              setTool(3);
              blockDefaultDragZoomAction = true;
           }
          else if (isInside(screenPoint, saveButtonPos)) {
             // Save writes the course under the current user name and leaves edit mode. A course that
             // cannot be written stays in edit mode.
             try {
                course.save(userName);
             } catch (IOException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_save_failed), Toast.LENGTH_SHORT).show();
                // On a failed write, the tool and edit mode are left as they were, so the changes
                // can still be saved or undone.
                return true;
             }
             setTool(0);
             setEditMode(false);
             setResult(219);
             blockDefaultDragZoomAction = true;
          }
          else if (isInside(screenPoint, undoButtonPos)) {
              // Undo reloads the course from its file, dropping every change since the last save.
              course.load();
              setTool(0);
              setEditMode(false);
              blockDefaultDragZoomAction = true;
           }
       } 
       
       if (!blockDefaultDragZoomAction) {
          // Execute current tool - if no button click has been made in the active area.     
	       switch (tool) {
	
	       case 0:                  
	          // No tool selected - allow panning and zoom 
	          break;
	          
	       case 1:
		       float bxAddTool = (event.getX() - px) / mapView.matrixValues[Matrix.MSCALE_X];
		       float byAddTool = (event.getY() - py) / mapView.matrixValues[Matrix.MSCALE_Y];
		       // Computed for every event of the add tool; only ACTION_MOVE uses it, to drag the
		       // new point.
		       GeoPoint currentEp = calibration.pixelToGeo(new PointF(bxAddTool, byAddTool)); // ...and its position in coordinates.

	          switch (event.getAction() & MotionEvent.ACTION_MASK) {
	          case MotionEvent.ACTION_DOWN:
	             // At 5 or more controls nothing is added. The break leaves the event unconsumed,
	             // so it pans or zooms the map.
	             if (course.getControlCount() >= 5) {
	                Toast.makeText(getApplicationContext(), getString(R.string.disabled_full_course) , Toast.LENGTH_SHORT).show();
	                break;
	             }
	             // Down adds and selects a point, move drags it, and up enters edit mode and
	             // returns to tool 0, so each use of the add tool places one point.
	             addPointAt(bxAddTool, byAddTool);
		       return true;
				
	          case MotionEvent.ACTION_MOVE:
	             if (selectedPoint != null) {
	            	 selectedPoint.latitude = currentEp.latitude;
	            	 selectedPoint.longitude = currentEp.longitude;
	            	 return true;
	             }
	             break;
	          
	          case MotionEvent.ACTION_UP:
	             if (selectedPoint != null) {
	                setEditMode(true);
	                setTool(0);
	            	 return true;
	             }
	          }
	          break;
	          
	       case 2: 
	          // Move control point
	    	   bxAddTool = (event.getX() - px) / mapView.matrixValues[Matrix.MSCALE_X];
		       byAddTool = (event.getY() - py) / mapView.matrixValues[Matrix.MSCALE_Y];
			        
	          switch (event.getAction() & MotionEvent.ACTION_MASK) {
	          case MotionEvent.ACTION_DOWN:
	             // A hit returns true so the drag moves the point rather than the map; a miss lets
	             // the map pan.
	             selectPointAt(bxAddTool, byAddTool);
	             if (selectedPoint != null)
	                return true;
	             break;
	          case MotionEvent.ACTION_MOVE:
	             if (selectedPoint != null) {
	            	 
	            	 if (draggingBearing) {
	            		 PointF cpPixel = calibration.geoToPixel(selectedPoint.latitude, selectedPoint.longitude);
	            		 // The bearing from the gate to the finger. Screen y grows downwards, so
	            		 // the vertical term is negated: a finger straight above the gate gives a
	            		 // positive first argument.
	            		 selectedPoint.gateAngle = GeoMath.bearingDegrees(byAddTool * -1 + cpPixel.y, bxAddTool - cpPixel.x);
	            	 } else {
	            		 currentEp = calibration.pixelToGeo(new PointF(bxAddTool, byAddTool)); // ...and its position in coordinates.
	            	     selectedPoint.latitude = currentEp.latitude;
	            	     selectedPoint.longitude = currentEp.longitude;
	            	 }
	            	 return true;
	             }
	             break;
	          
	          case MotionEvent.ACTION_UP:
	             // Unlike the add tool, the move tool stays active after lifting, so several
	             // points can be moved in turn.
	             if (selectedPoint != null) {
	                setEditMode(true);
	                mapView.invalidate();
	                return true;
	             }
	          }
	          break;
	       
	       case 3:
	          // Deletion happens only after the dialog is confirmed. The confirm listener works on
	          // selectedPoint, which is set here.
	          if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
	        	    bxAddTool = (event.getX() - px) / mapView.matrixValues[Matrix.MSCALE_X];
	    		    byAddTool = (event.getY() - py) / mapView.matrixValues[Matrix.MSCALE_Y];
	                selectPointAt(bxAddTool, byAddTool);
	                if (selectedPoint != null) {
	                   new AlertDialog.Builder(this)
	                      .setMessage(getString(R.string.delete_control_point) + " " + selectedPoint.name + "?")
	                      .setNegativeButton(getString(R.string.no), deleteCancelListener)
	                      .setPositiveButton(getString(R.string.yes), deleteConfirmListener)
	                      .show();
	                   return true;
	                }
	          }
	          break;
	          
	       case 5:
	           // Toggle point status, or drag the direction of a gate
	    	   bxAddTool = (event.getX() - px) / mapView.matrixValues[Matrix.MSCALE_X];
			   byAddTool = (event.getY() - py) / mapView.matrixValues[Matrix.MSCALE_Y];
			        
	          switch (event.getAction() & MotionEvent.ACTION_MASK) {
	          case MotionEvent.ACTION_DOWN:
	             selectPointAt(bxAddTool, byAddTool);
	             if (selectedPoint != null) {
	            	 // A hit on a gate's handle starts turning the gate instead of toggling its
	            	 // status.
	            	 if (!draggingBearing) {
	            		 // TODO: Increase and limit to number of states.
	            		 selectedPoint.setStatus((selectedPoint.status + 1) % 2);
	            		 setEditMode(true);
	            	 }
	                return true;
	             }
	             break;
	          case MotionEvent.ACTION_MOVE:
	             if (selectedPoint != null && draggingBearing) {
	            	 PointF cpPixel = calibration.geoToPixel(selectedPoint.latitude, selectedPoint.longitude);
	            	 selectedPoint.gateAngle = GeoMath.bearingDegrees(byAddTool * -1 + cpPixel.y, bxAddTool - cpPixel.x);
	            	 return true;
	             }
	             break;
	          
	          case MotionEvent.ACTION_UP:
	             if (selectedPoint != null) {
	                setEditMode(true);
	                mapView.invalidate();
	                return true;
	             }
	          }
	          break;

	       }
       }
       // False when no button was hit and the active tool did not return true itself.
       return blockDefaultDragZoomAction;
   }
   
   @Override
   public void onPause() {
      super.onPause();
      // The zoom and scroll are stored whenever the editor leaves the foreground.
      mapView.saveMatrix();
   }

   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) {
   }

   @Override
   public void onLoaded() {
	   // The results cache calls back here once it has loaded, so the results menu item sees
	   // up-to-date data.
	   hasResults = resultChecker.hasCourseId(course.getCourseId());
   }


}
