/*
 * Robolectric tests of BillsCalendar's month grid and its day list. Each grid cell is tagged
 * "day-month-year" and has an event_indicator whose background marks the day: red_mark when it has
 * an unpaid bill, green_mark when its bills are paid. Clicking a cell loads that day's bills and
 * totals, and a long click starts AddBill for that day. Bills are inserted straight into the
 * provider, each with an amount of 10.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.*;

import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.db.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // all six rows of the grid are laid out
public class BillsCalendarTest {
    /**
     * Id of the account that every test bill belongs to.
     */
    long account;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        account = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
    }

    long bill(String name, int status, DateSerializer day, int hour) {
        // The bill's date is the given day at the given hour, minute 0, so tests can place bills
        // early or late in a day.
        long date = new DateSerializer(day.getYear(), day.getMonth(), day.getDay(), hour, 0).getSerializedDate();
        return TestApp.insert(Bill.CONTENT_URI, Bill.ACCOUNT_ID, account, Bill.CONTACT_NAME, name, Bill.AMOUNT, "10",
                Bill.TYPE, Utils.DEBIT, Bill.STATUS, status, Bill.PAYMENT_DATE, date);
    }

    /** The grid cell whose tag is "day-month-year" of the given date. */
    static View cell(GridView grid, DateSerializer d) {
        String tag = d.getDay() + "-" + d.getMonth() + "-" + d.getYear();
        for (int i = 0; i < grid.getChildCount(); i++)
            if (tag.equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
        // Only laid-out children are searched; a date not among them ends here, which is why the
        // tall screen qualifier is set.
        throw new AssertionError("no cell " + tag);
    }

    static Integer mark(View cell) {
        Drawable bg = cell.findViewById(R.id.event_indicator).getBackground();
        // Null when the indicator has no background, otherwise the drawable resource it was built
        // from, which is compared with R.drawable ids.
        return bg == null ? null : shadowOf(bg).getCreatedFromResId();
    }

    /** The date of the grid's first or last cell, from the grid adapter's "day-type-month-year". */
    static DateSerializer gridDay(GridView grid, boolean last) {
        // For an item "5-x-6-2024" the split gives day 5 from part 0, month 6 from part 2 and year
        // 2024 from part 3; part 1 is not used, and the time is set to midnight.
        String[] p = ((String) grid.getAdapter().getItem(last ? grid.getAdapter().getCount() - 1 : 0)).split("-");
        return new DateSerializer(Integer.parseInt(p[3]), Integer.parseInt(p[2]), Integer.parseInt(p[0]), 0, 0);
    }

    @Test
    public void calendarMarksDaysAndListsTheChosenDay() {
        DateSerializer today = new DateSerializer();
        bill("Water", Utils.TASK_STATE_UNPAID, today, 9);
        BillsList list = Robolectric.buildActivity(BillsList.class).setup().get();
        // The view button on the bills list starts BillsCalendar, which is then built from that
        // intent.
        list.findViewById(R.id.view).performClick();
        BillsCalendar cal = Robolectric.buildActivity(BillsCalendar.class, TestApp.started(list, BillsCalendar.class)).setup().get();
        GridView grid = cal.findViewById(R.id.calendar);
        ListView day = cal.findViewById(R.id.event_list);
        // Today's list loads asynchronously, so the wait ends when its one bill is shown.
        TestApp.waitFor(() -> day.getAdapter().getCount() == 1);
        assertEquals((Integer) R.drawable.red_mark, mark(cell(grid, today)));
        assertEquals("Unpaid: $ 10", ((TextView) cal.findViewById(R.id.unpaid_payable)).getText().toString());

        // Day 1 of this month, or day 2 when today is the 1st, so the second bill never falls on
        // today and stays in the shown month.
        DateSerializer other = new DateSerializer(today.getYear(), today.getMonth(), today.getDay() == 1 ? 2 : 1, 0, 0);
        bill("Gas", Utils.TASK_STATE_PAID, other, 0);
        // The Gas bill is inserted after the grid loaded; clicking its cell reloads that day, and
        // the paid total and the green mark appear once the load ends.
        grid.performItemClick(cell(grid, other), 0, 0);
        TestApp.waitFor(() -> ((TextView) cal.findViewById(R.id.paid_payable)).getText().toString().equals("Paid: $ 10"));
        assertEquals(1, day.getAdapter().getCount());
        assertEquals((Integer) R.drawable.green_mark, mark(cell(grid, other)));

        // A long click on today's cell starts AddBill with today at midnight, serialized and
        // passed as a string in the PAYMENT_DATE extra.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, today), 0, 0);
        Intent add = TestApp.started(cal, AddBill.class);
        assertEquals("" + new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 0, 0).getSerializedDate(),
                add.getStringExtra(Payment.PAYMENT_DATE));
    }

    @Test
    public void aDayWithAnyUnpaidBillIsMarkedUnpaidAndTheLastCellCountsAllDay() {
        // The calendar is built before any bill exists; moving to the next month and back reloads
        // the shown month so the bills inserted later get marked.
        BillsCalendar cal = Robolectric.buildActivity(BillsCalendar.class).setup().get();
        GridView grid = cal.findViewById(R.id.calendar);
        DateSerializer last = gridDay(grid, true);
        DateSerializer first = gridDay(grid, false);
        // The last cell's bill is at 18:00, late in the day, and still marks it; the first cell
        // has one paid and one unpaid bill and is expected red, since one unpaid bill is enough.
        bill("Late", Utils.TASK_STATE_UNPAID, last, 18);
        bill("Paid", Utils.TASK_STATE_PAID, first, 8);
        bill("Open", Utils.TASK_STATE_UNPAID, first, 9);
        cal.findViewById(R.id.nextMonth).performClick();
        cal.findViewById(R.id.prevMonth).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals((Integer) R.drawable.red_mark, mark(cell(grid, first)));
        assertEquals((Integer) R.drawable.red_mark, mark(cell(grid, last)));
    }
}
