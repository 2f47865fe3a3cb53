/*
 * Drives the budget screens under Robolectric: adding and editing budgets in AddBudget, the
 * monthly budget list with its totals header and month paging, and the alert posted when spending
 * passes a budget. Each test seeds categories, payments and budgets straight through the content
 * provider with the small helpers here. It then works the screens and checks both what they show
 * and the raw budget row read back by stored. The list-screen steps (open, list, shows, back,
 * menu, text, rows, fromHome) come from CategoriesTest by static import. setUp gives every test a
 * Food category whose id is kept in food.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.selrivik.android.billsbudgetplanner.CategoriesTest.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AddBudget;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row of the lists
public class BudgetsTest {
    /**
     * Milliseconds in one day, used to move a custom budget's end to a day after now.
     */
    private static final long DAY = 86400000L;
    private final Context c = TestApp.context();
    /**
     * The reference time that monthsBack and the month-heading checks count from.
     */
    private final DateSerializer now = new DateSerializer();
    private long food;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        // The expected row strings below embed this id, since budgets of type 2 point at a
        // category by id.
        food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
    }

    /** Noon on the given day of the month monthsBack months before this one. */
    private long monthsBack(int monthsBack, int day) {
        // Months are counted as one running number so that going back wraps years: with month 1
        // and monthsBack 2, m is year*12 - 1, so m / 12 is year - 1 and m % 12 is 11.
        int m = now.getYear() * 12 + now.getMonth() - monthsBack;
        return new DateSerializer(m / 12, m % 12, day, 12, 0).getSerializedDate();
    }

    private void pay(int type, long category, long contact, double amount, long when) {
        // Every payment goes to account id 1; only Utils.DEBIT payments count as spending in the
        // list test, while a Utils.CREDIT payment of the same category is ignored there.
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, type, Payment.CATERGORY_ID, category,
                Payment.CONTACT_ID, contact, Payment.AMOUNT, amount, Payment.PAYMENT_DATE, when);
    }

    /** A budget row; a custom one also takes its start and end dates. */
    private long budget(int type, long typeId, String name, double amount, int duration, int notify, Long... range) {
        // Callers pass either no range or both a start and an end; without a range both date
        // columns are stored as null.
        return TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, type, Budget.TYPE_ID, typeId, Budget.CONTACT_NAME, name,
                Budget.AMOUNT, amount, Budget.DURATION, duration, Budget.NOTIFY, notify,
                Budget.START_DATE, range.length > 0 ? range[0] : null, Budget.END_DATE, range.length > 0 ? range[1] : null);
    }

    private void delete(long budget) {
        // Deletes through the content provider by id; tests use it to check that deleted budgets
        // are left out of lists and alerts.
        c.getContentResolver().delete(ContentUris.withAppendedId(Budget.CONTENT_URI, budget), null, null);
    }

    private String money(double spent, double of) {
        // Builds the list's "spent / budget" text with the app's own currency formatter, so
        // expectations match whatever currency is set; money(30.0, 100.0) formats "30.0" and
        // "100.0" and joins them with " / ".
        return Preferences.getFormattedCurrency(c, "" + spent) + " / " + Preferences.getFormattedCurrency(c, "" + of);
    }

    /** The totals row above the list. */
    private static View header(Activity screen) {
        return screen.findViewById(R.id.header_line);
    }

    /** Taps the amount and answers the calculator it opens as its OK key does. */
    private static void calculate(AddBudget screen, String value) {
        // Checks that tapping the amount really launches Calculator before faking its reply.
        screen.findViewById(R.id.amount).performClick();
        ShadowActivity.IntentForResult calc = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Calculator.class.getName(), calc.intent.getComponent().getClassName());
        // The reply has the same shape as the calculator's OK answer: Utils.CALC_RESPONSE as the
        // result code and the number in a "value" extra.
        shadowOf(screen).receiveResult(calc.intent, Utils.CALC_RESPONSE, new Intent().putExtra("value", value));
    }

    private static String stored(long id) {
        // Columns come back comma-joined in this order: type, type id, amount, duration, notify,
        // name, deleted flag, for example "2,5,120,3,1,Food,null".
        return rows(Budget.CONTENT_URI, "_id = " + id, Budget.TYPE, Budget.TYPE_ID, Budget.AMOUNT, Budget.DURATION,
                Budget.NOTIFY, Budget.CONTACT_NAME, Budget.IS_DELETED);
    }

    private List<Notification> alerts() {
        // Every notification posted so far during the test, read from the shadowed
        // NotificationManager.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void addCategoryBudgetFromHome() {
        long rent = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        // Both the default category's id and its name are set, because the screen shows the name
        // before any pick.
        Preferences.setDefaultCategoryId(c, rent);
        Preferences.setDefaultCategoryName(c, "Rent");
        // The budget list starts empty, reached the way a user gets there from the home screen.
        var ctl = open(BudgetListFragmentActivity.class,
                fromHome(R.id.menu_budget, BudgetListFragmentActivity.class), 0);
        ctl.get().findViewById(R.id.add_to_list).performClick();

        // AddBudget is built from the intent the list actually started, so any extras the list
        // passes are kept.
        var screen = Robolectric.buildActivity(AddBudget.class, TestApp.started(ctl.get(), AddBudget.class)).setup().get();
        TestApp.waitFor(() -> true);
        assertEquals("Rent", text(screen, R.id.type_id)); // the default category, then another is picked
        screen.findViewById(R.id.type_id).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        var picker = Robolectric.buildActivity(CategoryList.class, new Intent(pick.intent)).setup().get();
        var cats = list(picker);
        // The picker lists both categories; row 0 is Food, which replaces the default Rent.
        shows(picker, 2);
        cats.performItemClick(cats.getChildAt(0), 0, cats.getItemIdAtPosition(0));
        // The picker's real result code and intent are handed back, rather than a hand-made reply.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Food", text(screen, R.id.type_id));
        calculate(screen, "120");
        // Tapping the label next to the checkbox ticks it.
        screen.findViewById(R.id.notify_textview).performClick();
        assertTrue(((CheckBox) screen.findViewById(R.id.notify)).isChecked());
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        // Read as: category budget (2) on Food, amount 120 as typed, duration 3 (monthly), notify
        // on, name Food, not deleted.
        assertEquals("2," + food + ",120,3,1,Food,null", stored(1));

        // Resuming the list reloads it, which now shows one row.
        back(ctl, 1);
        var lv = list(ctl.get());
        // No Food payments exist, so both the row and the header show 0 of 120.
        assertEquals(money(0.0, 120.0), text(lv.getChildAt(0), R.id.summary));
        assertEquals(money(0.0, 120.0), text(header(ctl.get()), R.id.summary));
    }

    @Test
    public void saveRefusesMissingTargetAndEmptyOrSmallAmounts() {
        var screen = Robolectric.buildActivity(AddBudget.class).setup().get();
        screen.findViewById(R.id.save).performClick();
        // With no category picked, saving stops at the category check before the amount is looked
        // at.
        assertEquals(c.getString(R.string.LSelectCategory), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.type_id).performClick();
        // 1891 is the code CategoryList returns from picker mode; the id arrives wrapped in spaces
        // and is still accepted, since the later toasts are all about the amount.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1891,
                new Intent().putExtra("cat_id", " " + food + " ").putExtra("cat_name", "Food"));
        // Each pair is an amount and the name of the string resource its toast must show; 0.99 is
        // refused like a non-number, so amounts under 1 never save.
        String[][] refused = {{"", "enter_amount"}, {"0.99", "LEnterValidAmount"}, {"1x", "LEnterValidAmount"}};
        for (String[] r : refused) {
            ((EditText) screen.findViewById(R.id.amount)).setText(r[0]);
            screen.findViewById(R.id.save).performClick();
            assertEquals(c.getString(c.getResources().getIdentifier(r[1], "string", c.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
        // rows returns "" when nothing matches, so no budget row was written.
        assertEquals("", rows(Budget.CONTENT_URI, null, "_id"));
    }

    @Test
    public void listShowsEachBudgetsSpendingForThePeriodAndPages() {
        long rent = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        // Stored with a null name, which the list fills in later.
        budget(2, food, null, 100.0, 3, 0);
        budget(2, rent, "Rent", 50.0, 3, 0);
        budget(2, rent, "Rent", 9.0, 2, 0); // weekly: not in the monthly list
        // A deleted budget must appear in neither the rows nor the totals.
        delete(budget(2, food, "Food", 7.0, 3, 0));
        pay(Utils.DEBIT, food, 0, 30.0, monthsBack(0, 1));
        // A large credit in the same category shows that only debits count as spending.
        pay(Utils.CREDIT, food, 0, 500.0, monthsBack(0, 1));
        // Day 28 of last month, so it only shows up after paging back one month.
        pay(Utils.DEBIT, food, 0, 45.0, monthsBack(1, 28));
        // 60 spent against a 50 budget puts Rent over by 10.
        pay(Utils.DEBIT, rent, 0, 60.0, monthsBack(0, 1));

        // Two rows: the weekly and the deleted budgets are left out.
        var screen = open(BudgetListFragmentActivity.class, null, 2).get();
        var lv = list(screen);
        View foodRow = lv.getChildAt(0), rentRow = lv.getChildAt(1);
        assertEquals("Food", text(foodRow, R.id.item_title));
        assertEquals(money(30.0, 100.0), text(foodRow, R.id.summary));
        // Rent's percentage stops at 100% even though 60 of 50 is 120%, and the amount field shows
        // the 10.0 overspend in the debit colour.
        assertEquals("100%", text(rentRow, R.id.percentage));
        assertEquals(Preferences.getFormattedCurrency(c, "10.0"), text(rentRow, R.id.amount));
        assertEquals(Preferences.getAppTheme(c).getDebitAmountColor(),
                ((TextView) rentRow.findViewById(R.id.amount)).getCurrentTextColor());
        // Header sums both rows: 30 + 60 = 90 spent of 100 + 50 = 150, and 90 / 150 gives 60.0%.
        assertEquals(money(90.0, 150.0), text(header(screen), R.id.summary));
        assertEquals("60.0%", text(header(screen), R.id.percentage));
        assertEquals(Utils.getMonthAsString(now.getMonth(), c) + " " + now.getYear(), text(screen, R.id.monthYear));
        // Showing the list wrote the category's name into budget 1, which was stored with a null
        // name.
        assertEquals("2," + food + ",100.0,3,0,Food,null", stored(1)); // the name is kept on the budget once shown

        screen.findViewById(R.id.previous).performClick();
        // Paging back reloads the list; the wait is on the row text because the old rows stay
        // until the reload lands.
        TestApp.waitFor(() -> lv.getChildCount() == 2 && text(lv.getChildAt(0), R.id.summary).equals(money(45.0, 100.0)));
        // Last month only Food had spending (45), so the header shows 45 of 150.
        assertEquals(money(45.0, 150.0), text(header(screen), R.id.summary));
        // Eleven more steps back make twelve in all, landing on this month a year earlier.
        for (int i = 0; i < 11; i++) screen.findViewById(R.id.previous).performClick();
        assertEquals(Utils.getMonthAsString(now.getMonth(), c) + " " + (now.getYear() - 1), text(screen, R.id.monthYear));
        // Thirteen steps forward end one month after the current one, where no payments exist, so
        // Food shows 0 of 100.
        for (int i = 0; i < 13; i++) screen.findViewById(R.id.next).performClick();
        TestApp.waitFor(() -> lv.getChildCount() == 2 && text(lv.getChildAt(0), R.id.summary).equals(money(0.0, 100.0)));
    }

    @Test
    public void editAndDeleteThroughTheRowMenu() {
        long id = budget(2, food, "Food", 100.0, 3, 1);
        var ctl = open(BudgetListFragmentActivity.class, null, 1);
        var lv = list(ctl.get());
        // Row menu item 0 is Edit.
        menu(ctl.get(), 0, 0); // Edit

        var edit = Robolectric.buildActivity(AddBudget.class, TestApp.started(ctl.get(), AddBudget.class)).setup().get();
        assertEquals("Food", text(edit, R.id.type_id));
        // The saved notify flag and duration 3 come back as a ticked box and the monthly choice.
        assertTrue(((CheckBox) edit.findViewById(R.id.notify)).isChecked());
        assertEquals(c.getString(R.string.budget_duration_monthly),
                ((Spinner) edit.findViewById(R.id.budget_duration)).getSelectedItem());
        calculate(edit, "150");
        // Clicking the box unticks it, so notify is stored as 0.
        edit.findViewById(R.id.notify).performClick();
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        assertEquals("2," + food + ",150,3,0,Food,null", stored(id));

        back(ctl, 1);
        assertEquals(money(0.0, 150.0), text(lv.getChildAt(0), R.id.summary));
        // Item 2 is Delete; without the delete-prompt setting it goes through with no
        // confirmation.
        menu(ctl.get(), 0, 2); // Delete, with no prompt set
        // With no budgets left, the header hides its summary instead of showing zero totals.
        TestApp.waitFor(() -> lv.getCount() == 0
                && header(ctl.get()).findViewById(R.id.summary).getVisibility() == View.INVISIBLE);
        // The row stays in the table with its deleted flag set.
        assertTrue(stored(id).endsWith("," + Utils.IS_DELETED));
    }

    @Test
    public void editKeepsAWeeklyBudgetWeekly() {
        long id = budget(2, food, "Food", 100.0, 2, 1);
        var edit = Robolectric.buildActivity(AddBudget.class, new Intent().putExtra("_id", "" + id)).setup().get();
        // Duration 2 maps to the weekly choice in the spinner.
        assertEquals(c.getString(R.string.budget_duration_weekly),
                ((Spinner) edit.findViewById(R.id.budget_duration)).getSelectedItem());
        edit.findViewById(R.id.save).performClick();
        // Saving unchanged keeps duration 2; the amount is now "100", written back from the
        // screen's text, where the direct insert held "100.0".
        assertEquals("2," + food + ",100,2,1,Food,null", stored(id));
    }

    @Test
    public void savingAnExpenseThatPassesANotifyingBudgetPostsTheAlert() {
        long account = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        // Default account and category let AddPayment save with only a payee and amount filled in.
        Preferences.setDefaultAccountId(c, account);
        Preferences.setDefaultAccountName(c, "Cash");
        Preferences.setDefaultCategoryId(c, food);
        Preferences.setDefaultCategoryName(c, "Food");
        budget(2, food, "Food", 100.0, 3, 1);
        // 80 already spent, so the 30 expense below brings Food to 110, past its 100 budget.
        pay(Utils.DEBIT, food, 0, 80.0, monthsBack(0, 1));

        var expense = Robolectric.buildActivity(AddPayment.class, new Intent(c, AddPayment.class)
                .putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT)).setup().get();
        ((EditText) expense.findViewById(R.id.contact_name)).setText("Shop");
        ((EditText) expense.findViewById(R.id.amount)).setText("30");
        expense.findViewById(R.id.save).performClick();
        assertTrue(expense.isFinishing());

        // Exactly one alert for the one notifying budget that was passed.
        assertEquals(1, alerts().size());
        Notification alert = alerts().get(0);
        String message = c.getString(R.string.exceeded_budget) + " Food";
        assertEquals(c.getString(R.string.budget_alert), shadowOf(alert).getContentTitle());
        assertEquals(message, shadowOf(alert).getContentText());
        // The tap intent carries the same message, under Utils.MESSAGE, for the screen it opens.
        assertEquals(message, shadowOf(alert.contentIntent).getSavedIntent().getStringExtra(Utils.MESSAGE));
    }

    @Test
    public void alertOnlyForNotifyingBudgetsPassedAndNamesEachTarget() {
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        long ann = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        // One 25 debit tied to account, category and contact at once, dated now, so a budget of
        // each kind can see it.
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, cash, Payment.TYPE, Utils.DEBIT, Payment.CATERGORY_ID,
                food, Payment.CONTACT_ID, ann, Payment.AMOUNT, 25.0, Payment.PAYMENT_DATE, now.getSerializedDate());
        // Spending that equals the budget does not trigger an alert; it must be greater.
        budget(2, food, "", 25.0, 3, 1); // reached, not passed
        budget(3, ann, "", 5.0, 3, 0); // passed, but does not notify
        delete(budget(2, food, "", 1.0, 3, 1));
        // A custom budget (duration 5) whose range ended last month no longer applies.
        budget(2, food, "", 1.0, 5, 1, monthsBack(2, 1), monthsBack(1, 1)); // custom, already ended
        // The check takes the account, category and contact of the payment and tests the budgets
        // on each.
        Utils.checkIsBudgetExceeded(c, cash, food, ann);
        // All four budgets are skipped for the reason noted beside each one.
        assertEquals(0, alerts().size());

        // Three passed budgets, one of each kind: account 25 > 10, category 25 > 20 weekly,
        // contact 25 > 20 over a custom range from 40 days before this month's first to tomorrow.
        budget(1, cash, "", 10.0, 1, 1);
        budget(2, food, "", 20.0, 2, 1);
        budget(3, ann, "", 20.0, 5, 1, monthsBack(0, 1) - 40 * DAY, now.getSerializedDate() + DAY);
        Utils.checkIsBudgetExceeded(c, cash, food, ann);
        // All three passed budgets share a single notification.
        assertEquals(1, alerts().size());
        // The budgets were stored with empty names, so the names are looked up from their ids; the
        // account name is followed by the word for account, and the names are joined with commas.
        assertEquals(c.getString(R.string.exceeded_budget) + " Cash " + c.getString(R.string.account) + ",Food,Ann",
                shadowOf(alerts().get(0)).getContentText());
    }
}
