/*
 * Robolectric tests for the reports screen, Statistics. Each test inserts payments, categories or
 * budgets through the content provider, opens the screen from the home tile or the More tab, sets
 * a date range or a year, presses Go and reads the chart_data list in the intent the screen
 * starts. Each entry is a label, a newline and an amount, which value parses back. go returns null
 * when no chart starts, as when the range holds nothing. Monthly and budget charts need the
 * upgraded flag; without it their radio buttons stay disabled.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selrivik.android.billsbudgetplanner.charts.PieChartActivity;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * The current year and zero-based month, read once when the class loads.
     */
    static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    static final int MONTH = Calendar.getInstance().get(Calendar.MONTH);

    @Before
    public void setUp() {
        // Each test starts past the first run, so MainActivity opens the home screen rather than
        // the intro.
        TestApp.firstRunDone();
    }

    static long day(int year, int month, int day) {
        // The time is fixed at 12:00, so each stamp sits well inside its day.
        return new DateSerializer(year, month, day, 12, 0).getSerializedDate();
    }

    static void pay(int type, double amount, long date, long category, String contact) {
        // Every payment goes to account id 1 with no account row inserted; tests pass category 0
        // and an empty contact where those don't matter.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, 1, Payment.AMOUNT, amount, Payment.PAYMENT_DATE, date,
                Payment.CATERGORY_ID, category, Payment.CONTACT_NAME, contact);
    }

    /** MainActivity, then the single home screen it opens (it opens it again on resume). */
    static HomeSingleLayout openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = TestApp.started(main, HomeSingleLayout.class);
        // The start is cleared from the application's shadow, so a later getNextStartedActivity
        // finds only what the home screen starts.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(HomeSingleLayout.class, next).setup().get();
    }

    /** The home screen's reports tile. */
    static Statistics openFromReportsTile() {
        HomeSingleLayout home = openHome();
        home.findViewById(R.id.menu_reports).performClick();
        return Robolectric.buildActivity(Statistics.class, TestApp.started(home, Statistics.class)).setup().get();
    }

    /** Checks a chart type, presses Go and returns the chart screen's intent (null when none started). */
    static Intent go(Statistics stats, int radioId) {
        ((RadioGroup) stats.findViewById(R.id.radio_group)).check(radioId);
        stats.findViewById(R.id.go).performClick();
        // Returns the chart screen's intent, or null if Go showed a toast instead.
        return shadowOf(stats).getNextStartedActivity();
    }

    static void pickDate(Statistics stats, int field, int year, int month, int day) {
        stats.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here; idling the looper lets the chosen date reach the screen
        // before the next step.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsTileShowsIncomeAgainstExpenseOfThisMonth() {
        // The reports screen opens on this month: the 7.0 expense from a year back falls outside,
        // leaving income 100.0 and expense 40.5, in that order.
        pay(Utils.CREDIT, 100.0, day(YEAR, MONTH, 1), 0, "");
        pay(Utils.DEBIT, 40.5, day(YEAR, MONTH, 1), 0, "");
        pay(Utils.DEBIT, 7.0, day(YEAR - 1, MONTH, 1), 0, "");
        Statistics stats = openFromReportsTile();
        Intent chart = go(stats, R.id.income_expense);
        assertEquals(PieChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(stats.getString(R.string.income_vs_expense), chart.getStringExtra("title"));
        assertEquals(Arrays.asList(stats.getString(R.string.income) + "\n100.0", stats.getString(R.string.expense) + "\n40.5"),
                chart.getStringArrayListExtra("chart_data"));
    }

    @Test
    public void moreTabOpensStatistics() {
        // Stores the home style value that makes MainActivity open HomeTabsLayout, as the next
        // line expects.
        PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit()
                .putString(TestApp.context().getString(R.string.preference_home_screen_style), "2").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = TestApp.started(main, HomeTabsLayout.class);
        shadowOf(main.getApplication()).clearNextStartedActivities();
        HomeTabsLayout home = Robolectric.buildActivity(HomeTabsLayout.class, next).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.string.more);
        TestApp.waitFor(() -> home.moreFragment.getView() != null);
        ListView list = home.moreFragment.getView().findViewById(android.R.id.list);
        // populateItems makes the list build its rows, so an item can be clicked by position.
        shadowOf(list).populateItems();
        int row = 0;
        while (list.getItemIdAtPosition(row) != R.string.statistics) row++;
        shadowOf(list).performItemClick(row);
        TestApp.started(home, Statistics.class);
    }

    static List<String> sorted(List<String> entries) {
        // Sorts a copy, so the order of the chart's entries does not matter when comparing.
        List<String> copy = new ArrayList<>(entries);
        Collections.sort(copy);
        return copy;
    }

    static Statistics openWithRange(int y1, int m1, int d1, int y2, int m2, int d2) {
        Statistics stats = openFromReportsTile();
        pickDate(stats, R.id.start_date, y1, m1, d1);
        pickDate(stats, R.id.end_date, y2, m2, d2);
        return stats;
    }

    @Test
    public void nothingInTheRangeShowsAToastInsteadOfAChart() {
        pay(Utils.CREDIT, 10.0, day(YEAR, MONTH, 1), 0, "");
        // A 2020 range holds nothing, since the only payment is from this month.
        Statistics stats = openWithRange(2020, 0, 1, 2020, 11, 31);
        assertNull(go(stats, R.id.income_expense));
        assertEquals(stats.getString(R.string.transactions_not_found), ShadowToast.getTextOfLatestToast());
        // Category charts fall back the same way, and no chart starts.
        assertNull(go(stats, R.id.expense_category));
    }

    @Test
    public void categoryChartsSumOneTypeInTheRangeAndLabelLostCategories() {
        long salary = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Salary");
        // Gifts is marked deleted; its payment still counts, under the no-category label.
        long gone = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Gifts", Category.IS_DELETED, 1);
        // Months count from 0, so the range is March 2023: Salary income 500 + 25 = 525 and Gifts
        // 30. The April 99, the expense of 70 and the deleted 8 stay out of the income chart.
        pay(Utils.CREDIT, 500.0, day(2023, 2, 1), salary, "");
        pay(Utils.CREDIT, 25.0, day(2023, 2, 31), salary, "");
        pay(Utils.CREDIT, 30.0, day(2023, 2, 10), gone, "");
        pay(Utils.CREDIT, 99.0, day(2023, 3, 1), salary, "");
        pay(Utils.DEBIT, 70.0, day(2023, 2, 10), salary, "");
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.CREDIT, Payment.ACCOUNT_ID, 1, Payment.AMOUNT, 8.0,
                Payment.PAYMENT_DATE, day(2023, 2, 10), Payment.CATERGORY_ID, salary, Payment.IS_DELETED, "1");
        Statistics stats = openWithRange(2023, 2, 1, 2023, 2, 31);
        // The label is built here with month 3 for the picker's month 2.
        assertEquals(Preferences.getFormattedDate(stats, 2023, 3, 31), ((TextView) stats.findViewById(R.id.end_date)).getText().toString());
        Intent chart = go(stats, R.id.income_category);
        assertEquals(stats.getString(R.string.income_category_chart), chart.getStringExtra("title"));
        assertEquals(sorted(Arrays.asList("Salary\n525.0", stats.getString(R.string.entry_list_no_category) + "\n30.0")),
                sorted(chart.getStringArrayListExtra("chart_data")));
        // The expense chart holds only the expense of 70 under Salary.
        assertEquals(Arrays.asList("Salary\n70.0"), go(stats, R.id.expense_category).getStringArrayListExtra("chart_data"));
    }

    @Test
    public void contactChartsSumEachContactOfOneType() {
        pay(Utils.DEBIT, 10.0, day(2023, 4, 2), 0, "Ann");
        pay(Utils.DEBIT, 15.0, day(2023, 4, 3), 0, "Ann");
        pay(Utils.DEBIT, 5.0, day(2023, 4, 3), 0, "Bob");
        pay(Utils.CREDIT, 99.0, day(2023, 4, 3), 0, "Ann");
        // May 2023: Ann's expenses 10 + 15 = 25 and Bob's 5; Ann's income of 99 shows only in the
        // income chart.
        Statistics stats = openWithRange(2023, 4, 1, 2023, 4, 31);
        Intent chart = go(stats, R.id.expense_contact);
        assertEquals(Arrays.asList("Ann\n25.0", "Bob\n5.0"), sorted(chart.getStringArrayListExtra("chart_data")));
        assertEquals(Arrays.asList("Ann\n99.0"), go(stats, R.id.income_contact).getStringArrayListExtra("chart_data"));
    }

    /** The amount of the chart entry at index. */
    static double value(Intent chart, int index) {
        // Splits a label-newline-amount entry and parses the part after the newline.
        return Double.parseDouble(chart.getStringArrayListExtra("chart_data").get(index).split("\n")[1]);
    }

    @Test
    public void budgetChartsProrateMonthlyBudgetsOverTheRange() {
        Preferences.setIsUpgraded(TestApp.context(), true);
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        // Three Food expense budgets: 310 with no duration, 1000 with duration 1, and 1000 marked
        // deleted; the expected figures count only the 310 one, at its monthly rate.
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.DEBIT, Budget.TYPE_ID, food, Budget.AMOUNT, 310.0);
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.DEBIT, Budget.TYPE_ID, food, Budget.AMOUNT, 1000.0, Budget.DURATION, 1);
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.DEBIT, Budget.TYPE_ID, food, Budget.AMOUNT, 1000.0, Budget.IS_DELETED, 1);
        pay(Utils.DEBIT, 50.0, day(2023, 0, 20), food, "");
        // The 999 expense on 6 March falls after the range end and the 20 is income, so the
        // expense stays at 50.
        pay(Utils.DEBIT, 999.0, day(2023, 2, 6), food, "");
        pay(Utils.CREDIT, 20.0, day(2023, 0, 25), food, "");

        // Jan 20 to Mar 5, 2023: 12 days of 10 a day, all of February, 5 days of 10 a day.
        Statistics stats = openWithRange(2023, 0, 20, 2023, 2, 5);
        Intent chart = go(stats, R.id.expense_budget);
        // 12 days × 310/31 = 120, plus 310 for February, plus 5 days × 10 = 50, giving 480.
        assertEquals(stats.getString(R.string.budget) + "\n480.0", chart.getStringArrayListExtra("chart_data").get(0));
        assertEquals(stats.getString(R.string.expense) + "\n50.0", chart.getStringArrayListExtra("chart_data").get(1));
        // The combined chart lists income, budget and expense, in that order.
        chart = go(stats, R.id.income_expense_budget);
        assertEquals(Arrays.asList(stats.getString(R.string.income) + "\n20.0", stats.getString(R.string.budget) + "\n480.0",
                stats.getString(R.string.expense) + "\n50.0"), chart.getStringArrayListExtra("chart_data"));

        // Within one month: April 2023 has 30 days, so 1 to 10 April is a third of the budget.
        stats = openWithRange(2023, 3, 1, 2023, 3, 10);
        // 310 × 10/30 ≈ 103.33, compared with a small tolerance.
        assertEquals(310.0 / 3, value(go(stats, R.id.expense_budget), 0), 1e-9);

        // Across years: Dec 27-31 (5 of 31 days), all of January 2024, Feb 1-3 (3 of 29 days).
        stats = openWithRange(2023, 11, 27, 2024, 1, 3);
        // 310 × 5/31 = 50, plus 310 for January, plus 310 × 3/29 ≈ 32.07, about 392.07 in all.
        assertEquals(50 + 310 + 3 * 310.0 / 29, value(go(stats, R.id.expense_budget), 0), 1e-9);
    }

    @Test
    public void monthlyChartsAreLockedUntilUpgraded() {
        Statistics stats = openFromReportsTile();
        // Without the upgrade, each of these five buttons is neither enabled nor clickable and its
        // text ends with the same marker string, while the category charts stay open.
        for (int id : new int[] {R.id.monthly_expense, R.id.monthly_revenue, R.id.monthly_revenue_vs_expense,
                R.id.expense_budget, R.id.income_expense_budget}) {
            RadioButton locked = stats.findViewById(id);
            assertFalse(locked.isEnabled() || locked.isClickable());
            assertTrue(locked.getText().toString().endsWith("\uD83D\uDD12"));
        }
        assertTrue(stats.findViewById(R.id.income_category).isEnabled());
    }

    @Test
    public void monthlyChartsTakeTwelveMonthsOfTheChosenYear() {
        Preferences.setIsUpgraded(TestApp.context(), true);
        // Month 2 is March and month 11 is December of last year; this year's 7.0 in March must
        // not show once last year is chosen.
        pay(Utils.DEBIT, 42.0, day(YEAR - 1, 2, 31), 0, "");
        pay(Utils.CREDIT, 9.0, day(YEAR - 1, 11, 31), 0, "");
        pay(Utils.DEBIT, 7.0, day(YEAR, 2, 10), 0, "");
        Statistics stats = openFromReportsTile();
        assertTrue(stats.findViewById(R.id.monthly_expense).isEnabled());
        // Next, then prev twice, moves the shown year from this year to last year.
        stats.findViewById(R.id.next_year).performClick();
        stats.findViewById(R.id.prev_year).performClick();
        stats.findViewById(R.id.prev_year).performClick();
        assertEquals(String.valueOf(YEAR - 1), ((TextView) stats.findViewById(R.id.year)).getText().toString());

        List<String> expenses = go(stats, R.id.monthly_expense).getStringArrayListExtra("chart_data");
        assertEquals(12, expenses.size());
        assertEquals(Utils.getMonthShortName(2, stats) + "\n42.0", expenses.get(2));
        // A month with no payment shows 0.0, so the list keeps twelve entries.
        assertEquals(Utils.getMonthShortName(0, stats) + "\n0.0", expenses.get(0));
        assertEquals(Utils.getMonthShortName(11, stats) + "\n9.0", go(stats, R.id.monthly_revenue).getStringArrayListExtra("chart_data").get(11));

        // The revenue versus expense chart opens ForecastChart, with the expenses as line_data and
        // the revenue as bar_data.
        Intent compare = go(stats, R.id.monthly_revenue_vs_expense);
        assertEquals(ForecastChart.class.getName(), compare.getComponent().getClassName());
        assertEquals(expenses, compare.getStringArrayListExtra("line_data"));
        assertEquals(Utils.getMonthShortName(11, stats) + "\n9.0", compare.getStringArrayListExtra("bar_data").get(11));
    }
}
