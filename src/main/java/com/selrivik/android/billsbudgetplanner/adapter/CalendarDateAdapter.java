/*
 * Supplies the cells of a month calendar grid in which each day that has a non-deleted bill is
 * marked paid or unpaid. The constructor first lays out the grid strings with buildCalendar. It
 * then uses the first and last cells to bound one content-provider query on bills, folds the rows
 * into a per-day status map and closes the cursor. getView later reads one cell string and that
 * map to set the day number, its colour, the selected-day highlight and the event indicator. The
 * grid and the map are filled only during construction.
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
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CalendarDateAdapter extends BaseAdapter {
	private static final String tag = "GridCellAdapter";
	private final Context mContext;

	/**
	 * Month lengths indexed by zero-based month, with January at 0. February holds 28, and
	 * buildCalendar adds the leap day itself.
	 */
	private final int[] daysOfMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };// Days in Each Month

	private DateSerializer today;
	private int daysInMonth;
	private int currentDayOfMonth;
	private int currentWeekDay;

	/**
	 * Type is 1 for previous-month days that pad the first week, 2 for days of the shown month and
	 * 4 for next-month days that pad the last week. The month is the zero-based index used by
	 * buildCalendar.
	 */
	private final List<String> list; // Grid cells as "day-type-month-year"
	/**
	 * Maps a day's serialized date, with hours and minutes at zero, to one bill status for that
	 * day; getView builds the same key for each cell to look it up.
	 */
	private final HashMap<Long, Integer> eventsList;
	private static final int DAY_OFFSET = 1; // number of day offsets i.e starts
												// from Sunday
	private int selectedDate;

	Theme calendarTheme;

	Cursor eventCursor;
	AppTheme appTheme;

	/**
	 * selectedDate is a day of the month and selMonth is zero-based.
	 */
	public CalendarDateAdapter(Context context, int textViewResourceId, 
			int selMonth, int selYear, int selectedDate) {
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
		today = new DateSerializer();
		buildCalendar(selMonth, selYear);

		this.calendarTheme = new CalendarTheme();

		// create start date long value for query
		String fstBill[] = this.list.get(0).split("-");
		// Index 1 of the split string is the cell type, so day, month and year come from indexes
		// 0, 2 and 3.
		int currentFstDay = Integer.parseInt(fstBill[0]);
		int currentFstMonth = Integer.parseInt(fstBill[2]);
		int currentFstYear = Integer.parseInt(fstBill[3]);
		// The first cell can be a padding day, so the query range covers it too; for March 2024
		// the grid, and the range, begin on 25 February.
		DateSerializer startDate = new DateSerializer(currentFstYear,
				currentFstMonth, currentFstDay, 0, 0);

		// create end date long value for query
		String lstBill[] = this.list.get(this.list.size() - 1).split("-");
		int currentLstDay = Integer.parseInt(lstBill[0]);
		int currentLstMonth = Integer.parseInt(lstBill[2]);
		int currentLstYear = Integer.parseInt(lstBill[3]);
		DateSerializer endDate = new DateSerializer(currentLstYear,
				currentLstMonth, currentLstDay, 23, 59);
		// Deleted rows are left out. The bounds are the first grid date at 00:00 and the last at
		// 23:59, and both are inclusive.
		String where = " ( " + "is_deleted" + " IS NULL "
				+ " OR " + "is_deleted" + " != " + Utils.IS_DELETED
				+ " ) " + " AND " + Bill.PAYMENT_DATE + " >= "
				+ startDate.getSerializedDate() + " AND "
				+ Bill.PAYMENT_DATE + " <= "
				+ endDate.getSerializedDate();
		this.eventCursor = context.getContentResolver().query(
				Bill.CONTENT_URI, BillsList.PROJECTION, 
				where, null, Bill.DEFAULT_SORT_ORDER);

		if (eventCursor != null) {
			while (eventCursor.moveToNext()) {
				long paymentDate = eventCursor
						.getLong(eventCursor
								.getColumnIndex(Bill.PAYMENT_DATE));
				// Clearing the time makes every bill on one day produce the same key as the
				// midnight DateSerializer built in getView.
				DateSerializer serializer = new DateSerializer(paymentDate);
				serializer.setHours(0);
				serializer.setMinutes(0);
				long key = serializer.getSerializedDate();
				int status = eventCursor
						.getInt(eventCursor
								.getColumnIndex(Bill.STATUS));

				// A paid status (1) is replaced by any other status for the
				// day
				if (eventsList.containsKey(key)) {
					// Once a status other than 1 is stored it is kept, so a day shows paid only
					// when all its bills are paid: statuses 1 then 0 give 0, and 0 then 1 keep 0.
					if (eventsList.get(key) == 1) {
						eventsList.put(key, status);
					}
				} else {
					eventsList.put(key, status);
				}
			}
		}

		try {
			if (eventCursor != null)
				eventCursor.close();
		} catch (Exception ex) {
		}
		this.appTheme = Preferences.getAppTheme(context);

	}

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
		// Cells are appended in this order: padding days of the previous month, every day of mm,
		// then next-month days. The grid therefore holds whole weeks starting on Sunday.
		int trailingSpaces;
		int daysInPrevMonth;
		int prevMonth;
		int prevYear;
		int nextMonth;
		int nextYear;

		// Allocate Month Days
		daysInMonth = getNumberOfDaysOfMonth(mm);

		// Built on the 1st so that DAY_OF_WEEK gives the weekday the month opens on; the month
		// argument is zero-based, as in Calendar.
		GregorianCalendar cal = new GregorianCalendar(yy, mm, 1);

		// December
		if (mm == 11) {
			prevMonth = mm - 1;
			daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth);
			nextMonth = 0;
			prevYear = yy;
			nextYear = yy + 1;
		}

		// January
		else if (mm == 0) {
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

		// A leap-year February gets its 29th day, whether it is the shown month or the previous
		// one.
		if (cal.isLeapYear(cal.get(Calendar.YEAR)) && mm == 1) {
			++daysInMonth;
		}
		if (cal.isLeapYear(prevYear) && prevMonth == 1) {
			++daysInPrevMonth;
		}

		// Previous Month days
		for (int i = 0; i < trailingSpaces; i++) {
			// Padding counts back from the previous month's end: with 29 days and 5 spaces, the
			// days are 25 to 29.
			list.add(String.valueOf((daysInPrevMonth - trailingSpaces + DAY_OFFSET)
					+ i) + "-" + "1" + "-" + prevMonth + "-" + prevYear);
		}

		// Current Month Days
		for (int i = 1; i <= daysInMonth; i++) {
			list.add(String.valueOf(i) + "-" + "2" + "-" + mm + "-" + yy);
		}

		// Next Month days, until the last week is full
		for (int i = 0; i < (list.size() % 7); i++) {
			// list.size() % 7 is re-read on each pass and grows by one per added cell, so
			// appending stops at a multiple of seven: 36 cells grow to 42, while 35 get none.
			list.add(String.valueOf(i + 1) + "-" + "4"
					+ "-" + nextMonth + "-" + nextYear);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Set to 1 for the selected cell so that a filled indicator does not paint over its
		// highlight.
		int selectedFalg = 0;
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.date_gridcell, parent, false);
		}

		TextView gridcell = (TextView) row.findViewById(R.id.day);
		ImageView eventIndicatorCell = (ImageView) row
				.findViewById(R.id.event_indicator);
		// A recycled row may still carry the last cell's background or a hidden indicator, so both
		// are reset first.
		row.setBackgroundResource(0);
		eventIndicatorCell.setBackgroundResource(0);
		eventIndicatorCell.setVisibility(View.VISIBLE);
		final String[] day_color = list.get(position).split("-");

		int currentDay = Integer.parseInt(day_color[0]);
		int currentMonth = Integer.parseInt(day_color[2]);
		int currentYear = Integer.parseInt(day_color[3]);

		gridcell.bringToFront();
		gridcell.setText(currentDay + "");

		// The today or app text colour is set first. The selected day then takes the active
		// colour, and padding cells take the disabled colour, even when today falls on one of
		// them.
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

			// Only shown-month cells are compared, so a padding day with the same number is never
			// highlighted.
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

		if(day_color[1].equals("1") || day_color[1].equals("4")){
			gridcell.setTextColor(calendarTheme.getDisabledDateFontColor());
			row.setTag(currentDay + "-" + currentMonth + "-" + currentYear);
		}else {
			row.setTag(currentDay + "-" + currentMonth + "-" + currentYear);
		}

		DateSerializer serializer = new DateSerializer(currentYear,
				currentMonth, currentDay, 0, 0);
		if(eventsList.containsKey(serializer.getSerializedDate())) {
			int indicatorColor;
			if (eventsList.get(serializer.getSerializedDate()) == 1) {
				indicatorColor = calendarTheme.getPaidEventIndicator();
			} else {
				indicatorColor = calendarTheme.getUnPaidEventIndicator();
			}

			// Fill mode colours the whole cell and skips the selected one; otherwise only the
			// small indicator image is coloured.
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
