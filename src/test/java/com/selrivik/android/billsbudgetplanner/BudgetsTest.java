package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row of the lists
public class BudgetsTest {
    private final Context c = TestApp.context();
    private final DateSerializer now = new DateSerializer();
    private long food;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
    }

    /** Noon on the given day of the month that lies monthsBack months before this one. */
    private long monthsBack(int monthsBack, int day) {
        int m = now.getYear() * 12 + now.getMonth() - monthsBack;
        return new DateSerializer(m / 12, m % 12, day, 12, 0).getSerializedDate();
    }

    private void pay(int type, String column, long id, double amount, long when) {
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, type, column, id,
                Payment.AMOUNT, amount, Payment.PAYMENT_DATE, when);
    }

    private long budget(int type, long typeId, String name, double amount, int duration, int notify) {
        return TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, type, Budget.TYPE_ID, typeId, Budget.CONTACT_NAME, name,
                Budget.AMOUNT, amount, Budget.DURATION, duration, Budget.NOTIFY, notify);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String money(double spent, double of) {
        return Preferences.getFormattedCurrency(c, "" + spent) + " / " + Preferences.getFormattedCurrency(c, "" + of);
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    private static ActivityController<BudgetListFragmentActivity> open(Intent intent, int rows) {
        ActivityController<BudgetListFragmentActivity> ctl =
                Robolectric.buildActivity(BudgetListFragmentActivity.class, intent).setup();
        ListView lv = list(ctl.get());
        TestApp.waitFor(() -> lv.getCount() == rows && lv.getChildCount() == rows);
        return ctl;
    }

    /** The totals row above the list. */
    private static View header(Activity screen) {
        return screen.findViewById(R.id.header_line);
    }

    /** Answers the calculator that a tap on the amount opened, as its OK key does. */
    private static void calculate(AddBudget screen, String value) {
        screen.findViewById(R.id.amount).performClick();
        ShadowActivity.IntentForResult calc = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Calculator.class.getName(), calc.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(calc.intent, Utils.CALC_RESPONSE, new Intent().putExtra("value", value));
    }

    private Cursor stored(long id) {
        Cursor cur = c.getContentResolver().query(Budget.CONTENT_URI,
                new String[]{Budget.TYPE, Budget.TYPE_ID, Budget.AMOUNT, Budget.DURATION, Budget.NOTIFY,
                        Budget.CONTACT_NAME, Budget.IS_DELETED}, "_id = " + id, null, null);
        cur.moveToFirst();
        return cur;
    }

    @Test
    public void addCategoryBudgetFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class,
                TestApp.started(main, HomeSingleLayout.class)).setup().get();
        home.findViewById(R.id.menu_budget).performClick();
        ActivityController<BudgetListFragmentActivity> ctl = open(TestApp.started(home, BudgetListFragmentActivity.class), 0);
        assertEquals(View.INVISIBLE, header(ctl.get()).findViewById(R.id.summary).getVisibility());
        ctl.get().findViewById(R.id.add_to_list).performClick();

        AddBudget screen = Robolectric.buildActivity(AddBudget.class,
                TestApp.started(ctl.get(), AddBudget.class)).setup().get();
        screen.findViewById(R.id.type_id).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1890, pick.requestCode);
        CategoryList picker = Robolectric.buildActivity(CategoryList.class, new Intent(pick.intent)).setup().get();
        ListView cats = list(picker);
        TestApp.waitFor(() -> cats.getChildCount() == 1);
        cats.performItemClick(cats.getChildAt(0), 0, cats.getItemIdAtPosition(0));
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Food", text(screen.getWindow().getDecorView(), R.id.type_id));

        calculate(screen, "120");
        screen.findViewById(R.id.notify_textview).performClick();
        assertTrue(((CheckBox) screen.findViewById(R.id.notify)).isChecked());
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        Cursor row = stored(1);
        assertEquals(Utils.BUDGET_TYPE_CATEGORY, row.getInt(0));
        assertEquals(food, row.getLong(1));
        assertEquals(120.0, row.getDouble(2), 0);
        assertEquals(Utils.BUDGET_DURATION_MONTHLY, row.getInt(3));
        assertEquals(Utils.BUDGET_NOTIFY_TRUE, row.getInt(4));
        assertEquals("Food", row.getString(5));
        row.close();

        ctl.pause().resume();
        ListView lv = list(ctl.get());
        TestApp.waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Food", text(lv.getChildAt(0), R.id.item_title));
        assertEquals(money(0.0, 120.0), text(lv.getChildAt(0), R.id.summary));
        assertEquals(money(0.0, 120.0), text(header(ctl.get()), R.id.summary));
    }

    @Test
    public void saveRefusesMissingTargetAndEmptyOrSmallAmounts() {
        AddBudget screen = Robolectric.buildActivity(AddBudget.class).setup().get();
        screen.findViewById(R.id.save).performClick();
        assertEquals(c.getString(R.string.LSelectCategory), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.type_id).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1891,
                new Intent().putExtra("cat_id", " " + food + " ").putExtra("cat_name", "Food"));
        String[][] refused = {{"", "enter_amount"}, {"0.99", "LEnterValidAmount"}, {"1x", "LEnterValidAmount"}};
        for (String[] r : refused) {
            ((EditText) screen.findViewById(R.id.amount)).setText(r[0]);
            screen.findViewById(R.id.save).performClick();
            assertEquals(r[0], c.getString(c.getResources().getIdentifier(r[1], "string", c.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
        // Any answer but the calculator's OK or the picker's choice leaves the fields alone.
        screen.findViewById(R.id.amount).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("1x", text(screen.getWindow().getDecorView(), R.id.amount));

        ((android.widget.Spinner) screen.findViewById(R.id.type)).setSelection(2); // contacts
        TestApp.waitFor(() -> text(screen.getWindow().getDecorView(), R.id.type_id).isEmpty());
        screen.findViewById(R.id.type_id).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
        calculate(screen, "5");
        screen.findViewById(R.id.save).performClick();
        assertEquals(c.getString(R.string.invalid_contact), ShadowToast.getTextOfLatestToast());
        Cursor none = c.getContentResolver().query(Budget.CONTENT_URI, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void aNewBudgetStartsOnTheDefaultCategory() {
        Preferences.setDefaultCategoryId(c, food);
        Preferences.setDefaultCategoryName(c, "Food");
        AddBudget screen = Robolectric.buildActivity(AddBudget.class).setup().get();
        TestApp.waitFor(() -> true);
        assertEquals("Food", text(screen.getWindow().getDecorView(), R.id.type_id));
        calculate(screen, "40");
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        Cursor row = stored(1);
        assertEquals(food, row.getLong(1));
        assertEquals(Utils.BUDGET_NOTIFY_FALSE, row.getInt(4));
        row.close();
    }

    @Test
    public void listShowsEachBudgetsSpendingForThePeriodAndPages() {
        long rent = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        budget(Utils.BUDGET_TYPE_CATEGORY, food, null, 100.0, Utils.BUDGET_DURATION_MONTHLY, 0);
        budget(Utils.BUDGET_TYPE_CATEGORY, rent, "Rent", 50.0, Utils.BUDGET_DURATION_MONTHLY, 0);
        budget(Utils.BUDGET_TYPE_CATEGORY, rent, "Rent", 9.0, Utils.BUDGET_DURATION_WEEKLY, 0);
        long gone = budget(Utils.BUDGET_TYPE_CATEGORY, food, "Food", 7.0, Utils.BUDGET_DURATION_MONTHLY, 0);
        c.getContentResolver().delete(ContentUris.withAppendedId(Budget.CONTENT_URI, gone), null, null);
        pay(Utils.DEBIT, Payment.CATERGORY_ID, food, 30.0, monthsBack(0, 1));
        pay(Utils.CREDIT, Payment.CATERGORY_ID, food, 500.0, monthsBack(0, 1));
        pay(Utils.DEBIT, Payment.CATERGORY_ID, food, 45.0, monthsBack(1, 28));
        pay(Utils.DEBIT, Payment.CATERGORY_ID, rent, 60.0, monthsBack(0, 1));

        BudgetListFragmentActivity screen = open(new Intent(c, BudgetListFragmentActivity.class), 2).get();
        ListView lv = list(screen);
        View foodRow = lv.getChildAt(0), rentRow = lv.getChildAt(1);
        assertEquals("Food", text(foodRow, R.id.item_title));
        assertEquals(money(30.0, 100.0), text(foodRow, R.id.summary));
        assertEquals("30.0%", text(foodRow, R.id.percentage));
        assertEquals(Preferences.getFormattedCurrency(c, "70.0"), text(foodRow, R.id.amount));
        assertEquals("Rent", text(rentRow, R.id.item_title));
        assertEquals("100%", text(rentRow, R.id.percentage));
        assertEquals(Preferences.getFormattedCurrency(c, "10.0"), text(rentRow, R.id.amount));
        assertEquals(Preferences.getAppTheme(c).getDebitAmountColor(),
                ((TextView) rentRow.findViewById(R.id.amount)).getCurrentTextColor());
        assertEquals(money(90.0, 150.0), text(header(screen), R.id.summary));
        assertEquals("60.0%", text(header(screen), R.id.percentage));
        assertEquals(Utils.getMonthAsString(now.getMonth(), c) + " " + now.getYear(), text(screen.getWindow().getDecorView(), R.id.monthYear));
        Cursor cached = stored(1); // the category's name is kept on the budget once shown
        assertEquals("Food", cached.getString(5));
        cached.close();

        screen.findViewById(R.id.previous).performClick();
        TestApp.waitFor(() -> lv.getChildCount() == 2 && text(lv.getChildAt(0), R.id.summary).equals(money(45.0, 100.0)));
        assertEquals(money(45.0, 150.0), text(header(screen), R.id.summary));
        for (int i = 0; i < 11; i++) screen.findViewById(R.id.previous).performClick();
        assertEquals(Utils.getMonthAsString(now.getMonth(), c) + " " + (now.getYear() - 1),
                text(screen.getWindow().getDecorView(), R.id.monthYear));
        for (int i = 0; i < 12; i++) screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        TestApp.waitFor(() -> lv.getChildCount() == 2 && text(lv.getChildAt(0), R.id.summary).equals(money(0.0, 100.0)));
        assertEquals(Utils.getMonthShortName(now.getMonth(), c), text(screen.getWindow().getDecorView(), R.id.previous));
    }

    @Test
    public void editAndDeleteThroughTheRowMenu() {
        long id = TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.BUDGET_TYPE_CATEGORY, Budget.TYPE_ID, food,
                Budget.CONTACT_NAME, "Food", Budget.AMOUNT, 100.0, Budget.DURATION, Utils.BUDGET_DURATION_MONTHLY,
                Budget.NOTIFY, 1, Budget.BUDGET_DESCRIPTION, "weekly shop");
        ActivityController<BudgetListFragmentActivity> ctl = open(new Intent(c, BudgetListFragmentActivity.class), 1);
        ListView lv = list(ctl.get());
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Edit

        AddBudget edit = Robolectric.buildActivity(AddBudget.class, TestApp.started(ctl.get(), AddBudget.class)).setup().get();
        View form = edit.getWindow().getDecorView();
        assertEquals("Food", text(form, R.id.type_id));
        assertEquals("weekly shop", text(form, R.id.budget_description));
        assertTrue(((CheckBox) edit.findViewById(R.id.notify)).isChecked());
        assertEquals(c.getString(R.string.budget_duration_monthly),
                ((android.widget.Spinner) edit.findViewById(R.id.budget_duration)).getSelectedItem());
        calculate(edit, "150");
        edit.findViewById(R.id.notify).performClick();
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        Cursor row = stored(id);
        assertEquals(150.0, row.getDouble(2), 0);
        assertEquals(food, row.getLong(1));
        assertEquals(Utils.BUDGET_NOTIFY_FALSE, row.getInt(4));
        row.close();

        ctl.pause().resume();
        TestApp.waitFor(() -> lv.getChildCount() == 1 && text(lv.getChildAt(0), R.id.summary).equals(money(0.0, 150.0)));
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        assertEquals("Food", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Delete, with no prompt set
        TestApp.waitFor(() -> lv.getCount() == 0);
        Cursor deleted = stored(id);
        assertEquals(Utils.IS_DELETED, deleted.getInt(6));
        deleted.close();
        assertEquals(View.INVISIBLE, header(ctl.get()).findViewById(R.id.summary).getVisibility());
    }

    @Test
    public void savingAnExpenseThatPassesANotifyingBudgetPostsTheAlert() {
        long account = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        Preferences.setDefaultAccountId(c, account);
        Preferences.setDefaultAccountName(c, "Cash");
        Preferences.setDefaultCategoryId(c, food);
        Preferences.setDefaultCategoryName(c, "Food");
        budget(Utils.BUDGET_TYPE_CATEGORY, food, "Food", 100.0, Utils.BUDGET_DURATION_MONTHLY, 1);
        pay(Utils.DEBIT, Payment.CATERGORY_ID, food, 80.0, monthsBack(0, 1));

        AddPayment expense = Robolectric.buildActivity(AddPayment.class, new Intent(c, AddPayment.class)
                .putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT)).setup().get();
        ((EditText) expense.findViewById(R.id.contact_name)).setText("Shop");
        ((EditText) expense.findViewById(R.id.amount)).setText("30");
        expense.findViewById(R.id.save).performClick();
        assertTrue(expense.isFinishing());

        List<Notification> posted = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(c.getString(R.string.budget_alert), shadowOf(posted.get(0)).getContentTitle());
        String message = c.getString(R.string.exceeded_budget) + " Food";
        assertEquals(message, shadowOf(posted.get(0)).getContentText());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(message, open.getStringExtra(Utils.MESSAGE));
    }

    @Test
    public void alertNamesEveryTargetWhoseNotifyingBudgetIsPassed() {
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        long ann = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        budget(Utils.BUDGET_TYPE_ACCOUNT, cash, "", 10.0, Utils.BUDGET_DURATION_DAILY, 1);
        budget(Utils.BUDGET_TYPE_CATEGORY, food, "", 500.0, Utils.BUDGET_DURATION_YEARLY, 1);
        budget(Utils.BUDGET_TYPE_CATEGORY, food, "", 20.0, Utils.BUDGET_DURATION_WEEKLY, 1);
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.BUDGET_TYPE_CONTACT, Budget.TYPE_ID, ann, Budget.AMOUNT, 20.0,
                Budget.DURATION, Utils.BUDGET_DURATION_CUSTOM, Budget.NOTIFY, 1,
                Budget.START_DATE, monthsBack(0, 1) - 86400000L * 40, Budget.END_DATE, now.getSerializedDate() + 86400000L);
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, cash, Payment.TYPE, Utils.DEBIT, Payment.CATERGORY_ID, food,
                Payment.CONTACT_ID, ann, Payment.AMOUNT, 25.0, Payment.PAYMENT_DATE, now.getSerializedDate());

        Utils.checkIsBudgetExceeded(c, cash, food, ann);
        List<Notification> posted = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(c.getString(R.string.exceeded_budget) + " Cash " + c.getString(R.string.account) + ",Food,Ann",
                shadowOf(posted.get(0)).getContentText());
    }

    @Test
    public void noAlertWhenSpendingOnlyReachesTheBudgetOrTheBudgetDoesNotNotify() {
        long ann = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Ann");
        budget(Utils.BUDGET_TYPE_CATEGORY, food, "Food", 25.0, Utils.BUDGET_DURATION_MONTHLY, 1);
        budget(Utils.BUDGET_TYPE_CONTACT, ann, "Ann", 5.0, Utils.BUDGET_DURATION_MONTHLY, 0);
        long gone = budget(Utils.BUDGET_TYPE_CATEGORY, food, "Food", 1.0, Utils.BUDGET_DURATION_MONTHLY, 1);
        c.getContentResolver().delete(ContentUris.withAppendedId(Budget.CONTENT_URI, gone), null, null);
        TestApp.insert(Budget.CONTENT_URI, Budget.TYPE, Utils.BUDGET_TYPE_CATEGORY, Budget.TYPE_ID, food, Budget.AMOUNT, 1.0,
                Budget.DURATION, Utils.BUDGET_DURATION_CUSTOM, Budget.NOTIFY, 1,
                Budget.START_DATE, monthsBack(2, 1), Budget.END_DATE, monthsBack(1, 1));
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, Utils.DEBIT, Payment.CATERGORY_ID, food,
                Payment.CONTACT_ID, ann, Payment.AMOUNT, 25.0, Payment.PAYMENT_DATE, now.getSerializedDate());

        Utils.checkIsBudgetExceeded(c, 0, food, ann);
        assertEquals(0, shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }
}
