/*
 * Shows a month calendar grid for either incomes or expenses, with the selected day's payments
 * listed below it and their summed amount. onCreate checks the payment type extra, wires the
 * buttons and cell listeners, and seeds the shared month, year and date fields from today. Each
 * change to those fields goes through setGridCellAdapterToDate. That method rebuilds the grid
 * adapter and calls updateList, which queries the content provider for the day and then calls
 * updateUI to apply the theme. The list's context menu offers edit and delete; a delete rebuilds
 * the screen and broadcasts widget updates.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.adapter.CalendarDaysAdapter;
import com.selrivik.android.billsbudgetplanner.adapter.PaymentCalendarDateAdapter;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterPaymentsList;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.Calendar;
import java.util.Locale;

/*
 * Represents the calendar with the list of budget items of the selected day.
 * 
 * Implements onClick interface for buttons.
 */
public class PaymentsCalendar extends AppCompatActivity implements OnClickListener {
	// Resources used for translation
	Resources resources;


	/** Instance attributes **/
	Toolbar toolbar;

	// Add button
	Button addNew;
	
	// Paid and unpaid amount textViews
	TextView pPaidView, rPaidView, pUnpaidView, rUnpaidView;

	// Sort order of the payments list
	String orderBy = Payment.DEFAULT_SORT_ORDER;

	// Payment type - CREDIT or DEBIT
	int paymentType;

	// Activity context
	Context context;

	
	
	
	// All properties of the calendar
	Button previous, next;
	private GridView calendarView;
	private GridView weekDaysView;
	ListView listView;

	private Calendar calendar;
	private TextView monthName;
	private PaymentCalendarDateAdapter adapter;
	/**
	 * month is zero-based, as java.util.Calendar uses it (0 to 11), and date is the day of the
	 * month; -1 marks a field that onCreate has not yet filled from today.
	 */
	private int month = -1, year = -1 , date = -1;
	boolean isVietnamese = false;
	
	/**
	 * Stores the picked year, zero-based month and day into the shared fields, then rebuilds the
	 * grid and the list for that day.
	 */
	private OnDateSetListener dateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int _year,
				int _month, int day) {
			year = _year;
			month = _month;
			date = day;
			setGridCellAdapterToDate();
		}

	};
	
	/**
	 * requestWindowFeature must run before setContentView, so this flag limits the request to once
	 * per instance.
	 */
	boolean isNoTitleCalled = false;
	TextView mTitle, noEvents;
	
	ImageView viewChange, recurrent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate and setContentView so the inflated views are
		// created with it.
		int theme = Preferences.getAppTheme(this.getBaseContext()).getSherlockTheme();
		this.setTheme(theme);

		super.onCreate(savedInstanceState);
		if (!isNoTitleCalled) {
			try {
				// requestWindowFeature throws if content has already been added; that exception is
				// swallowed so the screen still loads.
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}

		Utils.setLanguage(this.getBaseContext());
		setContentView(R.layout.calendar_view);

		context = this;
		isVietnamese = Utils.getIsVietnameseLang(this);
		resources = getResources();
		Intent intent = getIntent();
		
		// Set toolbar
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.recurrent_bill);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
				
		// If no data was given in the intent (because we were started
		// with a custom action, use our own URI).
		if (intent.getData() == null) {
			// This URI is used later by the day query, the context menu item URIs and deletes.
			intent.setData(Payment.CONTENT_URI);
		}

		// Payment type - CREDIT or DEBIT
		if (!intent.hasExtra(Utils.PAYMENT_TYPE_KEY)
				|| intent.getStringExtra(Utils.PAYMENT_TYPE_KEY) == null) {
			Toast.makeText(this.getBaseContext(), R.string.error_invalid_value,
					Toast.LENGTH_SHORT).show();
			finish();
		}
		try {
			// The type arrives as a numeric string and is parsed here; a non-number shows the
			// error toast.
			paymentType = Integer.parseInt(intent
					.getStringExtra(Utils.PAYMENT_TYPE_KEY));
		} catch (NumberFormatException e) {
			Toast.makeText(this.getBaseContext(), R.string.error_invalid_value,
					Toast.LENGTH_SHORT).show();
			finish();
		}
		// Only DEBIT or CREDIT is accepted as the screen's type; ACCOUNT_TRANSFER rows are only
		// pulled in by the list query.
		if (paymentType != Utils.DEBIT && paymentType != Utils.CREDIT) {
			Toast.makeText(this.getBaseContext(), R.string.error_invalid_value,
					Toast.LENGTH_SHORT).show();
			finish();
		}

		
		Button mIcon = (Button)findViewById(R.id.attachment_icon);
		mIcon.setVisibility(View.GONE);
		addNew = (Button)findViewById(R.id.add_to_list);
		addNew.setVisibility(View.VISIBLE);
		if (paymentType == Utils.CREDIT) {
			mTitle.setText(R.string.incomes);
			addNew.setText(R.string.add_income);
		} else {
			mTitle.setText(R.string.expenses);
			addNew.setText(R.string.add_expense);
		}
		viewChange = (ImageView)findViewById(R.id.view);
		viewChange.setImageResource(R.drawable.list_icon);
		recurrent = (ImageView)findViewById(R.id.recurrent);
		recurrent.setImageResource(R.drawable.recursive_icon);

		addNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), AddPayment.class);
				// The type is forwarded as a string, the same form this screen reads it in.
				if (paymentType == Utils.CREDIT)
					i.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.CREDIT);
				else
					i.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT);
				startActivity(i);
			}
		});

		recurrent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context,RecurrentBillsList.class);
				startActivity(i);
			}
		});

		// The list-view icon closes this calendar and returns to the screen below it.
		viewChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		calendar = Calendar.getInstance(Locale.getDefault());
		// month is still -1 only on a fresh instance, so the calendar opens on today's date.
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
		// Both grids get the same column width further down, so the day-name headers line up with
		// the day cells.
		weekDaysView.setAdapter(new CalendarDaysAdapter(context, R.id.day));
		listView = (ListView) findViewById(R.id.event_list);

		// Calendar cell listeners
		calendarView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (v.getTag() == null) {
					return true;
				}
				// The tag has the form day-month-year with a zero-based month, because the parts
				// go straight into the fields Calendar.set uses; for example, parts 15, 11 and a
				// year select the 15th of December.
				String date = v.getTag().toString();
				if (date != "") {
					String dates[] = date.split("-");

					PaymentsCalendar.this.date = Integer
							.parseInt(dates[0]);
					month = Integer.parseInt(dates[1]);
					year = Integer.parseInt(dates[2]);

					// Hour 0 and minute 0 give the start of the pressed day, which AddPayment
					// receives as the prefilled payment date.
					DateSerializer serializer = new DateSerializer(year,
							month, PaymentsCalendar.this.date, 0, 0);

					// Create intent
					Intent intent = new Intent(getBaseContext(), AddPayment.class);
					if (paymentType == Utils.CREDIT)
						intent.putExtra(Utils.PAYMENT_TYPE_KEY, ""+Utils.CREDIT);
					else
						intent.putExtra(Utils.PAYMENT_TYPE_KEY, ""+Utils.DEBIT);
					intent.putExtra(Payment.PAYMENT_DATE, ""+serializer.getSerializedDate());
					// The activity is started from the activity context with
					// FLAG_ACTIVITY_NEW_TASK set.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					
					
					// Rebuilding makes the grid and list follow the pressed day even while
					// AddPayment opens on top.
					setGridCellAdapterToDate();
				}
				// A cell with no tag consumes the long press by returning true; a tagged cell
				// returns false, leaving the event unconsumed.
				return false;
			}
		});

		calendarView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Cells without a tag carry no date and are ignored.
				if (view.getTag() == null) {
					return;
				}
				String date = view.getTag().toString();
				if (date != "") {
					String dates[] = date.split("-");

					PaymentsCalendar.this.date = Integer
							.parseInt(dates[0]);
					month = Integer.parseInt(dates[1]);
					year = Integer.parseInt(dates[2]);

					// A tap only changes the selected day and refreshes; it does not open
					// AddPayment.
					setGridCellAdapterToDate();
				}
			}
		});

		// The screen width is split into seven equal columns; for example, a 1080 px wide screen
		// gives 154 px per column.
		int width = getWindowManager().getDefaultDisplay().getWidth()/7;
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
	
	/**
	 * Wraps at the year boundary: month 0 becomes 11 and the year drops by one.
	 */
	protected void previousMonth() {
		if (month == 0) {
			month = 11;
			year--;
		} else
			month--;
		setGridCellAdapterToDate();
	}
	
	/**
	 * Wraps forward: month 11 becomes 0 and the year rises by one.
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
	 * Refreshes the month labels, queries the selected day's payments, binds them to the list and
	 * shows their total, then reapplies the theme.
	 */
	void updateList() {
		// The neighbour labels wrap too: for month 0 the previous button shows month 11 and the
		// next button shows month 1.
		int prev = month - 1 < 0 ? 11 : month - 1;
		int following = month + 1 > 11 ? 0 : month + 1;
		// In Vietnamese the navigation buttons show arrows instead of short month names.
		if (isVietnamese) {
			previous.setText("<<");
			next.setText(">>");
		} else {
			previous.setText(Utils.getMonthShortName(prev, context));
			next.setText(Utils.getMonthShortName(following, context));
		}
		monthName.setText(Utils.getMonthAsString(month, context) + " "
				+ year);
		
		String []from = {Payment.CONTACT_NAME};
		int []to = {android.R.id.text1, android.R.id.text2};
		
		// The two serialized bounds span the whole selected day from 00:00 to 23:59, and both are
		// compared inclusively below.
		DateSerializer serializer = new DateSerializer(year, month, date, 0, 0);
		DateSerializer serializerTo = new DateSerializer(year, month, date, 23, 59);
		
		// The filter keeps rows that are not flagged deleted, whose type matches the screen or is
		// an account transfer, and whose date lies inside the day.
		String where =  "( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED + " )  AND  ( " + Payment.TYPE + " = "+paymentType +
				"  OR " +Payment.TYPE + " = "+Utils.ACCOUNT_TRANSFER+ " )  AND  " + Payment.PAYMENT_DATE + " >= "+serializer.getSerializedDate()+
				"  AND  " + Payment.PAYMENT_DATE + " <= "+serializerTo.getSerializedDate();
		
		// Hide transfers between accounts
		if (!Preferences.getIsShowAccountTransfer(context)) {
			where = "( is_deleted IS NULL  OR is_deleted != "+Utils.IS_DELETED + " )  AND  ( " + Payment.TYPE + " = "+paymentType +" )  AND  " + Payment.PAYMENT_DATE + " >= "+serializer.getSerializedDate()+
					"  AND  " + Payment.PAYMENT_DATE + " <= "+serializerTo.getSerializedDate();
		}
		
		// managedQuery ties the cursor's lifecycle to this activity; rows come back in orderBy
		// order.
		Cursor cursor = managedQuery(getIntent().getData(), PaymentsListFragment.PROJECTION, where, null, orderBy);
		noEvents = (TextView) findViewById(R.id.no_event);
		noEvents.setVisibility(View.GONE);
		TextView nullView = (TextView) findViewById(R.id.no_event);
		// The empty-state text is visible only when the day has no matching rows.
		if (cursor.getCount() == 0) {
			nullView.setVisibility(View.VISIBLE);
		} else {
			nullView.setVisibility(View.GONE);
		}

		SimpleCursorAdapterPaymentsList adapterList = new SimpleCursorAdapterPaymentsList(
				context, R.layout.budget_list_item, cursor, from, to);
		listView.setAdapter(adapterList);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				listView.showContextMenuForChild(view);
			}
		});
		// Registering the list sends both long presses and the single taps above to
		// onCreateContextMenu.
		registerForContextMenu(listView);

		LinearLayout layoutPayable = (LinearLayout) findViewById(R.id.payable_textviews);
		LinearLayout layoutReceivable = (LinearLayout) findViewById(R.id.receivable_textviews);
		pPaidView = (TextView) findViewById(R.id.paid_payable);
		pUnpaidView = (TextView) findViewById(R.id.unpaid_payable);
		// The receivable block is always hidden, so only one total shows on this screen.
		layoutReceivable.setVisibility(View.GONE);
		if (cursor.getCount() > 0) {
			double payable = 0;
			// Sums AMOUNT over every returned row, transfers included when they are shown; rows of
			// 10.5 and 20 give 30.5, which goes through the currency formatter.
			for (int i=0;i<cursor.getCount();i++ ) {
				cursor.moveToPosition(i);
				payable += cursor.getDouble(cursor.getColumnIndex(Payment.AMOUNT));
			}
			pUnpaidView.setText(Preferences.getFormattedCurrency(context, payable+"")+" ");
			layoutPayable.setVisibility(View.VISIBLE);
		} else {
			layoutPayable.setVisibility(View.GONE);
		}
		// updateUI runs after noEvents has been looked up, because it recolours that view.
		updateUI();
	}
	
	/**
	 * Reapplies the header layout and the user's theme colours to the calendar controls, buttons,
	 * total and list; it runs after every list refresh.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		RelativeLayout headerMainLayout = (RelativeLayout) findViewById(R.id.header);
		
		findViewById(R.id.header_line).setVisibility(View.GONE);
		ImageView header = (ImageView) findViewById(R.id.header_image_bg);
		ViewGroup.LayoutParams params = header.getLayoutParams();
		// Sets the header image to a fixed height derived from 80 through Utils.getDipsFromPixel.
		params.height = Utils.getDipsFromPixel(80, context);
		header.setLayoutParams(params);
		header.setImageResource(R.drawable.clip_source);

		// Apply user preferred theme
		AppTheme theme = Preferences.getAppTheme(this.getBaseContext());
		
		// A text colour of 0 is treated as no override, and the layout's colours are kept.
		if (theme.getTextColor() != 0)  {
			monthName.setTextColor(theme.getTextColor());
			noEvents.setTextColor(theme.getTextColor());
		}
		
		if (theme.isOtherButtonImage()) {
			previous.setBackgroundResource(theme.getOtherButtonImage());
			next.setBackgroundResource(theme.getOtherButtonImage());
		} else {
			previous.setBackgroundColor(theme.getOtherButtonColor());
			next.setBackgroundColor(theme.getOtherButtonColor());
		}
		previous.setTextColor(theme.getOtherButtonTexttColor());
		next.setTextColor(theme.getOtherButtonTexttColor());
		
		if (theme.isMainButtonImage()) {
			addNew.setBackgroundResource(theme.getMainButtonImage());
			viewChange.setBackgroundResource(theme.getMainButtonImage());
			recurrent.setBackgroundResource(theme.getMainButtonImage());
		} else {
			addNew.setBackgroundColor(theme.getMainButtonColor());
			viewChange.setBackgroundColor(theme.getMainButtonColor());
			recurrent.setBackgroundColor(theme.getMainButtonColor());
		}
		addNew.setTextColor(theme.getMainButtonTextColor());

		pUnpaidView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size));
		// The total's colour follows the screen type: the credit colour for incomes and the debit
		// colour for expenses.
		if (paymentType == Utils.CREDIT)
			pUnpaidView.setTextColor(theme.getCreditAmountColor());
		else
			pUnpaidView.setTextColor(theme.getDebitAmountColor());

		// The list divider defaults to the app background colour; in the dark theme it takes the
		// theme background so the gaps blend in.
		ColorDrawable color = new ColorDrawable(this.getResources().getColor(R.color.background_color));
		
		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(theme.getBackgroundColor());
			headerMainLayout.setBackgroundColor(theme.getBackgroundColor());
			toolbar.setBackgroundColor(theme.getHeaderLineColor());
			mTitle.setTextColor(theme.getTextColor());
			color = new ColorDrawable(theme.getBackgroundColor());
		}
		listView.setDivider(color);
		listView.setDividerHeight(Utils.getDipsFromPixel(12, this.getBaseContext()));
	}
	
	/**
	 * Rebuilds the calendar grid and the payments list for the selected date.
	 */
	private void setGridCellAdapterToDate() {
		// Setting day 1 first makes getActualMaximum report the target month's length; the day is
		// then clamped, so day 31 moving into a 30-day month becomes 30.
		calendar.set(year, month, 1);
		date = Math.min(date, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		adapter = new PaymentCalendarDateAdapter(context, R.id.day, month, year, date, paymentType);
		// The calendar is then moved to the clamped day, so the adapter and the later query agree
		// on the same date.
		calendar.set(year, month, date);
		adapter.notifyDataSetChanged();
		calendarView.setAdapter(adapter);
		monthName.setText(Utils.getMonthAsString(month, context)+" "+year);
		updateList();
		// In portrait the grid has no bottom margin; in landscape it gets a margin from 86 unless
		// the layout contains the tablet view.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			  RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)calendarView.getLayoutParams();
			  rlParams.bottomMargin = 0;
			  calendarView.setLayoutParams(rlParams);
		}   
		else {
			TextView nullView = (TextView) findViewById(R.id.tablet);
			if (nullView == null) {
				RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)calendarView.getLayoutParams();
				rlParams.bottomMargin = Utils.getDipsFromPixel(86, context);
				calendarView.setLayoutParams(rlParams);
			} else {
				  RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)calendarView.getLayoutParams();
				  rlParams.bottomMargin = 0;
				  calendarView.setLayoutParams(rlParams);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Moves back one month with the same year wrap as previousMonth; the <= test also catches
		// an out-of-range month.
		if (v == previous) {
			if (month <= 0) {
				month = 11;
				year--;
			} else {
				month--;
			}
			setGridCellAdapterToDate();
		}
		if (v == next) {
			// Moves forward one month, wrapping 11 to 0 and raising the year.
			if (month >= 11) {
				month = 0;
				year++;
			} else {
				month++;
			}
			setGridCellAdapterToDate();
		}
	}

    /*
     * Create context menu on long click 
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info;
		try {
			// Menu info that is not AdapterContextMenuInfo produces no menu.
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// Setup the menu header
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_context_menu, menu);
		// The header title is blank, so only the inflated actions show.
		menu.setHeaderTitle("");

		// Add alternative actions for the selected payment
		Intent intent = new Intent(null, Uri.withAppendedPath(getIntent().getData(), Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, PaymentsCalendar.class), null, intent, 0, null);
	}

    /*
     * Handle selections from the context menu
     */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		// The row URI is computed before the switch, so both the immediate delete and the dialog's
		// Yes button use it.
		final Uri noteUri = ContentUris.withAppendedId(getIntent().getData(), info.id);

		switch (item.getItemId()) {
			case R.id.context_delete:
				// When the delete prompt preference is off, the row is deleted at once with no
				// dialog.
				if (!Preferences.getIsShowDeletePrompt(context)) {
					deletePayment(noteUri);
					return true;
				}
				// The confirmation dialog is styled with the same theme rules as the main screen,
				// and only Yes performs the delete.
				final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
				dialog.setContentView(R.layout.dialog);
				dialog.setCancelable(true);

				TextView titleText = (TextView) dialog.findViewById(R.id.title);
				titleText.setText(R.string.LDeleteConfirm);
				TextView bodyText = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
				bodyText.setText(R.string.confirm_message);
				Button bYes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
				Button bNo = (Button) dialog.findViewById(R.id.bmessageDialogNo);

				AppTheme theme = Preferences.getAppTheme(this.getBaseContext());
				// Dark theme selected
				LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
				LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);

				if (Preferences.getIsDarkTheme(context)) {
					mainLayout.setBackgroundColor(theme.getBackgroundColor());
					titleLayout.setBackgroundColor(theme.getHeaderLineColor());
				}
				titleText.setTextColor(theme.getTitleColor());
				if (theme.isMainButtonImage())
					bYes.setBackgroundResource(theme.getMainButtonImage());
				else
					bYes.setBackgroundColor(theme.getMainButtonColor());
				bYes.setTextColor(theme.getMainButtonTextColor());

				if (theme.isOtherButtonImage())
					bNo.setBackgroundResource(theme.getOtherButtonImage());
				else
					bNo.setBackgroundColor(theme.getOtherButtonColor());
				bNo.setTextColor(theme.getOtherButtonTexttColor());
				bodyText.setTextColor(theme.getTextColor());
				bYes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						deletePayment(noteUri);
						dialog.dismiss();
					}
				});

				bNo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				dialog.show();

				return true;

			case R.id.context_edit:
				Intent i = new Intent(getBaseContext(), AddPayment.class);
				// AddPayment receives the row id as a string under the "_id" key, plus the
				// screen's type, to edit the row.
				i.putExtra("_id", "" + info.id);
				i.putExtra(Utils.PAYMENT_TYPE_KEY, "" + paymentType);
				startActivity(i);
				return true;
			default:
				// Other items, including the alternative actions, go to the default handling.
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Deletes through the content resolver, rebuilds the grid and list for the same day, then
	 * refreshes the home-screen widgets.
	 */
	void deletePayment(Uri noteUri) {
        getContentResolver().delete(noteUri, null, null);
		setGridCellAdapterToDate();
		updateWidget();
	}

	
	
	/** 
	 * Refresh the calendar when returning to the screen
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The grid and list are first built here, not in onCreate, so every return to this screen
		// also picks up payments added or edited meanwhile.
		setGridCellAdapterToDate();
	}
	
	/** 
	 * Update widget when data modified
	 */
	void updateWidget() {
		// Sends an update broadcast to every placed instance of the first widget provider.
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = 
			    AppWidgetManager.getInstance(getApplication())
			                    .getAppWidgetIds(new ComponentName(getApplication(), 
			                    		WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		
		// notifyAppWidgetViewDataChanged needs API level 11, so the accounts-balance widget is
		// refreshed only from that level upward.
		if (Build.VERSION.SDK_INT >= 11) {
			intent = new Intent(this, WidgetProviderAccountsBalance.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// Update list view
			AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
			ids = 
				 mgr
				                    .getAppWidgetIds(new ComponentName(getApplication(), 
				                    		WidgetProviderAccountsBalance.class));
			// Makes the widgets' collection view with id lists reload its data before the update
			// broadcast goes out.
			mgr.notifyAppWidgetViewDataChanged(ids, R.id.lists);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			sendBroadcast(intent);
		}
	}
	
}
