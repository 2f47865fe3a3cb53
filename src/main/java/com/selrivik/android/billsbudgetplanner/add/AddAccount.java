/*
 * Activity screen that creates a new account or edits an existing one, depending on whether the
 * "_id" extra names a row not marked deleted. onCreate binds the views, loads that row into the
 * fields when it is found, and routes the save button to updateAccount or saveAccount through the
 * is_update flag. The opening balance is edited through a Calculator activity. Amounts are shown
 * with the locale's decimal separator and converted to '.' for parsing and storage. Both save
 * paths reject an empty name or a case-insensitive duplicate among non-deleted accounts, write
 * through the content resolver, refresh the home-screen widgets and finish.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

public class AddAccount extends AppCompatActivity {

    /**
     * Hidden by default and made visible only when an existing account is loaded.
     */
    TextView lastModifiedDate;
    TextView nameTextView;
    EditText accountName;
    TextView balanceTextView;
    EditText openingBalance;
    TextView noteTextView;
    EditText accountDescription;
    Button save;
    /**
     * is_update and Id are set together in onCreate when the requested row is found. Id is then
     * excluded from the duplicate-name check and appended to the update URI.
     */
    boolean is_update = false;
    long Id = 0;
    private Resources resources;
    TextView mTitle;
    Toolbar toolbar;
    /**
     * Holds the locale's decimal separator as a one-character string, filled in onCreate. It is
     * swapped with '.' between displayed and stored amounts, so in a comma locale "12,50" on
     * screen is parsed as "12.50".
     */
    String decimalSeparator = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);

        if (!isNoTitleCalled) {
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.add_account);

        Intent intent = getIntent();

        // Queries and the update URI use getIntent().getData(), so a launch without data falls
        // back to the account table URI.
        if (intent.getData() == null) {
            intent.setData(Account.CONTENT_URI);
        }

        toolbar = findViewById(R.id.toolbar);
        mTitle = toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.accounts);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        (findViewById(R.id.header_line)).setVisibility(View.GONE);
        save = (Button) findViewById(R.id.save);
        resources = getResources();
        decimalSeparator = "" + new DecimalFormatSymbols().getDecimalSeparator();

        nameTextView = (TextView) findViewById(R.id.nameTextView);
        balanceTextView = (TextView) findViewById(R.id.balanceTextView);
        noteTextView = (TextView) findViewById(R.id.noteTextView);

        accountName = (EditText) findViewById(R.id.account_name);
        openingBalance = (EditText) findViewById(R.id.opening_balance);
        accountDescription = (EditText) findViewById(R.id.account_description);
        // A new account starts at "0", which passes the numeric check if it is saved untouched.
        openingBalance.setText("0");

        // Tapping the balance field opens the calculator, which returns the amount through
        // onActivityResult.
        openingBalance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCalculator();

            }
        });
        lastModifiedDate = (TextView) findViewById(R.id.last_modified);
        lastModifiedDate.setVisibility(View.GONE);
        // Edit mode loads the row whose _id equals the extra and ignores rows marked deleted. If
        // no row matches, the screen stays in create mode with its default field values.
        if (intent.hasExtra("_id")) {
            String id = getIntent().getStringExtra("_id");
            String[] projection = new String[]{
                    "_id", Account.ACCOUNT_NAME, Account.ACCOUNT_DESCRIPTION,
                    Account.ACCOUNT_OPENING_BALANCE, "modified_date"};

            // The IS NULL test is needed because a NULL is_deleted would fail the != comparison in
            // SQL and hide rows that were never flagged.
            String where = "( " + "is_deleted" + " IS NULL  OR " + "is_deleted" + " != " + Utils.IS_DELETED + " )" + "  AND " + "_id" + " = "
                    + id;

            Cursor cursor = getContentResolver().query(getIntent().getData(), projection, where, null,
                    Account.DEFAULT_SORT_ORDER);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                is_update = true;
                accountName.setText(cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NAME)));
                // The stored double is formatted by getRoundOffAmount, and its '.' is replaced
                // with the locale separator for display. showCalculator and both save methods
                // reverse this swap.
                double dblOpeningBalance = cursor.getDouble(cursor.getColumnIndex(Account.ACCOUNT_OPENING_BALANCE));
                String amount = Preferences.getRoundOffAmount("" + dblOpeningBalance);
                amount = amount.replace(".", decimalSeparator);
                openingBalance.setText(amount);

                lastModifiedDate.setVisibility(View.VISIBLE);


                // The label text is set only when a modified date exists; the view is shown in
                // either case.
                if (cursor.getString(cursor.getColumnIndex("modified_date")) != null) {
                    String text = getString(R.string.LetzteAenderungen)+" : " +
                            cursor.getString(cursor.getColumnIndex("modified_date"));
                    lastModifiedDate.setText(text);
                }
                Log.i("Tag","Acc:"+cursor.getString(cursor.getColumnIndex("modified_date")));
                accountDescription.setText(cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_DESCRIPTION)));

                Id = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            try {
                cursor.close();
            } catch (Exception ex) {

            }
        }

        // The flag set while loading decides whether saving inserts a new row or updates the row
        // with Id.
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (is_update)
                    updateAccount();
                else
                    saveAccount();
            }
        });

        // Theme colours are applied last, after every view it touches has been looked up.
        updateUI();
    }

    /**
     * Applies colours from the current AppTheme. Font colours of 0 are treated as unset and leave
     * the layout defaults. Dark mode also recolours the layout, header, toolbar and the three
     * table rows.
     */
    private void updateUI() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        if (appTheme.getEditTextFontColor() != 0) {
            accountName.setTextColor(appTheme.getEditTextFontColor());
            openingBalance.setTextColor(appTheme.getEditTextFontColor());
            accountDescription.setTextColor(appTheme.getEditTextFontColor());
        }

        if (appTheme.getTextColor() != 0) {
            nameTextView.setTextColor(appTheme.getTextColor());
            balanceTextView.setTextColor(appTheme.getTextColor());
            noteTextView.setTextColor(appTheme.getTextColor());
            lastModifiedDate.setTextColor(appTheme.getTextColor());
        }

        if (appTheme.isMainButtonImage()) {
            save.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            save.setBackgroundColor(appTheme.getMainButtonColor());
        }

        save.setTextColor(appTheme.getMainButtonTextColor());

        if (Preferences.getIsDarkTheme(getBaseContext())) {//Check is Dark
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            header.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            TableRow accountNameRow = (TableRow) findViewById(R.id.name_row);
            TableRow openingBalanceRow = (TableRow) findViewById(R.id.opening_balance_row);
            TableRow accountNotesRow = (TableRow) findViewById(R.id.notes_row);
            accountNameRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            openingBalanceRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            accountNotesRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
        }

    }

    private void showCalculator() {

        // Keeps the soft keyboard hidden, since the balance is entered through the calculator.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent calculator = new Intent(getBaseContext(), Calculator.class);
        calculator.putExtra("calc_call", 1);
        // The current text is sent with '.' as the separator. An empty field sends no amount
        // extra.
        if (openingBalance.getText().toString().length() > 0)
            calculator.putExtra(Payment.AMOUNT, openingBalance.getText().toString().replace(decimalSeparator, "."));
        startActivityForResult(calculator, 1888);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a reply to request 1888 with result code 1889 is used; any other result leaves the
        // balance unchanged. The returned value uses '.' and is converted to the locale separator
        // for display.
        if (requestCode == 1888 && resultCode == 1889) {
            Bundle b = data.getExtras();
            String value = (String) b.get("value");
            openingBalance.setText(value.replace(".", decimalSeparator));
        }
    }

    /**
     * Validates and inserts a new account. The order is: empty-name check, duplicate-name check,
     * numeric check, insert. Each failure shows a toast and returns without finishing, so the user
     * can correct the input.
     */
    public void saveAccount() {
        String account_name = accountName.getText().toString().trim();
        if (account_name.length() == 0) {

            Toast.makeText(getBaseContext(), resources.getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            return;
        }
        // Single quotes are doubled so the name fits inside the SQL string literal, e.g. O'Neil
        // becomes O''Neil. COLLATE NOCASE makes "Cash" clash with an existing "cash".
        account_name = account_name.replaceAll("'", "''");
        String where = "( " + "is_deleted" + " IS NULL  OR " + "is_deleted" + " != " + Utils.IS_DELETED + " )" + "  AND " + Account.ACCOUNT_NAME
                + " = '" + account_name + "' COLLATE NOCASE";

        Cursor cursor = getContentResolver().query(getIntent().getData(), new String[]{"_id"}, where, null,
                Account.DEFAULT_SORT_ORDER);
        // The count is read before the cursor is closed, because the cursor cannot be used after
        // closing.
        int totalRows = cursor.getCount();

        try {
            cursor.close();
        } catch (Exception e) {

        }
        if (totalRows > 0) {
            Toast.makeText(getBaseContext(), resources.getString(R.string.alert_duplicate_account_name_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        DateSerializer ser = new DateSerializer();
        ContentValues values = new ContentValues();

        // The trimmed name is stored unescaped; the escaped copy is used only in the query.
        values.put(Account.ACCOUNT_NAME, accountName.getText().toString().trim());

        String ob = openingBalance.getText().toString().replace(decimalSeparator, ".");

        // parseDouble only validates; the stored value is the string returned by
        // getRoundOffAmount. In a comma locale "12,5" becomes "12.5" and passes, while "abc" or an
        // empty field throws and shows the invalid-amount toast.
        try {
            // rejects an opening balance that is not a number
            Double.parseDouble(ob);
            values.put(Account.ACCOUNT_OPENING_BALANCE, Preferences.getRoundOffAmount(ob));
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
            return;
        }

        values.put(Account.ACCOUNT_DESCRIPTION, accountDescription.getText().toString());
        // The created date is written only on insert; updateAccount leaves it untouched.
        values.put(Account.CREATED_DATE, ser.getSerializedDate());

        // Inserts into Account.CONTENT_URI directly rather than into the intent data URI.
        getContentResolver().insert(Account.CONTENT_URI, values);

        // Widgets are refreshed before finishing so they reflect the new account.
        updateWidget();
        finish();
    }


    /**
     * Runs the same validation as saveAccount, except that the duplicate query excludes the row
     * being edited. This lets an account keep its own name.
     */
    public void updateAccount() {
        String account_name = accountName.getText().toString().trim();
        if (account_name.length() == 0) {

            Toast.makeText(getBaseContext(), resources.getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            return;
        }
        account_name = account_name.replaceAll("'", "''");
        // The extra _id != Id term stops the edited account from counting as its own duplicate.
        String where = "( " + "is_deleted" + " IS NULL  OR " + "is_deleted" + " != " + Utils.IS_DELETED + " )" + "  AND " + Account.ACCOUNT_NAME
                + " = '" + account_name + "' COLLATE NOCASE AND " + "_id" + " != " + Id;

        Cursor cursor = getContentResolver().query(getIntent().getData(), new String[]{"_id"}, where, null,
                Account.DEFAULT_SORT_ORDER);
        int totalRows = cursor.getCount();

        try {
            cursor.close();
        } catch (Exception e) {

        }
        if (totalRows > 0) {
            Toast.makeText(getBaseContext(), resources.getString(R.string.alert_duplicate_account_name_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();

        values.put(Account.ACCOUNT_NAME, accountName.getText().toString().trim());
        String ob = openingBalance.getText().toString().replace(decimalSeparator, ".");

        try {
            // rejects an opening balance that is not a number
            Double.parseDouble(ob);
            values.put(Account.ACCOUNT_OPENING_BALANCE, Preferences.getRoundOffAmount(ob));
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
            return;
        }

        values.put(Account.ACCOUNT_DESCRIPTION, accountDescription.getText().toString());

        // Targets the single edited row by appending Id to the data URI, e.g. Id 7 adds "/7".
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), Id);

        getContentResolver().update(uri, values, null, null);

        updateWidget();
        finish();
    }

    boolean isNoTitleCalled = false;

    /**
     * Broadcasts APPWIDGET_UPDATE to WidgetProvider with all its current instance ids. On
     * HONEYCOMB and later it also marks the lists view of every WidgetProviderAccountsBalance
     * instance as changed and broadcasts an update to them. An empty id array is still sent.
     */
    void updateWidget() {


        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int ids[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(),
                        WidgetProvider.class));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Intent widgetUpdateIntent = new Intent(this, WidgetProviderAccountsBalance.class);
            widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            ComponentName thisWidget = new ComponentName(getApplication(), WidgetProviderAccountsBalance.class);

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // notifyAppWidgetViewDataChanged makes each instance's collection view reload its
            // items.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lists);
            widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            sendBroadcast(widgetUpdateIntent);

        }
    }
}
