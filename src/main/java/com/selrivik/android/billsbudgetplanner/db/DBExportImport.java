/*
 * Backs up and restores the app's SQLite database file by copying it to and from external storage.
 * It uses two backup locations: a fixed file in a folder named after the app at the external
 * storage root (exportDb and restoreDb), and a file with the same name in the app's external files
 * directory (exportDbToAppDataDirectory and restoreDBFromAppDataDirectory). Exports copy right
 * away. Restores first check the backup with checkDbIsValid, which opens it read-only and queries
 * the payments table. Only then do they show a themed yes/no dialog, and only the Yes button
 * overwrites the live database file. All byte copying goes through copyFile, and results are
 * reported to the user with Toasts.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBExportImport {
    public static final String DATABASE_TABLE = "payments";
    public static final String APP_NAME = "BillsBudgetPlanner";
    public static final String PACKAGE_NAME = "com.selrivik.android.billsbudgetplanner";
    /**
     * Resolved once, when the class loads, from the external storage root at that moment.
     */
    public static final File DATABASE_DIRECTORY = new File(
            Environment.getExternalStorageDirectory(), APP_NAME);
    /**
     * Points at the same path that exportDb builds from DATABASE_DIRECTORY and DB_FILE_NAME_ON_SD,
     * so restoreDb reads exactly the file exportDb writes.
     */
    public static final File DB_FILE_ON_SD = new File(
            DATABASE_DIRECTORY,
            APP_NAME + ".bak");
    /**
     * Passed to Context.getDatabasePath to find the live database file that gets copied out or
     * overwritten.
     */
    public static final String DATABASE_NAME = "homebudget.db";
    public static final String DB_FILE_NAME_ON_SD = APP_NAME + ".bak";
    public static final String TAG = DBExportImport.class.getCanonicalName();

    /**
     * Returns false if storage is not mounted or any IOException occurs, and true once the copy
     * finishes. With showBackupToast set, the success toast shows the backup's absolute path.
     */
    public static boolean exportDb(Context context, boolean showBackupToast) {
        if (!SdIsPresent()) {
            Toast.makeText(context, R.string.no_sdcard_detected, Toast.LENGTH_LONG).show();
            return false;
        }
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        File backupDir = DATABASE_DIRECTORY;
        File backup = new File(backupDir, DB_FILE_NAME_ON_SD);

        // The result of mkdirs is not checked. If the folder cannot be created, createNewFile or
        // copyFile throws IOException, and the catch below turns that into a false return.
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
        try {
            // createNewFile just returns false when the backup already exists. copyFile then
            // truncates and overwrites it, so each export replaces the previous backup.
            backup.createNewFile();
            copyFile(dbFile, backup);
            if (showBackupToast) {
                Toast.makeText(context, (backup.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.LBackupFailed, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Returns true as soon as the confirmation dialog is shown, not when the restore finishes. The
     * copy happens later in the Yes listener, so callers cannot learn its outcome from the return
     * value.
     */
    public static boolean restoreDb(final Context context) {
        if (!(SdIsPresent())) {
            Toast.makeText(context, R.string.no_sdcard_detected, Toast.LENGTH_LONG).show();
            return false;
        }
        final File exportFile = context.getDatabasePath(DATABASE_NAME);
        final File importFile = DB_FILE_ON_SD;
        if (!importFile.exists()) {
            Toast.makeText(context, R.string.no_backup_files_were_found, Toast.LENGTH_LONG).show();
            return false;
        }
        // checkDbIsValid already shows its own toast when it fails, and this line shows a second
        // one.
        if (!checkDbIsValid(importFile, context)) {
            Toast.makeText(context, R.string.attachment_upload_error_file_not_found, Toast.LENGTH_LONG).show();
            return false;
        }

        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        final Resources res = context.getResources();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button yesButton = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);
        title.setText(R.string.restore);
        message.setText(res.getString(R.string.restormessage_title) + ". " + res.getString(R.string.confirm_message));
        final AppTheme appTheme = Preferences.getAppTheme(context);

        LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
        LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);
        // Backgrounds are recoloured only for the dark theme; otherwise the layout's own colours
        // stay.
        if (Preferences.getIsDarkTheme(context)) {
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        title.setTextColor(appTheme.getTitleColor());
        // Depending on the theme flag, each button gets either a drawable resource background or a
        // plain colour.
        if (appTheme.isMainButtonImage()) {
            yesButton.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            yesButton.setBackgroundColor(appTheme.getMainButtonColor());
        }
        yesButton.setTextColor(appTheme.getMainButtonTextColor());
        if (appTheme.isOtherButtonImage()) {
            noButton.setBackgroundResource(appTheme.getOtherButtonImage());
        } else {
            noButton.setBackgroundColor(appTheme.getOtherButtonColor());
        }
        noButton.setTextColor(appTheme.getOtherButtonTexttColor());
        message.setTextColor(appTheme.getTextColor());

        yesButton.setText(res.getString(R.string.yes));
        noButton.setText(res.getString(R.string.no));

        yesButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The dialog is dismissed before the copy, and the copy then runs inside the click
                // handler on the UI thread.
                dialog.dismiss();
                try {
                    // Creates the target if no database file exists yet; if one exists, copyFile
                    // truncates and overwrites it.
                    exportFile.createNewFile();
                    copyFile(importFile, exportFile);
                    Toast.makeText(context, R.string.LRestoreSucc, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(context, R.string.LRestoreFailed, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

        return true;
    }


    /**
     * Opens the file read-only, runs a distinct query over every column of the payments table,
     * then closes the cursor and the database. It returns true only if all of that succeeds. Each
     * failure path logs a different message but shows the same toast and returns false. For
     * example, a file that is not SQLite, or lacks a payments table, ends in the SQLiteException
     * branch. A missing file also fails here, because a read-only open cannot create it.
     */
    public static boolean checkDbIsValid(File dbFile, Context context) {
        try {
            final SQLiteDatabase payments_db = SQLiteDatabase.openDatabase(dbFile.getPath(),
                    null, SQLiteDatabase.OPEN_READONLY);
            try {
                Cursor cursor = payments_db.query(true, DATABASE_TABLE, null, null, null, null, null, null, null);
                cursor.close();
            } finally {
                payments_db.close();
            }
            return true;

        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Database valid but not the right type");
            Toast.makeText(context, R.string.no_backup_files_were_found, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;

        } catch (SQLiteException e) {
            Log.d(TAG, "Database file is invalid.");
            Toast.makeText(context, R.string.no_backup_files_were_found, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;

        } catch (Exception e) {
            Log.d(TAG, "checkDbIsValid encountered an exception");
            Toast.makeText(context, R.string.no_backup_files_were_found, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the whole of src into dst through FileChannel.transferTo, starting at position 0 for
     * src's size at that moment. Opening dst with FileOutputStream truncates it first. Any
     * IOException goes to the caller. If src cannot be opened, the exception comes from the first
     * line, before the try, so nothing needs closing.
     */
    public static void copyFile(File src, File dst) throws IOException {

        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            // Rethrows unchanged; the catch exists only alongside the finally block that closes
            // both channels.
            throw e;
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }

    }

    /**
     * Only the exact MEDIA_MOUNTED state counts as present, so a read-only mount is treated like
     * no card.
     */
    public static boolean SdIsPresent() {

        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds the backup path inside the app-specific external files directory, using the same file
     * name as the root-folder backup.
     */
    public static File getAppDataDirectoryDBFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir.getPath() + File.separator + DB_FILE_NAME_ON_SD);
    }

    /**
     * Same flow as exportDb but aimed at the app-specific directory. It creates no directory
     * itself, and its success toast is a fixed message rather than the path.
     */
    public static boolean exportDbToAppDataDirectory(Context context, boolean showBackupToast) {
        if (!SdIsPresent()) {
            Toast.makeText(context, R.string.no_sdcard_detected, Toast.LENGTH_LONG).show();
            return false;
        }
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        File backup = getAppDataDirectoryDBFile(context);

        try {
            // The file is only created when it is absent; an existing backup is truncated and
            // overwritten by copyFile.
            if (!backup.exists()) {
                backup.createNewFile();
            }
            copyFile(dbFile, backup);
            if (showBackupToast) {
                Toast.makeText(context, R.string.LBackupSucc, Toast.LENGTH_LONG).show();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.LBackupFailed, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * The caller picks the backup file. Unlike restoreDb, this does not check the storage state or
     * file existence first; a missing file is rejected by checkDbIsValid instead. It returns
     * nothing, so success is reported only through toasts.
     */
    public static void restoreDBFromAppDataDirectory(final File backupFile, final Context context) {
        if (!checkDbIsValid(backupFile, context)) {
            Toast.makeText(context, R.string.no_backup_files_were_found, Toast.LENGTH_LONG).show();
            return;
        }
        final File exportFile = context.getDatabasePath(DATABASE_NAME);
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        final Resources res = context.getResources();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button yesButton = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);
        title.setText(R.string.restore);
        message.setText(res.getString(R.string.restormessage_title) + ". " + res.getString(R.string.confirm_message));
        final AppTheme appTheme = Preferences.getAppTheme(context);

        LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
        LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);
        if (Preferences.getIsDarkTheme(context)) {
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        title.setTextColor(appTheme.getTitleColor());
        if (appTheme.isMainButtonImage()) {
            yesButton.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            yesButton.setBackgroundColor(appTheme.getMainButtonColor());
        }
        yesButton.setTextColor(appTheme.getMainButtonTextColor());
        if (appTheme.isOtherButtonImage()) {
            noButton.setBackgroundResource(appTheme.getOtherButtonImage());
        } else {
            noButton.setBackgroundColor(appTheme.getOtherButtonColor());
        }
        noButton.setTextColor(appTheme.getOtherButtonTexttColor());
        message.setTextColor(appTheme.getTextColor());

        yesButton.setText(res.getString(R.string.yes));
        noButton.setText(res.getString(R.string.no));

        yesButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // As in restoreDb, the dialog closes first and the live database file is then
                // overwritten in place.
                dialog.dismiss();
                try {
                    exportFile.createNewFile();
                    copyFile(backupFile, exportFile);
                    Toast.makeText(context, R.string.LRestoreSucc, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Toast.makeText(context, R.string.LRestoreFailed, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
