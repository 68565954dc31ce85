/*
 * Tabbed main screen with three list fragments in a ViewPager, and the second tab selected at
 * start. Child screens report back through onActivityResult, where request and result codes pick
 * which fragment list to reload. Other screens can set the "refresh_results" preference, and
 * onResume then reloads both the course and result lists once. A username dialog is shown when
 * none is stored.
 */
package se.branefen.gpsorienteringdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
	/**
	 * This field holds the MapListFragment, and reloadMapList is called on it.
	 */
	private MapListFragment courseListFragment = null;
	/**
	 * This field holds the CourseListFragment, and loadCourses is called on it.
	 */
	private CourseListFragment resultListFragment = null;
	/**
	 * This field holds the ResultListFragment, and reloadResultList is called on it.
	 */
	private ResultListFragment mapListFragment = null;
	private ViewPager viewPager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Code 8 on RESULT_OK marks "matrixvalid" false. It then opens EditCourseActivity for the
		// returned course name under code 35 and reloads the course list. It expects data to carry
		// a "coursename" extra.
		if(requestCode == 8)
		{
			if(resultCode != Activity.RESULT_OK)
				return;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("matrixvalid", false);
			// commit() writes synchronously, so the flag is stored before EditCourseActivity is
			// started.
			editor.commit();

			Intent intent = new Intent(this, EditCourseActivity.class);
			Bundle bun = new Bundle();
			bun.putString("coursename", data.getExtras().getString("coursename"));
			intent.putExtras(bun);
			startActivityForResult(intent, 35);

			resultListFragment.loadCourses();
		}
		else if(requestCode == 47 || requestCode == 31 || requestCode == 39
				|| (requestCode == 35 && resultCode == 219)
				|| (requestCode == 23 && resultCode == 219))
		{
			// The course list reloads for codes 47, 31 and 39 with any result. For codes 35 and 23
			// it reloads only when the result is 219.
			resultListFragment.loadCourses();
		}
		else if(requestCode == 14 || requestCode == 48 || requestCode == 6)
		{
			// Codes 14, 48 and 6 reload only the map list.
			courseListFragment.reloadMapList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.main_tab);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		courseListFragment = MapListFragment.newInstance();
		resultListFragment = CourseListFragment.newInstance();
		mapListFragment = ResultListFragment.newInstance();
		List masterFragmentsList = new ArrayList<>();
		masterFragmentsList.add(courseListFragment);
		masterFragmentsList.add(resultListFragment);
		masterFragmentsList.add(mapListFragment);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager(), masterFragmentsList));
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		// Index 1 selects the second tab when the screen opens.
		tabLayout.getTabAt(1).select();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The flag is cleared here so that the onResume right after onCreate does not reload
		// fragments that were just created.
		editor.putBoolean("refresh_results", false);
		editor.commit();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String username = prefs.getString("username", "");

		// An empty username means none was ever saved. The OK button hands the edit box to
		// UsernameDialogListener.
		if(username.equals(""))
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);

			dlg.setTitle(R.string.enter_username);

			final EditText editBox = new EditText(this);
			dlg.setView(editBox);
			editBox.setInputType(InputType.TYPE_CLASS_TEXT);

			dlg.setPositiveButton(getString(R.string.ok), new UsernameDialogListener(this, editBox));

			dlg.setNegativeButton(getString(R.string.cancel), new EmptyDialogListener( this));
			dlg.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids 1, 2, 8 and 3 are matched in onOptionsItemSelected, and their menu order
		// follows the add order here.
		menu.add(0, 1, 0, R.string.transfer);
		menu.add(0, 2, 0, R.string.strava_connection);
		menu.add(0, 8, 0, R.string.settingsText);
		menu.add(0, 3, 0, R.string.help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case 1:
			new AlertDialog.Builder(this).setTitle("Demo Version")
				.setMessage(getString(R.string.disabled_share)).setNeutralButton("OK", null).show();
			return true;
		case 2:
			new AlertDialog.Builder(this).setTitle("Demo Version")
				.setMessage(getString(R.string.disabled_strava)).setNeutralButton("OK", null).show();
			return true;
		case 8:
			// Request code 18 has no branch in onActivityResult, so returning from settings
			// reloads nothing.
			startActivityForResult(new Intent(this, SettingsActivity.class), 18);
			return true;
		case 3:
			startActivityForResult(new Intent(this, HelpActivity.class), 10);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The flag is reset before reloading, so one setting of it causes exactly one reload of
		// the course and result lists.
		if(prefs.getBoolean("refresh_results", false))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("refresh_results", false);
			editor.commit();

			resultListFragment.loadCourses();
			mapListFragment.reloadResultList();
		}

		super.onResume();
	}


}
