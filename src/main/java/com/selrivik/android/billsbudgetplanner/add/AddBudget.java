/*
 * Lets the user create or edit one budget: its type (account, category or contact), the target
 * record, amount, duration, notify flag and description, with start and end date rows shown only
 * for the custom duration. onCreate builds the form. When the intent carries "_id" it loads that
 * row through the content resolver and switches to update mode; otherwise it preselects the
 * category type and the default category from Preferences. The save button then calls updateBudget
 * or saveBudget, which both check the input, write ContentValues and refresh the home screen
 * widgets. The amount and category come back from the calculator and category list activities
 * through onActivityResult, while listeners share budgetType, the three target ids and
 * isFirstUpdate.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.CategoryList;
import com.selrivik.android.billsbudgetplanner.ContactsList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class AddBudget extends Activity
{
	Button						save;
	/**
	 * Set to true only when the "_id" lookup in onCreate finds a row that is not deleted; the save
	 * button then calls updateBudget instead of saveBudget.
	 */
	boolean						is_update		= false;
	/**
	 * True when onCreate has already filled in a type and target, either from a loaded record or
	 * from the default category; the first callback of the type spinner reads it and resets it to
	 * false.
	 */
	boolean						isFirstUpdate	= false;
	Toolbar						toolbar;
	TextView					mTitle;
	
	EditText					typeName, amount;
	
	EditText					startDate, endDate;
	TextView					typeNameTextview, amountTextView, notifyTextView, lastModifiedDate;
	TextView					descriptionTextView;
	CheckBox			        notify;
	EditText				    budget_description;
	
	TableRow					startDateRow, endDateRow;
	
	/**
	 * Ids of the chosen target for each budget type, where 0 means nothing is chosen and save
	 * rejects that for the active type; only the id matching budgetType is written to TYPE_ID.
	 */
	long						accountId		= 0;
	long						contactId		= 0;
	long						categoryId		= 0;
	long						budgetId		= 0;
	
	Cursor						allContactsCursor, allAccountsCursor, allCategoriesCursor;
	Spinner						budgetTypeSpinner, budgetDurationSpinner;
	/**
	 * Budget type code, 1 account, 2 category, 3 contact; the type spinner position is always code
	 * minus 1, so the default 2 matches the setSelection(1) in onCreate.
	 */
	int							budgetType		= 2;
	/**
	 * Duration code read from a loaded record; when saving, the code is taken from the spinner
	 * position plus 1 instead, so this field only drives the preselection.
	 */
	int							budgetDuration	= 3;
	
	/**
	 * Start date parts in Calendar style, with a zero-based month; updateStartDate adds 1 before
	 * formatting.
	 */
	int							startYear		= 0;
	int							startMonth		= 0;
	int							startDay		= 0;
	
	/**
	 * End date parts, set to today in onCreate and replaced by the picker or by a loaded custom
	 * budget.
	 */
	int							endYear;
	int							endMonth;
	int							endDay;
	
	Context						context;
	
	private Resources			resources;
	
	/**
	 * Decimal separator of the default locale as a one-character string; amounts are shown with it
	 * and turned back into "." before parsing or passing to the calculator.
	 */
	String						decimalSeparator= "";
	
	/**
	 * Stores the picked start date and rewrites the start date field right away, so the text
	 * always matches the fields.
	 */
	private OnDateSetListener	startDateSetListener	= new OnDateSetListener()
														{
			
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
			{
				startYear = selectedYear;
				startMonth = selectedMonth;
				startDay = selectedDay;
				updateStartDate();
			}
														};
	/**
	 * Same as the start listener, but for the end date fields and text.
	 */
	private OnDateSetListener	endDateSetListener	= new OnDateSetListener()
														{
			
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
			{
				endYear = selectedYear;
				endMonth = selectedMonth;
				endDay = selectedDay;
				updateEndDate();
			}
			
														};
														
	/**
	 * Guard so requestWindowFeature runs at most once per instance; it has to run before
	 * setContentView, and any exception it throws is ignored.
	 */
	boolean						isNoTitleCalled	= false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// set app theme before super.create()...
		this.setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// do not show default title..
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception ex) {
			}
			isNoTitleCalled = true;
		}
		// set language selected
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.add_budget);
		
		// hide the header line
		findViewById(R.id.header_line).setVisibility(View.GONE);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.budget);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// An intent without data gets Budget.CONTENT_URI, because the load query and the update
		// URI in updateBudget are both built from getIntent().getData().
		Intent in = this.getIntent();
		if (in.getData() == null) {
			in.setData(Budget.CONTENT_URI);
		}
		
		save = (Button) findViewById(R.id.save);
		context = this;
		resources = getResources();
		// For example, under a locale that writes one and a half as "1,5" this is ",".
		decimalSeparator = new DecimalFormatSymbols().getDecimalSeparator() + "";
		
		// Setup type name field
		typeName = (EditText) findViewById(R.id.type_id);
		// Tapping the name field opens a picker instead of typing; showList decides which picker
		// by budgetType.
		typeName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showList();
			}
		});
		
		// amount
		amountTextView = (TextView) findViewById(R.id.amountTextView);
		amount = (EditText) findViewById(R.id.amount);
		amount.setText("0");
		// Tapping the amount opens the calculator; its result comes back in onActivityResult with
		// request code 1888.
		amount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCalculator();
			}
		});
		
		startDateRow = (TableRow) findViewById(R.id.start_date_row);
		endDateRow = (TableRow) findViewById(R.id.end_date_row);
		
		startDate = (EditText) findViewById(R.id.start_date);
		endDate = (EditText) findViewById(R.id.end_date);
		
		startDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showStartDate();
			}
		});
		
		endDate.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showEndDate();
			}
		});
		// Defaults: the end date is today and the start date is the first day of the current
		// month, so on the 15th the range covers the 1st to the 15th of that month.
		Calendar calendar = Calendar.getInstance();
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH);
		endDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		startYear = calendar.get(Calendar.YEAR);
		startMonth = calendar.get(Calendar.MONTH);
		startDay = 1;
		
		// budget description
		descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
		budget_description = (EditText) findViewById(R.id.budget_description);
		
		// Budget type
		budgetTypeSpinner = (Spinner) findViewById(R.id.type);
		ArrayList<String> types = new ArrayList<String>();
		// 1 for account , 2 for category, 3 for contact
		types.add(resources.getString(R.string.account));
		types.add(resources.getString(R.string.categories));
		types.add(resources.getString(R.string.permission_contacts));
		// The list order fixes the mapping of type code to position, code minus 1, which the load
		// code and showList rely on.
		CustomSpinnerAdapter typeSpinnerAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_item, types);
		typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		budgetTypeSpinner.setAdapter(typeSpinnerAdapter);
		budgetTypeSpinner.setSelection(1);
		
		typeNameTextview = (TextView) findViewById(R.id.type_id_textview);
		// Budget duration
		budgetDurationSpinner = (Spinner) findViewById(R.id.budget_duration);
		// The order maps position p to the duration code p + 1: daily 1, weekly 2, monthly 3,
		// yearly 4, custom 5.
		ArrayList<String> duration = new ArrayList<String>();
		duration.add(resources.getString(R.string.budget_duration_daily));
		duration.add(resources.getString(R.string.budget_duration_weekly));
		duration.add(resources.getString(R.string.budget_duration_monthly));
		duration.add(resources.getString(R.string.budget_duration_yearly));
		duration.add(resources.getString(R.string.budget_duration_custom));
		CustomSpinnerAdapter durationAdapter = new CustomSpinnerAdapter(this, R.layout.spinner_item, duration);
		durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		budgetDurationSpinner.setAdapter(durationAdapter);
		// Shows the two date rows only when the custom label is selected, comparing label text
		// rather than position.
		budgetDurationSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String selectedItem = budgetDurationSpinner.getSelectedItem().toString();
				if (selectedItem.equals(resources.getString(R.string.budget_duration_custom))) {
					startDateRow.setVisibility(View.VISIBLE);
					endDateRow.setVisibility(View.VISIBLE);
				} else {
					startDateRow.setVisibility(View.GONE);
					endDateRow.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Monthly, position 2 and code 3, is the default and matches the initial budgetDuration.
		budgetDurationSpinner.setSelection(2);
		
		// Budget notify
		notify = (CheckBox) findViewById(R.id.notify);
		// If clicked on text..
		notifyTextView = (TextView) findViewById(R.id.notify_textview);
		// Tapping the label flips the checkbox, so the label acts as part of the control.
		notifyTextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (notify.isChecked()) notify.setChecked(false);
				else
					notify.setChecked(true);
			}
		});
		
		lastModifiedDate = (TextView) findViewById(R.id.last_modified);
		lastModifiedDate.setVisibility(View.GONE);
		
		if (in.hasExtra("_id"))
		{
			String budget_id = getIntent().getStringExtra("_id");
			
			String[] projection_budget = new String[] { "_id", Budget.TYPE, Budget.TYPE_ID, Budget.AMOUNT,
					Budget.AMOUNT_LIMIT, Budget.DURATION, Budget.CUSTOM_DATE, Budget.NOTIFY,
					Budget.BUDGET_DESCRIPTION, Budget.START_DATE, Budget.END_DATE, "modified_date" };
			// Soft-deleted rows are excluded; if the id is missing or deleted the cursor is empty
			// and the screen stays in insert mode with the default fields.
			String selection = "( " + "is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND _id = ?";
					
			Cursor cursor = getContentResolver().query(getIntent().getData(), projection_budget, selection,
					new String[] { budget_id }, Budget.DEFAULT_SORT_ORDER);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				is_update = true;
				isFirstUpdate = true;
				budgetId = cursor.getLong(cursor.getColumnIndex("_id"));
				budgetType = cursor.getInt(cursor.getColumnIndex(Budget.TYPE));
				budgetDuration = cursor.getInt(cursor.getColumnIndex(Budget.DURATION));
				// For each type, the spinner is set to code minus 1 and the target name is looked
				// up by id. Because the query already filters on _id, the loop finds at most one
				// row, and if the target is gone the id stays set while the name stays empty.
				if (budgetType == 1)
				{
					budgetTypeSpinner.setSelection(0);
					typeNameTextview.setText(R.string.name);
					// get type name for id..
					accountId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
					String sel = "( " + "is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND _id = "
							+ accountId;
					allAccountsCursor = getContentResolver().query(Account.CONTENT_URI,
							AccountsListFragment.PROJECTION, sel, null, Account.DEFAULT_SORT_ORDER);
					allAccountsCursor.moveToFirst();
					for (int i = 0; i < allAccountsCursor.getCount(); i++)
					{
						long aId = allAccountsCursor.getLong(allAccountsCursor.getColumnIndex("_id"));
						if (accountId == aId)
						{
							typeName.setText(allAccountsCursor.getString(allAccountsCursor
									.getColumnIndex(Account.ACCOUNT_NAME)));
							accountId = aId;
							break;
						}
						allAccountsCursor.moveToNext();
					}
					try {
						allAccountsCursor.close();
					} catch (Exception ex) {
					}
					
				} else if (budgetType == 2)
				{
					budgetTypeSpinner.setSelection(1);
					typeNameTextview.setText(R.string.categories);
					categoryId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
					// Only categories that are not deleted and whose type is global or expenditure
					// are matched, so a budget pointing at another category type shows no name.
					String sel = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != "
							+ Utils.IS_DELETED + " )  AND  " + "( " + Category.CATERGORY_TYPE + " = "
							+ Utils.CATEGORY_TYPE_GLOBAL + "  OR  " + Category.CATERGORY_TYPE + " = "
							+ Utils.CATEGORY_TYPE_EXPENDITURE + " ) AND _id = " + categoryId;
					
					allCategoriesCursor = getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION,
							sel, null, Category.DEFAULT_SORT_ORDER);
					allCategoriesCursor.moveToFirst();
					for (int i = 0; i < allCategoriesCursor.getCount(); i++)
					{
						long cat_id = allCategoriesCursor.getLong(allCategoriesCursor.getColumnIndex("_id"));
						if (categoryId == cat_id)
						{
							typeName.setText(allCategoriesCursor.getString(allCategoriesCursor
									.getColumnIndex(Category.CATERGORY_NAME)));
							break;
						}
						allCategoriesCursor.moveToNext();
					}
					
					try {
						allCategoriesCursor.close();
					} catch (Exception ex) {
					}
					
				} else if (budgetType == 3)
				{
					budgetTypeSpinner.setSelection(2);
					typeNameTextview.setText(R.string.permission_contacts);
					contactId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
					String sel = "( " + Contact.IS_DELETED + " IS NULL  OR " + Contact.IS_DELETED + " != "
							+ Utils.IS_DELETED + " )  AND _id = " + contactId;
					allContactsCursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, sel,
							null, Contact.DEFAULT_SORT_ORDER);
					allContactsCursor.moveToFirst();
					for (int i = 0; i < allContactsCursor.getCount(); i++)
					{
						long cId = allContactsCursor.getLong(allContactsCursor.getColumnIndex("_id"));
						if (contactId == cId)
						{
							typeName.setText(allContactsCursor.getString(allContactsCursor
									.getColumnIndex(Contact.CONTACT_NAME)));
							contactId = cId;
							break;
						}
						allContactsCursor.moveToNext();
					}
					
					try {
						allContactsCursor.close();
					} catch (Exception ex) {
					}
				}
				// Stored duration codes 2 to 5 map to spinner positions 1 to 4, i.e. position =
				// code - 1. For example, 4 selects position 3. Only code 5 reads back the start
				// and end dates.
				if (budgetDuration == 2)
				{
					budgetDurationSpinner.setSelection(1);
				} else if (budgetDuration == 3)
				{
					budgetDurationSpinner.setSelection(2);
				} else if (budgetDuration == 4)
				{
					budgetDurationSpinner.setSelection(3);
				} else if (budgetDuration == 5)
				{
					budgetDurationSpinner.setSelection(4);
					long dateFrom = cursor.getLong(cursor.getColumnIndex(Budget.START_DATE));
					DateSerializer dateSerializer = new DateSerializer(dateFrom);
					startYear = dateSerializer.getYear();
					startMonth = dateSerializer.getMonth();
					startDay = dateSerializer.getDay();
					
					long dateTo = cursor.getLong(cursor.getColumnIndex(Budget.END_DATE));
					dateSerializer = new DateSerializer(dateTo);
					endYear = dateSerializer.getYear();
					endMonth = dateSerializer.getMonth();
					endDay = dateSerializer.getDay();
				}
				// The stored double is rounded through Preferences, and every "." is replaced by
				// the locale separator; with "," as separator, a rounded "12.50" would be shown as
				// "12,50".
				String amountString = "" + cursor.getDouble(cursor.getColumnIndex(Budget.AMOUNT));
				amountString = Preferences.getRoundOffAmount(amountString);
				amountString = amountString.replace(".", decimalSeparator);
				amount.setText(amountString);
				
				budget_description.setText(cursor.getString(cursor.getColumnIndex(Budget.BUDGET_DESCRIPTION)));
				// Only the value 1 checks the box; any other stored value leaves it unchecked.
				int notifyBit = cursor.getInt(cursor.getColumnIndex(Budget.NOTIFY));
				if (notifyBit == 1)
				{
					notify.setChecked(true);
				} else
				{
					notify.setChecked(false);
				}
				
				// The last-modified row appears only for loaded records, and its text is set only
				// when the column is not null.
				lastModifiedDate.setVisibility(View.VISIBLE);
				if (cursor.getString(cursor.getColumnIndex("modified_date")) != null)
					lastModifiedDate.setText(getString(R.string.LetzteAenderungen) + " : "
							+ cursor.getString(cursor.getColumnIndex("modified_date")));
			}
			try {
				cursor.close();
			} catch (Exception ex) {
			}
			
		} else
		{
			// set default type as categories type
			budgetType = 2;
			budgetTypeSpinner.setSelection(1);
			typeNameTextview.setText(R.string.categories);
			// A default category id above 0 is used as the target, and isFirstUpdate then keeps
			// the first spinner callback from clearing it.
			if (Preferences.getDefaultCategroyId(context) > 0)
			{
				typeName.setText(Preferences.getDefaultCategoryName(context));
				categoryId = Preferences.getDefaultCategroyId(context);
				isFirstUpdate = true;
			} else
			{
				// With no default category the name stays empty and categoryId stays 0, so saving
				// asks the user to pick one.
				typeName.setText("");
			}
		}
		
		// Listener added only after the initial selection is set; switching type clears the shown
		// name, so the user must pick a new target before saving.
		budgetTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Spinner reports its initial selection once after layout. When an existing budget
				// was loaded or the default category filled in, that first callback is swallowed
				// here, so the name and ids already set are not cleared.
				if (!isFirstUpdate)
				{
					String selectedItem = budgetTypeSpinner.getSelectedItem().toString();
					if (selectedItem.equals(resources.getString(R.string.account)))
					{
						budgetType = 1;
						typeNameTextview.setText(R.string.name);
						typeName.setText("");
					} else if (selectedItem.equals(resources.getString(R.string.categories)))
					{
						// Resetting all three ids to 0 makes the check in saveBudget and
						// updateBudget fail until a new target is chosen.
						budgetType = 2;
						typeNameTextview.setText(R.string.categories);
						typeName.setText("");
						accountId = 0;
						categoryId = 0;
						contactId = 0;
					} else if (selectedItem.equals(resources.getString(R.string.permission_contacts)))
					{
						budgetType = 3;
						typeNameTextview.setText(R.string.permission_contacts);
						typeName.setText("");
						accountId = 0;
						categoryId = 0;
						contactId = 0;
					} else
					{
						// Any label not matched falls back to the account type at position 0.
						budgetTypeSpinner.setSelection(0);
						budgetType = 1;
						typeNameTextview.setText(R.string.name);
						typeName.setText("");
						accountId = 0;
						categoryId = 0;
						contactId = 0;
					}
				} else
				{
					isFirstUpdate = false;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
		});
		
		// preselect the budget duration passed by the caller
		if (in.hasExtra(Budget.DURATION))
		{
			// The caller passes the duration code as a string and the mapping is the same as on
			// load; codes other than 2 to 5 or non-numeric text leave the selection unchanged.
			// This runs after the record load, so a passed duration replaces the loaded one.
			String _duration = in.getStringExtra(Budget.DURATION);
			try
			{
				int _tempDuration = Integer.parseInt(_duration);
				if (_tempDuration == 2)
				{
					budgetDurationSpinner.setSelection(1);
				} else if (_tempDuration == 3)
				{
					budgetDurationSpinner.setSelection(2);
				} else if (_tempDuration == 4)
				{
					budgetDurationSpinner.setSelection(3);
				} else if (_tempDuration == 5)
				{
					budgetDurationSpinner.setSelection(4);
				}
			} catch (Exception e)
			{
			}
		}
		
		// Closes the screen only when the write went through; on a failed check a toast has been
		// shown and the form stays open.
		save.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (is_update)
				{
					boolean updated = updateBudget();
					if (updated) finish();
				} else
				{
					boolean saved = saveBudget();
					if (saved) finish();
				}
			}
		});
		
		// Writes the default or loaded dates into the two date fields before the theme is applied.
		updateStartDate();
		updateEndDate();
		
		updateUI();
		
	}
	
	// Render UI according to the theme used
	private void updateUI()
	{
		// Applies colors from the selected AppTheme, where a color value of 0 means the theme sets
		// no override for that group.
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		final RelativeLayout header = (RelativeLayout) this.findViewById(R.id.header);
		
		AppTheme selectedTheme = Preferences.getAppTheme(getBaseContext());
		
		if (selectedTheme.getEditTextFontColor() != 0)
		{
			// Edit text color
			typeName.setTextColor(selectedTheme.getEditTextFontColor());
			amount.setTextColor(selectedTheme.getEditTextFontColor());
			budget_description.setTextColor(selectedTheme.getEditTextFontColor());
		}
		if (selectedTheme.getTextColor() != 0)
		{
			// Text color
			typeNameTextview.setTextColor(selectedTheme.getTextColor());
			notifyTextView.setTextColor(selectedTheme.getTextColor());
			amountTextView.setTextColor(selectedTheme.getTextColor());
			descriptionTextView.setTextColor(selectedTheme.getTextColor());
			lastModifiedDate.setTextColor(selectedTheme.getTextColor());
		}
		
		if (selectedTheme.isMainButtonImage())
		{
			save.setBackgroundResource(selectedTheme.getMainButtonImage());
		} else
		{
			save.setBackgroundColor(selectedTheme.getMainButtonColor());
		}
		save.setTextColor(selectedTheme.getMainButtonTextColor());
		// The dark theme also recolors the background, header and toolbar and gives the four main
		// rows a dark gradient.
		if (Preferences.getIsDarkTheme(getBaseContext()))
		{
			mainLayout.setBackgroundColor(selectedTheme.getBackgroundColor());
			header.setBackgroundColor(selectedTheme.getBackgroundColor());
			toolbar.setBackgroundColor(selectedTheme.getHeaderLineColor());
			mTitle.setTextColor(selectedTheme.getTextColor());
			
			((TableRow) findViewById(R.id.type_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.type_id_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.amount_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.notes_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showStartDate()
	{
		// A start year of 0 means no start date is set, so the picker opens on the end date
		// instead.
		if (startYear == 0)
		{
			new DatePickerDialog(context, startDateSetListener, endYear, endMonth, endDay).show();
		} else
			new DatePickerDialog(context, startDateSetListener, startYear, startMonth, startDay).show();
	}
	
	@SuppressWarnings("deprecation")
	private void showEndDate()
	{
		new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay).show();
	}
	
	private void updateStartDate()
	{
		// Calendar months are zero-based while the formatter gets a one-based month, so March,
		// stored as 2, is passed as 3.
		String date = Preferences.getFormattedDate(context, startYear, startMonth + 1, startDay);
		startDate.setText(date);
	}
	
	private void updateEndDate()
	{
		String date = Preferences.getFormattedDate(context, endYear, endMonth + 1, endDay);
		endDate.setText(date);
	}
	
	private void showCalculator()
	{
		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Intent i = new Intent(context, Calculator.class);
		// The current amount goes to the calculator with "." as separator, so "12,5" is sent as
		// "12.5"; an empty field sends no amount.
		if (amount.getText().toString().length() > 0)
			i.putExtra(Payment.AMOUNT, amount.getText().toString().replace(decimalSeparator, "."));
		i.putExtra("calc_call", 1);
		startActivityForResult(i, 1888);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1888 with result 1889 is the calculator, whose "value" string gets the locale
		// separator back. Request 1890 with result 1891 is the category list, which returns a name
		// and an id that is trimmed and parsed. Any other result code leaves the form unchanged.
		if (requestCode == 1888)
		{
			if (resultCode == 1889)
			{
				String calcResult = (String) data.getExtras().get("value");
				amount.setText(calcResult.replace(".", decimalSeparator)); // set final value from calculator
			}
		} else if (requestCode == 1890)
		{
			if (resultCode == 1891)
			{
				typeName.setText((String) data.getExtras().get("cat_name"));
				categoryId = Long.parseLong(data.getExtras().get("cat_id").toString().trim());
			}
		}
	}
	
	protected void showList()
	{
		// Only the category type opens a picker. For accounts and contacts nothing opens, and any
		// other code resets the screen to the account type.
		if (budgetType == 1)
		{
			// no picker is opened for accounts
		} else if (budgetType == 2)
		{
			showCategoriesList();
		} else if (budgetType == 3)
		{
			// no picker is opened for contacts
		} else
		{
			// fall back to the account type
			budgetTypeSpinner.setSelection(0);
			budgetType = 1;
			typeNameTextview.setText(R.string.name);
		}
	}
	
	protected void showCategoriesList()
	{
		// The "cat_call" extra is sent to CategoryList, and its answer is handled under request
		// code 1890 in onActivityResult.
		Intent i = new Intent(context, CategoryList.class);
		i.putExtra("cat_call", 1);
		startActivityForResult(i, 1890);
	}
	
	/**
	 * Inserts a new budget and returns true on success. Checks run in order: target id for the
	 * active type, then a blank amount, then the parsed value. Each failure shows a toast and
	 * returns false without writing.
	 */
	boolean saveBudget()
	{
		if (budgetType == 1 && accountId == 0)
		{
			Toast.makeText(getBaseContext(), R.string.invalid_account, Toast.LENGTH_SHORT).show();
			return false;
		} else if (budgetType == 2 && categoryId == 0)
		{
			Toast.makeText(getBaseContext(), R.string.LSelectCategory, Toast.LENGTH_SHORT).show();
			return false;
		} else if (budgetType == 3 && contactId == 0)
		{
			Toast.makeText(getBaseContext(), R.string.invalid_contact, Toast.LENGTH_SHORT).show();
			return false;
		}
		Log.i("TAG", "Saving_______");
		
		DateSerializer dateSerializer = new DateSerializer();
		ContentValues values = new ContentValues();
		values.put(Budget.TYPE, "" + budgetType);
		if (budgetType == 1)
		{
			values.put(Budget.TYPE_ID, "" + accountId);
		} else if (budgetType == 2)
		{
			values.put(Budget.TYPE_ID, "" + categoryId);
		} else if (budgetType == 3)
		{
			values.put(Budget.TYPE_ID, "" + contactId);
		}
		// Duration code is spinner position plus 1, so weekly at position 1 is stored as 2 and
		// custom at position 4 as 5.
		values.put(Budget.DURATION, budgetDurationSpinner.getSelectedItemPosition() + 1);
		
		String amountString = amount.getText().toString();
		if (amountString.trim().equals(""))
		{
			Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
			return false;
		} else
		{
			// The locale separator becomes "." before parsing. "0,5" becomes 0.5, which is below 1
			// and rejected; text that cannot be parsed throws and gets the same toast.
			amountString = amountString.replace(decimalSeparator, ".");
			try
			{
				if (Double.parseDouble(amountString) < 1)
				{
					Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
					return false;
				} else
				{
					amountString = Preferences.getRoundOffAmount(amountString);
					values.put(Budget.AMOUNT, amountString);
				}
				
			} catch (Exception ex)
			{
				Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		if (notify.isChecked())
		{
			values.put(Budget.NOTIFY, 1);
		} else
		{
			values.put(Budget.NOTIFY, 0);
		}
		// The shown target name is stored in this column whatever the budget type is.
		values.put(Budget.CONTACT_NAME, typeName.getText().toString().trim());
		
		values.put(Payment.DESCRIPTION, budget_description.getText().toString());
		
		// Put current date as created date
		values.put(Payment.CREATED_DATE, dateSerializer.getSerializedDate());
		
		// Widgets are refreshed only after the insert call returns, so they read the new row.
		getContentResolver().insert(Budget.CONTENT_URI, values);
		
		// refresh home screen widgets
		updateWidget();
		return true;
	}
	
	/**
	 * Same checks and fields as saveBudget, but no created date is written, and the row is updated
	 * at the intent's data URI with budgetId appended.
	 */
	boolean updateBudget()
	{
		if (budgetType == 1 && accountId == 0)
		{
			Toast.makeText(getBaseContext(), R.string.invalid_account, Toast.LENGTH_SHORT).show();
			return false;
		} else if (budgetType == 2 && categoryId == 0)
		{
			Toast.makeText(getBaseContext(), R.string.LSelectCategory, Toast.LENGTH_SHORT).show();
			return false;
		} else if (budgetType == 3 && contactId == 0)
		{
			Toast.makeText(getBaseContext(), R.string.invalid_contact, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		ContentValues values = new ContentValues();
		values.put(Budget.TYPE, "" + budgetType);
		
		if (budgetType == 1)
		{
			values.put(Budget.TYPE_ID, "" + accountId);
		} else if (budgetType == 2)
		{
			values.put(Budget.TYPE_ID, "" + categoryId);
		} else if (budgetType == 3)
		{
			values.put(Budget.TYPE_ID, "" + contactId);
		}
		values.put(Budget.DURATION, budgetDurationSpinner.getSelectedItemPosition() + 1);
		
		String amountString = amount.getText().toString();
		if (amountString.trim().equals(""))
		{
			Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
			return false;
		} else
		{
			amountString = amountString.replace(decimalSeparator, ".");
			try
			{
				if (Double.parseDouble(amountString) < 1)
				{
					Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
					return false;
				} else
				{
					amountString = Preferences.getRoundOffAmount(amountString);
					values.put(Budget.AMOUNT, amountString);
				}
				
			} catch (Exception ex)
			{
				Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		if (notify.isChecked())
		{
			values.put(Budget.NOTIFY, 1);
		} else
		{
			values.put(Budget.NOTIFY, 0);
		}
		values.put(Budget.CONTACT_NAME, typeName.getText().toString().trim());
		
		values.put(Payment.DESCRIPTION, budget_description.getText().toString());
		
		// budgetId comes from the row loaded in onCreate; this method runs only when is_update is
		// true, so the id is set.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), budgetId);
		getContentResolver().update(uri, values, null, null);
				
		// refresh home screen widgets
		updateWidget();
		return true;
	}
	
	/**
	 * Refreshes both widget providers by broadcasting ACTION_APPWIDGET_UPDATE with the ids of
	 * their current instances.
	 */
	void updateWidget()
	{
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
				new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		
		// On Honeycomb and later, the accounts balance widget is also told that its collection
		// view R.id.lists has changed, so its list data reloads before the update broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			/** Update WidgetProviderAccountsBalance */
			Intent intent1 = new Intent(this, WidgetProviderAccountsBalance.class);
			intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
			int[] ids1 = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(),
					WidgetProviderAccountsBalance.class));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids1, R.id.lists);
			intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);
			sendBroadcast(intent1);
			
		}
	}
	
}
