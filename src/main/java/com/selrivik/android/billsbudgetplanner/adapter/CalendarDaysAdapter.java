/*
 * Supplies the seven weekday labels that head the calendar grid. The constructor reads the
 * localized names from resources and reorders them once. getView then draws each label in the app
 * text colour and, when the calendar theme provides one, in its day font.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.calthemes.CalendarTheme;
import com.selrivik.android.billsbudgetplanner.calthemes.Theme;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class CalendarDaysAdapter extends BaseAdapter {
	private static final String tag = "GridCellAdapter";
	private final Context mContext;

	private static final int DAY_OFFSET = 1;
	private String[] weekdays = new String[] { "Sun", "Mon", "Tue", "Wed",
			"Thu", "Fri", "Sat" };

	Theme calendarTheme;
	
	AppTheme appTheme;
	
	public CalendarDaysAdapter(Context context, int textViewResourceId) {
		super();
		mContext = context;
		
		this.calendarTheme = new CalendarTheme();
		this.appTheme = Preferences.getAppTheme(context);
		
		// Rotate the last entry of the resource array to the front
		Resources res = mContext.getResources();
		String[] dayArray = res.getStringArray(R.array.week_days);
		weekdays = new String[dayArray.length];
		// The last resource entry moves to the front and the rest shift right by one, so [A, B, C,
		// D, E, F, G] becomes [G, A, B, C, D, E, F]; this array replaces the initial labels.
		System.arraycopy(dayArray, 0, weekdays, 1, dayArray.length - 1);
		weekdays[0] = dayArray[dayArray.length - 1];
		
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		return weekdays[position];
	}

	/**
	 * @return The number of week days.
	 */
	public int getCount() {
		return weekdays.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.day_gridcell, parent, false);
		}
		
		TextView gridcell = (TextView) row.findViewById(R.id.day);
		gridcell.setText(getItem(position).toString());
		// The size is in scaled pixels, the unit setTextSize(float) uses.
		gridcell.setTextSize(15);
		gridcell.setTextColor(appTheme.getTextColor());
		// Without a theme day font, the cell keeps whatever typeface the layout or recycled view
		// already has.
		if(calendarTheme.getDayFontStyle(mContext) != null) {
			gridcell.setTypeface(calendarTheme.getDayFontStyle(mContext));
		}
		
		return row;

	}
}
