/*
 * Finds or creates the BillsBudgetPlanner folder in the root of the user's Drive and searches
 * Drive for a backup file. If a backup exists it starts DownloadFromDrive; otherwise it exports
 * the local database and starts UploadonGoogleDrive. onCreate strips spaces from the static names
 * and calls intializeParameters, which either opens the account picker or builds the Drive client
 * and runs GetFolderID. onActivityResult re-enters the same lookup after the picker or an
 * authorization prompt. GetFolderID runs the Drive queries on a worker thread, stores the folder
 * id, file id and account name in Preferences, and reports failures through marker strings that
 * onPostExecute checks before choosing the next activity.
 */
package com.selrivik.android.billsbudgetplanner.db.gdrive.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.DBExportImport;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

public class GDriveSync extends Activity {

	/**
	 * Set in onPostExecute to the id of the folder that was found or created.
	 */
	public static String GoogleDriveFolderID = "";
	/**
	 * Stripped of spaces in onCreate and used as a title substring in the backup search, so any
	 * title containing it matches.
	 */
	public static String FileName = "BillsBudgetPlanner.bak";
	/**
	 * Static; reset at the start of each lookup in this class and set to true when a backup
	 * is found.
	 */
	public static boolean isfileexistondrive = false;
	public static String MimeTypeOfFolder = "application/vnd.google-apps.folder";
	/**
	 * Folder title searched for in the Drive root, and the title given to a new folder when none
	 * is found.
	 */
	public static String GoogleDriveFolderName = "BillsBudgetPlanner";

	private GoogleAccountCredential credential;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	/**
	 * Loaded from Preferences at start; GetFolderID writes new ids to Preferences and to
	 * GoogleDriveFolderID, not to this field.
	 */
	public String FolderID = "";
	private String accountName;
	/**
	 * Static Drive client, rebuilt on each account selection and read from GetFolderID's worker
	 * thread.
	 */
	private static Drive service;
	private Button btnuploadintogoogledrive;
	private Button btndownloadfromogoogledrive;
	public static String TAG = "GDriveSync";
	private String fileID="";

	
	
	// Alert Cases 
	static String ACCOUNT_PICKER = "account_picker";
	/**
	 * Marker strings that doInBackground returns in place of a folder id; onPostExecute compares
	 * the result against them.
	 */
	static String AUTHORIZATION = "authorization";
	static String FOLDER_ID_ERROR = "folder_id_error";
	static String LOOKUP_IO_ERROR = "lookup_io_error";
	private ProgressDialog pDialog;
	/**
	 * Dialog id used by showDialog and dismissDialog and handled in onCreateDialog.
	 */
	private static final int progress_bar_type = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setLanguage(getBaseContext());

		// Spaces are removed before the names are built into Drive query strings; since the fields
		// are static, the change persists for later instances.
		FileName = FileName.replaceAll(" ", "");
		GoogleDriveFolderName = GoogleDriveFolderName.replaceAll(" ", "");

		
		intializeParameters();		
	}

	
	
	/**
	 * Reports whether the exported database file exists; any exception while resolving the path
	 * counts as absent instead of propagating.
	 */
	static boolean FileExistInSDCard(Context context) {
		boolean FileExist = false;
		try {
			java.io.File input = DBExportImport.getAppDataDirectoryDBFile(context);

			if (input.exists()) {
				FileExist = true;
			}
		} catch (Exception e) {
			FileExist = false;
		}

		return FileExist;

	}
	
	

	@SuppressWarnings("unused")
	private void intializeParameters() {

		Log.d(getClass().getName(), "InitializeParameters");

		// An empty account name leads to the picker; a stored name goes straight to the Drive
		// lookup.
		accountName = Preferences.getGDriveAccountName(getBaseContext());
		FolderID = Preferences.getGDriveFolderId(getBaseContext());

		Log.d(getClass().getName(), "accountName: " + accountName);

		

		credential = GoogleAccountCredential .usingOAuth2(
				GDriveSync.this, Arrays.asList(DriveScopes.DRIVE_FILE,
						DriveScopes.DRIVE_APPDATA));
	

		if (accountName.equals("")) {
			Log.d(getClass().getName(), "account name is null");

			ConnectionDetector cd = new ConnectionDetector(this);

			if (cd.isConnectingToInternet()) {

				try {
					// When no activity handles the picker intent, the user is told and this
					// activity closes.
					startActivityForResult(credential.newChooseAccountIntent(),
							REQUEST_ACCOUNT_PICKER);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(GDriveSync.this, R.string.no_gservices,
							Toast.LENGTH_LONG).show();

					finish();
				}
			} else {
				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning),
							getString(R.string.no_internet_connection),
							GDriveSync.this);
				} catch (Exception e) {
					Toast.makeText(GDriveSync.this,
							R.string.no_internet_connection, Toast.LENGTH_LONG)
							.show();

				}
			}

		}

		else {

			if (accountName != null) {
				Log.d(getClass().getName(), "account name is not null");

				credential.setSelectedAccountName(accountName);

				service = getDriveService(credential);

				ConnectionDetector cd = new ConnectionDetector(this);

				if (cd.isConnectingToInternet()) {

					// The one-argument constructor leaves MessageString empty, so the dialog keeps
					// its default message; the execute argument is not read.
					new GetFolderID("").execute("");

				}

				else {
					try {
						ShowMessageDialog.showAlertDialog(
								getString(R.string.warning),
								getString(R.string.no_internet_connection),
								GDriveSync.this);
					} catch (Exception e) {
						Toast.makeText(GDriveSync.this,
								R.string.no_internet_connection,
								Toast.LENGTH_LONG).show();

					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:

			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {

				Log
						.i("TAG",
								"Account _____________________________________________________________________");

				Bundle bundle = data.getExtras();

			
				
				if (bundle != null) {
					// Logs every extra that the picker returned, with its value and class.
					for (String key : bundle.keySet()) {
						Object value = bundle.get(key);
						Log.d(TAG, String.format("%s %s (%s)", key,
								value.toString(), value.getClass().getName()));
					}
				}

				

				else {
					Log.i("TAG",
							"Bundle is null ---------------------------");

				}

				// Stored in the field because GetFolderID saves this field to Preferences after a
				// successful lookup.
				accountName = data.getStringExtra("authAccount");
			
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					ConnectionDetector cd = new ConnectionDetector(this);

					if (cd.isConnectingToInternet()) {
						new GetFolderID("").execute("");

						Log.e("TAG", "Get Folder ID_______");

					}

					else {
						try {
							ShowMessageDialog.showAlertDialog(
									getString(R.string.warning),
									getString(R.string.no_internet_connection),
									GDriveSync.this);
						} catch (Exception e) {
							Toast.makeText(GDriveSync.this,
									R.string.no_internet_connection,
									Toast.LENGTH_LONG).show();

						}

						Log.e("TAG", "Check Internet Connection_______");
					}
				}

				else {
					Toast t = Toast.makeText(getBaseContext(),
							"Account Name is null", Toast.LENGTH_SHORT);
					t.show();
					Log.e("TAG", "Account Name is null_______");
				}
			}

			else {
				// The toast text tells a missing intent, missing extras and other failures apart;
				// the activity stays open.
				try {
					Log.e("TAG", "Else Part_______");
					if (data == null) {
						Toast t = Toast.makeText(getBaseContext(),
								"Error  Account returns null",
								Toast.LENGTH_SHORT);
						t.show();
					} else if (data.getExtras() == null) {
						Toast t = Toast.makeText(getBaseContext(),
								"Error  Account data null", Toast.LENGTH_SHORT);
						t.show();

					} else {
						Toast t = Toast.makeText(getBaseContext(),
								"Error Getting Account details",
								Toast.LENGTH_SHORT);
						t.show();
					}
				} catch (Exception e) {

				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			// A granted permission reruns the whole lookup from the start; a refusal reopens the
			// picker.
			if (resultCode == Activity.RESULT_OK) {

				new GetFolderID("").execute("");

			} else {

				Toast t = Toast.makeText(getBaseContext(),
						"Authorization failed. Try again.", Toast.LENGTH_SHORT);
				t.show();

				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		}
	}



	private Drive getDriveService(GoogleAccountCredential credential) {
		// Same client setup as in DownloadFromDrive, with the application name also set.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setApplicationName(
				getString(R.string.app_name))
				.setRootUrl(Preferences.getGDriveRootUrl(this)).build();

	}

	/**
	 * The result is the found or created folder id, or one of the marker strings when an exception
	 * was caught.
	 */
	class GetFolderID extends AsyncTask<String, String, String> {

		/**
		 * When non-empty, replaces the progress dialog's message in onPreExecute.
		 */
		private String MessageString = "";
		private String fromWhere;

		public GetFolderID(String fromWhere) {
			this.fromWhere = fromWhere;

			Log.e("TAG", "Inside Get Folder Id Constructor");

		}

		public GetFolderID(String fromWhereIfButton, String Message) {
			this.fromWhere = fromWhereIfButton;

			MessageString = Message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);

			// showDialog has just run onCreateDialog for this id, so pDialog is set here.
			if (MessageString.length() > 0) {
				pDialog.setMessage(MessageString);
			}
		}

		@Override
		protected String doInBackground(String... folderIDs) {

			Log.e("TAG", "Inside Get Folder Id doInBackground");

			String RitzFolderID = "";
			// Cleared first so a true value left by an earlier run cannot send onPostExecute down
			// the download path.
			isfileexistondrive = false;

			try {
				com.google.api.services.drive.Drive.Files.List request = service
						.files().list();

				// Matches non-trashed folders directly under root whose title equals the
				// URL-encoded name; encoding leaves letters and dots unchanged, so
				// "BillsBudgetPlanner" is searched as is.
				String qry = "'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and title='"
						+ URLEncoder.encode(GoogleDriveFolderName) + "' ";

				
				com.google.api.services.drive.model.FileList files = request
						.setMaxResults(200).setQ(qry).execute();

				Log.d(TAG, "Folder Count : " + files.getItems().size());

				if (files.getItems().size() > 0) {
					// With several matching folders, each id is saved in turn, so the last one
					// listed ends up in Preferences and in the result.
					for (File file : files.getItems()) {
						Log.d(getClass().getName(),
								"folder id:" + file.getId());

						RitzFolderID = file.getId();
						Preferences.saveGDriveFolderId(
								getApplicationContext(), RitzFolderID);
					}
				} else {

					Log.d(TAG, "Folder not found ");

					// No parent is set, so Drive places the new folder in the root, where the next
					// lookup's query will find it.
					File folder = new File();
					folder.setTitle(GoogleDriveFolderName);

					folder.setMimeType("application/vnd.google-apps.folder");

					File createdFolder = service.files().insert(folder)
							.execute();
					RitzFolderID = createdFolder.getId();
					Preferences.saveGDriveFolderId(getApplicationContext(),
							RitzFolderID);

				}

				com.google.api.services.drive.Drive.Files.List fileRequestlist = service
						.files().list();

				
				// This search is not limited to the folder above: any non-trashed SQLite file in
				// Drive whose title contains FileName counts.
				String head = "title contains '"
						+ URLEncoder.encode(FileName)
						+ "' "
						+ "and mimeType = 'application/x-sqlite3' "
						+ "and trashed = false";
					
				com.google.api.services.drive.model.FileList files1 = fileRequestlist
						.setQ(head).execute();

				Log.d(TAG, "Files Count : " + files1.getItems().size());

				// Only the first match is kept, as the file id that DownloadFromDrive reads later.
				if (files1.getItems().size() > 0) {
					isfileexistondrive = true;

					Preferences.saveGDriveFileId(getBaseContext(),
							files1.getItems().get(0).getId());
					Log.d(TAG,
							"File Id : " + files1.getItems().get(0).getId());

				}

				

				// Reached only when every query above succeeded, so a failed lookup never stores
				// the account name.
				Preferences.saveGDriveAccountName(getBaseContext(), accountName);

			} 
			
			
			
			
			catch (UserRecoverableAuthIOException e) {
				Log.e("TAG", "ERROR_________________________");
				e.printStackTrace();

				// The marker makes onPostExecute return without finishing, which keeps this
				// activity alive to receive the REQUEST_AUTHORIZATION result.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);

				RitzFolderID = AUTHORIZATION;


			} catch (IllegalArgumentException e) {
				Log.e("TAG", "ERROR 2 ________________________");

				e.printStackTrace();
				// onPostExecute answers this marker by reopening the account picker.
				RitzFolderID=ACCOUNT_PICKER;


			} catch (IOException e) {
				Log.e("TAG", "IO EXCEPTION ________________________");

				// showToast posts to the UI thread, because this code runs on the worker thread.
				showToast(e.getMessage());
				RitzFolderID = LOOKUP_IO_ERROR;
				e.printStackTrace();
			}

			catch (Exception e) {
				Log.e("TAG", "EXCEPTION ________________________");

				showToast(e.getMessage());
				// Unlike the other markers, this one falls through in onPostExecute, so the flow
				// still goes on to the download or upload branch.
				RitzFolderID=FOLDER_ID_ERROR;
				
				e.printStackTrace();
			}

			return RitzFolderID;

		}

		@Override
		protected void onPostExecute(String string) {
			super.onPostExecute(string);

			try {
				// Any error from dismissing is ignored, so the result is still handled.
				dismissDialog(progress_bar_type);
			} catch (Exception e) {

			}
			
			Log.i(getClass().getName(), "PostExecute: : " + string);

			
			if(string.equals(ACCOUNT_PICKER))
			{
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
				return;
			}
			
			else if(string.equals(AUTHORIZATION))
			{
				return;
			}
			
			else if(string.equals(LOOKUP_IO_ERROR))
			{
				// An I/O failure during the lookup closes the activity without syncing.
				GDriveSync.this.finish();
				return;
			}
			
			else if(string.equals(FOLDER_ID_ERROR))
			{
				// Folder lookup failed; the stored folder id is left unchanged.
			}
			
			else if(!string.trim().equals(""))
			{
				// The remaining non-blank result is the folder id that was found or created.
				GoogleDriveFolderID = string.toString();
			}

			Log.d(getClass().getName(), "isFileExistsOnDrive: "
					+ isfileexistondrive);

			DateSerializer dt = new DateSerializer();
			
			// Save the sync start date. 
			Preferences.setSyncStartDate(
					GDriveSync.this.getBaseContext(), dt.getSerializedDate());

			// A backup on Drive takes priority: the download path runs; otherwise the local
			// database is exported first so that UploadonGoogleDrive has a file to send.
			if (isfileexistondrive) {
				Log.d(getClass().getName(), "Started Download");

				Intent download = new Intent(GDriveSync.this,
						DownloadFromDrive.class);
				GDriveSync.this.startActivity(download);
			} else {
				Log.d(getClass().getName(), "Started Upload");

				DBExportImport.exportDbToAppDataDirectory(getBaseContext(), false);

				// The upload starts only if the export actually produced the file.
				if (FileExistInSDCard(getBaseContext())) {
					Intent upload = new Intent(GDriveSync.this,
							UploadonGoogleDrive.class);

					GDriveSync.this.startActivity(upload);
				} else {

					Toast.makeText(
							GDriveSync.this,
							R.string.attachment_upload_error_file_not_found,
							Toast.LENGTH_LONG).show();

				}
			}

			// Every branch that gets this far finishes, leaving any started activity in front.
			GDriveSync.this.finish();

		}
	}

	

	/**
	 * Lets code on the worker thread show a toast by posting it to the UI thread.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			pDialog = new ProgressDialog(this);
			// An indeterminate spinner, because the lookup reports no progress; it cannot be
			// cancelled while the lookup runs.
			pDialog.setMessage(getString(R.string.validando_usuario));
			pDialog.setIndeterminate(true);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}

}
