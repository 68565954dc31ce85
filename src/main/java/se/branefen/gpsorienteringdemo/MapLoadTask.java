package se.branefen.gpsorienteringdemo;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

final class MapLoadTask extends AsyncTask {
	final ResultMapActivity activity;
	private ProgressDialog progressdialog = null;

	MapLoadTask(ResultMapActivity resultMapActivity) {
		activity = resultMapActivity;
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		String str1 = activity.loadResult(activity.resultFile, activity.routeData);
		if (!str1.equals("")) {
			activity.finish();
			return str1;
		}
		if (!activity.mapMissing) {
			File dir = Environment.getExternalStorageDirectory();
			File localFile2 = new File(dir + "/gpsorienteering/maps");
			MapFileFilter localFileNameFilter = new MapFileFilter(activity.mapName);
			String mapPath = localFile2.toString() + "/" + localFileNameFilter.findMapFile();
			activity.mapBitmap = activity.decodeBitmap(mapPath);
			if (activity.mapBitmap == null) {
				activity.finish();
				return activity.getString(R.string.msg_map_load_failed);
			}
			activity.mapView.setImageBitmap(activity.mapBitmap);
		}
		activity.mapView.transScale = activity.projection.getDensity();
		return "";
	}

	@Override
	protected final void onPostExecute(Object result) {
		String error = (String) result;
		progressdialog.dismiss();
		if (!error.equals("")) {
			Toast.makeText(activity, error, 1).show();
			return;
		}
		activity.setContentView(activity.mapView);

		activity.lastTimestamp = ((MapPoint) activity.routeData.getLastRoute().points
				.lastElement()).timestamp;
		activity.bubble = new ScaleBar(activity.mapView, activity.projection);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		ResultMapActivity localResultMapActivity = activity;
		ProgressDialog localProgressDialog2 = new ProgressDialog(
				localResultMapActivity);
		progressdialog = localProgressDialog2;
		progressdialog.setProgressStyle(0);
		progressdialog.setMessage(activity.getString(R.string.loading));
		progressdialog.show();
	}
}
