/*
 * Shows a race course over a calibrated map image and tracks the runner on it. onCreate loads the
 * course and the map calibration, then decodes the map bitmap, downsampling it until it fits. It
 * then builds a ZoomImageView with this activity as its layer, rotates the north arrow and starts
 * GPS updates. The view calls draw and onTouch, which use the view's matrixValues to turn map
 * pixels into screen pixels and back. GPS callbacks store latitude, longitude and accuracy and
 * invalidate the view. The RaceService singleton supplies the current control, punching and the
 * sample mode, and a broadcast receiver is registered only between onResume and onPause.
 */
package se.branefen.gpsorienteringdemo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

/**
 * Handed to ZoomImageView in onCreate so the view calls back into draw and onTouch, and registered
 * with the LocationManager for GPS fixes.
 */
public class RaceLiveMapActivity extends AppCompatActivity implements LocationListener, MapLayer {

    /**
     * Zero means no calibration edit; 1 sends the next touch to calibration point 1, and any other
     * nonzero value sends it to point 2.
     */
    private int editMode = 0;
    ZoomImageView mapView = null;
    private Bitmap mapBitmap = null;
    private Bitmap northArrowBitmap = null;
    String userName = "";
    MapCalibration mapData = new MapCalibration();
    GpxCourse course = null;
    private LocationManager locationManager = null;
    double latitude = 0.0;
    double longitude = 0.0;
    int accuracy = 0;
    /**
     * Set on every fix and cleared by onProviderDisabled; draw also needs accuracy above zero, and
     * accuracy starts at zero, so no marker shows before the first fix.
     */
    boolean hasLocationFix = true;
    /**
     * Trailing point that draw pulls toward the current position; the vector from it to the
     * current position gives the arrow heading.
     */
    private GeoPoint lastPosition = new GeoPoint();
    private boolean courseFlag = false;
    private boolean showOnlinePosition = false;
    /**
     * The punch button size is read from the bitmap once and cached; its position is rebuilt on
     * every draw from the current view width.
     */
    private boolean manualPunchSized = false;
    private int manualPunchWidth = 0;
    private int manualPunchHeight = 0;
    private PointF manualPunchPosition;
    private Bitmap manualPunchBitmap = null;
    String courseName;
    AlertDialog ad = null;

    private ScaleBar distanceMarker = null;

    /**
     * Positive button of the abort-race confirmation in onOptionsItemSelected.
     */
    private DialogInterface.OnClickListener cancelRaceListener = new SaveResultDialogListener(this);
    DialogInterface.OnClickListener finishListener = new RaceServiceOffListener(this);
    DialogInterface.OnClickListener resumeListener = new RaceServiceOnListener(this);
    /**
     * Positive button of the "punch anyway" question shown by onTouch when the runner is too far
     * from the control.
     */
    private DialogInterface.OnClickListener punchAnywayListener = new RaceServiceResetListener(this);
    /**
     * These two answer the save question raised after a calibration point is set in onTouch.
     */
    private DialogInterface.OnClickListener saveYesListener = new ControlPointSelectListener(this);
    private DialogInterface.OnClickListener saveNoListener = new MapClearListener(this);

    /**
     * Registered in onResume for the raceservice action and unregistered in onPause, so it only
     * hears broadcasts while the activity is in front.
     */
    private BroadcastReceiver raceServiceReceiver = new RaceFinishReceiver(this);

    /**
     * The sample size starts from the service's stored mode, but never below 1, and doubles after
     * an OutOfMemoryError or when either side of the result exceeds 16000 px. For example, a
     * 20000x12000 file at mode 1 is too wide, so mode 2 gives 10000x6000, which is kept. A null
     * result from an unreadable file ends the loop and is returned.
     */
    private Bitmap loadMapBitmap(String mapFile) {
        int mode = 1;
        Bitmap bitmap = null;
        boolean loaded = false;
        // Asks for a collection before the large decode so earlier bitmaps can be freed first.
        System.gc();
        if (RaceService.getInstance() != null)
            mode = Math.max(1, RaceService.getInstance().getMode());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Increase the sample size until the map fits in memory and within the size limit
        while(!loaded) {
            options.inSampleSize = mode;
            try {
                bitmap = BitmapFactory.decodeFile(mapFile, options);
                loaded = true;
                if (bitmap != null && (bitmap.getHeight() > 16000 || bitmap.getWidth() > 16000)) {
                    loaded = false;
                    mode *= 2;
                }
            } catch (OutOfMemoryError e) {
                mode *= 2;
            }
        }
        // The final sample factor goes into the calibration and back to the service, so pixel
        // conversions match the reduced bitmap and the next load starts at this factor instead of
        // retrying smaller ones.
        mapData.setDensity(mode);
        if (RaceService.getInstance() != null)
            RaceService.getInstance().setMode(mode);
        return bitmap;
    }

    /**
     * Draws a gate symbol centred on (x, y). It has a bar reaching size to each side across the
     * direction angle, and at each end an arm 2*size/3 long running along the angle. With size 30
     * the bar spans 60 px and each arm runs 10 px back and 10 px forward.
     */
    private void drawControlCross(Canvas canvas, float x, float y, float size, double angle, boolean isLast) {
        float leftX = GeoMath.offsetX(x, angle + 90D, size);
        float leftY = GeoMath.offsetY(y, angle + 90D, size);
        float rightX = GeoMath.offsetX(x, angle - 90D, size);
        float rightY = GeoMath.offsetY(y, angle - 90D, size);
        float armLength = size / 3F;
        float leftBackX = GeoMath.offsetX(leftX, angle - 180D, armLength);
        float leftBackY = GeoMath.offsetY(leftY, angle - 180D, armLength);
        float leftFrontX = GeoMath.offsetX(leftX, angle, armLength);
        float leftFrontY = GeoMath.offsetY(leftY, angle, armLength);
        float rightBackX = GeoMath.offsetX(rightX, angle - 180D, armLength);
        float rightBackY = GeoMath.offsetY(rightY, angle - 180D, armLength);
        float rightFrontX = GeoMath.offsetX(rightX, angle, armLength);
        float rightFrontY = GeoMath.offsetY(rightY, angle, armLength);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mapView.glassSize(4));
        paint.setAntiAlias(true);
        paint.setColor(Color.MAGENTA);
        if (isLast) {
            // the last control gets a doubled cross bar
            float gap = size / 10F;
            canvas.drawLine(GeoMath.offsetX(leftX, angle, gap), GeoMath.offsetY(leftY, angle, gap), GeoMath.offsetX(rightX, angle, gap), GeoMath.offsetY(rightY, angle, gap), paint);
            // The ends are moved back only after the front bar is drawn; the arms were computed
            // from the unmoved ends, so they stay centred between the front bar at +gap and the
            // rear bar at -gap.
            leftX = GeoMath.offsetX(leftX, angle - 180D, gap);
            leftY = GeoMath.offsetY(leftY, angle - 180D, gap);
            rightX = GeoMath.offsetX(rightX, angle - 180D, gap);
            rightY = GeoMath.offsetY(rightY, angle - 180D, gap);
        }
        canvas.drawLine(leftX, leftY, rightX, rightY, paint);
        canvas.drawLine(leftBackX, leftBackY, leftFrontX, leftFrontY, paint);
        canvas.drawLine(rightBackX, rightBackY, rightFrontX, rightFrontY, paint);
    }

    /**
     * Accepts a punch only within 50 m of the current position. A zero coordinate on either side
     * counts as unknown and gives false.
     */
    private boolean isNearPoint(Waypoint waypoint) {
        boolean near = false;
        // A zero latitude or longitude on either side is treated as unknown, so the method returns
        // false before any distance is computed.
        if (waypoint.latitude != 0.0D && waypoint.longitude != 0.0D) {
            try {
                if (latitude != 0.0D && longitude != 0.0D) {
                    float results[] = new float[2];
                    Location.distanceBetween(latitude, longitude, waypoint.latitude, waypoint.longitude, results);
                    // distanceBetween writes the distance in metres to results[0]; the int cast
                    // truncates it, so 49.9 m counts as near and exactly 50 m does not.
                    if ((int)results[0] < 50)
                        near = true;
                }
            } catch (NumberFormatException e) { /* empty */ }
        }
        return near;
    }

    /**
     * Paints every overlay in screen coordinates: north arrow, course, position marker, scale bar,
     * then the punch button on top. Each map pixel is converted as pixel times MSCALE plus MTRANS,
     * so only scale and translation from the view matrix are applied.
     */
    @Override
    public final void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mapView.glassSize(4));
        paint.setAntiAlias(true);
        paint.setColor(Color.MAGENTA);
        // crossSize is at least glassSize(15); the circle radius is 15 m at the current zoom
        // unless that is smaller than crossSize, and the cross grows to 25 m when that is larger.
        // For example, 15 m as 40 image px at scale 0.5 gives 20 px, which loses to a crossSize of
        // 30, so the radius is 30.
        float crossSize = mapView.glassSize(15);
        float circleRadius;
        if (mapData.scaleDistance(15D) * mapView.matrixValues[Matrix.MSCALE_X] > crossSize)
            circleRadius = (int)(mapData.scaleDistance(15D) * mapView.matrixValues[Matrix.MSCALE_X]);
        else
            circleRadius = crossSize;
        if (mapData.scaleDistance(25D) * mapView.matrixValues[Matrix.MSCALE_X] > crossSize)
            crossSize = (int)(mapData.scaleDistance(25D) * mapView.matrixValues[Matrix.MSCALE_X]);
        // Text size grows with the circle radius but never drops below glassSize(35).
        paint.setTextSize(mapView.glassSize((int)Math.max(35F, circleRadius)));
        canvas.drawBitmap(northArrowBitmap, 10F, 10F, null);
        Waypoint previous = null;
        float prevY = 0.0F;
        float prevX = 0.0F;
        int j = 0;

        // j counts the controls. The first control draws nothing on its own pass; it is drawn at j
        // == 1 as the start symbol, using previous and prevX/prevY, so a course with a single
        // control shows nothing.
        for (Waypoint waypoint : (Vector<Waypoint>) course.getControls()) {
            boolean active = waypoint.isActive();
            boolean isLast;
            if (j == course.getControlCount() - 1)
                isLast = true;
            else
                isLast = false;
            PointF pointf = mapData.geoToPixel(waypoint.latitude, waypoint.longitude);
            float x = pointf.x * mapView.matrixValues[Matrix.MSCALE_X] + mapView.matrixValues[Matrix.MTRANS_X];
            float y = pointf.y * mapView.matrixValues[Matrix.MSCALE_Y] + mapView.matrixValues[Matrix.MTRANS_Y];
            paint.setStyle(Paint.Style.STROKE);
            if (j == 1) {
                if (!previous.isActive()) {
                    // start triangle pointing towards the first control
                    double angle = Math.atan2(y - prevY, x - prevX);
                    // The three vertices sit 120 degrees apart on a circle of circleRadius, with
                    // the first vertex aimed at the first control.
                    double angle2 = angle + 2 * Math.PI / 3;
                    double angle3 = angle + 4 * Math.PI / 3;
                    float x1 = (float)(prevX + circleRadius * Math.cos(angle));
                    float y1 = (float)(prevY + circleRadius * Math.sin(angle));
                    float x2 = (float)(prevX + circleRadius * Math.cos(angle2));
                    float y2 = (float)(prevY + circleRadius * Math.sin(angle2));
                    float x3 = (float)(prevX + circleRadius * Math.cos(angle3));
                    float y3 = (float)(prevY + circleRadius * Math.sin(angle3));
                    canvas.drawLine(x1, y1, x2, y2, paint);
                    canvas.drawLine(x2, y2, x3, y3, paint);
                    canvas.drawLine(x3, y3, x1, y1, paint);
                } else {
                    // An active start is drawn as a gate cross instead, labelled S above it.
                    drawControlCross(canvas, prevX, prevY, crossSize, previous.gateAngle, false);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText("S", prevX - (float)mapView.glassSize(20), prevY - crossSize - (float)mapView.glassSize(15), paint);
                }
            }
            if (j > 0) {
                // Inactive controls are circles and active ones are gate crosses; the last control
                // gets a second circle at 0.7 of the radius.
                if (!active) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x, y, circleRadius, paint);
                    if (isLast)
                        canvas.drawCircle(x, y, (int)(circleRadius * 0.7D), paint);
                } else {
                    drawControlCross(canvas, x, y, crossSize, waypoint.gateAngle, isLast);
                }
                // Every control except the last is labelled with its name, plus " - code" when the
                // code is non-empty, plus " (Np)" for race type 2. For example, name 3, code 45
                // and value 10 give "3 - 45 (10p)". The label sits above the cross or the circle,
                // whichever was drawn.
                if (!isLast) {
                    paint.setStyle(Paint.Style.FILL);
                    String s = waypoint.name;
                    if (!waypoint.controlCode.equals(""))
                        s = s + " - " + waypoint.controlCode;
                    if (course.getRaceType() == 2)
                        s = s + " (" + Integer.toString(waypoint.value) + "p)";
                    float labelOffset;
                    if (active)
                        labelOffset = crossSize;
                    else
                        labelOffset = circleRadius;
                    canvas.drawText(s, x - (float)mapView.glassSize(20), y - labelOffset - (float)mapView.glassSize(15), paint);
                }
                if (course.getRaceType() == 0) {
                    // connecting line between the previous and the current control, clipped at the circles
                    float dx = x - prevX;
                    float dy = y - prevY;
                    float distance = (float)Math.sqrt(dx * dx + dy * dy);
                    // Only circles are clipped; cross ends use the centre. For example, with
                    // previous at (0,0), current at (100,0), radius 20 and both inactive, ratio is
                    // 0.2 and the line runs from (20,0) to (80,0). Controls closer together than
                    // the radius get no line.
                    if (distance > circleRadius) {
                        float ratio = circleRadius / distance;
                        float endX;
                        float endY;
                        if (!active) {
                            float rest = 1.0F - ratio;
                            endY = rest * y + ratio * prevY;
                            endX = rest * x + ratio * prevX;
                        } else {
                            endY = y;
                            endX = x;
                        }
                        if (!previous.isActive()) {
                            float rest = 1.0F - ratio;
                            // prevX/prevY are changed only for this line; they are overwritten
                            // with this control's position at the end of the pass.
                            prevX = ratio * x + rest * prevX;
                            prevY = ratio * y + rest * prevY;
                        }
                        canvas.drawLine(prevX, prevY, endX, endY, paint);
                    }
                }
            }
            j++;
            previous = waypoint;
            prevY = y;
            prevX = x;
        }

        // The position marker needs the online-position setting, a fix and a nonzero accuracy. It
        // is drawn as a translucent accuracy circle scaled from metres, with a blue arrow over it.
        if (showOnlinePosition && hasLocationFix && accuracy > 0) {
            PointF position = mapData.geoToPixel(latitude, longitude);
            float posX = position.x * mapView.matrixValues[Matrix.MSCALE_X] + mapView.matrixValues[Matrix.MTRANS_X];
            float posY = position.y * mapView.matrixValues[Matrix.MSCALE_Y] + mapView.matrixValues[Matrix.MTRANS_Y];
            paint.setStyle(Paint.Style.FILL);
            double accuracyRadius = mapData.scaleDistance(accuracy) * mapView.matrixValues[Matrix.MSCALE_X];
            paint.setColor(0x600040C0);
            canvas.drawCircle(posX, posY, (int)accuracyRadius, paint);
            paint.setColor(Color.BLUE);
            float results[] = new float[2];
            Location.distanceBetween(latitude, longitude, lastPosition.latitude, lastPosition.longitude, results);
            float distance = results[0];
            // Interpolates directly in degrees. At 10 m away the factor is 0.7, so lastPosition
            // moves 70% of the way and ends 3 m behind; at 3 m or less it stays put and keeps the
            // older heading.
            if (distance > 3F) {
                // let the remembered position trail the current one by 3 m, giving the heading
                double factor = 1.0F - 3F / distance;
                double newLatitude = (latitude - lastPosition.latitude) * factor + lastPosition.latitude;
                double newLongitude = factor * (longitude - lastPosition.longitude) + lastPosition.longitude;
                lastPosition.latitude = newLatitude;
                lastPosition.longitude = newLongitude;
            }
            PointF last = mapData.geoToPixel(lastPosition.latitude, lastPosition.longitude);
            float lastX = last.x * mapView.matrixValues[Matrix.MSCALE_X] + mapView.matrixValues[Matrix.MTRANS_X];
            float lastY = last.y * mapView.matrixValues[Matrix.MSCALE_Y] + mapView.matrixValues[Matrix.MTRANS_Y];
            // The arrow has a fixed screen size, independent of zoom.
            int arrowSize = mapView.glassSize(24);
            double size = arrowSize;
            double angle = Math.atan2(posY - lastY, posX - lastX);
            double backAngle = angle + Math.PI;
            // The wing points sit 216 and 144 degrees round from the tip, and the back notch lies
            // at 0.3 of the size behind the centre, which gives the arrowhead its swept shape.
            double rightAngle = angle + 3.7699111843077517D;
            double leftAngle = angle + 2.5132741228718345D;
            float tipX = (float)(posX + size * Math.cos(angle));
            float tipY = (float)(posY + size * Math.sin(angle));
            float leftX = (float)(posX + size * Math.cos(leftAngle));
            float leftY = (float)(posY + size * Math.sin(leftAngle));
            float rightX = (float)(posX + size * Math.cos(rightAngle));
            float rightY = (float)(posY + size * Math.sin(rightAngle));
            float backX = (float)(posX + size * 0.3D * Math.cos(backAngle));
            float backY = (float)(posY + size * 0.3D * Math.sin(backAngle));
            Paint arrowPaint = new Paint();
            arrowPaint.setStrokeWidth(2F);
            arrowPaint.setColor(Color.BLUE);
            arrowPaint.setStyle(Paint.Style.FILL);
            arrowPaint.setAntiAlias(true);
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(tipX, tipY);
            path.lineTo(leftX, leftY);
            path.lineTo(backX, backY);
            path.lineTo(rightX, rightY);
            path.lineTo(tipX, tipY);
            path.close();
            canvas.drawPath(path, arrowPaint);
        }

        // ScaleBar recomputes its bar ends and length for the current zoom. A translucent white
        // rounded box with a 10-unit margin goes behind the bar, ticks and label. The label is
        // right-aligned roughly, at 20 glass units per character.
        if (distanceMarker != null) {
            distanceMarker.update();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xa0ffffff);
            canvas.drawRoundRect(new RectF(distanceMarker.getBarLeft() - mapView.glassSize(10), distanceMarker.getBarY() - mapView.glassSize(30), distanceMarker.getBarRight() + mapView.glassSize(10), distanceMarker.getBarY() + mapView.glassSize(45)), mapView.glassSize(10), mapView.glassSize(10), paint);
            paint.setColor(0xff000000);
            paint.setStrokeWidth(mapView.glassSize(4));
            canvas.drawLine(distanceMarker.getBarLeft(), distanceMarker.getBarY() - mapView.glassSize(20), distanceMarker.getBarLeft(), distanceMarker.getBarY() + mapView.glassSize(20), paint);
            canvas.drawLine(distanceMarker.getBarRight(), distanceMarker.getBarY() - mapView.glassSize(20), distanceMarker.getBarRight(), distanceMarker.getBarY() + mapView.glassSize(20), paint);
            canvas.drawLine(distanceMarker.getBarLeft(), distanceMarker.getBarY(), distanceMarker.getBarRight(), distanceMarker.getBarY(), paint);
            paint.setStrokeWidth(mapView.glassSize(2));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(mapView.glassSize(35));
            String s1 = Integer.toString(distanceMarker.getBarMeters()) + " m";
            canvas.drawText(s1, distanceMarker.getBarRight() - mapView.glassSize(s1.length() * 20), distanceMarker.getBarY() + mapView.glassSize(35), paint);
        }
        // The title, the punch bitmap and its position are refreshed on every draw. Because the
        // position uses the current view width, the button stays 5 px from the top-right corner
        // after the view resizes.
        setTitle(course.getCourseName());
        manualPunchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.manualpunch);
        if (!manualPunchSized) {
            manualPunchWidth = manualPunchBitmap.getWidth();
            manualPunchHeight = manualPunchBitmap.getHeight();
            manualPunchSized = true;
        }
        float punchX = mapView.getWidth() - manualPunchWidth - 5;
        manualPunchPosition = new PointF(punchX, 5F);
        if (manualPunchPosition != null)
            canvas.drawBitmap(manualPunchBitmap, manualPunchPosition.x, manualPunchPosition.y, null);
    }

    /**
     * A touch-down on the punch button is always consumed, even when no RaceService exists. Other
     * touches reach calibration editing only when editMode is nonzero. Hit testing uses a
     * half-open rectangle, so the pixel at x + width is outside the button.
     */
    @Override
    public final boolean onTouch(MotionEvent event) {
        float transX = mapView.matrixValues[Matrix.MTRANS_X];
        float transY = mapView.matrixValues[Matrix.MTRANS_Y];
        PointF touch = new PointF(event.getX(), event.getY());
        boolean handled = false;
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            PointF punch = manualPunchPosition;
            if (punch != null && touch.x >= punch.x && touch.x < punch.x + manualPunchWidth && touch.y >= punch.y && touch.y < punch.y + manualPunchHeight) {
                RaceService service = RaceService.getInstance();
                if (service != null) {
                    // Within 50 m the current control is punched at once. Otherwise race type 0
                    // asks whether to punch anyway, and any other type only shows a toast.
                    if (isNearPoint(service.getCurrentPoint()))
                        service.punchCurrent();
                    else if (course.getRaceType() == 0) {
                        ad = (new AlertDialog.Builder(this)).setMessage(getString(R.string.manual_punch_not_allowed) + " " + getString(R.string.punch_anyway)).setNegativeButton(getString(R.string.no), null).setPositiveButton(getString(R.string.yes), punchAnywayListener).show();
                    } else
                        Toast.makeText(this, getString(R.string.manual_punch_not_allowed), Toast.LENGTH_SHORT).show();
                }
                handled = true;
            }
        }
        if (!handled && editMode != 0)
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // Inverts the scale-and-translate mapping used in draw, so the stored
                    // calibration pixel is in bitmap coordinates regardless of zoom and pan.
                    float mapX = (event.getX() - transX) / mapView.matrixValues[Matrix.MSCALE_X];
                    float mapY = (event.getY() - transY) / mapView.matrixValues[Matrix.MSCALE_Y];
                    if (editMode == 1) {
                        mapData.setPoint1Pixel(mapX, mapY);
                        mapData.point1MapSet = true;
                    } else {
                        mapData.setPoint2Pixel(mapX, mapY);
                        mapData.point2MapSet = true;
                    }
                    (new AlertDialog.Builder(this)).setMessage(R.string.save_change_q).setPositiveButton(R.string.yes, saveYesListener).setNegativeButton(R.string.no, saveNoListener).show();
                    return true;
                }
                // Lifting the finger ends the edit and resets the view's lock mode to 0. Move
                // events fall through and return handled, which is false here.
                case MotionEvent.ACTION_UP:
                    mapView.setLockMode(0);
                    editMode = 0;
                    return true;
                default:
                    break;
            }
        return handled;
    }

    /**
     * Request 36 returns from the support settings and counts only with RESULT_OK (-1). It first
     * clears the position flag, then sets it only when both support preferences are on. Request 18
     * returns from the race settings and reapplies keep-screen-on and orientation whatever the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 36 && resultCode == -1) {
            RaceService.getInstance();
            showOnlinePosition = false;
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedpreferences.getBoolean("ol_support_active", false))
                if (sharedpreferences.getBoolean("ol_support_show_pos", false))
                    showOnlinePosition = true;
                else
                    showOnlinePosition = false;
        }
        if (requestCode == 18) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean enabled = settings.getBoolean("keep_display_on", false);
            if (enabled)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            enabled = settings.getBoolean("prefer_portrait_orientation", true);
            if (enabled)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Back starts RaceActivity and finishes this activity instead of returning to whatever was
     * below it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, RaceActivity.class));
        finish();
    }

    /**
     * The intent must carry a coursename extra. The calibration XML is loaded before the bitmap,
     * and ScaleBar is built after mapView. GPS updates are requested last, because
     * onLocationChanged invalidates mapView. Either early finish leaves mapView and
     * locationManager null, which onDestroy and onPause check for.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        courseName = getIntent().getExtras().getString("coursename");
        course = new GpxCourse(courseName);
        course.load();
        courseFlag = course.getAllowShowPosition();
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        userName = sharedpreferences.getString("username", "");
        boolean enabled = sharedpreferences.getBoolean("ol_support_active", false);
        // When support is off the flag keeps its initial false.
        if (enabled)
            if (sharedpreferences.getBoolean("ol_support_show_pos", false))
                showOnlinePosition = true;
            else
                showOnlinePosition = false;
        enabled = sharedpreferences.getBoolean("keep_display_on", false);
        if (enabled)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        enabled = sharedpreferences.getBoolean("prefer_portrait_orientation", true);
        if (enabled)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mapData.loadMap(course.getMapName() + ".xml");
        if (!GpxUtils.isStorageMounted()) {
            Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            File storageDir = Environment.getExternalStorageDirectory();
            File mapDir = new File(storageDir + "/gpsorienteering/maps");
            MapFileFilter mapfilefilter = new MapFileFilter(course.getMapName());
            // MapFileFilter picks the file in the maps folder that matches the course's map name;
            // the result is decoded at the reduced sample size.
            mapBitmap = loadMapBitmap(mapDir.toString() + "/" + mapfilefilter.findMapFile());
            if (mapBitmap == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_map_load_failed), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                mapView = new ZoomImageView(this, this);
                mapView.setImageBitmap(mapBitmap);
                // Passes the sample factor chosen by loadMapBitmap on to the view.
                mapView.transScale = mapData.getDensity();
                setContentView(mapView);
                distanceMarker = new ScaleBar(mapView, mapData);
                ActionBar actionbar = getSupportActionBar();
                actionbar.setDisplayShowHomeEnabled(true);
                actionbar.setDisplayUseLogoEnabled(true);
                actionbar.setDisplayShowTitleEnabled(true);
                // rotate the north arrow to match the map's orientation
                GeoPoint geopoint = mapData.point1Geo;
                // Uses whichever calibration point lies further south, then projects it and a
                // point 0.001 degrees north of it to pixels. Because image y grows downward,
                // origin.y - north.y is the upward part, so atan2 gives the clockwise angle of
                // north from screen-up. A north vector of 10 px right and 100 px up gives about
                // 5.7 degrees.
                if (mapData.point2Geo.latitude < geopoint.latitude)
                    geopoint = mapData.point2Geo;
                PointF origin = mapData.geoToPixel(geopoint.latitude, geopoint.longitude);
                PointF north = mapData.geoToPixel(geopoint.latitude + 0.001D, geopoint.longitude);
                double rotation = (Math.atan2(north.x - origin.x, origin.y - north.y) * 180D) / Math.PI;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.norrpil);
                Matrix matrix = new Matrix();
                matrix.postRotate((float)rotation);
                northArrowBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                // A zero interval and zero distance ask for every GPS update the provider
                // delivers.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
                setVolumeControlStream(3);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.abortText);
        menu.add(0, 5, 0, R.string.settingsText);
        menu.add(2, 6, 0, R.string.show_position);
        menu.add(3, 7, 0, R.string.hide_position);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapBitmap != null)
            mapBitmap.recycle();
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        hasLocationFix = true;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = (int)location.getAccuracy();
        mapView.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId == 6 || itemId == 7) {
            // Groups 2 and 3 open the support settings; request 36 re-reads them on return.
            startActivityForResult(new Intent(this, RaceSupportSettingsActivity.class), 36);
            return true;
        }
        if (itemId != 1) {
            if (itemId != 5)
                return super.onOptionsItemSelected(menuitem);
            startActivityForResult(new Intent(this, SettingsAtRaceActivity.class), 18);
            return true;
        }
        RaceService raceservice = RaceService.getInstance();
        if (raceservice == null) {
            finish();
        } else if (raceservice.getCurrentPoint().type.equals("StartPoint")) {
            raceservice.stopRace(false);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.msg_doublecheck_cancel_race))
                    .setIcon(R.drawable.exclamation)
                    .setNegativeButton(getString(R.string.no), null)
                    .setPositiveButton(getString(R.string.yes), cancelRaceListener)
                    .show();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.saveMatrix();
        if (raceServiceReceiver != null)
            unregisterReceiver(raceServiceReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(menu != null) {
            super.onPrepareOptionsMenu(menu);
            if (course.getRaceType() == 2)
                menu.setGroupVisible(1, true);
            else
                menu.setGroupVisible(1, false);
            if (course.getAllowShowPosition()) {
                if (showOnlinePosition) {
                    menu.setGroupVisible(2, false);
                    menu.setGroupVisible(3, true);
                } else {
                    menu.setGroupVisible(2, true);
                    menu.setGroupVisible(3, false);
                }
            } else {
                menu.setGroupVisible(2, false);
                menu.setGroupVisible(3, false);
            }
        }
        return true;
    }

    @Override
    public void onProviderDisabled(String s) {
        hasLocationFix = false;
    }

    @Override
    public void onProviderEnabled(String s) {
        accuracy = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(raceServiceReceiver, new IntentFilter("se.branefen.gpsorienteringdemo.raceservice"));
        if (RaceService.getInstance() == null)
            finish();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}
}
