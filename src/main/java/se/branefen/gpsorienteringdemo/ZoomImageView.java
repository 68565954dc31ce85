package se.branefen.gpsorienteringdemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that displays a bitmap which the user can zoom and pan.
 * The map layer is drawn on top of the image in the onDraw method.
 */

public final class ZoomImageView extends ImageView {

    /**
     * Each listener keeps this view as its owner; ZoomTouchListener and ZoomScaleListener read and
     * write its fields directly.
     */
    Context context;

    Matrix matrix = new Matrix();

    ZoomScaleListener scaleListener;

    ScaleGestureDetector scaleDetector;

    /**
     * Holds NONE, TOUCH_DRAG or TOUCH_SCALE. ACTION_DOWN sets drag, onScaleBegin sets scale, and a
     * pointer or finger lift clears it.
     */
    int touchMode = NONE;

    /** Used to disable the map buttons and gestures 
     * @see #setLockMode */
    int lockMode = NONE;

    /** The map layer displayed on top of the bitmap. */
    MapLayer overlay = null;

    Bitmap zoomInBitmap = null;
    private Bitmap zoomOutBitmap = null;

    /** Image coordinates of zoom in button. */
    float zoomInX = 0, zoomInY = 0;

    /** Image coordinates of zoom out button. */
    float zoomOutX = 0, zoomOutY = 0;

    /** Image coordinate of the point to center on when zoom buttons are clicked. */
    float zoomCenterX = 0, zoomCenterY = 0;

    /**
     * Button positions are worked out once, on the first draw, from the canvas size. They are not
     * recomputed if the view size changes later.
     */
    private boolean zoomInitialized = false;

    private boolean showZoomGlass = true;
    private int glassSizeCache = 0;

    /**
     * imageWidth and imageHeight come from setImageBitmap. onMeasure divides by them, so a bitmap
     * must be set before the view is measured.
     */
    float viewWidth, viewHeight, imageWidth, imageHeight;
    /**
     * Margin on each side after the image is fitted into the view at scale 1.
     */
    float offsetX, offsetY;
    float contentWidth, contentHeight;

    PointF lastTouch = new PointF();
    PointF downTouch = new PointF();

    /**
     * How far the matrix translation may go below zero on each axis. It depends on scale, so
     * scaleAbout recomputes it on every zoom.
     */
    float maxTransX, maxTransY;

    final static int NONE = 0;
    final static int TOUCH_DRAG = 1;
    final static int TOUCH_SCALE = 2;

    /**
     * scale is relative to the fitted image, so 1 shows the whole image. scaleAbout keeps it
     * within minScale and maxScale.
     */
    float minScale = 1f;
    float maxScale = 500f;
    float scale = 1f;

    int transScale = 1;

    /**
     * Nine-value buffer for Matrix.getValues. It is refreshed before any translation or scale is
     * read from it.
     */
    float[] matrixValues;


    /**
     * ZoomImageView constructor.
     *
     * @param overlay The MapLayer to display on top of the bitmap image.
     * @param ctx The context for this class, normally the activity that uses this view.
     */
    public ZoomImageView(MapLayer overlay, Context ctx) {
        super(ctx);

        super.setClickable(true);
        context = ctx;
        this.overlay = overlay;

        zoomInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in_button);
        zoomOutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out_button);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        showZoomGlass = settings.getBoolean("show_zoom_glass", false);

        /** Render this view in software */
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        scaleListener = new ZoomScaleListener(this);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);

        /** Make sure the matrix is correctly set ... */
        matrix.setTranslate(1f, 1f);

        matrixValues = new float[9];

        /** Now we can set the matrix in the view */
        setImageMatrix(matrix);

        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new ZoomTouchListener(this));
    }

    /**
     * Tells the view not to show the zoom buttons.
     */
    public final void hideZoomGlass() {
        showZoomGlass = false;
    }

    /**
     * Set the lockMode, used to disable zoom buttons and map gestures.
     */
    public final void setLockMode(int newLockMode) {
        lockMode = newLockMode;
    }

    /**
     * Some GUI elements should be larger on devices with a higher
     * resolution. This function can be used to adjust
     * sizes of elements to fit the screen.
     *
     * @param smallSize Base size of the element
     * @return Adjusted size
     */
    protected final int glassSize(int smallSize) {
        // Measured once and cached. Before layout the size is 0, so the cache stays 0 and is
        // retried on the next call. Example: base 60 gives 30 at 320, 40 at 480, 60 at 800 and 90
        // at 1080.
        if (glassSizeCache == 0)
            glassSizeCache = Math.max(getWidth(), getHeight());

        if (glassSizeCache <= 320)
            return Math.max(smallSize / 2, 1);
        if (glassSizeCache < 640)
            return Math.max(smallSize * 2 / 3, 1);
        if (glassSizeCache >= 960)
            return smallSize * 3/2;

        return smallSize;
    }

    /** Saves the current scale and the image coordinates of the view center */
    public final void saveMatrix() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putFloat("matrixscale", scale);

        /** Figure out the image coordinates of the center screen point */
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        // Screen centre minus translation, divided by the matrix scale, gives image pixels.
        // Example: width 800, transX -200, scale 2 gives (400 + 200) / 2 = 300.
        float screenX = getWidth() / 2f - transX;
        float screenY = getHeight() / 2f - transY;

        float imageX = screenX / matrixValues[Matrix.MSCALE_X];
        float imageY = screenY / matrixValues[Matrix.MSCALE_Y] * transScale;

        // Both stored coordinates end up multiplied by transScale once; onMeasure divides by it
        // again when restoring.
        editor.putFloat("matrixtransx", imageX * transScale);
        editor.putFloat("matrixtransy", imageY);
        // Tells onMeasure that the saved scale and centre may be restored.
        editor.putBoolean("matrixvalid", true);
        editor.commit();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Refreshed on every draw, because saveMatrix reads these values without refreshing them.
        matrix.getValues(matrixValues);

        // draw overlay
        if (overlay != null)
            overlay.draw(canvas);

        /** Only do this once */
        if (!zoomInitialized) {
            int bmWidth = zoomInBitmap.getWidth();
            int bmHeight = zoomInBitmap.getHeight();

            // The zoom in button sits 10 px right of the horizontal centre and zoom out 10 px left
            // of it, both 5 px from the top. Example: width 800 and a 64 px button give 410 and
            // 326.
            zoomInX = (canvas.getWidth() / 2) + 10;
            zoomInY = 5;

            zoomOutX = (canvas.getWidth() / 2) - bmWidth - 10;
            zoomOutY = 5;

            // Both buttons zoom about this point, the canvas centre.
            zoomCenterX = canvas.getWidth() / 2;
            zoomCenterY = canvas.getHeight() / 2;

            zoomInitialized = true;
        }

        if (showZoomGlass) {
            canvas.drawBitmap(zoomInBitmap, zoomInX, zoomInY, null);
            canvas.drawBitmap(zoomOutBitmap, zoomOutX, zoomOutY, null);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        //
        // Rescale image
        //
        float scaleX = (float) viewWidth / imageWidth;
        float scaleY = (float) viewHeight / imageHeight;
        // The smaller ratio fits the whole image. Example: a 2000x2000 image in an 800x1200 view
        // gives 0.4, an 800x800 image, and offsetY (1200 - 800) / 2 = 200.
        float imageScale = Math.min(scaleX, scaleY);

        // setScale replaces the whole matrix, which drops any earlier pan or zoom. That is why
        // scale is reset to 1 here.
        matrix.setScale(imageScale, imageScale);
        setImageMatrix(matrix);
        scale = 1f;

        // Center the image
        offsetY = viewHeight - (imageScale * imageHeight);
        offsetX = viewWidth - (imageScale * imageWidth);
        offsetY /= 2;
        offsetX /= 2;
        matrix.postTranslate(offsetX, offsetY);

        // On-screen size of the fitted image at scale 1.
        contentWidth = viewWidth - (2 * offsetX);
        contentHeight = viewHeight - (2 * offsetY);

        // The same formula is used in scaleAbout; keep the two in step.
        maxTransX = ((viewWidth * scale) - viewWidth) -
                    (2 * offsetX * scale);
        maxTransY = ((viewHeight * scale) - viewHeight) -
                    (2 * offsetY * scale);

        /** Restore scale from last saved state */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean valid = settings.getBoolean("matrixvalid", false);
        if (valid) {
            float matrixScale = settings.getFloat("matrixscale", 1f);
            float imageX = settings.getFloat("matrixtransx", 0f);
            float imageY = settings.getFloat("matrixtransy", 0f);

            /** Calculate screen coordinates of where we need to center from image coord */
            float screenX = offsetX + imageX * imageScale / transScale;
            float screenY = offsetY + imageY * imageScale / transScale;

            // Example: a saved scale of 2 gives a focusFactor of 1.5, so the focus lies 1.5 times
            // as far from the view centre as screenX. If the scaled content does not fill the
            // view, scaleAbout ignores the focus.
            float focusFactor = 1f / matrixScale + 1f;
            scaleListener.scaleAbout(matrixScale, (screenX - viewWidth / 2f) * focusFactor + viewWidth / 2f,
                    focusFactor * (screenY - viewHeight / 2f) + viewHeight / 2f);
        }

        // Applies the fitted, and possibly restored, matrix to the view.
        setImageMatrix(matrix);
    }

    /**
     * Sets the bitmap to display and remembers its size.
     */
    @Override
    public final void setImageBitmap(Bitmap bm) {
        // bm must not be null, because its size is read right away.
        super.setImageBitmap(bm);
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
    }
}
