/*
 * Builds each payment row. The title is the contact name, or for transfers a fixed "account
 * transfer" label with a "source -> destination" account line. The amount is coloured by payment
 * type, and a coloured box shows the payment date over the category colour. Each row queries the
 * account table (transfers only) and the category table. getView reads the cursor field, which the
 * cursor-replacing overrides keep in step with the adapter.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.CategoryList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class SimpleCursorAdapterPaymentsList extends SimpleCursorAdapter{

	private Context context;
	String previousValue;
	private Cursor cursor;
	AppTheme appTheme;
	Resources resources;
	
	public SimpleCursorAdapterPaymentsList(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		this.cursor = c;
		resources = context.getResources();
		appTheme = Preferences.getAppTheme(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the layout_ attributes on the row's root are not applied.
			view = vi.inflate(R.layout.payment_list_item_expandable, null);
		}

		TextView priority = (TextView) view.findViewById(R.id.priority_color);
		TextView titleText = (TextView) view.findViewById(R.id.item_title);
		TextView description = (TextView) view.findViewById(R.id.description);
		TextView amount = (TextView) view.findViewById(R.id.amount);
		
		cursor.moveToPosition(position);
		int type = cursor.getInt(cursor.getColumnIndex(Payment.TYPE));

		// set the title
		if (type == Utils.ACCOUNT_TRANSFER) {
			long source_a = cursor
					.getLong(cursor.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
			long des_a = cursor.getLong(cursor
					.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));

			// Only soft-deleted accounts are excluded; both names are then found by scanning all
			// the remaining accounts rather than querying each by id.
			String selection = "( is_deleted IS NULL " + " OR "
					+ "is_deleted != " + Utils.IS_DELETED + " ) ";

			ContentResolver cr = context.getContentResolver();
			Cursor result = cr.query(Account.CONTENT_URI,
					AccountsListFragment.PROJECTION, selection, null,
					Account.DEFAULT_SORT_ORDER);
			result.moveToFirst();

			// A name stays empty when its account is missing or deleted, so the line then shows
			// only one side of the arrow.
			String sa = "", da = "";
			for (int i = 0; i < result.getCount(); i++) {

				long accId = result.getLong(result
						.getColumnIndex("_id"));

				if (source_a == accId)
					sa = result.getString(result
							.getColumnIndex(Account.ACCOUNT_NAME));
				else if (des_a == accId)
					da = result.getString(result
							.getColumnIndex(Account.ACCOUNT_NAME));

				result.moveToNext();
			}

			if (result != null)
				result.close();

			 titleText.setText(R.string.account_transfer);
			 description.setText(sa + " -> "+ da) ;

		} else
			titleText.setText(cursor.getString(cursor
					.getColumnIndex(Payment.CONTACT_NAME)));

		double totalAmount = 0;
		// If reading the amount throws, the row falls back to 0 instead of failing.
		try {
			totalAmount = cursor
					.getDouble(cursor
							.getColumnIndex(Payment.AMOUNT));
		} catch (Exception _e) {
			totalAmount = 0;
		}

		amount.setText(Preferences.getFormattedCurrency(context, "" + totalAmount ));

		// Transfers are neither credit nor debit, so they use the theme's plain text colour.
		if (type == Utils.CREDIT)
			amount.setTextColor(appTheme.getCreditAmountColor());
		else if (type == Utils.DEBIT)
			amount.setTextColor(appTheme.getDebitAmountColor());
		else
			amount.setTextColor(appTheme.getTextColor());

		long payment_date = cursor.getLong(cursor
				.getColumnIndex(Payment.PAYMENT_DATE));
		DateSerializer ds = new DateSerializer(payment_date);
		int year = ds.getYear();
		int month = ds.getMonth();
		int day = ds.getDay();
		int colorcat = Utils.DEFAULT_CATEGORY_COLOR;
		String catName = "";
		long catid = cursor.getLong(cursor.getColumnIndex(Payment.CATERGORY_ID));
		
		
		// Looks up the payment's category by id, skipping soft-deleted ones. This runs for
		// transfers too, though only non-transfer rows show the result.
		String selection = "( " + Category.IS_DELETED + " IS NULL " + " OR "
		+ Category.IS_DELETED + " != " + Utils.IS_DELETED + " )" + " AND "  +
				"_id"+ "=" + catid;

		ContentResolver cr = context.getContentResolver();
		Cursor result = cr.query(Category.CONTENT_URI,
				CategoryList.PROJECTION, selection, null,
				Category.DEFAULT_SORT_ORDER);

		if (result.getCount() > 0) {
			result.moveToFirst();
			catName = result.getString(result.getColumnIndex(Category.CATERGORY_NAME));
			colorcat = result.getInt(result.getColumnIndex(Category.COLOR));
		} else {

			// With no live category, the row shows the "no category" text and keeps the default
			// colour.
			catName = context.getResources().getString(R.string.entry_list_no_category);
		}

		if (result != null)
			result.close();

		SpannableString spanString;
		// The day is padded to two digits so that the day plus "\r\n" is always four characters;
		// day 5 gives "05\r\n...". The span from index 4 then shrinks the month name and year to
		// half the 22dip day size.
		if (day < 10)
			 spanString = new SpannableString("0" + day + "\r\n" + ""
					+ Utils.getMonthShortName(month, context) + " " + year);
		else
			 spanString = new SpannableString(day + "\r\n" + ""
					+ Utils.getMonthShortName(month, context) + " " + year);
		
		spanString.setSpan(new RelativeSizeSpan(0.5f), 4, spanString.length(),
				0);
		priority.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
		priority.setText(spanString);

		if (type == Utils.ACCOUNT_TRANSFER)
			priority.setBackgroundColor(Utils.ACCOUNT_TRANSFER_COLOR);
		else
		{
			// Non-transfer rows replace the description with the category name; transfer rows keep
			// the account line set above.
			description.setText(catName);
			
			// A stored colour of 0 falls back to the default category colour.
			if(colorcat!=0)
				priority.setBackgroundColor(colorcat);
			else
				priority.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);
		}
		
		// All four views and the row itself are made visible in both branches, so a recycled row
		// is never left hidden.
		if (type == Utils.ACCOUNT_TRANSFER) {
			priority.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			amount.setVisibility(View.VISIBLE);
			description.setVisibility(View.VISIBLE);
		} else {
			priority.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.VISIBLE);
			amount.setVisibility(View.VISIBLE);
			description.setVisibility(View.VISIBLE);
		}
		view.setVisibility(View.VISIBLE);

		if(appTheme.getTextColor()!=0)
			titleText.setTextColor(appTheme.getTextColor());
		
		if(appTheme.getSubTextColor()!=0)
			description.setTextColor(appTheme.getSubTextColor());
		
		// Only transfer rows get a tag, which is the transfer type code as a string.
		if (type == Utils.ACCOUNT_TRANSFER) 
			view.setTag("" + Utils.ACCOUNT_TRANSFER);
		
		view.setBackgroundResource(appTheme.getListDrawable());
		view.setPadding(12, 18, 12, 18);

		return view;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		this.cursor = cursor;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The field is updated before delegating, so getView reads the new cursor.
		cursor = c;
		return super.swapCursor(c);
	}

}
