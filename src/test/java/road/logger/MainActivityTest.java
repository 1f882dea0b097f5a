/*
 * Checks that the manifest's launch intent resolves to MainActivity and that its two buttons start
 * FilesActivity and FindGearsActivity. Each of those activities is then built to show that it
 * comes up.
 */
package road.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchesAndOpensDrivesAndFindGears() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name is taken from the resolved component, so the test follows whatever the
		// manifest declares as launcher.
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		assertTrue(main instanceof MainActivity);

		main.findViewById(R.id.files).performClick();
		Intent files = shadowOf(main).getNextStartedActivity();
		assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());
		Robolectric.buildActivity(FilesActivity.class, files).setup();

		main.findViewById(R.id.find_gears).performClick();
		Intent findGears = shadowOf(main).getNextStartedActivity();
		assertEquals(FindGearsActivity.class.getName(), findGears.getComponent().getClassName());
		Activity gears = Robolectric.buildActivity(FindGearsActivity.class, findGears).setup().get();
		// The start button being shown means the switcher opened on the input form.
		assertTrue(gears.findViewById(R.id.start).isShown());
	}
}
