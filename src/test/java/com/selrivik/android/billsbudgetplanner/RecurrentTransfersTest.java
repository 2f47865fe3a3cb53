/*
 * Robolectric tests for recurrent transfers between accounts: through the UI (add, list, edit,
 * delete), the upgrade gate on the add screen, posting when the app starts, and end-date
 * validation. The helpers insert recurrences straight into the provider, read back a recurrence's
 * next date, and count live rows of type 3 whose ref_no names a recurrence. Those counts, the next
 * dates and the destination account's balance are what the tests check.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.AccountsTest.account;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.confirm;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.contextItem;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.count;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.list;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.pick;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AddRecurrentTransfers;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.Recursive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecurrentTransfersTest {
    /**
     * One day in milliseconds; DAY / 12 (two hours) is the tolerance used when comparing next
     * dates.
     */
    static final long DAY = 86400000L;

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Midnight at an offset in days from today, for example -14 or 400; the offset is added to the
     * day number.
     */
    static long dayStart(int daysFromToday) {
        DateSerializer t = new DateSerializer();
        return new DateSerializer(t.getYear(), t.getMonth(), t.getDay() + daysFromToday, 0, 0).getSerializedDate();
    }

    /**
     * Inserts a transfer recurrence between two accounts, with its next date equal to its start,
     * so posting begins at the start.
     */
    static long recurrent(long from, long to, String amount, int repeat, long start, long end) {
        return TestApp.insert(Recursive.CONTENT_URI, Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID, from,
                Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID, to, Recursive.AMOUNT, amount,
                Recursive.RECURSIVE_TYPE, repeat, Recursive.PAYMENT_DATE, start, Recursive.RECURSIVE_END_DATE, end,
                Recursive.NEXT_PAYMENT_DATE, start,
                Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER);
    }

    /**
     * Reads the stored next date of one recurrence; the row is expected to exist.
     */
    static long nextDate(long id) {
        try (Cursor c = TestApp.context().getContentResolver().query(Recursive.CONTENT_URI,
                new String[] { Recursive.NEXT_PAYMENT_DATE }, "_id = ?", new String[] { "" + id }, null)) {
            // The result of moveToFirst is not checked, so a missing id fails in getLong rather
            // than returning a value.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Live rows of type 3 linked to the recurrence. Deleted rows are left out through the
     * is_deleted IS NULL test.
     */
    static int posted(long recurrentId) {
        return count(Payment.CONTENT_URI, "type = 3 AND is_deleted IS NULL AND ref_no = '" + recurrentId + "'");
    }

    @Test
    public void addListEditAndDeleteARecurrentTransfer() {
        // The add screen closes unless the app is upgraded (see
        // theAddScreenClosesWhenNotUpgraded), so the flag is set first.
        Preferences.setIsUpgraded(TestApp.context(), true);
        account("Bank", "100");
        // Bank starts at 100 and Cash at 0, so Cash's balance later shows what was actually posted
        // to it.
        long cash = account("Cash", "0");
        ActivityController<AccountFragmentActivity> accounts = AccountsTest.openAccounts();
        accounts.get().findViewById(R.id.recurrent).performClick();
        RecurrentTransfersList rl = Robolectric.buildActivity(RecurrentTransfersList.class,
                TestApp.started(accounts.get(), RecurrentTransfersList.class)).setup().get();
        ListView lv = list(rl);

        rl.findViewById(R.id.add_to_list).performClick();
        AddRecurrentTransfers add = Robolectric.buildActivity(AddRecurrentTransfers.class,
                TestApp.started(rl, AddRecurrentTransfers.class)).setup().get();
        pick(add, R.id.from_account, "Bank");
        pick(add, R.id.to_account, "Cash");
        ((EditText) add.findViewById(R.id.amount)).setText("40");
        AccountsTest.balanceWidgetUpdated();
        add.findViewById(R.id.transfer).performClick();
        assertTrue(add.isFinishing());
        assertTrue(AccountsTest.balanceWidgetUpdated());

        // Monthly from today: today's occurrence is posted at once and the next date moves on.
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 1 && "1".equals(text(rl, R.id.total_amount)));
        // A row is titled "source -> destination".
        assertEquals("Bank -> Cash", rowText(lv, 0, R.id.item_title));
        long first = lv.getAdapter().getItemId(0);
        assertEquals(1, posted(first));
        // The default repeat is monthly: today's occurrence is posted, and the next date lands
        // more than 27 days ahead.
        assertTrue(nextDate(first) > dayStart(27));

        // Opens the edit screen through the row's context menu.
        contextItem(lv, 0, R.id.context_edit);
        AddRecurrentTransfers edit = Robolectric.buildActivity(AddRecurrentTransfers.class,
                TestApp.started(rl, AddRecurrentTransfers.class)).setup().get();
        assertEquals("Bank", text(edit, R.id.from_account));
        assertEquals("Cash", text(edit, R.id.to_account));
        assertEquals("40", text(edit, R.id.amount));
        Spinner repeat = edit.findViewById(R.id.repeat_type);
        assertEquals(9, repeat.getSelectedItemPosition());
        ((EditText) edit.findViewById(R.id.amount)).setText("45");
        repeat.setSelection(1);
        edit.findViewById(R.id.transfer).performClick();
        assertTrue(edit.isFinishing());

        // The edit replaces the row: the old one and what it posted are flagged deleted.
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 1 && lv.getAdapter().getItemId(0) != first);
        // The edited transfer comes back as a new row id; the wait above loops until the old id is
        // gone.
        long second = lv.getAdapter().getItemId(0);
        // The old recurrence's posted transfer is no longer live; the new one has posted today's
        // 45.
        assertEquals(0, posted(first));
        assertEquals(1, posted(second));
        assertEquals(dayStart(7), nextDate(second), DAY / 12);
        // Cash holds 45, not 85, so the 40 from the replaced recurrence no longer counts toward
        // the balance.
        assertEquals(45.0, TransfersTest.balance(cash), 0);

        contextItem(lv, 0, R.id.context_delete);
        // Confirms the delete dialog.
        confirm();
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals(0, posted(second));
        // Two recurrences are flagged deleted: the one replaced by the edit and the one just
        // deleted.
        assertEquals(2, count(Recursive.CONTENT_URI, "is_deleted = 1"));
    }

    @Test
    public void theAddScreenClosesWhenNotUpgraded() {
        // The upgrade flag is not set in this test, so the screen finishes at once and explains
        // why in a toast.
        AddRecurrentTransfers add = Robolectric.buildActivity(AddRecurrentTransfers.class).setup().get();
        assertTrue(add.isFinishing());
        assertEquals(TestApp.context().getString(R.string.available_in_fullversion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appStartPostsEachDueOccurrenceAndMovesTheNextDateOn() {
        long a = account("A", "0");
        long b = account("B", "0");
        // Weekly from 14 days ago: due at -14, -7 and today, so 3 transfers, and the next date
        // becomes 7 days ahead.
        long weekly = recurrent(a, b, "5", Utils.REPEAT_WEEKLY, dayStart(-14), dayStart(400));
        // Ends at -10: only -14 is posted. The next date stays at -7, the first date past the end.
        long ended = recurrent(a, b, "7", Utils.REPEAT_WEEKLY, dayStart(-14), dayStart(-10));
        // Non-repeating from yesterday: posted once, then the next date becomes NO_NEXT_PAYMENT.
        long once = recurrent(a, b, "9", Utils.REPEAT_NO, dayStart(-1), dayStart(-1));
        // Starts tomorrow, so nothing is due yet.
        long later = recurrent(a, b, "11", Utils.REPEAT_WEEKLY, dayStart(1), dayStart(400));
        long deleted = recurrent(a, b, "13", Utils.REPEAT_WEEKLY, dayStart(-1), dayStart(400));
        // Deleted through the provider before the app starts, so it must post nothing.
        TestApp.context().getContentResolver().delete(
                android.content.ContentUris.withAppendedId(Recursive.CONTENT_URI, deleted), null, null);

        // The first run is marked done only after the inserts, just before the single start that
        // posts.
        TestApp.firstRunDone();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(3, posted(weekly));
        assertEquals(dayStart(7), nextDate(weekly), DAY / 12);
        assertEquals(1, posted(ended));
        assertEquals(dayStart(-7), nextDate(ended), DAY / 12);
        assertEquals(1, posted(once));
        assertEquals(Utils.NO_NEXT_PAYMENT, nextDate(once));
        assertEquals(0, posted(later));
        assertEquals(0, count(Payment.CONTENT_URI, "ref_no = '" + deleted + "'"));
        // B receives 3 × 5 + 7 + 9 = 31: the weekly, ended and one-time transfers.
        assertEquals(3 * 5 + 7 + 9.0, TransfersTest.balance(b), 0);

        // A second start owes nothing more.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Five rows remain in total (3 + 1 + 1), so the second start posts nothing again.
        assertEquals(5, count(Payment.CONTENT_URI, null));
    }

    @Test
    public void saveChecksTheEndDateOnlyForRepeatingTransfers() {
        // Upgraded and past the first run, so the add screen stays open and can save.
        Preferences.setIsUpgraded(TestApp.context(), true);
        TestApp.firstRunDone();
        account("Bank", "100");
        account("Cash", "0");
        AddRecurrentTransfers add = Robolectric.buildActivity(AddRecurrentTransfers.class).setup().get();
        pick(add, R.id.from_account, "Bank");
        pick(add, R.id.to_account, "Cash");
        ((EditText) add.findViewById(R.id.amount)).setText("8");
        // Opens the end-date picker and sets it to yesterday while the start stays at its default.
        add.findViewById(R.id.end_date).performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DateSerializer yesterday = new DateSerializer(dayStart(-1));
        end.updateDate(yesterday.getYear(), yesterday.getMonth(), yesterday.getDay());
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close so the picked date is applied before saving.
        TestApp.waitFor(() -> !end.isShowing());

        add.findViewById(R.id.transfer).performClick();
        assertFalse(add.isFinishing());
        // The repeat is still the default, so the end before the start is refused with the
        // wrong-range message and the screen stays open.
        assertEquals(TestApp.context().getString(R.string.filter_custom_interval_wrong_range), ShadowToast.getTextOfLatestToast());

        // Without repeat the end date does not matter, and a single transfer is saved.
        ((Spinner) add.findViewById(R.id.repeat_type)).setSelection(0);
        // With repeat set to position 0, the same end date is accepted.
        add.findViewById(R.id.transfer).performClick();
        assertTrue(add.isFinishing());
        // No recurrence row is written; exactly one type 3 row of 8 is saved.
        assertEquals(0, count(Recursive.CONTENT_URI, null));
        assertEquals(1, count(Payment.CONTENT_URI, "type = 3 AND amount = '8'"));
    }
}
