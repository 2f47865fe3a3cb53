/*
 * Robolectric tests of the database backup and restore entries on the settings screen and of the
 * app-data copy in DBExportImport. From API 30 the entries go through a document picker answered
 * by ExportImportTest.pick; below it, reached by setting Build.VERSION.SDK_INT to 29, they use the
 * fixed file DBExportImport.DB_FILE_ON_SD and need mounted external storage. Each round trip backs
 * up with one account, changes the data, restores and checks the accounts again: accounts() reads
 * them through the content provider, and accountsIn() opens a database file directly, so a
 * backup's contents are checked apart from the app.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.ExportImportTest.clickSetting;
import static com.selrivik.android.billsbudgetplanner.ExportImportTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DBExportImport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private final Context context = TestApp.context();

    /**
     * Lists account names not marked deleted, sorted by name; try-with-resources closes the
     * cursor.
     */
    private List<String> accounts() {
        List<String> names = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Account.CONTENT_URI, new String[] {Account.ACCOUNT_NAME},
                "is_deleted IS NULL", null, Account.ACCOUNT_NAME)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    /**
     * Opens the file read-only and queries its accounts table with SQL, which proves that the copy
     * holds the data and not only that the file exists.
     */
    private static List<String> accountsIn(File db) {
        List<String> names = new ArrayList<>();
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = copy.rawQuery("select name from accounts order by name", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        copy.close();
        return names;
    }

    /** Changes the data after a backup: "Before" is deleted and "After" added. */
    private void changeData(long before) {
        context.getContentResolver().delete(android.content.ContentUris.withAppendedId(Account.CONTENT_URI, before), null, null);
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "After");
        // Making sure the change took effect means a later list of only "Before" can come only
        // from the restore.
        assertEquals(List.of("After"), accounts());
    }

    /**
     * Expects the latest dialog to be showing with the given title, then presses its yes button;
     * it fails if no dialog was shown.
     */
    private static void confirm(int titleRes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(titleRes), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.bmessageDialogYes).performClick();
    }

    @Test
    public void settingsBackupCopiesTheDatabaseAndRestoreBringsItBack() {
        // The settings tests set the upgraded flag before building the Preferences screen.
        Preferences.setIsUpgraded(context, true);
        long before = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Before");
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();

        clickSetting(settings, R.string.preference_sd_backup);
        // pick answers the create-document request with a file named "BillsBudgetPlanner.db" and
        // returns that file, so its contents can be read after the backup.
        File backup = pick(settings, Intent.ACTION_CREATE_DOCUMENT, "BillsBudgetPlanner.db");
        assertEquals("Backup saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Before"), accountsIn(backup));

        changeData(before);
        clickSetting(settings, R.string.preference_sd_restore);
        // The restore pick is answered with the backup file itself; the restore then waits for the
        // confirmation below.
        pick(settings, Intent.ACTION_GET_CONTENT, backup.getName());
        confirm(R.string.restore);

        assertEquals("Data restored successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Before"), accounts());
    }

    @Test
    public void restoreNeedsADatabaseFile() throws Exception {
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Kept");
        Preferences.setIsUpgraded(context, true);
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // A text file is offered as the restore source; the app refuses it with a toast and shows
        // no confirmation dialog, and the account "Kept" stays.
        Files.write(new File(context.getCacheDir(), "notes.txt").toPath(), "not a database".getBytes());
        clickSetting(settings, R.string.preference_sd_restore);
        pick(settings, Intent.ACTION_GET_CONTENT, "notes.txt");
        assertEquals("No backup files were found", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of("Kept"), accounts());
    }

    @Test
    public void belowApi30TheEntriesUseTheStorageCardCopy() {
        Preferences.setIsUpgraded(context, true);
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long before = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Before");
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // SDK_INT is saved and set to 29 by reflection to take the storage-card path; the finally
        // block puts it back so later tests see the real level.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            clickSetting(settings, R.string.preference_sd_backup);
            // With external storage not mounted, both entries stop at the same toast.
            assertEquals("No storage card detected", ShadowToast.getTextOfLatestToast());
            clickSetting(settings, R.string.preference_sd_restore);
            assertEquals("No storage card detected", ShadowToast.getTextOfLatestToast());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Deleting any earlier copy makes the restore find no backup, whatever earlier runs
            // left behind.
            DBExportImport.DB_FILE_ON_SD.delete();
            clickSetting(settings, R.string.preference_sd_restore);
            assertEquals("No backup files were found", ShadowToast.getTextOfLatestToast());

            clickSetting(settings, R.string.preference_sd_backup);
            // A successful storage-card backup reports the copy's path in the toast.
            assertEquals(DBExportImport.DB_FILE_ON_SD.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
            assertEquals(List.of("Before"), accountsIn(DBExportImport.DB_FILE_ON_SD));

            changeData(before);
            clickSetting(settings, R.string.preference_sd_restore);
            // Restore here reads DB_FILE_ON_SD directly, with no picker, and asks for the same
            // confirmation.
            confirm(R.string.restore);
            assertEquals("Data restored successfully", ShadowToast.getTextOfLatestToast());
            assertEquals(List.of("Before"), accounts());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void theDriveCopyIsTheAppsDatabase() {
        // exportDbToAppDataDirectory returns true on success; checkDbIsValid accepts the written
        // copy and rejects a file that does not exist.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Synced");
        assertTrue(DBExportImport.exportDbToAppDataDirectory(context, false));
        File copy = DBExportImport.getAppDataDirectoryDBFile(context);
        assertTrue(DBExportImport.checkDbIsValid(copy, context));
        assertEquals(List.of("Synced"), accountsIn(copy));
        assertFalse(DBExportImport.checkDbIsValid(new File(context.getCacheDir(), "missing.db"), context));
    }
}
