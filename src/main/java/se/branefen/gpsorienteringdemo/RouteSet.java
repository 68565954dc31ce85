/*
 * Named, ordered collection of Route objects for a ResultMapActivity; getLastRoute returns the
 * most recently added route and throws NoSuchElementException when the set is empty.
 */
package se.branefen.gpsorienteringdemo;

import java.util.Vector;

public final class RouteSet
{
	final ResultMapActivity activity;
	Vector routes = null;
	public String name = "";
	public int size()
	{
		return this.routes.size();
	}
	public boolean addRoute(Route route)
	{
		return this.routes.add(route);
	}
	public Route getLastRoute()
	{
		return (Route)this.routes.lastElement();
	}
	public RouteSet(ResultMapActivity resultMapActivity)
	{
		this.activity = resultMapActivity;
		this.routes = new Vector();
		this.name = "";
	}
}
