package se.branefen.gpsorienteringdemo;

import java.util.Vector;

public final class RouteSet
{
	final ResultMapActivity activity;
	Vector routes = null;
	public String name = "";
	public int size()
	{
		int i = this.routes.size();
		return i;
	}
	public boolean addRoute(Route paramRoute)
	{
		boolean bool = this.routes.add(paramRoute);
		return bool;
	}
	public Route getLastRoute()
	{
		Route localRoute = (Route)this.routes.lastElement();
		return localRoute;
	}
	public RouteSet(ResultMapActivity paramResultMapActivity)
	{
		this.activity = paramResultMapActivity;
		Vector localVector = new Vector();
		this.routes = localVector;
		this.name = "";
	}
}
