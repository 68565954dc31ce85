/*
 * Ordered Vector of points for one route, with valid and index fields that callers set.
 */
package se.branefen.gpsorienteringdemo;

import java.util.Vector;

public final class Route
{
	final ResultMapActivity activity;
	public boolean valid;
	public Vector points;
	public int index;
	public Route(ResultMapActivity resultMapActivity)
	{
		this.activity = resultMapActivity;
		this.points = new Vector();
	}
}
