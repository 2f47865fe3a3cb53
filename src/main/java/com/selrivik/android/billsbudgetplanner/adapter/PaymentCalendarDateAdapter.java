/*
 * Supplies the cells of a month calendar grid that marks each day holding non-deleted payments of
 * one type as paid or unpaid. Account transfers can also be included, depending on a preference.
 * The constructor builds the grid strings and takes its first and last cells as the date bounds of
 * one payment query. It reduces the rows to one status per day and closes the cursor. getView
 * combines each cell string with that map and the calendar theme to style the day, the selected
 * day and the event indicator. Both the list and the map are filled only during construction.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.BillsList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.calthemes.CalendarTheme;
import com.selrivik.android.billsbudgetplanner.calthemes.Theme;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class PaymentCalendarDateAdapter extends BaseAdapter {
	private static final String tag = "GridCellAdapter";
	private final Context mContext;

	/**
	 * Indexed by zero-based month. February is stored as 28 and extended for leap years in
	 * buildCalendar.
	 */
	private final int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };// Days in Each Month

	private DateSerializer today;
	private int daysInMonth;
	private int currentDayOfMonth;
	private int currentWeekDay;

	/**
	 * The type code is 1 for padding days from the previous month, 2 for the shown month and 4 for
	 * padding days from the next month. The month is zero-based.
	 */
	private final List<String> list; // Grid cells as "day-type-month-year"
	/**
	 * Key is a payment's serialized date at 00:00 and the value is the status shown for that day;
	 * constructor and getView must build this key the same way.
	 */
	private final HashMap<Long, Integer> eventsList;
	private static final int DAY_OFFSET = 1; // number of day offsets i.e starts
												// from Sunday
	private int selectedDate;
	/**
	 * The payment type matched by the query. Other types are excluded, except account transfers
	 * when that preference is on.
	 */
	int paymentType;

	Theme calendarTheme;

	Cursor eventCursor;
	
	AppTheme appTheme;

	/**
	 * selectedDate is compared only with day numbers of shown-month cells; selMonth is zero-based
	 * like Calendar months.
	 */
	public PaymentCalendarDateAdapter(Context context, int textViewResourceId,
			int selMonth, int selYear, int selectedDate, int paymentType) {
		super();
		mContext = context;
		list = new ArrayList<String>();
		eventsList = new HashMap<>();
		// Load Current instance of Calendar
		final Calendar calendarMonth = (Calendar) Calendar.getInstance();

		// Initialisation
		setCurrentDayOfMonth(calendarMonth.get(Calendar.DAY_OF_MONTH));
		setCurrentWeekDay(calendarMonth.get(Calendar.DAY_OF_WEEK));
		this.selectedDate = selectedDate;
		this.paymentType = paymentType;
		today = new DateSerializer();
		buildCalendar(selMonth, selYear);

		this.calendarTheme = new CalendarTheme();

		// create start date long value for query
		String fstBill[] = this.list.get(0).split("-");
		// Element 1 is the cell type, so only elements 0, 2 and 3 feed the date.
		int currentFstDay = Integer.parseInt(fstBill[0]);
		int currentFstMonth = Integer.parseInt(fstBill[2]);
		int currentFstYear = Integer.parseInt(fstBill[3]);
		// When the month does not open on Sunday, the range starts on a previous-month day; for
		// March 2024 that is 25 February.
		DateSerializer startDate = new DateSerializer(currentFstYear,
				currentFstMonth, currentFstDay, 0, 0);

		// create end date long value for query
		String lstBill[] = this.list.get(this.list.size() - 1).split("-");
		int currentLstDay = Integer.parseInt(lstBill[0]);
		int currentLstMonth = Integer.parseInt(lstBill[2]);
		int currentLstYear = Integer.parseInt(lstBill[3]);
		DateSerializer endDate = new DateSerializer(currentLstYear,
				currentLstMonth, currentLstDay, 23, 59);
		
		// Selects payments of paymentType plus account transfers, excluding deleted rows. Both
		// bounds are inclusive, from 00:00 of the first cell to 23:59 of the last.
		String where = "( " + "is_deleted"
				+ " IS NULL " + " OR " + "is_deleted"
				+ " != " +  Utils.IS_DELETED + " ) " + " AND " + " ( " + Payment.TYPE + " = "
				+ paymentType + " " + " OR " + Payment.TYPE + " = " + Utils.ACCOUNT_TRANSFER + " ) " + " AND " + " " + Payment.PAYMENT_DATE
				+ " >= " + startDate.getSerializedDate() + " " + " AND " + " "
				+ Payment.PAYMENT_DATE + " <= "
				+ endDate.getSerializedDate();

		// With account transfers hidden, the selection is rebuilt with the type test alone,
		// keeping the same deleted-row and date bounds.
		if (!Preferences.getIsShowAccountTransfer(mContext)) {
			where = "( " + "is_deleted"
					+ " IS NULL " + " OR " + "is_deleted"
					+ " != " + Utils.IS_DELETED + " ) " + " AND " + " ( " + Payment.TYPE + " = "
					+ paymentType + " ) " + " AND " + " " + Payment.PAYMENT_DATE + " >= "
					+ startDate.getSerializedDate() + " " + " AND " + " "
					+ Payment.PAYMENT_DATE + " <= "
					+ endDate.getSerializedDate();
		}

		// BillsList.PROJECTION is queried against the payment table, so it must contain the
		// Payment.PAYMENT_DATE and Payment.STATUS columns read below.
		this.eventCursor = context.getContentResolver().query(
				Payment.CONTENT_URI, BillsList.PROJECTION, where, null, Payment.DEFAULT_SORT_ORDER);

		// With no cursor the map stays empty and no cell gets an indicator.
		if (eventCursor != null) {
			while (eventCursor.moveToNext()) {
				long paymentDate = eventCursor
						.getLong(eventCursor
								.getColumnIndex(Payment.PAYMENT_DATE));
				// Zeroing hours and minutes groups all payments of a day under the key getView
				// rebuilds for that cell.
				DateSerializer serializer = new DateSerializer(paymentDate);
				serializer.setHours(0);
				serializer.setMinutes(0);
				long key = serializer.getSerializedDate();
				int status = eventCursor
						.getInt(eventCursor
								.getColumnIndex(Payment.STATUS));

				// A paid status (1) is replaced by any other status for the
				// day
				if (eventsList.containsKey(key)) {
					// A non-1 status, once stored, is never overwritten, so a day shows paid only
					// when all its payments are: 1 then 0 gives 0, and 0 then 1 keeps 0.
					if (eventsList.get(key) == 1) {
						eventsList.put(key, status);
					}
				} else {
					eventsList.put(key, status);
				}
			}
		}

		// An exception from close is swallowed so the adapter is still fully built.
		try {
			if (eventCursor != null)
				eventCursor.close();
		} catch (Exception ex) {
		}
		this.appTheme = Preferences.getAppTheme(context);
	}

	/**
	 * Valid only for 0 to 11; any other index throws ArrayIndexOutOfBoundsException.
	 */
	private int getNumberOfDaysOfMonth(int i) {
		return daysOfMonth[i];
	}

	public String getItem(int position) {
		return list.get(position);
	}

	/**
	 * @return The number of cells in the grid.
	 */
	public int getCount() {
		return list.size();
	}

	/**
	 * Builds the grid cells for the given month
	 * 
	 * @param mm
	 * @param yy
	 */
	private void buildCalendar(int mm, int yy) {

		// Produces whole Sunday-first weeks: previous-month padding, then every day of mm, then
		// next-month padding.
		int trailingSpaces;
		int daysInPrevMonth;
		int prevMonth;
		int prevYear;
		int nextMonth;
		int nextYear;

		// Allocate Month Days
		daysInMonth = getNumberOfDaysOfMonth(mm);

		// Set to the 1st so that DAY_OF_WEEK yields the opening weekday of the zero-based month
		// mm.
		GregorianCalendar cal = new GregorianCalendar(yy, mm, 1);

		// December
		if (mm == 11) {
			// Only December moves the following month into the next year.
			prevMonth = mm - 1;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			nextMonth = 0;
			prevYear = yy;
			nextYear = yy + 1;
		}

		// January
		else if (mm == 0) {
			// January takes its padding from December of yy - 1.
			prevMonth = 11;
			prevYear = yy - 1;
			nextYear = yy;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			nextMonth = 1;
		}

		// other months
		else {
			prevMonth = mm - 1;
			nextYear = yy;
			prevYear = yy;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			nextMonth = mm + 1;

		}

		// Compute how much to leave before before the first day of the month.
		// DAY_OF_WEEK - 1 is 0 for Sunday.
		trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - 1;

		// In a leap year, February gains day 29, both as the shown month and as the padding
		// source.
		if (cal.isLeapYear(cal.get(Calendar.YEAR)) && mm == 1) {
			++daysInMonth;
		}
		if (cal.isLeapYear(prevYear) && prevMonth == 1) {
			++daysInPrevMonth;
		}

		// Previous Month days
		for (int i = 0; i < trailingSpaces; i++) {
			// Padding is the last trailingSpaces days of the previous month: 29 days with 5 spaces
			// yields 25 to 29.
			list.add(String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET)
					+ i) + "-" + "1" + "-" + prevMonth + "-" + prevYear);
		}

		// Current Month Days
		for (int i = 1; i <= daysInMonth; i++) {
			list.add(String.valueOf(i) + "-" + "2" + "-" + mm + "-" + yy);
		}

		// Next Month days, until the last week is full
		for (int i = 0; i < (list.size() % 7); i++) {
			// The bound list.size() % 7 rises by one with each added cell, so the loop runs until
			// the size is a multiple of seven: 36 becomes 42, 35 stays.
			list.add(String.valueOf(i + 1) + "-" + "4"
					+ "-" + nextMonth + "-" + nextYear);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Becomes 1 on the selected cell so that fill mode leaves its background unpainted.
		int selectedFalg = 0;
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.date_gridcell, parent, false);
		}

		TextView gridcell = (TextView) row.findViewById(R.id.day);
		ImageView eventIndicatorCell = (ImageView) row
				.findViewById(R.id.event_indicator);
		// Recycled rows can hold a previous background or a hidden indicator, so both are cleared
		// before styling.
		row.setBackgroundResource(0);
		eventIndicatorCell.setBackgroundResource(0);
		eventIndicatorCell.setVisibility(View.VISIBLE);
		final String[] day_color = list.get(position).split("-");

		int currentDay = Integer.parseInt(day_color[0]);
		int currentMonth = Integer.parseInt(day_color[2]);
		int currentYear = Integer.parseInt(day_color[3]);

		gridcell.bringToFront();
		gridcell.setText(currentDay + "");

		// The base colour is today's colour or the app text colour. The selected day then switches
		// to the active colour, and padding cells to the disabled colour, even when one of them is
		// today.
		if(today.getYear() == currentYear && today.getMonth() == currentMonth &&
				today.getDay() == currentDay) {
			gridcell.setTextColor(calendarTheme.getTodayDateFontColor());
		}else {
			gridcell.setTextColor(appTheme.getTextColor());
		}

		if(calendarTheme.getDateFontStyle(mContext) != null) {
			gridcell.setTypeface(calendarTheme.getDateFontStyle(mContext));
		} else {
			gridcell.setTypeface(null, Typeface.NORMAL);
		}

		if (day_color[1].equals("2")) {
			row.setTag(currentDay + "-" + currentMonth + "-" + currentYear);

			// Padding cells are excluded, so a day number shared with the selected date is not
			// highlighted there.
			if (currentDay == selectedDate) {
				// mark the selected day
				gridcell.setTextColor(calendarTheme.getActiveDateFontColor());
				gridcell.setTypeface(null, Typeface.BOLD);
				// hide the event indicator
				if (calendarTheme.isFillEventIndicator()) {
					eventIndicatorCell.setVisibility(View.GONE);
				}
				selectedFalg = 1;
			}
		}

		// Every cell is tagged "day-month-year" without the type, with the month still zero-based.
		if(day_color[1].equals("1") || day_color[1].equals("4")){
			gridcell.setTextColor(calendarTheme.getDisabledDateFontColor());
			row.setTag(currentDay + "-" + currentMonth + "-" + currentYear);
		}else {
			row.setTag(currentDay + "-" + currentMonth + "-" + currentYear);
		}

		// Rebuilt as a midnight key so that it matches the constructor's map entries, padding days
		// included.
		DateSerializer serializer = new DateSerializer(currentYear,
				currentMonth, currentDay, 0, 0);
		if(eventsList.containsKey(serializer.getSerializedDate())) {
			int indicatorColor;
			if (eventsList.get(serializer.getSerializedDate()) == 1) {
				indicatorColor = calendarTheme.getPaidEventIndicator();
			} else {
				indicatorColor = calendarTheme.getUnPaidEventIndicator();
			}

			// In fill mode the whole cell background is coloured, except for the selected cell;
			// otherwise only the indicator image is coloured.
			if(calendarTheme.isFillEventIndicator()) {
				if (selectedFalg != 1) {
					row.setBackgroundResource(indicatorColor);
				}
			}else {
				eventIndicatorCell.setBackgroundResource(indicatorColor);
			}
		}
		return row;

	}

	private void setCurrentDayOfMonth(int currentDayOfMonth) {
		this.currentDayOfMonth = currentDayOfMonth;
	}

	public void setCurrentWeekDay(int currentWeekDay) {
		this.currentWeekDay = currentWeekDay;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
