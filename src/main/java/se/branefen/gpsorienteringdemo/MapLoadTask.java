/*
 * Loads a saved result and its map image off the UI thread for a ResultMapActivity, then shows the
 * map. onPreExecute shows a spinner. doInBackground fills the activity's route data and bitmap and
 * returns an error string, which is empty on success. onPostExecute dismisses the spinner and
 * either toasts the error or shows the map view and builds the scale bar. The task reads and
 * writes activity fields directly, so resultFile, routeData, mapView and projection must be set
 * before it runs.
 */
package se.branefen.gpsorienteringdemo;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

final class MapLoadTask extends AsyncTask {
	final ResultMapActivity activity;
	private ProgressDialog progressDialog = null;

	MapLoadTask(ResultMapActivity resultMapActivity) {
		activity = resultMapActivity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		String loadError = activity.loadResult(activity.resultFile, activity.routeData);
		// A non-empty string from loadResult is an error message; the activity is finished and the
		// message goes to onPostExecute for the toast.
		if (!loadError.equals("")) {
			activity.finish();
			return loadError;
		}
		// When mapMissing is set, no bitmap is decoded and mapView keeps its current image.
		if (!activity.mapMissing) {
			File dir = Environment.getExternalStorageDirectory();
			File mapDir = new File(dir + "/gpsorienteering/maps");
			MapFileFilter mapFileFilter = new MapFileFilter(activity.mapName);
			String mapPath = mapDir.toString() + "/" + mapFileFilter.findMapFile();
			activity.mapBitmap = activity.decodeBitmap(mapPath);
			if (activity.mapBitmap == null) {
				activity.finish();
				return activity.getString(R.string.msg_map_load_failed);
			}
			activity.mapView.setImageBitmap(activity.mapBitmap);
		}
		// transScale starts at the projection's density whether or not a map was loaded.
		activity.mapView.transScale = activity.projection.getDensity();
		return "";
	}

	@Override
	protected final void onPostExecute(Object result) {
		String error = (String) result;
		progressDialog.dismiss();
		if (!error.equals("")) {
			Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
			return;
		}
		activity.setContentView(activity.mapView);

		// Needs at least one route with at least one point, because lastElement throws on an empty
		// Vector.
		activity.lastTimestamp = ((MapPoint) activity.routeData.getLastRoute().points
				.lastElement()).timestamp;
		activity.scaleBar = new ScaleBar(activity.mapView, activity.projection);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(activity.getString(R.string.loading));
		progressDialog.show();
	}
}
