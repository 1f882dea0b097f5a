/*
 * Lets the user act on one recorded trip picked from the files list. The user can delete the
 * trip's acc and gps CSV files and its zip, or compress both CSVs into a zip on external storage
 * and upload that zip over FTP. The trip is found from the index passed in the intent, which is
 * looked up in the list adapter that FilesActivity fills. Sending runs createZip on the calling
 * thread, then starts a worker thread for the FTP transfer. Both steps report through two progress
 * bars and the status text. The fields mLocalFile, mRemoteFile, mLastModDate and mTotalRead carry
 * state from the zip step into the upload thread.
 */
package road.logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;

public class FileActivity extends Activity {

	protected Handler mHandler = new Handler(); 
	private ProgressBar mProgressZip;
	private ProgressBar mProgressFtp;
	/**
	 * Bytes of the zip read so far during upload; reset to 0 before each send and advanced by the
	 * wrapping input stream.
	 */
	private int mTotalRead;
	private TextView mTextView;
	/**
	 * Name of the CSV being compressed, kept in a field so the posted Runnable can read it when it
	 * runs.
	 */
	private String mCurrFileName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		mProgressZip = (ProgressBar) findViewById(R.id.progress_bar_zip);
		mProgressFtp = (ProgressBar) findViewById(R.id.progress_bar_ftp);
		// Both bars stay hidden until a send passes compression.
		mProgressFtp.setVisibility(View.INVISIBLE);
		mProgressZip.setVisibility(View.INVISIBLE);
		
		mTextView = (TextView) findViewById(R.id.textView1);
		mTextView.setTextSize(20);
		mTextView.setText("");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_file, menu);
		return true;
	}
    
    /**
     * Shows only a short "View" toast; no file is opened here.
     */
    public void view(View view) {
    	Context context = getApplicationContext();
    	CharSequence text = "View";
    	int duration = Toast.LENGTH_SHORT;
    	
    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
	}
    
    public void delete(View view) {
		// The index comes from the intent extra (default 0) and is used as a position in
		// FilesActivity.mDirectoryList, so that adapter must still hold the list the trip was
		// picked from.
		long index = getIntent().getLongExtra(FilesActivity.FILE_ID, 0);
		final String fileNum = FilesActivity.mDirectoryList.getItem((int) index);
		AlertDialog alertDialog = new AlertDialog.Builder(FileActivity.this).create();
		alertDialog.setMessage("Delete file "+fileNum+"?");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener(){
			
				public void onClick(DialogInterface dialog, int which) {
					// The trip number is looked up again inside the listener rather than captured
					// from the enclosing method.
					long index = getIntent().getLongExtra(FilesActivity.FILE_ID, 0);
					String fileNum = FilesActivity.mDirectoryList.getItem((int) index);
					String outFilePathAccMeter = "acc" + fileNum + ".csv";
					String outFilePathGpsMeter = "gps" + fileNum + ".csv";
					// Built the same way as the name createZip writes: the prefix already ends in
					// "_", so trip "12" with MainActivity.id returning "X" gives "12_X_.zip".
					String outFilePathZip = fileNum + "_" + MainActivity.id(getApplicationContext()) + "_" + ".zip";
					
					// Only the top level of external storage is scanned, the same directory the
					// list and createZip use; other names are untouched, and a null listing
					// deletes nothing but still closes the screen.
					File[] listAllFiles = FilesActivity.getFileList(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
					if (listAllFiles != null)
						for (File f : listAllFiles) {
							String fname = f.getName();
							if (fname.equals(outFilePathAccMeter))
								f.delete();
							if (fname.equals(outFilePathGpsMeter))
								f.delete();
							if (fname.equals(outFilePathZip))
								f.delete();
						}
					// close activity
					finish(); 
				}
	        });
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener(){
		
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
		alertDialog.show();
	}

    /**
     * Absolute path returned by createZip, or "" when compression failed with an I/O error.
     */
    private String mZipFileName;
	public void send(View view) {
		final Context context = getApplicationContext();
		// Without an active network only a toast is shown and nothing is zipped.
		if (!isOnline()) {
			Toast toast = Toast.makeText(context, "No network, cannot send file", Toast.LENGTH_LONG);
	    	toast.show();
	    }
		else { // send data to server
			long index = getIntent().getLongExtra(FilesActivity.FILE_ID, 0);
			final String fileNum = FilesActivity.mDirectoryList.getItem((int) index);
			// Same prefix form that delete() expects: trip number and id, each followed by "_".
			String zipFilePrefix = fileNum + "_" + MainActivity.id(context) + "_";
			
			// createZip throws UploadException when one of the CSVs is empty; its message is shown
			// and the send stops before any bar appears.
			try {
				mZipFileName = createZip(zipFilePrefix, fileNum);
			} catch (UploadException e) {
				Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
		    	toast.show();
		    	return;
			}
			
			if (mZipFileName != "") { // if pass all compression
				mProgressFtp.setProgress(0);
				mTotalRead = 0;
				mProgressZip.setProgress(0);
				mProgressFtp.setVisibility(View.VISIBLE);
				mProgressZip.setVisibility(View.VISIBLE);
				mLocalFile = new File(mZipFileName);
				// mLastModDate is left by createZip at the modification time of the last file
				// zipped (acc, added second), formatted ddMMyy-HHmmss.
				mRemoteFile = "000_" + MainActivity.id(context) + "_"
						+ mLastModDate + ".zip";
				// The FTP transfer runs on a new thread; each change to mTextView from it is
				// posted with runOnUiThread.
				new Thread (new Runnable() {
					public void run() {
						Context context = getApplicationContext();
						// Gives this worker thread its own Looper; prepare may be called once per
						// thread, which holds because each send starts a fresh thread.
						Looper.prepare();
						try {
							FTPClient ftpClient = new FTPClient();
							runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
				                	  mTextView.setText("connecting");
				                  }
							});
							// Connect timeout in milliseconds, 30000 = 30 s.
							ftpClient.setConnectTimeout(30000);

							// connects to the server
							ftpClient.connect("upload.example");
							runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
				                	  mTextView.setText("logging in");
				                  }
							});

							// logs in with username and password
							ftpClient.login("uploader", "PASSWORD");
							ftpClient.changeWorkingDirectory("/var/data/in");
							// Binary mode so the zip bytes are stored unchanged; FTP's default
							// ASCII mode may rewrite line endings.
							ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
							// Wraps the file stream so each read also advances mTotalRead and the
							// FTP bar; the buffered stream reads in chunks, so the bar moves per
							// chunk.
							BufferedInputStream buffIn = new BufferedInputStream(
									new FileInputStream(mLocalFile) {
										@Override
										public int read() throws IOException {
											int r = super.read();
											updateBar(r);
											return r;
										}
										
										@Override
										public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
											int r = super.read(buffer, byteOffset, byteCount);
											updateBar(r);
											return r;
										}
										
										private void updateBar(int r) {
											// End of stream returns -1 and adds nothing; e.g. 4096
											// of 16384 bytes read gives 25 on the bar.
											if (r > 0)
												mTotalRead += r;
											Double d = (mTotalRead / (double)mLocalFile.length()) * 100.0 ;
											mProgressFtp.setProgress(d.intValue());
										}
										
									}
							); 

							// Passive mode makes the client open the data connection; it must be
							// set before storeFile starts the transfer.
							ftpClient.enterLocalPassiveMode();
							runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
				                	  mTextView.setText("uploading data");
				                  }
							});

							ftpClient.storeFile(mRemoteFile, buffIn);
							// Reply text of the last command, kept in a field so the UI Runnable
							// can toast it.
							mFtpResult = ftpClient.getReplyString();					

							
							buffIn.close();
							ftpClient.logout();
							ftpClient.disconnect();
	
							runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
				                	  mTextView.setText("data uploaded");
									  mProgressFtp.setVisibility(View.INVISIBLE);
									  mProgressZip.setVisibility(View.INVISIBLE);
									  Toast toast = Toast.makeText(context, mFtpResult, Toast.LENGTH_SHORT);
									  toast.show();
				                  }
							});
							
						} catch (SocketTimeoutException e) {
							runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
				                	  mTextView.setText("Connection timed out");
				                  }
							});
						} catch (final SocketException e) {
							runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
									  Toast toast = Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG);
									  toast.show();
				                  }
							});
					    } catch (IOException e) {
					    	runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
				                	  mTextView.setText("Problem with internet connection");
				                  }
							});
						} finally {
							// Runs after success or any caught failure, so the bars end hidden
							// whatever the outcome.
							runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
									  mProgressFtp.setVisibility(View.INVISIBLE);
									  mProgressZip.setVisibility(View.INVISIBLE);
				                  }
							});
						}
					}
				}).start();
			}
		} // normal path(if network is available)
	}
	private String mFtpResult = "";
	
	/**
	 * Set by createZip and read when the remote file name is built.
	 */
	private String mLastModDate;
	private File mLocalFile;
	private String mRemoteFile;
	
	/**
	 * Writes the gps CSV and then the acc CSV of the trip into <storage>/<prefix>.zip, one entry
	 * each, driving the zip bar. It returns that path, or returns "" after a toast on any
	 * IOException, and throws UploadException when a CSV is empty.
	 */
	private String createZip(String zipFilePrefix, String fileNum) throws UploadException {
    	final Context context = getApplicationContext();

    	String rootPath = (new File(Environment.getExternalStorageDirectory().getAbsolutePath())).getAbsolutePath();
    	String outFilePathZip = rootPath + "/" + zipFilePrefix + ".zip";
    	try // Create ZIP file
		{
		    byte[] buffer = new byte[8192];
	    	FileOutputStream fout = new FileOutputStream(outFilePathZip);
	    	ZipOutputStream zout = new ZipOutputStream(fout);

	    	Collection<File> inputFiles = new ArrayList<File>();
		    inputFiles.add(new File(rootPath+"/gps"+fileNum+".csv"));
		    inputFiles.add(new File(rootPath+"/acc"+fileNum+".csv"));
			for(File current : inputFiles){
		    	SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy-HHmmss");
		    	// Overwritten on each pass with a new formatter, so after the loop it holds the
		    	// acc file's time.
		    	mLastModDate = formatter.format(current.lastModified());
		    	FileInputStream fin = new FileInputStream(current);
		    	// Entry name is "000_", the id, the file's time and its first three letters, e.g.
		    	// "000_X_<ddMMyy-HHmmss>_gps.csv".
		    	zout.putNextEntry(new ZipEntry("000_" + MainActivity.id(context) + "_" + mLastModDate
		    			+ "_" + current.getName().substring(0,3) +".csv"));
		    	int length;
		    	int totalSent = 0;
		    	int totalSize = (int) current.length();
		    	
		    	// The gps file is checked first, so an empty gps file stops the send before the
		    	// acc file is read.
		    	if (totalSize==0) {
		    		fin.close();
		    		String msg = "";
		    		if (current.getName().contains("gps"))
		    			msg = "No gps data recorded, files not uploaded";
		    		if (current.getName().contains("acc"))
		    			msg = "No accelerator data recorded, files not uploaded";
		    		throw new UploadException(msg);
		    	}
		    	mCurrFileName = current.getName();
				runOnUiThread(new Runnable() {
	                  @Override
	                  public void run() {
	                	  mTextView.setText("compressing data: " + mCurrFileName);
	                  }
				});
				while((length = fin.read(buffer)) > 0)
				{
					zout.write(buffer, 0, length);
					totalSent += length;
					// Percent of this file written, truncated by intValue: 8192 of 20000 bytes is
					// 40.96, shown as 40.
					Double d = (totalSent / (double)totalSize) * 100.0 ;
					mProgressZip.setProgress(d.intValue());
				}
				zout.closeEntry();
				fin.close();
			}
			zout.close();
			runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	  mTextView.setText("compressing finished");
                  }
			});

		} catch (IOException e) {
			Toast toast = Toast.makeText(context, "Zip failed: "+e.getMessage(), Toast.LENGTH_LONG);
	    	toast.show();
	    	return "";
	    }
		return outFilePathZip;
    }
	
    /**
     * True only when an active network exists and is connected or connecting; a null NetworkInfo
     * means there is no active network.
     */
    private boolean isOnline() {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
}
