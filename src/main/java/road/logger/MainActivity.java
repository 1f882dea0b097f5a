/*
 * Start screen whose two button handlers each launch another activity, plus a static helper that
 * returns one id per installation, generated once and read back from private preferences
 * afterwards.
 */
package road.logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.util.UUID;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}

	public void files(View view) {
		startActivity(new Intent(this, FilesActivity.class));
	}

	public void findGears(View view) {
		startActivity(new Intent(this, FindGearsActivity.class));
	}

	/*** A stable id of this installation, kept in the app's preferences */
	public static String id(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		// Only the first call finds no stored id; commit writes the new UUID before returning, so
		// later calls get the same string.
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}
}
