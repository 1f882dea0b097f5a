/*
 * Robolectric tests of the gear finder. A number of gears and an rpm are entered, and start flips
 * the switcher to the gear buttons. Each gear click then logs the gear, the rpm and the latest GPS
 * speed as one line of gd.csv in external storage. The fields are rebuilt for every test, since
 * JUnit makes a new instance for each.
 */
package road.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindGearsActivityTest {

	private final ActivityController<FindGearsActivity> controller = Robolectric.buildActivity(FindGearsActivity.class).setup();
	private final Activity gears = controller.get();
	private final File gd = new File(Environment.getExternalStorageDirectory(), "gd.csv");
	private final ShadowLocationManager gps = shadowOf((LocationManager) gears.getSystemService(Context.LOCATION_SERVICE));
	/**
	 * Child 0 holds the input form and child 1 the gear buttons, as the assertions below check.
	 */
	private final ViewSwitcher switcher = (ViewSwitcher) gears.findViewById(R.id.profileSwitcher);

	private void start(String numGears, String rpm) {
		((EditText) gears.findViewById(R.id.num_gears_text)).setText(numGears);
		((EditText) gears.findViewById(R.id.rpm_text)).setText(rpm);
		gears.findViewById(R.id.start).performClick();
	}

	@Test
	public void logsEachGearWithRpmAndSpeed() throws Exception {
		start("3", "2000");
		assertEquals(1, switcher.getDisplayedChild());
		float[] speeds = { 5.5f, 11f, 16.25f };
		int[] buttons = { R.id.gear_1, R.id.gear_2, R.id.gear_3 };
		for (int i = 0; i < 3; i++) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setSpeed(speeds[i]);
			gps.simulateLocation(location);
			// Idling delivers the simulated fix to the activity's listener before the gear is
			// clicked.
			shadowOf(Looper.getMainLooper()).idle();
			gears.findViewById(buttons[i]).performClick();
		}
		// Speeds are written as Java prints floats, so 11f becomes 11.0.
		assertEquals("1,2000,5.5\n2,2000,11.0\n3,2000,16.25\n",
				new String(Files.readAllBytes(gd.toPath())));
		assertEquals(0, switcher.getDisplayedChild());
	}

	@Test
	public void invalidInputToastsAndStays() {
		// Seven gears and an empty rpm are both rejected, and one toast reports both.
		start("7", "");
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Invalid num. of gears: 7") && toast.contains("Invalid rpm: "));
		assertEquals(0, switcher.getDisplayedChild());
	}

	@Test
	public void gpsOffToasts() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start("3", "2000");
		assertEquals(gears.getString(R.string.gps_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logsASecondRunAfterPauseAndResume() throws Exception {
		start("1", "2000");
		gears.findViewById(R.id.gear_1).performClick();
		// After pause and resume, the second run is appended to gd.csv; with no location fix the
		// speed logs as 0.0.
		controller.pause().resume();
		start("1", "3000");
		gears.findViewById(R.id.gear_1).performClick();
		assertEquals("1,2000,0.0\n1,3000,0.0\n", new String(Files.readAllBytes(gd.toPath())));
	}

	@Test
	public void unopenableGearFileDoesNotCrash() {
		gd.delete();
		// A directory at gd.csv's path makes the file unopenable; the test passes if the whole
		// lifecycle runs without throwing.
		gd.mkdir();
		Robolectric.buildActivity(FindGearsActivity.class).setup().pause().stop().destroy();
	}
}
