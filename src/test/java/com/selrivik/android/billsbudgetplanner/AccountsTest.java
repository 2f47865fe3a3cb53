/*
 * Robolectric tests of the accounts screens. openAccounts walks the real path from MainActivity
 * through the home screen to AccountFragmentActivity, while the other helpers seed accounts and
 * payments through the content provider, tap rows and context-menu items, and read rows back
 * through the list adapter. The tests cover adding, editing and soft-deleting an account; balance
 * arithmetic with income, expense, deleted entries and transfers; validation when saving; how a
 * delete cascades to payments and the default-account setting; and the picker handing an account
 * back to its caller.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AddAccount;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /** From the app's start to the accounts list: MainActivity, the home screen, its accounts icon. */
    static ActivityController<AccountFragmentActivity> openAccounts() {
        TestApp.firstRunDone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is built from the intent main actually asked for, as TestApp.started returns it, so
        // the test follows the app's own navigation.
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class,
                TestApp.started(main, HomeSingleLayout.class)).setup().get();
        home.findViewById(R.id.menu_accounts).performClick();
        ActivityController<AccountFragmentActivity> c = Robolectric.buildActivity(AccountFragmentActivity.class,
                TestApp.started(home, AccountFragmentActivity.class)).setup();
        // Waits until the list holds exactly the accounts not soft-deleted, so each test starts on
        // a fully loaded list.
        TestApp.waitFor(() -> list(c.get()).getAdapter().getCount() == count(Account.CONTENT_URI, "is_deleted IS NULL"));
        while (shadowOf(c.get()).getNextStartedActivity() != null) ; // screens the start asked for again
        return c;
    }

    static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    /** Text of a view in the list's row at pos, as the adapter draws it. */
    static String rowText(ListView lv, int pos, int id) {
        // A fresh row with no convertView is requested, so the text is what getView writes for
        // pos, whatever the ListView has laid out.
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    static int rowOf(ListView lv, String title) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (rowText(lv, i, R.id.item_title).equals(title)) return i;
        throw new AssertionError("no row " + title);
    }

    /** Taps a row (which opens its context menu) and picks the menu item with the given id. */
    static void contextItem(ListView lv, int pos, int itemId) {
        // A ListView has no child views until measured and laid out, so without this
        // getChildAt(pos) would be null; the tall height keeps the tapped row among the laid-out
        // children.
        lv.measure(0, 0);
        lv.layout(0, 0, 480, 4000);
        lv.performItemClick(lv.getChildAt(pos), pos, lv.getAdapter().getItemId(pos));
        // The row tap shows the context menu as an AlertDialog whose list items are MenuItems,
        // searched here by id.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                menu.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /** Clicks Yes on the app's own confirm dialog. */
    static void confirm() {
        // The latest dialog must be the confirm dialog and must be showing, or the test fails
        // here.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.bmessageDialogYes).performClick();
    }

    static int count(Uri uri, String where) {
        // A null where counts every row; try-with-resources closes the cursor.
        try (Cursor c = TestApp.context().getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Whether the accounts-balance widget has been told to update since the last call. */
    static boolean balanceWidgetUpdated() {
        org.robolectric.shadows.ShadowApplication app = shadowOf((android.app.Application) TestApp.context());
        boolean sent = app.getBroadcastIntents().stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(WidgetProviderAccountsBalance.class.getName()));
        // Clearing after reading keeps one call's broadcasts from being counted again by the next.
        app.clearBroadcastIntents();
        return sent;
    }

    static String money(String amount) {
        // Expected amounts go through the app's own currency formatting, so assertions hold
        // whatever currency preferences are set.
        return Preferences.getFormattedCurrency(TestApp.context(), amount);
    }

    static long account(String name, String openingBalance) {
        // Returns the new row's id, which payments and transfers then point to.
        return TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, name,
                Account.ACCOUNT_OPENING_BALANCE, openingBalance);
    }

    static long payment(int type, long account, String amount) {
        return TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, account, Payment.AMOUNT, amount);
    }

    static long transfer(long from, long to, String amount) {
        // A transfer carries source and destination account ids and no ACCOUNT_ID.
        return TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER,
                Payment.SOURCE_ACCOUNT_ID, from, Payment.DESTINATION_ACCOUNT_ID, to, Payment.AMOUNT, amount);
    }

    /** Clicks an account field of a caller, taps the named account in the picker it opens, and hands the result back. */
    static void pick(Activity caller, int field, String name) {
        caller.findViewById(field).performClick();
        Intent pick = TestApp.started(caller, AccountFragmentActivity.class);
        AccountFragmentActivity picker = Robolectric.buildActivity(AccountFragmentActivity.class, new Intent(pick)).setup().get();
        ListView lv = list(picker);
        TestApp.waitFor(() -> lv.getAdapter().getCount() > 0);
        // The row is looked up by its title, and the tap passes the adapter's id for that row.
        lv.performItemClick(null, rowOf(lv, name), lv.getAdapter().getItemId(rowOf(lv, name)));
        // Hands the picker's result code and data to the caller as if the picker had returned
        // normally.
        shadowOf(caller).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static AddAccount fill(Intent intent, String name, String balance, String note) {
        // A new AddAccount is built on each call; a null note leaves the description as the form
        // loads it, and isFinishing on the result tells whether the save was accepted.
        AddAccount add = Robolectric.buildActivity(AddAccount.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.account_name)).setText(name);
        ((EditText) add.findViewById(R.id.opening_balance)).setText(balance);
        if (note != null) ((EditText) add.findViewById(R.id.account_description)).setText(note);
        add.findViewById(R.id.save).performClick();
        return add;
    }

    @Test
    public void addEditAndDeleteAnAccountFromTheHomeScreen() {
        ActivityController<AccountFragmentActivity> c = openAccounts();
        ListView lv = list(c.get());
        c.get().findViewById(R.id.add_to_list).performClick();
        // The name is entered with surrounding spaces; the row below shows it trimmed to "Wallet".
        assertTrue(fill(TestApp.started(c.get(), AddAccount.class), " Wallet ", "150", "cash").isFinishing());

        // Pausing and resuming makes the list reload from the database.
        c.pause().resume();
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Wallet", rowText(lv, 0, R.id.item_title));
        assertEquals(money("150"), rowText(lv, 0, R.id.amount));
        // The description is drawn in the row's payment_category view.
        assertEquals("cash", rowText(lv, 0, R.id.payment_category));

        contextItem(lv, 0, R.id.context_account_edit);
        Intent edit = TestApp.started(c.get(), AddAccount.class);
        AddAccount add = Robolectric.buildActivity(AddAccount.class, edit).setup().get();
        assertEquals("Wallet", ((EditText) add.findViewById(R.id.account_name)).getText().toString());
        assertEquals("150", ((EditText) add.findViewById(R.id.opening_balance)).getText().toString());
        // The last-modified view is shown only when an existing account is opened for editing.
        assertEquals(View.VISIBLE, add.findViewById(R.id.last_modified).getVisibility());
        assertTrue(fill(edit, "Purse", "200", "").isFinishing());

        c.pause().resume();
        TestApp.waitFor(() -> rowText(lv, 0, R.id.item_title).equals("Purse"));
        assertEquals(money("200"), rowText(lv, 0, R.id.amount));
        // Editing changed the existing row in place: there is still one account.
        assertEquals(1, count(Account.CONTENT_URI, null));

        contextItem(lv, 0, R.id.context_account_delete);
        confirm();
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 0);
        // Delete is a soft delete: the row remains with is_deleted set to 1.
        assertEquals(1, count(Account.CONTENT_URI, "is_deleted = 1"));
    }

    @Test
    public void listShowsEachBalanceAsOpeningPlusIncomeMinusExpenseAndTransfers() {
        long a = account("A", "100");
        long b = account("B", "0");
        long n = account("N", "0");
        payment(Utils.CREDIT, a, "50");
        payment(Utils.DEBIT, a, "30");
        // This expense of 5 is flagged deleted and must not count in A's balance.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, a, Payment.AMOUNT, "5",
                Payment.IS_DELETED, Utils.IS_DELETED);
        transfer(a, b, "20");
        payment(Utils.DEBIT, n, "12.5");

        ListView lv = list(openAccounts().get());
        // A is 100 opening + 50 income - 30 expense - 20 transferred out = 100.
        assertEquals(money("100.0"), rowText(lv, rowOf(lv, "A"), R.id.amount));
        // B is 0 opening + 20 transferred in = 20.
        assertEquals(money("20.0"), rowText(lv, rowOf(lv, "B"), R.id.amount));
        // A negative balance is shown without its sign, in the debit colour.
        TextView negative = lv.getAdapter().getView(rowOf(lv, "N"), null, lv).findViewById(R.id.amount);
        // N is 0 - 12.5 = -12.5, shown here as 12.5.
        assertEquals(money("12.5"), negative.getText().toString());
        assertEquals(Preferences.getAppTheme(TestApp.context()).getDebitAmountColor(), negative.getCurrentTextColor());
        // The header total is every opening balance and income less every expense; transfers cancel out.
        TestApp.waitFor(() -> money("107.5").equals(((TextView) lv.getRootView().findViewById(R.id.total_amount)).getText().toString()));
    }

    @Test
    public void saveRefusesAnEmptyDuplicateOrNonNumericEntry() {
        long bank = account("Bank", "10");
        Intent add = new Intent(TestApp.context(), AddAccount.class);

        // A name made only of spaces counts as empty.
        assertFalse(fill(add, "   ", "5", null).isFinishing());
        assertEquals(TestApp.context().getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        // "bank" matches the existing "Bank", so the duplicate check ignores case.
        assertFalse(fill(add, "bank", "5", null).isFinishing());
        assertEquals(TestApp.context().getString(R.string.alert_duplicate_account_name_msg), ShadowToast.getTextOfLatestToast());
        // The apostrophe in the name is accepted; only the amount "5a" is rejected.
        assertFalse(fill(add, "O'Neil", "5a", null).isFinishing());
        assertEquals(TestApp.context().getString(R.string.LEnterValidAmount), ShadowToast.getTextOfLatestToast());
        // None of the rejected saves wrote a row; the only account is Bank.
        assertEquals(1, count(Account.CONTENT_URI, null));

        // 7.12345 is stored as "7.123", with three decimal places kept.
        assertTrue(fill(add, "O'Neil", "7.12345", null).isFinishing());
        // The name is bound as a selection argument, so its quote needs no escaping.
        try (Cursor c = TestApp.context().getContentResolver().query(Account.CONTENT_URI, null,
                "name = ?", new String[] { "O'Neil" }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("7.123", c.getString(c.getColumnIndex(Account.ACCOUNT_OPENING_BALANCE)));
        }

        // Editing may keep the account's own name but not take another's.
        Intent edit = new Intent(TestApp.context(), AddAccount.class).putExtra("_id", "" + bank);
        // "o'neil" is already taken by another account, regardless of case.
        assertFalse(fill(edit, "o'neil", "1", null).isFinishing());
        assertTrue(fill(edit, "Bank", "11", null).isFinishing());
        // The accepted edit wrote the new opening balance, 11, to Bank's row.
        assertEquals(11.0, DBProvider.getAccountOpeningBalance(TestApp.context(), bank), 0);
    }

    @Test
    public void deleteFlagsTheAccountItsEntriesAndClearsTheDefault() {
        long a = account("A", "0");
        long b = account("B", "5");
        payment(Utils.CREDIT, a, "40");
        transfer(a, b, "10");
        transfer(b, a, "3");
        Preferences.setDefaultAccountId(TestApp.context(), a);
        Preferences.setDefaultAccountName(TestApp.context(), "A");

        ActivityController<AccountFragmentActivity> c = openAccounts();
        ListView lv = list(c.get());
        // Before the delete, B is 5 opening + 10 in - 3 out = 12.
        assertEquals(money("12.0"), rowText(lv, rowOf(lv, "B"), R.id.amount));
        contextItem(lv, rowOf(lv, "A"), R.id.context_account_delete);
        confirm();
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 1);

        // After A is deleted, both transfers stop counting and B falls back to its opening 5.
        assertEquals(money("5.0"), rowText(lv, 0, R.id.amount));
        // A's credit and both transfers that involve A are flagged: three entries.
        assertEquals(3, count(Payment.CONTENT_URI, "is_deleted = 1"));
        // The default account was A, so its id is reset to 0 and its name to empty.
        assertEquals(0, Preferences.getDefaultAccountId(TestApp.context()));
        assertEquals("", Preferences.getDefaultAccountName(TestApp.context()));
        // A deleted account's id opens a blank form, and saving it adds a new account.
        AddAccount add = fill(new Intent(TestApp.context(), AddAccount.class).putExtra("_id", "" + a), "A", "1", null);
        assertTrue(add.isFinishing());
        // Two live accounts now: B and the newly added A.
        assertEquals(2, count(Account.CONTENT_URI, "is_deleted IS NULL"));
    }

    @Test
    public void pickerReturnsTheTappedAccountToTheDefaultAccountSetting() {
        account("Cash", "0");
        long bank = account("Bank", "0");
        TestApp.firstRunDone();
        // The settings screen opens after firstRunDone, and the default-account preference's click
        // listener is called directly.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        android.preference.Preference pref = settings.findPreference(settings.getString(R.string.preference_default_account));
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        Intent pick = TestApp.started(settings, AccountFragmentActivity.class);
        // The ac_call extra is what makes AccountFragmentActivity act as a picker.
        assertTrue(pick.hasExtra("ac_call"));
        AccountFragmentActivity picker = Robolectric.buildActivity(AccountFragmentActivity.class, new Intent(pick)).setup().get();
        ListView lv = list(picker);
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 2);
        // In picker mode the recurrent view is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.recurrent).getVisibility());
        lv.performItemClick(null, rowOf(lv, "Bank"), bank);

        assertTrue(picker.isFinishing());
        // The picker returns result code 1893, with the account id as a string in ac_id and its
        // name in ac_name.
        assertEquals(1893, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("" + bank, result.getStringExtra("ac_id"));
        assertEquals("Bank", result.getStringExtra("ac_name"));
        // Feeding the result back to settings updates the stored default id, the default name and
        // the preference summary.
        shadowOf(settings).receiveResult(pick, 1893, result);
        assertEquals(bank, Preferences.getDefaultAccountId(TestApp.context()));
        assertEquals("Bank", Preferences.getDefaultAccountName(TestApp.context()));
        assertEquals("Bank", pref.getSummary().toString());

        // In search mode the button picks every account: id -1 and no name.
        AccountFragmentActivity search = Robolectric.buildActivity(AccountFragmentActivity.class,
                new Intent(TestApp.context(), AccountFragmentActivity.class).putExtra("ac_search_call", 1)).setup().get();
        // In search mode the add button is relabelled with the "all" string.
        TextView all = search.findViewById(R.id.add_to_list);
        assertEquals(TestApp.context().getString(R.string.all), all.getText().toString());
        all.performClick();
        assertEquals(1893, shadowOf(search).getResultCode());
        assertEquals("-1", shadowOf(search).getResultIntent().getStringExtra("ac_id"));
        assertEquals("", shadowOf(search).getResultIntent().getStringExtra("ac_name"));
        // The button returns a result directly and starts no other screen.
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
