/*
 * Fills one bill row: the contact name, the amount colored by whether the bill's type is credit or
 * debit, a date badge, and a line with paid or unpaid status followed by the category name. The
 * category is looked up per row with a separate content-resolver query that leaves out deleted
 * categories, and its color becomes the badge background. The day, month and year for the badge
 * come from splitting the stored payment date with DateSerializer. As in the sibling adapters,
 * getView moves the cursor field directly, so changeCursor and swapCursor keep it in step with the
 * superclass.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.CategoryList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class SimpleCursorAdapterBillsList extends SimpleCursorAdapter {

	private Cursor cursor;
	private Context context;
	AppTheme appTheme;

	Resources resources;

	public SimpleCursorAdapterBillsList(Context context, int layout, Cursor c,
			String[] from, int[] to) {

		super(context, layout, c, from, to);

		this.context = context;

		this.cursor = c;

		resources = context.getResources();

		appTheme = Preferences.getAppTheme(context);

	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View view = inView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the layout attributes on the XML root are not applied
			// when the view is created.
			view = inflater
					.inflate(R.layout.payment_list_item_expandable, null);

		}

		TextView tvPriorityColor = (TextView) view
				.findViewById(R.id.priority_color);
		TextView tvTitle = (TextView) view.findViewById(R.id.item_title);
		TextView tvDescription = (TextView) view
				.findViewById(R.id.description);
		TextView tvAmount = (TextView) view.findViewById(R.id.amount);
		this.cursor.moveToPosition(pos);
		int type = cursor.getInt(cursor.getColumnIndex(Bill.TYPE));

		tvTitle.setText(cursor.getString(cursor
				.getColumnIndex(Bill.CONTACT_NAME)));
		double amount = cursor.getDouble(cursor.getColumnIndex(Bill.AMOUNT));
		tvAmount.setText(Preferences.getFormattedCurrency(context,("" + amount)));

		// For a type that is neither CREDIT nor DEBIT, no color is set and a recycled view keeps
		// its previous amount color.
		if (type == Utils.CREDIT) {
			tvAmount.setTextColor(appTheme.getCreditAmountColor());
		} else if (type == Utils.DEBIT) {
			tvAmount.setTextColor(appTheme.getDebitAmountColor());
		}

		long date = cursor.getLong(cursor.getColumnIndex(Payment.PAYMENT_DATE));
		// The stored long is split into year, month and day. The month is passed unchanged to
		// getMonthShortName for the badge text.
		DateSerializer dt = new DateSerializer(date);
		int year = dt.getYear();
		int month = dt.getMonth();
		int day = dt.getDay();
		Preferences.getFormattedDate(context, year, month + 1, day);

		int origColor = Utils.DEFAULT_CATEGORY_COLOR;
		long recurringId = cursor.getLong(cursor
				.getColumnIndex(Bill.CATERGORY_ID));
		// Deleted categories are excluded, and a null flag counts as not deleted. The id is
		// appended from a long, so only a number enters the SQL.
		String selection = " ( " + Category.IS_DELETED + " IS NULL  OR "
				+ Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND "
				+ "_id" + "=" + recurringId;
		Cursor c = context.getContentResolver().query(Category.CONTENT_URI,
				CategoryList.PROJECTION, selection, null,
				Category.DEFAULT_SORT_ORDER);

		String strCatName = "";
		// When no category matches, or it is flagged deleted, the row shows the "no category"
		// string and keeps the default color.
		if (c.getCount() > 0) {
			c.moveToFirst();
			strCatName = c.getString(c
					.getColumnIndex(Category.CATERGORY_NAME));
			origColor = c.getInt(c.getColumnIndex(Category.COLOR));
		} else {
			strCatName = resources.getString(R.string.entry_list_no_category);
		}

		if (c != null)
			c.close();

		try {
			CharSequence text = "";

			// Days below 10 get a leading zero so the day is always two characters. Together with
			// "\r\n" that makes four characters, so index 4 is where the month and year begin.
			// Example: day 7 gives "07\r\n" in characters 0 to 3, and the span from 4 shrinks the
			// month and year to half size.
			if (day < 10) {
				text = new SpannableString("0" + day + "\r\n"
						+ Utils.getMonthShortName(month, context) + " " + year);
			} else {
				text = new SpannableString(day + "\r\n"
						+ Utils.getMonthShortName(month, context) + " " + year);
			}
			((Spannable) text).setSpan(new RelativeSizeSpan((float) 0.5), 4,
					text.length(), 0);
			tvPriorityColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			tvPriorityColor.setText(text);
		} catch (Exception e) {
			// Fallback when building the spanned text throws: plain "day month" text. If that also
			// fails, the badge keeps whatever text it had.
			try {
				String text = "";
				text = day + " " + Utils.getMonthShortName(month, context);
				tvPriorityColor.setText(text);
			} catch (Exception e1) {
			}
		}

		// A stored category color of 0 is replaced by the default color.
		if (origColor != 0)
			tvPriorityColor.setBackgroundColor(origColor);
		else
			tvPriorityColor
					.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);

		int status = cursor.getInt(cursor.getColumnIndex(Bill.STATUS));
		// Status 1 shows as paid; any other value, including 0, shows as unpaid.
		String statusTxt = status == 1 ? resources.getString(R.string.paid)
				: resources.getString(R.string.unpaid);

		tvDescription.setText(statusTxt + "  " + strCatName);

		// Visibility is set explicitly on each bind, so a recycled view always ends up fully
		// visible.
		tvPriorityColor.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.VISIBLE);
		tvAmount.setVisibility(View.VISIBLE);
		tvDescription.setVisibility(View.VISIBLE);
		
		if(appTheme.getTextColor()!=0)
			tvTitle.setTextColor(appTheme.getTextColor());
		if(appTheme.getSubTextColor()!=0)
			tvDescription.setTextColor(appTheme.getSubTextColor());

		view.setVisibility(View.VISIBLE);

		view.setBackgroundResource(appTheme.getListDrawable());
		view.setPadding(12, 18, 12, 18);

		return view;

	}

	@Override
	public void changeCursor(Cursor c) {

		super.changeCursor(c);

		cursor = c;

	}

	@Override
	public Cursor swapCursor(Cursor c) {

		// Field updated before the superclass swap, which returns the old cursor without closing
		// it.
		cursor = c;

		return super.swapCursor(c);

	}

}
