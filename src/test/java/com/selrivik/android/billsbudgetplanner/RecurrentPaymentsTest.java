/*
 * Robolectric tests for recurrent payments: adding one through the expenses screens, posting the
 * occurrences that are already due, editing, deleting, and the no-repeat case. Recurrences are
 * either entered through the UI or inserted straight into the provider with recurrence(), linked
 * to the account created in setUp. Posting is triggered by saving on the add screen or by starting
 * MainActivity. The checks then read the payment rows, which point back to their recurrence
 * through RECURSIVE_PAYMENT_ID / ref_no, and the recurrence's next payment date.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.BillsTest.LIVE;
import static com.selrivik.android.billsbudgetplanner.BillsTest.count;
import static com.selrivik.android.billsbudgetplanner.BillsTest.pickDate;
import static com.selrivik.android.billsbudgetplanner.BillsTest.rows;
import static com.selrivik.android.billsbudgetplanner.BillsTest.today;
import static com.selrivik.android.billsbudgetplanner.BillsTest.value;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.*;

import com.selrivik.android.billsbudgetplanner.add.AddRecurrentPayment;
import com.selrivik.android.billsbudgetplanner.db.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecurrentPaymentsTest {
    /**
     * Id of the "Bank" account from setUp; every inserted recurrence draws from it.
     */
    long account;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        account = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
    }

    /**
     * Opens the payments list for debits; the type is passed as a string extra. The main looper is
     * idled so that work posted during setup finishes before the caller uses the screen.
     */
    static PaymentsListFragmentActivity expenses() {
        Intent i = new Intent(TestApp.context(), PaymentsListFragmentActivity.class).putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT);
        PaymentsListFragmentActivity list = Robolectric.buildActivity(PaymentsListFragmentActivity.class, i).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list;
    }

    /** Day 1 of the month that is the given number of months from this one, at 00:00. */
    static DateSerializer firstOfMonth(int months) {
        // Day 1 is set and the year and month are read back after the add, so crossing a year
        // works. From January, -2 gives 1 November of the previous year.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        return new DateSerializer(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0);
    }

    /**
     * Inserts a debit recurrence of the payment kind for 30 on the account, with its next date
     * equal to its start. The column/value pair is appended last so a caller can set one more
     * column.
     */
    long recurrence(int repeat, long start, long end, String column, int value) {
        return TestApp.insert(Recursive.CONTENT_URI, Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID, account, Recursive.AMOUNT, "30",
                Recursive.TYPE, Utils.DEBIT, Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, Utils.RECURRENT_TYPE_PAYMENT,
                Recursive.RECURSIVE_TYPE, repeat, Recursive.PAYMENT_DATE, start, Recursive.NEXT_PAYMENT_DATE, start,
                Recursive.RECURSIVE_END_DATE, end, column, value);
    }

    @Test
    public void addEditAndDeleteRecurrentPayment() {
        // Marks the app as upgraded before the recurrence screens are opened.
        Preferences.setIsUpgraded(TestApp.context(), true);
        PaymentsListFragmentActivity payments = expenses();
        payments.findViewById(R.id.recurrent).performClick();
        RecurrentPaymentsList list = Robolectric.buildActivity(RecurrentPaymentsList.class, TestApp.started(payments, RecurrentPaymentsList.class)).setup().get();
        list.findViewById(R.id.add_to_list).performClick();
        AddRecurrentPayment add = Robolectric.buildActivity(AddRecurrentPayment.class, TestApp.started(list, AddRecurrentPayment.class)).setup().get();
        ((EditText) add.findViewById(R.id.contact_name)).setText("Gym");
        ((EditText) add.findViewById(R.id.amount)).setText("30");
        ((Spinner) add.findViewById(R.id.type)).setSelection(1);
        // Start is the first of the month two months back, so two past months and the current one
        // are already due when the payment is saved.
        DateSerializer start = firstOfMonth(-2);
        pickDate(add, R.id.date, start.getYear(), start.getMonth(), 1);
        // End is 1 January two years ahead, so no posted occurrence reaches it.
        pickDate(add, R.id.end_date, start.getYear() + 2, 0, 1);
        add.findViewById(R.id.save).performClick();

        // the two missed months and this one are posted at once
        assertTrue(add.isFinishing());
        String rec = value(Recursive.CONTENT_URI, null, "_id");
        // After posting months -2, -1 and 0, the next date moves to the first of next month.
        assertEquals("" + firstOfMonth(1).getSerializedDate(), value(Recursive.CONTENT_URI, null, Recursive.NEXT_PAYMENT_DATE));
        try (Cursor c = rows(Payment.CONTENT_URI, null)) {
            assertEquals(3, c.getCount());
            // The loop expects exactly one payment per month, in order, each linked to the
            // recurrence and copying its type and amount.
            for (int m = -2; m <= 0; m++) {
                c.moveToNext();
                assertEquals(firstOfMonth(m).getSerializedDate(), c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE)));
                assertEquals(rec, c.getString(c.getColumnIndex(Payment.RECURSIVE_PAYMENT_ID)));
                assertEquals(Utils.DEBIT, c.getInt(c.getColumnIndex(Payment.TYPE)));
                assertEquals("30", c.getString(c.getColumnIndex(Payment.AMOUNT)));
            }
        }

        ListView rows = list.findViewById(android.R.id.list);
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertTrue(BillsTest.contextMenu(rows, 0, R.id.context_edit));
        AddRecurrentPayment edit = Robolectric.buildActivity(AddRecurrentPayment.class, TestApp.started(list, AddRecurrentPayment.class)).setup().get();
        assertEquals("30", ((EditText) edit.findViewById(R.id.amount)).getText().toString());
        // Position 9 is the repeat entry that was saved, the default monthly choice.
        assertEquals(9, ((Spinner) edit.findViewById(R.id.repeat_type)).getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.amount)).setText("35");
        edit.findViewById(R.id.save).performClick();
        // The edit rewrites the three posted payments to 35. The live total stays at three, so no
        // duplicates are posted.
        assertEquals(3, count(Payment.CONTENT_URI, LIVE + " AND amount = '35'"));
        assertEquals(3, count(Payment.CONTENT_URI, LIVE));

        TestApp.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertTrue(BillsTest.contextMenu(rows, 0, R.id.context_delete));
        // Delete asks for confirmation; the test presses the dialog's yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 0);
        // Once confirmed, neither the recurrence nor any of its payments is live.
        assertEquals(0, count(Recursive.CONTENT_URI, LIVE));
        assertEquals(0, count(Payment.CONTENT_URI, LIVE));
    }

    @Test
    public void startPostsEachDueOccurrenceUntilTheEndDate() {
        // Fixed 2023 dates lie in the past, so every occurrence up to the end is due as soon as
        // the app starts.
        long jan31 = new DateSerializer(2023, 0, 31, 10, 30).getSerializedDate();
        // Monthly from 31 January 10:30, ending 15 April.
        long monthly = recurrence(Utils.REPEAT_MONTHLY, jan31, new DateSerializer(2023, 3, 15, 10, 30).getSerializedDate(), "is_deleted", 0);
        // A non-repeating recurrence starting yesterday is due once.
        long once = recurrence(Utils.REPEAT_NO, today(0) - 86400000L, today(0), "is_deleted", 0);
        // Flagged deleted, so it must post nothing.
        recurrence(Utils.REPEAT_DAILY, jan31, today(0), "is_deleted", Utils.IS_DELETED);
        recurrence(Utils.REPEAT_DAILY, jan31, today(0), Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, Utils.RECURRENT_TYPE_BILL);

        // Two starts in a row; the totals below show that the second start posts no duplicates.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();

        // the 31st falls back to 28 February and returns in March, keeping the first time of day
        long[] posted = {jan31, new DateSerializer(2023, 1, 28, 10, 30).getSerializedDate(),
                new DateSerializer(2023, 2, 31, 10, 30).getSerializedDate()};
        // Posted payments find their recurrence through ref_no, which holds the recurrence id as
        // text.
        try (Cursor c = rows(Payment.CONTENT_URI, "ref_no = '" + monthly + "'")) {
            assertEquals(posted.length, c.getCount());
            for (long p : posted) {
                c.moveToNext();
                assertEquals(p, c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE)));
            }
        }
        // After 31 March the next date is 30 April at 00:00, which is past the 15 April end, so no
        // April payment is posted.
        assertEquals("" + new DateSerializer(2023, 3, 30, 0, 0).getSerializedDate(),
                value(Recursive.CONTENT_URI, "_id = " + monthly, Recursive.NEXT_PAYMENT_DATE));
        assertEquals(1, count(Payment.CONTENT_URI, "ref_no = '" + once + "'"));
        // Once the single occurrence is posted, the next date becomes NO_NEXT_PAYMENT.
        assertEquals("" + Utils.NO_NEXT_PAYMENT, value(Recursive.CONTENT_URI, "_id = " + once, Recursive.NEXT_PAYMENT_DATE));
        // Total of 4: three from the monthly recurrence and one from the non-repeating one; the
        // deleted and bill-kind rows add none.
        assertEquals(4, count(Payment.CONTENT_URI, null));
    }

    @Test
    public void noRepeatSavesOnePlainPayment() {
        // Opened without an intent, in add mode, with repeat set to position 0 (no repeat).
        AddRecurrentPayment add = Robolectric.buildActivity(AddRecurrentPayment.class).setup().get();
        ((EditText) add.findViewById(R.id.contact_name)).setText("Fee");
        ((EditText) add.findViewById(R.id.amount)).setText("9");
        ((Spinner) add.findViewById(R.id.repeat_type)).setSelection(0);
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());
        // No recurrence row is written; the one payment has an empty ref_no because it belongs to
        // no recurrence.
        assertEquals(0, count(Recursive.CONTENT_URI, null));
        assertEquals(1, count(Payment.CONTENT_URI, "contact_name = 'Fee' AND amount = '9' AND ref_no = ''"));
    }
}
