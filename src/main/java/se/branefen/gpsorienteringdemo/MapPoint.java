package se.branefen.gpsorienteringdemo;

public final class MapPoint {
	final ResultMapActivity activity;
    public double mapX = 0.0D;
    public double mapY = 0.0D;
  	public float width = 0.0F;
  	public float height = 0.0F;
    public float accuracy = 0.0F;
    public long timestamp = 0L;
    
	public MapPoint(ResultMapActivity paramResultMapActivity, double paramDouble1, double paramDouble2, float paramFloat, long paramLong)
    {
    activity = paramResultMapActivity;
    mapX = paramDouble1;
    mapY = paramDouble2;
    accuracy = paramFloat;
    timestamp = paramLong;
    }
}
