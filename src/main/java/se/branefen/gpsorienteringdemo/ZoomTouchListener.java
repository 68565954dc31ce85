/*
 * Turns touches on the zoomable map into pinch zoom, one-finger panning and taps on the zoom
 * buttons, all by changing the ZoomImageView's matrix. Each event goes first to the scale
 * detector, then to the overlay, and is handled as a drag or a tap only if the overlay does not
 * consume it. The touch mode, touch points, scale and translation limits live in the view and are
 * shared with ZoomScaleListener. While the view is locked, events reach only the overlay.
 */
package se.branefen.gpsorienteringdemo;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/** Handles all touch gestures */

final class ZoomTouchListener implements View.OnTouchListener {

    final ZoomImageView zoomView;

    ZoomTouchListener(ZoomImageView zoomView) {
        this.zoomView = zoomView;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {

        //
        // Pass all motion to the scale detector unless the map is locked,
        // this will process multi-finger scale
        //
        if (zoomView.lockMode == ZoomImageView.NONE) {
            // Runs before the matrix values are read below, so any pinch step in this event is
            // already included in the translation the drag clamp starts from.
            zoomView.scaleDetector.onTouchEvent(event);
        }

        zoomView.matrix.getValues(zoomView.matrixValues);
        float transX = zoomView.matrixValues[Matrix.MTRANS_X];
        float transY = zoomView.matrixValues[Matrix.MTRANS_Y];
        // Compared with downTouch for taps and with lastTouch for drag deltas.
        PointF touchPoint = new PointF(event.getX(), event.getY());

        if (zoomView.lockMode == ZoomImageView.NONE) {
            /**
             * If no overlay is set, or it did not use the onTouch event,
             * we will process it further.
             */
            boolean processed = zoomView.overlay != null ? zoomView.overlay.onTouch(event) : false;

            // An event the overlay handled neither pans the map nor hits the zoom buttons.
            if (!processed) {
                switch(event.getAction()) {

                    // single finger touch
                    case MotionEvent.ACTION_DOWN :
                        // Track finger position
                        zoomView.lastTouch.set(event.getX(), event.getY());
                        // downTouch keeps the press point for tap detection, while lastTouch
                        // advances with each drag step.
                        zoomView.downTouch.set(zoomView.lastTouch);
                        zoomView.touchMode = ZoomImageView.TOUCH_DRAG;
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Ends dragging, so later moves do not pan until the next ACTION_DOWN.
                        zoomView.touchMode = ZoomImageView.NONE;
                        break;

                    case MotionEvent.ACTION_UP :
                        // a tap without movement may hit a zoom button
                        zoomView.touchMode = ZoomImageView.NONE;
                        // A tap means moving less than 3 pixels on both axes between press and
                        // release.
                        boolean xDiff = (int) Math.abs(touchPoint.x - zoomView.downTouch.x) < 3;
                        boolean yDiff = (int) Math.abs(touchPoint.y - zoomView.downTouch.y) < 3;
                        if (xDiff && yDiff) {
                            // Both hit boxes use the zoom-in bitmap's size and reach 5 pixels past
                            // it on each side; the button positions come from the view's first
                            // draw.
                            int bmWidth = zoomView.zoomInBitmap.getWidth();
                            int bmHeight = zoomView.zoomInBitmap.getHeight();

                            /** Zoom in */
                            if (touchPoint.x >= zoomView.zoomInX - 5 &&
                                    touchPoint.x < zoomView.zoomInX + bmWidth + 5&&
                                    touchPoint.y >= zoomView.zoomInY - 5 &&
                                    touchPoint.y < zoomView.zoomInY + bmHeight + 5) {
                                // Buttons zoom by a fixed 1.4 in or 0.7 out about zoomCenter,
                                // through the same scale limits as pinches.
                                zoomView.scaleListener.scaleAbout(1.4f, zoomView.zoomCenterX, zoomView.zoomCenterY);
                            }
                            /** Zoom out */
                            if (touchPoint.x >= zoomView.zoomOutX - 5 &&
                                    touchPoint.x < zoomView.zoomOutX + bmWidth + 5 &&
                                    touchPoint.y >= zoomView.zoomOutY - 5 &&
                                    touchPoint.y < zoomView.zoomOutY + bmHeight + 5) {
                                zoomView.scaleListener.scaleAbout(0.7f, zoomView.zoomCenterX, zoomView.zoomCenterY);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE :
                        if (zoomView.touchMode == ZoomImageView.TOUCH_DRAG) {
                            float newTranslateX, newTranslateY, rdx, rdy;

                            // Deltas are measured per event from the last handled move, not from
                            // the press point.
                            float deltaX = touchPoint.x - zoomView.lastTouch.x;
                            float deltaY = touchPoint.y - zoomView.lastTouch.y;

                            float scaledContentWidth = Math.round(zoomView.contentWidth * zoomView.scale);
                            float scaledContentHeight = Math.round(zoomView.contentHeight * zoomView.scale);

                            /** Limit the delta translation so that we remain within useful bounds.
                             * These are scale dependent.
                             */
                            if (scaledContentWidth < zoomView.viewWidth) {
                                /** No movement in x direction */
                                rdx = 0f;

                                // Translation is kept in [-maxTransY, 0]: with maxTransY 200,
                                // transY -180 and deltaY -40, the new value -220 passes the limit,
                                // so rdy is -20 and the map stops at -200.
                                newTranslateY = transY + deltaY;
                                if (newTranslateY > 0)
                                    rdy = -transY;
                                else if (newTranslateY < -zoomView.maxTransY)
                                    rdy = -(transY + zoomView.maxTransY);
                                else
                                    rdy = deltaY;
                            }
                            else if (scaledContentHeight < zoomView.viewHeight) {
                                // Content shorter than the view cannot pan vertically; only x is
                                // clamped, in the same way as y above.
                                rdy = 0f;
                                newTranslateX = transX + deltaX;
                                if (newTranslateX > 0)
                                    rdx = -transX;
                                else if (newTranslateX < -zoomView.maxTransX)
                                    rdx = -(transX + zoomView.maxTransX);
                                else
                                    rdx = deltaX;
                            }
                            else {
                                // Each axis is clamped on its own: transX -50 with deltaX 80 would
                                // give 30 > 0, so rdx is 50 and the left edge stops at 0.
                                newTranslateX = transX + deltaX;
                                if (newTranslateX > 0)
                                    rdx = -transX;
                                else if (newTranslateX < -zoomView.maxTransX)
                                    rdx = -(transX + zoomView.maxTransX);
                                else
                                    rdx = deltaX;

                                newTranslateY = transY + deltaY;
                                if (newTranslateY > 0)
                                    rdy = -transY;
                                else if (newTranslateY < -zoomView.maxTransY)
                                    rdy = -(transY + zoomView.maxTransY);
                                else
                                    rdy = deltaY;
                            }

                            zoomView.matrix.postTranslate(rdx, rdy);

                            // Track finger position
                            zoomView.lastTouch.set(touchPoint.x, touchPoint.y);
                        }
                        break;
                }
            }
        }
        else {
            // While locked, the overlay still gets every event, but no pan, zoom or tap is done.
            if (zoomView.overlay != null)
                zoomView.overlay.onTouch(event);
        }

        zoomView.setImageMatrix(zoomView.matrix);
        zoomView.invalidate();

        // Returning true for every event keeps the later move and up events coming to this
        // listener.
        return true;
    }
}
