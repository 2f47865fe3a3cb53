/*
 * Robolectric tests that drive the recurrent-bill screens the way a user would, then check the
 * rows left in the content provider. Each activity is built from the intent that the previous
 * screen started, so the tests also cover navigation from the bills list to the recurrence list to
 * the add screen. The first test adds a monthly bill, checks the bills it generates, edits it and
 * deletes it while one of its bills is paid. The second test checks that an end date before the
 * start is refused, and that "no repeat" saves one plain bill with no recurrence.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.BillsTest.LIVE;
import static com.selrivik.android.billsbudgetplanner.BillsTest.count;
import static com.selrivik.android.billsbudgetplanner.BillsTest.pickDate;
import static com.selrivik.android.billsbudgetplanner.BillsTest.rows;
import static com.selrivik.android.billsbudgetplanner.BillsTest.value;
import static org.junit.Assert.*;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.widget.*;

import com.selrivik.android.billsbudgetplanner.add.AddRecurrentBill;
import com.selrivik.android.billsbudgetplanner.db.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecurrentBillsTest {
    /**
     * Every date the tests build falls in next year, so it lies after today and the expected bills
     * do not depend on the current date.
     */
    int year = new DateSerializer().getYear() + 1;

    /**
     * Runs before each test: it marks the first run as done and adds a "Bank" account, so the add
     * screens have an account to work with.
     */
    @Before
    public void setUp() {
        TestApp.firstRunDone();
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
    }

    /**
     * Fills only the name ("Rent") and the amount; every other field keeps the screen's default.
     */
    void fill(AddRecurrentBill add, String amount) {
        ((EditText) add.findViewById(R.id.contact_name)).setText("Rent");
        ((EditText) add.findViewById(R.id.amount)).setText(amount);
    }

    /**
     * Month is zero-based, the same as the date pickers use, so date(1, 28) is 28 February at
     * 00:00 of next year.
     */
    long date(int month, int day) {
        return new DateSerializer(year, month, day, 0, 0).getSerializedDate();
    }

    @Test
    public void addEditAndDeleteRecurrentBill() {
        // A recurrence of the payment kind. The bill list must leave it out, because later waits
        // expect exactly one row, and the lookups filtered on the bill kind must skip it.
        TestApp.insert(Recursive.CONTENT_URI, Recursive.CONTACT_NAME, "Gym", Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER,
                Utils.RECURRENT_TYPE_PAYMENT, Recursive.PAYMENT_DATE, date(0, 1), Recursive.RECURSIVE_END_DATE, date(0, 1));
        BillsList bills = Robolectric.buildActivity(BillsList.class).setup().get();
        bills.findViewById(R.id.recurrent).performClick();
        RecurrentBillsList list = Robolectric.buildActivity(RecurrentBillsList.class, TestApp.started(bills, RecurrentBillsList.class)).setup().get();
        list.findViewById(R.id.add_to_list).performClick();
        AddRecurrentBill add = Robolectric.buildActivity(AddRecurrentBill.class, TestApp.started(list, AddRecurrentBill.class)).setup().get();
        fill(add, "500");
        ((Spinner) add.findViewById(R.id.type)).setSelection(1);
        ((Spinner) add.findViewById(R.id.remind_before)).setSelection(2);
        assertEquals(9, ((Spinner) add.findViewById(R.id.repeat_type)).getSelectedItemPosition());
        // Start 31 January and end 30 April; both bounds produce a bill.
        pickDate(add, R.id.date, year, 0, 31);
        pickDate(add, R.id.end_date, year, 3, 30);
        add.findViewById(R.id.save).performClick();

        assertTrue(add.isFinishing());
        // Finds the new recurrence through its bill kind, which skips the "Gym" payment
        // recurrence.
        String rec = value(Recursive.CONTENT_URI, "recursive_id = " + Utils.RECURRENT_TYPE_BILL, "_id");
        assertEquals("" + Utils.REPEAT_MONTHLY, value(Recursive.CONTENT_URI, "_id = " + rec, Recursive.RECURSIVE_TYPE));
        // monthly on the 31st: a shorter month takes its last day, the next goes back to the 31st
        int feb = new java.util.GregorianCalendar().isLeapYear(year) ? 29 : 28;
        // Worked case: 31 January, 28 or 29 February, 31 March and 30 April give four bills. The
        // end date counts as inclusive, and the loop expects the rows in date order.
        long[] due = {date(0, 31), date(1, feb), date(2, 31), date(3, 30)};
        try (Cursor c = rows(Bill.CONTENT_URI, "recursive_id = " + rec)) {
            assertEquals(due.length, c.getCount());
            for (long d : due) {
                c.moveToNext();
                assertEquals(d, c.getLong(c.getColumnIndex(Bill.PAYMENT_DATE)));
                // Reminder position 2 puts each reminder exactly one day (86,400,000 ms) before
                // its due date.
                assertEquals(d - 86400000L, c.getLong(c.getColumnIndex(Bill.REMINDER_DATE)));
                assertEquals(Utils.TASK_STATE_UNPAID, c.getInt(c.getColumnIndex(Bill.STATUS)));
                assertEquals(Utils.DEBIT, c.getInt(c.getColumnIndex(Bill.TYPE)));
                assertEquals("500", c.getString(c.getColumnIndex(Bill.AMOUNT)));
            }
        }

        ListView rows = list.findViewById(android.R.id.list);
        // The list loads asynchronously, so the test waits for its single row before opening the
        // context menu.
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertTrue(BillsTest.contextMenu(rows, 0, R.id.context_edit));
        AddRecurrentBill edit = Robolectric.buildActivity(AddRecurrentBill.class, TestApp.started(list, AddRecurrentBill.class)).setup().get();
        assertEquals("500", ((EditText) edit.findViewById(R.id.amount)).getText().toString());
        // The edit screen restores the reminder spinner from the stored recurrence, not from the
        // default.
        assertEquals(2, ((Spinner) edit.findViewById(R.id.remind_before)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.amount)).setText("550");
        edit.findViewById(R.id.save).performClick();

        // An edit does not update the recurrence in place. The old row is flagged deleted, and a
        // new live recurrence of the bill kind takes over.
        assertEquals("1", value(Recursive.CONTENT_URI, "_id = " + rec, "is_deleted"));
        String rec2 = value(Recursive.CONTENT_URI, LIVE + " AND recursive_id = " + Utils.RECURRENT_TYPE_BILL, "_id");
        // All four bills now carry 550 and the new id. The total of four live bills shows that the
        // 500 bills are no longer live.
        assertEquals(4, count(Bill.CONTENT_URI, LIVE + " AND amount = '550' AND recursive_id = " + rec2));
        assertEquals(4, count(Bill.CONTENT_URI, LIVE));

        // a bill already paid outlives the deleted recurrence; the unpaid ones go with it
        ContentValues paid = new ContentValues();
        paid.put(Bill.STATUS, Utils.TASK_STATE_PAID);
        // Marks the first live bill as paid through the provider, outside the UI.
        long first = Long.parseLong(value(Bill.CONTENT_URI, LIVE, "_id"));
        TestApp.context().getContentResolver().update(ContentUris.withAppendedId(Bill.CONTENT_URI, first), paid, null, null);
        // Waits for the list to settle after the provider change before using the context menu
        // again.
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertTrue(BillsTest.contextMenu(rows, 0, R.id.context_delete));
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 0);
        // Deleting the recurrence removes its unpaid bills. The paid bill stays live, with its
        // recurrence id reset to 0 so that it no longer points at the deleted row.
        assertEquals(1, count(Bill.CONTENT_URI, LIVE));
        assertEquals("0", value(Bill.CONTENT_URI, "_id = " + first, Bill.RECURSIVE_ID));
    }

    @Test
    public void noRepeatMakesOneBillAndAnEndBeforeTheStartIsRefused() {
        // Built without an intent, so the screen opens in add mode.
        AddRecurrentBill add = Robolectric.buildActivity(AddRecurrentBill.class).setup().get();
        fill(add, "80");
        pickDate(add, R.id.date, year, 5, 10);
        // End 9 June is one day before start 10 June, so the save is refused.
        pickDate(add, R.id.end_date, year, 5, 9);
        add.findViewById(R.id.save).performClick();
        // The refusal shows a toast, keeps the screen open and writes no bill.
        assertEquals("The end date is before the start date", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, count(Bill.CONTENT_URI, null));

        ((Spinner) add.findViewById(R.id.repeat_type)).setSelection(0);
        // Repeat is now position 0 (no repeat), so the same end date no longer blocks the save.
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());
        // With no repeat, no recurrence row is written, and the single bill carries recurrence id
        // 0 and the start date as its due date.
        assertEquals(0, count(Recursive.CONTENT_URI, null));
        assertEquals("0", value(Bill.CONTENT_URI, null, Bill.RECURSIVE_ID));
        assertEquals("" + date(5, 10), value(Bill.CONTENT_URI, null, Bill.PAYMENT_DATE));
        assertEquals(1, count(Bill.CONTENT_URI, null));
    }
}
