/*
 * Robolectric tests for the contact list and the AddContact screen. They cover adding by hand,
 * importing from the phone's contacts, the READ_CONTACTS permission flow, editing, deleting,
 * searching, picker mode, per-contact balances and save validation. Before every test, setUp
 * registers PhoneContacts under the contacts authority, so the data URIs the tests return from the
 * contact picker are answered by its fixed rows. Shared helpers such as open, back, list, text,
 * rows, menu and setting come from the static CategoriesTest import. Stored contacts are checked
 * as comma-joined column values.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.selrivik.android.billsbudgetplanner.CategoriesTest.*;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall screen lets each ListView lay out all of its rows as children, which the tests reach by
 * index through getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row of the lists
public class ContactsTest {
    private static final String READ = Manifest.permission.READ_CONTACTS;
    private final Context c = TestApp.context();

    /** The phone's contacts: data row 7 is Ann (two e-mails, address over two rows), row 8 Bob (neither). */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns depend on the path suffix: "emails" gives data1, "postals" gives street,
            // city and country, and any other path gives number, display name and contact id.
            String path = uri.getPath();
            // E-mail and postal rows are returned only when the first selection argument is Ann's
            // contact id "70". Bob (80) gets none, and a query without arguments gets none.
            boolean ann = args != null && args[0].equals("70");
            MatrixCursor cur = new MatrixCursor(path.endsWith("emails") ? new String[]{"data1"}
                    : path.endsWith("postals") ? new String[]{"data4", "data7", "data10"}
                    : new String[]{"data1", "display_name", "contact_id"});
            if (path.endsWith("7")) cur.addRow(new Object[]{"555-0100", "Ann Smith", "70"});
            if (path.endsWith("8")) cur.addRow(new Object[]{"555-0200", "Bob", "80"});
            if (ann && path.endsWith("emails")) cur.addRow(new Object[]{"old@mail.org"});
            if (ann && path.endsWith("emails")) cur.addRow(new Object[]{"ann@mail.org"});
            // Ann's address is spread over two rows with nulls in between. AddContact is expected
            // to join the non-null parts into "1 High St Leeds UK".
            if (ann && path.endsWith("postals")) cur.addRow(new Object[]{"1 High St", "Leeds", null});
            if (ann && path.endsWith("postals")) cur.addRow(new Object[]{null, null, "UK"});
            return cur;
        }

        /**
         * The remaining provider operations do nothing; only query is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Builds the screen and fills in the name and e-mail without saving, so callers can add fields
     * or save themselves.
     */
    private static AddContact add(Intent intent, String name, String email) {
        var screen = Robolectric.buildActivity(AddContact.class, intent).setup().get();
        type(screen, R.id.contact_name, name);
        type(screen, R.id.email, email);
        return screen;
    }

    private static String stored(long id) {
        return rows(Contact.CONTENT_URI, "_id = " + id, Contact.CONTACT_NAME, Contact.PHONE_NUMBER, Contact.EMAIL,
                Contact.ADDRESS, Contact.IS_DELETED);
    }

    /** Chooses "Import from contacts" in the toolbar menu. */
    private static void importFromContacts(AddContact screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu may be empty right after setup, so the helper waits until it has items
        // before reading one.
        TestApp.waitFor(() -> menu.size() > 0);
        assertEquals(screen.getString(R.string.import_from_contacts), menu.findItem(R.id.action_settings).getTitle());
        menu.performIdentifierAction(R.id.action_settings, 0);
    }

    /** Answers the phone's contact picker with the given data row. */
    private static void pick(AddContact screen, String dataRow) {
        // The import must have started an ACTION_PICK for a result. The reply's data URI names one
        // of the fake provider's data rows.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/" + dataRow)));
    }

    @Test
    public void addContactByHandFromHome() {
        // Opens the list from the home menu, expecting no rows yet.
        var ctl = open(ContactsList.class, fromHome(R.id.menu_contacts, ContactsList.class), 0);
        ctl.get().findViewById(R.id.add_to_list).performClick();

        // The surrounding spaces in " Ann " are expected to be trimmed off before saving.
        var screen = add(TestApp.started(ctl.get(), AddContact.class), " Ann ", "ann@mail.org");
        type(screen, R.id.phone_number, "555-0100");
        type(screen, R.id.address, "1 High St");
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Ann,555-0100,ann@mail.org,1 High St,0", stored(1));

        // Returning to the list should show the one new row, with the phone number as its
        // description.
        back(ctl, 1);
        var lv = list(ctl.get());
        assertEquals("Ann", text(lv.getChildAt(0), R.id.item_title));
        assertEquals("555-0100", text(lv.getChildAt(0), R.id.description));
        // The total shows the contact count and updates later, so the test waits for it.
        TestApp.waitFor(() -> "1".equals(text(ctl.get(), R.id.total_amount)));
    }

    @Test
    public void addContactImportedFromThePhonesContacts() {
        var screen = Robolectric.buildActivity(AddContact.class).setup().get();
        importFromContacts(screen);
        // Without the permission, the first import requests READ_CONTACTS and records in
        // preferences that it was asked. Later refusals use that record.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(READ, asked.requestedPermissions[0]);
        assertTrue(Preferences.getContactPermission(c));
        // The permission is granted on the application first, so the screen sees it as granted
        // when the result arrives.
        shadowOf(screen.getApplication()).grantPermissions(READ);
        screen.onRequestPermissionsResult(asked.requestCode, new String[]{READ},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pick(screen, "7");
        // Ann has two e-mail rows, and the field ends up with the second.
        assertEquals("ann@mail.org", text(screen, R.id.email)); // the last e-mail row wins
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Ann Smith,555-0100,ann@mail.org,1 High St Leeds UK,0", stored(1));

        // Once granted, the picker opens at once; a contact with no e-mail clears that field.
        var again = add(new Intent(c, AddContact.class), "x", "x@y.com");
        importFromContacts(again);
        pick(again, "8");
        assertEquals("Bob,555-0200,", text(again, R.id.contact_name) + "," + text(again, R.id.phone_number)
                + "," + text(again, R.id.email));
    }

    @Test
    public void permissionRefusedLeadsToRationaleSettingsOrToast() {
        var screen = Robolectric.buildActivity(AddContact.class).setup().get();
        // With a rationale due, the import shows an explanation dialog instead of requesting at
        // once. Tapping Allow in it makes the request.
        shadowOf(c.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        importFromContacts(screen);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick(); // Allow
        assertEquals(READ, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(c.getPackageManager()).setShouldShowRequestPermissionRationale(READ, false);
        // A denial with no rationale due produces a toast and nothing else.
        screen.onRequestPermissionsResult(100, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to get Permission", ShadowToast.getTextOfLatestToast());

        // Asked before and no rationale due: "don't ask again" is assumed, and Allow opens the app's settings.
        importFromContacts(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void editDeleteAndSearchThroughTheList() {
        // Ann has only an e-mail, and O'Brien's apostrophe checks that a quote in the search text
        // still matches.
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann", Contact.EMAIL, "ann@mail.org");
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Bob");
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "O'Brien", Contact.PHONE_NUMBER, "555");
        // Opens the list without an intent, expecting three rows.
        var ctl = open(ContactsList.class, null, 3);
        ContactsList screen = ctl.get();
        var lv = list(screen);
        assertEquals("ann@mail.org", text(lv.getChildAt(0), R.id.description)); // no phone: the e-mail
        SearchView search = screen.findViewById(R.id.searchView);
        // "o'b" matches only O'Brien, despite the apostrophe and the different letter case.
        search.setQuery("o'b", false);
        TestApp.waitFor(() -> lv.getCount() == 1);
        search.setQuery("", false);
        shows(screen, 3);

        menu(screen, 0, 0); // Edit "Ann"
        // The edit screen is built from the intent the list started, which carries Ann's row.
        var edit = Robolectric.buildActivity(AddContact.class, TestApp.started(screen, AddContact.class)).setup().get();
        assertEquals("ann@mail.org", text(edit, R.id.email));
        type(edit, R.id.contact_name, "Anna");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        // Saving the edit keeps the empty phone and address and changes only the name.
        assertEquals("Anna,,ann@mail.org,,0", stored(1));

        // Turns on the delete prompt, so deleting asks for confirmation first.
        setting(R.string.preference_show_delete_prompt);
        back(ctl, 3);
        assertEquals("Bob", text(lv.getChildAt(1), R.id.item_title));
        // Bob is the second row, and the delete action is item 2 of the row menu.
        menu(screen, 1, 2); // Delete "Bob", confirmed in the prompt
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        TestApp.waitFor(() -> lv.getCount() == 2);
        // The deletion is soft: Bob's row stays in the table with its deleted flag set, and the
        // list leaves it out.
        assertTrue(stored(2).endsWith("," + Utils.IS_DELETED));
        search.setQuery("b", false); // the deleted "Bob" no longer matches
        TestApp.waitFor(() -> lv.getCount() == 1);
    }

    @Test
    public void pickerReturnsTheTappedRow() {
        long id = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        // The "cont_call" extra opens the list in picker mode.
        var picker = open(ContactsList.class, new Intent(c, ContactsList.class).putExtra("cont_call", 1), 1).get();
        var lv = list(picker);
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no row menu in picker mode
        assertTrue(picker.isFinishing());
        // The picker finishes with result code 1895 and returns the contact's id as a string along
        // with its name.
        assertEquals(1895, shadowOf(picker).getResultCode());
        assertEquals("" + id, shadowOf(picker).getResultIntent().getStringExtra("cont_id"));
        assertEquals("Ann", shadowOf(picker).getResultIntent().getStringExtra("cont_name"));
    }

    @Test
    public void amountSettingShowsEachContactsBalance() {
        long ann = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        // A credit of 50 and a debit of 20 are recorded for Ann.
        for (int type : new int[]{Utils.CREDIT, Utils.DEBIT}) TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1,
                Payment.TYPE, type, Payment.AMOUNT, type == Utils.CREDIT ? 50.0 : 20.0, Payment.CONTACT_ID, ann);
        // The list shows amounts only with this setting on. Ann's balance is 50 - 20 = 30, shown
        // in the credit colour.
        setting(R.string.preference_amount_contact_list);
        var lv = list(open(ContactsList.class, null, 1).get());
        TextView amount = lv.getChildAt(0).findViewById(R.id.amount);
        assertEquals(Preferences.getFormattedCurrency(c, "30.0"), amount.getText().toString());
        assertEquals(Preferences.getAppTheme(c).getCreditAmountColor(), amount.getCurrentTextColor());
    }

    @Test
    public void saveAndUpdateRefuseBlankNamesBadEmailsAndDuplicates() {
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Bob");
        Intent create = new Intent(c, AddContact.class);
        // A string "_id" extra opens the screen in edit mode for contact 1, Ann.
        Intent edit = new Intent(c, AddContact.class).putExtra("_id", "1");
        // Each case gives the intent, name and e-mail to enter and the toast expected. The name "
        // ann " clashes with Ann regardless of spaces and case. When editing Ann, "BOB" clashes
        // with the other contact.
        Object[][] refused = {{create, "  ", "", R.string.enter_name}, {create, "Cy", "no-at", R.string.invalid_email},
                {create, " ann ", "", R.string.LNameExists}, {edit, "", "", R.string.enter_name},
                {edit, "Ann", "ann@mail", R.string.invalid_email}, {edit, "BOB", "", R.string.LNameExists}};
        for (Object[] r : refused) {
            var screen = add((Intent) r[0], (String) r[1], (String) r[2]);
            screen.findViewById(R.id.save).performClick();
            assertEquals(c.getString((Integer) r[3]), ShadowToast.getTextOfLatestToast());
            // A refused save leaves the screen open.
            assertFalse(screen.isFinishing());
        }
        // Saving Ann under her own name is not a duplicate, so her own row is left out of the name
        // check.
        var same = add(edit, "Ann", "ann@mail.org");
        same.findViewById(R.id.save).performClick();
        assertTrue(same.isFinishing());
        assertTrue(stored(1).startsWith("Ann,,ann@mail.org,"));
    }
}
