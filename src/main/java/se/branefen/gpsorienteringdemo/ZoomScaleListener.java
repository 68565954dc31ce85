package se.branefen.gpsorienteringdemo;

import android.graphics.Matrix;
import android.view.ScaleGestureDetector;

/**
 * Applies pinch and button zoom to the matrix shared with ZoomImageView.
 */
final class ZoomScaleListener extends
        ScaleGestureDetector.SimpleOnScaleGestureListener {

    final ZoomImageView zoomView;

    ZoomScaleListener(ZoomImageView zoomView) {
        super();
        this.zoomView = zoomView;
    }

    /**
     * Scale the map with the given scale factor. Any transitions
     * will be done with the focus points as center.
     * If the scaled map does not fill the view, it is scaled about the view center.
     * @return True.
     */
    public final boolean scaleAbout(float scaleFactor, float focusX, float focusY) {

        float oldScale = zoomView.scale;

        // Limit scale
        zoomView.scale *= scaleFactor;
        // When scale is clamped, the factor is recomputed so the matrix lands exactly on the
        // limit. Example: old scale 400 times 1.4 gives 560, so the factor becomes 1.25.
        if (zoomView.scale > zoomView.maxScale) {
            zoomView.scale = zoomView.maxScale;
            scaleFactor = zoomView.maxScale / oldScale;
        } else if (zoomView.scale < zoomView.minScale) {
            zoomView.scale = zoomView.minScale;
            scaleFactor = zoomView.minScale / oldScale;
        }

        // Must be updated before the clamps below use it.
        zoomView.maxTransX = ((zoomView.viewWidth * zoomView.scale) - zoomView.viewWidth) -
                (2 * zoomView.offsetX * zoomView.scale);
        zoomView.maxTransY = ((zoomView.viewHeight * zoomView.scale) - zoomView.viewHeight) -
                (2 * zoomView.offsetY * zoomView.scale);

        //
        // If the scaled content does not fill the view, scale
        // about the view center and correct the translation.
        //
        float newDx, newDy;
        // If either axis does not fill the view at the new scale, focusX and focusY are ignored
        // and the view centre is used.
        if (zoomView.contentWidth * zoomView.scale <= zoomView.viewWidth
                || zoomView.contentHeight * zoomView.scale <= zoomView.viewHeight) {
            zoomView.matrix.postScale(scaleFactor, scaleFactor, zoomView.viewWidth / 2f, zoomView.viewHeight / 2f);
            // Only zooming out can push the content past its bounds, so translation is corrected
            // only when the factor is below 1.
            if (scaleFactor < 1f) {
                zoomView.matrix.getValues(zoomView.matrixValues);
                float scaledContentWidth = Math.round(zoomView.contentWidth * zoomView.scale);
                float tx = zoomView.matrixValues[Matrix.MTRANS_X];
                float ty = zoomView.matrixValues[Matrix.MTRANS_Y];
                if (scaleFactor < 1) {
                    if (scaledContentWidth < zoomView.viewWidth) {
                        /** Map width less then view width, no translation in x direction */
                        if (ty < -zoomView.maxTransY) {
                            newDy = -(ty + zoomView.maxTransY);
                            zoomView.matrix.postTranslate(0, newDy);
                        } else if (ty > 0) {
                            newDy = -ty;
                            zoomView.matrix.postTranslate(0, newDy);
                        }
                    } else {
                        /** Map width fills the view, no translation in y direction */
                        if (tx < -zoomView.maxTransX) {
                            newDx = -(tx + zoomView.maxTransX);
                            zoomView.matrix.postTranslate(newDx, 0);
                        } else if (tx > 0) {
                            newDx = -tx;
                            zoomView.matrix.postTranslate(newDx, 0);
                        }
                    }
                }
            }
        } else {
            /**
             * The scaled content fills the view
             */
            zoomView.matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            // Zooming out about the focus can push the edges out of range, so tx and ty are
            // clamped back to between -maxTrans and 0.
            zoomView.matrix.getValues(zoomView.matrixValues);
            float tx = zoomView.matrixValues[Matrix.MTRANS_X];
            float ty = zoomView.matrixValues[Matrix.MTRANS_Y];
            if (scaleFactor < 1f) {
                if (tx < -zoomView.maxTransX) {
                    newDx = -(tx + zoomView.maxTransX);
                    zoomView.matrix.postTranslate(newDx, 0);
                } else if (tx > 0) {
                    newDx = -tx;
                    zoomView.matrix.postTranslate(newDx, 0);
                }
                if (ty < -zoomView.maxTransY) {
                    newDy = -(ty + zoomView.maxTransY);
                    zoomView.matrix.postTranslate(0, newDy);
                } else if (ty > 0) {
                    newDy = -ty;
                    zoomView.matrix.postTranslate(0, newDy);
                }
            }
        }
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        //
        // Limit the scale change per event
        //
        float scaleFactor = Math.max(0.80f, detector.getScaleFactor());
        // The change per event is held between 0.8 and 1.25. A detector factor of 1.6 is applied
        // as 1.25.
        scaleFactor = Math.min(1.25f, scaleFactor);

        return scaleAbout(scaleFactor, detector.getFocusX(), detector.getFocusY());
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Stops ACTION_MOVE from dragging while pinching; only a new ACTION_DOWN re-enables it.
        zoomView.touchMode = ZoomImageView.TOUCH_SCALE;
        // Returning true lets the detector go on to call onScale.
        return true;
    }
}
