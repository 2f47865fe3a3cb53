/*
 * Robolectric tests for the payments calendar screen. setUp creates one account and records the
 * current year and month, and pay inserts dated payments into that account through the content
 * provider. The helpers open the calendar with a payment type extra, find a day's cell by scanning
 * the grid adapter's items, and read or tap that cell. The tests check which days are marked, the
 * list and total for a tapped day, paging between months, the last grid cell, a long press to add
 * a payment, and editing or deleting from a day's list.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.PaymentsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PaymentsCalendarTest {
    /**
     * Set again in setUp before every test; pay files each payment under accountId.
     */
    long accountId;
    /**
     * The month is passed to Calendar.set unchanged, and it is raised by one for
     * Preferences.getFormattedDate, so it counts from zero.
     */
    int year, month;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        // Each test starts with a single account, "Wallet", which every payment from pay uses.
        accountId = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet");
        DateSerializer now = new DateSerializer();
        year = now.getYear();
        month = now.getMonth();
    }

    /**
     * Returns the new row id, which the edit and delete test needs. The contact name is "P" plus
     * the amount, and the time always falls on the hour at minute 0.
     */
    long pay(int type, String amount, int y, int m, int d, int h) {
        return TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, accountId, Payment.CONTACT_NAME, "P" + amount,
                Payment.AMOUNT, amount, Payment.PAYMENT_DATE, new DateSerializer(y, m, d, h, 0).getSerializedDate());
    }

    static PaymentsCalendar open(String type) {
        // setup() takes the calendar through its start-up calls, so its grid and adapter exist
        // before the test looks at them.
        return Robolectric.buildActivity(PaymentsCalendar.class, new Intent().putExtra(Utils.PAYMENT_TYPE_KEY, type)).setup().get();
    }

    /** The grid cell of a day of the month shown, as the grid's adapter draws it, and its position. */
    static View cell(PaymentsCalendar cal, int day, int[] position) {
        GridView grid = cal.findViewById(R.id.calendar);
        // Each adapter item is a string split on "-". The first field is parsed as the day, and
        // only items whose second field is "2" count as days of the month shown. The first match
        // wins, and its index goes back through position[0] because the method can return only the
        // view.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String[] f = ((String) grid.getAdapter().getItem(i)).split("-");
            if (f[1].equals("2") && Integer.parseInt(f[0]) == day) {
                position[0] = i;
                // A null convert view makes the adapter inflate a fresh cell, so the drawn state
                // comes from the adapter and not from a view already on screen.
                return grid.getAdapter().getView(i, null, grid);
            }
        }
        // A missing day fails the test here, so callers never get a null cell.
        throw new AssertionError("no day " + day);
    }

    static boolean marked(PaymentsCalendar cal, int day) {
        // A day counts as marked when its event_indicator view has a background drawable; no
        // drawable means no mark.
        return cell(cal, day, new int[1]).findViewById(R.id.event_indicator).getBackground() != null;
    }

    static void tapDay(PaymentsCalendar cal, int day) {
        int[] pos = new int[1];
        // The cell's index serves both as the item position and as the row id in the click.
        View v = cell(cal, day, pos);
        ((GridView) cal.findViewById(R.id.calendar)).performItemClick(v, pos[0], pos[0]);
    }

    @Test
    public void fromTheMonthListTheCalendarMarksDaysListsADayAndPages() {
        // Day 3 gets two debits whose amounts, 10 and 15, add up to the 25.0 total checked after
        // the tap. The credit on day 5 must not mark that day in the expenses calendar.
        pay(Utils.DEBIT, "10", year, month, 3, 10);
        pay(Utils.DEBIT, "15", year, month, 3, 20);
        pay(Utils.CREDIT, "99", year, month, 5, 10);
        // Month 0 wraps to month 11 of the year before; any other month just goes back by one in
        // the same year.
        int prev = month == 0 ? 11 : month - 1, prevYear = month == 0 ? year - 1 : year;
        pay(Utils.DEBIT, "7", prevYear, prev, 1, 10);

        PaymentsListFragmentActivity list = MonthListsTest.openList("2");
        list.findViewById(R.id.view).performClick();
        // The calendar is built from the intent that the list's view button started, so the extras
        // come from the list's own flow.
        PaymentsCalendar cal = Robolectric.buildActivity(PaymentsCalendar.class, TestApp.started(list, PaymentsCalendar.class)).setup().get();
        assertEquals(cal.getString(R.string.expenses), text(cal, R.id.toolbar_title));
        assertTrue(marked(cal, 3));
        assertTrue(!marked(cal, 4) && !marked(cal, 5));

        tapDay(cal, 3);
        ListView lv = cal.findViewById(R.id.event_list);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, cal.findViewById(R.id.payable_textviews).getVisibility());
        // The total shows the two debits on day 3 summed (10 + 15), formatted with the currency
        // and followed by one space.
        assertEquals(Preferences.getFormattedCurrency(cal, "25.0") + " ", text(cal, R.id.unpaid_payable));
        assertEquals(View.GONE, cal.findViewById(R.id.no_event).getVisibility());
        // A day with no payments empties the list, hides the payable row and shows the no_event
        // text instead.
        tapDay(cal, 4);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.GONE, cal.findViewById(R.id.payable_textviews).getVisibility());
        assertEquals(View.VISIBLE, cal.findViewById(R.id.no_event).getVisibility());

        // Paging back must redraw the header as month name and year and mark day 1 from the
        // previous month's payment; paging forward must restore the mark on day 3.
        cal.findViewById(R.id.prevMonth).performClick();
        assertEquals(Utils.getMonthAsString(prev, cal) + " " + prevYear, text(cal, R.id.currentMonth));
        assertTrue(marked(cal, 1));
        cal.findViewById(R.id.nextMonth).performClick();
        assertTrue(marked(cal, 3));
    }

    @Test
    public void anEveningPaymentOnTheLastDayOfTheGridIsMarked() {
        // Find the next month that ends on a Saturday, so its last day is the grid's last cell.
        Calendar c = Calendar.getInstance();
        // The search starts on the current month, so steps stays 0 if that month already ends on a
        // Saturday.
        c.set(year, month, 1, 12, 0);
        int steps = 0;
        while (true) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) break;
            // Day 1 is valid in every month, so adding one month never clamps the day, and the
            // next getActualMaximum reads the new month.
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, 1);
            steps++;
        }
        int last = c.get(Calendar.DAY_OF_MONTH);
        // The payment falls at 19:00 on that month's last day.
        pay(Utils.DEBIT, "10", c.get(Calendar.YEAR), c.get(Calendar.MONTH), last, 19);
        PaymentsCalendar cal = open("2");
        // The calendar opens on the current month, so it takes steps clicks to reach the found
        // month.
        for (int i = 0; i < steps; i++) {
            cal.findViewById(R.id.nextMonth).performClick();
        }
        assertTrue(marked(cal, last));
    }

    @Test
    public void aLongPressOnADayStartsAnIncomeOnThatDay() {
        PaymentsCalendar cal = open("1");
        int[] pos = new int[1];
        View v = cell(cal, 10, pos);
        GridView grid = cal.findViewById(R.id.calendar);
        // The long-click listener is called directly with the cell and its position, as the grid
        // would call it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, v, pos[0], pos[0]);
        Intent add = TestApp.started(cal, AddPayment.class);
        assertEquals("1", add.getStringExtra(Utils.PAYMENT_TYPE_KEY));
        // The date extra is day 10 of the shown month at 00:00, serialized and passed as a string.
        assertEquals("" + new DateSerializer(year, month, 10, 0, 0).getSerializedDate(), add.getStringExtra(Payment.PAYMENT_DATE));
        AddPayment screen = Robolectric.buildActivity(AddPayment.class, add).setup().get();
        // AddPayment shows the date with month + 1, because getFormattedDate takes the month
        // counted from one.
        assertEquals(Preferences.getFormattedDate(screen, year, month + 1, 10), text(screen, R.id.date));
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for the day's list under the grid
    public void aListedPaymentCanBeEditedOrDeleted() {
        long id = pay(Utils.DEBIT, "10", year, month, 8, 10);
        PaymentsCalendar cal = open("2");
        tapDay(cal, 8);
        ListView lv = cal.findViewById(R.id.event_list);
        // Picking action 0 on the row must start AddPayment with the payment's id as "_id"; action
        // 1 must remove the row from the list and clear the mark on day 8.
        MonthListsTest.pick(lv, id, 0);
        assertEquals("" + id, TestApp.started(cal, AddPayment.class).getStringExtra("_id"));
        MonthListsTest.pick(lv, id, 1);
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(!marked(cal, 8));
    }
}
