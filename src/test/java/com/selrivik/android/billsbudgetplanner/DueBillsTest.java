/*
 * Tests due bills under Robolectric: the overdue list opened from the bills toolbar with its
 * mark-paid action, and the automatic payment of due auto-pay bills when MainActivity starts.
 * bill() inserts a debit bill of 12 on the one account made in setUp, with the status, due date
 * and one extra column chosen by the test. Dates come from BillsTest.today(hour) with DAY added or
 * taken away, and results are checked with BillsTest.value and count queries on the content
 * provider.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.BillsTest.count;
import static com.selrivik.android.billsbudgetplanner.BillsTest.today;
import static com.selrivik.android.billsbudgetplanner.BillsTest.value;
import static org.junit.Assert.*;

import android.widget.*;

import com.selrivik.android.billsbudgetplanner.db.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DueBillsTest {
    /**
     * Milliseconds in one day, used to move a due date to yesterday or tomorrow.
     */
    static final long DAY = 86400000L;
    long account;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        // Every bill and payment in these tests is on this one account.
        account = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
    }

    /**
     * The column and value pair lets a test set either the deletion flag or the auto-pay flag
     * through the same helper.
     */
    long bill(String name, int status, long date, String column, int value) {
        return TestApp.insert(Bill.CONTENT_URI, Bill.ACCOUNT_ID, account, Bill.CONTACT_NAME, name, Bill.AMOUNT, "12",
                Bill.TYPE, Utils.DEBIT, Bill.STATUS, status, Bill.PAYMENT_DATE, date, column, value);
    }

    @Test
    public void overdueListsUnpaidBillsPastDueAndMarksThemPaid() {
        // Only this bill is listed: the next is due today rather than past due, then one is paid
        // and one is flagged deleted.
        long late = bill("Late", Utils.TASK_STATE_UNPAID, today(0) - DAY, "is_deleted", 0);
        bill("Due today", Utils.TASK_STATE_UNPAID, today(0), "is_deleted", 0);
        bill("Paid", Utils.TASK_STATE_PAID, today(0) - DAY, "is_deleted", 0);
        bill("Deleted", Utils.TASK_STATE_UNPAID, today(0) - DAY, "is_deleted", Utils.IS_DELETED);
        BillsList bills = Robolectric.buildActivity(BillsList.class).setup().get();
        ((androidx.appcompat.widget.Toolbar) bills.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_overdue, 0);
        OverdueBills overdue = Robolectric.buildActivity(OverdueBills.class, TestApp.started(bills, OverdueBills.class)).setup().get();
        ListView list = overdue.findViewById(android.R.id.list);
        // The list fills after the screen opens, so waitFor polls until one row is shown.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(late, list.getAdapter().getItemId(0));
        assertEquals("1", ((TextView) overdue.findViewById(R.id.total_amount)).getText().toString());

        // Marks the listed bill paid through its context menu, after which it leaves the list.
        assertTrue(BillsTest.contextMenu(list, 0, R.id.context_mark_paid));
        TestApp.waitFor(() -> list.getAdapter().getCount() == 0);
        // Marking paid sets the status to 1 and writes one payment whose amount reads "12.0" for
        // the bill's "12".
        assertEquals("1", value(Bill.CONTENT_URI, "_id = " + late, Bill.STATUS));
        assertEquals("12.0", value(Payment.CONTENT_URI, "bill_id = " + late, Payment.AMOUNT));
        assertEquals(1, count(Payment.CONTENT_URI, null));
    }

    @Test
    public void startPaysDueAutoPayBillsOnlyOnce() {
        // Yesterday and tonight (today at 23:00) are due; tomorrow is not due yet, and Manual is
        // due but not auto-pay.
        long yesterday = bill("Yesterday", Utils.TASK_STATE_UNPAID, today(0) - DAY, Bill.IS_AUTO_PAY, Utils.AUTO_PAY_YES);
        long tonight = bill("Tonight", Utils.TASK_STATE_UNPAID, today(23), Bill.IS_AUTO_PAY, Utils.AUTO_PAY_YES);
        long tomorrow = bill("Tomorrow", Utils.TASK_STATE_UNPAID, today(0) + DAY, Bill.IS_AUTO_PAY, Utils.AUTO_PAY_YES);
        long manual = bill("Manual", Utils.TASK_STATE_UNPAID, today(0) - DAY, Bill.IS_AUTO_PAY, Utils.AUTO_PAY_NO);
        // an earlier payment row of the bill is overwritten, not doubled
        TestApp.insert(Payment.CONTENT_URI, Payment.BILL_ID, yesterday, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, account,
                Payment.AMOUNT, "1", Payment.STATUS, Utils.PAYMENT_STATUS_UNCLEARED);

        // Starting MainActivity twice checks that the second start pays nothing again.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("1", value(Bill.CONTENT_URI, "_id = " + yesterday, Bill.STATUS));
        assertEquals("1", value(Bill.CONTENT_URI, "_id = " + tonight, Bill.STATUS));
        // The bills that were not paid keep status 2.
        assertEquals("2", value(Bill.CONTENT_URI, "_id = " + tomorrow, Bill.STATUS));
        assertEquals("2", value(Bill.CONTENT_URI, "_id = " + manual, Bill.STATUS));
        // Two payments: the row already linked to Yesterday was reused rather than joined by a
        // second one, plus Tonight's new row.
        assertEquals(2, count(Payment.CONTENT_URI, null));
        assertEquals("12.0", value(Payment.CONTENT_URI, "bill_id = " + yesterday, Payment.AMOUNT));
        // The reused row now has the bill's amount of 12 and the cleared status instead of 1 and
        // uncleared.
        assertEquals("" + Utils.PAYMENT_STATUS_CLEARED, value(Payment.CONTENT_URI, "bill_id = " + yesterday, Payment.STATUS));
        // Each payment takes the bill's due date, not the time the app was started.
        assertEquals("" + (today(0) - DAY), value(Payment.CONTENT_URI, "bill_id = " + yesterday, Payment.PAYMENT_DATE));
        assertEquals("" + today(23), value(Payment.CONTENT_URI, "bill_id = " + tonight, Payment.PAYMENT_DATE));
    }
}
