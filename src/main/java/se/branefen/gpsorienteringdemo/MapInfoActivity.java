/*
 * Shows one map's details from string extras. The extras are name, code, shared, owner, country,
 * year, scale, calibrated, lat and lon, each shown after a localized label, with the name used as
 * the title. The coordinates are also kept in latText and lonText with a dot as the decimal
 * separator. The open-in-maps button is hidden when either coordinate is "-". Its click is handled
 * by OpenInMapsListener, which is built with this activity.
 */
package se.branefen.gpsorienteringdemo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MapInfoActivity extends AppCompatActivity
{
	private TextView ownerView = null;
	private TextView countryView = null;
	private TextView yearView = null;
	private TextView scaleView = null;
	private TextView calibratedView = null;
	private TextView latView = null;
	private TextView lonView = null;
	private TextView codeView = null;
	private TextView sharedView = null;
	private Button openMapsButton = null;

	/**
	 * These defaults apply only until onCreate replaces them with the extras.
	 */
	String latText = "0.0";
	String lonText = "0.0";
	boolean hasCoordinates = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.map_info);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		Bundle extras = this.getIntent().getExtras();

		this.setTitle(extras.getString("name"));

		latText = extras.getString("lat");
		// A comma becomes a dot, so "59,33" becomes "59.33". The text views below still show the
		// raw extras.
		latText = latText.replace(',', '.');
		lonText = extras.getString("lon");
		lonText = lonText.replace(',', '.');

		// "-" marks a missing coordinate, and both values must be present to enable the button.
		if(!latText.equals("-") && !lonText.equals("-"))
			hasCoordinates = true;

		codeView = (TextView) findViewById(R.id.map_info_code);
		codeView.setText(getString(R.string.code) + ": " + extras.getString("code"));

		sharedView = (TextView) findViewById(R.id.map_info_updownload);
		sharedView.setText(getString(R.string.shared) + ": " + extras.getString("shared"));

		ownerView = (TextView) findViewById(R.id.map_info_owner);
		ownerView.setText(getString(R.string.owner) + ": " + extras.getString("owner"));

		countryView = (TextView) findViewById(R.id.map_info_country);
		countryView.setText(getString(R.string.country) + ": " + extras.getString("country"));

		yearView = (TextView) findViewById(R.id.map_info_year);
		yearView.setText(getString(R.string.year) + ": " + extras.getString("year"));

		scaleView = (TextView) findViewById(R.id.map_info_scale);
		scaleView.setText(getString(R.string.scale) + ": " + extras.getString("scale"));

		calibratedView = (TextView) findViewById(R.id.map_info_calib);
		calibratedView.setText(getString(R.string.calibrated) + ": " + extras.getString("calibrated"));

		latView = (TextView) findViewById(R.id.map_info_lat);
		latView.setText(getString(R.string.latitude) + ": " + extras.getString("lat"));

		lonView = (TextView) findViewById(R.id.map_info_lon);
		lonView.setText(getString(R.string.longitude) + ": " + extras.getString("lon"));

		openMapsButton = (Button) findViewById(R.id.open_google_maps);
		openMapsButton.setOnClickListener(openMapsListener);

		// INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
		if(!hasCoordinates)
			openMapsButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * This initializer runs when the activity is constructed, before onCreate, so the listener
	 * already exists when it is attached above.
	 */
	View.OnClickListener openMapsListener = new OpenInMapsListener(this);

}
