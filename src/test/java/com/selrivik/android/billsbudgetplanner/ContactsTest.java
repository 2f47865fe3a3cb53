package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.add.AddContact;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row of the lists
public class ContactsTest {
    private final Context c = TestApp.context();

    /** The phone's contacts: data row 7 is Ann with two e-mails and two postal rows; row 8 is Bob with neither. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            if (path.equals("/data/7") || path.equals("/data/8")) {
                MatrixCursor cur = new MatrixCursor(new String[]{"data1", "display_name", "contact_id"});
                if (path.endsWith("7")) cur.addRow(new Object[]{"555-0100", "Ann Smith", "70"});
                else cur.addRow(new Object[]{"555-0200", "Bob", "80"});
                return cur;
            }
            boolean ann = args[0].equals("70");
            if (path.equals("/data/emails")) {
                MatrixCursor cur = new MatrixCursor(new String[]{"data1"});
                if (ann) {
                    cur.addRow(new Object[]{"old@mail.org"});
                    cur.addRow(new Object[]{"ann@mail.org"});
                }
                return cur;
            }
            MatrixCursor cur = new MatrixCursor(new String[]{"data4", "data7", "data10"});
            if (ann) {
                cur.addRow(new Object[]{"1 High St", "Leeds", null});
                cur.addRow(new Object[]{null, null, "UK"});
            }
            return cur;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    private static ListView list(ContactsList screen) {
        return screen.findViewById(android.R.id.list);
    }

    private static ActivityController<ContactsList> open(Intent intent, int rows) {
        ActivityController<ContactsList> ctl = Robolectric.buildActivity(ContactsList.class, intent).setup();
        ListView lv = list(ctl.get());
        TestApp.waitFor(() -> lv.getCount() == rows && lv.getChildCount() == rows);
        return ctl;
    }

    private static void menu(ContactsList screen, int row, int item) {
        ListView lv = list(screen);
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    private AddContact add(Intent intent, String name, String email) {
        AddContact screen = Robolectric.buildActivity(AddContact.class, intent).setup().get();
        type(screen, R.id.contact_name, name);
        type(screen, R.id.email, email);
        return screen;
    }

    private String[] stored(long id) {
        Cursor cur = c.getContentResolver().query(Contact.CONTENT_URI, new String[]{Contact.CONTACT_NAME,
                Contact.PHONE_NUMBER, Contact.EMAIL, Contact.ADDRESS, Contact.IS_DELETED}, "_id = " + id, null, null);
        cur.moveToFirst();
        String[] row = {cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4)};
        cur.close();
        return row;
    }

    /** Chooses "Import from contacts" in the screen's toolbar menu. */
    private static void importFromContacts(AddContact screen) {
        TestApp.waitFor(() -> ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().size() > 0);
        android.view.Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertEquals(screen.getString(R.string.import_from_contacts), menu.findItem(R.id.action_settings).getTitle());
        menu.performIdentifierAction(R.id.action_settings, 0);
    }

    private static void pick(AddContact screen, String dataRow) {
        ShadowActivity.IntentForResult pickIntent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickIntent.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pickIntent.intent.getType());
        shadowOf(screen).receiveResult(pickIntent.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/" + dataRow)));
    }

    @Test
    public void addContactByHandFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class,
                TestApp.started(main, HomeSingleLayout.class)).setup().get();
        home.findViewById(R.id.menu_contacts).performClick();
        ActivityController<ContactsList> ctl = open(TestApp.started(home, ContactsList.class), 0);
        ctl.get().findViewById(R.id.add_to_list).performClick();

        AddContact screen = add(TestApp.started(ctl.get(), AddContact.class), " Ann ", "ann@mail.org");
        type(screen, R.id.phone_number, "555-0100");
        type(screen, R.id.address, "1 High St");
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        String[] row = stored(1);
        assertEquals("Ann", row[0]);
        assertEquals("555-0100", row[1]);
        assertEquals("ann@mail.org", row[2]);
        assertEquals("1 High St", row[3]);

        ctl.pause().resume();
        ListView lv = list(ctl.get());
        TestApp.waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Ann", text(lv.getChildAt(0), R.id.item_title));
        assertEquals("555-0100", text(lv.getChildAt(0), R.id.description));
        assertEquals("1", text(ctl.get().getWindow().getDecorView(), R.id.total_amount));
    }

    @Test
    public void addContactImportedFromThePhonesContacts() {
        AddContact screen = Robolectric.buildActivity(AddContact.class).setup().get();
        importFromContacts(screen);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Preferences.getContactPermission(c));

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        pick(screen, "7");
        assertEquals("Ann Smith", text(screen.getWindow().getDecorView(), R.id.contact_name));
        assertEquals("555-0100", text(screen.getWindow().getDecorView(), R.id.phone_number));
        assertEquals("ann@mail.org", text(screen.getWindow().getDecorView(), R.id.email));
        assertEquals("1 High St Leeds UK", text(screen.getWindow().getDecorView(), R.id.address));
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Ann Smith", stored(1)[0]);
        assertEquals("1 High St Leeds UK", stored(1)[3]);

        // Once granted, the picker opens at once; a contact with no e-mail or address clears those fields.
        AddContact again = add(new Intent(c, AddContact.class), "x", "x@y.com");
        type(again, R.id.address, "somewhere");
        importFromContacts(again);
        pick(again, "8");
        assertEquals("Bob", text(again.getWindow().getDecorView(), R.id.contact_name));
        assertEquals("", text(again.getWindow().getDecorView(), R.id.email));
        assertEquals("", text(again.getWindow().getDecorView(), R.id.address));
    }

    @Test
    public void permissionRefusedLeadsToRationaleSettingsOrToast() {
        AddContact screen = Robolectric.buildActivity(AddContact.class).setup().get();
        shadowOf(c.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        importFromContacts(screen);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.allow), text(rationale.getWindow().getDecorView(), R.id.bmessageDialogYes));
        rationale.findViewById(R.id.bmessageDialogYes).performClick();
        assertFalse(rationale.isShowing());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(c.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        screen.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to get Permission", ShadowToast.getTextOfLatestToast());

        // Asked before and no rationale due: "don't ask again" is assumed, and Allow opens the app's settings.
        importFromContacts(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + c.getPackageName(), settings.getData().toString());
        assertEquals(c.getString(R.string.contact_permission_content), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editDeleteAndSearchThroughTheList() {
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann", Contact.EMAIL, "ann@mail.org");
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Bob");
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "O'Brien", Contact.PHONE_NUMBER, "555");
        ActivityController<ContactsList> ctl = open(new Intent(c, ContactsList.class), 3);
        ContactsList screen = ctl.get();
        ListView lv = list(screen);
        assertEquals("ann@mail.org", text(lv.getChildAt(0), R.id.description));

        SearchView search = screen.findViewById(R.id.searchView);
        search.setQuery("o'b", false);
        TestApp.waitFor(() -> lv.getCount() == 1);
        search.setQuery("", false);
        TestApp.waitFor(() -> lv.getCount() == 3 && lv.getChildCount() == 3);

        menu(screen, 0, 0); // Edit "Ann"
        AddContact edit = Robolectric.buildActivity(AddContact.class, TestApp.started(screen, AddContact.class)).setup().get();
        assertEquals("ann@mail.org", text(edit.getWindow().getDecorView(), R.id.email));
        edit.findViewById(R.id.email_icon).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(edit).getNextStartedActivity().getAction());
        type(edit, R.id.contact_name, "Anna");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("Anna", stored(1)[0]);

        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getString(R.string.preference_show_delete_prompt), true).commit();
        ctl.pause().resume();
        TestApp.waitFor(() -> lv.getChildCount() == 3 && text(lv.getChildAt(1), R.id.item_title).equals("Bob"));
        menu(screen, 1, 2); // Delete "Bob", confirmed in the prompt
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        TestApp.waitFor(() -> lv.getCount() == 2);
        assertEquals("" + Utils.IS_DELETED, stored(2)[4]);

        search.setQuery("b", false); // the deleted "Bob" no longer matches
        TestApp.waitFor(() -> lv.getCount() == 1);
    }

    @Test
    public void pickerModesReturnTheTappedRowOrAll() {
        long id = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        ContactsList picker = open(new Intent(c, ContactsList.class).putExtra("cont_call", 1), 1).get();
        ListView lv = list(picker);
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(picker.isFinishing());
        assertEquals(1895, shadowOf(picker).getResultCode());
        assertEquals("" + id, shadowOf(picker).getResultIntent().getStringExtra("cont_id"));
        assertEquals("Ann", shadowOf(picker).getResultIntent().getStringExtra("cont_name"));

        ContactsList search = open(new Intent(c, ContactsList.class).putExtra("cont_search_call", 1), 1).get();
        assertEquals(c.getString(R.string.all), text(search.getWindow().getDecorView(), R.id.add_to_list));
        search.findViewById(R.id.add_to_list).performClick();
        assertEquals(1895, shadowOf(search).getResultCode());
        assertEquals("-1", shadowOf(search).getResultIntent().getStringExtra("cont_id"));
    }

    @Test
    public void amountSettingShowsEachContactsBalance() {
        long ann = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, Utils.CREDIT, Payment.AMOUNT, 50.0,
                Payment.CONTACT_ID, ann);
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, Utils.DEBIT, Payment.AMOUNT, 20.0,
                Payment.CONTACT_ID, ann);
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getString(R.string.preference_amount_contact_list), true).commit();
        ListView lv = list(open(new Intent(c, ContactsList.class), 1).get());
        TextView amount = lv.getChildAt(0).findViewById(R.id.amount);
        assertEquals(Preferences.getFormattedCurrency(c, "30.0"), amount.getText().toString());
        assertEquals(Preferences.getAppTheme(c).getCreditAmountColor(), amount.getCurrentTextColor());
    }

    @Test
    public void saveAndUpdateRefuseBlankNamesBadEmailsAndDuplicates() {
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Bob");
        Intent create = new Intent(c, AddContact.class);
        Intent edit = new Intent(c, AddContact.class).putExtra("_id", "1");
        Object[][] refused = {
                {create, "  ", "", R.string.enter_name},
                {create, "Cy", "not-an-email", R.string.invalid_email},
                {create, " ann ", "", R.string.LNameExists},
                {edit, "", "", R.string.enter_name},
                {edit, "Ann", "ann@mail", R.string.invalid_email},
                {edit, "BOB", "", R.string.LNameExists}};
        for (Object[] r : refused) {
            AddContact screen = add((Intent) r[0], (String) r[1], (String) r[2]);
            screen.findViewById(R.id.save).performClick();
            assertEquals(c.getString((Integer) r[3]), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
        AddContact same = add(edit, "Ann", "ann@mail.org");
        same.findViewById(R.id.save).performClick();
        assertTrue(same.isFinishing());
        assertEquals("ann@mail.org", stored(1)[2]);
    }
}
