/*
 * Splash screen that prepares storage before the main screen. onCreate calls
 * checkPermissionAndStart. If write access to external storage is missing, it is requested, and
 * the result handler either retries or closes. Once access is granted, createFolders builds the
 * gpsorienteering folder tree and copies example files on first setup. It then normalizes image
 * extensions in the maps folder. A Timer runs RefreshTimerTask after two seconds whether or not
 * createFolders succeeded. startMainActivity opens MainActivity and ends the splash.
 */
package se.branefen.gpsorienteringdemo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

public class GpsOrienteringMain extends Activity
{
	private DialogInterface.OnClickListener dialogClickListener = new RefreshDialogListener(this);

	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermissionAndStart()
	{
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
			{
				// Request code 1 is the one matched in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);
			}
		else
		{
			createFolders();
			Timer timer = new Timer();
			// The task runs 2000 ms later on the Timer's background thread, not on the UI thread.
			timer.schedule(new RefreshTimerTask(this), 2000  );
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
		// On a grant, calling checkPermissionAndStart again now takes its else branch and creates
		// the folders. A denial or cancelled request closes the splash.
		case 1:
			{
			// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					checkPermissionAndStart();
				else
					finish();
				return;
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams. Callers must not
	 * reuse either stream.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;

		while((len = in.read(buffer)) != -1)
			out.write(buffer, 0, len);
		in.close();
		out.flush();
		out.close();
	}

	/**
	 * For each file the filter returns, strips oldExt and renames twice: first to the stem plus
	 * "tmp", then to the stem plus newExt. The stem keeps its dot, so "map.JPG" goes to "map.tmp"
	 * and then to "map.jpg". The return values of renameTo are ignored.
	 */
	private void renameMapFiles(String oldExt, String newExt)
	{
		File root = Environment.getExternalStorageDirectory();
		File sdDir = new File(root + "/gpsorienteering/maps");

		ExtensionFilter filterJPG = new ExtensionFilter(GpsOrienteringMain.this, oldExt);
		String[] files = sdDir.list(filterJPG);

		int numfiles = files.length;
		for(int i = 0; i < numfiles; i++)
		{
			// The name is checked again with endsWith before it is cut, because the substring
			// below assumes the name really ends with oldExt.
			if(files[i].endsWith(oldExt))
			{
				String nameWithoutExt = files[i].substring(0, files[i].length() - oldExt.length());
				String tmpName = nameWithoutExt + "tmp";
				String newName = nameWithoutExt + newExt;
				File oldFile = new File(sdDir, nameWithoutExt + oldExt);
				File newFileTmp = new File(sdDir, tmpName);
				File newFile = new File(sdDir, newName);
				oldFile.renameTo(newFileTmp);
				newFileTmp.renameTo(newFile);
			}
		}
	}

	// Opens the main activity and closes the splash screen
	static void startMainActivity(GpsOrienteringMain main)
	{
		// The splash finishes right after starting MainActivity, so request code 46 never returns
		// a result here.
		main.startActivityForResult(new Intent(main, MainActivity.class), 46);
		main.finish();
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	private boolean createFolders()
	{
		if(!GpxUtils.isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.SDCard_not_mounted), Toast.LENGTH_SHORT).show();
			return false;
		}

		// doCopyExample is set only when the root gpsorienteering folder had to be created.
		// Example files are therefore copied only on first setup.
		boolean doCopyExample = false;

		File path = Environment.getExternalStorageDirectory();

		// Each step sets its code before testing success, and a failure stops every later step.
		// The code shown is therefore the failing step's. For example, a failed mkdirs for
		// "courses" shows "102". Code "100" means the storage root is not writable, and "110"
		// means the example copy failed.
		String errStr = "";

		boolean success = true;
		if(success && path.canWrite())
		{
			File gpsDir = new File(path + "/gpsorienteering");
			success = gpsDir.exists();
			if(!success)
			{
				success = gpsDir.mkdirs();
				doCopyExample = true;
				errStr = "101";
			}

			if(success)
			{
				File gpsCourses = new File(path + "/gpsorienteering/courses");
				success = gpsCourses.exists();
				if(!success)
				{
					success = gpsCourses.mkdirs();
					errStr = "102";
				}
			}
			if(success)
			{
				File gpsResults = new File(path + "/gpsorienteering/result");
				success = gpsResults.exists();
				if(!success)
				{
					success = gpsResults.mkdirs();
					errStr = "103";
				}
			}
			if(success)
			{
				File gpsMaps = new File(path + "/gpsorienteering/maps");
				success = gpsMaps.exists();
				if(!success)
				{
					success = gpsMaps.mkdirs();
					errStr = "104";
				}
			}
			if(success)
			{
				File gpsImportCourses = new File(path + "/gpsorienteering/courses_import");
				success = gpsImportCourses.exists();
				if(!success)
				{
					success = gpsImportCourses.mkdirs();
					errStr = "105";
				}
			}
			if(success)
			{
				File gpsExportResults = new File(path + "/gpsorienteering/export");
				success = gpsExportResults.exists();
				if(!success)
				{
					success = gpsExportResults.mkdirs();
					errStr = "106";
				}
			}

			// Runs after the folder chain because the examples are written into the maps, courses
			// and result folders created above.
			if(success && doCopyExample)
			{
				success = copyExampleFiles();
				errStr = "110";
			}

			if(success)
				renameAllImageExtensions();
		}
		else
		{
			success = false;
			errStr = "100";
		}

		// Failure only shows a dialog. The boolean result is ignored by checkPermissionAndStart,
		// which still schedules the timer.
		if(!success)
			new AlertDialog.Builder(this).setTitle(R.string.fatal_error)
				.setMessage(getString(R.string.make_folder_error) + errStr)
				.setNeutralButton("OK", null).show();

		return success;
	}

	/**
	 * Copies four bundled assets to fixed names under the maps, courses and result folders. Any
	 * exception makes it return false, and files already copied stay in place.
	 */
	private boolean copyExampleFiles()
	{
		AssetManager assetManager = getResources().getAssets();
		File extDir = Environment.getExternalStorageDirectory();

		boolean success;
		try
		{
			InputStream ifStream = assetManager.open("example_map.jpg");
			OutputStream ofStream = new FileOutputStream(extDir + "/gpsorienteering/maps/ExampleMap.jpg");
			copyStream(ifStream, ofStream);
			ifStream = assetManager.open("example_map.xml");
			ofStream = new FileOutputStream(extDir + "/gpsorienteering/maps/ExampleMap.xml");
			copyStream(ifStream, ofStream);

			ifStream = assetManager.open("example_course.gpx");
			ofStream = new FileOutputStream(extDir + "/gpsorienteering/courses/ExampleCourse.gpx");
			copyStream(ifStream, ofStream);
			ifStream = assetManager.open("example_result.gpx");
			ofStream = new FileOutputStream(extDir + "/gpsorienteering/result/ExampleCourse 120324 1054.gpx");
			copyStream(ifStream, ofStream);

			success = true;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			success = false;
		}

		return success;
	}

	private void renameAllImageExtensions()
	{
		// Maps all upper-case and "jpeg" variants to lower-case extensions. "JPEG" and "jpeg" both
		// end up as "jpg".
		renameMapFiles("JPG", "jpg");
		renameMapFiles("JPEG", "jpg");
		renameMapFiles("jpeg", "jpg");
		renameMapFiles("PNG", "png");
		renameMapFiles("GIF", "gif");
		renameMapFiles("TIF", "tif");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		checkPermissionAndStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids 1 to 3 are matched in onOptionsItemSelected, where ids 1 and 2 only show a demo
		// notice.
		menu.add(0, 1, 0, R.string.transfer);
		menu.add(0, 2, 0, "Strava");
		menu.add(0, 3, 0, R.string.help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case 1:
			new AlertDialog.Builder(GpsOrienteringMain.this).setTitle("Demo Version")
				.setMessage(getString(R.string.disabled_share)).setNeutralButton("OK", null).show();
			return true;
		case 2:
			new AlertDialog.Builder(GpsOrienteringMain.this).setTitle("Demo Version")
				.setMessage(getString(R.string.disabled_strava)).setNeutralButton("OK", null).show();
			return true;
		case 3:
			startActivityForResult(new Intent(this, HelpActivity.class), 10);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
