/*
 * Runs the Drive backup sync end to end under Robolectric against a DriveStandInServer serving a
 * temporary folder, whose URL is stored in the preference the sync reads as its Drive root. A sync
 * goes through the real chain of screens: settings, then GDriveSync, then DownloadFromDrive when a
 * backup already exists, then UploadonGoogleDrive, with the account picker answered by the one
 * registered Google account. useDevice simulates a second phone by closing the content provider
 * and swapping the database file and the default SharedPreferences for copies kept per phone name,
 * while every phone uses the same Drive folder. Assertions read the Drive state directly from the
 * numbered .json and .media files in that folder.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.gdrive.sync.DownloadFromDrive;
import com.selrivik.android.billsbudgetplanner.db.gdrive.sync.GDriveSync;
import com.selrivik.android.billsbudgetplanner.db.gdrive.sync.UploadonGoogleDrive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.drive.DriveStandInServer;

/** The Drive sync against the Drive stand-in on this machine, from the settings' Drive entry. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * The only account added to the AccountManager in setUp, and the name next() gives back
     * whenever the account picker is shown.
     */
    private static final String ANN = "ann@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = TestApp.context();
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and its own
     * folder.
     */
    private DriveStandInServer drive;
    /**
     * Folder the server writes into; driveFiles and backupMedia read the files in it directly
     * rather than calling the server.
     */
    private File driveDir;
    /**
     * Base URL returned by start(); newDevice writes it into every phone's preferences so all
     * phones sync against the same files.
     */
    private String driveUrl;
    /** The settings of the phones put away by useDevice, by name; "A" is the one a test starts on. */
    private final Map<String, Map<String, ?>> devices = new HashMap<>();
    /**
     * Name of the phone in use; useDevice stores this phone's database as "<device>.db" before
     * switching to another.
     */
    private String device = "A";

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted and a "com.google" account is registered before
        // any sync screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(AccountManager.get(ctx)).addAccount(new android.accounts.Account(ANN, "com.google"));
        driveDir = tmp.newFolder("drive");
        drive = new DriveStandInServer(driveDir);
        // start() must run before newDevice, which stores the URL it returns.
        driveUrl = drive.start();
        newDevice();
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp; anUnreachableDriveRecordsNoSync stops its own second
        // server itself.
        drive.stop();
    }

    /** Settings of a phone set up and upgraded, with the Drive address pointing at the stand-in. */
    private void newDevice() {
        // Marks the first run as done and the app as upgraded, so the settings screen opens
        // straight away.
        TestApp.firstRunDone();
        Preferences.setIsUpgraded(ctx, true);
        // commit() writes synchronously, so the URL is stored before any settings screen is built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.preference_gdrive_root_url), driveUrl).commit();
        // A static of the sync: a phone's own process starts with it false.
        GDriveSync.isfileexistondrive = false;
    }

    @Test
    public void firstSyncUploadsTheLocalData() throws Exception {
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank", Account.ACCOUNT_OPENING_BALANCE, "100");
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class).setup();
        // A first sync finds no backup, so sync() goes from GDriveSync straight to the upload.
        sync(settings.get());

        assertEquals(ctx.getString(R.string.LBackupSucc), ShadowToast.getTextOfLatestToast());
        List<JsonObject> files = driveFiles();
        // A folder and the database inside it; driveFiles returns them in creation order because
        // it reads ids from 1 upward.
        assertEquals(2, files.size());
        JsonObject folder = files.get(0);
        assertEquals("BillsBudgetPlanner", folder.get("title").getAsString());
        assertEquals("application/vnd.google-apps.folder", folder.get("mimeType").getAsString());
        // The folder is made under the Drive's root and the database under that folder, as the two
        // parent checks show.
        assertEquals("root", parent(folder));
        assertEquals("application/x-sqlite3", files.get(1).get("mimeType").getAsString());
        assertEquals(folder.get("id").getAsString(), parent(files.get(1)));
        // The uploaded file is opened as SQLite, proving it is the app's database with the
        // inserted account.
        assertEquals(Arrays.asList("Bank 100"), backup("accounts", Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE));
        // The account chosen in the picker is saved, so later syncs do not ask again.
        assertEquals(ANN, Preferences.getGDriveAccountName(ctx));

        // Pausing and resuming refreshes the Drive entry's summary, which must now start with the
        // last-sync text formatted with an empty argument.
        settings.pause().resume();
        assertTrue(LanguageAndCurrencyTest.summary(settings.get(), R.string.preference_gdrive_sync).trim()
                .startsWith(ctx.getString(R.string.last_sync, "")));
    }

    @Test
    public void secondDeviceMergesTheBackupAndUploadsTheMergedData() throws Exception {
        // Phone A's account, later edited on A and merged into B across the syncs below.
        long bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank", Account.ACCOUNT_OPENING_BALANCE, "100");
        // Entered an hour before this phone's first sync.
        update(Account.CONTENT_URI, bank, "modified_date", new DateSerializer(System.currentTimeMillis() - 3600000).getStringDate());
        // A's first sync uploads a backup holding only Bank.
        sync(settings());

        // Phone B starts with an empty database and fresh settings but the same Drive and account.
        useDevice("B");
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet", Account.ACCOUNT_OPENING_BALANCE, "5");
        // B finds A's backup, merges it into its own rows and uploads the result, so both B and
        // the backup hold Wallet (B's own row, lower _id) and then Bank.
        sync(settings());
        assertEquals(Arrays.asList("Wallet 5", "Bank 100"), local(Account.CONTENT_URI, Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE));
        assertEquals(Arrays.asList("Wallet 5", "Bank 100"), backup("accounts", Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE));

        useDevice("A");
        // A's later edit makes its Bank row newer than the backup's copy, so A's merge keeps 250
        // and adds Wallet after it.
        update(Account.CONTENT_URI, bank, Account.ACCOUNT_OPENING_BALANCE, "250");
        sync(settings());
        assertEquals(Arrays.asList("Bank 250", "Wallet 5"), local(Account.CONTENT_URI, Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE));

        useDevice("B");
        // B's copy of Bank is now older than the backup's, so the merge takes 250 and uploads it
        // again.
        sync(settings());
        assertEquals(Arrays.asList("Wallet 5", "Bank 250"), local(Account.CONTENT_URI, Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE));
        assertEquals(Arrays.asList("Wallet 5", "Bank 250"), backup("accounts", Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE));
        // One backup, replaced by every sync after the first.
        assertEquals(2, driveFiles().size());
    }

    @Test
    public void withoutNetworkTheSyncOnlyWarns() throws Exception {
        // A null active network makes the sync see no connection.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Before any account was chosen, and after.
        for (String account : new String[] {"", ANN}) {
            // The loop saves the empty string, then ANN, and expects the same warning and no
            // picker in both passes.
            Preferences.saveGDriveAccountName(ctx, account);
            GDriveSync gdrive = open(settings(), GDriveSync.class);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(ctx.getString(R.string.warning), shadowOf(dialog).getTitle().toString());
            assertEquals(ctx.getString(R.string.no_internet_connection), shadowOf(dialog).getMessage().toString());
            // No account picker or later screen is started while the warning is showing.
            assertNull(shadowOf(gdrive).peekNextStartedActivity());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Pressing OK on the warning finishes the sync screen; waitFor polls until it has
            // finished.
            TestApp.waitFor(gdrive::isFinishing);
        }
        // Neither pass wrote anything to the Drive folder.
        assertEquals(0, driveFiles().size());
    }

    @Test
    public void anAccountNotOnThePhoneIsAskedForAgain() throws Exception {
        // With no account saved, GDriveSync starts the account picker first.
        GDriveSync gdrive = open(settings(), GDriveSync.class);
        Intent picker = shadowOf(gdrive).getNextStartedActivity();
        // The picker answers with a name that setUp never added to the AccountManager.
        shadowOf(gdrive).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@example.com"));
        TestApp.waitFor(() -> shadowOf(gdrive).peekNextStartedActivity() != null);
        // The unknown account makes the screen show the same picker again instead of syncing,
        // keeping the screen open and saving no name.
        assertEquals(picker.getAction(), shadowOf(gdrive).getNextStartedActivity().getAction());
        assertFalse(gdrive.isFinishing());
        assertEquals("", Preferences.getGDriveAccountName(ctx));
        assertEquals(0, driveFiles().size());
    }

    @Test
    public void mergeMatchesByNameAndKeepsNewerLocalRows() throws Exception {
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash", Account.ACCOUNT_OPENING_BALANCE, "20");
        // Cash is dated an hour back, so the "CASH" created on phone B is the newer row.
        update(Account.CONTENT_URI, cash, "modified_date", new DateSerializer(System.currentTimeMillis() - 3600000).getStringDate());
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        // The payment points at phone A's ids for Cash and Food; the merge on B must remap them.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, cash, Payment.CATERGORY_ID, food,
                Payment.AMOUNT, "12.5", Payment.PAYMENT_DATE, System.currentTimeMillis());
        sync(settings());

        useDevice("B");
        // Made here, later than the other phone's "Cash": it stays as it is and takes that account's payment.
        long ownCash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "CASH", Account.ACCOUNT_OPENING_BALANCE, "7");
        // "Cash" and "CASH" are matched despite the case, and B's newer row is kept as it is, so
        // only "CASH 7" remains; Food gets one row with an id of B's own.
        sync(settings());
        assertEquals(Arrays.asList("CASH 7"), local(Account.CONTENT_URI, Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE));
        List<String> categories = local(Category.CONTENT_URI, "_id", Category.CATERGORY_NAME);
        assertEquals(1, categories.size());
        // Each category row reads "<_id> Food", so stripping the name leaves B's id for Food.
        String ownFood = categories.get(0).replace(" Food", "");
        // The merged payment now points at B's own account and category ids and keeps its amount.
        assertEquals(Arrays.asList(ownCash + " " + ownFood + " 12.5"),
                local(Payment.CONTENT_URI, Payment.ACCOUNT_ID, Payment.CATERGORY_ID, Payment.AMOUNT));
    }

    @Test
    public void anUnreachableDriveRecordsNoSync() throws Exception {
        DriveStandInServer gone = new DriveStandInServer(tmp.newFolder("gone"));
        // Starting and then stopping this server leaves a URL that no longer answers, and the sync
        // is pointed at it.
        String url = gone.start();
        gone.stop();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.preference_gdrive_root_url), url).commit();
        // The Drive queries fail, so the sync stops there and uploads nothing.
        Activity lookup = next(settings(), GDriveSync.class);
        // Once the screen has finished it has started nothing more, and neither a sync date nor an
        // account name was saved.
        assertNull(shadowOf(lookup).peekNextStartedActivity());
        assertEquals(0, Preferences.getLastSyncDate(ctx));
        assertEquals("", Preferences.getGDriveAccountName(ctx));
    }

    @Test
    public void aBackupThatIsNoDatabaseIsNeitherMergedNorReplaced() throws Exception {
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
        sync(settings());
        // The backup's content is overwritten with plain text, so it is no longer an SQLite
        // database.
        Files.write(backupMedia().toPath(), "no database".getBytes(StandardCharsets.UTF_8));

        useDevice("B");
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet");
        // GDriveSync still sees a backup on the Drive and opens DownloadFromDrive, which is then
        // opened by hand here.
        DownloadFromDrive download = open(next(settings(), GDriveSync.class), DownloadFromDrive.class);
        // The rejection is reported by a toast; waitFor polls because it arrives after the screen
        // has opened.
        TestApp.waitFor(() -> ctx.getString(R.string.no_backup_files_were_found).equals(ShadowToast.getTextOfLatestToast()));
        // No upload follows, B's own data stays as it was, the Drive content is untouched and no
        // sync date is saved.
        assertNull(shadowOf(download).peekNextStartedActivity());
        assertEquals(Arrays.asList("Wallet"), local(Account.CONTENT_URI, Account.ACCOUNT_NAME));
        assertEquals("no database", new String(Files.readAllBytes(backupMedia().toPath()), StandardCharsets.UTF_8));
        assertEquals(0, Preferences.getLastSyncDate(ctx));
    }

    /** Runs the sync from the settings' Drive entry until its upload has closed. */
    private void sync(Preferences settings) {
        Activity step = next(settings, GDriveSync.class);
        // GDriveSync sets this static when it finds a backup, and newDevice resets it for each
        // phone, so only a phone that found a backup goes through the download step.
        if (GDriveSync.isfileexistondrive) {
            step = next(step, DownloadFromDrive.class);
        }
        // The upload is always the last step, whether or not a download came first.
        next(step, UploadonGoogleDrive.class);
    }

    private Preferences settings() {
        // A new settings screen for each sync, since every flow starts from a click on its Drive
        // entry.
        return Robolectric.buildActivity(Preferences.class).setup().get();
    }

    /** Opens the screen {@code from} started (from settings: after a click on the Drive entry). */
    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        // Only the settings screen needs a click; the sync screens start their next screen
        // themselves.
        if (from instanceof Preferences) {
            LanguageAndCurrencyTest.clickPreference((Preferences) from, R.string.preference_gdrive_sync);
        }
        // The activity is built from the Intent that TestApp.started gives for the screen that
        // started it, so it runs with the extras it was given.
        return Robolectric.buildActivity(expected, TestApp.started(from, expected)).setup().get();
    }

    /** Opens the screen {@code from} started, answers the account picker with ANN if it asks, and waits until it closes. */
    private Activity next(Activity from, Class<? extends Activity> expected) {
        Activity step = open(from, expected);
        Intent picker = shadowOf(step).peekNextStartedActivity();
        // An intent with no component is implicit and is treated as the account picker; explicit
        // intents for the next sync screen are left queued for the next open().
        if (picker != null && picker.getComponent() == null) {
            shadowOf(step).getNextStartedActivity();
            // The picker is taken off the queue before being answered, so the next peek sees the
            // screen the sync starts after it.
            shadowOf(step).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ANN));
        }
        // Waits until the step has finished itself, since the sync works off the main thread.
        TestApp.waitFor(step::isFinishing);
        return step;
    }

    /** Puts this phone away and takes up another, new the first time: its own data and settings, the same Drive and account. */
    private void useDevice(String name) throws Exception {
        ((DBProvider) ctx.getContentResolver().acquireContentProviderClient(DBProvider.AUTHORITY).getLocalContentProvider()).close();
        // The provider has just been closed, so the database file can be moved without an open
        // handle on it.
        File db = ctx.getDatabasePath(DBProvider.getDBName());
        // The current phone's database is stored in the temporary folder under that phone's name.
        Files.move(db.toPath(), new File(tmp.getRoot(), device + ".db").toPath());
        File saved = new File(tmp.getRoot(), name + ".db");
        // A phone used before gets its database back; a new phone starts with no database file.
        if (saved.exists()) {
            Files.move(saved.toPath(), db.toPath());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A copy of the current preferences is stored under the phone's name before they are
        // cleared.
        devices.put(device, new HashMap<>(prefs.getAll()));
        SharedPreferences.Editor editor = prefs.edit().clear();
        // A phone not seen before gets an empty map and so starts with cleared preferences.
        for (Map.Entry<String, ?> e : devices.getOrDefault(name, new HashMap<>()).entrySet()) {
            Object v = e.getValue();
            // getAll() returns untyped values, so each one is written back with the put method for
            // its type; anything not Boolean, Long or Integer is cast to String.
            if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
            else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
            else editor.putString(e.getKey(), (String) v);
        }
        editor.commit();
        device = name;
        // newDevice writes the Drive URL, first-run and upgrade flags again and resets the static
        // flag for the new phone.
        newDevice();
    }

    private void update(Uri uri, long id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // Updates the single row whose id is appended to the table's URI.
        ctx.getContentResolver().update(ContentUris.withAppendedId(uri, id), values, null, null);
    }

    private List<String> local(Uri uri, String... columns) {
        // Sorted by _id, so the lists follow insertion order, for example "Wallet 5" before "Bank
        // 100" on phone B.
        return rows(ctx.getContentResolver().query(uri, columns, null, null, "_id"));
    }

    /** Rows of a table in the backup on the Drive. */
    private List<String> backup(String table, String... columns) throws Exception {
        // The backup is opened read-only, and try-with-resources closes it after the query.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(backupMedia().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return rows(db.query(table, columns, null, null, null, null, "_id"));
        }
    }

    /** Where the stand-in keeps the content of the one backup on the Drive. */
    private File backupMedia() throws Exception {
        File media = null;
        for (JsonObject file : driveFiles()) {
            if (file.get("title").getAsString().equals(GDriveSync.FileName)) {
                // A second file with the backup's name fails the test.
                assertNull("one backup", media);
                // The content of a Drive file is kept beside its metadata as "<id>.media".
                media = new File(driveDir, file.get("id").getAsString() + ".media");
            }
        }
        // Null when the Drive holds no backup yet.
        return media;
    }

    private static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            // Each row's columns are joined with single spaces, for example "Bank 100".
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) {
                row.append(' ').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    /** The Drive's files in the order they were made, as the stand-in keeps them. */
    private List<JsonObject> driveFiles() throws Exception {
        List<JsonObject> files = new ArrayList<>();
        // Ids run from 1 without gaps, so reading stops at the first missing number.
        for (int id = 1; new File(driveDir, id + ".json").exists(); id++) {
            files.add(new Gson().fromJson(new String(Files.readAllBytes(new File(driveDir, id + ".json").toPath()),
                    StandardCharsets.UTF_8), JsonObject.class));
        }
        return files;
    }

    private static String parent(JsonObject file) {
        // The id of the file's first parent; "root" for a file at the top of the Drive.
        return file.getAsJsonArray("parents").get(0).getAsJsonObject().get("id").getAsString();
    }
}
