/*
 * Checks the monthly payment list and the bills list against rows written through the content
 * provider: which payments fall in the shown month, the month total, paging with previous and
 * next, the tap menu and the transfer setting. setUp adds one account and records the current
 * year, month and the month's last day, which the tests use to place dates on the month's edges.
 * The static helpers poll through TestApp.waitFor because the lists fill only some time after the
 * activity is set up.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.PaymentsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MonthListsTest {
    /**
     * Every payment written by pay() belongs to this account.
     */
    long accountId;
    /**
     * month is passed to Calendar.set as is, so it is zero-based, which matches the
     * December-to-January wrap below.
     */
    int year, month, lastDay;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        accountId = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet");
        DateSerializer now = new DateSerializer();
        year = now.getYear();
        month = now.getMonth();
        Calendar c = Calendar.getInstance();
        c.set(year, month, 1);
        // getActualMaximum gives the month's real length, for example 29 for February in a leap
        // year, so a payment can sit on the true last day.
        lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    long pay(int type, String amount, long date) {
        // The contact name carries the amount, for example "P10", so each row's name differs.
        return TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, accountId, Payment.CONTACT_NAME, "P" + amount,
                Payment.AMOUNT, amount, Payment.PAYMENT_DATE, date);
    }

    static long at(int y, int m, int d, int h, int min) {
        // Turns a calendar date and time into the serialized form stored in PAYMENT_DATE.
        return new DateSerializer(y, m, d, h, min).getSerializedDate();
    }

    static PaymentsListFragmentActivity openList(String type) {
        // The type travels as a string extra; in these tests "2" lists the debits and "1" the
        // credits.
        return Robolectric.buildActivity(PaymentsListFragmentActivity.class,
                new Intent().putExtra(Utils.PAYMENT_TYPE_KEY, type)).setup().get();
    }

    static ListView showing(AppCompatActivity list, int rows) {
        return showing((ListView) list.findViewById(android.R.id.list), rows);
    }

    static ListView showing(ListView lv, int rows) {
        TestApp.waitFor(() -> {
            ListAdapter a = lv.getAdapter();
            // Waits until the adapter holds exactly the expected count and, unless it is zero, the
            // list has laid out that many child views, so rows can be tapped.
            return a != null && a.getCount() == rows && (rows == 0 || lv.getChildCount() == rows);
        });
        return lv;
    }

    static void total(Activity a, String amount) {
        // Compares with the app's own currency formatting, so the check holds whatever symbol or
        // decimal style is set.
        TestApp.waitFor(() -> Preferences.getFormattedCurrency(a, amount).equals(text(a, R.id.total_amount)));
    }

    /** Taps the row of that id and picks the context menu item at that place. */
    static void pick(ListView lv, long id, int item) {
        // Only rows already laid out are searched, matched on the adapter item id that pay()
        // returned.
        TestApp.waitFor(() -> lv.getChildCount() > 0);
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getAdapter().getItemId(i) == id) {
                lv.performItemClick(lv.getChildAt(i), i, id);
                // The tap opens a menu, and item is the position clicked in it.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void aMonthListsTheWholeMonthUpToItsLastEveningAndPages() {
        pay(Utils.DEBIT, "10", at(year, month, 1, 0, 0));
        pay(Utils.DEBIT, "20", at(year, month, lastDay, 18, 0));
        pay(Utils.CREDIT, "5", at(year, month, 2, 0, 0));
        long gone = pay(Utils.DEBIT, "7", at(year, month, 2, 0, 0));
        // Deleted through the resolver, so the list must leave it out although it is dated in the
        // month.
        TestApp.context().getContentResolver().delete(ContentUris.withAppendedId(Payment.CONTENT_URI, gone), null, null);
        // The first day of next month, wrapping December to January of the next year.
        pay(Utils.DEBIT, "40", at(month == 11 ? year + 1 : year, (month + 1) % 12, 1, 0, 0));
        // One minute before the month starts, so it belongs to the previous month.
        pay(Utils.DEBIT, "80", at(year, month, 1, 0, 0) - 60000);

        PaymentsListFragmentActivity list = openList("2");
        // Only the 10 on the 1st and the 20 at 18:00 on the last day qualify: the 5 is a credit,
        // the 7 was deleted and the rest fall outside the month, so the total is 10 + 20 = 30.
        showing(list, 2);
        assertEquals(Utils.getMonthAsString(month, list) + " " + year, text(list, R.id.monthYear));
        total(list, "30.0");

        list.findViewById(R.id.previous).performClick();
        showing(list, 1);
        total(list, "80.0");
        list.findViewById(R.id.next).performClick();
        // Two clicks: back to the current month, then on to the next, where only the 40 is dated.
        list.findViewById(R.id.next).performClick();
        showing(list, 1);
        total(list, "40.0");
        int next = (month + 1) % 12;
        assertEquals(Utils.getMonthAsString(next, list) + " " + (next == 0 ? year + 1 : year), text(list, R.id.monthYear));

        // Same month as income: only the credit of 5.
        PaymentsListFragmentActivity incomes = openList("1");
        showing(incomes, 1);
        total(incomes, "5.0");
    }

    @Test
    public void aTapOffersEditAndDelete() {
        long id = pay(Utils.DEBIT, "10", at(year, month, 1, 9, 0));
        pay(Utils.DEBIT, "20", at(year, month, 2, 9, 0));
        PaymentsListFragmentActivity list = openList("2");
        ListView lv = showing(list, 2);
        pick(lv, id, 0);
        Intent edit = TestApp.started(list, AddPayment.class);
        // The id and the type reach AddPayment as string extras.
        assertEquals("" + id, edit.getStringExtra("_id"));
        assertEquals("2", edit.getStringExtra(Utils.PAYMENT_TYPE_KEY));

        // With the delete prompt set, delete asks first; a long press offers the same menu.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putBoolean(list.getString(R.string.preference_show_delete_prompt), true).commit();
        // A long press on the first row takes the context menu path instead of a tap.
        lv.showContextMenuForChild(lv.getChildAt(0));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 is Delete; with the prompt setting on, a confirmation dialog follows, and Yes
        // removes the row, leaving 20.
        assertEquals(list.getString(R.string.delete), menu.getAdapter().getItem(1).toString());
        menu.clickOnItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        showing(list, 1);
        total(list, "20.0");
    }

    @Test
    public void transfersAreListedOnlyWhenTheSettingAsks() {
        pay(Utils.DEBIT, "10", at(year, month, 1, 9, 0));
        // A transfer of 3 out of this account, dated in the month; it uses the source and
        // destination ids instead of the account id.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER, Payment.SOURCE_ACCOUNT_ID, accountId,
                Payment.DESTINATION_ACCOUNT_ID, 2L, Payment.AMOUNT, "3", Payment.PAYMENT_DATE, at(year, month, 1, 10, 0));
        // With the setting at its default the transfer is left out, so only the debit shows.
        showing(openList("2"), 1);

        PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit()
                .putBoolean(TestApp.context().getString(R.string.preference_account_transfer), true).commit();
        PaymentsListFragmentActivity list = openList("2");
        showing(list, 2);
        // With the setting on, the transfer is listed too: 10 + 3 = 13.
        total(list, "13.0");
    }

    @Test
    public void anUnknownTypeIsRefused() {
        // "3" is not accepted as a list type, so the screen finishes with an error toast.
        PaymentsListFragmentActivity list = openList("3");
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.error_invalid_value), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBillsListAlsoKeepsTheMonthsLastEvening() {
        TestApp.insert(Bill.CONTENT_URI, Bill.ACCOUNT_ID, accountId, Bill.CONTACT_NAME, "Power", Bill.AMOUNT, "40", Bill.TYPE, Utils.DEBIT,
                Bill.STATUS, 2, Bill.PAYMENT_DATE, at(year, month, lastDay, 20, 0));
        BillsList bills = Robolectric.buildActivity(BillsList.class).setup().get();
        showing((ListView) bills.findViewById(R.id.event_list), 1);
        // A bill at 20:00 on the last day still belongs to the current month; the total field
        // reads "1" here.
        assertEquals("1", text(bills, R.id.total_amount));
    }
}
