/*
 * Shows a month grid of days and, under it, the bills due on the selected day, with paid and
 * unpaid totals split into payables and receivables. The fields month, year and date hold the
 * selected day. Every path that changes them (grid taps, month buttons, the date-picker listener)
 * ends in setGridCellAdapterToDate, which clamps the day, rebuilds the grid adapter and calls
 * updateList. updateList restarts a cursor loader for that day's range, fills the list and totals,
 * and records each bill's status in statusMap, which the context menu reads. Delete and mark-paid
 * write through the content resolver, then refresh the screen and broadcast widget updates.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.selrivik.android.billsbudgetplanner.adapter.CalendarDateAdapter;
import com.selrivik.android.billsbudgetplanner.adapter.CalendarDaysAdapter;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterBillsList;
import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements OnClickListener through onClick, which steps the month when the view passed in is the
 * previous or next button; onCreate also attaches its own listeners to those buttons, which call
 * previousMonth and nextMonth.
 */
public class BillsCalendar extends AppCompatActivity implements OnClickListener {

	/**
	 * Used to find how many days the selected month has, then set to the selected day on each
	 * refresh.
	 */
	private Calendar calendar;

	private TextView monthName;

	Button previous;

	Button next;

	Button addNew;

	ImageView viewChange;

	ImageView recurrent;

	private GridView calendarView;

	private GridView weekDaysView;

	private CalendarDateAdapter adapter;

	/**
	 * Month is zero-based as in Calendar (0 is January, 11 is December); -1 means not yet chosen,
	 * so onCreate fills in today.
	 */
	private int month = -1, year = -1;

	/**
	 * Day of month, starting at 1; setGridCellAdapterToDate lowers it to the last day of the month
	 * when it is too large.
	 */
	private int date = -1;

	ListView listView;

	TextView noEvents;

	TextView pPaidView;

	TextView pUnpaidView;

	TextView rPaidView;

	TextView rUnpaidView;

	Toolbar toolbar;

	TextView mTitle;

	Context context;

	Resources resources;

	/**
	 * Maps each bill _id from the last loaded cursor to its status; rebuilt on every load and read
	 * by onCreateContextMenu to decide whether mark-paid is offered.
	 */
	HashMap<Long, Integer> statusMap = new HashMap<>();

	/**
	 * Columns for the day's bill list; the _id column is required by the cursor adapter and
	 * supplies the row id the context menu works on.
	 */
	public static final String[] PROJECTION = new String[] { "_id", Bill.CONTACT_NAME, Bill.AMOUNT,
			Bill.CONTACT_ID, Bill.CATERGORY_ID, Bill.DESCRIPTION, Bill.TYPE,
			Bill.PAYMENT_DATE, Bill.PAYMENT_MODE, Bill.STATUS, Bill.TYPE,
			Bill.CONTACT_NAME };

	/**
	 * When true, the month buttons show arrows instead of the names of the neighbouring months.
	 */
	boolean isVietnamese = false;

	/**
	 * DatePicker reports a zero-based month, the same form the month field uses, so the values are
	 * stored as given and the screen is refreshed.
	 */
	private OnDateSetListener dateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int yr, int monthOfYear,
				int dayOfMonth) {
			year = yr;
			month = monthOfYear;
			date = dayOfMonth;
			setGridCellAdapterToDate();
		}
	};

	/**
	 * Keeps the no-title request to one call per instance; the request has to happen before
	 * setContentView, which follows below.
	 */
	boolean isNoTitleCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The theme is set before super.onCreate so that views created afterwards pick it up.
	    setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		if (!isNoTitleCalled) {
			try {
				// Any exception from this request is ignored, so the screen still opens.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {

			}
			isNoTitleCalled = true;
		}

		// Runs before the layout is inflated, so any language it applies can affect the inflated
		// text.
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.calendar_view);
		context = this;
		isVietnamese = Utils.getIsVietnameseLang(this);
		resources = getResources();
		toolbar = findViewById(R.id.toolbar);
		mTitle = toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.bills);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		toolbar.inflateMenu(R.menu.menu_bills);
		// Only the overdue item is handled here; returning false reports the click as not
		// consumed.
		toolbar.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_overdue) {
					startActivity(new Intent(context, OverdueBills.class));
				}
				return false;
			}
		});

		// The attachment button is reused as a shortcut to the overdue bills screen, the same
		// target as the toolbar menu item.
		Button attachmentButton = (Button) findViewById(R.id.attachment_icon);
		attachmentButton.setVisibility(View.VISIBLE);
		attachmentButton.setBackgroundResource(R.drawable.overdue);

		attachmentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, OverdueBills.class));
			}
		});

		addNew = (Button) findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_bill);
		addNew.setVisibility(View.VISIBLE);
		viewChange = (ImageView) findViewById(R.id.view);
		viewChange.setImageResource(R.drawable.list_icon);
		recurrent = (ImageView) findViewById(R.id.recurrent);
		recurrent.setImageResource(R.drawable.recursive_icon);

		addNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, AddBill.class);
				startActivity(i);
			}
		});

		recurrent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, RecurrentBillsList.class);
				startActivity(i);
			}
		});

		// The list icon closes this screen and returns to the one that opened it.
		viewChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Today's date is taken only while month is still -1.
		calendar = Calendar.getInstance(Locale.getDefault());
		if (month == -1) {
			month = calendar.get(Calendar.MONTH);
			year = calendar.get(Calendar.YEAR);
			date = calendar.get(Calendar.DATE);
		}
		previous = (Button) findViewById(R.id.prevMonth);
		monthName = (TextView) findViewById(R.id.currentMonth);
		next = (Button) findViewById(R.id.nextMonth);
		calendarView = (GridView) findViewById(R.id.calendar);
		weekDaysView = (GridView) findViewById(R.id.calendar_day_names);
		weekDaysView.setAdapter(new CalendarDaysAdapter(context, R.id.day));
		listView = (ListView) findViewById(R.id.event_list);
		// Each dated cell's tag is day-month-year separated by dashes, with the month zero-based.
		// For example, parts 5, 0 and a year select the 5th of January of that year. Untagged
		// cells return true, which consumes the long press.
		calendarView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view.getTag() == null)
					return true;

				String dateInfo = view.getTag().toString();
				if (dateInfo != "") {
					String[] mDate = dateInfo.split("-");
					date = Integer.parseInt(mDate[0]);
					month = Integer.parseInt(mDate[1]);
					year = Integer.parseInt(mDate[2]);

					// Hour and minute 0 mark the start of the pressed day; AddBill receives this
					// serialized value as a string extra to use as the payment date.
					DateSerializer ds = new DateSerializer(year, month,
							date, 0, 0);

					Intent i = new Intent(context, AddBill.class);
					i.putExtra(Payment.PAYMENT_DATE,
							"" + ds.getSerializedDate());
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);

					// Refreshes the grid and list to the pressed day, so they show that day when
					// the user comes back.
					setGridCellAdapterToDate();
				}
				return false;
			}
		});
		calendarView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				if (view.getTag() == null)
					return;

				String dateInfo = view.getTag().toString();
				if (dateInfo != "") {
					String[] mDate = dateInfo.split("-");
					date = Integer.parseInt(mDate[0]);
					month = Integer.parseInt(mDate[1]);
					year = Integer.parseInt(mDate[2]);

					setGridCellAdapterToDate();
				}
			}
		});

		// The screen width is split into seven columns, one per weekday, and both grids use the
		// same width so the day names line up over the dates. For example, a 1080-pixel display
		// gives 154 per column, because integer division drops the remainder of 2.
		int width = getWindowManager().getDefaultDisplay().getWidth() / 7;
		calendarView.setColumnWidth(width);
		weekDaysView.setColumnWidth(width);

		previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previousMonth();
			}
		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextMonth();
			}
		});
	}

	protected void previousMonth() {
		// Stepping back from January (0) wraps to December (11) of the previous year. The day of
		// month is kept, up to the last day of the new month.
		if (month == 0) {
			month = 11;
			year--;
		} else
			month--;
		setGridCellAdapterToDate();
	}

	/**
	 * December (11) wraps to January (0) of the next year; setGridCellAdapterToDate then shortens
	 * the day if the new month is shorter.
	 */
	protected void nextMonth() {
		if (month == 11) {
			month = 0;
			year++;
		} else
			month++;
		setGridCellAdapterToDate();
	}

	/**
	 * Rebuilds everything below the grid for the selected day: button and month labels, the list
	 * adapter, the loader query, the list click handling and the theme colours.
	 */
	void updateList() {
		int prev = 0;
		int nxt = 0;

		// Neighbouring months wrap at the ends of the year: month 0 gives prev 11, and month 11
		// gives nxt 0.
		prev = month == 0 ? 11 : month - 1;
		nxt = month == 11 ? 0 : month + 1;

		if (isVietnamese) {
			previous.setText("<<");
			next.setText(">>");
		} else {
			previous.setText(Utils.getMonthShortName(prev, context));
			next.setText(Utils.getMonthShortName(nxt, context));
		}

		monthName.setText(Utils.getMonthAsString(month, context) + " " + year);

		final LinearLayout pLinearLayout = (LinearLayout) findViewById(R.id.payable_textviews);
		final LinearLayout rLinearLayout = (LinearLayout) findViewById(R.id.receivable_textviews);

		pPaidView = (TextView) findViewById(R.id.paid_payable);
		pUnpaidView = (TextView) findViewById(R.id.unpaid_payable);
		rPaidView = (TextView) findViewById(R.id.paid_receivables);
		rUnpaidView = (TextView) findViewById(R.id.unpaid_receivables);

		noEvents = (TextView) findViewById(R.id.no_event);
		noEvents.setVisibility(View.GONE);

		String[] from = new String[] { Bill.CONTACT_NAME };

		// ds is 00:00 and ds1 is 23:59 of the selected day; the where clause below accepts payment
		// dates from one to the other, both ends included.
		DateSerializer ds = new DateSerializer(year, month, date,
				0, 0);

		DateSerializer ds1 = new DateSerializer(year, month, date,
				23, 59);

		// The adapter starts with no cursor; the loaded cursor is swapped in by onLoadFinished.
		final SimpleCursorAdapterBillsList adapter = new SimpleCursorAdapterBillsList(
				context, R.layout.payment_list_item, null, from, new int[] {
						android.R.id.text1, android.R.id.text2 });

		listView.setAdapter(adapter);

		// The IS NULL test is needed because in SQL a comparison with NULL is never true, so rows
		// that have no deleted flag would otherwise drop out of the list.
		final String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND "
				+ Bill.PAYMENT_DATE + " >= " + ds.getSerializedDate()
				+ " AND " + Bill.PAYMENT_DATE + " <= "
				+ ds1.getSerializedDate();

		// restartLoader with id 0 drops the previous loader, so the new where clause, captured by
		// onCreateLoader, is used each time the day changes.
		getSupportLoaderManager().restartLoader(0, null,
				new LoaderManager.LoaderCallbacks<Cursor>() {

					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						return new CursorLoader(context, Bill.CONTENT_URI,
								PROJECTION, where, null,
								Bill.DEFAULT_SORT_ORDER);
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
						((SimpleCursorAdapterBillsList) listView.getAdapter())
								.swapCursor(cursor);
						noEvents = (TextView) findViewById(R.id.no_event);

						if (cursor.getCount() == 0) {
							noEvents.setVisibility(View.VISIBLE);
						} else
							noEvents.setVisibility(View.GONE);

						// Cleared before filling, so ids from a previously shown day do not keep
						// an old status.
						statusMap.clear();

						// Sums four totals. Type Utils.DEBIT counts as payable and any other type
						// as receivable; status 1 counts as paid and any other status as unpaid.
						// For example, a debit of 40 with status 1 and a debit of 15 with status 2
						// give a payable paid total of 40 and an unpaid total of 15.
						if (cursor.getCount() > 0) {
							double ppt = 0;
							double pupt = 0;
							double ppr = 0;
							double pupr = 0;
							while (cursor.moveToNext()) {
								double amount = cursor.getDouble(cursor
										.getColumnIndex(Bill.AMOUNT));
								int status = cursor.getInt(cursor
										.getColumnIndex(Bill.STATUS));

								int type = cursor.getInt(cursor
										.getColumnIndex(Bill.TYPE));

								statusMap.put(cursor.getLong(cursor
										.getColumnIndex("_id")), status);
								if (type == Utils.DEBIT) {
									if (status == 1)
										ppt = ppt + amount;
									else
										pupt = pupt + amount;
								} else {
									if (status == 1)
										ppr = ppr + amount;
									else
										pupr = pupr + amount;
								}
							}
							// Totals are passed to the currency formatter as strings made with
							// string concatenation, so 40 becomes "40.0".
							pPaidView.setText(resources
									.getString(R.string.paid)
									+ ": "
									+ Preferences.getFormattedCurrency(context,
											"" + ppt));
							pUnpaidView
									.setText(resources
											.getString(R.string.unpaid)
											+ ": "
											+ Preferences
													.getFormattedCurrency(
															context, "" + pupt));
							rPaidView.setText(resources
									.getString(R.string.paid)
									+ ": "
									+ Preferences.getFormattedCurrency(context,
											"" + ppr));
							rUnpaidView
									.setText(resources
											.getString(R.string.unpaid)
											+ ": "
											+ Preferences
													.getFormattedCurrency(
															context, "" + pupr));

							pLinearLayout.setVisibility(View.VISIBLE);
							rLinearLayout.setVisibility(View.VISIBLE);
						} else {
							// With no bills that day, both total rows are hidden and only the
							// empty message shows.
							pLinearLayout.setVisibility(View.GONE);
							rLinearLayout.setVisibility(View.GONE);
							noEvents.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						((SimpleCursorAdapterBillsList) listView.getAdapter())
								.swapCursor(null);
					}

				});

		// A tap on a row opens the same context menu as a long press; registerForContextMenu below
		// connects the list to onCreateContextMenu.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				listView.showContextMenuForChild(view);
			}
		});

		registerForContextMenu(listView);

		// updateUI must run after the lookups above, because it colours noEvents and the four
		// total views, which are only found in this method.
		updateUI();
	}

	/**
	 * Applies the current AppTheme to the header, the month buttons, the action buttons, the
	 * totals and the list divider.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout headerLay = (RelativeLayout) findViewById(R.id.header);
		View headerLine = (View) findViewById(R.id.header_line);
		headerLine.setVisibility(View.GONE);

		ImageView headerImage = (ImageView) findViewById(R.id.header_image_bg);

		ViewGroup.LayoutParams layoutParams = headerImage.getLayoutParams();
		layoutParams.height = Utils.getDipsFromPixel(80, context);
		headerImage.setLayoutParams(layoutParams);
		headerImage.setImageResource(R.drawable.clip_source);

		AppTheme apptheme = Preferences.getAppTheme(getBaseContext());

		// A text colour of 0 is taken as none given, and the colours from the layout stay.
		if (apptheme.getTextColor() != 0) {
			monthName.setTextColor(apptheme.getTextColor());
			noEvents.setTextColor(apptheme.getTextColor());
		}

		if (apptheme.isOtherButtonImage()) {
			previous.setBackgroundResource(apptheme.getOtherButtonImage());
			next.setBackgroundResource(apptheme.getOtherButtonImage());
		} else {
			previous.setBackgroundColor(apptheme.getOtherButtonColor());
			next.setBackgroundColor(apptheme.getOtherButtonColor());
		}
		previous.setTextColor(apptheme.getOtherButtonTexttColor());
		next.setTextColor(apptheme.getOtherButtonTexttColor());

		if (apptheme.isMainButtonImage()) {
			addNew.setBackgroundResource(apptheme.getMainButtonImage());
			viewChange.setBackgroundResource(apptheme.getMainButtonImage());
			recurrent.setBackgroundResource(apptheme.getMainButtonImage());
		} else {
			addNew.setBackgroundColor(apptheme.getMainButtonColor());
			viewChange.setBackgroundColor(apptheme.getMainButtonColor());
			recurrent.setBackgroundColor(apptheme.getMainButtonColor());
		}
		addNew.setTextColor(apptheme.getMainButtonTextColor());

		pPaidView.setTextColor(apptheme.getDebitAmountColor());
		pUnpaidView.setTextColor(apptheme.getDebitAmountColor());
		rPaidView.setTextColor(apptheme.getCreditAmountColor());
		rUnpaidView.setTextColor(apptheme.getCreditAmountColor());

		// The default divider uses the app background colour; under the dark theme it takes the
		// theme's background so the gaps between rows blend in.
		ColorDrawable divColor = new ColorDrawable(getResources().getColor(R.color.background_color));

		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(apptheme.getBackgroundColor());
			headerLay.setBackgroundColor(apptheme.getBackgroundColor());
			toolbar.setBackgroundColor(apptheme.getHeaderLineColor());
			mTitle.setTextColor(apptheme.getTextColor());
			divColor = new ColorDrawable(apptheme.getBackgroundColor());
		}
		listView.setDivider(divColor);
		listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));

	}

	/**
	 * Central refresh for the selected day. The calendar is first set to day 1 so it cannot roll
	 * over into the next month while the month's length is read. Then date is lowered to that
	 * length. For example, day 31 moved to February in a non-leap year becomes 28. The grid then
	 * gets a new adapter and the list is reloaded.
	 */
	private void setGridCellAdapterToDate() {
		calendar.set(year, month, 1);
		date = Math.min(date, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		adapter = new CalendarDateAdapter(context, R.id.day, month, year, date);
		calendar.set(year, month, date);
		adapter.notifyDataSetChanged();
		calendarView.setAdapter(adapter);
		monthName.setText(Utils.getMonthAsString(month, context) + " " + year);
		updateList();

		Resources res = getResources();
		int orientation = res.getConfiguration().orientation;

		// The grid's bottom margin is 0 in portrait; in landscape it depends on which layout was
		// inflated.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) calendarView
					.getLayoutParams();
			params.bottomMargin = 0;
			calendarView.setLayoutParams(params);
		} else {
			// The tablet layout has a view with this id; phones in landscape need room below the grid
			TextView tab = (TextView) findViewById(R.id.tablet);
			if (tab == null) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) calendarView
						.getLayoutParams();
				params.bottomMargin = Utils.getDipsFromPixel(86, context);
				calendarView.setLayoutParams(params);
			} else {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) calendarView
						.getLayoutParams();
				params.bottomMargin = 0;
				calendarView.setLayoutParams(params);
			}
		}

	}

	/**
	 * Uses the same wrap as previousMonth and nextMonth, but with <= and >= so a month outside 0
	 * to 11 also ends in range.
	 */
	@Override
	public void onClick(View v) {
		if (v == previous) {
			if (month <= 0) {
				month = 11;
				year -= 1;
			} else {
				month -= 1;
			}
			setGridCellAdapterToDate();
		}
		if (v == next) {
			if (month >= 11) {
				month = 0;
				year += 1;
			} else {
				month += 1;
			}
			setGridCellAdapterToDate();
		}
	}

	/**
	 * Builds the row menu only for adapter rows; any other menu info returns without adding items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		getMenuInflater().inflate(R.menu.list_context_menu, menu);

		// Adds items for other activities that declare an alternative action on this bill's
		// content URI.
		Intent intent = new Intent(null, Uri.withAppendedPath(
				Bill.CONTENT_URI, Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(this, BillsCalendar.class), null, intent, 0,
				null);

		// Mark-paid is shown only when the row's status in statusMap is 2; a missing id or any
		// other status hides it.
		MenuItem item = menu.findItem(R.id.context_mark_paid);
		if (statusMap.containsKey(info.id)) {
			int status = statusMap.get(info.id);
			if (status == 2) {
				item.setEnabled(true);
				item.setVisible(true);
			} else {
				item.setEnabled(false);
				item.setVisible(false);
			}
		} else {
			item.setEnabled(false);
			item.setVisible(false);
		}
	}

	/**
	 * Handles the row menu actions. Each one works on the bill whose row id comes from the menu
	 * info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info;
		try {

			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {

			return false;
		}

		Uri uri = ContentUris.withAppendedId(Bill.CONTENT_URI, info.id);

		switch (item.getItemId()) {
		case R.id.context_delete: {
			// When the delete prompt preference is off, the bill is deleted at once; otherwise a
			// dialog in the theme's colours asks first, and only its yes button deletes.
			if (!Preferences.getIsShowDeletePrompt(context)) {
				deleteBill(uri);
			} else {
				final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
				dialog.setContentView(R.layout.dialog);
				dialog.setCancelable(true);
				TextView title = (TextView) dialog.findViewById(R.id.title);
				TextView messageTextView = (TextView) dialog
						.findViewById(R.id.tvmessagedialogtext);

				title.setText(R.string.LDeleteConfirm);
				messageTextView.setText(R.string.confirm_message);

				Button yesButton = (Button) dialog
						.findViewById(R.id.bmessageDialogYes);
				Button noButton = (Button) dialog
						.findViewById(R.id.bmessageDialogNo);
				AppTheme apptheme = Preferences.getAppTheme(getBaseContext());
				LinearLayout mainLayout = (LinearLayout) dialog
						.findViewById(R.id.mainLayout);
				LinearLayout titleLayout = (LinearLayout) dialog
						.findViewById(R.id.titleLayout);

				if (Preferences.getIsDarkTheme(context)) {
					mainLayout.setBackgroundColor(apptheme.getBackgroundColor());
					titleLayout.setBackgroundColor(apptheme
							.getHeaderLineColor());
				}
				title.setTextColor(apptheme.getTitleColor());
				if (apptheme.isMainButtonImage()) {
					yesButton
							.setBackgroundResource(apptheme.getMainButtonImage());
				} else {
					yesButton.setBackgroundColor(apptheme
							.getMainButtonColor());
				}
				yesButton.setTextColor(apptheme.getMainButtonTextColor());

				if (apptheme.isOtherButtonImage()) {
					noButton.setBackgroundResource(apptheme
							.getOtherButtonImage());
				} else {
					noButton.setBackgroundColor(apptheme
							.getOtherButtonColor());
				}
				noButton.setTextColor(apptheme.getOtherButtonTexttColor());

				messageTextView.setTextColor(apptheme.getTextColor());
				yesButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteBill(uri);
						dialog.dismiss();
					}
				});
				noButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			return true;
		}
		// AddBill receives the row id as a string under "_id" and opens that bill for editing.
		case R.id.context_edit: {

			Intent i = new Intent(context, AddBill.class);
			i.putExtra("_id", "" + info.id);
			startActivity(i);
			return true;
		}
		// Marks the bill paid. It reads the bill row, copies its fields into payment values with a
		// cleared status, updates every payment of this bill that is not deleted or inserts a new
		// one if none exist, then sets the bill's status to 1.
		case R.id.context_mark_paid:
			String where = "_id = " + info.id;
			String[] projection = new String[] { "_id", Bill.ACCOUNT_ID,
					Bill.CONTACT_ID, Bill.CATERGORY_ID, Bill.CONTACT_NAME,
					Bill.AMOUNT, Bill.PAYMENT_MODE, Bill.REMIND_BEFORE,
					Bill.PAYMENT_DATE, Bill.DESCRIPTION, Bill.REMINDER_DATE,
					Bill.TYPE, Bill.STATUS };

			Cursor bill = context.getContentResolver().query(Bill.CONTENT_URI,
					projection, where, null, Bill.DEFAULT_SORT_ORDER);

			if (bill != null)
				while (bill.moveToNext()) {
					long id = bill.getLong(bill.getColumnIndex("_id"));
					long accountId = bill.getLong(bill
							.getColumnIndex(Bill.ACCOUNT_ID));
					long cateId = bill.getLong(bill
							.getColumnIndex(Bill.CATERGORY_ID));

					long contactId = bill.getLong(bill
							.getColumnIndex(Bill.CONTACT_ID));

					String contactName = bill.getString(bill
							.getColumnIndex(Bill.CONTACT_NAME));

					double amount = bill.getDouble(bill
							.getColumnIndex(Bill.AMOUNT));

					int paymentMode = bill.getInt(bill
							.getColumnIndex(Bill.PAYMENT_MODE));

					bill.getInt(bill.getColumnIndex(Bill.REMIND_BEFORE));

					int type = bill.getInt(bill.getColumnIndex(Bill.TYPE));

					String desription = bill.getString(bill
							.getColumnIndex(Bill.DESCRIPTION));

					long paymentDate = bill.getLong(bill
							.getColumnIndex(Bill.PAYMENT_DATE));

					// Several values are stored as strings built by concatenation; the contact
					// fields use the Bill column names.
					ContentValues paymentValues = new ContentValues();
					paymentValues.put(Payment.BILL_ID, "" + id);

					paymentValues.put(Payment.TYPE, "" + type);
					paymentValues.put(Payment.ACCOUNT_ID, accountId);
					paymentValues.put(Payment.CATERGORY_ID, cateId);
					paymentValues.put(Payment.AMOUNT, "" + amount);
					paymentValues.put(Bill.CONTACT_ID, contactId);
					paymentValues.put(Bill.CONTACT_NAME, contactName);
					paymentValues.put(Payment.PAYMENT_MODE, "" + paymentMode);
					paymentValues.put(Payment.STATUS,
							Utils.PAYMENT_STATUS_CLEARED);
					paymentValues.put(Payment.PAYMENT_DATE, paymentDate);
					paymentValues.put(Payment.DESCRIPTION, desription);
					paymentValues.put(Payment.CREATED_DATE,
							new DateSerializer().getSerializedDate());

					String[] paymentProjection = { "_id",
							Payment.BILL_ID };
					// Selects the payments linked to this bill that are not flagged as deleted,
					// using the same NULL handling as the list query.
					String paymentWhere = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND "
							+ Payment.BILL_ID + " = " + id;

					Cursor payment = context.getContentResolver().query(
							Payment.CONTENT_URI, paymentProjection,
							paymentWhere, null, Payment.DEFAULT_SORT_ORDER);

					// Update existing payments of this bill, otherwise record a new one
					if (payment.getCount() > 0) {
						payment.moveToFirst();
						for (int i = 0; i < payment.getCount(); i++) {
							long payId = payment.getLong(payment
									.getColumnIndex("_id"));

							Uri paymentUri = ContentUris.withAppendedId(
									Payment.CONTENT_URI, payId);
							// Each update is made by payment URI and also carries the same where
							// clause.
							context.getContentResolver().update(paymentUri,
									paymentValues, paymentWhere, null);
							payment.moveToNext();
						}
					} else
						context.getContentResolver().insert(
								Payment.CONTENT_URI, paymentValues);

					if (payment != null)
						payment.close();

					ContentValues val = new ContentValues();
					// Status 1 is the value the totals count as paid, and it hides mark-paid the
					// next time the menu opens for this bill.
					val.put(Bill.STATUS, 1);
					Uri updateUri = ContentUris
							.withAppendedId(Bill.CONTENT_URI, id);
					context.getContentResolver().update(updateUri, val, null,
							null);
				}

			if (bill != null)
				bill.close();

			// Reloads the day's list and totals, then tells the widgets their data changed.
			setGridCellAdapterToDate();
			updateWidget();
			return true;

		default:
			return super.onContextItemSelected(item);
		}

	}

	/**
	 * Deletes the bill at the given URI through the provider, then refreshes the screen and the
	 * widgets in the same way mark-paid does.
	 */
	void deleteBill(Uri uri) {
		context.getContentResolver().delete(uri, null, null);
		setGridCellAdapterToDate();
		updateWidget();
	}

	@Override
	public void onResume() {
		// Refreshes on every resume, which also gives the first display, since onCreate never
		// calls setGridCellAdapterToDate; it also shows changes made in AddBill and other screens.
		super.onResume();
		setGridCellAdapterToDate();
	}

	/**
	 * Sends an app-widget update broadcast to every WidgetProvider instance, and on API 11 and
	 * above also marks the account balance widgets' list data as changed before broadcasting their
	 * update.
	 */
	void updateWidget() {
		Intent widgetUpdateIntent = new Intent(this,
				WidgetProvider.class);
		widgetUpdateIntent
				.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				AppWidgetManager.getInstance(getApplication())
						.getAppWidgetIds(
								new ComponentName(getApplication(),
										WidgetProvider.class)));
		sendBroadcast(widgetUpdateIntent);

		// notifyAppWidgetViewDataChanged exists only from API level 11, so the balance widget
		// refresh is limited to those versions.
		if (Build.VERSION.SDK_INT >= 11) {
			Intent intent = new Intent(this,
					WidgetProviderAccountsBalance.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
			int[] ids = mgr.getAppWidgetIds(new ComponentName(getApplication(),
					WidgetProviderAccountsBalance.class));
			mgr.notifyAppWidgetViewDataChanged(ids, R.id.lists);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			sendBroadcast(intent);
		}
	}

}
