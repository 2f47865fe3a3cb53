/*
 * Robolectric tests of the account transfer screen, reached three ways: from the accounts list's
 * context menu, from the quick-add widget trampoline, and through AddPayment when an existing
 * transfer row is opened. Accounts and list handling come from AccountsTest helpers, and transfer
 * rows are inserted directly through TestApp. Each test fills the form's EditText fields by view
 * id, clicks the transfer button, and then checks whether the screen finished, the stored Payment
 * rows, the balances worked out from DBProvider totals, or the toast shown for rejected input.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.AccountsTest.account;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.contextItem;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.count;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.list;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.money;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.pick;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.rowOf;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.selrivik.android.billsbudgetplanner.add.AccountTransfer;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

    static void set(AccountTransfer t, int id, String text) {
        ((EditText) t.findViewById(id)).setText(text);
    }

    static String text(AccountTransfer t, int id) {
        return ((EditText) t.findViewById(id)).getText().toString();
    }

    /**
     * Revenue total minus expense total for one account. The assertions below expect the amount
     * given to account() and transfers to show up here: Bank at 100, less a 30 transfer, gives 70.
     */
    static double balance(long account) {
        return DBProvider.getAccountTotalRevenue(TestApp.context(), account)
                - DBProvider.getAccountTotalExpense(TestApp.context(), account);
    }

    @Test
    public void transferFromTheAccountsListMovesTheAmountBetweenBalances() {
        account("Bank", "100");
        account("Cash", "10");
        ActivityController<AccountFragmentActivity> c = AccountsTest.openAccounts();
        ListView lv = list(c.get());
        // Chooses transfer from the Bank row's context menu, so the screen it starts has Bank
        // already filled in as the source.
        contextItem(lv, rowOf(lv, "Bank"), R.id.context_account_transfer);

        AccountTransfer t = Robolectric.buildActivity(AccountTransfer.class,
                TestApp.started(c.get(), AccountTransfer.class)).setup().get();
        assertEquals("Bank", text(t, R.id.from_account));
        pick(t, R.id.to_account, "Cash");
        set(t, R.id.amount, "25");
        set(t, R.id.description, "rent");
        AccountsTest.balanceWidgetUpdated();
        t.findViewById(R.id.transfer).performClick();
        assertTrue(t.isFinishing());
        // Saving the transfer must also have updated the balance widget.
        assertTrue(AccountsTest.balanceWidgetUpdated());

        // Pausing and resuming makes the list reload, and the reload runs off the main thread, so
        // the test waits for it. Bank goes 100 - 25 = 75 and Cash goes 10 + 25 = 35.
        c.pause().resume();
        TestApp.waitFor(() -> rowText(lv, rowOf(lv, "Bank"), R.id.amount).equals(money("75.0")));
        assertEquals(money("35.0"), rowText(lv, rowOf(lv, "Cash"), R.id.amount));
        // The save writes exactly one Payment row of type 3 with the typed description.
        assertEquals(1, count(Payment.CONTENT_URI, "type = 3 AND description = 'rent'"));
    }

    @Test
    public void quickAddWidgetOpensTheTransferScreenOnceTheFirstRunIsDone() {
        // The same trampoline intent is used twice. The first time the first run is not done, so
        // it sends the user to MainActivity instead.
        Intent widget = new Intent(TestApp.context(), AddTransferFromWidget.class);
        AddTransferFromWidget early = Robolectric.buildActivity(AddTransferFromWidget.class, widget).setup().get();
        TestApp.started(early, MainActivity.class);

        TestApp.firstRunDone();
        AddTransferFromWidget w = Robolectric.buildActivity(AddTransferFromWidget.class, widget).setup().get();
        // Once the first run is done, the trampoline finishes itself and starts AccountTransfer
        // with no source account and an amount of "0".
        assertTrue(w.isFinishing());
        AccountTransfer t = Robolectric.buildActivity(AccountTransfer.class,
                TestApp.started(w, AccountTransfer.class)).setup().get();
        assertEquals("", text(t, R.id.from_account));
        assertEquals("0", text(t, R.id.amount));
    }

    @Test
    public void editingATransferRewritesItsRow() {
        TestApp.firstRunDone();
        long bank = account("Bank", "100");
        long cash = account("Cash", "0");
        account("Card", "0");
        // The expected date at 188 passes month 5 for the same day that is built here with 4, so
        // the two calls count months from different bases.
        long when = new DateSerializer(2023, 4, 9, 14, 30).getSerializedDate();
        // A stored transfer of 20 from Bank to Cash, written straight to the provider with no
        // screen involved.
        long id = TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER,
                Payment.SOURCE_ACCOUNT_ID, bank, Payment.DESTINATION_ACCOUNT_ID, cash, Payment.AMOUNT, "20",
                Payment.DESCRIPTION, "old", Payment.PAYMENT_DATE, when);

        // A transfer opened for editing from a transactions list is handed on by AddPayment.
        AddPayment p = Robolectric.buildActivity(AddPayment.class,
                new Intent(TestApp.context(), AddPayment.class).putExtra("_id", "" + id)).setup().get();
        // AddPayment receives the row id as a String "_id" extra and hands the transfer on to
        // AccountTransfer, which fills in every field from the row.
        AccountTransfer t = Robolectric.buildActivity(AccountTransfer.class,
                TestApp.started(p, AccountTransfer.class)).setup().get();
        assertEquals("Bank", text(t, R.id.from_account));
        assertEquals("Cash", text(t, R.id.to_account));
        assertEquals("20", text(t, R.id.amount));
        assertEquals("old", text(t, R.id.description));
        assertEquals(Preferences.getFormattedDate(TestApp.context(), 2023, 5, 9), text(t, R.id.date));

        pick(t, R.id.to_account, "Card");
        set(t, R.id.amount, "30");
        t.findViewById(R.id.transfer).performClick();
        assertTrue(t.isFinishing());

        // There is still one row, so editing rewrote the existing row and did not insert a second
        // one.
        assertEquals(1, count(Payment.CONTENT_URI, null));
        // Bank is now 100 - 30 = 70, and Cash is back to 0 because the transfer now goes to Card.
        assertEquals(70.0, balance(bank), 0);
        assertEquals(0.0, balance(cash), 0);
        try (Cursor c = TestApp.context().getContentResolver().query(Payment.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            // The date was not touched in the form, so the stored value stays the same.
            assertEquals(when, c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE)));
            assertEquals(30.0, c.getDouble(c.getColumnIndex(Payment.AMOUNT)), 0);
        }
    }

    @Test
    public void saveRefusesMissingOrEqualAccountsAndEmptyOrBadAmounts() {
        TestApp.firstRunDone();
        long bank = account("Bank", "100");
        account("Cash", "0");
        // Started with no intent, so the form begins empty and the same screen is reused for every
        // case.
        AccountTransfer t = Robolectric.buildActivity(AccountTransfer.class).setup().get();
        // Each case holds source, destination, amount, and the name of the string resource whose
        // text the toast must show. An empty name means that account is left unpicked.
        String[][] cases = {
                { "", "", "5", "from_account_error" },
                { "Bank", "", "5", "to_account_error" },
                { "Bank", "Bank", "5", "transfer_account_name_msg" },
                { "Bank", "Cash", " ", "enter_amount" },
                { "Bank", "Cash", "0", "LEnterValidAmount" },
                { "Bank", "Cash", "-4", "LEnterValidAmount" },
                { "Bank", "Cash", "4x", "LEnterValidAmount" },
        };
        for (String[] k : cases) {
            // Choices carry over between cases, so an account is picked only when it differs from
            // the current one. For example, the last three cases keep Bank and Cash from the
            // fourth.
            if (!k[0].isEmpty() && !text(t, R.id.from_account).equals(k[0])) pick(t, R.id.from_account, k[0]);
            if (!k[1].isEmpty() && !text(t, R.id.to_account).equals(k[1])) pick(t, R.id.to_account, k[1]);
            set(t, R.id.amount, k[2]);
            t.findViewById(R.id.transfer).performClick();
            assertFalse(k[3], t.isFinishing());
            // Turns the resource name into its id at run time, so the expected text follows the
            // current locale's strings.
            int msg = TestApp.context().getResources().getIdentifier(k[3], "string", TestApp.context().getPackageName());
            assertEquals(TestApp.context().getString(msg), ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected cases wrote a row.
        assertEquals(0, count(Payment.CONTENT_URI, null));

        set(t, R.id.amount, "12.34567");
        t.findViewById(R.id.transfer).performClick();
        assertTrue(t.isFinishing());
        assertEquals(100 - 12.346, balance(bank), 1e-9);
    }
}
