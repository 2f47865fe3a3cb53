/*
 * Records a money transfer between two accounts as a Payment row of type Utils.ACCOUNT_TRANSFER,
 * and edits an existing transfer when an "_id" extra is given. onCreate builds the form with
 * defaults of today at 00:00 and an amount of 0, loads any existing transfer and the names of its
 * accounts, and may preselect the source account from an account id extra. The account fields and
 * the amount field open other activities for a result, and onActivityResult writes the chosen
 * names, ids or amount back into the form. The fields year, month, day, hours and mins are shared
 * by the picker listeners, updateDate/updateTime and transferAmount. Saving validates the form,
 * inserts or updates the row, runs budget checks for both accounts, refreshes the home screen
 * widgets and closes the screen.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.AccountFragmentActivity;
import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;

public class AccountTransfer extends Activity {
    Context context;
    EditText amount, date, time;
    TextView mTitle;
    TextView dateTextView, amountTextView, fromAccountTextView,
            toAccountTextView, notesTextView, lastModifiedDate, totalAmount,
            totalAmountDetails;
    Button save;
    /**
     * Month is zero-based, as Calendar and DatePicker supply it; updateDate adds one only for
     * display.
     */
    int day;
    int month;
    int year;
    /**
     * Hours are 0–23, the range TimePickerDialog reports and accepts.
     */
    int hours, mins;
    EditText notes, fromAccount, toAccount;
    /**
     * Zero means no account has been chosen; transferAmount refuses to save while either id is 0.
     */
    long fromId = 0, toId = 0;
    /**
     * These flags tell onActivityResult which field the picked account belongs to; only
     * isFromAccountClick is tested, so any other case fills the destination account.
     */
    boolean isFromAccountClick = false, isToAccountClick = false;
    /**
     * Locale decimal separator as a one-character string: amounts are shown with it but stored and
     * passed to the calculator with '.', so "12,5" on a comma locale becomes "12.5".
     */
    String decimalSeparator = "";
    /**
     * Set only when the "_id" extra matched a row that is not deleted; it switches transferAmount
     * from insert to update and stops CREATED_DATE from being overwritten.
     */
    boolean is_update = false;
    long paymentId = 0;
    Toolbar toolbar;

    /**
     * Stores the picked date in the shared fields and redraws the date field.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int yearDate, int monthOfYear,
                              int dayOfMonth) {
            year = yearDate;
            month = monthOfYear;
            day = dayOfMonth;
            updateDate();
        }

    };
    /**
     * Stores the picked time in the shared fields and redraws the time field.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int selectedHours,
                              int selectedMins) {
            hours = selectedHours;
            mins = selectedMins;
            updateTime();

        }
    };

    /**
     * Guards requestWindowFeature so it runs once per instance; the call is only valid before
     * setContentView.
     */
    boolean isNoTitleCalled = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the views inflated later pick it up.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        if (!isNoTitleCalled) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {

            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.account_transfer);
        Intent intent = getIntent();
        // Without data the later lookup of an existing payment would have no URI, so it defaults
        // to the payments table.
        if (intent.getData() == null) {
            intent.setData(Payment.CONTENT_URI);
        }
        context = this;
        toolbar = findViewById(R.id.toolbar);
        mTitle = toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.transfer);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.header_line).setVisibility(View.GONE);
        save = findViewById(R.id.transfer);
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        decimalSeparator = symbol.getDecimalSeparator() + "";
        fromAccountTextView = findViewById(R.id.fromAccountTextView);
        toAccountTextView = findViewById(R.id.toAccountTextView);

        amountTextView = findViewById(R.id.amountTextView);
        dateTextView = findViewById(R.id.dateTextView);

        notesTextView = findViewById(R.id.descriptionTextView);

        fromAccount = findViewById(R.id.from_account);
        toAccount = findViewById(R.id.to_account);
        amount = findViewById(R.id.amount);
        notes = findViewById(R.id.description);

        // The amount starts at "0", so saving without entering a value fails the greater-than-zero
        // check in transferAmount.
        amount.setText("0");
        toAccount.setText("");

        date = findViewById(R.id.date);
        time = findViewById(R.id.time);

        // When time is hidden, hours and mins keep their values (00:00 for a new entry) and are
        // still saved in the payment date.
        boolean showTime = Preferences.getIsShowTransTime(context);
        if (showTime) {
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }

        fromAccount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                isFromAccountClick = true;
                isToAccountClick = false;
                showAccountsList();

            }
        });

        toAccount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                isToAccountClick = true;
                isFromAccountClick = false;
                showAccountsList();
            }
        });

        amount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showCalculator();

            }
        });

        // A new transfer defaults to today at midnight; an existing transfer overwrites these
        // values further down.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        hours = 0;
        mins = 0;

        updateTime();
        updateDate();

        // open a date picker when the date field is clicked
        date.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                new DatePickerDialog(context, dateSetListener, year, month, day)
                        .show();
            }
        });

        time.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The false argument shows the picker in 12-hour mode; the stored hours stay 0–23.
                new TimePickerDialog(context, timePickerListener, hours, mins,
                        false).show();
            }
        });

        save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                transferAmount();
            }

        });

        TableRow row = (TableRow) findViewById(R.id.notes_row);

        row.setVisibility(View.VISIBLE);

        lastModifiedDate = (TextView) findViewById(R.id.last_modified);
        lastModifiedDate.setVisibility(View.GONE);

        // Loading an existing transfer: soft-deleted rows are excluded, so a deleted id leaves the
        // form in new-entry mode with is_update false.
        if (intent.hasExtra("_id")) {
            String paymentId = getIntent().getStringExtra("_id");

            String mSelectionClause = "( is_deleted IS NULL  OR is_deleted != "
                    + Utils.IS_DELETED + " )  AND _id = ?";
            String[] projection = new String[]{"_id", Payment.TYPE,
                    Payment.AMOUNT, Payment.SOURCE_ACCOUNT_ID,
                    Payment.DESTINATION_ACCOUNT_ID, Payment.PAYMENT_DATE,
                    Payment.DESCRIPTION, "modified_date"};

            Cursor cursor = getContentResolver().query(getIntent().getData(),
                    projection, mSelectionClause, new String[]{paymentId},
                    Payment.DEFAULT_SORT_ORDER);
            // With no matching row nothing is loaded, and only the cursor is closed.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                is_update = true;
                int idIndex = cursor
                        .getColumnIndex("_id");
                this.paymentId = cursor.getLong(idIndex);

                int fromAccountIndex = cursor
                        .getColumnIndex(Payment.SOURCE_ACCOUNT_ID);

                fromId = cursor.getLong(fromAccountIndex);
                int toAccountIndex = cursor
                        .getColumnIndex(Payment.DESTINATION_ACCOUNT_ID);

                toId = cursor.getLong(toAccountIndex);


                int amountIndex = cursor.getColumnIndex(Payment.AMOUNT);

                // The stored double is rounded by the preference rules and shown with the locale
                // separator, e.g. 12.5 becomes "12,5" on a comma locale.
                String amountStr = cursor.getDouble(amountIndex) + "";
                amountStr = Preferences.getRoundOffAmount(amountStr);
                amountStr = amountStr.replace(".", decimalSeparator);

                amount.setText(amountStr);

                lastModifiedDate.setVisibility(View.VISIBLE);
                if (cursor.getString(cursor
                        .getColumnIndex("modified_date")) != null) {
                    lastModifiedDate.setText(getString(R.string.LetzteAenderungen)
                            + " : "
                            + cursor.getString(cursor
                            .getColumnIndex("modified_date")));
                }

                int dateIndex = cursor.getColumnIndex(Payment.PAYMENT_DATE);
                long paymentDate = cursor.getLong(dateIndex);
                // The stored long is decoded into the same fields the pickers fill, so reopening
                // shows the saved date and time.
                DateSerializer date = new DateSerializer(paymentDate);
                year = date.getYear();
                month = date.getMonth();
                day = date.getDay();
                hours = date.getHours();
                mins = date.getMinutes();

                updateTime();

                int notesIndex = cursor.getColumnIndex(Payment.DESCRIPTION);

                notes.setText(cursor.getString(notesIndex));
                updateDate();

                // All non-deleted accounts are scanned to find the names for fromId and toId; a
                // deleted account leaves its field empty while its id stays set. Because of the
                // else-if, when both ids are equal only the source name is filled.
                String accountsSelection = "( is_deleted IS NULL  OR is_deleted != "
                        + Utils.IS_DELETED + " ) ";
                Cursor c = getContentResolver().query(Account.CONTENT_URI,
                        AccountsListFragment.PROJECTION, accountsSelection, null,
                        Account.DEFAULT_SORT_ORDER);
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    int idx = c.getColumnIndex("_id");

                    if (fromId == c.getLong(idx)) {
                        int idx1 = c.getColumnIndex(Account.ACCOUNT_NAME);
                        fromAccount.setText(c.getString(idx1));

                    } else if (toId == c.getLong(idx)) {
                        int idx1 = c.getColumnIndex(Account.ACCOUNT_NAME);
                        toAccount.setText(c.getString(idx1));

                    }
                    c.moveToNext();
                }
                try {
                    c.close();
                } catch (Exception ex) {

                }
            }
            try {
                cursor.close();
            } catch (Exception ex) {

            }

        }

        // Preselects the source account from a string extra; a value that does not parse leaves
        // account_id at 0 and nothing is selected. This runs after the "_id" block, so it replaces
        // a source account loaded from an existing transfer.
        if (intent.hasExtra(Payment.ACCOUNT_ID)) {
            long account_id = 0;
            try {
                account_id = Long.parseLong(getIntent().getStringExtra(
                        Payment.ACCOUNT_ID));
            } catch (Exception ex) {
                
            }
            if (account_id > 0) {
                String accountsSelection = "( is_deleted IS NULL  OR is_deleted != "
                        + Utils.IS_DELETED + " ) ";
                Cursor c = getContentResolver().query(Account.CONTENT_URI,
                        AccountsListFragment.PROJECTION, accountsSelection, null,
                        Account.DEFAULT_SORT_ORDER);
                c.moveToFirst();
                // Linear scan that stops at the first account whose id matches and sets both the
                // displayed name and fromId.
                for (int i = 0; i < c.getCount(); i++) {
                    int idx = c.getColumnIndex("_id");
                    if (account_id == c.getLong(idx)) {
                        int idx1 = c.getColumnIndex(Account.ACCOUNT_NAME);
                        fromAccount.setText(c.getString(idx1));
                        fromId = c.getLong(idx);

                        break;
                    }

                    c.moveToNext();
                }
                try {
                    c.close();
                } catch (Exception ex) {

                }
            }
        }

        // Styling runs last, once every view it touches has been looked up.
        updateUI();

    }

    private void updateUI() {

        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        RelativeLayout header = findViewById(R.id.header);

        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        // A colour of 0 is treated as unset, leaving the layout's own colours in place.
        if (appTheme.getEditTextFontColor() != 0) {
            fromAccount.setTextColor(appTheme.getEditTextFontColor());
            toAccount.setTextColor(appTheme.getEditTextFontColor());
            amount.setTextColor(appTheme.getEditTextFontColor());
            date.setTextColor(appTheme.getEditTextFontColor());
            time.setTextColor(appTheme.getEditTextFontColor());
            notes.setTextColor(appTheme.getEditTextFontColor());
        }

        if (appTheme.getTextColor() != 0) {
            fromAccountTextView.setTextColor(appTheme.getTextColor());
            toAccountTextView.setTextColor(appTheme.getTextColor());
            dateTextView.setTextColor(appTheme.getTextColor());
            amountTextView.setTextColor(appTheme.getTextColor());
            notesTextView.setTextColor(appTheme.getTextColor());
            lastModifiedDate.setTextColor(appTheme.getTextColor());
        }


        // The save button gets either a background image or a plain colour, depending on the
        // theme.
        if (appTheme.isMainButtonImage()) {
            save.setBackgroundResource(appTheme.getMainButtonImage());

        } else {
            save.setBackgroundColor(appTheme.getMainButtonColor());
        }
        save.setTextColor(appTheme.getMainButtonTextColor());


        // In dark theme the background, toolbar and every form row are repainted.
        boolean darkTheme = Preferences.getIsDarkTheme(context);
        if (darkTheme) {
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            header.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            TableRow from_account_row = (TableRow) findViewById(R.id.from_account_row);
            TableRow to_account_row = (TableRow) findViewById(R.id.to_account_row);
            TableRow amount_row = (TableRow) findViewById(R.id.amount_row);
            TableRow date_row = (TableRow) findViewById(R.id.date_row);
            TableRow notes_row = (TableRow) findViewById(R.id.notes_row);
            from_account_row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            to_account_row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            amount_row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            date_row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            notes_row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
        }


    }

    /**
     * Month is converted to 1–12 for formatting, e.g. a picked January (0) is passed as 1.
     */
    private void updateDate() {
        String formattedDate = Preferences.getFormattedDate(context, year,
                month + 1, day);
        date.setText(formattedDate);
    }

    private void updateTime() {
        time.setText(Utils.buildTimeString(hours, mins));
    }

    /**
     * Hides the keyboard and opens the calculator with the current amount in '.' form; the result
     * returns as request 1888 with result code 1889.
     */
    private void showCalculator() {
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent intent = new Intent(context, Calculator.class);
        intent.putExtra("calc_call", 1);
        if (amount.getText().toString().length() > 0) {
            intent.putExtra(Payment.AMOUNT, amount.getText().toString()
                    .replace(decimalSeparator, "."));
        }

        startActivityForResult(intent, 1888);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1888) {
            if (resultCode == 1889) {
                // The calculator returns a '.'-separated value, which is converted to the locale
                // separator for display.
                String value = (String) data.getExtras().get("value");

                amount.setText(value.replace(".", decimalSeparator));

            }
        }

        if (requestCode == 1892) {
            if (resultCode == 1893) {
                // The account picker returns result 1893 with "ac_name" and "ac_id"; the id is
                // read as a string, trimmed and parsed, and it goes to the field recorded by the
                // click flags.
                if (isFromAccountClick) {
                    fromAccount.setText((String) data.getExtras().get(
                            "ac_name"));
                    fromId = Long.parseLong(data.getExtras().get("ac_id")
                            .toString().trim());
                } else {
                    toAccount
                            .setText((String) data.getExtras().get("ac_name"));
                    toId = Long.parseLong(data.getExtras().get("ac_id")
                            .toString().trim());

                }
            }

        }

    }

    /**
     * Opens the account list in selection mode ("ac_call" 1); the choice is handled in
     * onActivityResult under request 1892.
     */
    protected void showAccountsList() {
        Intent intent = new Intent(context, AccountFragmentActivity.class);
        intent.putExtra("ac_call", 1);
        startActivityForResult(intent, 1892);
    }

    /**
     * Checks in order: source chosen, destination chosen, accounts differ, amount not blank,
     * amount a number above zero. Each failure shows a toast and returns before anything is
     * written.
     */
    void transferAmount() {
        if (fromId == 0) {
            Toast.makeText(context, R.string.from_account_error,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (toId == 0) {
            Toast.makeText(context, R.string.to_account_error,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (fromId == toId) {
            Toast.makeText(context, R.string.transfer_account_name_msg,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Captured now and used only as the creation time of a new row.
        DateSerializer d = new DateSerializer();

        ContentValues value = new ContentValues();
        value.put(Payment.TYPE, Utils.ACCOUNT_TRANSFER);
        value.put(Payment.SOURCE_ACCOUNT_ID, fromId);
        value.put(Payment.DESTINATION_ACCOUNT_ID, toId);
        value.put(Payment.DESCRIPTION, notes.getText().toString().trim());

        String amountStr = amount.getText().toString();
        // A blank or whitespace-only amount is rejected before parsing.
        if (amountStr.trim().equals("")) {
            Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Converts the locale separator back to '.', e.g. "12,50" to "12.50", so that
        // Double.parseDouble and storage use one format.
        amountStr = amountStr.replace(decimalSeparator, ".");
        try {
            double doubleValue = Double.parseDouble(amountStr);
            // Zero and negative amounts are rejected; text that does not parse is caught below
            // with the same message.
            if (doubleValue <= 0) {
                Toast.makeText(context, R.string.LEnterValidAmount,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The rounded string, not the parsed double, is what gets stored as the amount.
            amountStr = Preferences.getRoundOffAmount(amountStr);
            value.put(Payment.AMOUNT, amountStr);

        } catch (Exception ex) {
            Toast.makeText(context, R.string.LEnterValidAmount,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Built from the shared date and time fields, so the picked or loaded values are what is
        // saved.
        DateSerializer paymentDate = new DateSerializer(year, month, day, hours, mins);

        value.put(Payment.PAYMENT_DATE, paymentDate.getSerializedDate());

        // This is stamped with the current time on insert only.
        if (!is_update) {
            value.put(Payment.CREATED_DATE, d.getSerializedDate());
        }

        if (is_update) {
            // Updates target the single row by appending its id to the payments URI.
            Uri uri = ContentUris.withAppendedId(Payment.CONTENT_URI, paymentId);

            getContentResolver().update(uri, value, null, null);

            Toast.makeText(getBaseContext(), R.string.LSaveSucc,
                    Toast.LENGTH_SHORT).show();
        } else {
            getContentResolver().insert(Payment.CONTENT_URI, value);
            Toast.makeText(getBaseContext(), R.string.LSaveSucc,
                    Toast.LENGTH_SHORT).show();
        }


        // Both accounts' balances change, so each is checked against its budget after the write.
        Utils.checkIsBudgetExceeded(getBaseContext(), fromId, 0, 0);
        Utils.checkIsBudgetExceeded(getBaseContext(), toId, 0, 0);
        // Widgets are refreshed before the screen closes, so they show the new balances.
        updateWidget();

        finish();
    }

    // Asks the home screen widgets to refresh their content
    void updateWidget() {
        // Broadcasts an update to every placed instance of WidgetProvider, passing their ids.
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(
                        new ComponentName(getApplication(),
                                WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // The balance widget's list view is notified that its data changed before the update
        // broadcast; notifyAppWidgetViewDataChanged needs Honeycomb or later, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent totalAmountIntent = new Intent(this,
                    WidgetProviderAccountsBalance.class);
            totalAmountIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getApplication());
            ids = appWidgetManager
                    .getAppWidgetIds(new ComponentName(getApplication(),
                            WidgetProviderAccountsBalance.class));
            appWidgetManager
                    .notifyAppWidgetViewDataChanged(ids, R.id.lists);
            totalAmountIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    ids);
            sendBroadcast(totalAmountIntent);
        }
    }

}
