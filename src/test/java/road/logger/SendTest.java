/*
 * Robolectric tests of sending one drive. A local FTP server with a write-enabled user is started
 * before each test and stopped after it. Drive 1 is opened through the FilesActivityTest helpers
 * and its send button pressed. The success case polls the screen text and then reads the uploaded
 * zip; the other two check the toasts for an empty GPS file and for no network.
 */
package road.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/*** Sends drive 1 to an Apache FtpServer on 127.0.0.1, which the test hosts file names upload.example */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

	private FtpServer server;
	/**
	 * Upload directory under the user's home, where the app's zip is expected to land.
	 */
	private File in;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh temporary home, so uploads from one test never show up in
		// another's directory.
		File home = Files.createTempDirectory("ftp").toFile();
		in = new File(home, "var/data/in");
		in.mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("uploader");
		user.setPassword("PASSWORD");
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the server would refuse the upload.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void sendLandsTheZipOnTheServer() throws Exception {
		Activity drive = FilesActivityTest.open(FilesActivityTest.drives(), 1);
		String id = MainActivity.id(drive);
		File acc = FilesActivityTest.file("acc1.csv", "1,0.5,0.1,9.7\n2,0.4,0.2,9.9\n", 1500000000000L);
		File gps = FilesActivityTest.file("gps1.csv", "1,52.1,4.3,13.5\n", 1500000000000L);
		// Both files share one modification time, and the expected name embeds it formatted as
		// ddMMyy-HHmmss in the default time zone.
		String date = new SimpleDateFormat("ddMMyy-HHmmss").format(1500000000000L);
		drive.findViewById(R.id.send).performClick();

		TextView text = (TextView) drive.findViewById(R.id.textView1);
		// The loop waits up to 300 rounds of 100 ms, 30 seconds in all, idling the main looper
		// each round so posted UI updates reach the text view.
		for (int i = 0; i < 300 && !"data uploaded".equals(text.getText().toString()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("data uploaded", text.getText().toString());
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(in, "000_" + id + "_" + date + ".zip")));
		for (File f : new File[] { gps, acc }) {
			ZipEntry entry = zip.getNextEntry();
			// Entries come gps first, then acc, each named with the zip's stem and the first three
			// letters of its source file.
			assertEquals("000_" + id + "_" + date + "_" + f.getName().substring(0, 3) + ".csv", entry.getName());
			assertArrayEquals(Files.readAllBytes(f.toPath()), zip.readAllBytes());
		}
		zip.close();
	}

	@Test
	public void emptyGpsUploadsNothing() throws IOException {
		Activity drive = FilesActivityTest.open(FilesActivityTest.drives(), 1);
		// Emptying drive 1's gps file must stop the send before anything reaches the server.
		FilesActivityTest.file("gps1.csv", "", 0);
		drive.findViewById(R.id.send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No gps data recorded, files not uploaded", ShadowToast.getTextOfLatestToast());
		assertEquals(0, in.list().length);
	}

	@Test
	public void noNetworkToasts() throws IOException {
		Activity drive = FilesActivityTest.open(FilesActivityTest.drives(), 1);
		// A null active network makes the send refuse at once.
		shadowOf((ConnectivityManager) drive.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		drive.findViewById(R.id.send).performClick();
		assertEquals("No network, cannot send file", ShadowToast.getTextOfLatestToast());
	}
}
