/*
 * Supplies a fixed calendar styling through the Theme contract: colors are parsed from hex strings
 * on each call, drawables are resource ids, and every typeface is plain sans-serif whatever
 * Context is passed in. The slots for font sizes, header and month icons, day header, summary
 * background and hook image return 0, which the Theme contract reads as no value or the default.
 */
package com.selrivik.android.billsbudgetplanner.calthemes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.selrivik.android.billsbudgetplanner.R;

/**
 * The theme specific to Calendar
 * 
 */
public class CalendarTheme implements Theme {

	/**
	 * Returns 0, which agrees with hasDateGridBackground() returning false; the grid is tinted
	 * through getDateGridBackgroundColor() instead, which hasDateGridBackgroundColor() reports as
	 * present.
	 */
	public int getDateGridBackground() {
		return 0;
	}

	public int getDateGridBackgroundColor() {
		return Color.parseColor("#faf7f4");
	}

	public int getGridFontSize() {
		return 0;
	}

	public int getDateFontColor() {
		return Color.parseColor("#6d6d6d");
	}

	public int getActiveDateFontColor() {
		return Color.parseColor("#0cc996");
	}

	public int getTodayDateFontColor() {
		return Color.parseColor("#f23e26");
	}

	public int getDisabledDateFontColor() {
		return Color.parseColor("#c4c1c1");
	}

	public Typeface getDateFontStyle(Context context) {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	public int getHeaderBackground() {
		return 0;
	}

	public int getHeaderFontSize() {
		return 0;
	}

	public int getHeaderColor() {
		return Color.parseColor("#2B2B2B");
	}

	public Typeface getMonthNameFontStyle(Context context) {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	public int getPreviousMonthIcon() {
		return 0;
	}

	public int getNextMonthIcon() {
		return 0;
	}

	public int getDayHeader() {
		return 0;
	}

	public int getDayColor() {
		return Color.parseColor("#54565D");
	}

	public Typeface getDayFontStyle(Context context) {
		return Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	/**
	 * The generic and the unpaid indicators use the same drawable, so only paid events get a
	 * different mark.
	 */
	public int getEventIndicator() {
		return R.drawable.red_mark;
	}

	public int getPaidEventIndicator() {
		return R.drawable.green_mark;
	}

	public int getUnPaidEventIndicator() {
		return R.drawable.red_mark;
	}

	public boolean hasDateGridBackground() {
		return false;
	}

	public boolean hasDateGridBackgroundColor() {
		return true;
	}

	/**
	 * Active and ordinary cells share one selector drawable.
	 */
	public int getActiveDateGridCellBackground() {
		return R.drawable.list_selector;
	}

	public int getDateGridCellBackground() {
		return R.drawable.list_selector;
	}

	public boolean isFillEventIndicator() {
		return false;
	}

	public int getSummaryBackground() {
		return 0;
	}

	public int getSummaryTextColor() {
		return Color.parseColor("#FFFFFF");
	}

	public boolean hasHook() {
		return false;
	}

	public int getHookImage() {
		return 0;
	}

}
