/*
 * Wraps a Calendar in the default time zone and locale, built from the current time, epoch
 * milliseconds, picker widgets or explicit fields. It exposes the value either as epoch
 * milliseconds for storage or as "yyyy-MM-dd HH:mm:ss" text. Every constructor except the
 * millisecond one clears seconds and milliseconds, so stored values fall on whole minutes.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSerializer {
	private Calendar mDate;

	public DateSerializer() {
		mDate = Calendar.getInstance();
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Keeps the given instant exactly, including any seconds and milliseconds.
	 */
	public DateSerializer(long datelong) {
		mDate = Calendar.getInstance();
		mDate.setTimeInMillis(datelong);
	}

	/**
	 * Date only: the time is forced to midnight, so the stored value is the start of the picked
	 * day.
	 */
	public DateSerializer(DatePicker datePicker) {
		mDate = Calendar.getInstance();
		mDate.set(Calendar.YEAR, datePicker.getYear());
		mDate.set(Calendar.MONTH, datePicker.getMonth());
		mDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		mDate.set(Calendar.HOUR_OF_DAY, 0);
		mDate.set(Calendar.MINUTE, 0);
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	public DateSerializer(DatePicker datePicker, TimePicker timePicker) {
		mDate = Calendar.getInstance();
		mDate.set(Calendar.YEAR, datePicker.getYear());
		mDate.set(Calendar.MONTH, datePicker.getMonth());
		mDate.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		// getCurrentHour gives a 24-hour value as an Integer, which is unboxed into the field.
		mDate.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		mDate.set(Calendar.MINUTE, timePicker.getCurrentMinute());

		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The month is zero-based, as in Calendar (0 is January). A lenient Calendar rolls
	 * out-of-range values into the next field, so day 32 of month 0 becomes day 1 of month 1.
	 */
	public DateSerializer(int year, int month, int day, int hour, int minute) {
		mDate = Calendar.getInstance();
		mDate.set(Calendar.YEAR, year);
		mDate.set(Calendar.MONTH, month);
		mDate.set(Calendar.DAY_OF_MONTH, day);
		mDate.set(Calendar.HOUR_OF_DAY, hour);
		mDate.set(Calendar.MINUTE, minute);

		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	public long getSerializedDate() {
		return mDate.getTimeInMillis();
	}

	/**
	 * Pads month, day, hour, minute and second to two digits; for example, month index 2 gives
	 * "03" and hour 7 gives "07". The year is not padded, and the month is shifted from zero-based
	 * to one-based.
	 */
	public String getStringDate() {
		String month = "" + (getMonth() + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String day = "" + getDay();
		if (day.length() == 1) {
			day = "0" + day;
		}
		String hour = "" + getHours();
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		String minute = "" + getMinutes();
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		String second = "" + getSeconds();
		if (second.length() == 1) {
			second = "0" + second;
		}
		return getYear() + "-" + month + "-" + day + " " + hour + ":" + minute
				+ ":" + second;
	}

	public int getYear() {
		return mDate.get(Calendar.YEAR);
	}

	public void setYear(int year) {
		mDate.set(Calendar.YEAR, year);
	}

	/**
	 * Zero-based, as Calendar.MONTH returns it.
	 */
	public int getMonth() {
		return mDate.get(Calendar.MONTH);
	}

	public void setMonth(int month) {
		mDate.set(Calendar.MONTH, month);
	}

	public int getDay() {
		return mDate.get(Calendar.DAY_OF_MONTH);
	}

	public void setDay(int day) {
		mDate.set(Calendar.DAY_OF_MONTH, day);
	}

	public int getHours() {
		return mDate.get(Calendar.HOUR_OF_DAY);
	}

	public void setHours(int hours) {
		mDate.set(Calendar.HOUR_OF_DAY, hours);
	}

	public int getMinutes() {
		return mDate.get(Calendar.MINUTE);
	}

	public void setMinutes(int minutes) {
		mDate.set(Calendar.MINUTE, minutes);
	}

	public int getSeconds() {
		return mDate.get(Calendar.SECOND);
	}
}
