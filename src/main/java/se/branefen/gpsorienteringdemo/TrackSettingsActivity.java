/*
 * Lets the user pick the track line width and a color-coding mode (off, pace, speed), and drag
 * green and red limit handles along a colored scale. loadSettings reads these settings from the
 * default SharedPreferences and also shows or hides the limit text and the scale view. The
 * activity is the MapLayer of an embedded ZoomImageView: draw paints the gradient and the handles
 * using colorForValue and xForValue. onTouch moves the shared greenLimit and redLimit fields while
 * dragging and writes them back to preferences on release. Pace limits are in seconds per
 * kilometre and speed limits in km/h.
 */
package se.branefen.gpsorienteringdemo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Settings for the track drawing: line width and color coding.
 */
public class TrackSettingsActivity extends AppCompatActivity implements MapLayer{
    /**
     * Available options
     */
    private String[] modeLabels;

    private Spinner lineWidthSpinner = null;
    private Spinner colorCodingSpinner = null;

    private TextView limitsText = null;

    /**
     * Labels offered by the width spinner; loadSettings uses the stored track_line_width value
     * directly as the spinner position.
     */
    private String[] lineWidthValues = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "11", "12", "13", "14", "15", "16", "17", "18", "19", "20" };

    /**
     * Current color-coding mode as a spinner position: 0 off, 1 pace, 2 speed; draw, xForValue,
     * colorForValue and onTouch all branch on it.
     */
    int colorCoding = 0;
    int lineWidth = 0;

    /**
     * Default shared preferences, read by loadSettings and written by onTouch when a drag ends.
     */
    SharedPreferences prefs = null;

    /**
     * Container of the scale view; it is hidden together with limitsText when color coding is off.
     */
    private LinearLayout touchLayout = null;
    private ZoomImageView trackView = null;
    /**
     * Stays true until the first draw, which swaps the 100×100 placeholder for a white bitmap
     * sized to the view.
     */
    private boolean bitmapPending = true;

    /**
     * Limit values whose units follow colorCoding: seconds per km in pace mode, km/h in speed
     * mode. onTouch clamps drags to keep a minimum gap between the two before the outer bounds
     * apply.
     */
    private int greenLimit = 100, redLimit = 200;
    /**
     * Handle being dragged: 0 for none, 1 for greenLimit, 2 for redLimit; it is set on ACTION_DOWN
     * and cleared on ACTION_UP.
     */
    private int dragTarget = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_settings);

        // The activity is handed to the view as its MapLayer, whose draw and onTouch are
        // implemented below.
        trackView = new ZoomImageView(this, this);
        trackView.setLockMode(1);
        trackView.hideZoomGlass();
        touchLayout = (LinearLayout) findViewById(R.id.layoutTouchView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        trackView.setLayoutParams(layoutParams);
        touchLayout.addView(trackView);
        // A small white placeholder image, used until draw knows the real view size.
        Bitmap defaultBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
        defaultBitmap.eraseColor(Color.WHITE);
        trackView.setImageBitmap(defaultBitmap);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Width 4 and mode 1 (pace) are the defaults used when nothing is stored yet.
        lineWidth = prefs.getInt("track_line_width", 4);
        colorCoding = prefs.getInt("color_coding", 1);

        lineWidthSpinner = (Spinner)findViewById(R.id.line_width);
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_spinner_item, lineWidthValues);
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lineWidthSpinner.setAdapter(myAdapter);
        lineWidthSpinner.setOnItemSelectedListener(lineWidthListener);

        // Label order must match the mode numbers 0, 1, 2 used everywhere else, because the
        // spinner position is the mode.
        modeLabels  = new String[3];
        modeLabels[0] = getString(R.string.off);
        modeLabels[1] = getString(R.string.pace);
        modeLabels[2] = getString(R.string.speed);

        colorCodingSpinner = (Spinner)findViewById(R.id.color_coding);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_spinner_item, modeLabels);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorCodingSpinner.setAdapter(modeAdapter);
        colorCodingSpinner.setOnItemSelectedListener(colorCodingListener);

        limitsText = (TextView)findViewById(R.id.limits);

        // Runs last because loadSettings touches the spinners, limitsText and touchLayout, which
        // must already be looked up.
        loadSettings();
    }

    /**
     * Update UI to reflect changed settings
     */
    final void loadSettings() {
        lineWidth = prefs.getInt("track_line_width", 4);
        lineWidthSpinner.setSelection(lineWidth);

        colorCoding = prefs.getInt("color_coding", 1);
        colorCodingSpinner.setSelection(colorCoding);

        // Mode 0 hides the scale, while modes 1 and 2 show it and reload the limits. The limits
        // are stored as strings and parsed, so a non-numeric stored value throws
        // NumberFormatException.
        switch (colorCoding) {
            case 0:
                limitsText.setVisibility(View.GONE);
                touchLayout.setVisibility(View.GONE);
                break;
            case 1:
                limitsText.setVisibility(View.VISIBLE);
                touchLayout.setVisibility(View.VISIBLE);
                greenLimit = Integer.parseInt(prefs.getString("green_value_pace_sec", "360"));
                redLimit = Integer.parseInt(prefs.getString("red_value_pace_sec", "600"));
                break;
            case 2:
                limitsText.setVisibility(View.VISIBLE);
                touchLayout.setVisibility(View.VISIBLE);
                // Speed limits are read from the same keys ACTION_UP writes them to: greenLimit
                // from red_value_speed, and redLimit from green_value_speed.
                greenLimit =  Integer.parseInt(prefs.getString("red_value_speed", "4"));
                redLimit = Integer.parseInt(prefs.getString("green_value_speed", "10"));
                break;
        }
    }

    /**
     * Listener for changes of line width
     */
    AdapterView.OnItemSelectedListener lineWidthListener = new LineWidthSelectListener(this);

    /**
     * Listener for changes of color coding
     */
    AdapterView.OnItemSelectedListener colorCodingListener = new ColorCodingSelectListener(this);

    /**
     * Get a color for a value, from green through yellow to red.
     */
    static int colorForValue(float value, int colorCoding, int greenLimit, int redLimit) {
        // Twenty-one colors, running from green at index 0 through yellow to red at index 20.
        int [] colorValue = {Color.GREEN ,Color.rgb(76, 255, 0),Color.rgb(102, 255, 0),Color.rgb(127, 255, 0),
                Color.rgb(152, 255, 0),Color.rgb(177, 255, 0),Color.rgb(203, 255, 0),Color.rgb(234, 255, 0),
                Color.YELLOW, Color.YELLOW, Color.rgb(255,234,0),  Color.rgb(255,234,0),
                Color.rgb(255,203,0),Color.rgb(255,203,0),Color.rgb(255,177,0), Color.rgb(255,152,0),
                Color.rgb(255,127,0), Color.rgb(255,102,0), Color.rgb(255,76,0), Color.rgb(255,51,0),
                Color.RED};

        float veryMinValue, veryMaxValue;
        // Mode 0 ignores the limits and colors everything blue.
        if (colorCoding == 0) return Color.BLUE;
        veryMinValue = greenLimit;
        veryMaxValue = redLimit;
        // In pace mode the limits are seconds per km but value is a speed, so both limits are
        // converted to km/h with 3600 divided by the seconds; the slower red pace gives the lower
        // bound.
        if (colorCoding == 1) {
            // pace color coding
            veryMinValue = 3600 / (float) redLimit;
            veryMaxValue = 3600 / (float) greenLimit;
        }
        // The value is clamped to the bounds, scaled to 0..20, then reversed so the upper bound
        // maps to green. With pace limits 360 and 600 the bounds are 6 and 10 km/h, and value 8
        // gives index 10. With speed limits 4 and 10, value 4 gives entry 20, which is red.
        int colorIx = (int) (20 * (Math.max(veryMinValue, Math.min(value, veryMaxValue)) - veryMinValue) /
                (veryMaxValue - veryMinValue));

        return colorValue[20-colorIx];
    }

    private static String formatTime(int seconds) {
        // Minutes are unpadded and seconds use two digits, so 365 becomes 6:05.
        NumberFormat formatter = new DecimalFormat("00");
        return Integer.toString(seconds / 60) + ":" + formatter.format(seconds % 60);
    }

    private void drawSpeedScale(Canvas c) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(12);
        paint.setStyle(Paint.Style.FILL);

        // The first segment runs from 2 to 4 km/h; after that, each loop pass draws one segment
        // per whole km/h, 4→5 up to 36→37, colored for the speed at its right end.
        float lastIx = xForValue(2);
        // The scale and the handles sit at the same y, glassSize(100), that onTouch hit-tests
        // against.
        float lastY = trackView.glassSize(100);
        for (int i = 4;  i < 38; i++) {
            float x = xForValue(i);
            float y = lastY;
            paint.setColor(colorForValue(i, colorCoding, greenLimit, redLimit));
            c.drawLine(x, y, lastIx, lastY, paint);

            lastIx = x;
            lastY = y;
        }
        // draw region limits
        float textSize = trackView.glassSize(30);
        paint.setTextSize(textSize);
        int markerOutsideSize = trackView.glassSize(18);
        int markerInSize = trackView.glassSize(48);
        float markerY = lastY;
        // The greenLimit handle is drawn in red and the redLimit handle in green, because in speed
        // mode greenLimit is the lower speed, which colorForValue maps to red.
        float dragHandleX = xForValue(greenLimit);
        paint.setColor(0x60ff0000);
        c.drawCircle(dragHandleX, markerY, markerInSize, paint);
        paint.setColor(Color.RED);
        c.drawCircle(dragHandleX, markerY, markerOutsideSize, paint);
        paint.setColor(Color.BLACK);
        // Labels are drawn along the top edge at y = textSize, shifted left of their handle.
        c.drawText(Integer.toString(greenLimit) + " km/h", dragHandleX - 2 * textSize, textSize, paint);

        dragHandleX = xForValue(redLimit);

        paint.setColor(0x6000ff00);
        c.drawCircle(dragHandleX, markerY, markerInSize, paint);
        paint.setColor(Color.GREEN);
        c.drawCircle(dragHandleX, markerY, markerOutsideSize, paint);
        paint.setColor(Color.BLACK);
        c.drawText(Integer.toString(redLimit) + " km/h", dragHandleX - textSize, textSize, paint);
    }

    private float xForValue(int value) {
        float x;
        // Pace mode maps 0..1080 seconds (18 min/km) across the view width, and speed mode maps
        // 0..40 km/h; on a 1080-pixel view, a 360 s pace lands at x 360.
        if (colorCoding == 1) {
            x = (float)value * (float)trackView.getWidth() / (float)1080; // max pace = 18 min/km, scale to 1080
        } else {
            x = (float)value * (float)trackView.getWidth() / (float)40; // max speed = 40 km/h
        }
        return x;
    }

    /**
     * Draw the speed/pace scale
     */
    @Override
    public final void draw(Canvas c) {
        int viewWidth = trackView.getWidth();
        int viewHeight = trackView.getHeight();

        // This is done here because the view's size is only known once it has been laid out; later
        // calls keep that bitmap.
        if (bitmapPending) {
            bitmapPending = false;
            Bitmap mapBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.RGB_565);
            mapBitmap.eraseColor(Color.WHITE);
            trackView.setImageBitmap(mapBitmap);
        }
        // Draw colors
        switch (colorCoding) {
            case 0:
                // Do nothing
                break;
            case 1: {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(trackView.glassSize(12));
                paint.setStyle(Paint.Style.FILL);

                // The first segment starts at 120 s, then each segment is one 5-second step from
                // 180 to 955 s, colored by the speed 3600/i; for example, 360 s is colored as 10
                // km/h.
                float lastIx = xForValue(10 * 12);
                float lastY = trackView.glassSize(100);
                for (int i = 3 * 60;  i < 16 * 60; i += 5) {
                    float x = xForValue(i);
                    float y = lastY;
                    paint.setColor(colorForValue((float) 60 * 60 / (float) i, colorCoding, greenLimit, redLimit));
                    c.drawLine(x, y, lastIx, lastY, paint);

                    lastIx = x;
                    lastY = y;
                }
                // draw region limits
                float textSize = trackView.glassSize(30);
                paint.setTextSize(textSize);
                int markerOutsideSize = trackView.glassSize(18);
                int markerInSize = trackView.glassSize(48);
                float markerY = lastY;
                // Here greenLimit is the faster, smaller pace, so its handle is green and
                // redLimit's handle is red; only the red label carries the unit.
                float dragHandleX = xForValue(greenLimit);
                paint.setColor(0x6000ff00);
                c.drawCircle(dragHandleX, markerY, markerInSize, paint);
                paint.setColor(Color.GREEN);
                c.drawCircle(dragHandleX, markerY, markerOutsideSize, paint);
                paint.setColor(Color.BLACK);
                c.drawText(formatTime(greenLimit), dragHandleX - 1.5f * textSize, textSize, paint);

                dragHandleX = xForValue(redLimit);
                paint.setColor(0x60ff0000);
                c.drawCircle(dragHandleX, markerY, markerInSize, paint);
                paint.setColor(Color.RED);
                c.drawCircle(dragHandleX, markerY, markerOutsideSize, paint);
                paint.setColor(Color.BLACK);
                c.drawText(formatTime(redLimit) + " min/km", dragHandleX - 1.5f*textSize, textSize, paint);
                break;
            }
            case 2: {
                drawSpeedScale(c);
                break;
            }
            default:
                // Do nothing
                break;
        }
    }

    /**
     * Handle drags of the green and red boundaries
     */
    @Override
    public final boolean onTouch(MotionEvent event) {
        float x = event.getX(),y = event.getY();
        // Masking with 255 drops the pointer index, so multi-touch events still match the plain
        // action constants.
        int action = event.getAction() & 255;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The hit test is a square of half-width glassSize(48) around each handle. The red
                // handle is tested second, so it wins where the two overlap.
                float markerY = trackView.glassSize(100);
                float dragHandleX = xForValue(greenLimit);
                if (Math.abs(x - dragHandleX) < trackView.glassSize(48) &&
                        Math.abs(y - markerY) < trackView.glassSize(48)){
                    dragTarget = 1;
                }
                dragHandleX = xForValue(redLimit);

                if (Math.abs(x - dragHandleX) < trackView.glassSize(48) &&
                        Math.abs(y - markerY) < trackView.glassSize(48)){
                    dragTarget = 2;
                }
                if (dragTarget != 0) return true;
                return false;
            }

            // Each finished drag is saved with commit, which writes synchronously; the keys mirror
            // the ones loadSettings reads.
            case MotionEvent.ACTION_UP:
                boolean foundTarget = false;
                if (dragTarget == 1) {
                    if (colorCoding == 1) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("green_value_pace_sec", Integer.toString(greenLimit));
                        editor.commit(); }
                    if (colorCoding == 2) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("red_value_speed",
                                Integer.toString(greenLimit));
                        editor.commit();
                    }
                    foundTarget = true;
                }

                if (dragTarget == 2) {
                    if (colorCoding == 1) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("red_value_pace_sec", Integer.toString(redLimit));
                        editor.commit(); }
                    if (colorCoding == 2) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("green_value_speed", Integer.toString(redLimit));
                        editor.commit();
                    }
                    foundTarget = true;
                }
                // Reset so that later moves without a new hit change nothing.
                dragTarget = 0;
                return foundTarget;

            case MotionEvent.ACTION_MOVE:
                if (dragTarget != 0) {
                    int touchValue;
                    // Pace mode turns x into seconds over 0..1080, matching xForValue, rounded
                    // down to 10 s; for example, x 365 on a 1080-wide view gives 360. Speed mode
                    // turns x into whole km/h over 0..40.
                    if (colorCoding == 1)
                        // pace
                        touchValue = ((int)(x * 18.0f * 60.0f / (float)trackView.getWidth()))/10 * 10;
                    else
                        touchValue = (int)(40 * (float)x / (float)trackView.getWidth());

                    if (colorCoding == 1) {
                        // The gap rule is applied before the outer bound, so the bound wins if
                        // they conflict. green stays at least 120 s below red but not below 180 s;
                        // red stays at least 120 s above green but not over 900 s.
                        if (dragTarget == 1) {
                            greenLimit = touchValue;
                            if ((redLimit - greenLimit) < 120) greenLimit = redLimit - 120;
                            if (greenLimit < 180) greenLimit = 180; // Min 3 min/km
                        }
                        if (dragTarget == 2) {
                            redLimit = touchValue;

                            if ((redLimit - greenLimit) < 120) redLimit = greenLimit + 120;
                            if (redLimit > 15 * 60) redLimit = 15 * 60; // Max 15 min/km
                        }
                    }
                    if (colorCoding == 2) {
                        // Speed mode follows the same pattern, with a 5 km/h gap and outer bounds
                        // of 4 and 35 km/h.
                        if (dragTarget == 1) {
                            greenLimit = touchValue;
                            if ((redLimit - greenLimit) < 5) greenLimit = redLimit - 5;
                            if (greenLimit < 4) greenLimit = 4; // Min 4 km/h
                        }
                        if (dragTarget == 2) {
                            redLimit = touchValue;
                            if ((redLimit - greenLimit) < 5) redLimit = greenLimit + 5;
                            if (redLimit > 35) redLimit = 35; // Max 35 km/h
                            return true;
                        }
                    }
                    return true;
                }
            }
        // Reached for moves without an active drag and for every other action.
        return false;
    }
}
