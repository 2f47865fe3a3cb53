/*
 * Fills one list row per account. For the cursor row at the requested position, getView reads the
 * account's name, id, opening balance and description, and asks DBProvider for that account's
 * total revenue and expense. It shows the net of those two in a payment_list_item view, colored by
 * its sign and printed without a minus. getView moves its own cursor reference directly, so
 * changeCursor and swapCursor both update that field to keep it on the adapter's current cursor.
 * Colors and the row background come from the AppTheme loaded once in the constructor.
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
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;

public class SimpleCursorAdapterAccountList extends SimpleCursorAdapter {

	/**
	 * The adapter's own handle on the cursor that getView repositions; it must follow whatever
	 * cursor the superclass holds, which is why both cursor-replacing methods are overridden.
	 */
	private Cursor cursor;
	private Context context;
	/**
	 * Read once at construction, so a theme change later is not picked up by this instance.
	 */
	AppTheme appTheme;

	public SimpleCursorAdapterAccountList(Context context, int layout,
			Cursor c, String[] from, int[] to) {

		super(context, layout, c, from, to);
		this.context = context;
		this.cursor = c;
		appTheme = Preferences.getAppTheme(context);

	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View view = inView;
		// Inflate only when the list gives no recycled view. Every field below is set on each
		// call, so a reused row keeps no values from its previous position.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.payment_list_item, parent, false);

		}

		TextView tvTitle = (TextView) view.findViewById(R.id.item_title);
		TextView tvDescription = (TextView) view
				.findViewById(R.id.description);
		TextView tvAccountBalance = (TextView) view.findViewById(R.id.amount);
		TextView tvOpeningBalance = (TextView) view
				.findViewById(R.id.payment_date);
		TextView tvDescription1 = (TextView) view
				.findViewById(R.id.payment_category);

		// The column reads that follow all depend on this position.
		cursor.moveToPosition(pos);
		String accountName = cursor.getString(cursor
				.getColumnIndex(Account.ACCOUNT_NAME));
		long accountId = cursor.getLong(cursor.getColumnIndex("_id"));

		double totalRevenue = DBProvider.getAccountTotalRevenue(context,
				accountId);
		double totalExpense = DBProvider.getAccountTotalExpense(context,
				accountId);
		double openingBalance = cursor.getDouble(cursor
				.getColumnIndex(Account.ACCOUNT_OPENING_BALANCE));
		String description = cursor.getString(cursor
				.getColumnIndex(Account.ACCOUNT_DESCRIPTION));

		// Net balance is revenue minus expense; the opening balance is shown on its own line and
		// is not part of it. Example: revenue 150, expense 200 gives -50, so the debit color is
		// used.
		double totalBalance = totalRevenue - totalExpense;
		if (totalBalance < 0) {
			tvAccountBalance.setTextColor(appTheme.getDebitAmountColor());
		} else {
			tvAccountBalance.setTextColor(appTheme.getCreditAmountColor());
		}

		// toPlainString avoids scientific notation. The minus is stripped so only the color shows
		// the sign: -50.0 becomes "50.0" before currency formatting.
		String strAmount = BigDecimal.valueOf(totalBalance).toPlainString();
		strAmount = strAmount.replace("-", "");
		tvAccountBalance.setText("" + Preferences.getFormattedCurrency(context,strAmount));

		tvOpeningBalance.setText(context.getResources().getString(
				R.string.opening_balance)
				+ " : " + Preferences.getFormattedCurrency(context,("" + openingBalance)));
		// A null or empty description hides the view with GONE so it takes no space in the row.
		if (description != null && description.length() > 0) {
			tvDescription1.setText(description);
			tvDescription1.setVisibility(View.VISIBLE);
		} else {
			tvDescription1.setText("");
			tvDescription1.setVisibility(View.GONE);
		}
		tvTitle.setText(accountName);
		
		// A theme color of 0 is skipped, leaving the layout's own text color in place.
		if(appTheme.getTextColor()!=0)
			tvTitle.setTextColor(appTheme.getTextColor());
		if(appTheme.getSubTextColor()!=0){
			tvOpeningBalance.setTextColor(appTheme.getSubTextColor());
			tvDescription1.setTextColor(appTheme.getSubTextColor());
		}


		// This view is not used for accounts; the description goes into the payment_category view
		// instead.
		tvDescription.setVisibility(View.GONE);

		view.setBackgroundResource(appTheme.getListDrawable());
		// Raw pixel padding set after the background, because setting a background drawable can
		// replace the view's padding with the drawable's own.
		view.setPadding(12, 18, 12, 18);

		return view;

	}

	@Override
	public void changeCursor(Cursor c) {

		// The superclass takes the new cursor first, then the local field follows it.
		super.changeCursor(c);

		cursor = c;

	}

	@Override
	public Cursor swapCursor(Cursor c) {

		// swapCursor hands back the old cursor rather than closing it; the field is pointed at the
		// new one before the swap.
		cursor = c;

		return super.swapCursor(c);

	}

}
