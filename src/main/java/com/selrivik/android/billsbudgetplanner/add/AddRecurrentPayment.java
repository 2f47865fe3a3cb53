/*
 * Shows a form for creating or editing a recurring payment and writes the result through the
 * content resolver. onCreate finds the views and fills the spinners, then sets defaults: the
 * preferred or first account, the preferred category, today at 00:00, and a monthly repeat that
 * ends today. When an "_id" extra names a stored Recursive row, onCreate loads that row and
 * switches to update mode; any other extras then override the account, contact, category, amount,
 * date and description. The account, category, contact and amount are chosen in other activities,
 * and their results come back through onActivityResult, matched by pairs of request and result
 * codes. Saving checks the input, finds or creates the contact, and writes a Payment row when
 * there is no repeat or a Recursive row when there is; it then runs the recurrent-transaction
 * helper and a budget check, and refreshes the widgets.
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

/**
 * Keeps the form state in plain fields that the picker listeners, onActivityResult and saveBill
 * read and write, so onCreate must find all views before any of them runs.
 */
public class AddRecurrentPayment extends Activity {
	Context context;
	/**
	 * Zero means nothing is chosen yet. saveBill refuses to save while accountId is 0, and it
	 * always replaces contactId with the contact it finds or creates from the typed name.
	 */
	long accountId, contactId=0;
	/**
	 * Stays 0 when there is no default category and none is picked; in that case it is saved as 0.
	 */
	long categoryId;
	EditText amount, description, contactName;
	TextView date, time, accountName, categoryName, contact_textview;
	TextView lastModifiedDate;
	Spinner type, repeat, remindBefore;
	CheckBox autoPay;
	TextView endDate;
	TableRow endDateRow;
	/**
	 * Start and end date parts use Calendar numbering, so months run from 0 to 11. The start and
	 * end timestamps built in saveBill both use hours and mins.
	 */
	int day, month, year, hours, mins, endDay, endMonth, endYear;
	Toolbar toolbar;
	Button save;
    TextView mTitle;
    /**
     * Changed only when the category of a stored row is loaded in onCreate.
     */
    int categoryType = Utils.CATEGORY_TYPE_GLOBAL;
	/**
	 * Becomes true only when a row matching the "_id" extra is found. It makes the save button
	 * call updateBill, and it makes saveBill delete the old Recursive row before inserting.
	 */
	boolean is_update=false;
    boolean isAddContactClicked = false;
    /**
     * Id of the loaded recurrence. saveBill appends it to the intent's data URI to delete that row
     * on update.
     */
    long recursivePaymentId = 0;
    
    
    private Resources resources;
    /**
     * Decimal separator of the default locale, set in onCreate. Amounts are shown with it and
     * stored with ".".
     */
    String decimalSeparator = "";


	/**
	 * Stores the picked start date and refreshes its label. DatePicker months are 0-based, which
	 * matches the month field.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			updateDate();
		}
	};

	/**
	 * Stores the picked time of day (hours 0 to 23) and refreshes the time label.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int selectedHour,
				int selectedMinute) {
			hours = selectedHour;
			mins = selectedMinute;
			updateTime();
		}

	};

	/**
	 * Stores the picked end date and refreshes its label. The end date has no time of its own.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			endYear = selectedYear;
			endMonth = selectedMonth;
			endDay = selectedDay;

			updateEndDate();
		}
	};
	/**
	 * Label views, looked up in onCreate only so that updateUI can recolour them.
	 */
	TextView accountTextView;
	TextView categoryTextView;
	TextView amountTextView;
	TextView dateTextView;
	TextView noteTextView;   
	TextView typeTextview;
	TextView statusTextView;
	TextView remindBeforeTextView;
	TextView remindTypeTextView;
	TextView endDateTextView;
	TextView addToPaymentTextView;

    /**
     * Guards requestWindowFeature, which must run before setContentView. As an instance field it
     * starts false for each new instance.
     */
    boolean isNoTitleCalled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is inflated, so every view in
        // the layout picks it up.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		if(!isNoTitleCalled) {
		  try{
		  // Any failure is ignored, and the window keeps its default features.
		  this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  } catch(Exception e) {
		  }
		  isNoTitleCalled = true;
		}
		
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.add_reminder);

		Intent intent = getIntent();
		// With no data URI, the intent falls back to the Recursive table URI. The "_id" query
		// below and the delete in saveBill both build on this URI.
		if (intent.getData() == null) {
			intent.setData(Recursive.CONTENT_URI);
		}

        toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.recurrent_payments);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddRecurrentPayment.this.finish();
            }});
        save = (Button) findViewById(R.id.save);
        View headerView = findViewById(R.id.header_line);
        headerView.setVisibility(View.GONE);

		
		
		
		
		context = this;
		resources = getResources();
        DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols();
		// Turns the separator char into a one-character String so it can be used with
		// String.replace, for example "," in locales that write decimals with a comma.
		decimalSeparator = "" + decimalFormatSymbol.getDecimalSeparator();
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
		// Starts at "0", which saveBill rejects, so a positive amount has to be entered.
		amount.setText("0");
		
		
		// Tapping the amount opens the calculator. Its result comes back through onActivityResult
		// with request code 1888.
		amount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCalculator();
			}
		});
		date = (TextView) findViewById(R.id.date);
		time = (EditText) findViewById(R.id.time);
		// When the time field is hidden, hours and mins keep their value (00:00, or the loaded
		// time) and are still saved.
		if(Preferences.getIsShowTransTime(context)){
			time.setVisibility(EditText.VISIBLE);
		} else {
			time.setVisibility(EditText.GONE);
		}
		
		description = (EditText) findViewById(R.id.description);
		contact_textview.setText(R.string.name);
		// The form reuses the reminder layout: the add-to-payment and remind-before rows are
		// hidden, and the repeat and type rows are shown.
		TableRow addToPaymentRow = (TableRow) findViewById(R.id.add_to_payment_row);
		addToPaymentRow.setVisibility(TableRow.GONE);
		TableRow repeatRow = (TableRow) findViewById(R.id.repeat_row);
		repeatRow.setVisibility(TableRow.VISIBLE);
		TableRow typeRow = (TableRow) findViewById(R.id.type_row);
		typeRow.setVisibility(TableRow.VISIBLE);
		TableRow remindBeforeRow = (TableRow) findViewById(R.id.remindBeforeRow);
		remindBeforeRow.setVisibility(TableRow.GONE);
		type = (Spinner) findViewById(R.id.type);
		
		
		// ab hier den type spinner
		ArrayList<String> typeArrayTemp = new ArrayList<String>();

		// Position 0 is income and position 1 is expense. The load code relies on this order, and
		// saveBill compares the selected label with the incomes string.
		typeArrayTemp.add(resources.getString(R.string.incomes));
		typeArrayTemp.add(resources.getString(R.string.expenses));


		CustomSpinnerAdapter typeSpinnerArray = new CustomSpinnerAdapter(

				this, R.layout.spinner_item, typeArrayTemp);

		typeSpinnerArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		type.setAdapter(typeSpinnerArray);
		// bis hier den type spinner
		
		
		autoPay = (CheckBox) findViewById(R.id.auto_pay);

		endDate = (EditText) findViewById(R.id.end_date);
		endDateRow = (TableRow) findViewById(R.id.end_date_row);
		endDateRow.setVisibility(TableRow.VISIBLE);
		repeat = (Spinner) findViewById(R.id.repeat_type);
		
		
		// ab hier den repeat_type spinner
		ArrayList<String> repeat_typeTemp = new ArrayList<String>();
		// saveBill maps the selected label to a stored repeat code, and the load branch maps
		// stored codes back to these positions. Adding or reordering entries means changing both
		// mappings.
		repeat_typeTemp.add(resources.getString(R.string.repeat_no));
		repeat_typeTemp.add(resources.getString(R.string.repeat_weekly));
		repeat_typeTemp.add(resources.getString(R.string.repeat_two_weeks));
		repeat_typeTemp.add(resources.getString(R.string.repeat_three_weeks));
		repeat_typeTemp.add(resources.getString(R.string.repeat_four_weeks));
		repeat_typeTemp.add(resources.getString(R.string.repeat_five_weeks));
		repeat_typeTemp.add(resources.getString(R.string.repeat_six_weeks));
		repeat_typeTemp.add(resources.getString(R.string.repeat_seven_weeks));
		repeat_typeTemp.add(resources.getString(R.string.repeat_eight_weeks));
		repeat_typeTemp.add(resources.getString(R.string.repeat_monthly));
		repeat_typeTemp.add(resources.getString(R.string.repeat_two_months));
		repeat_typeTemp.add(resources.getString(R.string.repeat_three_months));
		repeat_typeTemp.add(resources.getString(R.string.repeat_six_months));
		repeat_typeTemp.add(resources.getString(R.string.repeat_yearly));


		CustomSpinnerAdapter repeat_typeSpinnerArray = new CustomSpinnerAdapter(

				this, R.layout.spinner_item, repeat_typeTemp);

		repeat_typeSpinnerArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		repeat.setAdapter(repeat_typeSpinnerArray);
		// bis hier den repeat_type spinner
		
		repeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// Position 0 means no repeat, which needs no end date; saveBill also skips the
				// date-range check for it.
				if(pos == 0){ // for off do not show end Date
					endDateRow.setVisibility(TableRow.GONE);
				} else {
					endDateRow.setVisibility(TableRow.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
				
			}


		});
		// Position 9 is the monthly entry, the default for a new recurrence; saveBill stores it as
		// code 4.
		repeat.setSelection(9);

		lastModifiedDate = (TextView) findViewById(R.id.last_modified);
		// Stays hidden unless a stored row is loaded below.
		lastModifiedDate.setVisibility(TextView.GONE);

		// prepare Account list for display
		String selection1 =  "( is_deleted IS NULL "
				+ " OR is_deleted != "+ Utils.IS_DELETED
				+ " ) ";
		
		// The preferred account comes first. Otherwise the first non-deleted account in default
		// sort order is used. With no account at all, accountId stays 0 and saving shows the
		// select-account message.
		if(Preferences.getDefaultAccountId(context)>0){
			accountId = Preferences.getDefaultAccountId(context);
			accountName.setText(Preferences.getDefaultAccountName(context));
		} else {
			// "LIMIT 1" is appended to the sort-order string so the query returns a single row.
			Cursor cur = getContentResolver().query(Account.CONTENT_URI,
				AccountsListFragment.PROJECTION, selection1, null, Account.DEFAULT_SORT_ORDER+" LIMIT 1 ");
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				accountId = cur.getLong(cur.getColumnIndex("_id"));
				accountName.setText(cur.getString(cur.getColumnIndex(Account.ACCOUNT_NAME)));
			}
			try{
		        cur.close();
		    } catch(Exception e) {
		    }
		}
		accountName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showAccountsList();
			}
		});
		
		
		// prepare category list for display
		if(Preferences.getDefaultCategroyId(context)>0){
			// The default category's name and id come from preferences. Without one, the label
			// shows the no-category text and categoryId stays 0.
			categoryName.setText(Preferences.getDefaultCategoryName(context));
			categoryId = Preferences.getDefaultCategroyId(context);
		} else {
			categoryName.setText(R.string.entry_list_no_category);
		}
		categoryName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showCategoriesList();
			}
		});


		

		// The contact can be picked from the list (request code 1894) or typed, because saveBill
		// resolves the contact from the text in this field.
		contactName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
					showContactsList();
			}
		});
		// prepare date for display
		final Calendar c = Calendar.getInstance();
		// The start date defaults to today and the time to 00:00.
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		hours = 0;
		mins = 0;

		updateDate();
		updateTime();
		// The end date starts equal to the start date. This passes the range check in saveBill,
		// which rejects only a start that is later than the end.
		endYear = year;
		endMonth = month;
		endDay = day;
		updateDate();
		updateEndDate();

		date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The dialog opens on the current fields, so reopening it shows the last date
				// picked.
				new DatePickerDialog(context, dateSetListener, year, month, day)
						.show();
			}
		});

		time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// false shows a 12-hour picker with AM/PM, but the listener still receives hours
				// from 0 to 23.
				new TimePickerDialog(context, timePickerListener, hours, mins, false).show();
			}
		});

		endDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Opens on the current end date, with its own title so it can be told apart from
				// the start-date dialog.
				DatePickerDialog datePickerDialog = new DatePickerDialog(context,
						endDateSetListener, endYear, endMonth, endDay);
				datePickerDialog
						.setTitle(R.string.enddate);
				datePickerDialog
						.show();
			}
		});

		// The "_id" extra is read as a String and bound as a query argument. If no non-deleted row
		// matches, the form stays in insert mode with the defaults above.
		if (intent.hasExtra("_id")) {
			String billId = getIntent().getStringExtra("_id");
			String[] projection = { "_id",
					Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID,
					Recursive.CONTACT_ID, Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID,
					Recursive.CONTACT_NAME, Recursive.AMOUNT,
					Recursive.PAYMENT_MODE, Recursive.REMIND_BEFORE,
					Recursive.PAYMENT_DATE, Recursive.DESCRIPTION,
					Recursive.REMINDER_DATE,
					Recursive.TYPE,
					Recursive.RECURSIVE_END_DATE,
					Recursive.RECURSIVE_TYPE,
					Recursive.IS_AUTO_PAY,
					"modified_date" };
			
			String selection =  "( is_deleted IS NULL "
					+ " OR is_deleted != "+ Utils.IS_DELETED
					+ " ) "+" AND "
					+ "_id = ?";

			Cursor cur = getContentResolver().query(getIntent().getData(),
					projection, selection, new String[] { billId }, Recursive.DEFAULT_SORT_ORDER);
			// Only the first row is used. Every form field is overwritten from it, and is_update
			// is set.
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				is_update=true;
				recursivePaymentId = cur.getLong(cur.getColumnIndex("_id"));
				accountId = cur.getLong(cur.getColumnIndex(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID));
				// The recurrence stores only the account id, so the name is looked up separately.
				// A deleted or missing account leaves the earlier name on screen while accountId
				// still takes the stored value.
				String selection1_bills =  "( is_deleted IS NULL "
						+ " OR is_deleted != "+ Utils.IS_DELETED
						+ " ) "+" AND "
						+ "_id="+ accountId;
				
				Cursor cur1 = getContentResolver().query(Account.CONTENT_URI,
						AccountsListFragment.PROJECTION, selection1_bills, null, Account.DEFAULT_SORT_ORDER);
				if (cur1.getCount() > 0) {
					cur1.moveToFirst();
					accountName.setText(cur1.getString(cur1.getColumnIndex(Account.ACCOUNT_NAME)));
				}

				try {
					cur1.close();
				} catch (Exception e) {
					// ignore any exception
				}
				categoryId = cur.getLong(cur.getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID));
				// The category name and type are looked up by the stored id in the same way,
				// skipping deleted categories.
				String selection_cat_bills =  "( " + Category.IS_DELETED +" IS NULL "
						+ " OR " + Category.IS_DELETED +" != "+ Utils.IS_DELETED
						+ " ) "+" AND "
						+ "_id="+ categoryId;
				Cursor cur_cat = getContentResolver().query(Category.CONTENT_URI,
						CategoryList.PROJECTION, selection_cat_bills, null, Category.DEFAULT_SORT_ORDER);
				if (cur_cat.getCount() > 0) {
					cur_cat.moveToFirst();
					categoryName.setText(cur_cat.getString(cur_cat.getColumnIndex(Category.CATERGORY_NAME)));
					categoryType = cur_cat.getInt(cur_cat.getColumnIndex(Category.CATERGORY_TYPE));
				}
				try {
					cur_cat.close();
				} catch (Exception e) {
					// ignore any exception
				}
				contactId = cur.getLong(cur.getColumnIndex(Recursive.CONTACT_ID));
				contactName.setText(cur.getString(cur.getColumnIndex(Recursive.CONTACT_NAME)));
				// Example: a stored 12.5 becomes "12.5", is passed through
				// Preferences.getRoundOffAmount, and then has "." replaced by the locale
				// separator, giving "12,5" where that separator is ",".
				String displaAm = "" + cur.getDouble(cur.getColumnIndex(Recursive.AMOUNT));
				displaAm = Preferences.getRoundOffAmount(displaAm);
				amount.setText(displaAm.replace(".", decimalSeparator));

				// Maps the stored repeat code back to its spinner position, the reverse of the
				// table in saveBill. For example, code 4 selects position 9 (monthly) and code 15
				// selects position 10 (two months). An unknown code leaves the monthly default.
				int repeat_type = cur.getInt(cur
						.getColumnIndex(Recursive.RECURSIVE_TYPE));
				if (repeat_type == 1) {
					repeat.setSelection(0);
				} else if (repeat_type == 3) {
					repeat.setSelection(1);
				} else if (repeat_type == 6) {
					repeat.setSelection(2);
				} else if (repeat_type == 7) {
					repeat.setSelection(3);
				} else if (repeat_type == 10) {
					repeat.setSelection(4);
				} else if (repeat_type == 11) {
					repeat.setSelection(5);
				} else if (repeat_type == 12) {
					repeat.setSelection(6);
				} else if (repeat_type == 13) {
					repeat.setSelection(7);
				} else if (repeat_type == 14) {
					repeat.setSelection(8);
				} else if (repeat_type == 4) {
					repeat.setSelection(9);
				} else if (repeat_type == 15) {
					repeat.setSelection(10);
				} else if (repeat_type == 8) {
					repeat.setSelection(11);
				} else if (repeat_type == 9) {
					repeat.setSelection(12);
				} else if (repeat_type == 5) {
					repeat.setSelection(13);
				}

				// CREDIT selects position 0 and DEBIT selects position 1. Any other value leaves
				// the spinner where it was.
				int type_item = cur.getInt(cur.getColumnIndex(Recursive.TYPE));
				if (type_item == Utils.CREDIT) {
					type.setSelection(0);
				} else if (type_item == Utils.DEBIT) {
					type.setSelection(1);
				}

				// description
				String tempDescription = cur.getString(cur
						.getColumnIndex(Recursive.DESCRIPTION));
				description.setText(tempDescription);

				// payment date
				long billDate = cur.getLong(cur
						.getColumnIndex(Recursive.PAYMENT_DATE));
				// The stored start timestamp is split into the date and time fields that the
				// pickers and labels use.
				DateSerializer dateSerializer = new DateSerializer(billDate);
				year = dateSerializer.getYear();
				month = dateSerializer.getMonth();
				day = dateSerializer.getDay();
				hours = dateSerializer.getHours();
				mins = dateSerializer.getMinutes();
				updateTime();
				updateDate();
				
				lastModifiedDate.setVisibility(TextView.VISIBLE);
				// The row is made visible for any loaded record, but its text is filled only when
				// a modified date is stored.
				if(cur.getString(cur.getColumnIndex("modified_date")) != null ){
					lastModifiedDate
					.setText(getString(R.string.LetzteAenderungen)
							+ " : "
							+ cur.getString(cur
							.getColumnIndex("modified_date")));
				}
				
				// Only the date parts of the stored end are used; saveBill rebuilds the end
				// timestamp with the start's time.
				long billEndDate = cur.getLong(cur.getColumnIndex(Recursive.RECURSIVE_END_DATE));
				DateSerializer dateSerializer1 = new DateSerializer(billEndDate);
				endYear = dateSerializer1.getYear();
				endMonth = dateSerializer1.getMonth();
				endDay = dateSerializer1.getDay();
				updateEndDate();
			}
			try {
				cur.close();
			} catch (Exception e) {
				// ignore any exception
			}
		}
		
		// These extras are read after the stored row, so they override it. The account changes
		// only if a non-deleted account matches the given id string.
		if (intent.hasExtra(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID)) {
			String acId = getIntent().getStringExtra(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID);
			
			String selection1_bills =  "( is_deleted IS NULL "
					+ " OR is_deleted != "+ Utils.IS_DELETED
					+ " ) "+" AND "
					+ "_id=?";
			
			Cursor cur1 = getContentResolver().query(Account.CONTENT_URI,
					AccountsListFragment.PROJECTION, selection1_bills, new String[] { acId }, Account.DEFAULT_SORT_ORDER);
			if (cur1.getCount() > 0) {
				cur1.moveToFirst();
				accountName.setText(cur1.getString(cur1.getColumnIndex(Account.ACCOUNT_NAME)));
				accountId = cur1.getLong(cur1.getColumnIndex("_id"));
			}
			try {
				cur1.close();
			} catch (Exception e) {
				// ignore any exception
			}
		}
		// Sets the contact from the extra. On save, though, the contact is resolved again from the
		// name shown in the field.
		if (intent.hasExtra(Recursive.CONTACT_ID)) {
			String contId = getIntent().getStringExtra(Recursive.CONTACT_ID);
			String selection_cat_bills =  "( " + Contact.IS_DELETED +" IS NULL "
					+ " OR " + Contact.IS_DELETED +" != "+ Utils.IS_DELETED
					+ " ) "+" AND "
					+ "_id=?";
			
			Cursor cur = getContentResolver().query(Contact.CONTENT_URI,
					ContactsList.PROJECTION, selection_cat_bills, new String[] { contId }, Contact.DEFAULT_SORT_ORDER);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				contactName.setText(cur.getString(cur.getColumnIndex(Contact.CONTACT_NAME)));
				contactId = cur.getLong(cur.getColumnIndex("_id"));
			}
			try {
				cur.close();
			} catch (Exception e) {
				// ignore any exception
			}
		}
		// A category extra replaces the category only when a non-deleted category matches the id.
		if (intent.hasExtra(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID)) {
			String catId = getIntent().getStringExtra(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID);
			String selection_cat_bills =  "( " + Category.IS_DELETED +" IS NULL "
					+ " OR " + Category.IS_DELETED +" != "+ Utils.IS_DELETED
					+ " ) "+" AND "
					+ "_id=?";
			
			Cursor cur = getContentResolver().query(Category.CONTENT_URI,
					CategoryList.PROJECTION, selection_cat_bills, new String[] { catId }, Category.DEFAULT_SORT_ORDER);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				categoryName.setText(cur.getString(cur.getColumnIndex(Category.CATERGORY_NAME)));
				categoryId = cur.getLong(cur.getColumnIndex("_id"));
			}
			try {
				cur.close();
			} catch (Exception e) {
				// ignore any exception
			}
		}
		// The amount extra is taken as a String and shown after the locale separator is swapped
		// for ".".
		if (intent.hasExtra(Recursive.AMOUNT)) {
			String am = intent.getStringExtra(Recursive.AMOUNT);
			amount.setText(am.replace(decimalSeparator, "."));
		}
		// The payment date extra must be a numeric String. If it is not, the exception is
		// swallowed and the current date and time stay.
		if (intent.hasExtra(Recursive.PAYMENT_DATE)) {
			try {
				String date = intent.getStringExtra(Recursive.PAYMENT_DATE);
				long date_long = Long.parseLong(date);
				DateSerializer dateSerializer = new DateSerializer(date_long);

				year = dateSerializer.getYear();
				month = dateSerializer.getMonth();
				day = dateSerializer.getDay();
				hours = dateSerializer.getHours();
				mins = dateSerializer.getMinutes();
				updateTime();
				updateDate();
			} catch (NumberFormatException e) {
			}
		}
		if (intent.hasExtra(Recursive.DESCRIPTION)) {
			String description_string = intent.getStringExtra(Recursive.DESCRIPTION);
			description.setText(description_string);
		}

		// Both branches close the activity only when saving succeeds, so a failed check keeps the
		// form open with its toast message.
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(is_update){
					if(AddRecurrentPayment.this.updateBill()){
						AddRecurrentPayment.this.finish();
					}
				} else {
					if (saveBill()) {
						AddRecurrentPayment.this.finish();
					}
				}
			}
		});
		
		// Runs last because it recolours views found and filled above.
		updateUI();
	}

	/**
	 * Updates the UI according to the theme.
	 * */
	private void updateUI() {

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);

		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

		// A colour of 0 means the theme sets none, so the layout's own colours stay.
		if(appTheme.getEditTextFontColor()!=0){
			
			accountName.setTextColor(appTheme.getEditTextFontColor());
			categoryName.setTextColor(appTheme.getEditTextFontColor());
			date.setTextColor(appTheme.getEditTextFontColor());
			time.setTextColor(appTheme.getEditTextFontColor());
			amount.setTextColor(appTheme.getEditTextFontColor());
			description.setTextColor(appTheme.getEditTextFontColor());
			contactName.setTextColor(appTheme.getEditTextFontColor());
			endDate.setTextColor(appTheme.getEditTextFontColor());
		}
		
		if(appTheme.getTextColor()!=0){
			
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

		// The save button takes either an image or a flat colour from the theme, and always takes
		// the theme's text colour.
		if (appTheme.isMainButtonImage()) {
			save.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			save.setBackgroundColor(appTheme.getMainButtonColor());
		}
		save.setTextColor(appTheme.getMainButtonTextColor());

		// Only the dark theme changes the layout, header, toolbar and row backgrounds; other
		// themes keep the layout's defaults.
		if (Preferences.getIsDarkTheme(getBaseContext())) {

			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());

			TableRow accountRow = (TableRow) findViewById(R.id.account_row);
			accountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			
			TableRow contactRow = (TableRow) findViewById(R.id.contact_row);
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
			
			TableRow repeatRow = (TableRow) findViewById(R.id.repeat_row);
			repeatRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);

			TableRow endDateRow = (TableRow) findViewById(R.id.end_date_row);
			endDateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			
			TableRow addToPaymentRow = (TableRow) findViewById(R.id.add_to_payment_row);
			addToPaymentRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);

		}

	}

	private void updateDate() {
		// month is 0-based, so January (0) is passed to the formatter as 1.
		String date_string = Preferences.getFormattedDate(context ,year, month+1, day);
		date.setText(date_string);
	}

	private void updateTime() {
        // Refreshes the time label from hours and mins, both of which hold 24-hour values.
        time.setText(Utils.buildTimeString(hours, mins));
	}

	private void updateEndDate() {
		// Formats the end date the same way as the start date, also adding 1 to the 0-based month.
		String date_string = Preferences.getFormattedDate(context ,endYear, endMonth+1, endDay);
		endDate.setText(date_string);
	}


	private void showCalculator(){
		// Asks for the soft keyboard to stay hidden in this window, since the amount is entered
		// through the calculator.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		Intent calcIntent = new Intent(context, Calculator.class);
		// "calc_call" set to 1 starts the calculator in calling mode. The current amount is sent
		// with "." as separator, so "12,5" is sent as "12.5"; an empty field sends no amount.
		calcIntent.putExtra("calc_call", 1);
		if(amount.getText().toString().length()>0){
			calcIntent.putExtra(Payment.AMOUNT, amount.getText().toString().replace(decimalSeparator, "."));
		}
		startActivityForResult(calcIntent, 1888);
	}
	
	/**
	 * Each picker is recognised by its request code together with a success result code one
	 * higher: 1888/1889 calculator, 1890/1891 category, 1892/1893 account, 1894/1895 contact. Any
	 * other pair, such as a cancelled picker, leaves the form unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		// Any exception, such as a null intent or a missing or non-numeric extra, is swallowed.
		try {
			if (requestCode == 1888 && resultCode==1889) {
				String returnValue = (String) (intent.getExtras().get("value"));
				// The calculator returns "." as separator, which is turned into the locale
				// separator for display.
				amount.setText(returnValue.replace(".", decimalSeparator));
			}
			else if(requestCode == 1892 && resultCode==1893){
				accountName.setText((String) (intent.getExtras().get("ac_name")));
				// The id is read as an object, converted to a String, trimmed and parsed, so it
				// works whether it was sent as a number or as text.
				accountId = Long.parseLong(intent.getExtras().get("ac_id").toString().trim());
			}
			else if (requestCode == 1890 && resultCode==1891) {
				categoryName.setText((String) (intent.getExtras().get("cat_name")));
				categoryId = Long.parseLong(intent.getExtras().get("cat_id").toString().trim());
			}
			else if(requestCode == 1894 && resultCode==1895){
                contactName.setText((String) (intent.getExtras().get("cont_name")));
                contactId = Long.parseLong(intent.getExtras().get("cont_id").toString().trim());
			}
		} catch (Exception e) {
			// ignore any exception
		}
	}
	

	/**
	 * Opens the contact list in picking mode ("cont_call" set to 1). The choice comes back with
	 * request code 1894.
	 */
	protected void showContactsList() {

		Intent contactIntent = new Intent(context, ContactsList.class);
		contactIntent.putExtra("cont_call", 1);
		startActivityForResult(contactIntent,
				1894);
	}

	/**
	 * Opens the category list in picking mode ("cat_call" set to 1). The choice comes back with
	 * request code 1890.
	 */
	protected void showCategoriesList() {

		Intent categoriesIntent = new Intent(context, CategoryList.class);
		categoriesIntent.putExtra("cat_call", 1);
		startActivityForResult(categoriesIntent,
				1890);
	}

	/**
	 * Opens the accounts screen in picking mode ("ac_call" set to 1). The choice comes back with
	 * request code 1892.
	 */
	protected void showAccountsList() {
		Intent accountIntent = new Intent(context, AccountFragmentActivity.class);
		accountIntent.putExtra("ac_call", 1);
		startActivityForResult(accountIntent,
				1892);

	}

	


	/**
	 * Checks the form and stores it, returning true only after a row is written so the caller can
	 * close the screen. The checks run in this order: account, name, amount, then the date range
	 * for repeats. A new contact is inserted before the amount and range checks, so it remains
	 * even when one of those checks fails.
	 */
	boolean saveBill() {

		if (accountId == 0) {
			Toast.makeText(getBaseContext(),
					R.string.select_account , Toast.LENGTH_SHORT).show();
			return false;
		}
		// contact name must not be empty
		String name = contactName.getText().toString().trim();
		if(name.length() == 0){
			Toast.makeText(getBaseContext(), R.string.enter_name , Toast.LENGTH_SHORT).show();
			return false;
		}
	
		ContentResolver cr = getContentResolver();
		// The creation timestamp is taken when saving starts, separately from the chosen payment
		// date.
		DateSerializer createDate = new DateSerializer();

		ContentValues values = new ContentValues();
		// Collects the columns of a one-off Payment. For a repeating entry, the amount, type and
		// description are copied from here into the Recursive values.
		values.put(Payment.ACCOUNT_ID, accountId);
		values.put(Payment.CATERGORY_ID, categoryId);
		String t_name = contactName.getText().toString().trim();
		String[] contact_args = new String[] { t_name };


		// Contacts are matched on the whole entered name, ignoring ASCII case, and the
		// first match in default sort order is taken. A match therefore reuses the stored spelling
		// of the existing contact.
		String selection_contact =  "( " + Contact.IS_DELETED +" IS NULL "
				+ " OR " + Contact.IS_DELETED +" != "+ Utils.IS_DELETED
				+ " ) "+" AND "
				+ Contact.CONTACT_NAME +" = ? COLLATE NOCASE";
		
		Cursor contact_cur = getContentResolver().query(Contact.CONTENT_URI,
			ContactsList.PROJECTION, selection_contact, contact_args, Contact.DEFAULT_SORT_ORDER);
		// When a contact matches, its stored id and spelling are used in place of the typed text.
		if (contact_cur.getCount() > 0) {
			contact_cur.moveToFirst();
			contactId = contact_cur.getLong(contact_cur.getColumnIndex("_id"));
			t_name = contact_cur.getString(contact_cur.getColumnIndex(Contact.CONTACT_NAME));
		} else { // contact not found, insert a new one
			// The first cursor is closed before it is reassigned to the second query.
			try{
		        contact_cur.close();
		    } catch(Exception e) {
		    }
			
			ContentValues contactValues = new ContentValues();
			contactValues.put(Contact.CONTACT_NAME, name);
			
			// The new contact gets the trimmed typed name. The same query then runs again to learn
			// its id from the first matching row.
			cr.insert(Contact.CONTENT_URI, contactValues);
			contact_cur = getContentResolver().query(Contact.CONTENT_URI,
					ContactsList.PROJECTION, selection_contact, contact_args, Contact.DEFAULT_SORT_ORDER);
			contact_cur.moveToFirst();
			contactId = contact_cur.getLong(contact_cur.getColumnIndex("_id"));
		}
		try{
	        contact_cur.close();
	    } catch(Exception e) {
	    }
		
		values.put(Payment.CONTACT_ID, contactId);
		values.put(Payment.CONTACT_NAME, t_name);
		// Example with separator ",": "12,5" becomes "12.5" and parses to 12.5. "0" or "-3" fail
		// the positive check, and text that does not parse falls into the catch; both show the
		// same message.
		String amountText = amount.getText().toString();
		if(amountText.trim().equals("")){
			Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
        	return false;
		}
		amountText = amountText.replace(decimalSeparator, ".");
		try{
			double amount1 = Double.parseDouble(amountText);
			if(amount1 <= 0){
				Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
	        	return false;
			}
			// The parsed value is checked, but the rounded text is what gets stored, as a String.
			amountText = Preferences.getRoundOffAmount(amountText);
			values.put(Payment.AMOUNT, amountText);
		} catch (Exception e){
			Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
        	return false;
		}
		// The start timestamp is built from the picked date and time.
		DateSerializer dateSerializer = new DateSerializer(year, month, day,
				hours, mins);
		values.put(Payment.PAYMENT_DATE, dateSerializer.getSerializedDate());
		values.put(Payment.DESCRIPTION, description.getText().toString());
		values.put(Payment.CREATED_DATE, createDate.getSerializedDate());
		
		// The type is chosen by comparing labels: the incomes label gives CREDIT and any other
		// label gives DEBIT.
		if(type.getSelectedItem().toString().equals(resources.getString(R.string.incomes))) {
			values.put(Payment.TYPE, Utils.CREDIT);
		}
		else {
			values.put(Payment.TYPE, Utils.DEBIT);
		}
		
		// The end timestamp uses the start's hours and mins, so a start and end on the same day
		// compare equal.
		DateSerializer endDateSerializer = new DateSerializer(endYear, endMonth, endDay,
				hours, mins);
		
		// 1 means no repeat
		int temp1 = 1;		
		// Maps the selected label to its stored repeat code. The codes do not follow spinner
		// order: for example, monthly is 4, two months is 15 and yearly is 5. This table must stay
		// the reverse of the one in onCreate.
		String repeat_type = repeat.getSelectedItem().toString();
		if (repeat_type.equals(resources.getString(R.string.repeat_no))) {
			temp1 = 1;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_weekly))) {
			temp1 = 3;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_two_weeks))) {
			temp1 = 6;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_three_weeks))) {
			temp1 = 7;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_four_weeks))) {
			temp1 = 10;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_five_weeks))) {
			temp1 = 11;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_six_weeks))) {
			temp1 = 12;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_seven_weeks))) {
			temp1 = 13;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_eight_weeks))) {
			temp1 = 14;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_monthly))) {
			temp1 = 4;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_two_months))) {
			temp1 = 15;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_three_months))) {
			temp1 = 8;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_six_months))) {
			temp1 = 9;
		} else if (repeat_type.equals(resources.getString(R.string.repeat_yearly))) {
			temp1 = 5;
		}
		
		
		// For repeats, the start must not be later than the end. A start and end on the same day
		// pass because both carry the same time.
		if (temp1 != 1) { // validate date range
			if(dateSerializer.getSerializedDate()>endDateSerializer.getSerializedDate()){
				Toast.makeText(context, R.string.filter_custom_interval_wrong_range, Toast.LENGTH_SHORT).show();
            	return false;
			}
		}
		
		// Disabled just before the first write so a second tap cannot store the entry again.
		// Checks that fail return earlier and leave the button enabled.
		save.setEnabled(false);
		save.setClickable(false);
		// On update the old Recursive row is deleted by id and a new row is inserted, so the
		// edited entry ends up with a new id. Choosing no repeat turns it into a one-off Payment.
		if(is_update){
			// Delete the existing recurrence before insert
			cr.delete(ContentUris.withAppendedId(getIntent().getData(), recursivePaymentId), null, null);

		}
		// No repeat stores one Payment row. Any other choice stores only a Recursive row, whose
		// next payment date starts at the start date.
		if (temp1 == 1) {
			cr.insert(Payment.CONTENT_URI, values);
		} else {
			// insert values to recurssive table
			ContentValues recurssiveValues = new ContentValues();
			recurssiveValues.put(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID, accountId);
			recurssiveValues.put(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID, categoryId);
			recurssiveValues.put(Recursive.CONTACT_ID, contactId);
			recurssiveValues.put(Recursive.CONTACT_NAME, t_name);
			recurssiveValues.put(Recursive.AMOUNT, values.get(Payment.AMOUNT).toString());
			recurssiveValues.put(Recursive.PAYMENT_DATE, dateSerializer.getSerializedDate());
			recurssiveValues.put(Recursive.TYPE, values.get(Payment.TYPE).toString());
			recurssiveValues.put(Recursive.DESCRIPTION, values.get(Payment.DESCRIPTION).toString());
			recurssiveValues.put(Recursive.RECURSIVE_END_DATE, endDateSerializer.getSerializedDate());
			recurssiveValues.put(Recursive.RECURSIVE_TYPE, temp1);
			// Marks the recurrence as a payment, as opposed to the other recurrence kinds the
			// Recursive table can hold.
			recurssiveValues.put(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER, Utils.RECURRENT_TYPE_PAYMENT);
			recurssiveValues.put(Recursive.NEXT_PAYMENT_DATE, dateSerializer.getSerializedDate());
			
			Uri recur = cr.insert(Recursive.CONTENT_URI, recurssiveValues);
			
			String str = recur.getPathSegments().get(1);
		}
        // After the write, the recurrent-transaction helper runs first, then the budget check for
        // the saved account, category and contact, then the widget refresh.
        Utils.addRecurrentTransaction(this);
		Utils.checkIsBudgetExceeded(getBaseContext(), accountId,
				categoryId, contactId);
		updateWidget();
		return true;
	}

	/**
	 * Update mode is handled inside saveBill through is_update, so this method only calls it.
	 */
	boolean updateBill() {
		return saveBill();
	}

    /**
     * Sends an update broadcast to every instance of the main widget. On Honeycomb and later it
     * also marks the accounts-balance widget's list data as changed and broadcasts an update to
     * that widget.
     */
    void updateWidget() {
        Intent intentupdate = new Intent(AddRecurrentPayment.this, WidgetProvider.class);
        intentupdate.setAction("android.appwidget.action.APPWIDGET_UPDATE");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
        int[] ids1 = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));

        intentupdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);

        sendBroadcast(intentupdate);


        // The data-changed call for collection widgets needs API level 11 or later, hence the
        // version check.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // update the accounts balance widget
            Intent intentupdate_accounts_balance = new Intent(AddRecurrentPayment.this,
                    WidgetProviderAccountsBalance.class);
            intentupdate_accounts_balance.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager appWidgetManager_accounts_balance = AppWidgetManager.getInstance(getApplication());
            int[] ids1_accounts_balance = appWidgetManager_accounts_balance.getAppWidgetIds(new ComponentName(getApplication(),
                    WidgetProviderAccountsBalance.class));
            // Makes the R.id.lists collection of each accounts-balance widget reload its data
            // before the update broadcast is sent.
            appWidgetManager_accounts_balance.notifyAppWidgetViewDataChanged(ids1_accounts_balance, R.id.lists);
            intentupdate_accounts_balance.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1_accounts_balance);
            sendBroadcast(intentupdate_accounts_balance);
        }
    }



	@Override
	protected void onResume() {
		super.onResume();
	}

}
