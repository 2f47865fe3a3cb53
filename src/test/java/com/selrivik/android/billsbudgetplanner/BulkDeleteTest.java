/*
 * Exercises the bulk delete setting and the BulkDelete screen: choosing a date range, an account
 * or a contact, counting the matching transactions and bills in a confirmation, and removing them
 * on Yes. Rows are seeded through the content provider with dates relative to now via at, and live
 * reads back the names of rows that are not flagged deleted. The screen opens only after
 * Preferences.setIsUpgraded is set to true; before that the setting shows an upgrade dialog
 * instead.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.ExportImportTest.clickSetting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BulkDeleteTest {
    private final Context context = TestApp.context();
    private final Calendar now = Calendar.getInstance();

    /**
     * Same day of the month at noon, shifted back by whole months; a negative count moves forward,
     * as at(-1) does for the upcoming bill.
     */
    private long at(int monthsBack) {
        return new DateSerializer(now.get(Calendar.YEAR), now.get(Calendar.MONTH) - monthsBack,
                now.get(Calendar.DAY_OF_MONTH), 12, 0).getSerializedDate();
    }

    private void payment(String name, long account, long source, long destination, int monthsBack) {
        // A payment with a source account becomes a transfer between source and destination;
        // otherwise it is a debit on account. Its contact_name doubles as the label that live
        // reads back.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, source > 0 ? Utils.ACCOUNT_TRANSFER : Utils.DEBIT,
                Payment.ACCOUNT_ID, account, Payment.SOURCE_ACCOUNT_ID, source, Payment.DESTINATION_ACCOUNT_ID, destination,
                Payment.CONTACT_NAME, name, Payment.AMOUNT, "5", Payment.PAYMENT_DATE, at(monthsBack));
    }

    private List<String> live(Uri uri) {
        List<String> names = new ArrayList<>();
        // Rows with a null is_deleted are the ones still in use; sorting by name keeps the
        // expected lists in a fixed order.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {"contact_name"},
                "is_deleted IS NULL", null, "contact_name")) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private BulkDelete open() {
        // Reaches BulkDelete through the settings entry, as a user does, and builds it from the
        // intent that entry started.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        clickSetting(settings, R.string.preference_bulk_delete);
        return Robolectric.buildActivity(BulkDelete.class, TestApp.started(settings, BulkDelete.class)).setup().get();
    }

    /** Clicks delete and returns the confirmation it shows. */
    private static Dialog askToDelete(BulkDelete screen, String message) {
        // The confirmation's text holds the counts, so checking it shows what would be removed
        // before anything is.
        screen.findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.tvmessagedialogtext)).getText().toString());
        return dialog;
    }

    @Test
    public void settingsBulkDeleteRemovesPaymentsAndBillsOfTheChosenDates() {
        // Without the upgrade flag the setting opens the upgrade dialog (second test) instead of
        // BulkDelete.
        Preferences.setIsUpgraded(context, true);
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        payment("today", cash, 0, 0, 0);
        payment("last month", cash, 0, 0, 1);
        payment("last year", cash, 0, 0, 12);
        TestApp.insert(Bill.CONTENT_URI, Bill.ACCOUNT_ID, cash, Bill.CONTACT_NAME, "rent", Bill.AMOUNT, "9", Bill.PAYMENT_DATE, at(0));
        // A bill dated a month ahead, to show that the range stops before it.
        TestApp.insert(Bill.CONTENT_URI, Bill.ACCOUNT_ID, cash, Bill.CONTACT_NAME, "next", Bill.AMOUNT, "9", Bill.PAYMENT_DATE, at(-1));
        BulkDelete screen = open();

        screen.findViewById(R.id.start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Start moves back to the 1st two months ago; the end is left at its default.
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) - 2, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts are 2 payments (today, last month) and 1 bill (rent); last year falls before the
        // start and next month's bill after the end. The message spacing must match exactly.
        askToDelete(screen, "Transactions: 2\nBills: 1 \n\n Are you sure?").findViewById(R.id.bmessageDialogYes).performClick();
        // The rows go off the main thread: the click returns with the progress still up.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The deletion finishes when the progress dialog closes.
        TestApp.waitFor(() -> !progress.isShowing());

        // The total is 2 + 1 = 3 across both tables.
        assertEquals("Total entries deleted : 3", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("last year"), live(Payment.CONTENT_URI));
        assertEquals(List.of("next"), live(Bill.CONTENT_URI));
        // After a bulk delete the accounts balance widget is asked to update through an
        // ACTION_APPWIDGET_UPDATE broadcast.
        assertTrue("widgets redraw", shadowOf((Application) context).getBroadcastIntents().stream().anyMatch(i ->
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())
                        && i.getComponent().getClassName().equals(WidgetProviderAccountsBalance.class.getName())));
    }

    @Test
    public void theAccountChoiceTakesTransfersBothWaysAndNoKeepsEverything() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        clickSetting(settings, R.string.preference_bulk_delete);
        // Not upgraded yet: the setting shows the upgrade dialog and starts no screen.
        assertEquals(context.getString(R.string.download_pro),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());

        Preferences.setIsUpgraded(context, true);
        long cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        long bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
        long shop = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Shop");
        payment("bank", bank, 0, 0, 0);
        // Transfers carry no account id, only source and destination, so choosing an account must
        // look at both of those.
        payment("in", 0, cash, bank, 0);
        payment("out", 0, bank, cash, 0);
        payment("cash", cash, 0, 0, 0);
        BulkDelete screen = open();
        screen.findViewById(R.id.account_name).performClick();
        // 1893 is the account picker's result code; the id is passed as a string.
        shadowOf(screen).receiveResult(TestApp.started(screen, AccountFragmentActivity.class), 1893,
                new Intent().putExtra("ac_id", "" + bank).putExtra("ac_name", "Bank"));
        assertEquals("Bank", ((TextView) screen.findViewById(R.id.account_name)).getText().toString());

        // Three match Bank: its own debit plus both transfers, whichever direction. No removes
        // nothing, so all four remain.
        askToDelete(screen, "Transactions: 3\n\n Are you sure?").findViewById(R.id.bmessageDialogNo).performClick();
        assertEquals(4, live(Payment.CONTENT_URI).size());
        askToDelete(screen, "Transactions: 3\n\n Are you sure?").findViewById(R.id.bmessageDialogYes).performClick();
        // Waits for the progress dialog that the Yes answer opened to close.
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("cash"), live(Payment.CONTENT_URI));

        // Kept to prove the next delete opens no new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.contact_name).performClick();
        // 1895 is the contact picker's result code; no payment is named Shop.
        shadowOf(screen).receiveResult(TestApp.started(screen, ContactsList.class), 1895,
                new Intent().putExtra("cont_id", "" + shop).putExtra("cont_name", "Shop"));
        // With no matching rows, delete shows a toast and never reaches the confirmation.
        screen.findViewById(R.id.delete).performClick();
        assertEquals("There are no transactions to export", ShadowToast.getTextOfLatestToast());
        assertSame(last, ShadowDialog.getLatestDialog());
    }
}
