/*
 * Uploads the exported database file to Drive once the device is online and an account is known.
 * onCreate checks the connection, then either asks the user to choose an account or calls upload,
 * which builds the Drive service and starts the UploadFile task. The task shows a progress dialog,
 * updates the stored Drive file when GDriveSync reports one exists, or else inserts a new file and
 * saves its id. If Drive needs permission, the task opens the consent screen and onActivityResult
 * runs the task again; any other outcome shows a toast and closes the activity.
 */
package com.selrivik.android.billsbudgetplanner.db.gdrive.sync;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.DBExportImport;

import java.util.Arrays;
import java.util.Collections;

/**
 * Last step of a Drive sync: sends the exported app-data DB file to the Drive folder, replacing
 * the backup found there, then records the sync date.
 */
public class UploadonGoogleDrive extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell the account picker's result from the
	 * consent screen's.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	/**
	 * Used both as the Drive file's metadata type and as the upload content type.
	 */
	static final String MIME_TYPE = "application/x-sqlite3";
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds the same progress dialog
	 * whatever the id.
	 */
	private static final int progress_bar_type = 0;
	private GoogleAccountCredential credential;
	/**
	 * Built in upload and used by the task's background work, so the task can only start after
	 * upload has run once.
	 */
	private Drive service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setLanguage(getBaseContext());

		String accountName = Preferences.getGDriveAccountName(getBaseContext());
		// Created before the branch so both the account-picker intent and upload use the same
		// credential.
		credential = GoogleAccountCredential.usingOAuth2(UploadonGoogleDrive.this,
				Arrays.asList(DriveScopes.DRIVE_FILE, DriveScopes.DRIVE_APPDATA));

		// Offline: the dialog's OK button finishes the activity, so nothing is uploaded.
		if (!new ConnectionDetector(this).isConnectingToInternet()) {
			ShowMessageDialog.showAlertDialog(getString(R.string.warning),
					getString(R.string.no_internet_connection), UploadonGoogleDrive.this);
		} else if (accountName.equals("")) {
			// An empty saved account name means none is chosen yet; the picker's answer returns as
			// REQUEST_ACCOUNT_PICKER.
			startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		} else {
			upload(accountName);
		}
	}

	private void upload(String accountName) {
		credential.setSelectedAccountName(accountName);
		// The root URL comes from preferences rather than the library default.
		service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setApplicationName(getString(R.string.app_name))
				.setRootUrl(Preferences.getGDriveRootUrl(this)).build();
		new UploadFile().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result from either request closes the screen without uploading.
		if (resultCode != RESULT_OK) {
			finish();
		} else if (requestCode == REQUEST_ACCOUNT_PICKER && data != null && data.getStringExtra("authAccount") != null) {
			// The chosen account is used for this upload only; nothing here writes it to
			// preferences.
			upload(data.getStringExtra("authAccount"));
		} else if (requestCode == REQUEST_AUTHORIZATION) {
			// After consent the task runs again with the service built earlier.
			new UploadFile().execute();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_progress_horizontal_green));
		pDialog.setMessage(getString(R.string.sync_in_progress));
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(false);
		pDialog.show();
		return pDialog;
	}

	/**
	 * Result is "true" when the file was stored on Drive, "auth" when the user must grant access
	 * first, and null on any other failure.
	 */
	class UploadFile extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			showDialog(progress_bar_type);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				File meta = new File();
				meta.setTitle(GDriveSync.FileName);
				meta.setMimeType(MIME_TYPE);
				String folderId = Preferences.getGDriveFolderId(getBaseContext());
				// An empty folder id leaves the parents unset.
				if (folderId.length() > 0) {
					meta.setParents(Collections.singletonList(new ParentReference().setId(folderId)));
				}
				FileContent content = new FileContent(MIME_TYPE,
						DBExportImport.getAppDataDirectoryDBFile(getBaseContext()));
				String fileId = Preferences.getGDriveFileId(getBaseContext());
				Drive.Files files = service.files();
				// Update replaces the existing backup only when the sync found it and its id is
				// saved; in every other case a new file is inserted and its id stored for the next
				// sync.
				if (GDriveSync.isfileexistondrive && fileId.length() > 0) {
					files.update(fileId, meta, content).execute();
				} else {
					File created = files.insert(meta, content).execute();
					Preferences.saveGDriveFileId(getBaseContext(), created.getId());
				}
				return "true";
			} catch (UserRecoverableAuthIOException e) {
				// Launched from the background thread; the consent result reaches onActivityResult
				// with REQUEST_AUTHORIZATION.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				return "auth";
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			dismissDialog(progress_bar_type);
			// On "auth" the activity stays open so it can receive the consent result and retry.
			if ("auth".equals(result)) {
				return;
			}
			if (result != null) {
				// The next sync merges only what changed after this one started.
				Preferences.setLastSyncDate(getBaseContext(), Preferences.getSyncStartDate(getBaseContext()));
				Preferences.setIsSyncAtLeastOnce(getBaseContext(), true);
				Toast.makeText(UploadonGoogleDrive.this, R.string.LBackupSucc, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(UploadonGoogleDrive.this, R.string.failed_backup, Toast.LENGTH_LONG).show();
			}
			// Reached on success and on failure alike, after the toast is shown.
			finish();
		}
	}
}
