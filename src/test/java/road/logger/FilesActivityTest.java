/*
 * Robolectric tests of the drive list. They write acc, gps and zip files for each drive into
 * emulated external storage and open the list by clicking through MainActivity. They then open one
 * drive and check its view, delete and confirmation behaviour. SendTest reuses the static helpers
 * to open drive 1 the same way.
 */
package road.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {

	/**
	 * Creates or overwrites the named file in external storage and sets its modification time in
	 * milliseconds.
	 */
	static File file(String name, String text, long modified) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		out.close();
		f.setLastModified(modified);
		return f;
	}

	/*** Records drives 1 and 2, drive 2 the newer, and opens the list through MainActivity */
	static ListView drives() throws IOException {
		String id = MainActivity.id(RuntimeEnvironment.getApplication());
		for (int n = 1; n <= 2; n++) {
			// Times are n times 100000000 ms, so drive 2 (200000000) is newer than drive 1
			// (100000000).
			file("acc" + n + ".csv", "1,0.1,0.2,9.8\n", n * 100000000L);
			file("gps" + n + ".csv", "1,52.1,4.3,13.5\n", n * 100000000L);
			// The zip name joins the drive number and the installation id, so it must use the same
			// id that MainActivity hands out.
			file(n + "_" + id + "_.zip", "zip", n * 100000000L);
		}
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.files).performClick();
		// The click starts nothing under Robolectric; the intent is read from the shadow and the
		// list activity is built from it.
		Intent files = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(FilesActivity.class, files).setup().get().getListView();
	}

	static Activity open(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		// The list's context is the FilesActivity, whose shadow recorded the intent for the tapped
		// drive.
		Intent file = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(FileActivity.class, file).setup().get();
	}

	static String[] stored() {
		String[] names = Environment.getExternalStorageDirectory().list();
		// File.list has no fixed order, so sorting lets tests compare against a sorted expected
		// array.
		Arrays.sort(names);
		return names;
	}

	@Test
	public void listsDrivesNewestFirstAndOpensTheTappedOne() throws IOException {
		ListView list = drives();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2", list.getAdapter().getItem(0));
		assertEquals("1", list.getAdapter().getItem(1));

		// Position 1 is drive 1, the older one.
		Activity drive = open(list, 1);
		drive.findViewById(R.id.view).performClick();
		assertEquals("View", ShadowToast.getTextOfLatestToast());
		drive.findViewById(R.id.delete).performClick();
		assertEquals("Delete file 1?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deleteAsksAndRemovesOnlyThatDrive() throws IOException {
		Activity drive = open(drives(), 1);
		drive.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling keeps all six files, three per drive.
		assertEquals(6, stored().length);

		drive.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String id = MainActivity.id(drive);
		// Only drive 2's three files remain; in sorted order the digit-led zip name comes before
		// the letters.
		assertArrayEquals(new String[] { "2_" + id + "_.zip", "acc2.csv", "gps2.csv" }, stored());
		assertTrue(drive.isFinishing());
	}

	@Test
	public void emptyStorageToastsAndCloses() {
		Activity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
		assertEquals("No results, collect data first", ShadowToast.getTextOfLatestToast());
		assertTrue(files.isFinishing());
	}
}
