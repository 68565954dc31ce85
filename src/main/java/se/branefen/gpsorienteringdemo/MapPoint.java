/*
 * Holds one map-projected position with its accuracy and timestamp; width and height start at zero
 * and the constructor does not set them.
 */
package se.branefen.gpsorienteringdemo;

public final class MapPoint {
	final ResultMapActivity activity;
    public double mapX = 0.0D;
    public double mapY = 0.0D;
  	public float width = 0.0F;
  	public float height = 0.0F;
    public float accuracy = 0.0F;
    public long timestamp = 0L;
    
	public MapPoint(ResultMapActivity resultMapActivity, double x, double y, float pointAccuracy, long time)
    {
    activity = resultMapActivity;
    mapX = x;
    mapY = y;
    accuracy = pointAccuracy;
    timestamp = time;
    }
}
