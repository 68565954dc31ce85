/*
 * Contract for a map layer that paints itself on a Canvas and handles touch events.
 */
package se.branefen.gpsorienteringdemo;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface MapLayer {

	public void draw(Canvas canvas);

	public boolean onTouch(MotionEvent event);
}
