/*
 * Tests the export of transactions to CSV, HTML and XLS files and the import of an XLS in the same
 * layout, each reached from the settings list or from an account's transaction list. seed()
 * inserts a fixed set of payments; save() taps an export button, checks the MIME type of the
 * create-document request and answers it with a cache file named by the request's title; sheet()
 * reads the first sheet back with Apache POI. Import tests build a workbook with workbook(), pass
 * it through the Import screen's get-content request and read back the provider's tables. Expected
 * dates come from one Calendar taken when the test object is made, so they follow the day the test
 * runs.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private final Context context = TestApp.context();
    /**
     * One snapshot shared by at() and day(), so the inserted dates and the expected date text
     * agree.
     */
    private final Calendar now = Calendar.getInstance();
    private long cash, bank;

    @Before
    public void upgraded() {
        TestApp.firstRunDone();
        Preferences.setIsUpgraded(context, true);
    }

    /** Clicks the setting with the given key in the settings list, as a tap on its row does. */
    static void clickSetting(Preferences settings, int keyId) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // Looks for the Preference whose key is the string for keyId and clicks its row with a
        // real row view, as a tap does.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && settings.getString(keyId).equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // A missing key fails the test instead of silently clicking nothing.
        throw new AssertionError("no setting " + settings.getString(keyId));
    }

    /** Answers the file picker the activity opened last with a file of the given name. */
    static File pick(Activity activity, String action, String name) {
        // Takes the request off the queue, so the next call sees the next request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        File file = new File(TestApp.context().getCacheDir(), name);
        // The answer carries a file URI in the cache folder, and the export writes its content
        // there.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    private File save(Activity export, int button, String mime) {
        export.findViewById(button).performClick();
        // Only peeks, leaving the request queued for pick() to take and answer.
        Intent request = shadowOf(export).peekNextStartedActivityForResult().intent;
        assertEquals(mime, request.getType());
        // The file takes the name the export suggests in EXTRA_TITLE, which is how the XLS name is
        // checked.
        return pick(export, Intent.ACTION_CREATE_DOCUMENT, request.getStringExtra(Intent.EXTRA_TITLE));
    }

    private long at(int monthsBack, int hour) {
        // A date monthsBack months before today on the same day of the month, at the given hour;
        // at(12, 9) is 9:00 twelve months back.
        return new DateSerializer(now.get(Calendar.YEAR), now.get(Calendar.MONTH) - monthsBack,
                now.get(Calendar.DAY_OF_MONTH), hour, 0).getSerializedDate();
    }

    private String day() {
        // Calendar months start at 0, hence the +1; the text is month - day - year with spaces,
        // the form used in the export's date cells.
        return (now.get(Calendar.MONTH) + 1) + " - " + now.get(Calendar.DAY_OF_MONTH) + " - " + now.get(Calendar.YEAR);
    }

    private String money(double amount) {
        // amount + "" turns 25.5 into "25.5" and 100 into "100.0" before the currency formatting.
        return Preferences.getFormattedCurrency(context, amount + "");
    }

    /** An expense, an income and a transfer today; one expense a year ago and one deleted. */
    private void seed() {
        cash = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Cash");
        bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        long shop = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Shop");
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, cash, Payment.CATERGORY_ID, food,
                Payment.CONTACT_ID, shop, Payment.CONTACT_NAME, "Shop", Payment.AMOUNT, "25.5", Payment.DESCRIPTION, "lunch",
                Payment.PAYMENT_DATE, at(0, 9));
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.CREDIT, Payment.ACCOUNT_ID, bank, Payment.CONTACT_NAME, "Boss",
                Payment.AMOUNT, "100", Payment.DESCRIPTION, "pay", Payment.PAYMENT_DATE, at(0, 10));
        // A transfer names a source and a destination account instead of ACCOUNT_ID, and it is
        // exported as "Cash -> Bank".
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.ACCOUNT_TRANSFER, Payment.SOURCE_ACCOUNT_ID, cash,
                Payment.DESTINATION_ACCOUNT_ID, bank, Payment.AMOUNT, "10", Payment.PAYMENT_DATE, at(0, 11));
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, cash, Payment.CONTACT_NAME, "Old",
                Payment.AMOUNT, "999", Payment.PAYMENT_DATE, at(12, 9));
        // Today's date but flagged deleted, so the export leaves it out.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, cash, Payment.CONTACT_NAME, "Gone",
                Payment.AMOUNT, "7", Payment.PAYMENT_DATE, at(0, 12), Payment.IS_DELETED, Utils.IS_DELETED);
    }

    private Export exportFromSettings() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        clickSetting(settings, R.string.preference_export);
        // The Export screen is built from the Intent the settings click started.
        return Robolectric.buildActivity(Export.class, TestApp.started(settings, Export.class)).setup().get();
    }

    private static List<List<String>> sheet(File xls) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(xls)) {
            // Only the first sheet is read, the one holding the exported rows.
            Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                List<String> cells = new ArrayList<>();
                Row row = sheet.getRow(r);
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    // A missing cell becomes null, so it can be told apart from a cell holding an
                    // empty string.
                    cells.add(row.getCell(c) == null ? null : row.getCell(c).toString());
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    @Test
    public void settingsExportWritesThePeriodAsCsvHtmlAndXls() throws Exception {
        seed();
        Export export = exportFromSettings();

        // The header, today's three payments in insert order and the two totals; the year-old and
        // the deleted payments are left out, and the transfer counts in neither total.
        List<String> csv = Files.readAllLines(save(export, R.id.csv_icon, "text/csv").toPath());
        assertEquals(List.of("Accounts,Type,Categories,Contacts,Amount ($),Date,Notes",
                "Cash,Expense,Food,Shop,25.5," + day() + ",lunch",
                "Bank,Income,,Boss,100.0," + day() + ",pay",
                "Cash -> Bank,Account transfer,,,10.0," + day() + ",",
                "Total income , " + money(100), "Total expense , " + money(25.5)), csv);

        String html = new String(Files.readAllBytes(save(export, R.id.html_icon, "text/html").toPath()));
        assertTrue(html.startsWith("<html><body><center><h1 style='color:#168da5;'>Bills and Budget Planner</h1>"));
        assertTrue(html.contains("<td style='border:1px solid #30475b;'>Cash -&gt; Bank</td>"
                + "<td style='border:1px solid #30475b;'>Account transfer</td>"));
        assertTrue(html.contains("<td style='border:1px solid #30475b;'>lunch</td>"));
        assertTrue(html.contains("Total income : <b> " + money(100) + "</b>"));
        assertTrue(html.contains("Total expense : <b>" + money(25.5) + "</b>"));
        // Neither the year-old payment nor the deleted one appears in the HTML.
        assertFalse(html.contains("Old") || html.contains("Gone"));

        File xls = save(export, R.id.excel_icon, "application/vnd.ms-excel");
        // The XLS takes the name the export suggested.
        assertEquals("Bills_and_Budget_Planner.xls", xls.getName());
        List<List<String>> rows = sheet(xls);
        assertEquals(List.of("Accounts", "Type", "Categories", "Contacts", "Amount ($)", "Date", "Notes"), rows.get(0));
        assertEquals(List.of("Cash", "Expense", "Food", "Shop", "25.5", day(), "lunch"), rows.get(1));
        // The transfer's category and contact cells exist and are empty rather than missing.
        assertEquals(List.of("Cash -> Bank", "Account transfer", "", "", "10.0", day(), ""), rows.get(3));
        // A total row has its label in column 3 and its formatted amount in column 4.
        assertEquals(List.of("Total income", money(100)), rows.get(4).subList(3, 5));
        assertEquals(List.of("Total expense", money(25.5)), rows.get(5).subList(3, 5));
        // Six rows: the header, three payments and two totals.
        assertEquals(6, rows.size());
    }

    @Test
    public void accountAndStartDateChosenOnTheExportScreenFilterTheRows() throws Exception {
        seed();
        Export export = exportFromSettings();
        export.findViewById(R.id.accounts).performClick();
        Intent accounts = TestApp.started(export, AccountFragmentActivity.class);
        // The account list's answer carries the account id and name as strings, and the button
        // then shows the chosen name.
        shadowOf(export).receiveResult(accounts, 1893, new Intent().putExtra("ac_id", "" + cash).putExtra("ac_name", "Cash"));
        assertEquals("Cash", ((TextView) export.findViewById(R.id.accounts)).getText().toString());
        export.findViewById(R.id.start_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The start date goes to January 1 two years back, so the year-old payment falls inside
        // the period.
        picker.updateDate(now.get(Calendar.YEAR) - 2, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date chosen in the dialog reach the screen before the export runs.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> csv = Files.readAllLines(save(export, R.id.csv_icon, "text/csv").toPath());
        // Five lines with only Cash's payments, the year-old one now included before today's.
        assertEquals(csv.toString(), 5, csv.size());
        assertTrue(csv.get(1).startsWith("Cash,Expense,,Old,999.0,"));
        assertTrue(csv.get(2).startsWith("Cash,Expense,Food,Shop,25.5,"));
        // The expense total adds both Cash expenses: 999 + 25.5 = 1024.5.
        assertEquals("Total expense , " + money(1024.5), csv.get(4));
    }

    @Test
    public void anEmptyPeriodWritesNoFile() {
        Export export = exportFromSettings();
        export.findViewById(R.id.excel_icon).performClick();
        // An empty database gives a toast and starts no file picker.
        assertEquals("There are no transactions to export", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(export).getNextStartedActivity());
    }

    @Test
    public void viewTransactionExportsTheShownAccountAndStaysForTheFilePicker() throws Exception {
        seed();
        Intent open = new Intent(context, ViewTransaction.class)
                .putExtra(Account.ACCOUNT_NAME, "Cash").putExtra(Payment.ACCOUNT_ID, "" + cash);
        ViewTransaction list = Robolectric.buildActivity(ViewTransaction.class, open).setup().get();
        list.findViewById(R.id.export).performClick();
        Export export = Robolectric.buildActivity(Export.class, TestApp.started(list, Export.class)).setup().get();
        export.findViewById(R.id.excel_icon).performClick();
        // The screen must still be open when the create-document answer comes back, or there would
        // be nothing to receive it.
        assertFalse("the picker's answer needs the screen alive", export.isFinishing());

        // The file name is chosen here; pick() checks only the request's action.
        File xls = pick(export, Intent.ACTION_CREATE_DOCUMENT, "cash.xls");
        List<List<String>> rows = sheet(xls);
        // The header, Cash's expense, the transfer and the two totals; the year-old expense is
        // outside the default period.
        assertEquals(5, rows.size());
        assertEquals("Cash", rows.get(1).get(0));
        assertEquals("Cash -> Bank", rows.get(2).get(0));
        // The income total is zero, because the only income was on Bank.
        assertEquals(List.of("Total income", money(0)), rows.get(3).subList(3, 5));
    }

    // ---- Import ----

    /** Writes an .xls in Export's layout: a header, the given rows, and the two total rows. */
    private File workbook(String[]... rows) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet("Transactions");
        String[] header = {"Accounts", "Type", "Categories", "Contacts", "Amount ($)", "Date", "Notes"};
        List<String[]> all = new ArrayList<>();
        all.add(header);
        all.addAll(List.of(rows));
        for (int r = 0; r < all.size(); r++) {
            Row row = sheet.createRow(r);
            // Every cell is written as text, including amounts and dates.
            for (int c = 0; c < all.get(r).length; c++) row.createCell(c).setCellValue(all.get(r)[c]);
        }
        for (String total : new String[] {"Total income", "Total expense"}) {
            // The totals follow the data rows, with the label in column 3 and the amount in column
            // 4 as the export writes them.
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            row.createCell(3).setCellValue(total);
            row.createCell(4).setCellValue("$ 1.00");
        }
        // The same cache file on every call, overwritten each time.
        File file = new File(context.getCacheDir(), "import.xls");
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    private Import importFromSettings(File xls) {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        clickSetting(settings, R.string.preference_import);
        Import screen = Robolectric.buildActivity(Import.class, TestApp.started(settings, Import.class)).setup().get();
        // The html_icon button on the Import screen opens the file picker.
        screen.findViewById(R.id.html_icon).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Answering the get-content request with the file's URI runs the import before this method
        // returns.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
        return screen;
    }

    private List<String> names(Uri uri, String column) {
        List<String> names = new ArrayList<>();
        // Sorted by the column itself, so the lists come out in name order.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, column)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private Cursor payments() {
        return context.getContentResolver().query(Payment.CONTENT_URI, null, null, null, "_id");
    }

    @Test
    public void settingsImportBringsRowsInAndCreatesWhatTheyName() throws Exception {
        // Bank exists before the import, while Wallet, Food and Shop must be created from the rows
        // that name them.
        bank = TestApp.insert(Account.CONTENT_URI, Account.ACCOUNT_NAME, "Bank");
        File xls = workbook(new String[] {"Wallet", "Expense", "Food", "Shop", "25.5", "3 - 5 - 2024", "lunch"},
                new String[] {"Wallet -> Bank", "Account transfer", "", "", "10.0", "3 - 6 - 2024", ""});

        Import screen = importFromSettings(xls);

        // An empty error text means no row was rejected.
        assertEquals("", ((TextView) screen.findViewById(R.id.error_message)).getText().toString());
        assertEquals("Reading completed", ((TextView) screen.findViewById(R.id.status_message)).getText().toString());
        assertEquals(List.of("Bank", "Wallet"), names(Account.CONTENT_URI, Account.ACCOUNT_NAME));
        assertEquals(List.of("Food"), names(Category.CONTENT_URI, Category.CATERGORY_NAME));
        assertEquals(List.of("Shop"), names(Contact.CONTENT_URI, Contact.CONTACT_NAME));
        try (Cursor c = payments()) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(Utils.DEBIT, c.getInt(c.getColumnIndex(Payment.TYPE)));
            assertEquals("25.5", c.getString(c.getColumnIndex(Payment.AMOUNT)));
            assertEquals("Shop", c.getString(c.getColumnIndex(Payment.CONTACT_NAME)));
            assertEquals("lunch", c.getString(c.getColumnIndex(Payment.DESCRIPTION)));
            // The sheet's month - day - year becomes a DateSerializer date with a zero-based
            // month, so month 3 on the sheet is 2 here.
            assertEquals(new DateSerializer(2024, 2, 5, 0, 0).getSerializedDate(), c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE)));
            c.moveToNext();
            assertEquals(Utils.ACCOUNT_TRANSFER, c.getInt(c.getColumnIndex(Payment.TYPE)));
            // "Wallet -> Bank" is split at the arrow: the existing Bank is the destination.
            assertEquals(bank, c.getLong(c.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID)));
            // The source is Wallet, created by the import after Bank and so given a larger id.
            assertTrue(c.getLong(c.getColumnIndex(Payment.SOURCE_ACCOUNT_ID)) > bank);
        }
    }

    @Test
    public void importRejectsBadRowsByNumberAndKeepsTheGoodOnes() throws Exception {
        TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Shop");
        // Rows are numbered from 2, after the header; each of the first eight has one fault, and
        // the last one, in lower case with an empty amount and a time after the date, is kept.
        File xls = workbook(
                new String[] {"Cash", "Loan", "", "Shop", "1", "1-2-2024", ""},
                new String[] {"", "Expense", "", "Shop", "1", "1-2-2024", ""},
                new String[] {"Cash", "Income", "", "", "1", "1-2-2024", ""},
                new String[] {"Cash", "Income", "", "Shop", "1", "", ""},
                new String[] {"Cash", "Income", "", "Shop", "1,5", "1-2-2024", ""},
                new String[] {"Cash", "Income", "", "Shop", "1", "2024/01/02", ""},
                new String[] {"Cash", "Account transfer", "", "", "1", "1-2-2024", ""},
                new String[] {"A->B->C", "Account transfer", "", "", "1", "1-2-2024", ""},
                new String[] {"cash", "income", "", "shop", "", "1 - 2 - 2024 10:30", "kept"});

        Import screen = importFromSettings(xls);

        String errors = ((TextView) screen.findViewById(R.id.error_message)).getText().toString();
        String[] expected = {"Invalid transaction type", "Account is missing", "Contact is missing", "Date is missing",
                "Invalid amount", "Invalid date", "Invalid transfer", "Invalid transfer"};
        for (int i = 0; i < expected.length; i++) {
            // The row number in each message is the array index plus 2.
            assertTrue(errors, errors.contains("Row No. " + (i + 2) + ": " + expected[i]));
        }
        // Splitting at "Row No." gives one more part than there are errors, so exactly eight rows
        // were rejected.
        assertEquals(errors, expected.length, errors.split("Row No.").length - 1);
        try (Cursor c = payments()) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The empty amount of the kept row is stored as "0".
            assertEquals("0", c.getString(c.getColumnIndex(Payment.AMOUNT)));
            assertEquals("Shop", c.getString(c.getColumnIndex(Payment.CONTACT_NAME)));
            assertEquals("kept", c.getString(c.getColumnIndex(Payment.DESCRIPTION)));
        }
        // "shop" matched the existing contact Shop regardless of case, so no new contact was made.
        assertEquals(List.of("Shop"), names(Contact.CONTENT_URI, Contact.CONTACT_NAME));
    }
}
