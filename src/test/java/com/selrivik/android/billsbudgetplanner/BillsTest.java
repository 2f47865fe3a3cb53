/*
 * Robolectric tests of bills: adding one through the full path from the home screen, editing,
 * deleting and marking paid from BillsList, the checks AddBill makes before saving, and how a
 * bill's status keeps its linked payment in step. Static helpers drive the UI as a user would
 * (contextMenu taps a row and picks from the menu dialog it opens, pickDate answers a date picker)
 * and read the provider directly (rows, count, value). Setting a bill paid writes a payment row
 * whose bill_id is the bill's id, and setting it back to unpaid removes that row, so each test
 * checks both tables.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.*;

import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.db.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillsTest {
    /**
     * Rows not soft-deleted: is_deleted is null or anything but 1; counting with it shows what the
     * app still treats as present.
     */
    static final String LIVE = "(is_deleted IS NULL OR is_deleted != 1)";
    /**
     * Id of the "Bank" account, the only account unless a test adds another.
     */
    long account;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        account = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
    }

    /** Taps the list row, as the user does, and picks the item from the context menu it opens, if it is there. */
    static boolean contextMenu(ListView list, int position, int itemId) {
        // Idling first lets the list lay out its rows, so getChildAt finds the row at position.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        // The row click opens its menu as an AlertDialog whose list items are MenuItems, matched
        // here by id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView menu = dialog.getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // When the item is absent, the dialog is dismissed and false is returned, so a test can
        // show that an option is not offered.
        dialog.dismiss();
        return false;
    }

    /** Sets a date through the date picker the view opens. */
    static void pickDate(Activity activity, int viewId, int year, int month, int day) {
        activity.findViewById(viewId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month goes straight to DatePickerDialog.updateDate, where months count from 0;
        // idling afterwards lets the form handle the new date.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Cursor rows(Uri uri, String where) {
        // Returns all columns, ordered by _id; the caller closes the cursor.
        return TestApp.context().getContentResolver().query(uri, null, where, null, "_id");
    }

    static int count(Uri uri, String where) {
        try (Cursor c = rows(uri, where)) {
            return c.getCount();
        }
    }

    static String value(Uri uri, String where, String column) {
        try (Cursor c = rows(uri, where)) {
            // Fails when no row matches; otherwise returns the column of the first row as a
            // string, whatever its stored type.
            assertTrue("no row where " + where, c.moveToFirst());
            return c.getString(c.getColumnIndex(column));
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static long today(int hour) {
        // Today at the given hour and minute 0, serialized the way bills store their dates.
        DateSerializer now = new DateSerializer();
        return new DateSerializer(now.getYear(), now.getMonth(), now.getDay(), hour, 0).getSerializedDate();
    }

    long bill(String name, String amount, int type, int status, long date) {
        // Every bill inserted here gets REMIND_BEFORE code 2.
        return TestApp.insert(Bill.CONTENT_URI, Bill.ACCOUNT_ID, account, Bill.CONTACT_NAME, name, Bill.AMOUNT, amount,
                Bill.TYPE, type, Bill.STATUS, status, Bill.PAYMENT_DATE, date, Bill.REMIND_BEFORE, 2);
    }

    @Test
    public void addBillFromHome() {
        // The category row lets the category pick below be answered with a real id.
        long category = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Utilities");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class, TestApp.started(main, HomeSingleLayout.class)).setup().get();
        home.findViewById(R.id.menu_bill).performClick();
        BillsList list = Robolectric.buildActivity(BillsList.class, TestApp.started(home, BillsList.class)).setup().get();
        list.findViewById(R.id.add_to_list).performClick();
        AddBill add = Robolectric.buildActivity(AddBill.class, TestApp.started(list, AddBill.class)).setup().get();
        // With a single account, the form starts with that account filled in.
        assertEquals("Bank", text(add, R.id.account_name));

        add.findViewById(R.id.category_name).performClick();
        // The category list is answered with result code Utils.CATEGORY_RESPONSE and the name and
        // id as strings.
        shadowOf(add).receiveResult(TestApp.started(add, CategoryList.class), Utils.CATEGORY_RESPONSE,
                new Intent().putExtra("cat_name", "Utilities").putExtra("cat_id", "" + category));
        // attachment: gallery pick, then the crop answers with the picture
        shadowOf(add).clickMenuItem(R.id.action_overdue);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));

        ((EditText) add.findViewById(R.id.contact_name)).setText("Power Co");
        ((EditText) add.findViewById(R.id.amount)).setText("42.5");
        ((Spinner) add.findViewById(R.id.type)).setSelection(1);
        ((Spinner) add.findViewById(R.id.remind_before)).setSelection(2);
        ((CheckBox) add.findViewById(R.id.auto_pay)).setChecked(true);
        // The current date is read once, so the picked date and the expected due date use the same
        // year.
        DateSerializer now = new DateSerializer();
        // The picker gets month 4, and the expected due date below is built from the same 4, so
        // the test expects DateSerializer to number months the way the picker does.
        pickDate(add, R.id.date, now.getYear() + 1, 4, 5);
        add.findViewById(R.id.save).performClick();

        assertTrue(add.isFinishing());
        // due is midnight of the picked day.
        long due = new DateSerializer(now.getYear() + 1, 4, 5, 0, 0).getSerializedDate();
        try (Cursor c = rows(Bill.CONTENT_URI, null)) {
            // There is one bill row, and its contact id must match the contact row that saving
            // created for the typed name.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(account, c.getLong(c.getColumnIndex(Bill.ACCOUNT_ID)));
            assertEquals(category, c.getLong(c.getColumnIndex(Bill.CATERGORY_ID)));
            assertEquals(value(Contact.CONTENT_URI, null, "_id"), c.getString(c.getColumnIndex(Bill.CONTACT_ID)));
            assertEquals("42.5", c.getString(c.getColumnIndex(Bill.AMOUNT)));
            // Position 1 of the type spinner is saved as DEBIT.
            assertEquals(Utils.DEBIT, c.getInt(c.getColumnIndex(Bill.TYPE)));
            assertEquals(Utils.TASK_STATE_UNPAID, c.getInt(c.getColumnIndex(Bill.STATUS)));
            assertEquals(due, c.getLong(c.getColumnIndex(Bill.PAYMENT_DATE)));
            // Position 2 of remind_before saves REMINDER_BEFORE_ONE_DAY, and the reminder date is
            // one day, 86,400,000 ms, before due.
            assertEquals(Utils.REMINDER_BEFORE_ONE_DAY, c.getInt(c.getColumnIndex(Bill.REMIND_BEFORE)));
            assertEquals(due - 86400000L, c.getLong(c.getColumnIndex(Bill.REMINDER_DATE)));
            // A code that the form does not offer moves the reminder as its name says.
            assertEquals(due - 3 * 86400000L, Utils.calculateReminderDate(Utils.REMINDER_BEFORE_THREE_DAYS, due));
            assertEquals(Utils.AUTO_PAY_YES, c.getInt(c.getColumnIndex(Bill.IS_AUTO_PAY)));
            assertTrue(c.getBlob(c.getColumnIndex(Bill.BILL_IMAGE)).length > 0);
        }
        // A new unpaid bill writes no payment.
        assertEquals(0, count(Payment.CONTENT_URI, null));
    }

    @Test
    public void editAndDeleteBillFromList() {
        long id = bill("Water", "30", Utils.DEBIT, Utils.TASK_STATE_UNPAID, today(0));
        BillsList list = Robolectric.buildActivity(BillsList.class).setup().get();
        ListView rows = list.findViewById(R.id.event_list);
        // The list loads asynchronously, so the wait ends once the bill's row is there.
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertTrue(contextMenu(rows, 0, R.id.context_edit));
        AddBill edit = Robolectric.buildActivity(AddBill.class, TestApp.started(list, AddBill.class)).setup().get();
        assertEquals("Water", text(edit, R.id.contact_name));
        assertEquals("30", text(edit, R.id.amount));
        ((EditText) edit.findViewById(R.id.amount)).setText("35");
        ((Spinner) edit.findViewById(R.id.status)).setSelection(0);
        // Status position 0 is saved as status "1", the same value that marking paid writes, and
        // the save also adds a payment for the bill with the new amount.
        edit.findViewById(R.id.save).performClick();

        assertTrue(edit.isFinishing());
        assertEquals("35", value(Bill.CONTENT_URI, "_id = " + id, Bill.AMOUNT));
        assertEquals("1", value(Bill.CONTENT_URI, "_id = " + id, Bill.STATUS));
        assertEquals("35", value(Payment.CONTENT_URI, "bill_id = " + id, Payment.AMOUNT));

        // A fresh BillsList is built, so the delete starts from rows loaded after the edit.
        list = Robolectric.buildActivity(BillsList.class).setup().get();
        ListView reloaded = list.findViewById(R.id.event_list);
        TestApp.waitFor(() -> reloaded.getAdapter().getCount() == 1);
        assertTrue(contextMenu(reloaded, 0, R.id.context_delete));
        TestApp.waitFor(() -> reloaded.getAdapter().getCount() == 0);
        // Deleting the bill also removes its payment from the live rows.
        assertEquals(0, count(Bill.CONTENT_URI, LIVE));
        assertEquals(0, count(Payment.CONTENT_URI, LIVE));
    }

    @Test
    public void markPaidFromListWritesPaymentAndLeavesUnpaidFigures() {
        long power = bill("Power", "40", Utils.DEBIT, Utils.TASK_STATE_UNPAID, today(0));
        bill("Salary", "100", Utils.CREDIT, Utils.TASK_STATE_PAID, today(0));
        BillsList list = Robolectric.buildActivity(BillsList.class).setup().get();
        ListView rows = list.findViewById(R.id.event_list);
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 2);
        // total_amount counts bills, not money; the payable and receivable totals split by type
        // and status, giving the unpaid debit 40 and the paid credit 100.
        assertEquals("2", text(list, R.id.total_amount));
        assertEquals("Unpaid: $ 40", text(list, R.id.unpaid_payable));
        assertEquals("Paid: $ 100", text(list, R.id.paid_receivables));
        // The adapter's order is not assumed; the row whose item id is the Power bill's id is the
        // one used.
        int powerRow = rows.getAdapter().getItemId(0) == power ? 0 : 1;
        // The paid Salary row's menu has no mark-paid item, so contextMenu returns false.
        assertFalse("a paid bill offers no mark paid", contextMenu(rows, 1 - powerRow, R.id.context_mark_paid));

        assertTrue(contextMenu(rows, powerRow, R.id.context_mark_paid));
        // Marking paid moves 40 from unpaid to paid once the list refreshes.
        TestApp.waitFor(() -> text(list, R.id.paid_payable).equals("Paid: $ 40"));
        assertEquals("Unpaid: $ 0", text(list, R.id.unpaid_payable));
        assertEquals("1", value(Bill.CONTENT_URI, "_id = " + power, Bill.STATUS));
        try (Cursor c = rows(Payment.CONTENT_URI, "bill_id = " + power)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(40.0, c.getDouble(c.getColumnIndex(Payment.AMOUNT)), 0);
            assertEquals(Utils.DEBIT, c.getInt(c.getColumnIndex(Payment.TYPE)));
            assertEquals(Utils.PAYMENT_STATUS_CLEARED, c.getInt(c.getColumnIndex(Payment.STATUS)));
            // The payment is a cleared debit of 40 dated with the bill's own date.
            assertEquals(today(0), c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE)));
        }
    }

    @Test
    public void saveRefusesNoAccountBlankNameAndBadAmounts() {
        // Deleting the only account leaves the form nothing to select, so save stops at the
        // account check.
        TestApp.context().getContentResolver().delete(Uri.withAppendedPath(Account.CONTENT_URI, "" + account), null, null);
        AddBill add = Robolectric.buildActivity(AddBill.class).setup().get();
        ((EditText) add.findViewById(R.id.contact_name)).setText("Rent");
        ((EditText) add.findViewById(R.id.amount)).setText("5");
        add.findViewById(R.id.save).performClick();
        assertEquals("Select an account", ShadowToast.getTextOfLatestToast());

        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        add = Robolectric.buildActivity(AddBill.class).setup().get();
        // Each row holds a name, an amount and the expected toast: a blank name, an amount of 0,
        // text that is not a number, and a blank amount.
        String[][] cases = {{" ", "5", "Enter a name"}, {"Rent", "0", "Enter a valid amount"},
                {"Rent", "abc", "Enter a valid amount"}, {"Rent", " ", "Enter an amount"}};
        // The same form is used for every case; each refused save leaves it open, and no case
        // writes a bill row.
        for (String[] c : cases) {
            ((EditText) add.findViewById(R.id.contact_name)).setText(c[0]);
            ((EditText) add.findViewById(R.id.amount)).setText(c[1]);
            add.findViewById(R.id.save).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(add.isFinishing());
        assertEquals(0, count(Bill.CONTENT_URI, null));
    }

    @Test
    public void editingAPaidBillBackToUnpaidDropsItsPayment() {
        long id = bill("Phone", "25", Utils.DEBIT, Utils.TASK_STATE_PAID, today(0));
        TestApp.insert(Payment.CONTENT_URI, Payment.BILL_ID, id, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, account,
                Payment.AMOUNT, "25", Payment.PAYMENT_DATE, today(0));
        // The form opens in edit mode for the bill whose id is passed as a string in "_id".
        AddBill edit = Robolectric.buildActivity(AddBill.class, new Intent().putExtra("_id", "" + id)).setup().get();
        // A paid bill shows at status position 0; choosing position 1 saves status 2.
        assertEquals(0, ((Spinner) edit.findViewById(R.id.status)).getSelectedItemPosition());
        ((Spinner) edit.findViewById(R.id.status)).setSelection(1);
        edit.findViewById(R.id.save).performClick();

        // Setting the bill back to unpaid removes its payment from the live rows while the bill
        // itself stays, now with status 2.
        assertEquals(0, count(Payment.CONTENT_URI, LIVE));
        assertEquals(1, count(Bill.CONTENT_URI, LIVE + " AND contact_name = 'Phone' AND status = 2"));
    }
}
