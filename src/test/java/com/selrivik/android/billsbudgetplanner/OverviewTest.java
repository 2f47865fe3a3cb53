/*
 * Opens the Overview screen from the app's start and checks what it shows for a fixed month of
 * data: account balances, income against expenses, budget and bill progress, category bars, the
 * trend chart, and the toolbar and banner. enterMonth writes two accounts, two categories,
 * payments this month and last, a monthly food budget and four bills, one of them deleted, and the
 * expected numbers in the tests are worked out from that set. Every test starts with the first run
 * done and the upgraded flag on, and one test clears the flag again to see the banner.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import lecho.lib.hellocharts.view.ComboLineColumnChartView;

@RunWith(RobolectricTestRunner.class)
public class OverviewTest {
    /**
     * Application context shared by the inserts, the string lookups and the currency formatting.
     */
    private final Context c = TestApp.context();
    /**
     * Account ids set by enterMonth; a later test adds a payment to card.
     */
    private long bank;
    private long card;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        Preferences.setIsUpgraded(c, true);
    }

    /** The Overview tile of the single home screen, opened from the app's start. */
    private ActivityController<OverviewFragmentActivity> openOverview() {
        // The overview is reached the way a user reaches it: start, then the single home screen,
        // then its Overview tile.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class,
                TestApp.started(main, HomeSingleLayout.class)).setup().get();
        home.findViewById(R.id.menu_overview).performClick();
        // Returns the controller rather than the activity so tests can pause and resume it.
        return Robolectric.buildActivity(OverviewFragmentActivity.class,
                TestApp.started(home, OverviewFragmentActivity.class)).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String money(double amount) {
        // Formats with the app's currency setting, so expected strings match the screen whatever
        // the symbol.
        return Preferences.getFormattedCurrency(c, "" + amount);
    }

    private static long today() {
        return new DateSerializer().getSerializedDate();
    }

    private static long lastMonth() {
        // The day is set to the 1st before going back a month, so the result lies in the previous
        // month whatever today's date is.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        return cal.getTimeInMillis();
    }

    private void pay(int type, long account, long category, double amount, long date) {
        // The category id is written as given; a 0 produces the no-category bar in the tests.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, account,
                Payment.CATERGORY_ID, category, Payment.AMOUNT, amount, Payment.PAYMENT_DATE, date);
    }

    private void enterMonth() {
        bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank", Account.ACCOUNT_OPENING_BALANCE, 100.0);
        card = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Card", Account.ACCOUNT_OPENING_BALANCE, 0.0);
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food", Category.COLOR, 0xff00ff00);
        long salary = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Salary", Category.COLOR, 0xff0000ff);
        // This month: 300 income against 150 + 50 = 200 expenses, a net of 100.
        pay(Utils.CREDIT, bank, salary, 300.0, today());
        pay(Utils.DEBIT, bank, food, 150.0, today());
        pay(Utils.DEBIT, card, 0, 50.0, today());
        // Last month's 60 lowers the bank balance but stays out of this month's figures.
        pay(Utils.DEBIT, bank, food, 60.0, lastMonth());
        // Food's monthly budget is 200 against 150 spent this month, which is 75%.
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.BUDGET_TYPE_CATEGORY, Budget.TYPE_ID, food,
                Budget.AMOUNT, 200.0, Budget.DURATION, Utils.BUDGET_DURATION_MONTHLY);
        // Of the four bills, only the paid and unpaid ones dated today count; last month's and the
        // deleted one do not, giving "1 Paid / 2 Bills" and 50%.
        TestApp.insert(Bill.CONTENT_URI, Bill.AMOUNT, 10.0, Bill.PAYMENT_DATE, today(), Bill.STATUS, Utils.TASK_STATE_PAID);
        TestApp.insert(Bill.CONTENT_URI, Bill.AMOUNT, 20.0, Bill.PAYMENT_DATE, today(), Bill.STATUS, Utils.TASK_STATE_UNPAID);
        TestApp.insert(Bill.CONTENT_URI, Bill.AMOUNT, 30.0, Bill.PAYMENT_DATE, lastMonth(), Bill.STATUS, Utils.TASK_STATE_PAID);
        TestApp.insert(Bill.CONTENT_URI, Bill.AMOUNT, 40.0, Bill.PAYMENT_DATE, today(), Bill.STATUS, Utils.TASK_STATE_PAID,
                Bill.IS_DELETED, Utils.IS_DELETED);
    }

    private static Set<String> rows(View root, int listId, int cellId) {
        Set<String> cells = new HashSet<>();
        // Reads one text cell from each child of the list; a set is used so the row order does not
        // matter.
        ViewGroup list = root.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) cells.add(text(list.getChildAt(i), cellId));
        return cells;
    }

    @Test
    public void overviewShowsBalancesTheMonthBudgetBillsAndCategoryBars() {
        enterMonth();
        Activity overview = openOverview().get();
        View v = overview.findViewById(R.id.fragment_container);

        LinearLayout accounts = v.findViewById(R.id.accounts_layout);
        assertEquals(2, accounts.getChildCount());
        assertEquals("Bank", text(accounts.getChildAt(0), R.id.item_title));
        // 100 + 300 - 150 - 60; the card is overdrawn by 50 and shows without the sign.
        assertEquals(money(190.0), text(accounts.getChildAt(0), R.id.amount));
        assertEquals(money(50.0), text(accounts.getChildAt(1), R.id.amount));
        // The total adds signed balances: 190 - 50 = 140.
        assertEquals(money(140.0), text(v, R.id.account_balance_total));

        assertEquals(money(300.0), text(v, R.id.txt_balance_income));
        assertEquals(money(200.0), text(v, R.id.txt_balance_expenses));
        assertEquals(money(100.0), text(v, R.id.txt_balance_total));

        assertEquals(money(150.0) + " / " + money(200.0), text(v, R.id.budget_summary));
        assertEquals(75, ((ProgressBar) v.findViewById(R.id.budget_progress)).getProgress());
        assertEquals("1 Paid / 2 Bills", text(v, R.id.bills_summary));
        assertEquals(50, ((ProgressBar) v.findViewById(R.id.bills_progress)).getProgress());

        Set<String> expense = new HashSet<>();
        expense.add("Food");
        expense.add(c.getString(R.string.entry_list_no_category));
        // Food has 150 of the 200 spent and no category the card's 50, which makes 75% and 25%.
        assertEquals(expense, rows(v, R.id.expense_stackedBarList, R.id.category_name));
        Set<String> shares = new HashSet<>();
        shares.add("75%");
        shares.add("25%");
        assertEquals(shares, rows(v, R.id.expense_stackedBarList, R.id.category_percent));
        // Only Salary carries income, so the income bars are shown.
        assertEquals(java.util.Collections.singleton("Salary"), rows(v, R.id.income_stackedBarList, R.id.category_name));
        assertEquals(View.VISIBLE, v.findViewById(R.id.income_stackedBarLayout).getVisibility());
    }

    @Test
    public void anEmptyMonthShowsZeroesAndHidesTheBars() {
        // Without enterMonth there are no accounts, payments, budgets or bills.
        View v = openOverview().get().findViewById(R.id.fragment_container);
        assertEquals(0, ((LinearLayout) v.findViewById(R.id.accounts_layout)).getChildCount());
        assertEquals(money(0.0), text(v, R.id.txt_balance_total));
        // With no budget the progress reads 0.
        assertEquals(0, ((ProgressBar) v.findViewById(R.id.budget_progress)).getProgress());
        assertEquals("0 Paid / 0 Bills", text(v, R.id.bills_summary));
        // Empty bar sections are hidden, along with their titles.
        assertEquals(View.GONE, v.findViewById(R.id.expense_stackedBarLayout).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.income_stackBarTitle).getVisibility());
    }

    @Test
    public void eachResumeReadsTheDataAgainWithoutGrowingTheScreen() {
        enterMonth();
        ActivityController<OverviewFragmentActivity> controller = openOverview();
        View v = controller.get().findViewById(R.id.fragment_container);
        DateSerializer now = new DateSerializer();
        // The header is built from the current month's short name and year and must read the same
        // after each resume.
        String header = c.getString(R.string.income_vs_expense) + " : "
                + Utils.getMonthShortName(now.getMonth(), c) + " " + now.getYear();
        assertEquals(header, text(v, R.id.trans_view));
        // The 100 expense is added while paused so the next resume has to read it.
        controller.pause();
        pay(Utils.DEBIT, card, 0, 100.0, today());
        controller.resume();
        // A second pause and resume checks that reloading replaces the rows instead of adding to
        // them: still two accounts and two expense bars, while expenses rise from 200 to 300.
        controller.pause().resume();
        assertEquals(header, text(v, R.id.trans_view));
        assertEquals(2, ((LinearLayout) v.findViewById(R.id.accounts_layout)).getChildCount());
        assertEquals(2, ((LinearLayout) v.findViewById(R.id.expense_stackedBarList)).getChildCount());
        assertEquals(money(300.0), text(v, R.id.txt_balance_expenses));
    }

    @Test
    public void trendOpensTheForecastChartWithTheMonthlySeries() {
        enterMonth();
        OverviewFragmentActivity overview = openOverview().get();
        String month = Utils.getMonthShortName(new DateSerializer().getMonth(), c);

        // Item 0 asks for six months and item 1 for twelve, and each series has that many entries.
        int[] sizes = {6, 12};
        for (int item = 0; item < 2; item++) {
            overview.findViewById(R.id.trend).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Each choice starts ForecastChart with the series passed as string lists.
            shadowOf(dialog).clickOnItem(item);
            Intent chart = TestApp.started(overview, ForecastChart.class);
            ArrayList<String> income = chart.getStringArrayListExtra("bar_data");
            ArrayList<String> expense = chart.getStringArrayListExtra("line_data");
            assertEquals(sizes[item], income.size());
            // In the six-month series the current month is the last entry, index 5; in the
            // twelve-month series it sits at its zero-based month of the year.
            int now = item == 0 ? 5 : new DateSerializer().getMonth();
            // Each entry is the month's short name, a newline, then the amount: 300 income and 200
            // expenses this month, 60 expenses last month.
            assertEquals(month + "\n300.0", income.get(now));
            assertEquals(month + "\n200.0", expense.get(now));
            // Checked only when the previous month is in the same series, which is not the case
            // when the current month is at index 0.
            if (now > 0) assertEquals(lastMonthName() + "\n60.0", expense.get(now - 1));
            if (item == 0) {
                // Only the six-month chart is opened, to check its title and that it draws six
                // columns.
                ForecastChart shown = Robolectric.buildActivity(ForecastChart.class, chart).setup().get();
                assertEquals(c.getString(R.string.last_six_months_forecast), text(shown.getWindow().getDecorView(), R.id.toolbar_title));
                assertEquals(6, ((ComboLineColumnChartView) shown.findViewById(R.id.chart))
                        .getComboLineColumnChartData().getColumnChartData().getColumns().size());
            }
        }
    }

    private String lastMonthName() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastMonth());
        return Utils.getMonthShortName(cal.get(Calendar.MONTH), c);
    }

    /**
     * Takes the toolbar's first ImageButton child as its back arrow, or null when there is none.
     */
    private static View backArrow(androidx.appcompat.widget.Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) return toolbar.getChildAt(i);
        return null;
    }

    @Test
    public void onlyTheStandAloneOverviewHasTheBackArrowAndTheBanner() {
        // With the upgraded flag cleared the banner area shows.
        Preferences.setIsUpgraded(c, false);
        ActivityController<OverviewFragmentActivity> controller = openOverview();
        controller.pause().resume();
        OverviewFragmentActivity overview = controller.get();
        androidx.appcompat.widget.Toolbar toolbar = overview.findViewById(R.id.toolbar);
        ViewGroup ads = overview.findViewById(R.id.ad_layout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        // The banner area holds a single view, the ad view, which stays hidden here.
        assertEquals(View.GONE, ads.findViewById(R.id.adView).getVisibility());
        // The back arrow finishes the stand-alone overview.
        backArrow(toolbar).performClick();
        assertTrue(overview.isFinishing());

        // As the first tab of the tabbed home it has neither.
        android.preference.PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(c.getString(R.string.preference_home_screen_style), "2").commit();
        // With the home style set to "2", start opens the tabbed home instead of the single one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeTabsLayout home = Robolectric.buildActivity(HomeTabsLayout.class,
                TestApp.started(main, HomeTabsLayout.class)).setup().get();
        // The pager's first page is the overview fragment, whose view is read directly.
        View tab = ((ViewPagerAdapter) ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.viewpager))
                .getAdapter()).getItem(0).getView();
        assertNull(backArrow((androidx.appcompat.widget.Toolbar) tab.findViewById(R.id.toolbar)));
        assertEquals(0, ((ViewGroup) tab.findViewById(R.id.ad_layout)).getChildCount());
    }
}
