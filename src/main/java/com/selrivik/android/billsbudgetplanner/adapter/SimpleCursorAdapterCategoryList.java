/*
 * Fills one category row: the name, a colored badge showing the name's first character and, when a
 * preference read at construction allows it, the category's net balance. That balance is computed
 * from DBProvider revenue and expense totals. The details layout's top margin comes from a value
 * computed once in the constructor. getView moves the cursor field directly, so changeCursor and
 * swapCursor keep it in step with the superclass.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;

public class SimpleCursorAdapterCategoryList extends SimpleCursorAdapter {
	private Cursor cursor;
	private Context context;
	AppTheme appTheme;
	/**
	 * Read once, so changing the preference only affects adapters created afterward.
	 */
	boolean showAmount;
	int topmargin = 0;

	public SimpleCursorAdapterCategoryList(Context context, int layout,
			Cursor cursor, String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		this.context = context;
		this.cursor = cursor;
		appTheme = Preferences.getAppTheme(context);
		showAmount = Preferences.getIsAmountShowInCategoryList(context);
		// Computed once from 10 and reused as the top margin of every row's details layout.
		topmargin = Utils.getDipsFromPixel(10,context);
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {

		View view = inView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.payment_list_item_expandable,
					parent, false);

		}

		TextView tvTitle = (TextView) view.findViewById(R.id.item_title);
		TextView tvDescription = (TextView) view
				.findViewById(R.id.description);

		TextView tvColor = (TextView) view.findViewById(R.id.priority_color);
		this.cursor.moveToPosition(pos);
		String name = cursor
				.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
		tvTitle.setText(name);

		int color = cursor.getInt(cursor.getColumnIndex(Category.COLOR));

		// A stored color of 0 falls back to the default category color.
		if (color != 0)
			tvColor.setBackgroundColor(color);
		else
			tvColor.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);

		// For an empty name the badge text is not set, so a recycled view keeps its previous
		// letter.
		if (name.length() > 0) {
			tvColor.setText("" + name.charAt(0));
			tvColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		}
		
		if(appTheme.getTextColor()!=0)
			tvTitle.setTextColor(appTheme.getTextColor());
		if(appTheme.getSubTextColor()!=0)
			tvDescription.setTextColor(appTheme.getSubTextColor());
		// The two balance queries run per bound row only when enabled. When disabled, the amount
		// view is left untouched.
		if (showAmount) {
			TextView balnceTextView = (TextView) view.findViewById(R.id.amount);

			long cat_id = cursor.getLong(cursor.getColumnIndex("_id"));
			double totalRevenue = DBProvider.getCategoryTotalRevenue(context,
					cat_id);
			double totalExpense = DBProvider.getCategoryTotalExpense(context,
					cat_id);
			// Example: revenue 80 and expense 100 give -20, shown as 20 in the debit color once
			// the minus is stripped below.
			double totalBalance = totalRevenue - totalExpense;

			if (totalBalance < 0) {
				balnceTextView.setTextColor(appTheme.getDebitAmountColor());
			} else {
				balnceTextView.setTextColor(appTheme.getCreditAmountColor());
			}

			String strAmount = BigDecimal.valueOf(totalBalance).toPlainString();
			strAmount = strAmount.replace("-", "");

			balnceTextView.setText("" +
							Preferences.getFormattedCurrency(context,strAmount));
		}
		
		RelativeLayout r = (RelativeLayout) view.findViewById(R.id.details);
		// The margin is changed on the params object already attached to the details layout. Left
		// and right are raw pixel values of 5.
		RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) r
				.getLayoutParams();
		parms.setMargins(5, topmargin, 5, 0);

		// The description view is always hidden for categories.
		tvDescription.setVisibility(View.GONE);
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
