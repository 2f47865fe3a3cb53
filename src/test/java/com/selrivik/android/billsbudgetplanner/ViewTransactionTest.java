/*
 * Robolectric tests of the ViewTransaction screen, opened from the context menu of an account,
 * category or contact row. setUp marks the first run done, adds two accounts and fixes the start
 * of the current month. Payments and transfers are then inserted with TestApp, and the helpers
 * open the screen, pick filter options from the dialog each filter button shows, and check the
 * list's row count and the summary's difference text. The figures expected under each filter come
 * from the rows each test inserts.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.MonthListsTest.pick;
import static com.selrivik.android.billsbudgetplanner.PaymentsTest.text;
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
    /**
     * Row ids of the two accounts, and the serialized date of the first day of the current month
     * at 00:00.
     */
    long wallet, bank, thisMonth;

    @Before
    public void setUp() {
        TestApp.firstRunDone();
        wallet = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Wallet");
        bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
        DateSerializer now = new DateSerializer();
        thisMonth = new DateSerializer(now.getYear(), now.getMonth(), 1, 0, 0).getSerializedDate();
    }

    /**
     * Inserts a payment with the contact name "P" plus the amount, and one extra column, either a
     * category or a contact id. A value of 0 there links the row to nothing.
     */
    long pay(int type, long account, String amount, long date, String column, long value) {
        return TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, type, Payment.ACCOUNT_ID, account, Payment.AMOUNT, amount,
                Payment.PAYMENT_DATE, date, Payment.CONTACT_NAME, "P" + amount, column, value);
    }

    /**
     * Transfers fill the source and destination columns instead of ACCOUNT_ID, and all of them
     * fall on the first of this month.
     */
    void transfer(long from, long to, String amount) {
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER, Payment.SOURCE_ACCOUNT_ID, from,
                Payment.DESTINATION_ACCOUNT_ID, to, Payment.AMOUNT, amount, Payment.PAYMENT_DATE, thisMonth);
    }

    /** Picks the "transactions" item of a row in a list screen and opens the transaction view it starts. */
    static ViewTransaction open(Activity from, long row, int item) {
        // The list screens use android.R.id.list. The row is picked by its id, not by its
        // position.
        pick(from.findViewById(android.R.id.list), row, item);
        return Robolectric.buildActivity(ViewTransaction.class, TestApp.started(from, ViewTransaction.class)).setup().get();
    }

    /**
     * Clicks a filter button, then the given position in the dialog it opened.
     */
    static void choose(ViewTransaction v, int button, int option) {
        v.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    static void shows(ViewTransaction v, int rows, String difference) {
        assertEquals(rows, ((ListView) v.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(v.getString(R.string.difference) + " " + Preferences.getFormattedCurrency(v, difference), text(v, R.id.summary));
    }

    @Test
    public void anAccountsTransactionsAreFilteredByTypeAndPeriodWithTheirDifference() {
        // Wallet this month: +100, -30, 20 out by transfer and 5 in by transfer, which nets 55
        // over 4 rows. Bank's 50 is not included.
        pay(Utils.CREDIT, wallet, "100", thisMonth, Payment.CATERGORY_ID, 0);
        pay(Utils.DEBIT, wallet, "30", thisMonth, Payment.CATERGORY_ID, 0);
        pay(Utils.DEBIT, bank, "50", thisMonth, Payment.CATERGORY_ID, 0);
        transfer(wallet, bank, "20");
        transfer(bank, wallet, "5");
        // One day before the first of this month, so this row falls in the previous month and is
        // left out of the default period.
        pay(Utils.CREDIT, wallet, "1000", thisMonth - 24 * 3600 * 1000L, Payment.CATERGORY_ID, 0);

        // Item 3 of the accounts list's context menu opens the transactions.
        ViewTransaction v = open(Robolectric.buildActivity(AccountFragmentActivity.class).setup().get(), wallet, 3);
        assertEquals("Wallet ", text(v, R.id.toolbar_title));
        shows(v, 4, "55.0");
        TextView summary = v.findViewById(R.id.summary);
        // A positive difference is shown in the credit colour.
        assertEquals(Preferences.getAppTheme(v).getCreditAmountColor(), summary.getCurrentTextColor());

        // Option 1 keeps only the debit of 30, which is shown in the debit colour. Option 2 keeps
        // the two transfers, 20 and 5, shown as 15. Option 3 brings all types back.
        choose(v, R.id.trans_filter, 1);
        shows(v, 1, "30.0");
        assertEquals(Preferences.getAppTheme(v).getDebitAmountColor(), summary.getCurrentTextColor());
        choose(v, R.id.trans_filter, 2);
        shows(v, 2, "15.0");
        choose(v, R.id.trans_filter, 3);

        // Option 10 removes the time limit, adding the earlier 1000 to make 5 rows and 1055.
        // Option 3 then narrows the period to the month holding only that row.
        choose(v, R.id.time_filter, 10);
        shows(v, 5, "1055.0");
        assertEquals(v.getString(R.string.all_transactions), text(v, R.id.monthYear));
        choose(v, R.id.time_filter, 3);
        shows(v, 1, "1000.0");
    }

    @Test
    public void aCategorysTransactionsCanBeAddedToAndDeletedFrom() {
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        long id = pay(Utils.DEBIT, wallet, "12", thisMonth, Payment.CATERGORY_ID, food);
        pay(Utils.DEBIT, wallet, "8", thisMonth, Payment.CATERGORY_ID, 0);
        // Only the 12 linked to Food is listed. The uncategorised 8 is left out.
        ViewTransaction v = open(Robolectric.buildActivity(CategoryList.class).setup().get(), food, 1);
        assertEquals("Food ", text(v, R.id.toolbar_title));
        shows(v, 1, "12.0");

        // The add buttons hand the category on to AddPayment.
        v.findViewById(R.id.add_expenditure).performClick();
        AddPayment add = Robolectric.buildActivity(AddPayment.class, TestApp.started(v, AddPayment.class)).setup().get();
        assertEquals("Food", text(add, R.id.category_name));
        assertEquals(add.getString(R.string.expenses), text(add, R.id.toolbar_title));

        // Context item 1 deletes the only row, which leaves the empty message and hides the export
        // button.
        pick(v.findViewById(android.R.id.list), id, 1);
        assertEquals(v.getString(R.string.all_wallets_no_transactions), text(v, R.id.summary));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.export).getVisibility());
    }

    @Test
    public void aContactsTransactionsOpenForEditing() {
        long grocer = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Grocer");
        long id = pay(Utils.CREDIT, wallet, "40", thisMonth, Payment.CONTACT_ID, grocer);
        pay(Utils.CREDIT, wallet, "9", thisMonth, Payment.CONTACT_ID, 0);
        // Only the 40 linked to Grocer is listed. The 9 with contact id 0 is left out.
        ViewTransaction v = open(Robolectric.buildActivity(ContactsList.class).setup().get(), grocer, 1);
        shows(v, 1, "40.0");

        // Context item 0 opens the row in AddPayment, passing its id as a String "_id" extra. A
        // credit opens under the incomes title.
        pick(v.findViewById(android.R.id.list), id, 0);
        Intent edit = TestApp.started(v, AddPayment.class);
        assertEquals("" + id, edit.getStringExtra("_id"));
        AddPayment add = Robolectric.buildActivity(AddPayment.class, edit).setup().get();
        assertEquals(add.getString(R.string.incomes), text(add, R.id.toolbar_title));
        assertTrue(text(add, R.id.amount).startsWith("40"));
    }
}
