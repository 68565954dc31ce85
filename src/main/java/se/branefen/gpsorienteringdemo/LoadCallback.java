package se.branefen.gpsorienteringdemo;

public abstract interface LoadCallback {
	public abstract void onLoaded();
}
