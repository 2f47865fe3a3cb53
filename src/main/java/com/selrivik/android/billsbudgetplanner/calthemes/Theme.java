package com.selrivik.android.billsbudgetplanner.calthemes;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Interface describing the styling of the Calendar
 * 
 */
public interface Theme {

	/**
	 * method to get the background color/drawable for date grid
	 * 
	 * @return : Either the value of a Drawable aid representing the Drawable
	 *         resource for the date grid background or 0 (zero) for no
	 *         background.
	 */
	public int getDateGridBackground();

	/**
	 * method to get the background color for date grid
	 * 
	 * @return : The value of a color for the date grid background or 0 (zero)
	 *         for no color.
	 */
	public int getDateGridBackgroundColor();

	/**
	 * method to get the font size of the date in grid
	 * 
	 * @return : the font size or 0(zero).
	 */
	public int getGridFontSize();

	/**
	 * method to get the style of font
	 * 
	 * @return : the font typeface.
	 */
	public Typeface getDateFontStyle(Context context);

	/**
	 * method to get the color of date which holds some events in grid
	 * 
	 * @return : the color or 0(zero)
	 */
	public int getDateFontColor();

	/**
	 * method to get the color of current date in grid
	 * 
	 * @return : the color or 0(zero)
	 */
	public int getTodayDateFontColor();

	/**
	 * method to get the color of date which doesn't hold any event in grid
	 * 
	 * @return : the color or 0(zero)
	 */
	public int getDisabledDateFontColor();

	/**
	 * method to get the color of active/selected date in grid
	 * 
	 * @return : the color or 0(zero)
	 */
	public int getActiveDateFontColor();

	/**
	 * background image for the calendar header
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getHeaderBackground();

	/**
	 * font size for the text in calendar header
	 * 
	 * @return font size or 0 if default
	 */
	public int getHeaderFontSize();

	/**
	 * method to get the color of header
	 * 
	 * @return : the color
	 */
	public int getHeaderColor();

	/**
	 * method to get the style of month in header
	 * 
	 * @return : the month font typeface.
	 */
	public Typeface getMonthNameFontStyle(Context context);

	/**
	 * resource id for image visible in previous month cell in the calendar
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getPreviousMonthIcon();

	/**
	 * resource id for image visible in next month cell in the calendar
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getNextMonthIcon();

	/**
	 * resource id for the day header of the calendar
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getDayHeader();

	/**
	 * method to get the color of days at top of grid
	 * 
	 * @return : the color
	 */
	public int getDayColor();

	/**
	 * method to get the style of days at top of grid
	 * 
	 * @return : the typeface.
	 */
	public Typeface getDayFontStyle(Context context);

	/**
	 * resource id for the event indicator in the calendar
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getEventIndicator();

	/**
	 * resource id for the paid event indicator in the calendar
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getPaidEventIndicator();

	/**
	 * resource id for the unpaid event indicator in the calendar
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getUnPaidEventIndicator();

	/**
	 * boolean for whether the date grid has background
	 * 
	 * @return value as boolean
	 */
	public boolean hasDateGridBackground();

	/**
	 * boolean for whether the date grid has background color
	 * 
	 * @return value as boolean
	 */
	public boolean hasDateGridBackgroundColor();

	/**
	 * method to get the background color/drawable for date grid
	 * 
	 * @return : Either the value of a Drawable aid representing the Drawable
	 *         resource for the date grid background or 0 (zero) for no
	 *         background.
	 */
	public int getActiveDateGridCellBackground();

	/**
	 * method to get the background color/drawable for date grid
	 * 
	 * @return : Either the value of a Drawable aid representing the Drawable
	 *         resource for the date grid background or 0 (zero) for no
	 *         background.
	 */
	public int getDateGridCellBackground();

	/**
	 * boolean for whether the event indicator is filled
	 * 
	 * @return value as boolean
	 */
	public boolean isFillEventIndicator();

	/**
	 * resource id for background of calendar summary
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getSummaryBackground();

	/**
	 * color of text in calendar summary
	 * 
	 * @return color as int
	 */
	public int getSummaryTextColor();

	/**
	 * boolean for whether the calendar hook is visible in summary view
	 * 
	 * @return value as boolean
	 */
	public boolean hasHook();

	/**
	 * resource id for calendar hook visible in summary view
	 * 
	 * @return resource id of drawable or 0 if not present
	 */
	public int getHookImage();

}
