/*
 * Robolectric tests cover the two home screens that MainActivity routes to. One is the single
 * layout with its tiles, quick-view month figures and budget chart pager; the other is the tabbed
 * layout, whose bottom navigation and pager come from a stored list of tab ids plus a More tab.
 * setUp marks the first run and upgrade as done, and home() builds whichever screen MainActivity
 * started, from its intent. Settings are written into the default shared preferences or through
 * Preferences helpers. changeWhileAway then checks which settings make the home screen start a
 * fresh copy of itself on resume.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * Application context used for preferences, strings, currency formatting and content inserts.
     */
    private final Context c = TestApp.context();

    @Before
    public void setUp() {
        // Both flags are set so that home() finds MainActivity starting a home screen rather than
        // the first-run screens.
        TestApp.firstRunDone();
        Preferences.setIsUpgraded(c, true);
    }

    private void setStyle(String style) {
        // commit writes synchronously, so the next activity that is built reads the new style at
        // once.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(c.getString(R.string.preference_home_screen_style), style).commit();
    }

    private static String tabs(int... ids) {
        // Each id is followed by a comma, so tabs(3, 5) gives "3,5,", which is the form passed to
        // saveHomeScreenTabs here.
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(id).append(",");
        return s.toString();
    }

    /** Opens the app at MainActivity and builds the home screen it routes to. */
    private <T extends android.app.Activity> ActivityController<T> home(Class<T> expected) {
        // TestApp.started is given the expected home class, and the intent it returns is what
        // builds the real screen below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = TestApp.started(main, expected);
        // MainActivity routes again from onResume, which the test host runs although it finished.
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(expected, next).setup();
    }

    private String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String money(double amount) {
        // Passes the amount's Java string form, so 300.0 goes in as "300.0", matching how the
        // expected figures are formatted.
        return Preferences.getFormattedCurrency(c, "" + amount);
    }

    private static long thisMonth() {
        // A payment date in the current month, in the form the app serializes dates.
        return new DateSerializer().getSerializedDate();
    }

    private static long lastMonth() {
        // Setting day 1 before stepping back a month keeps the result in the previous month even
        // from the 31st; the time of day is left unchanged.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        return cal.getTimeInMillis();
    }

    @Test
    public void singleHomeTilesAndSettingsOpenTheirScreens() {
        HomeSingleLayout home = home(HomeSingleLayout.class).get();
        // Each row pairs a tile id with the screen its click must start. The income, expense and
        // budget tiles also carry an extra that is checked below.
        Object[][] tiles = {
                {R.id.menu_contacts, ContactsList.class}, {R.id.menu_income, PaymentsListFragmentActivity.class},
                {R.id.menu_expense, PaymentsListFragmentActivity.class}, {R.id.menu_accounts, AccountFragmentActivity.class},
                {R.id.menu_category, CategoryList.class}, {R.id.menu_overview, OverviewFragmentActivity.class},
                {R.id.menu_bill, BillsList.class}, {R.id.menu_budget, BudgetListFragmentActivity.class},
                {R.id.menu_reports, Statistics.class}};
        for (Object[] tile : tiles) {
            assertTrue(home.findViewById((Integer) tile[0]).performClick());
            // Taking the started intent after each click keeps one click matched to one expected
            // screen before the next tile is clicked.
            Intent next = TestApp.started(home, (Class<?>) tile[1]);
            if (tile[0].equals(R.id.menu_income))
                assertEquals("" + Utils.CREDIT, next.getStringExtra(Utils.PAYMENT_TYPE_KEY));
            if (tile[0].equals(R.id.menu_expense))
                assertEquals("" + Utils.DEBIT, next.getStringExtra(Utils.PAYMENT_TYPE_KEY));
            // The budget tile passes duration "3", the same duration the quick-view test counts as
            // a monthly budget.
            if (tile[0].equals(R.id.menu_budget))
                assertEquals("3", next.getStringExtra(Budget.DURATION));
        }
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        TestApp.started(home, Preferences.class);
    }

    @Test
    public void singleHomeQuickViewShowsThisMonthAndTheMonthlyBudgets() {
        // The data sets up each case the quick view must tell apart. There is an opening balance,
        // income and spending this month, spending last month, a deleted payment, and two budgets
        // on one category with durations 3 and 4.
        long account = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank",
                Account.ACCOUNT_OPENING_BALANCE, 100.0);
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.CREDIT, Payment.ACCOUNT_ID, account,
                Payment.AMOUNT, 300.0, Payment.PAYMENT_DATE, thisMonth());
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, account,
                Payment.CATERGORY_ID, food, Payment.AMOUNT, 150.0, Payment.PAYMENT_DATE, thisMonth());
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, account,
                Payment.CATERGORY_ID, food, Payment.AMOUNT, 50.0, Payment.PAYMENT_DATE, lastMonth());
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, account,
                Payment.AMOUNT, 70.0, Payment.PAYMENT_DATE, thisMonth(), Payment.IS_DELETED, Utils.IS_DELETED);
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.BUDGET_TYPE_CATEGORY, Budget.TYPE_ID, food,
                Budget.AMOUNT, 400.0, Budget.DURATION, 3);
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.BUDGET_TYPE_CATEGORY, Budget.TYPE_ID, food,
                Budget.AMOUNT, 999.0, Budget.DURATION, 4);

        ActivityController<HomeSingleLayout> controller = home(HomeSingleLayout.class);
        HomeSingleLayout home = controller.get();
        // Only this month's payments that are not deleted count: income is 300 and expenses are
        // 150, leaving out last month's 50 and the deleted 70.
        assertEquals(money(300.0), text(home, R.id.month_income));
        assertEquals(money(150.0), text(home, R.id.month_expense));
        // All-time balance with the opening balance: 100 + 300 - 150 - 50.
        assertEquals(money(200.0), text(home, R.id.month_balance));
        // Only the duration-3 budget of 400 is shown; the 999 budget with duration 4 is left out.
        assertEquals(c.getString(R.string.budget) + " : " + money(400.0) + "\n"
                + c.getString(R.string.expenses) + " : " + money(150.0), text(home, R.id.budget_details));
        // Spending of 150 against a budget of 400 is 37.5 percent, which the title shows as 38.0%.
        assertEquals("38.0%", text(home, R.id.chart_title));
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Page 1 is selected so that the resume below can show the pager keeps the page last
        // shown.
        pager.setCurrentItem(1);

        // Back from another screen: the figures are read again, on the page last shown, and
        // spending over the budget is capped in the chart title.
        controller.pause();
        // This payment is added while the screen is paused and raises this month's expenses to
        // 450, above the 400 budget.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, account,
                Payment.CATERGORY_ID, food, Payment.AMOUNT, 300.0, Payment.PAYMENT_DATE, thisMonth());
        controller.resume();
        assertEquals(money(450.0), text(home, R.id.month_expense));
        assertEquals(">100%", text(home, R.id.chart_title));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

        // Turned sideways, the grid is laid out again in five columns with the same figures.
        int portraitWidth = home.findViewById(R.id.menu_quick_view).getLayoutParams().width;
        // The landscape qualifier is added, and configurationChange recreates the activity, so the
        // controller must be asked again for the new instance.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        home = controller.get();
        assertEquals(money(300.0), text(home, R.id.month_income));
        assertTrue(home.findViewById(R.id.menu_quick_view).getLayoutParams().width < portraitWidth);
        assertTrue(home.findViewById(R.id.menu_reports).performClick());
        TestApp.started(home, Statistics.class);
    }

    @Test
    public void tabbedHomeBuildsItsTabsFromTheSettingAndTapsMoveThePager() {
        setStyle("2");
        // Three tabs are stored, and the screen adds More after them as the fourth.
        Preferences.saveHomeScreenTabs(c, tabs(R.string.overview, R.string.budget, R.string.expenses));
        HomeTabsLayout home = home(HomeTabsLayout.class).get();
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        Menu menu = nav.getMenu();
        int[] order = {R.string.overview, R.string.budget, R.string.expenses, R.string.more};
        assertEquals(order.length, menu.size());
        ViewPager pager = home.findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
        assertEquals(order.length, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof OverviewFragment);
        assertTrue(adapter.getItem(1) instanceof BudgetListFragment);
        // The expenses tab is a payment list fragment that its arguments tell to show debits.
        assertEquals("" + Utils.DEBIT, adapter.getItem(2).getArguments().getString(Utils.PAYMENT_TYPE_KEY));
        assertTrue(adapter.getItem(3) instanceof MoreFragment);
        // Walking from the last tab to the first, starting on page 0, makes every click move the
        // pager to a different page, so each check sees a real change.
        for (int i = order.length - 1; i >= 0; i--) {
            assertEquals(order[i], menu.getItem(i).getItemId());
            assertTrue(nav.findViewById(order[i]).performClick());
            TestApp.waitFor(() -> true);
            assertEquals(i, pager.getCurrentItem());
            // The fragment on the selected page must have had its view created.
            assertNotNull(adapter.getItem(i).getView());
            assertTrue(menu.getItem(i).isChecked());
        }
    }

    @Test
    public void moreTabListsTheSectionsThatAreNotTabsAndOpensThem() {
        setStyle("2");
        Object[][] fixed = {{R.string.bills, BillsList.class}, {R.string.statistics, Statistics.class},
                {R.string.categories, CategoryList.class}, {R.string.permission_contacts, ContactsList.class},
                {R.string.settings, Preferences.class}};
        // The default tabs are overview, accounts, incomes and expenses.
        String[] tabSettings = {null, tabs(R.string.overview, R.string.budget, R.string.expenses),
                tabs(R.string.budget, R.string.accounts, R.string.incomes)};
        // For each tab setting, the More list first shows the sections that were not chosen as
        // tabs, in this order, with the payment type their intent must carry; the fixed rows
        // follow.
        Object[][][] sections = {{{R.string.budget, BudgetListFragmentActivity.class, null}},
                {{R.string.accounts, AccountFragmentActivity.class, null},
                        {R.string.incomes, PaymentsListFragmentActivity.class, "" + Utils.CREDIT}},
                {{R.string.expenses, PaymentsListFragmentActivity.class, "" + Utils.DEBIT},
                        {R.string.overview, OverviewFragmentActivity.class, null}}};
        for (int t = 0; t < tabSettings.length; t++) {
            // The first pass saves nothing, so the default tabs apply and only budget is left over
            // for the More list.
            if (tabSettings[t] != null) Preferences.saveHomeScreenTabs(c, tabSettings[t]);
            HomeTabsLayout home = home(HomeTabsLayout.class).get();
            ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).findViewById(R.string.more).performClick();
            TestApp.waitFor(() -> true);
            ViewPager pager = home.findViewById(R.id.viewpager);
            // The More list is read from the fragment on the page that is now current.
            ListView list = ((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
                    .getView().findViewById(android.R.id.list);
            Object[][] rows = new Object[sections[t].length + fixed.length][];
            System.arraycopy(sections[t], 0, rows, 0, sections[t].length);
            System.arraycopy(fixed, 0, rows, sections[t].length, fixed.length);
            assertEquals(rows.length, list.getAdapter().getCount());
            for (int i = 0; i < rows.length; i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                assertEquals(c.getString((Integer) rows[i][0]),
                        ((TextView) row.findViewById(R.id.item_title)).getText().toString());
                // Fixed rows are clicked only on the first pass; later passes check only their
                // titles.
                if (t > 0 && i >= sections[t].length) continue;
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // Each click must start the listed screen, and for payment lists the intent must
                // carry the expected payment type.
                Intent next = TestApp.started(home, (Class<?>) rows[i][1]);
                if (rows[i].length > 2 && rows[i][2] != null)
                    assertEquals(rows[i][2], next.getStringExtra(Utils.PAYMENT_TYPE_KEY));
            }
        }
    }

    private void setDark(boolean dark) {
        // commit stores the theme flag before the home screen resumes.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getString(R.string.preference_is_dark_theme), dark).commit();
    }

    /** Leaves the home screen, applies a setting as the settings screen stores it, and comes back. */
    private void changeWhileAway(Class<? extends android.app.Activity> homeClass,
                                 Consumer<android.app.Activity> change, Class<?> rebuiltAs) {
        ActivityController<? extends android.app.Activity> controller = home(homeClass);
        // Pausing and stopping leave the screen as if another screen covered it; the restart,
        // start and resume afterwards run whatever decides on a rebuild.
        controller.pause().stop();
        change.accept(controller.get());
        controller.restart().start().resume();
        // When no rebuild is expected, nothing may be started and the screen must stay. Otherwise
        // it must start rebuiltAs and finish itself.
        if (rebuiltAs == null) {
            assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
            assertFalse(controller.get().isFinishing());
        } else {
            TestApp.started(controller.get(), rebuiltAs);
            assertTrue(controller.get().isFinishing());
        }
    }

    /** Settings menu, then "Home screen style" and the entry at the given position. */
    private void chooseStyleInSettings(android.app.Activity home, int entry) {
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        // The settings screen is built from the intent that the menu click started.
        Preferences settings = Robolectric.buildActivity(Preferences.class,
                TestApp.started(home, Preferences.class)).setup().get();
        ListView list = settings.getListView();
        String key = c.getString(R.string.preference_home_screen_style);
        // There is no break, so every row whose key is the home screen style key is clicked; that
        // click opens the choice dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                list.performItemClick(null, i, i);
        }
        // The choice list opened by that click is the latest alert dialog, and clicking the given
        // position picks that style.
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        choices.getListView().performItemClick(null, entry, entry);
        // The list dialog posts its own dismissal to a window the test host never attaches.
        choices.dismiss();
        TestApp.waitFor(() -> true);
    }

    @Test
    public void changedStyleTabsLanguageOrThemeRebuildTheHomeScreenOnResume() {
        // The steps share one preference store, in order. An unchanged return keeps the screen,
        // while dark theme, German and the style at entry 1 each rebuild it, the last one as the
        // tabbed layout.
        changeWhileAway(HomeSingleLayout.class, a -> { }, null);
        changeWhileAway(HomeSingleLayout.class, a -> setDark(true), HomeSingleLayout.class);
        changeWhileAway(HomeSingleLayout.class, a -> Preferences.setLanguageCode(c, "de"), HomeSingleLayout.class);
        changeWhileAway(HomeSingleLayout.class, a -> chooseStyleInSettings(a, 1), HomeTabsLayout.class);

        // The tabbed steps rely on the state set above: "en" and dark off are changes only because
        // German and dark on were set earlier, and style "1" brings back the single layout.
        changeWhileAway(HomeTabsLayout.class, a -> { }, null);
        changeWhileAway(HomeTabsLayout.class, a -> Preferences.setLanguageCode(c, "en"), HomeTabsLayout.class);
        changeWhileAway(HomeTabsLayout.class, a -> setDark(false), HomeTabsLayout.class);
        changeWhileAway(HomeTabsLayout.class,
                a -> Preferences.saveHomeScreenTabs(c, tabs(R.string.budget, R.string.accounts, R.string.incomes)),
                HomeTabsLayout.class);
        changeWhileAway(HomeTabsLayout.class, a -> setStyle("1"), HomeSingleLayout.class);
    }
}
