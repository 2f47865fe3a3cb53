/*
 * Robolectric tests of three home-screen widget providers and the quick-add trampoline activities.
 * The two shadows registered in Config make broadcasts behave more as they do on a device:
 * Delivery limits a broadcast that names a component to that provider, and HomeScreen spreads
 * updates made by component name to each bound id while recording list reload requests. place
 * binds a new id, sends the update broadcast and idles the main looper, so that the views the
 * provider pushed can be read back. Rows are inserted through TestApp, and the expected texts
 * follow from the totals they produce.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AccountTransfer;
import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.reminder.AlarmReceiver;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetsTest.HomeScreen.class, WidgetsTest.Delivery.class})
public class WidgetsTest {
    /** As on a device, a broadcast that names a provider reaches that provider alone. */
    @Implements(AppWidgetProvider.class)
    public static class Delivery extends ShadowBroadcastReceiver {
        /**
         * The real provider this shadow stands for. Its class is compared with the intent's
         * target.
         */
        @RealObject AppWidgetProvider provider;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            ComponentName target = intent.getComponent();
            // A broadcast with no component reaches every provider. A targeted one runs only in
            // the class it names, so a single update does not reach the other providers too.
            if (target == null || target.getClassName().equals(provider.getClass().getName())) {
                super.onReceive(context, intent, abort);
            }
        }
    }

    /**
     * The home screen: views a provider pushes by its name reach each of its placed widgets, and it
     * notes which widgets were told to reload their list.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        final List<String> reloads = new ArrayList<>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends the views to every id bound to the provider, so getViewFor(id) returns what
            // the provider pushed by name.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Each entry is "id:viewId", for example "2:" plus R.id.lists after the accounts
            // widget's list is told to reload.
            for (int id : ids) reloads.add(id + ":" + viewId);
        }
    }

    private final Context context = TestApp.context();
    // The cast works because HomeScreen is registered as the shadow of AppWidgetManager in Config.
    private final HomeScreen home = (HomeScreen) shadowOf(AppWidgetManager.getInstance(context));
    // Read once per test, so every date in a test is measured from the same instant.
    private final long now = System.currentTimeMillis();
    // Ids start at 1 in each test, which is why the alarm test can read widgets 1 and 2 in the
    // order they were placed.
    private int nextId = 1;

    /** Places a widget of the provider on the home screen and sends it the system's update. */
    private View place(Class<? extends AppWidgetProvider> provider) {
        int id = nextId++;
        ComponentName name = new ComponentName(context, provider);
        // Binding the id first lets the provider's update find it through getAppWidgetIds. Idling
        // then runs the broadcast and any work it posts to the main looper.
        home.bindAppWidgetId(id, name);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(name)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        return home.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    // A null in deleted is written as SQL NULL, while 1 marks the row deleted.
    private static long payment(int type, long account, double amount, long category, long when, Object deleted) {
        return TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, account, Payment.AMOUNT, amount,
                Payment.CATERGORY_ID, category, Payment.PAYMENT_DATE, when, Payment.IS_DELETED, deleted);
    }

    private static void budget(long category, double amount, int duration) {
        // A budget of type 2 whose type id is the category id, with the given amount and duration.
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, 2, Budget.TYPE_ID, category, Budget.AMOUNT, amount, Budget.DURATION, duration);
    }

    private void bill(long when, int status) {
        TestApp.insert(Bill.CONTENT_URI, Bill.CONTACT_NAME, "rent", Bill.AMOUNT, 9, Bill.PAYMENT_DATE, when, Bill.STATUS, status);
    }

    /** Income, expense, balance, budget left and overdue count as the summary widget shows them. */
    private static List<String> summary(View widget) {
        // The order matches the lists expected below: income, expense, balance, budget left,
        // overdue.
        return List.of(text(widget, R.id.revenue_amount), text(widget, R.id.expenditure_amount), text(widget, R.id.balance_amount),
                text(widget, R.id.budget_amount), text(widget, R.id.overdue_bills));
    }

    @Test
    public void summaryWidgetShowsTotalsBudgetLeftAndOverdueBills() {
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash", Account.ACCOUNT_OPENING_BALANCE, 100);
        payment(Utils.CREDIT, cash, 50, 0, now, null);
        payment(Utils.DEBIT, cash, 30, 5, now, null);
        budget(5, 200, 3);
        bill(now - 2 * 86400000L, Utils.TASK_STATE_UNPAID);

        View widget = place(WidgetProvider.class);
        // Income is 100 + 50 = 150. Expense is 30. Balance is 120. Budget left is 200 - 30 = 170
        // for category 5. The unpaid bill two days past makes 1 overdue.
        assertEquals(List.of("$ 150", "$ 30", "$ 120", "$ 170", "1"), summary(widget));
        assertEquals(context.getString(R.string.total_income), text(widget, R.id.revenueTextView));
        // Clicking the widget starts MainActivity through the application context.
        widget.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void summaryCountsLiveRowsMonthlyBudgetsTogetherAndOnlyUnpaidPastBills() {
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash", Account.ACCOUNT_OPENING_BALANCE, 100);
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Old", Account.ACCOUNT_OPENING_BALANCE, 1000, Account.IS_DELETED, 1);
        payment(Utils.DEBIT, cash, 30, 5, now, null);
        payment(Utils.DEBIT, cash, 20, 5, now - 40 * 86400000L, null);
        payment(Utils.DEBIT, cash, 15, 6, now, null);
        payment(Utils.DEBIT, cash, 999, 5, now, 1);
        payment(Utils.CREDIT, cash, 999, 0, now, 1);
        budget(5, 200, 3);
        budget(6, 10, 3);
        budget(5, 1000, 2);
        bill(now - 2 * 86400000L, Utils.TASK_STATE_PAID);
        bill(now, Utils.TASK_STATE_UNPAID);
        bill(now - 3 * 86400000L, Utils.TASK_STATE_UNPAID);
        TestApp.insert(Bill.CONTENT_URI, Bill.PAYMENT_DATE, now - 3 * 86400000L, Bill.STATUS, 2, Bill.IS_DELETED, 1);

        // The deleted account and the deleted payments are left out, so income is 100 and expense
        // is 30 + 20 + 15 = 65, leaving 35. Budget left is (200 + 10) - (30 + 15) = 165: the
        // duration-2 budget and the 40-day-old payment are not counted. Only the unpaid bill three
        // days past counts as overdue. The paid one, the one due now and the deleted one do not.
        assertEquals(List.of("$ 100", "$ 65", "$ 35", "$ 165", "1"), summary(place(WidgetProvider.class)));
    }

    /** The rows of the accounts widget's list: name, amount and whether the amount has the debit colour. */
    private static List<String> rows(View widget) {
        // The list's adapter is asked for each row's view directly, so the rows can be read
        // without laying out the list.
        ListView list = widget.findViewById(R.id.lists);
        Adapter adapter = list.getAdapter();
        AppTheme theme = Preferences.getAppTheme(list.getContext());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView amount = row.findViewById(R.id.amount);
            rows.add(text(row, R.id.name) + " " + amount.getText()
                    + (amount.getCurrentTextColor() == theme.getDebitAmountColor() ? " debit" : ""));
        }
        return rows;
    }

    @Test
    public void accountsWidgetListsEachAccountWithItsBalance() {
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash", Account.ACCOUNT_OPENING_BALANCE, 100);
        long bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank", Account.ACCOUNT_OPENING_BALANCE, 20);
        TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Old", Account.IS_DELETED, 1);
        // 0.3 - (0.1 + 0.2) leaves a tiny negative remainder, written as -5.551115123125783E-17.
        long coins = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Coins", Account.ACCOUNT_OPENING_BALANCE, 0.3);
        payment(Utils.DEBIT, coins, 0.1, 0, now, null);
        payment(Utils.DEBIT, coins, 0.2, 0, now, null);
        payment(Utils.DEBIT, cash, 150, 0, now, null);
        payment(Utils.CREDIT, bank, 5, 0, now, null);
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER, Payment.SOURCE_ACCOUNT_ID, cash,
                Payment.DESTINATION_ACCOUNT_ID, bank, Payment.AMOUNT, 30, Payment.PAYMENT_DATE, now);

        View widget = place(WidgetProviderAccountsBalance.class);
        assertEquals(context.getString(R.string.widget2_name), text(widget, R.id.title));
        // Rows are ordered by name. Cash is 100 - 150 - 30 = -80 and Bank is 20 + 5 + 30 = 55. A
        // negative balance is shown without its sign, in the debit colour. Coins' tiny negative
        // remainder is shown as $ 0 but still in the debit colour. The deleted account is not
        // listed.
        assertEquals(List.of("Bank $ 55", "Cash $ 80 debit", "Coins $ 0 debit"), rows(widget));
    }

    @Test
    public void theDailyAlarmRefreshesPlacedWidgets() {
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash", Account.ACCOUNT_OPENING_BALANCE, 100);
        place(WidgetProvider.class);
        place(WidgetProviderAccountsBalance.class);
        // The payment is added after both widgets were placed, and the reload log is cleared, so
        // only the alarm's refresh can show the new figures.
        payment(Utils.DEBIT, cash, 30, 0, now, null);
        home.reloads.clear();

        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The alarm pushed fresh views to widget 1, showing the new 30 expense, and asked widget 2
        // to reload its list.
        assertEquals("$ 30", text(home.getViewFor(1), R.id.expenditure_amount));
        assertTrue(home.reloads.contains("2:" + R.id.lists));
        // Rebuilding the view makes widget 2's list read its data again, so the 30 debit appears
        // as Cash at 70.
        home.reconstructWidgetViewAsIfPhoneWasRotated(2);
        assertEquals(List.of("Cash $ 70"), rows(home.getViewFor(2)));
    }

    /** Clicks a quick-add button, checks the trampoline it starts and returns what that opened. */
    private Intent quickAdd(View widget, int button, Class<? extends Activity> trampoline) {
        widget.findViewById(button).performClick();
        // The button starts its trampoline through the application context. The trampoline is then
        // run with that intent, and whatever it starts next is returned.
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(trampoline.getName(), started.getComponent().getClassName());
        return shadowOf(Robolectric.buildActivity(trampoline, started).setup().get()).getNextStartedActivity();
    }

    @Test
    public void quickAddButtonsOpenTheirAddScreens() {
        // The first run must be done, or every trampoline opens MainActivity, as the last test
        // shows.
        TestApp.firstRunDone();
        View widget = place(WidgetProviderQuickAdd.class);
        Intent bill = quickAdd(widget, R.id.add_bill, AddBillFromWidget.class);
        assertEquals(AddBill.class.getName(), bill.getComponent().getClassName());
        Intent expense = quickAdd(widget, R.id.add_expense, AddExpenseFromWidget.class);
        assertEquals(AddPayment.class.getName(), expense.getComponent().getClassName());
        // The payment type reaches AddPayment as a String extra.
        assertEquals("" + Utils.DEBIT, expense.getStringExtra(Utils.PAYMENT_TYPE_KEY));
        Intent income = quickAdd(widget, R.id.add_income, AddRevenueFromWidget.class);
        assertEquals(AddPayment.class.getName(), income.getComponent().getClassName());
        assertEquals("" + Utils.CREDIT, income.getStringExtra(Utils.PAYMENT_TYPE_KEY));
        Intent transfer = quickAdd(widget, R.id.add_transfer, AddTransferFromWidget.class);
        assertEquals(AccountTransfer.class.getName(), transfer.getComponent().getClassName());
        // AddPayment opened with the trampoline's intent stays open and does not finish at once.
        assertFalse(Robolectric.buildActivity(AddPayment.class, income).setup().get().isFinishing());
    }

    @Test
    public void quickAddOpensMainActivityBeforeFirstRunIsDone() {
        // Without firstRunDone, each of the four trampolines opens MainActivity instead of its add
        // screen.
        View widget = place(WidgetProviderQuickAdd.class);
        assertEquals(MainActivity.class.getName(), quickAdd(widget, R.id.add_bill, AddBillFromWidget.class).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), quickAdd(widget, R.id.add_expense, AddExpenseFromWidget.class).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), quickAdd(widget, R.id.add_income, AddRevenueFromWidget.class).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), quickAdd(widget, R.id.add_transfer, AddTransferFromWidget.class).getComponent().getClassName());
    }
}
