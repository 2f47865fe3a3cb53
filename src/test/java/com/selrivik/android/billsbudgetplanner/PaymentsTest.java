/*
 * Robolectric tests for recording income and expense payments through the AddPayment screen. setUp
 * creates one account with a zero opening balance. The helpers build the add intent with a type
 * extra, type the contact and amount, read view text, and query the stored payments that are not
 * flagged deleted. The tests cover reaching the screen from the home screen and from the quick-add
 * widget, the refusal toasts, budget alerts, editing a row in place, handing off to other editors,
 * and the date, time and calculator pickers.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AccountTransfer;
import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    /**
     * The only account unless a test adds more; "Wallet" is the name several tests expect to see
     * preselected or in alert text.
     */
    long accountId;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        // The opening balance is stored as the string "0", so this account starts with a zero
        // balance.
        accountId = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet", Account.ACCOUNT_OPENING_BALANCE, "0");
    }

    static Cursor payments() {
        // In SQL, NULL != 1 yields NULL, not true, so without IS NULL every row that was never
        // flagged would be dropped. Ordering by _id puts the earliest insert first.
        Cursor c = TestApp.context().getContentResolver().query(Payment.CONTENT_URI, null,
                "is_deleted IS NULL OR is_deleted != 1", null, "_id");
        // The cursor is moved to the first row so callers can read it at once; tests that expect
        // no rows only call getCount.
        c.moveToFirst();
        return c;
    }

    static double num(Cursor c, String column) {
        // Integer columns are read as doubles too, and tests compare them with a delta of 0.
        return c.getDouble(c.getColumnIndex(column));
    }

    static AddPayment open(Intent intent) {
        return Robolectric.buildActivity(AddPayment.class, intent).setup().get();
    }

    static Intent addIntent(int type) {
        // The type goes in as a string extra, for example "" + Utils.DEBIT.
        return new Intent(TestApp.context(), AddPayment.class).putExtra(Utils.PAYMENT_TYPE_KEY, "" + type);
    }

    static void fill(AddPayment add, String contact, String amount) {
        ((EditText) add.findViewById(R.id.contact_name)).setText(contact);
        ((EditText) add.findViewById(R.id.amount)).setText(amount);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void expenseAddedFromHomeScreenIsListedWithItsTotal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class, TestApp.started(main, HomeSingleLayout.class)).setup().get();
        // This test reaches AddPayment only through screens the user would tap: home, the expense
        // list, then its add button.
        home.findViewById(R.id.menu_expense).performClick();
        ActivityController<PaymentsListFragmentActivity> listCtl = Robolectric.buildActivity(PaymentsListFragmentActivity.class,
                TestApp.started(home, PaymentsListFragmentActivity.class)).setup();
        PaymentsListFragmentActivity list = listCtl.get();
        list.findViewById(R.id.add_to_list).performClick();

        AddPayment add = open(TestApp.started(list, AddPayment.class));
        // With one account and no default set, the new payment shows "Wallet" as its account.
        assertEquals("Wallet", text(add, R.id.account_name));
        fill(add, "Grocer", "12.5");
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());

        Cursor c = payments();
        assertEquals(1, c.getCount());
        assertEquals(Utils.DEBIT, num(c, Payment.TYPE), 0);
        assertEquals(accountId, num(c, Payment.ACCOUNT_ID), 0);
        assertEquals("Grocer", c.getString(c.getColumnIndex(Payment.CONTACT_NAME)));
        assertEquals(12.5, num(c, Payment.AMOUNT), 0.001);
        DateSerializer today = new DateSerializer();
        // A payment saved without a picked date gets today's date at 00:00.
        assertEquals(new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0).getSerializedDate(), num(c, Payment.PAYMENT_DATE), 0);

        // The list is checked only after a pause and resume, once the save is done, and it must
        // show one row totalling 12.5.
        listCtl.pause().resume();
        MonthListsTest.showing(list, 1);
        MonthListsTest.total(list, "12.5");
    }

    @Test
    public void incomeFromTheQuickAddWidgetTakesTheDefaultsAndThePickedContact() throws Exception {
        Context ctx = TestApp.context();
        long other = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
        long salary = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Salary");
        long boss = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Boss");
        // The defaults point at the second account and at the category, so the test can tell them
        // apart from "Wallet".
        Preferences.setDefaultAccountId(ctx, other);
        Preferences.setDefaultAccountName(ctx, "Bank");
        Preferences.setDefaultCategoryId(ctx, salary);
        Preferences.setDefaultCategoryName(ctx, "Salary");

        // Creating the widget lets its provider run and register the PendingIntent for the button.
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(WidgetProviderQuickAdd.class, R.layout.widget_quick_add);
        // The system sends the widget button's PendingIntent, the one the provider registered.
        PendingIntent.getActivity(ctx, 0, new Intent(ctx, AddRevenueFromWidget.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE)
                .send();
        // The widget's target is an intermediate screen; it is built from the intent sent and then
        // starts AddPayment.
        Intent trampoline = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AddRevenueFromWidget fromWidget = Robolectric.buildActivity(AddRevenueFromWidget.class, trampoline).setup().get();

        AddPayment add = open(TestApp.started(fromWidget, AddPayment.class));
        assertEquals("Bank", text(add, R.id.account_name));
        assertEquals("Salary", text(add, R.id.category_name));
        add.findViewById(R.id.contact_name).performClick();
        // The ContactsList start is answered with request code 1895 and the contact's name and id;
        // the id is sent as a string.
        shadowOf(add).receiveResult(TestApp.started(add, ContactsList.class), 1895, new Intent().putExtra("cont_name", "Boss").putExtra("cont_id", "" + boss));
        ((EditText) add.findViewById(R.id.amount)).setText("500");
        add.findViewById(R.id.save).performClick();

        Cursor c = payments();
        // The saved row must be a credit, and it must carry the default account, the default
        // category and the picked contact.
        assertEquals(Utils.CREDIT, num(c, Payment.TYPE), 0);
        assertEquals(other, num(c, Payment.ACCOUNT_ID), 0);
        assertEquals(salary, num(c, Payment.CATERGORY_ID), 0);
        assertEquals(boss, num(c, Payment.CONTACT_ID), 0);
    }

    @Test
    public void saveIsRefusedWithoutAccountContactOrValidAmount() {
        AddPayment add = open(addIntent(Utils.DEBIT));
        // Each case is a contact, an amount and the name of the string resource whose toast is
        // expected. For example, "Shop" with "0" must show LEnterValidAmount, and "abc" is refused
        // the same way.
        String[][] cases = { { "", "5", "enter_name" }, { "Shop", "", "enter_amount" }, { "Shop", "0", "LEnterValidAmount" },
                { "Shop", "abc", "LEnterValidAmount" } };
        for (String[] k : cases) {
            fill(add, k[0], k[1]);
            add.findViewById(R.id.save).performClick();
            // Each expected message is looked up by its resource name, so the table can hold names
            // instead of ids.
            int id = add.getResources().getIdentifier(k[2], "string", add.getPackageName());
            assertEquals(add.getString(id), ShadowToast.getTextOfLatestToast());
        }
        // None of the four refusals closes the screen or stores a row.
        assertFalse(add.isFinishing());
        assertEquals(0, payments().getCount());

        // Removing the only account leaves nothing to preselect, so even a well-filled income save
        // is refused with select_account.
        TestApp.context().getContentResolver().delete(ContentUris.withAppendedId(Account.CONTENT_URI, accountId), null, null);
        add = open(addIntent(Utils.CREDIT));
        fill(add, "Shop", "5");
        add.findViewById(R.id.save).performClick();
        assertEquals(add.getString(R.string.select_account), ShadowToast.getTextOfLatestToast());
        assertEquals(0, payments().getCount());
    }

    @Test
    public void anExpensePastABudgetPostsTheAlertButAnIncomeDoesNot() {
        // The budget covers the account, runs monthly for 100 and has notify switched on.
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.BUDGET_TYPE_ACCOUNT, Budget.TYPE_ID, accountId, Budget.AMOUNT, "100",
                Budget.DURATION, Utils.BUDGET_DURATION_MONTHLY, Budget.NOTIFY, Utils.BUDGET_NOTIFY_TRUE);
        NotificationManager nm = (NotificationManager) TestApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each entry is a type, an amount and the expected count of notifications after saving.
        // The debits of 60 and 50 total 110, which passes 100 only on the third save; the 500
        // credit in between adds no alert.
        Object[][] saves = { { Utils.DEBIT, "60", 0 }, { Utils.CREDIT, "500", 0 }, { Utils.DEBIT, "50", 1 } };
        AddPayment add = null;
        for (Object[] k : saves) {
            // Each save uses a fresh screen, and add keeps the last one so its strings can be read
            // afterwards.
            add = open(addIntent((Integer) k[0]));
            fill(add, "Shop", (String) k[1]);
            add.findViewById(R.id.save).performClick();
            assertEquals(k[2], shadowOf(nm).getAllNotifications().size());
        }
        String text = shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString();
        assertTrue(text, text.startsWith(add.getString(R.string.exceeded_budget)) && text.contains("Wallet"));
    }

    @Test
    public void editingLoadsTheRowAndUpdatesItInPlace() {
        long shop = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Shop");
        // DateSerializer counts months from zero, so month 2 here is displayed as month 3 below.
        long when = new DateSerializer(2024, 2, 5, 14, 30).getSerializedDate();
        long id = TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, accountId, Payment.CONTACT_ID, 99L,
                Payment.CONTACT_NAME, "Old", Payment.AMOUNT, "20", Payment.PAYMENT_DATE, when, Payment.DESCRIPTION, "old");
        // The row's own type wins over the type passed in.
        AddPayment edit = open(addIntent(Utils.CREDIT).putExtra("_id", "" + id));
        assertEquals("Old", text(edit, R.id.contact_name));
        // The amount may be shown with a comma as the decimal mark, so a comma is turned into a
        // dot before parsing.
        assertEquals(20, Double.parseDouble(text(edit, R.id.amount).replace(',', '.')), 0.001);
        assertEquals(Preferences.getFormattedDate(edit, 2024, 3, 5), text(edit, R.id.date));
        // The insert stamped today's date, month one-based.
        assertTrue(text(edit, R.id.last_modified).contains(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));

        // A typed name matching a stored contact, in any case, takes that contact and its spelling.
        fill(edit, "shop", "25");
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        Cursor c = payments();
        // The same _id comes back, so the save changed the existing row instead of adding one.
        assertEquals(id, num(c, "_id"), 0);
        assertEquals(Utils.DEBIT, num(c, Payment.TYPE), 0);
        assertEquals(25, num(c, Payment.AMOUNT), 0.001);
        // The contact id moves from 99 to the stored "Shop" contact because the typed name matched
        // it.
        assertEquals(shop, num(c, Payment.CONTACT_ID), 0);
        assertEquals("Shop", c.getString(c.getColumnIndex(Payment.CONTACT_NAME)));
        // The save keeps the payment date that the row was loaded with.
        assertEquals(when, num(c, Payment.PAYMENT_DATE), 0);
    }

    @Test
    public void editingATransferOrABillPaymentOpensItsOwnEditor() {
        // A row of type ACCOUNT_TRANSFER uses source and destination accounts instead of a single
        // account.
        long transfer = TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER, Payment.SOURCE_ACCOUNT_ID, accountId,
                Payment.DESTINATION_ACCOUNT_ID, 2L, Payment.AMOUNT, "5");
        AddPayment edit = open(addIntent(Utils.DEBIT).putExtra("_id", "" + transfer));
        // AddPayment passes a transfer on to AccountTransfer with the same row id.
        assertEquals("" + transfer, TestApp.started(edit, AccountTransfer.class).getStringExtra("_id"));

        long paid = TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, accountId, Payment.AMOUNT, "5",
                Payment.BILL_ID, 7L);
        edit = open(addIntent(Utils.DEBIT).putExtra("_id", "" + paid));
        // For a payment tied to a bill, AddBill receives the bill's id, 7, not the payment's id,
        // and AddPayment closes.
        assertEquals("7", TestApp.started(edit, AddBill.class).getStringExtra("_id"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void dateTimeAndAmountComeFromTheirPickers() {
        // Turning on the transaction-time preference makes the time field appear; the test checks
        // it is visible.
        PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit()
                .putBoolean(TestApp.context().getString(R.string.preference_trans_time), true).commit();
        AddPayment add = open(addIntent(Utils.DEBIT));
        assertEquals(View.VISIBLE, add.findViewById(R.id.time).getVisibility());
        add.findViewById(R.id.date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 11 is shown below as month 12.
        date.updateDate(2023, 11, 31);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's result is applied only after the main looper runs its queued work, so the
        // text is read after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Preferences.getFormattedDate(add, 2023, 12, 31), text(add, R.id.date));
        add.findViewById(R.id.time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(21, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Utils.buildTimeString(21, 45), text(add, R.id.time));

        add.findViewById(R.id.amount).performClick();
        // The amount comes back from Calculator under the "value" extra with request code 1889,
        // not from typing.
        shadowOf(add).receiveResult(TestApp.started(add, Calculator.class), 1889, new Intent().putExtra("value", "7.25"));
        ((EditText) add.findViewById(R.id.contact_name)).setText("Cafe");
        add.findViewById(R.id.save).performClick();

        Cursor c = payments();
        assertEquals(7.25, num(c, Payment.AMOUNT), 0.001);
        // The stored date joins the picked day with the picked time, 21:45.
        assertEquals(new DateSerializer(2023, 11, 31, 21, 45).getSerializedDate(), num(c, Payment.PAYMENT_DATE), 0);
    }
}
