/*
 * Records gear calibration rows. The user enters a gear count and an engine rpm, then presses one
 * gear button after another, and each press appends "gear,rpm,speed" to gd.csv on external
 * storage. startFindGears validates the input, starts GPS updates and shows the first button. Each
 * confirmGearN hides its button, shows the next and writes a row. Reaching the entered count, or
 * pressing end, calls logStop and switches the view back. logStop also runs on pause and flushes
 * the writer; onDestroy closes it.
 */
package road.logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FindGearsActivity extends Activity implements
		SensorEventListener {

	private SensorManager mSensorManager;

	private LocationManager mLocationManager;
	/*** The minimum distance to travel before receiving location update */
	private static final float MIN_DISTANCE = 0;

	/*** The minimum time before receiving location update */
	private static final long MIN_TIME = 0;

	private ViewSwitcher switcher;

	private Button mGear1, mGear2, mGear3, mGear4, mGear5, mGear6;

	private EditText mNumGears;

	private EditText mRpm;

	private OutputStreamWriter mGdOsw;

	/**
	 * Speed from the latest GPS fix, 0 until one arrives; Location.getSpeed reports metres per
	 * second and the value is written as is.
	 */
	private float mSpeed = 0;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			FindGearsActivity.this.updateLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_gears);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		mGear1 = (Button) findViewById(R.id.gear_1);
		mGear2 = (Button) findViewById(R.id.gear_2);
		mGear3 = (Button) findViewById(R.id.gear_3);
		mGear4 = (Button) findViewById(R.id.gear_4);
		mGear5 = (Button) findViewById(R.id.gear_5);
		mGear6 = (Button) findViewById(R.id.gear_6);

		mGear1.setVisibility(View.GONE);
		mGear2.setVisibility(View.GONE);
		mGear3.setVisibility(View.GONE);
		mGear4.setVisibility(View.GONE);
		mGear5.setVisibility(View.GONE);
		mGear6.setVisibility(View.GONE);

		String outFilePathGearData = "/gd.csv";
		File f = new File(Environment.getExternalStorageDirectory()
				+ outFilePathGearData);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	

		File outFileGearData = new File(Environment.getExternalStorageDirectory(),
				outFilePathGearData);
		try {
			FileOutputStream gdOut;
			// A FileOutputStream opened without append truncates gd.csv, so rows from an earlier
			// visit to this screen are discarded; if opening fails mGdOsw stays null and the null
			// checks skip writing.
			gdOut = new FileOutputStream(outFileGearData);
			mGdOsw = new OutputStreamWriter(gdOut);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		switcher = (ViewSwitcher) findViewById(R.id.profileSwitcher);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_find_gears, menu);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mLocationManager is first assigned here, so startFindGears and logStop depend on onStart
		// having run; with GPS off the location settings screen is opened.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gpsEnabled) {
			enableLocationSettings();
		}
	}

	@Override
	protected void onPause() {
		logStop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			if (mGdOsw != null)
				mGdOsw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void enableLocationSettings() {
		Intent settingsIntent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(settingsIntent);
	}

	public void startFindGears(View view) {
		String toastText = "";

		mNumGears = (EditText) findViewById(R.id.num_gears_text);
		mRpm = (EditText) findViewById(R.id.rpm_text);
		try {
			// Both fields are checked and every message collected, e.g. "7" gears and "400" rpm
			// give two messages; logging starts only when none was collected.
			int numGears = Integer.parseInt(mNumGears.getText().toString());
			if (numGears < 1 || numGears > 6)
				toastText += "Invalid num. of gears: "
						+ mNumGears.getText().toString()
						+ "\nshould be a number from 1 to 6\n";
		} catch (NumberFormatException e) {
			toastText += "Invalid num. of gears: "
					+ mNumGears.getText().toString()
					+ "\nshould be a number from 1 to 6\n";
		}

		try {
			int rpm = Integer.parseInt(mRpm.getText().toString());
			if (rpm < 500 || rpm > 15000)
				toastText +=
						"Invalid rpm: "
								+ mRpm.getText().toString()
								+ "\nshould e a number from 500 to 15000\n";
		} catch (NumberFormatException e) {
			toastText += "Invalid rpm: " + mRpm.getText().toString()
					+ "\nshould e a number from 500 to 15000\n";
		}

		if (toastText != "") {
			Toast toast = Toast.makeText(getApplicationContext(), toastText,
					Toast.LENGTH_LONG);
			toast.show();
		} else {

			// Drops any earlier registration so repeated starts do not add the listener twice.
			mLocationManager.removeUpdates(listener);

			Location gpsLocation = this.requestUpdatesFromProvider(
					LocationManager.GPS_PROVIDER,
					R.string.gps_off);

			// The last known fix seeds mSpeed; it can be null, for instance right after GPS is
			// turned on.
			if (gpsLocation != null) {
				updateLocation(gpsLocation);
			}

			switcher.showNext();

			// Buttons are revealed one at a time, each confirm showing the next.
			mGear1.setVisibility(View.VISIBLE);
		}
	}

	public void confirmGear1(View view) {
		mGear1.setVisibility(View.GONE);
		mGear2.setVisibility(View.VISIBLE);
		confirmGear("1");
	}

	public void confirmGear2(View view) {
		mGear2.setVisibility(View.GONE);
		mGear3.setVisibility(View.VISIBLE);
		confirmGear("2");
	}

	public void confirmGear3(View view) {
		mGear3.setVisibility(View.GONE);
		mGear4.setVisibility(View.VISIBLE);
		confirmGear("3");
	}

	public void confirmGear4(View view) {
		mGear4.setVisibility(View.GONE);
		mGear5.setVisibility(View.VISIBLE);
		confirmGear("4");
	}

	public void confirmGear5(View view) {
		mGear5.setVisibility(View.GONE);
		mGear6.setVisibility(View.VISIBLE);
		confirmGear("5");
	}

	public void confirmGear6(View view) {
		mGear6.setVisibility(View.GONE);
		confirmGear("6");
	}

	/**
	 * Appends one row, e.g. gear "2", rpm "3000", speed 12.5 gives "2,3000,12.5", then stops when
	 * the entered gear count text equals this gear.
	 */
	private void confirmGear(String gear) {
		try {
			if (mGdOsw != null)
				mGdOsw.append(gear + "," + mRpm.getText().toString() + "," + mSpeed
						+ "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String s = mNumGears.getText().toString();
		if (s.equals(gear)) {
			logStop();
			switcher.showPrevious();
		}
	}

	/**
	 * Ends the run early from any gear and returns to the input view.
	 */
	public void endConfirmGears(View view) {
		logStop();
		switcher.showPrevious();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	private void updateLocation(Location gpsLocation) {
		mSpeed = gpsLocation.getSpeed();
	}

	/**
	 * Registers the listener only when the provider is enabled and returns its last known fix;
	 * otherwise it toasts errorResId and returns null.
	 */
	private Location requestUpdatesFromProvider(final String provider,
			final int errorResId) {
		Location location = null;
		if (mLocationManager.isProviderEnabled(provider)) {
			mLocationManager.requestLocationUpdates(provider, MIN_TIME,
					MIN_DISTANCE, listener);
			location = mLocationManager.getLastKnownLocation(provider);
		} else {
			Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
		}
		return location;
	}

	/**
	 * Hides every gear button, removes the sensor and location listeners and flushes rows to disk.
	 * The writer stays open, so a later run in the same screen keeps appending to it.
	 */
	private void logStop() {
		mGear1.setVisibility(View.GONE);
		mGear2.setVisibility(View.GONE);
		mGear3.setVisibility(View.GONE);
		mGear4.setVisibility(View.GONE);
		mGear5.setVisibility(View.GONE);
		mGear6.setVisibility(View.GONE);

		if (mSensorManager != null)
			mSensorManager.unregisterListener(FindGearsActivity.this);
		mLocationManager.removeUpdates(listener);
		try {
			if (mGdOsw != null)
				mGdOsw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
