package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ViewTransactionTest {
    long wallet, bank, food, grocer;
    long thisMonth, lastMonth;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        wallet = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet");
        bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
        food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        grocer = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Grocer");
        DateSerializer now = new DateSerializer();
        thisMonth = new DateSerializer(now.getYear(), now.getMonth(), 1, 0, 0).getSerializedDate();
        lastMonth = thisMonth - 24 * 3600 * 1000L;
    }

    long pay(int type, long account, String amount, long date, long category, long contact) {
        return TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, account, Payment.AMOUNT, amount,
                Payment.PAYMENT_DATE, date, Payment.CATERGORY_ID, category, Payment.CONTACT_ID, contact, Payment.CONTACT_NAME, "P" + amount);
    }

    void transfer(long from, long to, String amount) {
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER, Payment.SOURCE_ACCOUNT_ID, from,
                Payment.DESTINATION_ACCOUNT_ID, to, Payment.AMOUNT, amount, Payment.PAYMENT_DATE, thisMonth);
    }

    /** Taps the list row with that text and picks the context menu item at that place. */
    static void pick(Activity a, String row, int item) {
        ListView lv = a.findViewById(android.R.id.list);
        TestApp.waitFor(() -> lv.getChildCount() > 0);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View child = lv.getChildAt(i);
            TextView title = child.findViewById(R.id.item_title);
            if (title != null && title.getText().toString().startsWith(row)) {
                lv.performItemClick(child, i, lv.getAdapter().getItemId(i));
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    static void choose(ViewTransaction v, int button, int option) {
        v.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    static int rows(ViewTransaction v) {
        return ((ListView) v.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    static String summary(ViewTransaction v) {
        return ((TextView) v.findViewById(R.id.summary)).getText().toString();
    }

    static String difference(ViewTransaction v, String amount) {
        return v.getString(R.string.difference) + " " + Preferences.getFormattedCurrency(v, amount);
    }

    @Test
    public void anAccountsTransactionsAreFilteredByTypeAndPeriodWithTheirDifference() {
        pay(Utils.CREDIT, wallet, "100", thisMonth, 0, 0);
        pay(Utils.DEBIT, wallet, "30", thisMonth, 0, 0);
        pay(Utils.DEBIT, bank, "50", thisMonth, 0, 0);
        transfer(wallet, bank, "20");
        transfer(bank, wallet, "5");
        pay(Utils.CREDIT, wallet, "1000", lastMonth, 0, 0);

        AccountFragmentActivity accounts = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        ListView lv = accounts.findViewById(android.R.id.list);
        TestApp.waitFor(() -> lv.getChildCount() == 2);
        int at = lv.getAdapter().getItemId(0) == wallet ? 0 : 1;
        lv.performItemClick(lv.getChildAt(at), at, wallet);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ViewTransaction v = Robolectric.buildActivity(ViewTransaction.class, TestApp.started(accounts, ViewTransaction.class)).setup().get();

        assertEquals("Wallet ", ((TextView) v.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(4, rows(v));
        assertEquals(difference(v, "55.0"), summary(v));
        assertEquals(Preferences.getAppTheme(v).getCreditAmountColor(), ((TextView) v.findViewById(R.id.summary)).getCurrentTextColor());

        choose(v, R.id.trans_filter, 1);
        assertEquals(1, rows(v));
        assertEquals(difference(v, "30.0"), summary(v));
        assertEquals(Preferences.getAppTheme(v).getDebitAmountColor(), ((TextView) v.findViewById(R.id.summary)).getCurrentTextColor());
        choose(v, R.id.trans_filter, 2);
        assertEquals(2, rows(v));
        assertEquals(difference(v, "15.0"), summary(v));
        choose(v, R.id.trans_filter, 3);

        choose(v, R.id.time_filter, 10);
        assertEquals(5, rows(v));
        assertEquals(v.getString(R.string.all_transactions), ((TextView) v.findViewById(R.id.monthYear)).getText().toString());
        choose(v, R.id.time_filter, 3);
        assertEquals(1, rows(v));
        assertEquals(difference(v, "1000.0"), summary(v));
    }

    @Test
    public void aCategorysTransactionsCanBeAddedToAndDeletedFrom() {
        pay(Utils.DEBIT, wallet, "12", thisMonth, food, 0);
        pay(Utils.DEBIT, wallet, "8", thisMonth, 0, 0);
        CategoryList categories = Robolectric.buildActivity(CategoryList.class).setup().get();
        pick(categories, "Food", 1);
        ViewTransaction v = Robolectric.buildActivity(ViewTransaction.class, TestApp.started(categories, ViewTransaction.class)).setup().get();
        assertEquals("Food ", ((TextView) v.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(1, rows(v));

        // The add buttons hand the category on to AddPayment.
        v.findViewById(R.id.add_expenditure).performClick();
        AddPayment add = Robolectric.buildActivity(AddPayment.class, TestApp.started(v, AddPayment.class)).setup().get();
        assertEquals("Food", ((TextView) add.findViewById(R.id.category_name)).getText().toString());
        assertEquals(add.getString(R.string.expenses), ((TextView) add.findViewById(R.id.toolbar_title)).getText().toString());

        pick(v, "P12", 1);
        assertEquals(0, rows(v));
        assertEquals(v.getString(R.string.all_wallets_no_transactions), summary(v));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.export).getVisibility());
    }

    @Test
    public void aContactsTransactionsOpenForEditing() {
        long id = pay(Utils.CREDIT, wallet, "40", thisMonth, 0, grocer);
        pay(Utils.CREDIT, wallet, "9", thisMonth, 0, 0);
        ContactsList contacts = Robolectric.buildActivity(ContactsList.class).setup().get();
        ListView lv = contacts.findViewById(android.R.id.list);
        TestApp.waitFor(() -> lv.getChildCount() == 1);
        lv.performItemClick(lv.getChildAt(0), 0, grocer);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ViewTransaction v = Robolectric.buildActivity(ViewTransaction.class, TestApp.started(contacts, ViewTransaction.class)).setup().get();
        assertEquals(1, rows(v));
        assertEquals(difference(v, "40.0"), summary(v));

        pick(v, "P40", 0);
        Intent edit = TestApp.started(v, AddPayment.class);
        assertEquals("" + id, edit.getStringExtra("_id"));
        AddPayment add = Robolectric.buildActivity(AddPayment.class, edit).setup().get();
        assertEquals(add.getString(R.string.incomes), ((TextView) add.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(((TextView) add.findViewById(R.id.amount)).getText().toString().startsWith("40"));
    }
}
