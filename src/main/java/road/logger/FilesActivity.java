/*
 * Lists recorded trips found at the top of external storage, newest first, and opens FileActivity
 * for the one tapped. Each onResume rebuilds the list and publishes it in the static adapter
 * mDirectoryList, which FileActivity reads by position.
 */
package road.logger;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilesActivity extends ListActivity {

	public static final String FILE_ID = "com.example.roadlog.FILE_ID";
	/**
	 * Static so FileActivity can resolve the picked position; it holds whichever list was built
	 * last.
	 */
	public static ArrayAdapter<String> mDirectoryList;
	private List<String> fileList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);
	}

	@Override
	protected void onResume() {
		super.onResume();
		File root = new File (Environment.getExternalStorageDirectory().getAbsolutePath());
		ListDir(root);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Returns the listing sorted by modification time, newest first (f2 compared with f1), or null
	 * when the directory cannot be listed.
	 */
	public static File[] getFileList (File f) {
		File[] files = f.listFiles();
		if (files == null) {
			files = null;
		} else {
			Arrays.sort(files, new Comparator<File>(){
			    public int compare(File f1, File f2) {
			        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			    }
			});
		}
		return files;
	}
	private void ListDir(File f) {
		fileList.clear();

		File[] files = getFileList(f);

		if (files != null) {
			int i = 0;
			for (File file : files) {
				String s = file.getName();
				// Only acc files name a trip: "acc12.csv" becomes "12"; gps files are not listed.
				if (s.matches("acc.*\\.csv")) {
					s = s.replaceFirst("acc(.*)\\.csv", "$1");
					fileList.add(s);
					i++;
				}
			}
			// No trips: toast and close; an adapter built on an earlier visit is left in place.
			if (i==0) {
				Toast.makeText(getApplicationContext(), "No results, collect data first", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mDirectoryList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileList);
			setListAdapter(mDirectoryList);
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Cannot read from sdcard", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, FileActivity.class);
		// An ArrayAdapter reports a row's position as its id, which FileActivity uses as the
		// index.
		intent.putExtra(FILE_ID, id);
		startActivity(intent);
	}
}
