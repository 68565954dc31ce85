/*
 * Callback run on the UI thread after ResultLoadTask finishes parsing new result files.
 */
package se.branefen.gpsorienteringdemo;

public interface LoadCallback {
	public void onLoaded();
}
