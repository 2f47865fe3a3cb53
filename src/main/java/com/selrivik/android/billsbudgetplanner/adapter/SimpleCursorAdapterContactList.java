/*
 * Fills each contact row by hand instead of through the from/to column mapping: the contact name
 * becomes the title, the phone number (or the e-mail) the subtitle, and, when the preference is
 * on, the contact's net balance is shown on the right. The theme, the amount preference and the
 * left padding are read once when the adapter is built, so later preference changes need a new
 * adapter. getView reads the cursor field directly, so both cursor-replacing methods update it.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;

public class SimpleCursorAdapterContactList extends SimpleCursorAdapter {
	
	private Context context;
	private Cursor cursor;
	AppTheme appTheme;
	int leftPadding;
	/**
	 * Read once in the constructor; when false, the amount view is left untouched.
	 */
	boolean showAmount ;
	
	public SimpleCursorAdapterContactList(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		this.cursor = c;
		
		appTheme = Preferences.getAppTheme(context);
		showAmount=Preferences.getIsAmountShowInContactList(context);
		leftPadding=Utils.getDipsFromPixel(4, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.payment_list_item_expandable, parent, false);
		}
		TextView titleText = (TextView) view.findViewById(R.id.item_title);
		TextView description = (TextView) view.findViewById(R.id.description);
		TextView priority = (TextView) view.findViewById(
				R.id.priority_color);
		// The shared row layout has a colour/date box that contact rows do not use.
		priority.setVisibility(View.GONE);
		
		// Every column read below depends on this move, and it is the stored cursor field that is
		// read, not the adapter's own.
		cursor.moveToPosition(position);
		
		titleText.setText(cursor.getString(cursor
				.getColumnIndex(Contact.CONTACT_NAME)));
		
		// Only the left padding is overridden; the layout's top, right and bottom values are kept.
		titleText.setPadding(leftPadding, titleText.getPaddingTop(), titleText.getPaddingRight(), titleText.getPaddingBottom());
		
		// fall back to the e-mail when there is no phone number
		String desc = cursor.getString(cursor
				.getColumnIndex(Contact.PHONE_NUMBER));
		if (desc == null || desc.trim().equals(""))
			desc = cursor.getString(cursor
					.getColumnIndex(Contact.EMAIL));
		// If both phone and e-mail are null, the subtitle becomes two spaces rather than null
		// text.
		description.setText(desc== null ? "  ": desc);
		
		// A theme colour of 0 means none is set, so the layout's own colour stays.
		if(appTheme.getTextColor()!=0)
			titleText.setTextColor(appTheme.getTextColor());
		
		if(appTheme.getSubTextColor()!=0)
			description.setTextColor(appTheme.getSubTextColor());
		
		if (showAmount){
			
			TextView amountText = (TextView) view.findViewById(R.id.amount);
			
			long contactid = cursor.getLong(cursor
			.getColumnIndex("_id"));
			// The net balance is revenue minus expense, fetched with two DBProvider calls for
			// every row bound.
			double totalAmount = DBProvider.getContactTotalRevenue(context, contactid)
			- DBProvider.getContactTotalExpense(context, contactid);
			
			if(totalAmount<0)
				amountText.setTextColor(appTheme.getDebitAmountColor());
			else
				amountText.setTextColor(appTheme.getCreditAmountColor());
			// The sign is dropped after the colour is chosen, so -25.5 becomes "-25.5" and then
			// "25.5". toPlainString keeps a value such as 1.0E7 as "10000000" instead of exponent
			// form.
			String strValue = BigDecimal.valueOf(totalAmount).toPlainString();
			strValue =strValue.replace("-", "");
			amountText.setText("" + Preferences.getFormattedCurrency(context, strValue));
			
		}
		view.setBackgroundResource(appTheme.getListDrawable());
		// These paddings are raw pixels, not dips.
		view.setPadding(12, 18, 12, 18); 
		return view;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		this.cursor = cursor;
	}

	/**
	 * The field is set before delegating, so getView sees the new cursor.
	 */
	@Override
	public Cursor swapCursor(Cursor c) {
		cursor = c;
		return super.swapCursor(c);
	}

}
