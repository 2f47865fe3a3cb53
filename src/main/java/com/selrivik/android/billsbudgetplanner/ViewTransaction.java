/*
 * Lists payment rows from a content provider, narrowed by the launching intent to one account,
 * contact, category or budget, and lets the user filter them by date range and by income, expense
 * or transfer. onCreate turns the intent extras into a base selection in where and sets the
 * default range to the first of this month through today. updateListContent adds the date and type
 * filters to that selection, queries, rebinds the list and buttons, and sums a net total whose
 * sign sets the summary colour. The filter dialogs, the date pickers, deletes and onResume each
 * change the shared range or filter fields and then call updateListContent; deletes also broadcast
 * widget refreshes.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterPaymentsList;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Shows all payment transactions
 * Note: can specifies specific Account, Category,Seller,Buyer's all payment 
 * transactions
 * It allows filter about time and kind(Income,expenditure)
 */
public class ViewTransaction extends ListActivity
{
	/**
	 * This is the base selection from the launching extras. When none of them is present, it
	 * keeps every transaction that is not deleted.
	 */
	String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
	/**
	 * A startYear of 0 means no date limit: updateListContent then shows all transactions, and
	 * showStartDate resets the range to this month before opening the picker.
	 */
	int startYear = 0; // Year for DataPicker
	int startMonth = 0; // Month for DataPicker
	int startDay = 0; // Day for DataPicker
	/**
	 * Sort order handed to every list query; nothing in this class changes it.
	 */
	String orderBy = Payment.DEFAULT_SORT_ORDER;
	/**
	 * True when the launching intent named a budget. The budget's own period and type are then
	 * built into where, so updateListContent skips the date and type filters and hides the filter
	 * bar.
	 */
	boolean transOfBudget = false; // if ever crossed budgets details
									// transactions
	boolean enableAccountTransfer = false;
	/**
	 * Codes for the type filter. Only transFilterValue holds them, and updateListContent reads it
	 * to pick the Payment.TYPE condition.
	 */
	int TRANS_INCOME = 1;
	int TRANS_EXPENSE = 2;
	int TRANS_TRANSFER = 3;
	int TRANS_ALL = 4;
	/**
	 * Starts at TRANS_ALL, so the first query adds no type condition.
	 */
	int transFilterValue = TRANS_ALL;

	TextView summary;
	TextView transFilterView;
	ImageView timeFilter;
	ImageView transFilter;
	TextView monthYear;
	Button addRevenue, addExpenditure, export;
	TextView totalAmount;
	TextView totalAmountDetails;

	Toolbar toolbar;
	TextView mTitle;

	private ListView listView;
	private SimpleCursorAdapterPaymentsList adapter;
	// intent for payment add
	Intent intent;
	// get current context for other purpose
	Context context;
	int paymentType;

	/**
	 * Net of the rows in the last query; credits add and debits subtract, and updateUI colours the
	 * summary by its sign.
	 */
	double total; // total income or loss

	/**
	 * First step of the custom range: stores the start date and then opens the end picker, so the
	 * list is re-queried only after both dates are chosen.
	 */
	private OnDateSetListener startDateSetListener = new OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			startYear = year;
			startMonth = monthOfYear;
			startDay = dayOfMonth;
			showEndDate();

		}
	};
	int endYear;
	int endMonth;
	int endDay;
	/**
	 * Second step of the custom range: stores the end date and re-runs the query with the new
	 * range.
	 */
	private OnDateSetListener endDateSetListener = new OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth)
		{
			endYear = year;
			endMonth = monthOfYear;
			endDay = dayOfMonth;
			updateListContent();
		}
	};

	/**
	 * Guards the no-title request so it is made at most once for this instance; the request has to
	 * come before setContentView.
	 */
	boolean isNoTitleCalled = false;
	/**
	 * Kept at -22 unless an account id extra parses. The total loop subtracts a transfer only when
	 * its source account equals this value, so any other transfer is counted as money coming in.
	 */
	long accountId = -22;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// theam
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		// The theme is applied before super.onCreate so the window and inflated views pick it up.
		this.setTheme(appTheme.getSherlockTheme());

		super.onCreate(savedInstanceState);

		if (!isNoTitleCalled)
		{
			try
			{
				// Any exception here is ignored so the screen still opens with its default window
				// features.
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			catch (Exception e)
			{

			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());

		setContentView(R.layout.view_trans_list);

		try
		{
			// The ad container is filled only when the app is not upgraded and its trial has
			// expired; otherwise it is hidden. Any failure while setting up ads is swallowed so
			// the list still loads.
			final RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_layout);
			// Check is upgraded application
			if (!Preferences.getIsUpgraded(getBaseContext())
					&& Utils.getIsTrailExpired(getBaseContext()))
			{
				// Initialize mobile ad sdk
				MobileAds.initialize(getBaseContext(),
						new OnInitializationCompleteListener()
						{
							@Override
							public void onInitializationComplete(
									InitializationStatus initializationStatus)
							{
							}
						});
				rl.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.ad_layout, null);
				rl.addView(view);

				// The banner stays hidden until an ad loads and is hidden again if loading fails,
				// so no empty ad space is shown.
				final AdView mAdView = (AdView) view.findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
				mAdView.setAdListener(new AdListener()
				{
					public void onAdLoaded()
					{
						mAdView.setVisibility(View.VISIBLE);
					}

					public void onAdFailedToLoad(int error)
					{
						mAdView.setVisibility(View.GONE);
					}
				});
				mAdView.loadAd(new AdRequest.Builder().build());
			}
			else
			{
				rl.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
		}
		context = this;
		intent = getIntent();

		// Later code uses this URI for the list query, the context menu URIs and deletes, so a
		// launch without data falls back to the payments URI.
		if (intent.getData() == null)
			intent.setData(Payment.CONTENT_URI);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();

			}
		});

		totalAmountDetails = (TextView) findViewById(R.id.total_amount_details);
		totalAmountDetails.setText("");
		// The header total is hidden here; its text is still set below from the name extras.
		totalAmount = (TextView) findViewById(R.id.total_amount);
		totalAmount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				getResources().getDimension(R.dimen.text_large));
		totalAmount.setVisibility(View.GONE);
		LinearLayout ll = (LinearLayout) findViewById(R.id.header_line);
		ll.setVisibility(View.GONE);

		// find all accounts payment transactions
		// could be debit/credit/transfer
		if (intent.hasExtra(Payment.ACCOUNT_ID))
		{
			try
			{
				// The id arrives as a string extra. The condition matches it as the payment's
				// account, as the transfer's source, or as its destination, so transfers in and
				// out both appear.
				long id = Long
						.parseLong(intent.getStringExtra(Payment.ACCOUNT_ID));
				where = "( is_deleted IS NULL "
						+ " OR is_deleted != "
						+ Utils.IS_DELETED
						+ " ) "
						+ " AND "
						+ " ( "
						+ Payment.ACCOUNT_ID
						+ " = "
						+ id
						+ " OR "
						+ Payment.SOURCE_ACCOUNT_ID
						+ " = "
						+ id
						+ " OR "
						+ Payment.DESTINATION_ACCOUNT_ID
						+ " = "
						+ id
						+ " ) ";
				enableAccountTransfer = true;
				accountId = id;
			}
			catch (NumberFormatException e)
			{
				Toast.makeText(getBaseContext(),
						R.string.transaction_not_found, Toast.LENGTH_SHORT)
						.show();
				// finish() takes effect after onCreate returns, so the rest of setup still runs
				// with where left unchanged.
				finish();

			}
			// String concatenation turns a missing name extra into the text "null".
			mTitle.setText(intent.getStringExtra(Account.ACCOUNT_NAME) + " ");
			totalAmount
					.setText(intent.getStringExtra(Account.ACCOUNT_NAME) + " ");
		}

		// find all contacts payment transactions
		if (intent.hasExtra(Payment.CONTACT_ID))
		{
			try
			{
				// Limits the rows to those whose contact id equals the parsed value.
				long id = Long.parseLong(intent
						.getStringExtra(Payment.CONTACT_ID));
				where = "( is_deleted IS NULL "
						+ " OR is_deleted != "
						+ Utils.IS_DELETED
						+ " ) "
						+ " AND "
						+ Payment.CONTACT_ID
						+ " = "
						+ id;
			}
			catch (NumberFormatException e)
			{
				Toast.makeText(getBaseContext(),
						R.string.transaction_not_found, Toast.LENGTH_SHORT)
						.show();
				finish();
			}
			mTitle.setText(intent.getStringExtra(Payment.CONTACT_NAME) + " ");
			totalAmount.setText(intent.getStringExtra(Payment.CONTACT_NAME)
					+ " ");
		}
		// find all category payment transactions
		if (intent.hasExtra(Payment.CATERGORY_ID))
		{
			try
			{
				// Limits the rows to those whose category id equals the parsed value.
				long id = Long.parseLong(intent
						.getStringExtra(Payment.CATERGORY_ID));
				where = "( is_deleted IS NULL "
						+ " OR is_deleted != "
						+ Utils.IS_DELETED
						+ " ) "
						+ " AND "
						+ Payment.CATERGORY_ID
						+ " = "
						+ id;
			}
			catch (NumberFormatException e)
			{
				Toast.makeText(getBaseContext(), R.string.LSelectCategory,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			mTitle.setText(intent.getStringExtra(Category.CATERGORY_NAME) + " ");
			totalAmount.setText(intent.getStringExtra(Category.CATERGORY_NAME)
					+ " ");
		}
		// find all payment transactions of budget
		if (intent.hasExtra(Budget.TYPE))
		{
			// Here the Budget.TYPE extra holds the budget row id. That row supplies the budget
			// kind, the id it targets and its duration, which become a fixed selection.
			transOfBudget = true;

			// budget type and budget id filter
			int typeInt = 0;
			String whereId = "( is_deleted IS NULL "
					+ " OR is_deleted != "
					+ Utils.IS_DELETED
					+ " ) ";
			try
			{
				whereId += " AND _id = "
						+ Long.parseLong(intent.getStringExtra(Budget.TYPE));
			}
			catch (NumberFormatException e)
			{
				Toast.makeText(getBaseContext(),
						R.string.transaction_not_found, Toast.LENGTH_SHORT)
						.show();
				finish();
			}

			// If the budget row is not found, the count check below skips the budget filter and
			// where keeps its earlier value.
			Cursor c = managedQuery(Budget.CONTENT_URI,
					BudgetListFragmentActivity.PROJECTION, whereId, null,
					Budget.DEFAULT_SORT_ORDER);

			int mDay = 0, mMonth = 0, mYear = 0;

			try
			{
				// CUSTOM_DATE holds epoch milliseconds that pick the budget period. A missing or
				// malformed value throws, and the catch takes the fields of a DateSerializer made
				// with no arguments instead.
				long time = Long.parseLong(intent
						.getStringExtra(Budget.CUSTOM_DATE));
				DateSerializer iDate = new DateSerializer(time);
				mYear = iDate.getYear();
				mMonth = iDate.getMonth();
				mDay = iDate.getDay();

			}
			catch (Exception e)
			{
				DateSerializer cc = new DateSerializer();
				mYear = cc.getYear();
				mMonth = cc.getMonth();
				mDay = cc.getDay();
			}

			// The budget selection starts with debits only; a budget of kind 1 (account) also
			// takes account transfers. The duration code then adds a date range and the kind code
			// adds the target id.
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				long typeId = c.getLong(c.getColumnIndex(Budget.TYPE_ID));
				int duration = c
						.getInt(c.getColumnIndex(Budget.DURATION));
				typeInt = c.getInt(c.getColumnIndex(Budget.TYPE));

				where = "( is_deleted IS NULL "
						+ " OR is_deleted != "
						+ Utils.IS_DELETED
						+ " ) "
						+ " AND "
						+ Payment.TYPE
						+ " = "
						+ Utils.DEBIT;

				// account budget
				if (typeInt == 1)
				{
					where = "( is_deleted IS NULL "
							+ " OR is_deleted != "
							+ Utils.IS_DELETED
							+ " ) "
							+ " AND "
							+ " ( "
							+ Payment.TYPE
							+ " = "
							+ Utils.DEBIT
							+ " OR "
							+ Payment.TYPE
							+ " = "
							+ Utils.ACCOUNT_TRANSFER
							+ " ) ";
				}
				// daily
				if (duration == 1)
				{
					// Daily budget: the range runs from 00:00 to 23:59 of the chosen day.
					DateSerializer start = new DateSerializer(mYear, mMonth,
							mDay, 0, 0);
					DateSerializer end = new DateSerializer(mYear, mMonth, mDay,
							23, 59);
					String dateRange = "  AND  " + Payment.PAYMENT_DATE
							+ " >= " + start.getSerializedDate() + "  AND  "
							+ Payment.PAYMENT_DATE + " <= "
							+ end.getSerializedDate();
					where = where + dateRange;
				}
				// weekly
				else if (duration == 2)
				{
					DateSerializer start;
					// Weekly budget: the start is the first date of the chosen day's week, and the
					// end is six days later, 6 × 86,400,000 = 518,400,000 ms, cut back to 23:59 of
					// that day.
					start = new DateSerializer(
							Utils.getFirstDateOfWeek(mYear, mMonth, mDay));
					long endEpoch = start.getSerializedDate();
					endEpoch = endEpoch + (60 * 60 * 24 * 1000 * 6);
					DateSerializer dumyEnd = new DateSerializer(endEpoch);
					int newYear = dumyEnd.getYear();
					int newMonth = dumyEnd.getMonth();
					int newDay = dumyEnd.getDay();

					DateSerializer end = new DateSerializer(newYear, newMonth,
							newDay, 23, 59);
					String dateRange = "  AND  " + Payment.PAYMENT_DATE
							+ " >= " + start.getSerializedDate() + "  AND  "
							+ Payment.PAYMENT_DATE + " <= "
							+ end.getSerializedDate();
					where = where + dateRange;
				}
				// monthly
				else if (duration == 3)
				{
					// Monthly budget: the end day is the month's real length, for example 29 for
					// February 2024 (year 2024, month 1).
					Calendar cal = Calendar.getInstance();
					cal.set(mYear, mMonth, 1);
					int lastDate = cal.getActualMaximum(Calendar.DATE);
					DateSerializer start = new DateSerializer(mYear, mMonth,
							1, 0, 0);
					DateSerializer end = new DateSerializer(mYear, mMonth,
							lastDate, 23, 59);
					String dateRange = "  AND  " + Payment.PAYMENT_DATE
							+ " >= " + start.getSerializedDate() + "  AND  "
							+ Payment.PAYMENT_DATE + " <= "
							+ end.getSerializedDate();
					where = where + dateRange;
				}
				// yearly
				else if (duration == 4)
				{
					// Yearly budget: months are zero-based, so 0 to 11 means 1 January to 31
					// December.
					DateSerializer start = new DateSerializer(mYear, 0, 1, 0, 0);
					DateSerializer end = new DateSerializer(mYear, 11, 31, 23,
							59);
					String dateRange = "  AND  " + Payment.PAYMENT_DATE
							+ " >= " + start.getSerializedDate() + "  AND  "
							+ Payment.PAYMENT_DATE + " <= "
							+ end.getSerializedDate();
					where = where + dateRange;
				}

				// account budget
				if (typeInt == 1)
				{
					where = where + " AND ( " + Payment.ACCOUNT_ID + " = "
							+ typeId + " OR " + Payment.SOURCE_ACCOUNT_ID
							+ " = " + typeId + " ) ";
					// The target id is written back into the intent so that the add buttons, which
					// reuse this intent, pass it on to AddPayment.
					intent.putExtra(Payment.ACCOUNT_ID, "" + typeId);
				}
				// category budget
				else if (typeInt == 2)
				{
					where = where + " AND " + Payment.CATERGORY_ID + " = "
							+ typeId;
					intent.putExtra(Payment.CATERGORY_ID, "" + typeId);
				}
				// contact budget
				else if (typeInt == 3)
				{
					where = where + " AND " + Payment.CONTACT_ID + " = "
							+ typeId;
					intent.putExtra(Payment.CONTACT_ID, "" + typeId);
				}

				mTitle.setText(getResources().getString(R.string.budget) + " ");
				totalAmount.setText(getResources().getString(R.string.budget)
						+ " ");

			}
			// Removes any _id so the reused intent does not carry a record id into AddPayment; the
			// edit path sets _id on its own new intent.
			intent.removeExtra("_id");

		}

		timeFilter = (ImageView) findViewById(R.id.time_filter);
		transFilter = (ImageView) findViewById(R.id.trans_filter);

		listView = getListView();
		// Register the activity as the list's context menu listener; item taps open that menu too.
		listView.setOnCreateContextMenuListener(this);

		// Default range: the first of the current month through today.
		Calendar cc = Calendar.getInstance();
		int y = cc.get(Calendar.YEAR);
		int m = cc.get(Calendar.MONTH);
		int d = cc.get(Calendar.DAY_OF_MONTH);
		endYear = y;
		endMonth = m;
		endDay = d;
		startDay = 1;
		startMonth = m;
		startYear = y;

		timeFilter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTimeOptions();

			}
		});

		transFilter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTransOptions();

			}
		});

		updateListContent();

	}

	/**
	 * Shows the time filter options dialog
	 */
	protected void showTimeOptions()
	{
		// The option indexes are tied to the order of the entries added below, so adding or
		// reordering entries means changing the index checks in onClick.
		Builder t1 = new AlertDialog.Builder(ViewTransaction.this);
		t1.setTitle("Transaction");
		ArrayAdapter<String> optionsArray = new ArrayAdapter<String>(
				ViewTransaction.this, android.R.layout.select_dialog_item);
		optionsArray.add(getString(R.string.this_month_date));
		optionsArray.add(getString(R.string.this_month));
		optionsArray.add(getString(R.string.next_month));
		optionsArray.add(getString(R.string.last_month));
		optionsArray.add(getString(R.string.last_2_month));
		optionsArray.add(getString(R.string.last_3_month));
		optionsArray.add(getString(R.string.last_6_month));
		optionsArray.add(getString(R.string.current_year));
		optionsArray.add(getString(R.string.last_year));
		optionsArray.add(getString(R.string.custom_dates));
		optionsArray.add(getString(R.string.all_transactions));
		t1.setAdapter(optionsArray, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// 0: this month up to today.
				if (which == 0)
				{
					Calendar cc = Calendar.getInstance();
					endYear = cc.get(Calendar.YEAR);
					endMonth = cc.get(Calendar.MONTH);
					endDay = cc.get(Calendar.DAY_OF_MONTH);
					startDay = 1;
					startMonth = endMonth;
					startYear = endYear;
				}
				else if (which == 1)
				{
					// 1: the whole current month, ending on its last day.
					Calendar cal = Calendar.getInstance();
					int lastDate = cal.getActualMaximum(Calendar.DATE);
					endYear = cal.get(Calendar.YEAR);
					endMonth = cal.get(Calendar.MONTH);
					endDay = lastDate;
					startDay = 1;
					startMonth = endMonth;
					startYear = endYear;

				}
				else if (which == 2)
				{
					// 2: the whole of next month; December (11) moves to January (0) of the next
					// year.
					Calendar cc = Calendar.getInstance();
					endYear = cc.get(Calendar.YEAR);
					endMonth = cc.get(Calendar.MONTH);
					if (endMonth == 11)
					{
						endMonth = 0;
						endYear = endYear + 1;
					}
					else
					{
						endMonth = endMonth + 1;
					}
					Calendar cal = Calendar.getInstance();
					cal.set(endYear, endMonth, 1);
					int lastDate = cal.getActualMaximum(Calendar.DATE);
					endDay = lastDate;
					startDay = 1;
					startMonth = endMonth;
					startYear = endYear;
				}
				else if (which == 3)
				{
					// 3: the whole of last month; January (0) moves to December (11) of the year
					// before.
					Calendar cc = Calendar.getInstance();
					endYear = cc.get(Calendar.YEAR);
					endMonth = cc.get(Calendar.MONTH);
					if (endMonth == 0)
					{
						endMonth = 11;
						endYear = endYear - 1;
					}
					else
					{
						endMonth = endMonth - 1;
					}
					Calendar cal = Calendar.getInstance();
					cal.set(endYear, endMonth, 1);
					int lastDate = cal.getActualMaximum(Calendar.DATE);
					endDay = lastDate;
					startDay = 1;
					startMonth = endMonth;
					startYear = endYear;
				}
				else if (which == 4)
				{
					// 4 to 6 step back 2, 3 or 6 months from this month and start on the 1st. The
					// first step fixes the end month, which ends on its last day, so the current
					// month is left out. For example, from March: end is February and start is 1
					// January; from January: end is December of last year and start is 1 November.
					Calendar cc = Calendar.getInstance();
					startYear = cc.get(Calendar.YEAR);
					startMonth = cc.get(Calendar.MONTH);
					startDay = 1;
					for (int i = 0; i < 2; i++)
					{
						if (startMonth == 0)
						{
							startMonth = 11;
							startYear = startYear - 1;
						}
						else
						{
							startMonth = startMonth - 1;
						}
						if (i == 0)
						{
							endMonth = startMonth;
							endYear = startYear;
						}
					}
					Calendar cal = Calendar.getInstance();
					cal.set(endYear, endMonth, 1);
					int lastDate = cal.getActualMaximum(Calendar.DATE);
					endDay = lastDate;
				}
				else if (which == 5)
				{
					Calendar cc = Calendar.getInstance();
					startYear = cc.get(Calendar.YEAR);
					startMonth = cc.get(Calendar.MONTH);
					startDay = 1;
					for (int i = 0; i < 3; i++)
					{
						if (startMonth == 0)
						{
							startMonth = 11;
							startYear = startYear - 1;
						}
						else
						{
							startMonth = startMonth - 1;
						}
						if (i == 0)
						{
							endMonth = startMonth;
							endYear = startYear;
						}
					}

					Calendar cal = Calendar.getInstance();
					cal.set(endYear, endMonth, 1);
					int lastDate = cal.getActualMaximum(Calendar.DATE);
					endDay = lastDate;
				}
				else if (which == 6)
				{
					Calendar cc = Calendar.getInstance();
					startYear = cc.get(Calendar.YEAR);
					startMonth = cc.get(Calendar.MONTH);
					startDay = 1;
					for (int i = 0; i < 6; i++)
					{
						if (startMonth == 0)
						{
							startMonth = 11;
							startYear = startYear - 1;
						}
						else
						{
							startMonth = startMonth - 1;
						}
						if (i == 0)
						{
							endMonth = startMonth;
							endYear = startYear;
						}
					}

					Calendar cal = Calendar.getInstance();
					cal.set(endYear, endMonth, 1);
					int lastDate = cal.getActualMaximum(Calendar.DATE);
					endDay = lastDate;
				}
				else if (which == 7)
				{
					// 7 and 8: 1 January to 31 December of this year or of last year.
					Calendar cal = Calendar.getInstance();
					endYear = cal.get(Calendar.YEAR);
					endMonth = 11;
					endDay = 31;
					startDay = 1;
					startMonth = 0;
					startYear = endYear;
				}
				else if (which == 8)
				{
					Calendar cal = Calendar.getInstance();
					endYear = cal.get(Calendar.YEAR);
					endYear = endYear - 1;
					endMonth = 11;
					endDay = 31;
					startDay = 1;
					startMonth = 0;
					startYear = endYear;
				}
				else if (which == 9)
				{
					// 9: opens the start picker; the update below runs at once with the old range,
					// and the end picker's listener queries again once both dates are picked.
					showStartDate();
				}
				else if (which == 10)
				{
					// 10: a startYear of 0 removes the date limit.
					startDay = 0;
					startMonth = 0;
					startYear = 0;
				}

				updateListContent();

			}
		});
		t1.show();
	}

	/**
	 * Shows the transaction type filter options dialog
	 */
	protected void showTransOptions()
	{
		Builder t1 = new AlertDialog.Builder(ViewTransaction.this);
		t1.setTitle(getString(R.string.filter));
		ArrayAdapter<String> optionsArray = new ArrayAdapter<String>(
				ViewTransaction.this, android.R.layout.select_dialog_item);

		optionsArray.add(getString(R.string.income));
		optionsArray.add(getString(R.string.expense));
		// The transfer entry exists only for account views, so index 2 means transfer there and
		// means all otherwise, and index 3 can only be picked when transfers are listed.
		if (enableAccountTransfer)
		{
			optionsArray.add(getString(R.string.account_transfer));
		}
		optionsArray.add(getString(R.string.all));

		t1.setAdapter(optionsArray, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == 0)
				{
					transFilterValue = TRANS_INCOME;
				}
				else if (which == 1)
				{
					transFilterValue = TRANS_EXPENSE;
				}
				else if (which == 2)
				{
					// intend to account transfer
					if (enableAccountTransfer)
					{
						transFilterValue = TRANS_TRANSFER;
					}
					else
					{
						transFilterValue = TRANS_ALL;
					}
				}
				else if (which == 3)
				{
					transFilterValue = TRANS_ALL;
				}

				updateListContent();

			}
		});
		t1.show();
	}

	// show start date dialog
	private void showStartDate()
	{

		// When no range is set, as after choosing all transactions, the pickers open on the
		// default of the first of this month through today rather than on year 0.
		if (startYear == 0)
		{

			Calendar cc = Calendar.getInstance();
			int y = cc.get(Calendar.YEAR);
			int m = cc.get(Calendar.MONTH);
			int d = cc.get(Calendar.DAY_OF_MONTH);
			endYear = y;
			endMonth = m;
			endDay = d;
			startDay = 1;
			startMonth = m;
			startYear = y;
		}
		final DatePickerDialog w = new DatePickerDialog(context,
				startDateSetListener, startYear, startMonth, startDay);
		w.setTitle(getString(R.string.startdate));
		w.show();
	}

	// show end date dialog
	private void showEndDate()
	{

		// Same fallback for the end picker.
		if (endYear == 0)
		{
			Calendar cc = Calendar.getInstance();
			int y = cc.get(Calendar.YEAR);
			int m = cc.get(Calendar.MONTH);
			int d = cc.get(Calendar.DAY_OF_MONTH);
			endYear = y;
			endMonth = m;
			endDay = d;
			startDay = 1;
			startMonth = m;
			startYear = y;
		}
		final DatePickerDialog w = new DatePickerDialog(context,
				endDateSetListener, endYear, endMonth, endDay);
		w.setTitle(getString(R.string.enddate));
		w.show();
	}

	@Override
	protected void onListItemClick(ListView parent, View v, int position,
			long id)
	{
		// A tap opens the same context menu as a long press.
		listView.showContextMenuForChild(v);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfo)
	{

		AdapterView.AdapterContextMenuInfo info;
		try
		{
			// A menu that does not come from a list row is skipped and no items are added.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e)
		{
			return;
		}

		getMenuInflater().inflate(R.menu.list_context_menu, menu);
		menu.setHeaderTitle("");

		// Add alternative actions for the selected item.
		Intent intent = new Intent(null, Uri.withAppendedPath(getIntent()
				.getData(), Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this,
				ViewTransaction.class), null, intent, 0, null);
	}

	/*
	 * This method is called when a context menu item is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		AdapterView.AdapterContextMenuInfo info;
		try
		{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e)
		{
			return false;
		}

		// get the selected record uri
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), info.id);

		switch (item.getItemId())
		{
		// edit selected record
		case R.id.context_edit:

			// Editing opens AddPayment with the row id as a string under _id.
			Intent i = new Intent(getBaseContext(), AddPayment.class);
			i.putExtra("_id", "" + info.id);
			i.putExtra(Utils.PAYMENT_TYPE_KEY, "" + paymentType);
			startActivity(i);

			return true;

		// delete selected record
		case R.id.context_delete:

			// get state of prompt set in settings
			boolean isWarnOnDelete = Preferences.getIsShowDeletePrompt(context);

			// When the delete prompt is turned off in settings, the row is deleted at once with no
			// dialog.
			if (!isWarnOnDelete)
			{
				deleteTransaction(uri);
				return true;
			}
			// A confirmation dialog styled from the app theme; only the OK button deletes, and
			// cancelling leaves the row.
			Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
			dialog.setContentView(R.layout.dialog);
			dialog.setCancelable(true);

			TextView title = (TextView) dialog.findViewById(R.id.title);
			TextView text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);

			title.setText(R.string.LDeleteConfirm);
			text.setText(R.string.confirm_message);

			Button ok = (Button) dialog.findViewById(R.id.bmessageDialogYes);
			Button cancel = (Button) dialog.findViewById(R.id.bmessageDialogNo);

			// theam
			AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
			LinearLayout mainLayout = (LinearLayout) dialog
					.findViewById(R.id.mainLayout);
			LinearLayout titleLayout = (LinearLayout) dialog
					.findViewById(R.id.titleLayout);

			// The background colours are set only for the dark theme; the title and buttons are
			// themed in every case.
			if (Preferences.getIsDarkTheme(context))
			{
				mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
				titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
			}
			title.setTextColor(appTheme.getTitleColor());

			if (appTheme.isMainButtonImage())
			{
				ok.setBackgroundResource(appTheme.getMainButtonImage());
			}
			else
			{
				ok.setBackgroundColor(appTheme.getMainButtonColor());
			}
			ok.setTextColor(appTheme.getMainButtonTextColor());

			if (appTheme.isOtherButtonImage())
			{
				cancel.setBackgroundResource(appTheme.getOtherButtonImage());
			}
			else
			{
				cancel.setBackgroundColor(appTheme.getOtherButtonColor());
			}
			cancel.setTextColor(appTheme.getOtherButtonTexttColor());
			text.setTextColor(appTheme.getTextColor());

			ok.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					deleteTransaction(uri);
					dialog.dismiss();
				}
			});

			cancel.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.show();

			return true;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes the row through the content resolver, then re-queries the list and the total, and
	 * refreshes the home screen widgets whose data may include this row.
	 */
	void deleteTransaction(Uri uri)
	{
		getContentResolver().delete(uri, null, null);

		updateListContent();

		// widget data refresh
		updateWidget();

	}

	/**
	 * Rebuilds the selection from where plus the current range and type filter, runs the query,
	 * rebinds the adapter and buttons, and recomputes the total and summary. It is called after
	 * every filter change, delete and resume.
	 */
	void updateListContent()
	{
		String whereC = where;
		String dateLable = "";
		final FrameLayout fl = (FrameLayout) findViewById(R.id.menu);

		monthYear = (TextView) findViewById(R.id.monthYear);
		transFilterView = (TextView) findViewById(R.id.trans_filter_view);
		// In budget mode where already holds the period and type, so only the label is cleared and
		// the filter bar is hidden.
		if (!transOfBudget)
		{
			if (startYear == 0)
			{
				monthYear.setText(getString(R.string.all_transactions));
			}
			else
			{
				// The range covers whole days: 00:00 on the start date to 23:59 on the end date.
				DateSerializer start = new DateSerializer(startYear,
						startMonth, startDay, 0, 0);
				DateSerializer end = new DateSerializer(endYear, endMonth,
						endDay, 23, 59);
				if (whereC != null)
				{
					whereC = whereC + " AND ";
				}
				String dateRange = " ( " + Payment.PAYMENT_DATE + " >= "
						+ start.getSerializedDate() + " AND "
						+ Payment.PAYMENT_DATE + " <= "
						+ end.getSerializedDate() + " ) ";

				whereC = whereC + dateRange;
				// Months are stored zero-based, hence the +1 before formatting the label.
				String startDate = Preferences.getFormattedDate(
						getBaseContext(), startYear, startMonth + 1, startDay);
				String endDate = Preferences.getFormattedDate(getBaseContext(),
						endYear, endMonth + 1, endDay);
				dateLable = startDate + " to " + endDate;
				monthYear.setText(dateLable);

			}
			// Folds back-to-back AND tokens, separated by one or two spaces, into one so the
			// selection stays valid SQL.
			whereC = whereC.replace("AND AND", "AND");
			whereC = whereC.replace("AND  AND", "AND");

			if (transFilterValue == TRANS_INCOME)
			{
				whereC = whereC + " AND ( " + Payment.TYPE + " = "
						+ Utils.CREDIT + " ) ";
				transFilterView.setText(getString(R.string.income));
			}
			else if (transFilterValue == TRANS_EXPENSE)
			{
				whereC = whereC + " AND ( " + Payment.TYPE + " = "
						+ Utils.DEBIT + " ) ";
				transFilterView.setText(getString(R.string.expense));
			}
			else if (transFilterValue == TRANS_TRANSFER)
			{
				whereC = whereC + " AND ( " + Payment.TYPE + " = "
						+ Utils.ACCOUNT_TRANSFER + " ) ";
				transFilterView.setText(getString(R.string.account_transfer));
			}
			else
			{
				// TRANS_ALL
				transFilterView.setText(getString(R.string.all));
			}
			fl.setVisibility(View.VISIBLE);
		}
		else
		{
			transFilterView.setText("");
			fl.setVisibility(View.GONE);
		}

		summary = (TextView) findViewById(R.id.summary);

		// managedQuery ties the cursor to this activity's lifecycle.
		Cursor c = managedQuery(getIntent().getData(),
				PaymentsListFragment.PROJECTION, whereC, null, orderBy);

		String[] from = new String[] { Payment.CONTACT_NAME };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2};

		adapter = new SimpleCursorAdapterPaymentsList(ViewTransaction.this,
				R.layout.budget_list_item, c, from, to);

		setListAdapter(adapter);

		addRevenue = (Button) findViewById(R.id.add_revenue);
		addExpenditure = (Button) findViewById(R.id.add_expenditure);
		export = (Button) findViewById(R.id.export);

		addRevenue.setText(R.string.add_income);
		addExpenditure.setText(R.string.add_expense);
		export.setText(R.string.export);

		addRevenue.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both add buttons reuse the launching intent, so its account, contact or category
				// extras reach AddPayment along with the payment type.
				intent.setClass(getBaseContext(), AddPayment.class);
				intent.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.CREDIT);
				startActivity(intent);

			}
		});

		addExpenditure.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				intent.setClass(getBaseContext(), AddPayment.class);
				intent.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT);
				startActivity(intent);

			}
		});

		export.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The export selection takes where plus the date range but not the type filter,
				// and it is passed as a string extra together with the screen title.
				Intent intent = new Intent(getBaseContext(), Export.class);
				String exportWhere = where;

				String dateRange = "";
				if (!transOfBudget && startYear > 0)
				{
					DateSerializer start = new DateSerializer(startYear,
							startMonth, startDay, 0, 0);
					DateSerializer end = new DateSerializer(endYear, endMonth,
							endDay, 23, 59);
					if (exportWhere != null)
					{
						exportWhere = exportWhere + " AND ";
					}
					else
					{
						exportWhere = "";
					}
					dateRange = " ( " + Payment.PAYMENT_DATE + " >= "
							+ start.getSerializedDate() + " AND "
							+ Payment.PAYMENT_DATE + " <= "
							+ end.getSerializedDate() + " ) ";
					exportWhere = exportWhere + dateRange;
				}
				intent.putExtra("where", "" + exportWhere);
				intent.putExtra("title", mTitle.getText().toString());
				startActivity(intent);
			}
		});

		// Net total example for accountId 5: a transfer of 100 with source 5 gives -100, a credit
		// of 50 gives -50, and a debit of 20 gives -70.
		c.moveToFirst();
		total = 0;
		for (int i = 0; i < c.getCount(); i++)
		{
			// A transfer counts against this account only when the money left it; otherwise it is
			// counted as incoming.
			if (c.getInt(c.getColumnIndex(Payment.TYPE)) == Utils.ACCOUNT_TRANSFER)
			{
				if (c.getLong(c.getColumnIndex(Payment.SOURCE_ACCOUNT_ID)) == accountId)
				{
					total -= c
							.getDouble(c.getColumnIndex(Payment.AMOUNT));
				}
				else
				{
					total += c
							.getDouble(c.getColumnIndex(Payment.AMOUNT));
				}
			}
			else if (c.getInt(c.getColumnIndex(Payment.TYPE)) == Utils.CREDIT)
			{
				total += c.getDouble(c.getColumnIndex(Payment.AMOUNT));
			}
			else
			{
				// Every row type other than credit and transfer is subtracted.
				total -= c.getDouble(c.getColumnIndex(Payment.AMOUNT));
			}
			c.moveToNext();
		}

		String html = "";
		if (c.getCount() > 0)
		{
			export.setVisibility(View.VISIBLE);

			// toPlainString avoids exponent notation. The minus sign is removed, so the summary
			// shows only the size and updateUI shows the sign through the debit or credit colour;
			// for example -70 shows as 70.
			String fTot = BigDecimal.valueOf(total).toPlainString();
			fTot = fTot.replace("-", "");
			fTot = Preferences.getFormattedCurrency(getBaseContext(), fTot);

			html += getString(R.string.difference) + " " + fTot;

		}
		else
		{
			// Export is hidden but keeps its space in the layout when the selection returns no
			// rows.
			export.setVisibility(View.INVISIBLE);
			Resources resobj = getResources();
			html = resobj.getString(R.string.all_wallets_no_transactions);
		}
		html = "" + html;
		summary.setText(html);

		updateUI();
	}

	// update theam
	private void updateUI()
	{

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);

		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

		// Negative totals use the debit colour, positive ones the credit colour, and zero the
		// plain text colour.
		if (total < 0)
		{
			summary.setTextColor(appTheme.getDebitAmountColor());
		}
		else if (total > 0)
		{
			summary.setTextColor(appTheme.getCreditAmountColor());
		}
		else
		{
			summary.setTextColor(appTheme.getTextColor());
		}
		monthYear.setTextColor(appTheme.getTextColor());
		transFilterView.setTextColor(appTheme.getTextColor());

		if (appTheme.isMainButtonImage())
		{
			transFilter.setBackgroundResource(appTheme.getMainButtonImage());
			timeFilter.setBackgroundResource(appTheme.getMainButtonImage());
			addExpenditure.setBackgroundResource(appTheme.getMainButtonImage());
			addRevenue.setBackgroundResource(appTheme.getMainButtonImage());
			export.setBackgroundResource(appTheme.getMainButtonImage());
		}
		else
		{
			transFilter.setBackgroundColor(appTheme.getMainButtonColor());
			timeFilter.setBackgroundColor(appTheme.getMainButtonColor());
			addExpenditure.setBackgroundColor(appTheme.getMainButtonColor());
			addRevenue.setBackgroundColor(appTheme.getMainButtonColor());
			export.setBackgroundColor(appTheme.getMainButtonColor());
		}
		addRevenue.setTextColor(appTheme.getMainButtonTextColor());
		addExpenditure.setTextColor(appTheme.getMainButtonTextColor());
		export.setTextColor(appTheme.getMainButtonTextColor());

		// The light theme uses the resource background colour for the dividers, and the dark theme
		// uses the theme's background colour.
		ColorDrawable divColor = new ColorDrawable(getResources().getColor(
				R.color.background_color));

		if (Preferences.getIsDarkTheme(context))
		{
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
			// setting env
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
			divColor = new ColorDrawable(appTheme.getBackgroundColor());

		}

		listView.setDivider(divColor);
		// The divider height comes from the Utils conversion of 12.
		listView
				.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));

	}

	/**
	 * Refresh the list when returning to this screen
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// Runs after onCreate too, and again on return from AddPayment or Export, so new or
			// edited rows show up. Any failure is swallowed and the old list stays.
			updateListContent();
		}
		catch (Exception e)
		{
		}
	}

	// widget data refresh
	void updateWidget()
	{
		// Update app widget
		Intent updateIntent = new Intent(this, WidgetProvider.class);
		// Broadcasts an update with every current id of WidgetProvider so those widgets redraw
		// with the new data.
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
		ComponentName cn = new ComponentName(getApplication(),
				WidgetProvider.class);
		int[] widgetIds = mgr.getAppWidgetIds(cn);
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		sendBroadcast(updateIntent);

		// Collection widgets need notifyAppWidgetViewDataChanged on R.id.lists to reload their
		// rows, and these list widgets are handled only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// for list views in widget
			Intent svcIntent = new Intent(this, WidgetProviderAccountsBalance.class);
			svcIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getApplication());
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(getApplication(),
							WidgetProviderAccountsBalance.class));

			appWidgetManager
					.notifyAppWidgetViewDataChanged(appWidgetIds,
							R.id.lists);

			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

			sendBroadcast(svcIntent);
		}

	}
}
