/*
 * Downloads the Drive backup whose id is stored in Preferences into the app data directory's
 * database file, checks it, and then starts SyncDatabases with this activity. onCreate either
 * opens the account picker when no account is stored, or builds the Drive client and starts
 * DownloadFile. onActivityResult resumes the same path after the picker or an authorization
 * prompt. The static service field must be set before DownloadFile runs, because its background
 * step reads it directly. DownloadFile shows the progress dialog and streams the file; a null
 * result ends the chain once the dialog is dismissed.
 */
package com.selrivik.android.billsbudgetplanner.db.gdrive.sync;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.DBExportImport;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DownloadFromDrive extends Activity {
	private GoogleAccountCredential credential;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	private String accountName;
	/**
	 * Static, so one Drive client is shared by every instance of this activity and read from
	 * DownloadFile's worker thread; it is rebuilt each time an account is set.
	 */
	private static Drive service;
	Context context;
	private ProgressDialog pDialog;
	/**
	 * Dialog id for showDialog and dismissDialog; onCreateDialog builds a dialog for this id only.
	 */
	public static final int progress_bar_type = 0;

	public DownloadFromDrive() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.setLanguage(getBaseContext());

		context = getBaseContext();

		// The branch below treats an empty string as no stored account and sends the user to the
		// picker instead of downloading.
		accountName = Preferences.getGDriveAccountName(getBaseContext());

		Log.d(getClass().getName(), "accountName: " + accountName);

		// Asks for both the per-file and the app-data Drive scopes; the account is attached later,
		// from Preferences or from the picker result.
		credential = GoogleAccountCredential.usingOAuth2(
				DownloadFromDrive.this, Arrays.asList(DriveScopes.DRIVE_FILE,
						DriveScopes.DRIVE_APPDATA));

		if (accountName.equals("")) {
			ConnectionDetector cd = new ConnectionDetector(this);

			if (cd.isConnectingToInternet()) {
				// The picker's result returns to onActivityResult under REQUEST_ACCOUNT_PICKER,
				// which builds the service and starts the download.
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			} else {
				// If the alert dialog cannot be shown, a toast carries the same message instead;
				// the same fallback is used throughout this file.
				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning),
							getString(R.string.no_internet_connection),
							DownloadFromDrive.this);
				} catch (Exception e) {
					Toast.makeText(DownloadFromDrive.this,
							R.string.no_internet_connection,
							Toast.LENGTH_LONG).show();

				}
			}
		} else {
			if (accountName != null) {
				credential.setSelectedAccountName(accountName);
				// Built before DownloadFile is executed, since doInBackground uses the static
				// field rather than its Account argument.
				service = getDriveService(credential);
				ConnectionDetector cd = new ConnectionDetector(this);

				if (cd.isConnectingToInternet()) {
					new DownloadFile().execute(credential.getSelectedAccount());
				} else {
					try {
						ShowMessageDialog.showAlertDialog(
								getString(R.string.warning),
								getString(R.string.no_internet_connection),
								DownloadFromDrive.this);
					} catch (Exception e) {
						Toast.makeText(DownloadFromDrive.this,
								R.string.no_internet_connection,
								Toast.LENGTH_LONG).show();

					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case progress_bar_type:
			// The dialog framework calls this on the first showDialog for the id and reuses the
			// dialog afterwards, so pDialog keeps pointing at that instance; it is not cancelable
			// while the download runs.
			pDialog = new ProgressDialog(this);
			pDialog.setProgressDrawable(getResources().getDrawable(
					R.drawable.apptheme_progress_horizontal_green));

			pDialog.setMessage(getString(R.string.reading_gdrive));
			pDialog.setIndeterminate(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(false);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				// The picker returns the chosen name under the "authAccount" extra; with no name,
				// the activity stays open and no download starts.
				String accountName = data.getStringExtra("authAccount");
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					if (service != null) {
						new DownloadFile().execute(credential
								.getSelectedAccount());
					}
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			// A granted permission retries the download. When authorization is refused, the user
			// is sent back to the picker to try another account.
			if (resultCode == Activity.RESULT_OK) {
				new DownloadFile().execute(credential.getSelectedAccount());
			} else {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		}
	}

	/**
	 * Builds a Drive client on the given credential, with the root URL read from Preferences, so
	 * all requests go to the endpoint stored there.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {

		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential)
				.setRootUrl(Preferences.getGDriveRootUrl(this)).build();
	}

	/**
	 * Refreshes the home-screen widgets, then closes this activity.
	 */
	public void finishActionBarActivity() {
		updateWidget();
		finish();
	}

	/**
	 * Broadcasts APPWIDGET_UPDATE with every WidgetProvider id, then does the same for
	 * WidgetProviderAccountsBalance on Honeycomb or later.
	 */
	void updateWidget() {
		// update widget
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
		int[] ids = mgr.getAppWidgetIds(new ComponentName(getApplication(),
				WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			intent = new Intent(this, WidgetProviderAccountsBalance.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			mgr = AppWidgetManager.getInstance(getApplication());
			ids = mgr.getAppWidgetIds(new ComponentName(getApplication(),
					WidgetProviderAccountsBalance.class));
			// Marks the R.id.lists collection view as changed so those widgets reload their list
			// data; this call exists only from API 11, hence the version check.
			mgr.notifyAppWidgetViewDataChanged(ids, R.id.lists);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			sendBroadcast(intent);
		}
	}

	/**
	 * The String result is "true" on success and null on any handled failure; onPostExecute only
	 * tests it for null.
	 */
	class DownloadFile extends AsyncTask<Account, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(Account... accounts) {
			try {
				Log.d(getClass().getName(), "Started doInbackground");

				getApplicationContext()
						.getSharedPreferences(getPackageName(), MODE_PRIVATE);
				// GDriveSync saves this id when its lookup finds a backup, before it starts this
				// activity.
				String fileid = Preferences.getGDriveFileId(getBaseContext());

				// Metadata is fetched first because the content is read from the file's
				// downloadUrl.
				File file = service.files().get(fileid).execute();

				GenericUrl genericUrl = new GenericUrl(file.getDownloadUrl());
				// The request factory carries the credential, so this plain GET is authorized like
				// the API calls.
				HttpRequest dbFileRequest = service.getRequestFactory()
						.buildGetRequest(genericUrl);
				HttpResponse dbFileResponse = dbFileRequest.execute();
				InputStream dbFileInputStream = dbFileResponse.getContent();

				// Overwrites the local database copy; onPostExecute later reads back this same
				// path.
				OutputStream output = new FileOutputStream(
						DBExportImport.getAppDataDirectoryDBFile(context));
				int count;
				byte data[] = new byte[1024];

				// read returns -1 at end of stream, which ends the loop; each pass writes only the
				// count bytes actually read.
				while ((count = dbFileInputStream.read(data)) > 0) {
					output.write(data, 0, count);
				}

				output.close();
				dbFileInputStream.close();
				return "true";

			} catch (UserRecoverableAuthIOException e) {
				// The account has not granted Drive access yet: ask for it, and
				// onActivityResult retries.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (IOException e) {

				e.printStackTrace();
				// Shows the exception's message; null is then returned, so onPostExecute only
				// dismisses the dialog.
				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning), e.getMessage(),
							DownloadFromDrive.this);
				} catch (Exception e1) {
					Toast.makeText(DownloadFromDrive.this, e.getMessage(),
							Toast.LENGTH_LONG).show();

				}

			}
			return null;

		}

		@Override
		protected void onProgressUpdate(String... values) {

			pDialog.setProgress(Integer.parseInt(values[0]));
		}

		protected void onPostExecute(String string) {

			// Dismissed before any early return so the non-cancelable dialog never stays on
			// screen.
			dismissDialog(progress_bar_type);
			if (string == null) {
				return;
			}

			Log.d(getClass().getName(), "Started Sync..");

			// Storage must be reported present before the downloaded file is read back; otherwise
			// the user is warned and no sync starts.
			if (!DBExportImport.SdIsPresent()) {
				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning),
							getString(R.string.no_sdcard_detected),
							DownloadFromDrive.this);
				} catch (Exception e) {
					Toast.makeText(DownloadFromDrive.this,
							R.string.no_sdcard_detected, Toast.LENGTH_LONG)
							.show();

				}

				return;
			}

			java.io.File input = DBExportImport.getAppDataDirectoryDBFile(context);

			if (!input.exists()) {

				try {
					ShowMessageDialog.showAlertDialog(
							getString(R.string.warning),
							getString(R.string.no_backup_files_were_found),
							DownloadFromDrive.this);
				} catch (Exception e) {
					Toast.makeText(DownloadFromDrive.this,
							R.string.no_backup_files_were_found,
							Toast.LENGTH_LONG).show();

				}

				return;

			}

			// An invalid file is only logged; the user gets no message and no sync runs.
			if (!DBExportImport.checkDbIsValid(input, getBaseContext())) {
				Log.i(getClass().getName(), "Invalid DB");
				return;
			}

			// Reached only after the null result, storage, existence and validity checks have all
			// passed.
			SyncDatabases sd = new SyncDatabases(DownloadFromDrive.this);
			sd.execute();

		}
	}
}
