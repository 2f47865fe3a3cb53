/*
 * Screen for entering or editing a repeating bill. onCreate builds the form and fills it in this
 * order: preferences, the first live account, an existing recurrence row named by the "_id" extra,
 * then any other extras, which override what came before. Account, category, contact and amount
 * are picked in other activities and come back through onActivityResult, keyed by paired request
 * and result codes. The chosen values stay in the activity's fields until saveBill validates them,
 * resolves the contact, inserts one recurrence row and one bill row per generated due date, and
 * refreshes the widgets. Editing runs the same save after deleting the row the screen was opened
 * with.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.AccountFragmentActivity;
import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.CategoryList;
import com.selrivik.android.billsbudgetplanner.ContactsList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fields hold the form's state between callbacks. The date and time parts are kept as separate
 * ints and are only combined into a serialized date when saving.
 */
public class AddRecurrentBill extends Activity
{
    EditText description;

    Button save;

    CheckBox autoPay;

    /**
     * Start and end date parts. month and endMonth are zero-based, as Calendar and DatePicker give
     * them. hours and mins apply to both the start and the end date when saving.
     */
    int year, month, day, hours, mins, endYear, endMonth, endDay;

    TextView accountTextView, categoryTextView, amountTextView, dateTextView, noteTextView, remindBeforeTextView, statusTextView, remindTypeTextView, endDateTextView, typeTextview, addToPaymentTextView, contact_textview;

    EditText amount, contactName;

    TextView time, date, endDate;

    Spinner remindBefore, repeat, type;

    TextView accountName, categoryName, lastModifiedDate;


    TableRow endDateRow;

    Cursor allAccountsCursor, allCategoriesCursor, allContactsCursor;

    /**
     * Selected account id. 0 means none, which saveBill rejects with a toast.
     */
    long accountId;

    /**
     * Contact id from the picker or the loaded row. saveBill overwrites it with the id found or
     * created for the typed name.
     */
    long contactId = 0;

    /**
     * Selected category id. It stays 0 when no default category is set and none is picked, and is
     * saved as is.
     */
    long categoryId;

    /**
     * Replaced by the stored category's type when an existing bill is loaded.
     */
    int categoryType = Utils.CATEGORY_TYPE_GLOBAL;

    Context context;

    private Resources resources;

    Toolbar toolbar;

    TextView mTitle;

    /**
     * Set only when the "_id" extra matches a live recurrence row. The save button then goes
     * through updateBill, and saveBill deletes that row first.
     */
    boolean is_update = false;

    boolean isAddContactClicked = false;

    /**
     * Id of the recurrence row being edited, used to build the delete URI in saveBill.
     */
    long billId = 0;

    /**
     * Locale decimal separator as a one-character string. Amounts are shown with it and turned
     * back into "." before parsing or before being passed to the calculator.
     */
    String decimalSeparator = "";

    // the callback received when the user "sets" the Date in the
    // DatePickerDialog
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        // DatePicker reports a zero-based month, which is stored as is; updateDate adds one only
        // for display.
        public void onDateSet(DatePicker view, int yearSelected, int monthOfYear, int dayOfMonth)
        {
            year = yearSelected;
            month = monthOfYear;
            day = dayOfMonth;
            updateDate();
        }
    };

    // the callback received when the user "sets" the time in the
    // TimePickerDialog
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener()
    {
        // hourOfDay is on the 24-hour clock even though the dialog is opened in 12-hour mode.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            hours = hourOfDay;
            mins = minute;
            updateTime();
        }
    };

    // the callback received when the user "sets" the end Date in the
    // DatePickerDialog
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        // Only the end-date parts change here; the end date has no time of its own.
        public void onDateSet(DatePicker view, int yearSelected, int monthOfYear, int dayOfMonth)
        {
            endYear = yearSelected;
            endMonth = monthOfYear;
            endDay = dayOfMonth;
            updateEndDate();
        }
    };

    /**
     * Guards the no-title request so it is made at most once per instance.
     */
    boolean isNoTitleCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);	
	// requestWindowFeature has to run before content is set, which is why it precedes
	// setContentView. Any exception it raises is ignored.
	if(!isNoTitleCalled)
	{
	    try {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }catch(Exception e){
	    }
	    isNoTitleCalled = true;
	}
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.add_reminder);
        

        final Intent intent = getIntent();
        // With no data URI the activity falls back to the recurrence table. This URI is used both
        // to load the edited row and to delete it on save.
        if (intent.getData() == null)
        {
            intent.setData(Recursive.CONTENT_URI);
        }
        toolbar = findViewById(R.id.toolbar);
        mTitle = toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.recurrent_bill);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        View header_line = findViewById(R.id.header_line);
        header_line.setVisibility(View.GONE);

        save = (Button) findViewById(R.id.save);

        context = this;

        resources = getResources();

        // DecimalFormatSymbols with no locale uses the default locale. For example, with "," as
        // separator, 12.5 is shown as 12,5.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        decimalSeparator = "" + otherSymbols.getDecimalSeparator();

        accountTextView = (TextView) findViewById(R.id.accountTextView);
        categoryTextView = (TextView) findViewById(R.id.categoryTextView);
        amountTextView = (TextView) findViewById(R.id.amountTextView);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        noteTextView = (TextView) findViewById(R.id.descriptionTextView);
        typeTextview = (TextView) findViewById(R.id.typeTextView);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        remindBeforeTextView = (TextView) findViewById(R.id.remindBeforeTextView);
        remindTypeTextView = (TextView) findViewById(R.id.remindTypeTextView);
        endDateTextView = (TextView) findViewById(R.id.endDateTextView);
        accountName = (TextView) findViewById(R.id.account_name);
        contact_textview = (TextView) findViewById(R.id.contact_name_textview);
        contactName = (EditText) findViewById(R.id.contact_name);
        categoryName = (TextView) findViewById(R.id.category_name);
        amount = (EditText) findViewById(R.id.amount);
        // The field starts at 0 and is edited through the calculator that opens on tap, not by
        // typing.
        amount.setText("0");
        amount.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showCalculator();
            }

        });

        date = (TextView) findViewById(R.id.date);

        time = (EditText) findViewById(R.id.time);
        // When time display is off the field is hidden, but hours and mins still default to 0 and
        // are stored as part of the due date.
        if (Preferences.getIsShowTransTime(context))
        {
            time.setVisibility(View.VISIBLE);
        }
        else
        {
            time.setVisibility(View.GONE);
        }
        description = (EditText) findViewById(R.id.description);

        contact_textview.setText(R.string.name);

        // Of the layout's optional rows, the add-to-payment row is hidden, while the repeat, type,
        // auto-pay and end date rows are shown.
        TableRow add_to_payment_row = findViewById(R.id.add_to_payment_row);
        add_to_payment_row.setVisibility(TableRow.GONE);

        TableRow repeatRow = findViewById(R.id.repeat_row);
        repeatRow.setVisibility(TableRow.VISIBLE);

        TableRow typeRow = findViewById(R.id.type_row);
        typeRow.setVisibility(TableRow.VISIBLE);

        RelativeLayout autoPayRow = findViewById(R.id.autopay_row);
        autoPayRow.setVisibility(RelativeLayout.VISIBLE);

        remindBefore = (Spinner) findViewById(R.id.remind_before);
        // Entry order must stay in step with the position mapping in the edit branch and the text
        // comparison in saveBill. Position 1, the same-day reminder, is the default.
        List<String> remindBeforeList = new ArrayList<String>();
        remindBeforeList.add(resources.getString(R.string.no_reminder));
        remindBeforeList.add(resources.getString(R.string.remind_before_same_day));
        remindBeforeList.add(resources.getString(R.string.remind_before_one_day));
        remindBeforeList.add(resources.getString(R.string.remind_before_two_days));
        remindBeforeList.add(resources.getString(R.string.remind_before_week));
        CustomSpinnerAdapter aa = new CustomSpinnerAdapter(this, R.layout.spinner_item, remindBeforeList);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        remindBefore.setAdapter(aa);
        remindBefore.setSelection(1);

        type = (Spinner) findViewById(R.id.type);
        // Position 0 is income and 1 is expense, matching the CREDIT and DEBIT mapping used when a
        // bill is loaded.
        List<String> typeList = new ArrayList<String>();
        typeList.add(resources.getString(R.string.incomes));
        typeList.add(resources.getString(R.string.expenses));
        CustomSpinnerAdapter typeAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_item, typeList);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeAdapter);

        autoPay = (CheckBox) findViewById(R.id.auto_pay);

        endDate = (EditText) findViewById(R.id.end_date);
        endDateRow = (TableRow) findViewById(R.id.end_date_row);
        endDateRow.setVisibility(TableRow.VISIBLE);

        repeat = (Spinner) findViewById(R.id.repeat_type);
        // Fourteen entries at positions 0 to 13. Their order must match the code mapping in the
        // edit branch, where position 9 is monthly (code 4) and 13 is yearly (code 5).
        List<String> repeatList = new ArrayList<String>();
        repeatList.add(resources.getString(R.string.repeat_no));
        repeatList.add(resources.getString(R.string.repeat_weekly));
        repeatList.add(resources.getString(R.string.repeat_two_weeks));
        repeatList.add(resources.getString(R.string.repeat_three_weeks));
        repeatList.add(resources.getString(R.string.repeat_four_weeks));
        repeatList.add(resources.getString(R.string.repeat_five_weeks));
        repeatList.add(resources.getString(R.string.repeat_six_weeks));
        repeatList.add(resources.getString(R.string.repeat_seven_weeks));
        repeatList.add(resources.getString(R.string.repeat_eight_weeks));
        repeatList.add(resources.getString(R.string.repeat_monthly));
        repeatList.add(resources.getString(R.string.repeat_two_months));
        repeatList.add(resources.getString(R.string.repeat_three_months));
        repeatList.add(resources.getString(R.string.repeat_six_months));
        repeatList.add(resources.getString(R.string.repeat_yearly));
        CustomSpinnerAdapter repeatAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_item, repeatList);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeat.setAdapter(repeatAdapter);

        repeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
            {
                // Position 0 means no repeat: the end date is then hidden and is not range-checked
                // in saveBill.
                if (position == 0)
                {
                    endDateRow.setVisibility(TableRow.GONE);
                }
                else
                {
                    endDateRow.setVisibility(TableRow.VISIBLE);
                }
            }
            public void onNothingSelected(android.widget.AdapterView<?> parent)
            {

            }
        });

        // Defaults to monthly. This is set after the listener is attached, so the end date row's
        // visibility follows the default.
        repeat.setSelection(9);


        // Soft-deleted rows are excluded. The IS NULL test is needed because in SQL a NULL flag
        // compared with != gives NULL, which would drop rows that never had the flag set.
        String accountWhere = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
        // A configured default account wins. Otherwise the first live account in the default sort
        // order is used, with LIMIT 1 appended to the sort clause. With no accounts at all,
        // accountId stays 0.
        if (Preferences.getDefaultAccountId(context) > 0)
        {
            accountId = Preferences.getDefaultAccountId(context);
            accountName.setText(Preferences.getDefaultAccountName(context));
        }
        else
        {
            Cursor defaultAccountCursor = getContentResolver().query(
                    Account.CONTENT_URI, AccountsListFragment.PROJECTION, accountWhere,
                    null, Account.DEFAULT_SORT_ORDER + " LIMIT 1 ");
            if (defaultAccountCursor.getCount() > 0)
            {
                defaultAccountCursor.moveToFirst();
                accountId = defaultAccountCursor
                        .getLong(defaultAccountCursor
                                .getColumnIndex("_id"));
                accountName.setText(defaultAccountCursor.getString(defaultAccountCursor.getColumnIndex(Account.ACCOUNT_NAME)));
            }
            try
            {
                defaultAccountCursor.close();
            }
            catch (Exception e)
            {

            }
        }
        accountName.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showAccountsList();
            }
        });

        // With no default category the label shows the no-category text and categoryId stays 0.
        if (Preferences.getDefaultCategroyId(context) > 0)
        {
            categoryName.setText(Preferences.getDefaultCategoryName(context));
            categoryId = Preferences.getDefaultCategroyId(context);
        }
        else
        {
            categoryName.setText(R.string.entry_list_no_category);
        }

       categoryName.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showCategoriesList();
            }
        });

        contactName.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showContactsList();
            }
        });

        // set current date into Date variables
        final Calendar c = Calendar.getInstance();
        // Start and end both begin today. The time starts at 00:00 rather than the current time.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        hours = 0;
        mins = 0;
        endYear = year;
        endMonth = month;
        endDay = day;
        // display current date
        updateDate();
        updateTime();
        updateEndDate();


        date.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The picker opens at the date currently held, so after a bill is loaded it shows
                // that bill's due date.
                new DatePickerDialog(context, dateSetListener, year, month, day).show();
            }
        });

        time.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The last argument opens the time picker in 12-hour mode.
                new TimePickerDialog(context, timePickerListener, hours, mins, false).show();
            }
        });

        endDate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay);
                datePickerDialog.setTitle(R.string.enddate);
                datePickerDialog.show();
            }
        });

        lastModifiedDate = (TextView) findViewById(R.id.last_modified);
        // The last-modified line is shown only when an existing bill is loaded.
        lastModifiedDate.setVisibility(View.GONE);

        // Edit mode: the "_id" extra is read as a string, bound as a selection argument and
        // matched against live rows of the intent's data URI. If nothing matches, is_update stays
        // false and the form saves as a new bill.
        if (intent.hasExtra("_id"))
        {
            String billIdStr = getIntent().getStringExtra("_id");
            String[] projection = new String[]{"_id", Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID,
                    Recursive.CONTACT_ID, Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID, Recursive.CONTACT_NAME,
                    Recursive.AMOUNT, Recursive.PAYMENT_MODE, Recursive.REMIND_BEFORE, Recursive.PAYMENT_DATE,
                    Recursive.DESCRIPTION, Recursive.REMINDER_DATE, Recursive.TYPE, Recursive.RECURSIVE_END_DATE,
                    Recursive.RECURSIVE_TYPE, Recursive.IS_AUTO_PAY, "modified_date"};
            String where = "( is_deleted IS NULL  OR "
                    + "is_deleted != " + Utils.IS_DELETED + " ) "
                    + " AND _id = ?";
            Cursor cursor = getContentResolver().query(getIntent().getData(),
                    projection, where, new String[]{billIdStr}, Recursive.DEFAULT_SORT_ORDER);

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                is_update = true;
                billId = cursor.getLong(cursor.getColumnIndex("_id"));

                accountId = cursor.getLong(cursor.getColumnIndex(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID));
                // The account and category ids read from the row are numbers, so they are
                // concatenated into the selection directly rather than bound.
                String accountWhere1 = "( is_deleted IS NULL  OR "
                        + "is_deleted != " + Utils.IS_DELETED
                        + " ) " + " AND _id=" + accountId;
                Cursor accountCursor = getContentResolver().query(
                        Account.CONTENT_URI,
                        AccountsListFragment.PROJECTION, accountWhere1, null,
                        Account.DEFAULT_SORT_ORDER);
                if (accountCursor.getCount() > 0)
                {
                    accountCursor.moveToFirst();
                    accountName.setText(accountCursor.getString(accountCursor
                            .getColumnIndex(Account.ACCOUNT_NAME)));
                }
                try
                {
                    accountCursor.close();
                }
                catch (Exception e)
                {

                }

                // This column holds the category id for a bill. The category's name and type are
                // looked up from the live category row.
                categoryId = cursor.getLong(cursor.getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID));

                String categoryWhere = "( " + Category.IS_DELETED + " IS NULL  OR "
                        + Category.IS_DELETED + " != " + Utils.IS_DELETED
                        + " ) " + " AND _id=" + categoryId;
                Cursor categoryCursor = getContentResolver().query(
                        Category.CONTENT_URI, CategoryList.PROJECTION,
                        categoryWhere, null, Category.DEFAULT_SORT_ORDER);

                if (categoryCursor.getCount() > 0)
                {
                    categoryCursor.moveToFirst();
                    categoryName.setText(categoryCursor
                            .getString(categoryCursor
                                    .getColumnIndex(Category.CATERGORY_NAME)));
                    categoryType = categoryCursor.getInt(categoryCursor.getColumnIndex(Category.CATERGORY_TYPE));
                }
                try
                {
                    categoryCursor.close();
                }
                catch (Exception e)
                {

                }

                contactId = cursor.getLong(cursor.getColumnIndex(Recursive.CONTACT_ID));
                // Contact id and name are taken from the recurrence row itself, without a lookup
                // in the contacts table.
                contactName.setText(cursor.getString(cursor.getColumnIndex(Recursive.CONTACT_NAME)));

                // The amount comes back as a double, e.g. 12.5 becomes "12.5". It then passes
                // through Preferences.getRoundOffAmount and takes the locale separator.
                String amountUpdate = "" + cursor.getDouble(cursor.getColumnIndex(Recursive.AMOUNT));
                String formattedAmount = Preferences.getRoundOffAmount(amountUpdate);
                formattedAmount = formattedAmount.replace(".", decimalSeparator);
                amount.setText(formattedAmount);

                // A code outside 1 to 5 leaves the default same-day selection.
                int remindType = cursor.getInt(cursor
                        .getColumnIndex(Recursive.REMIND_BEFORE));

                // stored reminder codes 1..5 map to spinner positions 0..4
                if (remindType == 1)
                {
                    remindBefore.setSelection(0);
                }
                else if (remindType == 2)
                {
                    remindBefore.setSelection(1);
                }
                else if (remindType == 3)
                {
                    remindBefore.setSelection(2);
                }
                else if (remindType == 4)
                {
                    remindBefore.setSelection(3);
                }
                else if (remindType == 5)
                {
                    remindBefore.setSelection(4);
                }

                // An unknown code leaves the default monthly selection.
                int repeatValue = cursor.getInt(cursor
                        .getColumnIndex(Recursive.RECURSIVE_TYPE));

                // stored recurrence codes mapped to their spinner positions
                if (repeatValue == 1)
                {
                    repeat.setSelection(0);
                }
                else if (repeatValue == 3)
                {
                    repeat.setSelection(1);
                }
                else if (repeatValue == 6)
                {
                    repeat.setSelection(2);
                }
                else if (repeatValue == 7)
                {
                    repeat.setSelection(3);
                }
                else if (repeatValue == 10)
                {
                    repeat.setSelection(4);
                }
                else if (repeatValue == 11)
                {
                    repeat.setSelection(5);
                }
                else if (repeatValue == 12)
                {
                    repeat.setSelection(6);
                }
                else if (repeatValue == 13)
                {
                    repeat.setSelection(7);
                }
                else if (repeatValue == 14)
                {
                    repeat.setSelection(8);
                }
                else if (repeatValue == 4)
                {
                    repeat.setSelection(9);
                }
                else if (repeatValue == 15)
                {
                    repeat.setSelection(10);
                }
                else if (repeatValue == 8)
                {
                    repeat.setSelection(11);
                }
                else if (repeatValue == 9)
                {
                    repeat.setSelection(12);
                }
                else if (repeatValue == 5)
                {
                    repeat.setSelection(13);
                }

                int typeValue = cursor.getInt(cursor
                        .getColumnIndex(Recursive.TYPE));

                // Any other type value leaves the spinner at its first entry, income.
                if (typeValue == Utils.CREDIT)
                {
                    type.setSelection(0);
                }
                else if (typeValue == Utils.DEBIT)
                {
                    type.setSelection(1);
                }

                String note = cursor.getString(cursor
                        .getColumnIndex(Recursive.DESCRIPTION));
                description.setText(note);

                // Only a stored 1 checks the auto-pay box.
                int isAutoPay = cursor.getInt(cursor
                        .getColumnIndex(Bill.IS_AUTO_PAY));
                if (isAutoPay == 1)
                {
                    autoPay.setChecked(true);
                }
                else
                {
                    autoPay.setChecked(false);
                }

                lastModifiedDate.setVisibility(View.VISIBLE);
                // When the row has no modified date, the label is shown without one.
                if (cursor.getString(cursor.getColumnIndex("modified_date")) != null)
                {
                    lastModifiedDate.setText(getString(R.string.LetzteAenderungen) + " : " + cursor.getString(cursor.getColumnIndex("modified_date")));
                }

                // The stored due date replaces today's date, including its hours and minutes.
                long nextPaymentDateMilli = cursor.getLong(cursor.getColumnIndex(Recursive.PAYMENT_DATE));
                DateSerializer serializedDateObj = new DateSerializer(nextPaymentDateMilli);
                year = serializedDateObj.getYear();
                month = serializedDateObj.getMonth();
                day = serializedDateObj.getDay();
                hours = serializedDateObj.getHours();
                mins = serializedDateObj.getMinutes();
                updateTime();
                updateDate();

                // The end date keeps the time taken from the due date, since it has no time parts
                // of its own.
                long endDateMilli = cursor.getLong(cursor.getColumnIndex(Recursive.RECURSIVE_END_DATE));
                DateSerializer serializedDateObj1 = new DateSerializer(endDateMilli);
                endYear = serializedDateObj1.getYear();
                endMonth = serializedDateObj1.getMonth();
                endDay = serializedDateObj1.getDay();
                updateEndDate();
            }
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {

            }

        }

        // The extras below are applied after any edited row was loaded, so they override it. Each
        // id extra is read as a string and bound as a selection argument. A value that matches no
        // live row leaves the field unchanged.
        if(intent.hasExtra(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID))
        {
            String accountIdStr = getIntent().getStringExtra(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID);
            String accountWhere2 = "( is_deleted IS NULL  OR " +
                    "is_deleted != " + Utils.IS_DELETED + " ) " +
                    " AND _id=?";
            Cursor getAccountName = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, accountWhere2, new String[]{accountIdStr}, Account.DEFAULT_SORT_ORDER);
            if (getAccountName.getCount() > 0)
            {
                getAccountName.moveToFirst();
                accountName.setText(getAccountName.getString(getAccountName.getColumnIndex(Account.ACCOUNT_NAME)));
                accountId = getAccountName.getLong(getAccountName.getColumnIndex("_id"));
            }
            try
            {
                getAccountName.close();
            }
            catch (Exception e)
            {

            }
        }

        if(intent.hasExtra(Recursive.CONTACT_ID))
        {
            String contactIdStr = getIntent().getStringExtra(Recursive.CONTACT_ID);
            String contactWhere = "( " + Contact.IS_DELETED + " IS NULL  OR "
                    + Contact.IS_DELETED + " != " + Utils.IS_DELETED
                    + " ) " + " AND _id=?";
            Cursor contactListCursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, contactWhere, new String[]{contactIdStr}, Contact.DEFAULT_SORT_ORDER);
            if (contactListCursor.getCount() > 0)
            {
                contactListCursor.moveToFirst();
                contactName.setText(contactListCursor.getString(contactListCursor.getColumnIndex(Contact.CONTACT_NAME)));
                contactId = contactListCursor.getLong(contactListCursor.getColumnIndex("_id"));
            }
            try
            {
                contactListCursor.close();
            }
            catch (Exception e)
            {

            }
        }

        if(intent.hasExtra(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID))
        {
            String categoryIdStr = getIntent().getStringExtra(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID);
            String categoryWhere = "( " + Category.IS_DELETED + " IS NULL  OR "
                    + Category.IS_DELETED + " != " + Utils.IS_DELETED
                    + " ) " + " AND _id=?";
            Cursor cursor = getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, categoryWhere, new String[]{categoryIdStr}, Category.DEFAULT_SORT_ORDER);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                categoryName.setText(cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME)));
                categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {

            }
        }

        // The amount extra is expected with "." as separator and is converted for display.
        if(intent.hasExtra(Recursive.AMOUNT))
        {
            String amountCalculated = intent.getStringExtra(Recursive.AMOUNT);
            amount.setText(amountCalculated.replace(".", decimalSeparator));
        }

        // A date extra with no string value, or one that does not parse as milliseconds, raises
        // NumberFormatException. That is caught and leaves the held date unchanged.
        if(intent.hasExtra(Recursive.PAYMENT_DATE))
        {
            try{
                long dateInMillis = Long.parseLong(intent.getStringExtra(Recursive.PAYMENT_DATE));
                DateSerializer serializedDateObj = new DateSerializer(dateInMillis);

                year = serializedDateObj.getYear();
                month = serializedDateObj.getMonth();
                day = serializedDateObj.getDay();
                hours = serializedDateObj.getHours();
                mins = serializedDateObj.getMinutes();

                updateTime();
                updateDate();
            }
            catch (NumberFormatException e) {}
        }

        if(intent.hasExtra(Recursive.DESCRIPTION))
        {
            String note = intent.getStringExtra(Recursive.DESCRIPTION);
            description.setText(note);
        }

        // Both paths finish the activity only when the save succeeds. A failed validation keeps
        // the form open behind its toast.
        save.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (is_update)
                {
                    if (updateBill())
                    {
                        finish();
                    }
                }
                else
                {
                    if (saveBill())
                    {
                        finish();
                    }
                }
            }

        });
        // Theme colors are applied last, after every view has been looked up.
        updateUI();

    }

    /**
     * A theme color of 0 means none is set, so the layout's own color is kept. Row backgrounds
     * switch to the dark gradient only when the dark theme preference is on.
     */
    private void updateUI()
    {
        LinearLayout mLayout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        if (appTheme.getEditTextFontColor() != 0)
        {
            accountName.setTextColor(appTheme.getEditTextFontColor());
            categoryName.setTextColor(appTheme.getEditTextFontColor());
            date.setTextColor(appTheme.getEditTextFontColor());
            time.setTextColor(appTheme.getEditTextFontColor());
            amount.setTextColor(appTheme.getEditTextFontColor());
            description.setTextColor(appTheme.getEditTextFontColor());
            contactName.setTextColor(appTheme.getEditTextFontColor());
            endDate.setTextColor(appTheme.getEditTextFontColor());
        }

        if (appTheme.getTextColor() != 0)
        {
            contact_textview.setTextColor(appTheme.getTextColor());
            accountTextView.setTextColor(appTheme.getTextColor());
            categoryTextView.setTextColor(appTheme.getTextColor());
            amountTextView.setTextColor(appTheme.getTextColor());
            dateTextView.setTextColor(appTheme.getTextColor());
            noteTextView.setTextColor(appTheme.getTextColor());
            remindBeforeTextView.setTextColor(appTheme.getTextColor());
            remindTypeTextView.setTextColor(appTheme.getTextColor());
            endDateTextView.setTextColor(appTheme.getTextColor());
            typeTextview.setTextColor(appTheme.getTextColor());
            statusTextView.setTextColor(appTheme.getTextColor());
            autoPay.setTextColor(appTheme.getTextColor());
            lastModifiedDate.setTextColor(appTheme.getTextColor());
        }

        if (appTheme.isMainButtonImage())
        {
            save.setBackgroundResource(appTheme.getMainButtonImage());
        }
        else
        {
            save.setBackgroundColor(appTheme.getMainButtonColor());
        }
        save.setTextColor(appTheme.getMainButtonTextColor());

        if (Preferences.getIsDarkTheme(getBaseContext()))
        {
            mLayout.setBackgroundColor(appTheme.getBackgroundColor());
            header.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());

            TableRow accountRow = (TableRow) findViewById(R.id.account_row);
            accountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow contactRow = findViewById(R.id.contact_row);
            contactRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow categoryRow = (TableRow) findViewById(R.id.category_row);
            categoryRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow amountRow = (TableRow) findViewById(R.id.amount_row);
            amountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow dateRow = (TableRow) findViewById(R.id.date_row);
            dateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow typeRow = (TableRow) findViewById(R.id.type_row);
            typeRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow statusRow = (TableRow) findViewById(R.id.status_row);
            statusRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow notesRow = (TableRow) findViewById(R.id.notes_row);
            notesRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow remindBeforeRow = (TableRow) findViewById(R.id.remindBeforeRow);
            remindBeforeRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow repeatRow = findViewById(R.id.repeat_row);
            repeatRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow endDateRow = findViewById(R.id.end_date_row);
            endDateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            TableRow addToPaymentRow = findViewById(R.id.add_to_payment_row);
            addToPaymentRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
        }
    }

    /**
     * Month is held zero-based, so it is shifted by one for formatting. For example, month 0 and
     * day 5 are formatted as month 1, day 5.
     */
    private void updateDate()
    {
        String date1 = Preferences.getFormattedDate(context, year, month + 1, day);
        date.setText(date1);

    }

    private void updateTime()
    {
        String timedisp = Utils.buildTimeString(hours, mins);
        time.setText(timedisp);

    }

    private void updateEndDate()
    {
        String date1 = Preferences.getFormattedDate(context, endYear, endMonth + 1, endDay);
        endDate.setText(date1);

    }

    /**
     * The soft keyboard is kept hidden because the amount is entered in the calculator. The
     * current text is sent with "." as separator, and the result arrives in onActivityResult under
     * request code 1888.
     */
    private void showCalculator()
    {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent calculate = new Intent(context, Calculator.class);
        calculate.putExtra("calc_call", 1);
        if (amount.getText().toString().length() > 0)
        {
            calculate.putExtra(Payment.AMOUNT, amount.getText().toString()
                    .replace(decimalSeparator, "."));
        }
        startActivityForResult(calculate, 1888);
    }

    /**
     * Each picker is matched by its own pair of request and result codes: 1888/1889 calculator
     * value, 1890/1891 category, 1892/1893 account, 1894/1895 contact. Any other pair changes
     * nothing. An exception while reading the extras, such as a missing key or an id that does not
     * parse as a long, is swallowed; a name already set before the failing parse stays.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (requestCode == 1888
                    && resultCode == 1889)
            {
                String value = (String) data.getExtras().get("value");
                amount.setText(value.replace(".", decimalSeparator));

            }
            else if (requestCode == 1892
                    && resultCode == 1893)
            {
                accountName.setText((String) data.getExtras().get(
                        "ac_name"));
                accountId = Long.parseLong(data.getExtras().get("ac_id")
                        .toString().trim());
            }
            else if (requestCode == 1890
                    && resultCode == 1891)
            {

                categoryName.setText((String) data.getExtras().get(
                        "cat_name"));
                categoryId = Long.parseLong(data.getExtras().get("cat_id")
                        .toString().trim());

            }
            else if (requestCode == 1894
                    && resultCode == 1895)
            {

                contactName.setText((String) data.getExtras().get(
                        "cont_name"));
                contactId = Long.parseLong(data.getExtras().get("cont_id")
                        .toString().trim());

            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Each picker starts with a flag extra set to 1 and a request code that onActivityResult
     * matches.
     */
    protected void showContactsList()
    {
        Intent contacts = new Intent(context, ContactsList.class);
        contacts.putExtra("cont_call", 1);
        startActivityForResult(contacts, 1894);
    }

    protected void showCategoriesList()
    {
        Intent category = new Intent(context, CategoryList.class);
        category.putExtra("cat_call", 1);
        startActivityForResult(category, 1890);
    }

    protected void showAccountsList()
    {
        Intent ac = new Intent(context, AccountFragmentActivity.class);
        ac.putExtra("ac_call", 1);
        startActivityForResult(ac, 1892);
    }

    /**
     * Checks run in this order: account, contact name, then, after the contact is resolved, amount
     * and end date. Each failure shows a toast and returns false. Because the contact is resolved
     * before the amount check, a new contact row may already be inserted when the amount is
     * rejected.
     */
    boolean saveBill()
    {

        if (accountId == 0)
        {
            Toast.makeText(getBaseContext(), R.string.select_account,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // The trimmed name must not be empty; a blank name is rejected before anything is written.
        String name = contactName.getText().toString().trim();
        if (name.length() == 0)
        {
            Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
            return false;
        }

        ContentResolver cr = getContentResolver();
        DateSerializer currentDate = new DateSerializer();

        ContentValues values = new ContentValues();

        values.put(Bill.ACCOUNT_ID, accountId);

        values.put(Bill.CATERGORY_ID, categoryId);

        // The typed name is matched exactly against live contacts, with single quotes doubled so
        // a name like O'Neil stays inside the SQL literal. A match supplies its id and stored
        // spelling. Otherwise a contact is inserted under the typed name and queried again to get
        // its id. A contact id picked from the list earlier is replaced by this result.
        String contactNameFinal = contactName.getText().toString().trim();
        String name1 = contactNameFinal.replaceAll("'", "''");
        String contactWhere = "( " + Contact.IS_DELETED + " IS NULL  OR "
                + Contact.IS_DELETED + " != " + Utils.IS_DELETED + " ) "
                + " AND " + Contact.CONTACT_NAME + " = '" + name1 + "' COLLATE NOCASE";
        Cursor cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, contactWhere, null, Contact.DEFAULT_SORT_ORDER);
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            contactId = cursor.getLong(cursor.getColumnIndex("_id"));
            contactNameFinal = cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME));
        }
        else
        {
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {

            }

            // The contact is inserted under the trimmed typed name, then looked up again with the
            // same case-insensitive selection to read back its id.
            ContentValues contactValues = new ContentValues();
            contactValues.put(Contact.CONTACT_NAME, name);

            cr.insert(Contact.CONTENT_URI, contactValues);
            cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, contactWhere, null, Contact.DEFAULT_SORT_ORDER);
            cursor.moveToFirst();
            contactId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        // The first cursor was already closed on the miss path before being reassigned, so this
        // closes whichever cursor is current.
        try
        {
            cursor.close();
        }
        catch (Exception e)
        {

        }
        values.put(Bill.CONTACT_ID, contactId);
        values.put(Bill.CONTACT_NAME, contactNameFinal);

        // The amount is normalized to "." and must parse as a double. With "," as separator,
        // "12,50" becomes "12.50" and passes, while text like "abc" shows the invalid amount
        // toast.
        String amountFinal = amount.getText().toString();
        if (amountFinal.trim().equals(""))
        {
            Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
            return false;
        }
        amountFinal = amountFinal.replace(decimalSeparator, ".");
        try
        {
            Double.parseDouble(amountFinal);
            // The stored amount is the parsed text after Preferences.getRoundOffAmount. The
            // recurrence row later copies this same value.
            values.put(Bill.AMOUNT, Preferences.getRoundOffAmount(amountFinal));
        }
        catch (Exception e)
        {
            Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The due date combines the picked date with the held time, which is 00:00 unless a time
        // was chosen.
        DateSerializer paymentDate = new DateSerializer(year, month, day, hours, mins);
        values.put(Bill.PAYMENT_DATE, paymentDate.getSerializedDate());

        int reminderDateValue = 0;

        // reminder codes: 1 none, 2 same day, 3 one day, 4 two days, 5 a week before
        String reminderText = remindBefore.getSelectedItem().toString();
        if (reminderText.equals(resources.getString(R.string.no_reminder)))
        {
            values.put(Bill.REMIND_BEFORE, 1);
        }
        else if (reminderText.equals(resources.getString(R.string.remind_before_same_day)))
        {
            values.put(Bill.REMIND_BEFORE, 2);
        }
        else if (reminderText.equals(resources.getString(R.string.remind_before_one_day)))
        {
            values.put(Bill.REMIND_BEFORE, 3);
        }
        else if (reminderText.equals(resources.getString(R.string.remind_before_two_days)))
        {
            values.put(Bill.REMIND_BEFORE, 4);
        }
        else if (reminderText.equals(resources.getString(R.string.remind_before_week)))
        {
            values.put(Bill.REMIND_BEFORE, 5);
        }
        else
        {
            values.put(Bill.REMIND_BEFORE, 1);
        }
        // The code is kept as an int because the per-date loop rewrites REMIND_BEFORE as a string
        // and needs the number to compute each reminder date.
        reminderDateValue = values.getAsInteger(Bill.REMIND_BEFORE);
        values.put(Bill.DESCRIPTION, description.getText().toString());

        // Every bill generated in this save shares this creation stamp.
        values.put(Bill.CREATED_DATE, currentDate.getSerializedDate());

        if (autoPay.isChecked())
        {
            values.put(Bill.IS_AUTO_PAY, 1);
        }
        else
        {
            values.put(Bill.IS_AUTO_PAY, 0);
        }

        // Any text other than the income label saves as DEBIT.
        String typeString = type.getSelectedItem().toString();
        if (typeString.equals(resources.getString(R.string.incomes)))
        {
            values.put(Bill.TYPE, Utils.CREDIT);
        }
        else
        {
            values.put(Bill.TYPE, Utils.DEBIT);
        }
        values.put(Bill.STATUS, 2);

        // The end date borrows the start time, so a start and end on the same day compare equal
        // and pass the range check. For example, both today at 09:30 give equal values and a
        // single bill.
        DateSerializer recurrentEndDate = new DateSerializer(endYear, endMonth, endDay, hours, mins);

        // 1 means no recurrence
        int recurrenceType = 1;

        // The selected label is matched against each repeat string; an unmatched label keeps code
        // 1.
        String typeString1 = repeat.getSelectedItem().toString();

        if (typeString1.equals(resources.getString(R.string.repeat_no)))
        {
            recurrenceType = 1;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_weekly)))
        {
            recurrenceType = 3;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_two_weeks)))
        {

            recurrenceType = 6;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_three_weeks)))
        {

            recurrenceType = 7;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_four_weeks)))
        {

            recurrenceType = 10;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_five_weeks)))
        {

            recurrenceType = 11;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_six_weeks)))
        {

            recurrenceType = 12;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_seven_weeks)))
        {

            recurrenceType = 13;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_eight_weeks)))
        {

            recurrenceType = 14;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_monthly)))
        {

            recurrenceType = 4;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_two_months)))
        {

            recurrenceType = 15;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_three_months)))
        {

            recurrenceType = 8;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_six_months)))
        {

            recurrenceType = 9;
        }
        else if (typeString1.equals(resources.getString(R.string.repeat_yearly)))
        {

            recurrenceType = 5;
        }

        // Only a repeating bill needs its start on or before the end date. A one-off bill ignores
        // the end date here.
        if (recurrenceType != 1
                &&  paymentDate.getSerializedDate() > recurrentEndDate.getSerializedDate() )
        {
            Toast.makeText(context, R.string.filter_custom_interval_wrong_range, Toast.LENGTH_SHORT).show();
            return false;
        }

        // The button is disabled only after every check that can return false, so a rejected form
        // stays tappable while a second tap during the writes is blocked.
        save.setEnabled(false);
        save.setClickable(false);

        if (is_update)
        {
            // In edit mode the old recurrence row is deleted and the bill is then saved as if new,
            // under a new recurrence id.
            cr.delete(ContentUris.withAppendedId(getIntent().getData(), billId), null, null);
        }

        // The original day of month is passed to every call of Utils.calculateNextPaymentDate, not
        // the day of the previous result.
        int payDate = day;
        long paymentDateMillisecond = 0;
        ArrayList<Long> paymentDates = new ArrayList<Long>();
        paymentDates.clear();

        paymentDateMillisecond = paymentDate.getSerializedDate();
        // The start date is always the first entry, so a one-off bill yields exactly one bill row.
        paymentDates.add(paymentDateMillisecond);

        // Each step asks for the date after the last one, and the loop stops at the first result
        // that is past the end date or not positive. For example, if the first two results fall on
        // or before the end date and the third after it, three dates are kept: the start and those
        // two. A non-repeating bill leaves the loop at once.
        while (paymentDateMillisecond <= recurrentEndDate.getSerializedDate())
        {

            if (recurrenceType != 1)
            {

                paymentDateMillisecond = Utils.calculateNextPaymentDate(recurrenceType, paymentDateMillisecond, payDate);

                if (paymentDateMillisecond <= recurrentEndDate.getSerializedDate()
                        && paymentDateMillisecond > 0)
                {
                    paymentDates.add(paymentDateMillisecond);
                }
                else
                {
                    break;
                }
            }
            else
            {
                break;
            }
        }

        String recurrentBillIdStr = "";
        // Only a repeating bill gets a recurrence row. It holds the same field values as the bills
        // plus the end date, the recurrence code and the bill kind; amount, type, reminder,
        // description and auto-pay are copied as strings from the values map.
        if (recurrenceType != 1)
        {
            ContentValues recurrentBill = new ContentValues();
            recurrentBill.put(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID, accountId);
            recurrentBill.put(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID, categoryId);
            recurrentBill.put(Recursive.CONTACT_ID, contactId);
            recurrentBill.put(Recursive.CONTACT_NAME, contactNameFinal);
            recurrentBill.put(Recursive.AMOUNT, values.get(Bill.AMOUNT).toString());
            recurrentBill.put(Recursive.PAYMENT_DATE, paymentDate.getSerializedDate());
            recurrentBill.put(Recursive.TYPE, values.get(Bill.TYPE).toString());
            recurrentBill.put(Recursive.REMIND_BEFORE, values.get(Bill.REMIND_BEFORE).toString());
            recurrentBill.put(Recursive.DESCRIPTION, values.get(Bill.DESCRIPTION).toString());
            recurrentBill.put(Recursive.IS_AUTO_PAY, values.get(Bill.IS_AUTO_PAY).toString());

            recurrentBill.put(Recursive.RECURSIVE_END_DATE, recurrentEndDate.getSerializedDate());
            recurrentBill.put(Recursive.RECURSIVE_TYPE, recurrenceType);
            recurrentBill.put(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, Utils.RECURRENT_TYPE_BILL);

            Uri newUri = cr.insert(Recursive.CONTENT_URI, recurrentBill);
            // The new row's id is taken from index 1 of the returned URI's path segments; for
            // example, segments [a, 42] give "42".
            recurrentBillIdStr = newUri.getPathSegments().get(1);
        }
        else
        {

            // A one-off bill points at recurrence id "0".
            recurrentBillIdStr = "0";
        }
        if ( recurrentBillIdStr != "" )
        {
            // Every generated bill carries this recurrence id, which links it to the row inserted
            // above.
            values.put(Bill.RECURSIVE_ID, recurrentBillIdStr);

        }

        // The same values map is reused for every date. Only the due date, reminder code and
        // reminder date are replaced each round; the reminder date comes from
        // Utils.calculateReminderDate, given the code and that date.
        for (long dateInMilliseconds : paymentDates)
        {
            values.remove(Bill.PAYMENT_DATE);
            values.remove(Bill.REMINDER_DATE);
            values.remove(Bill.REMIND_BEFORE);
            values.put(Bill.REMIND_BEFORE, "" + reminderDateValue);
            values.put(Bill.REMINDER_DATE, Utils.calculateReminderDate(reminderDateValue, dateInMilliseconds));
            values.put(Bill.PAYMENT_DATE, "" + dateInMilliseconds);
            cr.insert(Bill.CONTENT_URI, values);
        }

        // These run once, after all rows are inserted, so they see the new bills.
        Utils.automaticallyMarkBillPaid(getBaseContext());
        Utils.checkIsBudgetExceeded(getBaseContext(), accountId, categoryId, contactId);

        updateWidget();

        return true;
    }

    /**
     * Editing has no separate write path: saveBill itself checks is_update and deletes the old
     * recurrence row.
     */
    boolean updateBill()
    {
        if (saveBill())
        {
            return true;
        }
        return false;
    }

    /**
     * Sends an update broadcast carrying every id of the main widget, then does the same for the
     * accounts balance widgets.
     */
    void updateWidget()
    {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);

        // refresh the accounts balance widgets
        if (Build.VERSION.SDK_INT >= 11)
        {
            Intent intent1 = new Intent(this, WidgetProviderAccountsBalance.class);
            intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
            int[] ids1 = widgetManager.getAppWidgetIds(
                    new ComponentName(getApplication(), WidgetProviderAccountsBalance.class));
            // notifyAppWidgetViewDataChanged exists from API 11, hence the version check. It tells
            // the collection views with id lists to reload their data.
            widgetManager.notifyAppWidgetViewDataChanged(ids1, R.id.lists);
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);
            sendBroadcast(intent1);
        }
    }

    /**
     * Adds nothing beyond the superclass; the form is built once in onCreate.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

    }
}
