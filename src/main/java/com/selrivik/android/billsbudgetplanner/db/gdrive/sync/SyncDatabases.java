/*
 * Merges rows changed since the last sync from a backup SQLite file into the app's live data, then
 * makes a fresh backup and hands it on for upload. The constructor shows a progress dialog whose
 * Cancel button sets a flag. doInBackground runs syncDatabases, which reads accounts, categories,
 * contacts, notes, reminders, budgets, templates, recurring bills, bills and payments, in that
 * order, and inserts or updates each row through the ContentResolver. For each row, the helper
 * methods either find the matching local row by sync_id or name, or create a stub master row. Each
 * helper returns a local id or one of two negative sentinels. onPostExecute reads the shared
 * cancel flag and error message to decide between showing a toast and starting the
 * backup-and-upload step.
 */
package com.selrivik.android.billsbudgetplanner.db.gdrive.sync;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DBExportImport;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Notes;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.db.Reminder;
import com.selrivik.android.billsbudgetplanner.db.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes no parameters, reports progress as Long byte counts, and returns TRUE only when the merge
 * ran to the end or was skipped because the backup has no sync_id column.
 */
public class SyncDatabases extends AsyncTask<Void, Long, Boolean> {

    /**
     * Hosting activity: it supplies the ContentResolver, strings and resources, and is closed
     * through finishActionBarActivity on every path of onPostExecute.
     */
    private DownloadFromDrive mContext;
    /**
     * Written by the Cancel button on the UI thread and polled by the background loops before each
     * row, so cancellation takes effect between rows, never in the middle of one.
     */
    private boolean mCanceled;
    /**
     * Carries the reason for failure to onPostExecute. doInBackground only fills it when it is
     * still null, so a "Canceled" message set by the button is not replaced by a later exception
     * text.
     */
    private String mErrorMsg;
    /**
     * Closed by the Cancel handler when it is non-null; any IOException from closing is only
     * printed.
     */
    private FileOutputStream mFos;
    /**
     * Total size used as the divisor when turning a progress byte count into a percentage.
     */
    private Long mFileLen;
    /**
     * Set to null after dismissal so the dismiss block in onPostExecute runs at most once.
     */
    private ProgressDialog mDialog;

    /**
     * Builds and shows the progress dialog at construction, so it is already on screen before
     * execute() starts the background work.
     */
    public SyncDatabases(DownloadFromDrive context) {
        mContext = context;

        mDialog = new ProgressDialog(mContext);
        // With back-key cancellation off, the Cancel button is the only way to stop early, and it
        // always sets mCanceled and mErrorMsg together.
        mDialog.setCancelable(false);
        mDialog.setProgressDrawable(mContext.getResources().getDrawable(
                R.drawable.apptheme_progress_horizontal_green));
        mDialog.setMessage(mContext.getString(R.string.sync_in_progress));
        mDialog.setButton(mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int idx) {
                        // Only raises the flag; syncDatabases sees it at its next per-row check
                        // and returns false, and onPostExecute then shows the Canceled text.
                        mCanceled = true;
                        mErrorMsg = mContext.getString(R.string.Canceled);
                        if (mFos != null)
                            try {
                                mFos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                });
        Log.i("tag", "SyncDb Constructor");
        // Showing can throw when the activity window is no longer valid; the exception is
        // swallowed, so the task still runs without a visible dialog.
        try {
            mDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Returns false right away if Cancel was pressed before the task started. Otherwise the result
     * of syncDatabases is returned, and any exception is turned into false plus an error text.
     */
    @Override
    protected Boolean doInBackground(Void... arg0) {

        try {
            if (mCanceled) {
                return false;
            }
            Log.i("Tag", "SyncDB Background started");
            return syncDatabases();
        } catch (Exception e) {
            e.printStackTrace();
            // Keeps a message already set, such as the Canceled text or the file-not-found text
            // from syncDatabases, instead of the exception string.
            if (mErrorMsg == null) {
                mErrorMsg = e.toString();
            }
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        // Rounds to the nearest whole percent: 512 of 1024 gives 50.0 + .5 = 50.5, which truncates
        // to 50, while 515 of 1024 gives 50.29 + .5 = 50.79, also 50. Because of the added .5,
        // values of x.5 and above move up to the next integer.
        int percentage = (int) ((progress[0] * 100.0 / mFileLen) + .5);
        try {
            // Updating the dialog can fail if it has been dismissed or its window is gone; the
            // failure is ignored because progress display is not needed for the sync.
            mDialog.setProgress(percentage);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the UI thread after the background work. It first removes the dialog, then checks
     * cancellation, success and failure in that order, and every path ends by finishing the
     * activity.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            if ((mDialog != null) && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
        }

        // Cancellation is checked before the result, so a canceled run never reaches the backup
        // and upload step, even if the merge had finished.
        if (mCanceled) {
            showToast(mErrorMsg);
            mContext.finishActionBarActivity();
            return;
        }
        Log.i("tag", "Sync Post Execute");

        // On success the merged local database is exported to the app data directory. Upload
        // starts only if GDriveSync then finds the exported file. This also runs when
        // syncDatabases returned true early because the backup had no sync_id column.
        if (result) {
            if (DBExportImport.exportDbToAppDataDirectory(mContext, false)) {
                Log.i("Tag", "Backup created");
                if (GDriveSync.FileExistInSDCard(mContext)) {
                    // Hands off to the upload screen; the current activity is still finished right
                    // after, so nothing here waits for the upload to complete.
                    Intent intent = new Intent(mContext, UploadonGoogleDrive.class);
                    mContext.startActivity(intent);
                } else {
                    Toast.makeText(mContext,
                            R.string.attachment_upload_error_file_not_found,
                            Toast.LENGTH_LONG).show();
                }
                // Reached whether or not the upload screen was started; when the file is missing
                // the user has only the toast as feedback.
                mContext.finishActionBarActivity();
            } else {
                showToast(mContext.getString(R.string.failed_backup));
                mContext.finishActionBarActivity();
            }
        } else {
            // A false result without cancellation shows whatever mErrorMsg holds, which is either
            // the file-not-found text or the first exception string.
            showToast(mErrorMsg);
            mContext.finishActionBarActivity();
        }
    }

    /**
     * Shows a long toast using the hosting activity as the context.
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    // Projection for accounts database query
    public static final String[] ACCOUNT_PROJECTION = new String[] {
        "_id",
        Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE, Account.ACCOUNT_DESCRIPTION, Account.ACCOUNT_NUMBER,
        Account.ACCOUNT_OPENING_BALANCE, Account.ACCOUNT_TYPE, Account.BANK_ADDRESS, Account.BANK_NAME, Account.BRANCH_NAME,
        Account.CREATED_DATE, Account.IFSC_SORT, "is_deleted", Account.MICR, "modified_date", "sync_id",
    };

    /**
     * Bill columns used when the backup's bills table has no image column; asking a query for a
     * missing column would throw, so the choice between the two bill projections depends on the
     * probe in syncDatabases.
     */
    public static final String[] BILL_PROJECTION = new String[] {
        "_id",
        Bill.CONTACT_NAME, Bill.AMOUNT, Bill.CONTACT_ID, Bill.CATERGORY_ID, Bill.DESCRIPTION, Bill.TYPE, Bill.PAYMENT_DATE,
        Bill.PAYMENT_MODE, Bill.STATUS, Bill.ACCOUNT_ID, Bill.CREATED_DATE, Bill.IS_AUTO_PAY, "is_deleted", "modified_date",
        "sync_id", Bill.RECURSIVE_ID, Bill.REMIND_BEFORE, Bill.REMINDER_DATE
    };

    /**
     * Same columns as BILL_PROJECTION plus the image blob, used only after the probe finds the
     * image column in the backup.
     */
    public static final String[] BILL_PROJECTION_WITH_IMAGE = new String[] {
        "_id",
        Bill.CONTACT_NAME, Bill.AMOUNT, Bill.CONTACT_ID, Bill.CATERGORY_ID, Bill.DESCRIPTION, Bill.TYPE, Bill.PAYMENT_DATE,
        Bill.PAYMENT_MODE, Bill.STATUS, Bill.ACCOUNT_ID, Bill.CREATED_DATE, Bill.IS_AUTO_PAY, "is_deleted", "modified_date",
        "sync_id", Bill.RECURSIVE_ID, Bill.REMIND_BEFORE, Bill.REMINDER_DATE,
        Bill.BILL_IMAGE,
    };

    /**
     * Category columns read from the backup; the category name is the key used to match a local
     * category when sync_id lookup finds nothing.
     */
    public static final String[] CATEGORY_PROJECTION = new String[] {
        "_id",
        Category.CATERGORY_NAME, Category.CREATED_DATE, Category.COLOR, Category.CATERGORY_DESCRIPTION,
        Category.CATERGORY_TYPE, Category.ICON, Category.IS_DELETED, "modified_date", "sync_id"
    };

    /**
     * Contact columns read from the backup; the contact name is the matching key used by the name
     * fallback and by the reference lookups in the other tables.
     */
    public static final String[] CONTACT_PROJECTION = new String[] {
        "_id",
        Contact.CONTACT_NAME, Contact.PHONE_NUMBER, Contact.EMAIL, Contact.ADDRESS, Contact.CREATED_DATE,
        Contact.IFSC_SORT, Contact.MICR, Contact.ACCOUNT_NUMBER, Contact.BANK_ADDRESS, Contact.BANK_NAME, Contact.BRANCH_NAME,
        Contact.IS_DELETED, "modified_date", "sync_id"
    };

    /**
     * Payment columns, including the bill, recurring-payment and source/destination account
     * references that are turned into local ids before the row is written.
     */
    public static final String[] PAYMENT_PROJECTION = new String[] { "_id",
        Payment.CONTACT_NAME, Payment.AMOUNT, Payment.CONTACT_ID, Payment.CATERGORY_ID, Payment.DESCRIPTION, Payment.TYPE,
        Payment.PAYMENT_DATE, Payment.PAYMENT_MODE, Payment.STATUS, Payment.SOURCE_ACCOUNT_ID, Payment.DESTINATION_ACCOUNT_ID,
        Payment.ACCOUNT_ID, Payment.BILL_ID, Payment.BILL_IMAGE, Payment.CREATED_DATE, "is_deleted", "modified_date",
        Payment.RECURSIVE_PAYMENT_ID, "sync_id",
    };

    /**
     * Notes have no name fallback, so sync_id and modified_date are the only columns the matching
     * logic uses here.
     */
    public static final String[] NOTES_PROJECTION = new String[] { "_id",
        Notes.CREATED_DATE, "is_deleted", "modified_date", Notes.NOTES, Notes.NOTES_TITLE, "sync_id",
    };

    /**
     * TYPE and TYPE_ID together say which master table a budget points at and which row in it; see
     * the Budget section for how the pair is converted.
     */
    public static final String[] BUDGET_PROJECTION = new String[] { "_id",
        Budget.AMOUNT, Budget.AMOUNT_LIMIT, Budget.BUDGET_DESCRIPTION, Budget.CONTACT_NAME, Budget.CREATED_DATE, Budget.CUSTOM_DATE,
        Budget.DURATION, Budget.END_DATE, Budget.INCOME_OR_EXPENSE, "is_deleted", "modified_date", Budget.NOTIFY,
        Budget.START_DATE, "sync_id", Budget.TYPE, Budget.TYPE_ID
    };

    /**
     * Reminder columns; the account, category and contact ids are backup _id values that are
     * converted to local ids before insert or update.
     */
    public static final String[] REMINDER_PROJECTION = new String[] { "_id",
        Reminder.ACCOUNT_ID, Reminder.ADD_PAYMENT_BEFORE, Reminder.AMOUNT, Reminder.CATERGORY_ID, Reminder.CONTACT_ID,
        Reminder.CONTACT_NAME, Reminder.CREATED_DATE, Reminder.DESCRIPTION, Reminder.INITIAL_PAYMENT_DATE, Reminder.IS_ADD_TO_PAYMENT,
        "is_deleted", "modified_date", Reminder.PAYMENT_DATE, Reminder.PAYMENT_MODE, Reminder.REMIND_BEFORE,
        Reminder.REMIND_TYPE, Reminder.REMINDER_DATE, "sync_id",
    };

    /**
     * Template columns, including BILL_IMAGE, which is copied as a blob.
     */
    public static final String[] TEMPLATE_PROJECTION = new String[] { "_id",
        Template.ACCOUNT_ID, Template.AMOUNT, Template.BILL_IMAGE, Template.CATERGORY_ID, Template.CONTACT_ID, Template.CONTACT_NAME,
        Template.CREATED_DATE, Template.DESCRIPTION, "is_deleted", Template.IS_REMINDER, "modified_date",
        Template.PAYMENT_DATE, Template.PAYMENT_MODE, Template.REFERENCE_NUMBER, Template.STATUS, "sync_id"
    };

    /**
     * Recurring-bill columns; the two combined id columns hold either a category or a destination
     * account, depending on the transfer type.
     */
    public static final String[] RECURSIVE_PROJECTION = new String[] { "_id",
        Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID, Recursive.AMOUNT, Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID,
        Recursive.CONTACT_ID, Recursive.CONTACT_NAME, Recursive.CREATED_DATE, Recursive.DESCRIPTION, Recursive.IS_AUTO_PAY,
        "is_deleted", "modified_date", Recursive.PAYMENT_DATE, Recursive.PAYMENT_MODE, Recursive.RECURSIVE_END_DATE,
        Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, Recursive.RECURSIVE_TYPE, Recursive.REMIND_BEFORE, Recursive.REMINDER_DATE,
        "sync_id", Recursive.TYPE, Recursive.NEXT_PAYMENT_DATE
    };

    // Sentinel ids returned by the local lookup helpers
    static long ID_FOR_NOT_FOUND_ROW = -2;
    /**
     * Helper result meaning the row must not be written, either because the local copy is newer or
     * because a needed local id could not be found. It differs from ID_FOR_NOT_FOUND_ROW (meaning
     * insert) and from 0 (meaning no reference), which the value lookups return when the backup
     * reference is empty.
     */
    static long ID_FOR_SKIP_ROW = -1;

    /**
     * Does the whole merge with the backup database open for reading. Each table is read for rows
     * modified since the last sync and applied in a fixed order, masters first, then recurring
     * bills before bills, then bills before payments. Later rows resolve their references against
     * rows that have already been merged. Any per-row cancel check returns false, and the finally
     * block closes the open cursor and database.
     */
    private boolean syncDatabases() {
        if (mCanceled) {
            return false;
        }
        ContentResolver contentResolver = mContext.getContentResolver();
        File backupDBfile = DBExportImport.getAppDataDirectoryDBFile(mContext);
        // The backup must already have been saved to the app data directory; without it the run
        // fails with the file-not-found message instead of opening an empty new database.
        if (!backupDBfile.exists()) {
            mErrorMsg = mContext.getString(R.string.attachment_upload_error_file_not_found);
            return false;
        }

        // Rows are selected by comparing each modified_date text against this value, and the
        // helpers compare dates with String.compareTo. Both only give a time order if all dates
        // share one format that sorts lexically.
        long lastSyncDate = Preferences.getLastSyncDate(mContext);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(backupDBfile, null);
        Cursor cursor = null;
        try {

        DateSerializer dateSerializer = new DateSerializer(lastSyncDate);
        // Single quotes turn the serialized date into an SQL string literal, because it is
        // concatenated directly into each selection instead of being passed as a bound argument.
        String lastDate = "'" + dateSerializer.getStringDate() + "'";

        Log.i("Tag", "LastSync Date " + lastDate);

        boolean IsSyncIdColumnExists = true;
        // Probes for the sync_id column: a query on a missing column throws SQLiteException, which
        // is an SQLException and clears the flag.
        String strSQLAccounts = "select typeof (sync_id) from accounts";
        Cursor c = null;
        try {
            c = db.rawQuery(strSQLAccounts, null);
            // On an empty accounts table moveToFirst is false and getString throws a non-SQL
            // exception, which is only printed, so an empty table still counts as having the
            // column.
            c.moveToFirst();
            c.getString(0);
        } catch (SQLException ex) {
            ex.printStackTrace();
            IsSyncIdColumnExists = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // check force sync : if sync_id column is not available
        if (!IsSyncIdColumnExists) {
            // With no sync_id column nothing is merged, yet true is returned, so onPostExecute
            // still exports and uploads the current local data.
            return true;
        }

        // Same probe for the bill image column; its result chooses the bill projection and whether
        // the image is copied. An empty bills table again leaves the flag true.
        String strSQLImage = "select typeof (" + Bill.BILL_IMAGE + ") from bills";
        boolean IsImageColumnExists = true;
        Cursor cImage = null;
        try {
            cImage = db.rawQuery(strSQLImage, null);
            cImage.moveToFirst();
            cImage.getString(0);
        } catch (SQLException ex) {
            ex.printStackTrace();
            IsImageColumnExists = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (cImage != null) {
            try {
                cImage.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("Tag", "Image Columns Exists : " + IsImageColumnExists);

        // -------------------------------------------------------------------------
        // --Account master maintain----------------------------------------------------------
        // -------------------------------------------------------------------------

        long Id = ID_FOR_NOT_FOUND_ROW;
        // These three ids are reused in every section for the converted account, category and
        // contact references; each row sets them again before use.
        long rawId = ID_FOR_NOT_FOUND_ROW;
        long catId = ID_FOR_NOT_FOUND_ROW;
        long conId = ID_FOR_NOT_FOUND_ROW;

        // Only rows with modified_date at or after the last sync are read; rows whose
        // modified_date is NULL never satisfy the comparison in SQL and are never merged.
        String selection = "modified_date" + " >= " + lastDate;
        cursor = db.query("accounts", ACCOUNT_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Accounts __________ " + selection);
        Log.i("Tag", "_____________Accounts __________ " + cursor.getCount());

        // Rows are visited by position; returning false from inside the loop still passes through
        // the finally block, which closes this cursor and the database.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }
            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            // A non-empty sync_id lets the row match its local copy directly.
            // getLocalDBColumnIDBySyncId returns the local _id when the incoming row is at least
            // as new, ID_FOR_SKIP_ROW when the local copy is newer, and ID_FOR_NOT_FOUND_ROW when
            // there is no match.
            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                Log.i("Tag", i + " : " + cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NAME)) + " : " + cursor.getString(cursor.getColumnIndex("modified_date")));
                Id = getLocalDBColumnIDBySyncId(Account.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
            } else {
                Log.i("Tag", i + " : " + cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NAME)) + " : " + cursor.getString(cursor.getColumnIndex("sync_id")));
            }
            // The name fallback reads this backup row's name by its _id and looks for a local
            // account with the same name in any letter case. If none exists, it creates a local
            // stub holding only the name and returns the stub's id, so the update below fills in
            // the rest.
            if (Id == ID_FOR_NOT_FOUND_ROW) {
                // check by name
                Id = getLocalDBColumnIdByColumnValueAndModifiedDate(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                        cursor.getLong(cursor.getColumnIndex("_id")), "is_deleted", cursor.getString(cursor.getColumnIndex("modified_date")),
                        "modified_date");
            }

            // Anything other than the skip sentinel is written: ID_FOR_NOT_FOUND_ROW means insert,
            // any other value is taken as the local _id to update.
            if (Id != ID_FOR_SKIP_ROW) {

                ContentValues values = new ContentValues();
                values.clear();
                values.put(Account.ACCOUNT_DESCRIPTION, cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_DESCRIPTION)));
                values.put(Account.ACCOUNT_NAME, cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NAME)));
                values.put(Account.ACCOUNT_NUMBER, cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NUMBER)));
                values.put(Account.ACCOUNT_OPENING_BALANCE, cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_OPENING_BALANCE)));
                values.put(Account.ACCOUNT_TYPE, cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_TYPE)));
                values.put(Account.BANK_ADDRESS, cursor.getString(cursor.getColumnIndex(Account.BANK_ADDRESS)));
                values.put(Account.BANK_NAME, cursor.getString(cursor.getColumnIndex(Account.BANK_NAME)));
                values.put(Account.BRANCH_NAME, cursor.getString(cursor.getColumnIndex(Account.BRANCH_NAME)));
                values.put(Account.IFSC_SORT, cursor.getString(cursor.getColumnIndex(Account.IFSC_SORT)));
                values.put(Account.MICR, cursor.getString(cursor.getColumnIndex(Account.MICR)));
                values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
                values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                // Accounts are the only section that gives a row a new sync id when the backup row
                // has none; Utils.generateSynId is asked for one against the local accounts URI,
                // so a later sync can match this row by sync_id.
                if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                    values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));
                } else {
                    values.put("sync_id", Utils.generateSynId(mContext, Account.CONTENT_URI, "sync_id"));

                }

                // Insert only when both the sync_id and the name lookups found nothing, for
                // example when the backup name itself was null.
                if (Id == ID_FOR_NOT_FOUND_ROW) {
                    contentResolver.insert(Account.CONTENT_URI, values);
                    Log.i("Tag", "Insert : " + values);
                } else {
                    Uri rowUri = ContentUris.withAppendedId(Account.CONTENT_URI, Id);
                    contentResolver.update(rowUri, values, null, null);
                    Log.i("Tag", "Update : " + rowUri);
                    Log.i("Tag", "Update : " + values);
                }
            }
        }
        // Each section closes its cursor before reusing the variable for the next table; the
        // finally block handles a cursor left open by an early return or exception.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end Account master maintain----------------------------------------------------------
        // -------------------------------------------------------------------------
        // -------------------------------------------------------------------------
        // --Categories master maintain----------------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Categories follow the account pattern, but the backup sync_id is copied as it is, with
        // no new one generated when it is empty.
        cursor = db.query("categories", CATEGORY_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Categories __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }
            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                Id = getLocalDBColumnIDBySyncId(Category.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");

            } else {
                Log.i("Tag", i + " : " + cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME)) + " : " + cursor.getString(cursor.getColumnIndex("sync_id")));

            }
            // The name fallback is passed the category deleted-flag column name; the lookup
            // helpers accept it but do not use it in the shown code.
            if (Id == ID_FOR_NOT_FOUND_ROW) {
                // check by name
                Id = getLocalDBColumnIdByColumnValueAndModifiedDate(db, Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                        cursor.getLong(cursor.getColumnIndex("_id")), Category.IS_DELETED, cursor.getString(cursor.getColumnIndex("modified_date")),
                        "modified_date");
            }

            if (Id != ID_FOR_SKIP_ROW) {

                ContentValues values = new ContentValues();
                values.put(Category.CATERGORY_NAME, cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME)));
                values.put(Category.COLOR, cursor.getString(cursor.getColumnIndex(Category.COLOR)));
                values.put(Category.CATERGORY_DESCRIPTION, cursor.getString(cursor.getColumnIndex(Category.CATERGORY_DESCRIPTION)));
                values.put(Category.CATERGORY_TYPE, cursor.getString(cursor.getColumnIndex(Category.CATERGORY_TYPE)));
                values.put(Category.ICON, cursor.getString(cursor.getColumnIndex(Category.ICON)));
                values.put(Category.IS_DELETED, cursor.getString(cursor.getColumnIndex(Category.IS_DELETED)));
                values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));
                if (Id == ID_FOR_NOT_FOUND_ROW) {
                    contentResolver.insert(Category.CONTENT_URI, values);
                } else {
                    Uri rowUri = ContentUris.withAppendedId(Category.CONTENT_URI, Id);
                    contentResolver.update(rowUri, values, null, null);
                }
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end Categories master maintain----------------------------------------------------------------
        // -------------------------------------------------------------------------
        // -------------------------------------------------------------------------
        // --contacts master maintain----------------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Contacts: sync_id match first, then a case-insensitive name match that creates a stub
        // contact when there is none, and finally insert or update.
        cursor = db.query("contacts", CONTACT_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Contacts __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                Id = getLocalDBColumnIDBySyncId(Contact.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
            }
            if (Id == ID_FOR_NOT_FOUND_ROW) {
                // check by name
                Id = getLocalDBColumnIdByColumnValueAndModifiedDate(db, Contact.CONTENT_URI, "contacts", Contact.CONTACT_NAME,
                        cursor.getLong(cursor.getColumnIndex("_id")), Contact.IS_DELETED, cursor.getString(cursor.getColumnIndex("modified_date")),
                        "modified_date");
            }

            if (Id != ID_FOR_SKIP_ROW) {
                ContentValues values = new ContentValues();
                values.put(Contact.CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME)));
                values.put(Contact.PHONE_NUMBER, cursor.getString(cursor.getColumnIndex(Contact.PHONE_NUMBER)));
                values.put(Contact.EMAIL, cursor.getString(cursor.getColumnIndex(Contact.EMAIL)));
                values.put(Contact.ADDRESS, cursor.getString(cursor.getColumnIndex(Contact.ADDRESS)));
                values.put(Contact.IFSC_SORT, cursor.getString(cursor.getColumnIndex(Contact.IFSC_SORT)));
                values.put(Contact.MICR, cursor.getString(cursor.getColumnIndex(Contact.MICR)));
                values.put(Contact.ACCOUNT_NUMBER, cursor.getString(cursor.getColumnIndex(Contact.ACCOUNT_NUMBER)));
                values.put(Contact.BANK_ADDRESS, cursor.getString(cursor.getColumnIndex(Contact.BANK_ADDRESS)));
                values.put(Contact.BANK_NAME, cursor.getString(cursor.getColumnIndex(Contact.BANK_NAME)));
                values.put(Contact.BRANCH_NAME, cursor.getString(cursor.getColumnIndex(Contact.BRANCH_NAME)));
                values.put(Contact.IS_DELETED, cursor.getString(cursor.getColumnIndex(Contact.IS_DELETED)));
                values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));

                if (Id == ID_FOR_NOT_FOUND_ROW) {
                    contentResolver.insert(Contact.CONTENT_URI, values);
                } else {
                    Uri rowUri = ContentUris.withAppendedId(Contact.CONTENT_URI, Id);
                    contentResolver.update(rowUri, values, null, null);
                }
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end contacts master maintain----------------------------------------------------------------
        // -------------------------------------------------------------------------
        // -------------------------------------------------------------------------
        // --Notes----------------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Notes are matched only by sync_id, with no name fallback, so a note with no local
        // sync_id match is always inserted as a new row.
        cursor = db.query("notes", NOTES_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Notes __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            Id = getLocalDBColumnIDBySyncId(Notes.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                    cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
            // Skipped because the local note has a later modified_date than the backup copy.
            if (Id == ID_FOR_SKIP_ROW) {
                continue;
            }

            ContentValues values = new ContentValues();
            values.put(Notes.NOTES, cursor.getString(cursor.getColumnIndex(Notes.NOTES)));
            values.put(Notes.NOTES_TITLE, cursor.getString(cursor.getColumnIndex(Notes.NOTES_TITLE)));

            values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
            values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
            values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));
            if (Id == ID_FOR_NOT_FOUND_ROW) {
                contentResolver.insert(Notes.CONTENT_URI, values);
            } else {
                Uri rowUri = ContentUris.withAppendedId(Notes.CONTENT_URI, Id);
                contentResolver.update(rowUri, values, null, null);
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end Notes----------------------------------------------------------
        // -------------------------------------------------------------------------

        // -------------------------------------------------------------------------
        // --Reminder----------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Reminders refer to an account, a category and a contact by backup _id; each one is
        // converted to a local id before writing.
        cursor = db.query("reminder", REMINDER_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Reminder __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            // Unlike most other sections, this lookup runs even when the row's sync_id is empty;
            // the value is passed to the provider query as a bound argument.
            Id = getLocalDBColumnIDBySyncId(Reminder.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                    cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
            if (Id == ID_FOR_SKIP_ROW) {
                continue;
            }

            ContentValues values = new ContentValues();
            // Each conversion reads the referenced backup row's name and finds or creates a local
            // master with that name. A reference of 0 stays 0. For example, account 4 in the
            // backup named "Cash" maps to the local "CASH" account's _id.
            rawId = getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Reminder.ACCOUNT_ID)), "is_deleted");
            catId = getLocalDBColumnIdByColumnValue(db, Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                    cursor.getLong(cursor.getColumnIndex(Reminder.CATERGORY_ID)), Category.IS_DELETED);
            conId = getLocalDBColumnIdByColumnValue(db, Contact.CONTENT_URI, "contacts", Contact.CONTACT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Reminder.CONTACT_ID)), Contact.IS_DELETED);

            // A reference that could not be converted drops the whole reminder rather than writing
            // it with a sentinel id. The master stubs created by the lookups above remain in
            // place.
            if (rawId == ID_FOR_SKIP_ROW || catId == ID_FOR_SKIP_ROW || conId == ID_FOR_SKIP_ROW) {
                continue;
            }
            values.put(Reminder.ACCOUNT_ID, rawId);
            values.put(Reminder.ADD_PAYMENT_BEFORE, cursor.getString(cursor.getColumnIndex(Reminder.ADD_PAYMENT_BEFORE)));
            values.put(Reminder.AMOUNT, cursor.getString(cursor.getColumnIndex(Reminder.AMOUNT)));
            values.put(Reminder.CATERGORY_ID, catId);
            values.put(Reminder.CONTACT_ID, conId);
            values.put(Reminder.CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Reminder.CONTACT_NAME)));
            values.put(Reminder.DESCRIPTION, cursor.getString(cursor.getColumnIndex(Reminder.DESCRIPTION)));
            // Date columns are read as longs and passed through Utils.getSerializedDate before
            // storage, while modified_date is copied as text so that later comparisons see the
            // same string.
            values.put(Reminder.INITIAL_PAYMENT_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Reminder.INITIAL_PAYMENT_DATE))));
            values.put(Reminder.IS_ADD_TO_PAYMENT, cursor.getString(cursor.getColumnIndex(Reminder.IS_ADD_TO_PAYMENT)));
            values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
            values.put(Reminder.PAYMENT_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Reminder.PAYMENT_DATE))));
            values.put(Reminder.PAYMENT_MODE, cursor.getString(cursor.getColumnIndex(Reminder.PAYMENT_MODE)));
            values.put(Reminder.REMIND_BEFORE, cursor.getString(cursor.getColumnIndex(Reminder.REMIND_BEFORE)));
            values.put(Reminder.REMIND_TYPE, cursor.getString(cursor.getColumnIndex(Reminder.REMIND_TYPE)));
            values.put(Reminder.REMINDER_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Reminder.REMINDER_DATE))));
            values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
            values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));

            if (Id == ID_FOR_NOT_FOUND_ROW) {
                contentResolver.insert(Reminder.CONTENT_URI, values);
            } else {
                Uri rowUri = ContentUris.withAppendedId(Reminder.CONTENT_URI, Id);
                contentResolver.update(rowUri, values, null, null);
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // -------------------------------------------------------------------------
        // --end Reminder----------------------------------------------------------
        // -------------------------------------------------------------------------

        // -------------------------------------------------------------------------
        // --Budget----------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Budgets look up by sync_id only when one is present. A row with an empty sync_id keeps
        // ID_FOR_NOT_FOUND_ROW and is always inserted.
        cursor = db.query("budget", BUDGET_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Budget __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                Id = getLocalDBColumnIDBySyncId(Budget.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
                if (Id == ID_FOR_SKIP_ROW) {
                    continue;
                }
            }

            ContentValues values = new ContentValues();
            String column = Account.ACCOUNT_NAME;
            String table = "accounts";
            Uri uri = Account.CONTENT_URI;
            // TYPE_ID is a backup _id whose table depends on TYPE: 1 means accounts, 2 categories,
            // 3 contacts. For example, type 2 with TYPE_ID 7 reads the name of backup category 7
            // and stores the matching local category id.
            long typeId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
            // Starts at 0, so a TYPE other than 1, 2 or 3 writes TYPE_ID as 0 instead of skipping
            // the row.
            rawId = 0;
            int type = cursor.getInt(cursor.getColumnIndex(Budget.TYPE));
            if (type == 1) // account
            {
                rawId = getLocalDBColumnIdByColumnValue(db, uri, table, column, typeId, "is_deleted");
            } else if (type == 2) { // category
                column = Category.CATERGORY_NAME;
                table = "categories";
                uri = Category.CONTENT_URI;
                rawId = getLocalDBColumnIdByColumnValue(db, uri, table, column, typeId, Category.IS_DELETED);
            }

            else if (type == 3) { // contact
                column = Contact.CONTACT_NAME;
                table = "contacts";
                uri = Contact.CONTENT_URI;
                rawId = getLocalDBColumnIdByColumnValue(db, uri, table, column, typeId, Contact.IS_DELETED);
            }
            // Only a failed conversion stops the write; Id can still be ID_FOR_NOT_FOUND_ROW or a
            // local id here, because the skip sentinel from the sync_id lookup already caused a
            // continue above.
            if (rawId != ID_FOR_SKIP_ROW) {
                values.put(Budget.TYPE_ID, rawId);
                values.put(Budget.AMOUNT, cursor.getString(cursor.getColumnIndex(Budget.AMOUNT)));
                values.put(Budget.AMOUNT_LIMIT, cursor.getString(cursor.getColumnIndex(Budget.AMOUNT_LIMIT)));
                values.put(Budget.BUDGET_DESCRIPTION, cursor.getString(cursor.getColumnIndex(Budget.BUDGET_DESCRIPTION)));
                values.put(Budget.CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Budget.CONTACT_NAME)));
                values.put(Budget.CUSTOM_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Budget.CUSTOM_DATE))));
                values.put(Budget.DURATION, cursor.getString(cursor.getColumnIndex(Budget.DURATION)));
                values.put(Budget.END_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Budget.END_DATE))));
                values.put(Budget.INCOME_OR_EXPENSE, cursor.getString(cursor.getColumnIndex(Budget.INCOME_OR_EXPENSE)));
                values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
                values.put(Budget.NOTIFY, cursor.getString(cursor.getColumnIndex(Budget.NOTIFY)));
                values.put(Budget.START_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Budget.START_DATE))));
                values.put(Budget.TYPE, cursor.getString(cursor.getColumnIndex(Budget.TYPE)));
                values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));

                if (Id == ID_FOR_NOT_FOUND_ROW) {
                    contentResolver.insert(Budget.CONTENT_URI, values);
                } else {
                    Uri rowUri = ContentUris.withAppendedId(Budget.CONTENT_URI, Id);
                    contentResolver.update(rowUri, values, null, null);
                }
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end Budget----------------------------------------------------------
        // -------------------------------------------------------------------------
        // -------------------------------------------------------------------------
        // --Template----------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Templates: sync_id match when present, then the three reference conversions used for
        // reminders, and the image blob copied as it is.
        cursor = db.query("template", TEMPLATE_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Templates __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                Id = getLocalDBColumnIDBySyncId(Template.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
                if (Id == ID_FOR_SKIP_ROW) {
                    continue;
                }
            }

            ContentValues values = new ContentValues();

            // The conversions run only after the sync_id check, so a template whose local copy is
            // newer does not create master stubs.
            rawId = getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Template.ACCOUNT_ID)), "is_deleted");
            catId = getLocalDBColumnIdByColumnValue(db, Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                    cursor.getLong(cursor.getColumnIndex(Template.CATERGORY_ID)), Category.IS_DELETED);
            conId = getLocalDBColumnIdByColumnValue(db, Contact.CONTENT_URI, "contacts", Contact.CONTACT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Template.CONTACT_ID)), Contact.IS_DELETED);

            if (rawId == ID_FOR_SKIP_ROW || catId == ID_FOR_SKIP_ROW || conId == ID_FOR_SKIP_ROW) {
                continue;
            }
            values.put(Template.ACCOUNT_ID, rawId);
            values.put(Template.CATERGORY_ID, catId);
            values.put(Template.CONTACT_ID, conId);
            values.put(Template.CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Template.CONTACT_NAME)));
            values.put(Template.AMOUNT, cursor.getString(cursor.getColumnIndex(Template.AMOUNT)));
            // getBlob copies the raw image bytes; a NULL column gives null, which clears the local
            // image on update.
            values.put(Template.BILL_IMAGE, cursor.getBlob(cursor.getColumnIndex(Template.BILL_IMAGE)));
            values.put(Template.DESCRIPTION, cursor.getString(cursor.getColumnIndex(Template.DESCRIPTION)));
            values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
            values.put(Template.IS_REMINDER, cursor.getString(cursor.getColumnIndex(Template.IS_REMINDER)));
            values.put(Template.PAYMENT_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Template.PAYMENT_DATE))));
            values.put(Template.PAYMENT_MODE, cursor.getString(cursor.getColumnIndex(Template.PAYMENT_MODE)));
            values.put(Template.REFERENCE_NUMBER, cursor.getString(cursor.getColumnIndex(Template.REFERENCE_NUMBER)));
            values.put(Template.STATUS, cursor.getString(cursor.getColumnIndex(Template.STATUS)));
            values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
            values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));

            if (Id == ID_FOR_NOT_FOUND_ROW) {
                contentResolver.insert(Template.CONTENT_URI, values);
            } else {
                Uri rowUri = ContentUris.withAppendedId(Template.CONTENT_URI, Id);
                contentResolver.update(rowUri, values, null, null);
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end Template----------------------------------------------------------
        // -------------------------------------------------------------------------
        // -------------------------------------------------------------------------
        // --Recursive----------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Recurring bills are merged before bills and payments, because those two later convert
        // their recurring references by looking for a local recurring row with the same sync_id.
        cursor = db.query("rbills", RECURSIVE_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Recurrent __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                Id = getLocalDBColumnIDBySyncId(Recursive.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
                if (Id == ID_FOR_SKIP_ROW) {
                    continue;
                }
            }

            ContentValues values = new ContentValues();

            // The transfer type decides what the combined column holds. For account transfers it
            // is a destination account, converted by account name; for anything else it is a
            // category, converted by category name.
            int type = cursor.getInt(cursor.getColumnIndex(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER));
            if (type == Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER) {
                catId = getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                        cursor.getLong(cursor.getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID)), "is_deleted");
            } else {
                catId = getLocalDBColumnIdByColumnValue(db, Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                        cursor.getLong(cursor.getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID)), Category.IS_DELETED);
            }

            rawId = getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID)), "is_deleted");
            conId = getLocalDBColumnIdByColumnValue(db, Contact.CONTENT_URI, "contacts", Contact.CONTACT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Recursive.CONTACT_ID)), Contact.IS_DELETED);

            // catId may hold either an account or a category id here, but the skip test and the
            // storage below treat it the same way.
            if (rawId == ID_FOR_SKIP_ROW || catId == ID_FOR_SKIP_ROW || conId == ID_FOR_SKIP_ROW) {
                continue;
            }
            values.put(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID, rawId);
            values.put(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID, catId);
            // The type value is stored again so that the local row reads the converted catId with
            // the same meaning as the backup.
            values.put(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, type);
            values.put(Recursive.AMOUNT, cursor.getString(cursor.getColumnIndex(Recursive.AMOUNT)));
            values.put(Recursive.CONTACT_ID, conId);
            values.put(Recursive.CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Recursive.CONTACT_NAME)));
            values.put(Recursive.DESCRIPTION, cursor.getString(cursor.getColumnIndex(Recursive.DESCRIPTION)));
            values.put(Recursive.IS_AUTO_PAY, cursor.getString(cursor.getColumnIndex(Recursive.IS_AUTO_PAY)));
            values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
            values.put(Recursive.PAYMENT_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Recursive.PAYMENT_DATE))));
            values.put(Recursive.PAYMENT_MODE, cursor.getString(cursor.getColumnIndex(Recursive.PAYMENT_MODE)));
            values.put(Recursive.RECURSIVE_END_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Recursive.RECURSIVE_END_DATE))));
            values.put(Recursive.RECURSIVE_TYPE, cursor.getString(cursor.getColumnIndex(Recursive.RECURSIVE_TYPE)));
            values.put(Recursive.REMIND_BEFORE, cursor.getString(cursor.getColumnIndex(Recursive.REMIND_BEFORE)));
            values.put(Recursive.REMINDER_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Recursive.REMINDER_DATE))));
            values.put(Recursive.NEXT_PAYMENT_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Recursive.NEXT_PAYMENT_DATE))));
            values.put(Recursive.TYPE, cursor.getString(cursor.getColumnIndex(Recursive.TYPE)));

            values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
            values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));

            if (Id == ID_FOR_NOT_FOUND_ROW) {
                contentResolver.insert(Recursive.CONTENT_URI, values);
            } else {
                Uri rowUri = ContentUris.withAppendedId(Recursive.CONTENT_URI, Id);
                contentResolver.update(rowUri, values, null, null);
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end Recursive----------------------------------------------------------
        // -------------------------------------------------------------------------
        // -------------------------------------------------------------------------
        // --Bill-------------------------------------------------------------------
        // -------------------------------------------------------------------------

        selection = "modified_date" + " >= " + lastDate;
        // Uses the probe result from the start of the merge: asking for the image column on a
        // backup without it would make the query throw.
        if (IsImageColumnExists) {
            cursor = db.query("bills", BILL_PROJECTION_WITH_IMAGE, selection, null, null, null, null);
        } else {
            cursor = db.query("bills", BILL_PROJECTION, selection, null, null, null, null);
        }
        Log.i("Tag", "_____________Bills __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            // Bills use the same sync_id-then-references pattern as templates, plus a
            // recurring-bill reference.
            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                Id = getLocalDBColumnIDBySyncId(Bill.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
                if (Id == ID_FOR_SKIP_ROW) {
                    continue;
                }
            }

            ContentValues values = new ContentValues();

            rawId = getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Bill.ACCOUNT_ID)), "is_deleted");
            catId = getLocalDBColumnIdByColumnValue(db, Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                    cursor.getLong(cursor.getColumnIndex(Bill.CATERGORY_ID)), Category.IS_DELETED);
            conId = getLocalDBColumnIdByColumnValue(db, Contact.CONTENT_URI, "contacts", Contact.CONTACT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Bill.CONTACT_ID)), Contact.IS_DELETED);

            if (rawId == ID_FOR_SKIP_ROW || catId == ID_FOR_SKIP_ROW || conId == ID_FOR_SKIP_ROW) {
                continue;
            }

            // 0 means no recurring parent. A positive backup rbills _id is converted by reading
            // that row's sync_id in the backup and finding the local rbills row with the same
            // sync_id, which the recurring section above has just merged.
            long recurrentId = 0;
            if (cursor.getLong(cursor.getColumnIndex(Bill.RECURSIVE_ID)) > 0) {
                recurrentId = getLocalDBColumnIdBySyncId(db, Recursive.CONTENT_URI, "rbills", "sync_id",
                        cursor.getLong(cursor.getColumnIndex(Bill.RECURSIVE_ID)));
            }

            values.put(Bill.ACCOUNT_ID, rawId);
            values.put(Bill.CATERGORY_ID, catId);
            values.put(Bill.CONTACT_ID, conId);
            values.put(Bill.CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Bill.CONTACT_NAME)));
            values.put(Bill.AMOUNT, cursor.getString(cursor.getColumnIndex(Bill.AMOUNT)));
            values.put(Bill.DESCRIPTION, cursor.getString(cursor.getColumnIndex(Bill.DESCRIPTION)));
            values.put(Bill.TYPE, cursor.getString(cursor.getColumnIndex(Bill.TYPE)));
            values.put(Bill.PAYMENT_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Bill.PAYMENT_DATE))));
            values.put(Bill.PAYMENT_MODE, cursor.getString(cursor.getColumnIndex(Bill.PAYMENT_MODE)));
            values.put(Bill.STATUS, cursor.getString(cursor.getColumnIndex(Bill.STATUS)));
            // Without the image column the key is left out of the values, so an update keeps the
            // local image unchanged instead of clearing it.
            if (IsImageColumnExists) {
                values.put(Bill.BILL_IMAGE, cursor.getBlob(cursor.getColumnIndex(Bill.BILL_IMAGE)));
            }
            values.put(Bill.IS_AUTO_PAY, cursor.getString(cursor.getColumnIndex(Bill.IS_AUTO_PAY)));
            values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
            values.put(Bill.RECURSIVE_ID, recurrentId);
            values.put(Bill.REMIND_BEFORE, cursor.getString(cursor.getColumnIndex(Bill.REMIND_BEFORE)));
            values.put(Bill.REMINDER_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Bill.REMINDER_DATE))));
            values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
            values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));

            if (Id == ID_FOR_NOT_FOUND_ROW) {
                contentResolver.insert(Bill.CONTENT_URI, values);
            } else {
                Uri rowUri = ContentUris.withAppendedId(Bill.CONTENT_URI, Id);
                contentResolver.update(rowUri, values, null, null);
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // -------------------------------------------------------------------------
        // --end Bill----------------------------------------------------------
        // -------------------------------------------------------------------------
        // -------------------------------------------------------------------------
        // --Payment----------------------------------------------------------
        // -------------------------------------------------------------------------
        long reCurrentPaymentId = 0;
        // Both reference ids are reset to 0 for each payment, so a value from the previous row
        // never carries over.
        long billId = 0;
        selection = "modified_date" + " >= " + lastDate;
        cursor = db.query("payments", PAYMENT_PROJECTION, selection, null, null, null, null);
        Log.i("Tag", "_____________Payments __________" + cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            if (mCanceled) {
                return false;
            }

            cursor.moveToPosition(i);
            Id = ID_FOR_NOT_FOUND_ROW;

            if (cursor.getString(cursor.getColumnIndex("sync_id")) != null && cursor.getString(cursor.getColumnIndex("sync_id")).length() > 0) {
                // Payments use the same sync_id date check as the other tables; the log line after
                // it is written whether or not the row is then skipped.
                Id = getLocalDBColumnIDBySyncId(Payment.CONTENT_URI, "sync_id", cursor.getString(cursor.getColumnIndex("sync_id")),
                        cursor.getString(cursor.getColumnIndex("modified_date")), "modified_date");
                Log.i("Tag", "Skip Row : Sync Id " + cursor.getString(cursor.getColumnIndex(Payment.CONTACT_NAME)));
                if (Id == ID_FOR_SKIP_ROW) {
                    continue;
                }
            }

            ContentValues values = new ContentValues();

            rawId = getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Payment.ACCOUNT_ID)), "is_deleted");
            catId = getLocalDBColumnIdByColumnValue(db, Category.CONTENT_URI, "categories", Category.CATERGORY_NAME,
                    cursor.getLong(cursor.getColumnIndex(Payment.CATERGORY_ID)), Category.IS_DELETED);
            conId = getLocalDBColumnIdByColumnValue(db, Contact.CONTENT_URI, "contacts", Contact.CONTACT_NAME,
                    cursor.getLong(cursor.getColumnIndex(Payment.CONTACT_ID)), Contact.IS_DELETED);

            // Converted through the recurring row's sync_id like the bills section; a stored 0
            // means the payment has no recurring parent.
            reCurrentPaymentId = 0;
            if (cursor.getLong(cursor.getColumnIndex(Payment.RECURSIVE_PAYMENT_ID)) > 0) {
                reCurrentPaymentId = getLocalDBColumnIdBySyncId(db, Recursive.CONTENT_URI, "rbills", "sync_id",
                        cursor.getLong(cursor.getColumnIndex(Payment.RECURSIVE_PAYMENT_ID)));
            }

            billId = 0;
            // Bill references are converted by sync_id against bills merged just above, which is
            // why bills must be processed before payments.
            if (cursor.getLong(cursor.getColumnIndex(Payment.BILL_ID)) > 0) {
                billId = getLocalDBColumnIdBySyncId(db, Bill.CONTENT_URI, "bills", "sync_id", cursor.getLong(cursor.getColumnIndex(Payment.BILL_ID)));
            }

            // Source and destination default to "0" and are stored as strings. A non-empty backup
            // value is converted by account name, and the long result is turned into text.
            String sourceId = "0";
            String destinationId = "0";
            // The column is tested as text for null or empty, then read again with getLong for the
            // conversion.
            if (cursor.getString(cursor.getColumnIndex(Payment.SOURCE_ACCOUNT_ID)) != null && cursor.getString(cursor.getColumnIndex(Payment.SOURCE_ACCOUNT_ID)).length() > 0) {
                sourceId = getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                        cursor.getLong(cursor.getColumnIndex(Payment.SOURCE_ACCOUNT_ID)), "is_deleted") + "";
            }
            if (cursor.getString(cursor.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID)) != null && cursor.getString(cursor.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID)).length() > 0) {

                destinationId = "" + getLocalDBColumnIdByColumnValue(db, Account.CONTENT_URI, "accounts", Account.ACCOUNT_NAME,
                        cursor.getLong(cursor.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID)), "is_deleted");
            }

            Log.i("Tag", "Skip Row : id -" + rawId + " - " + catId + " - " + conId + cursor.getString(cursor.getColumnIndex(Payment.CONTACT_NAME)));
            // The test covers only the account, category and contact ids; a source or destination
            // result of "-1" is still stored as text.
            if (rawId == ID_FOR_SKIP_ROW || catId == ID_FOR_SKIP_ROW || conId == ID_FOR_SKIP_ROW) {
                continue;
            }

            values.put(Payment.ACCOUNT_ID, rawId);
            values.put(Payment.CATERGORY_ID, catId);
            values.put(Payment.CONTACT_ID, conId);
            values.put(Payment.CONTACT_NAME, cursor.getString(cursor.getColumnIndex(Payment.CONTACT_NAME)));
            values.put(Payment.AMOUNT, cursor.getString(cursor.getColumnIndex(Payment.AMOUNT)));
            values.put(Payment.BILL_IMAGE, cursor.getBlob(cursor.getColumnIndex(Payment.BILL_IMAGE)));
            values.put(Payment.DESCRIPTION, cursor.getString(cursor.getColumnIndex(Payment.DESCRIPTION)));
            values.put("is_deleted", cursor.getString(cursor.getColumnIndex("is_deleted")));
            values.put(Payment.PAYMENT_DATE, Utils.getSerializedDate(cursor.getLong(cursor.getColumnIndex(Payment.PAYMENT_DATE))));
            values.put(Payment.PAYMENT_MODE, cursor.getString(cursor.getColumnIndex(Payment.PAYMENT_MODE)));
            values.put(Payment.STATUS, cursor.getString(cursor.getColumnIndex(Payment.STATUS)));
            values.put(Payment.TYPE, cursor.getString(cursor.getColumnIndex(Payment.TYPE)));

            values.put(Payment.SOURCE_ACCOUNT_ID, sourceId);
            values.put(Payment.DESTINATION_ACCOUNT_ID, destinationId);

            values.put(Payment.BILL_ID, billId);
            values.put(Payment.RECURSIVE_PAYMENT_ID, reCurrentPaymentId);
            values.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
            values.put("sync_id", cursor.getString(cursor.getColumnIndex("sync_id")));

            if (Id == ID_FOR_NOT_FOUND_ROW) {
                contentResolver.insert(Payment.CONTENT_URI, values);
            } else {
                Uri rowUri = ContentUris.withAppendedId(Payment.CONTENT_URI, Id);
                contentResolver.update(rowUri, values, null, null);
            }
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // -------------------------------------------------------------------------
        // --end Payment----------------------------------------------------------
        // -------------------------------------------------------------------------
        db.close();
        // Reached only after every table was processed without cancellation; the finally block
        // below then finds the database already closed.
        return true;
        } finally {
            // Runs on every exit, including the early false returns and exceptions. The isOpen
            // check avoids a second close after the normal path's db.close().
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Looks up the live row with this exact sync id through the provider and decides by modified
     * date. Incoming at least as new as local gives the local _id; older gives ID_FOR_SKIP_ROW; no
     * match gives ID_FOR_NOT_FOUND_ROW.
     */
    long getLocalDBColumnIDBySyncId(Uri uri, String column, String syncId, String modifiedDate, String modifiedDateColumn) {

        long returnValue = ID_FOR_NOT_FOUND_ROW;

        String[] projection = { "_id", column, modifiedDateColumn };

        String selection = column + " = ?";
        Cursor c = mContext.getContentResolver().query(uri, projection, selection, new String[] { String.valueOf(syncId) }, null);

        // If several local rows share the sync id, only the first one returned by the provider is
        // used.
        if (c.getCount() > 0) {
            c.moveToFirst();
            Log.i("Tag", "LocalIDBySyncId :" + modifiedDate + " - " + c.getString(c.getColumnIndex(modifiedDateColumn)));
            // String comparison: equal texts give 0, so an unchanged row is still updated.
            // Incoming "B" against local "A" is positive and returns the local id, while "A"
            // against "B" is negative and skips.
            if (modifiedDate.compareTo(c.getString(c.getColumnIndex(modifiedDateColumn))) >= 0) {
                returnValue = c.getLong(c.getColumnIndex("_id"));
            } else {
                returnValue = ID_FOR_SKIP_ROW;
            }
        }
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("Tag", "Returning : " + returnValue);
        return returnValue;
    }

    /**
     * Converts a backup _id in one master table into a local _id by name. A reference of 0 returns
     * 0, meaning none. Otherwise the backup row's name is read and matched case-insensitively in
     * the live table. If there is no match, a stub row holding only that name is inserted.
     */
    long getLocalDBColumnIdByColumnValue(SQLiteDatabase db, Uri uri, String table, String column, long id, String isDeleted_column) {
        if (id == 0) {
            return 0;
        }
        long returnValue = ID_FOR_NOT_FOUND_ROW;

        String[] projection = { "_id", column };

        // The id is a long, so concatenating it into the selection needs no quoting.
        String selection = "_id" + " = " + id;

        String columnValue = null;

        Cursor c1 = db.query(table, projection, selection, null, null, null, null);
        if (c1.getCount() > 0) {
            c1.moveToFirst();
            // If the backup has no row with this _id, columnValue stays null, and the provider
            // query then receives the text "null" produced by String.valueOf.
            columnValue = c1.getString(c1.getColumnIndex(column));
        }
        if (c1 != null) {
            try {
                c1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // UPPER on both sides makes the match ignore letter case: "Cash" and "CASH" count as the
        // same master.
        selection = "UPPER(" + column + ") = UPPER(?)";
        Cursor c2 = mContext.getContentResolver().query(uri, projection, selection, new String[] { String.valueOf(columnValue) }, null);

        if (c2.getCount() > 0) {
            c2.moveToFirst();
            returnValue = c2.getLong(c2.getColumnIndex("_id"));
        }
        if (c2 != null) {
            try {
                c2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A stub is inserted only when the name is known. A missing backup row gives
        // ID_FOR_NOT_FOUND_ROW without inserting.
        if (returnValue == ID_FOR_NOT_FOUND_ROW && columnValue != null) {
            Log.i("Tag", "LocalIDByVal: " + column + " = " + columnValue);
            ContentValues values = new ContentValues();
            values.put(column, columnValue);
            Uri rowId = mContext.getContentResolver().insert(uri, values);
            try {
                // The new id is taken from the returned URI's second path segment; for a URI whose
                // path is /accounts/42 the segments are [accounts, 42], giving 42. A null URI or
                // another path shape gives ID_FOR_SKIP_ROW.
                returnValue = Long.parseLong(rowId.getPathSegments().get(1).trim());
            } catch (Exception e) {
                e.printStackTrace();
                returnValue = ID_FOR_SKIP_ROW;
            }
        }
        Log.i("Tag", "LocalIDByVal returning :" + returnValue);
        return returnValue;
    }

    /**
     * Same name lookup and stub insertion as getLocalDBColumnIdByColumnValue, but an existing
     * match is also checked by modified date, so a newer local master is left untouched. This
     * variant is used to match the master rows themselves when they have no sync_id match.
     */
    long getLocalDBColumnIdByColumnValueAndModifiedDate(SQLiteDatabase db, Uri uri, String table, String column, long id, String isDeleted_column, String modifiedDate,
            String modifiedDateColumn) {
        if (id == 0) {
            return 0;
        }
        long returnValue = ID_FOR_NOT_FOUND_ROW;

        String[] projection = { "_id", column, modifiedDateColumn };

        String selection = "_id" + " = " + id;

        String columnValue = null;

        Cursor c1 = db.query(table, projection, selection, null, null, null, null);
        if (c1.getCount() > 0) {
            c1.moveToFirst();
            columnValue = c1.getString(c1.getColumnIndex(column));
        }
        Log.i("Tag", table + " - " + id + " - " + columnValue);

        if (c1 != null) {
            try {
                c1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        selection = "UPPER(" + column + ") = UPPER(?)";
        Cursor c2 = mContext.getContentResolver().query(uri, projection, selection, new String[] { String.valueOf(columnValue) }, null);

        if (c2.getCount() > 0) {
            c2.moveToFirst();
            Log.i("Tag", "IdByColValAndModDate : " + modifiedDate + " - " + c2.getString(c2.getColumnIndex(modifiedDateColumn)));
            // A local master with no modified_date, such as a stub created by an earlier reference
            // conversion, is always overwritten by the incoming row.
            if (c2.getString(c2.getColumnIndex(modifiedDateColumn)) == null) {
                returnValue = c2.getLong(c2.getColumnIndex("_id"));
            } else if (modifiedDate.compareTo(c2.getString(c2.getColumnIndex(modifiedDateColumn))) >= 0) {
                returnValue = c2.getLong(c2.getColumnIndex("_id"));
            } else {
                returnValue = ID_FOR_SKIP_ROW;
            }
        }
        if (c2 != null) {
            try {
                c2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The stub gets only the name, so when the caller updates this id with the full row, the
        // stub becomes the complete master record.
        if (returnValue == ID_FOR_NOT_FOUND_ROW && columnValue != null) {
            Log.i("Tag", "Inserted");
            ContentValues values = new ContentValues();
            values.put(column, columnValue);
            Uri rowId = mContext.getContentResolver().insert(uri, values);
            try {
                returnValue = Long.parseLong(rowId.getPathSegments().get(1).trim());
            } catch (Exception e) {
                e.printStackTrace();
                returnValue = ID_FOR_SKIP_ROW;
            }
        }
        Log.i("Tag", "IdByColValAndModDate returing - " + returnValue);
        return returnValue;
    }

    /**
     * Converts a backup _id in the given table into the local _id of the row with the same sync
     * id. It returns ID_FOR_NOT_FOUND_ROW when the backup row or the local match is missing. There
     * is no shortcut for 0 here, so callers only call it for positive ids.
     */
    long getLocalDBColumnIdBySyncId(SQLiteDatabase db, Uri uri, String table, String column, long id) {
        long returnValue = ID_FOR_NOT_FOUND_ROW;

        String[] projection = { "_id", column };
        String selection = "_id" + " = " + id;

        String columnValue = null;
        Cursor c1 = db.query(table, projection, selection, null, null, null, null);
        if (c1.getCount() > 0) {
            c1.moveToFirst();
            // Reads the backup row's sync_id; an unknown _id leaves it null, and the text "null"
            // is then sent as the bound match value.
            columnValue = c1.getString(c1.getColumnIndex(column));
        }

        if (c1 != null) {
            try {
                c1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("Tag", "ColumnIdBySyncId2 returing - " + column + " = '" + columnValue + "'");
        // Exact match without UPPER, because sync ids are compared as stored rather than as names
        // typed by users.
        selection = column + " = ?";
        Cursor c = mContext.getContentResolver().query(uri, projection, selection, new String[] { String.valueOf(columnValue) }, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            returnValue = c.getLong(c.getColumnIndex("_id"));
        }

        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.i("Tag", "ColumnIdBySyncId2 returing - " + returnValue);
        return returnValue;
    }

}
