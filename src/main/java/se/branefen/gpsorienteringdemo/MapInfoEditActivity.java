/*
 * Shows and edits the stored details of one map, whose name arrives as the "name" intent extra and
 * whose data `MapCalibration.loadMap` reads from that name plus ".xml". `onCreate` fills two text
 * fields (country, owner) and two spinners (scale, year of the map) from the loaded values. Each
 * spinner starts with a blank entry and selects the item whose text equals the stored value. The
 * save button gets a `SaveMapInfoListener` built with this activity. The views, `mapInfo` and
 * `username` are package-visible fields.
 */
package se.branefen.gpsorienteringdemo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MapInfoEditActivity extends AppCompatActivity {
    private String mapName = "";
    EditText countryField = null;
    Spinner fromYearSpinner = null;
    EditText ownerField = null;
    Spinner scaleSpinner = null;
    private ArrayAdapter scaleAdapter;
    private ArrayAdapter yearAdapter;
    private Button saveButton = null;
    MapCalibration mapInfo = new MapCalibration();
    String username = "";

    /**
     * Built during field initialisation, before `onCreate` runs. It only takes effect once
     * `onCreate` attaches it to the save button.
     */
    View.OnClickListener saveClickListener = new SaveMapInfoListener(this);

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_info_edit);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowTitleEnabled(true);


        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with a "name" entry. The name becomes both the
        // title and the file base, so "forest" loads "forest.xml".
        mapName = extras.getString("name");
        setTitle(mapName);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty when no username has been saved. It is not read again in this class.
        username = prefs.getString("username","");

        mapInfo.loadMap(mapName + ".xml");

        saveButton = (Button)findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(saveClickListener);

        countryField = (EditText)findViewById(R.id.country);
        countryField.setText(mapInfo.getCountry());
        // Makes the soft keyboard show a Done action for this single field.
        countryField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        ownerField = (EditText)findViewById(R.id.owner);
        ownerField.setText(mapInfo.getOwner());
        ownerField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        scaleSpinner = (Spinner)findViewById(R.id.scale);

        scaleAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);

        scaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The leading blank entry stands for an unset scale. Entries match the stored scale text
        // by exact string equality, so a stored value must be written the same way, for example
        // "1:10.000".
        scaleAdapter.add("");
        scaleAdapter.add("1:4000");
        scaleAdapter.add("1:5000");
        scaleAdapter.add("1:7500");
        scaleAdapter.add("1:10.000");
        scaleAdapter.add("1:15.000");
        scaleAdapter.add("1:20.000");
        scaleAdapter.add("1:25.000");
        scaleAdapter.add("1:50.000");

        scaleSpinner.setAdapter(scaleAdapter);
        int index = scaleAdapter.getPosition(mapInfo.getScaleText());
        scaleSpinner.setSelection(index);

        fromYearSpinner = (Spinner)findViewById(R.id.fromYear);

        yearAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);

        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearAdapter.add("");
        // years from the current one down to 2005
        final String DATE_FORMAT_YYYY = "yyyy";
        SimpleDateFormat formatYear = new SimpleDateFormat(DATE_FORMAT_YYYY);
        // The current year is formatted as four digits and parsed back to an int. A current year Y
        // adds Y − 2004 entries after the blank, newest first.
        String yearString = formatYear.format(new Date());
        int yearInt = Integer.parseInt(yearString);
        while (yearInt >= 2005)
        {
            yearAdapter.add(Integer.toString(yearInt));
            yearInt--;
        }

        fromYearSpinner.setAdapter(yearAdapter);
        // Selects the entry whose text equals the stored year string.
        int indexYear = yearAdapter.getPosition(mapInfo.getYear());
        fromYearSpinner.setSelection(indexYear);
    }
}
