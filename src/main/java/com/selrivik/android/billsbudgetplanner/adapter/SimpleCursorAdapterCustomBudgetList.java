/*
 * Builds each budget row from the budget cursor plus extra queries. The budget's target (an
 * account, category or contact, chosen by the TYPE column) supplies the title and a type label,
 * and DBProvider supplies the amount spent in the budget's date range. From these the row shows a
 * progress bar of spending against the budget, the remaining or overspent amount coloured by its
 * sign, and a "spent / budget" summary. Each getView call runs one name lookup plus the
 * expenditure query, and it reads the cursor field that the two cursor-replacing overrides keep
 * current.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.CategoryList;
import com.selrivik.android.billsbudgetplanner.ContactsList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;

public class SimpleCursorAdapterCustomBudgetList extends SimpleCursorAdapter {

	private Context context;
	private Cursor cursor;
	AppTheme appTheme;

	public SimpleCursorAdapterCustomBudgetList(Context context, int layout,
			Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.context = context;
		cursor = c;
		appTheme = Preferences.getAppTheme(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.budget_list_item, parent, false);
		}

		TextView itemTitle = (TextView) view.findViewById(R.id.item_title);
		TextView description = (TextView) view.findViewById(R.id.description);
		TextView amount = (TextView) view.findViewById(R.id.amount);
		TextView budgetType = (TextView) view.findViewById(R.id.budget_type);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progress);
		TextView summary = (TextView) view.findViewById(R.id.summary);

		cursor.moveToPosition(position);

		// These defaults are kept when TYPE is not 1, 2 or 3, or when the target row is missing or
		// soft-deleted: the title stays "Budget" and the type label stays empty.
		String title = "Budget";
		String budgetTypeText = "";
		int type = cursor.getInt(cursor.getColumnIndex(Budget.TYPE));
		long type_id;

		Cursor result = null;
		Cursor result1 = null;
		Cursor result2 = null;

		ContentResolver cr = context.getContentResolver();
		// budget type: 1 = account, 2 = category, 3 = contact
		if (type == 1) {
			type_id = cursor
					.getLong(cursor.getColumnIndex(Budget.TYPE_ID));

			// Matches the account by _id while skipping rows whose is_deleted equals
			// Utils.IS_DELETED; a NULL is_deleted counts as not deleted.
			String selection = "( is_deleted IS NULL "
					+ " OR is_deleted != "
					+ Utils.IS_DELETED + " )" + " " + " AND _id"
					+ " = " + type_id;
			result = cr.query(Account.CONTENT_URI,
					AccountsListFragment.PROJECTION, selection, null,
					Account.DEFAULT_SORT_ORDER);
			// Moving to the first row before the count check does no harm on an empty result,
			// because the name is read only when a row exists.
			result.moveToFirst();

			if (result.getCount() > 0)
				title = result.getString(result
						.getColumnIndex(Account.ACCOUNT_NAME));

			budgetTypeText = "" + context.getResources().getString(R.string.account);

		} else if (type == 2) {
			type_id = cursor
					.getLong(cursor.getColumnIndex(Budget.TYPE_ID));

			String selection = "( " + Category.IS_DELETED + " IS NULL "
					+ " OR " + Category.IS_DELETED + " != "
					+ Utils.IS_DELETED + " )" + " " + " AND _id"
					+ " = " + type_id;
			result1 = cr.query(Category.CONTENT_URI,
					CategoryList.PROJECTION, selection, null,
					Category.DEFAULT_SORT_ORDER);
			result1.moveToFirst();

			if (result1.getCount() > 0)
				title = result1.getString(result1
						.getColumnIndex(Category.CATERGORY_NAME));

			budgetTypeText = "" + context.getResources().getString(R.string.categories);

		} else if (type == 3) {
			type_id = cursor
					.getLong(cursor.getColumnIndex(Budget.TYPE_ID));

			String selection = "( " + Contact.IS_DELETED + " IS NULL "
					+ " OR " + Contact.IS_DELETED + " != "
					+ Utils.IS_DELETED + " )" + " " + " AND _id"
					+ " = " + type_id;
			result2 = cr.query(Contact.CONTENT_URI,
					ContactsList.PROJECTION, selection, null,
					Contact.DEFAULT_SORT_ORDER);
			result2.moveToFirst();

			if (result2.getCount() > 0)
				title = result2.getString(result2
						.getColumnIndex(Contact.CONTACT_NAME));

			// Contact budgets are labelled with the R.string.permission_contacts text.
			budgetTypeText = "" +   context.getResources().getString(R.string.permission_contacts);

		}

		// At most one of the three cursors was opened above; each non-null one is closed here.
		if (result1 != null)
			result1.close();

		if (result2 != null)
			result2.close();

		if (result != null)
			result.close();

		String budgetDescription = cursor.getString(cursor
				.getColumnIndex(Budget.BUDGET_DESCRIPTION));
		double budgetAmount = cursor.getDouble(cursor
				.getColumnIndex(Budget.AMOUNT));
		DateSerializer startDate = new DateSerializer(
				cursor.getLong(cursor.getColumnIndex(Budget.START_DATE)));
		DateSerializer endDate = new DateSerializer(
				cursor.getLong(cursor.getColumnIndex(Budget.END_DATE)));

		// Spending is totalled for the budget's target id, duration and type between the start and
		// end dates, each split into year, month and day.
		double totalExpanse = DBProvider
				.getPeriodTotalExpenditure(
						context,
						cursor.getLong(cursor
								.getColumnIndex(Budget.TYPE_ID)),
						cursor.getInt(cursor
								.getColumnIndex(Budget.DURATION)),
						cursor.getInt(cursor
								.getColumnIndex(Budget.TYPE)),
						startDate.getYear(), startDate.getMonth(),
						startDate.getDay(), endDate.getYear(),
						endDate.getMonth(), endDate.getDay());

		double budgetSurplus = budgetAmount - totalExpanse;

		// Percent spent, rounded up: a budget of 200 with 55 spent gives 27.5, shown as 28, while
		// 250 spent gives 125, which is capped to 100 below. A budget of 0 or less shows as 100.
		double xx = Math.ceil((budgetAmount > 0   ? totalExpanse / budgetAmount * 100
				: 100));
		if (xx > 100)
			progressBar.setProgress(100);
		else
			progressBar.setProgress((int) xx);

		itemTitle.setText(title);

		// Visibility is reset both ways because a recycled row may have had its description
		// hidden.
		if (budgetDescription == null || budgetDescription.length() == 0)
			description.setVisibility(View.GONE);
		else {
			description.setText(budgetDescription);
			description.setVisibility(View.VISIBLE);
		}

		// A negative surplus means overspent and takes the debit colour. The number is shown
		// without its sign, so 200 - 250 = -50.0 is formatted from "50.0".
		if(budgetSurplus<0)
			amount.setTextColor(appTheme.getDebitAmountColor());
		else
			amount.setTextColor(appTheme.getCreditAmountColor());
		
		String strValue = BigDecimal.valueOf(budgetSurplus).toPlainString();
		strValue =strValue.replace("-", "");
		amount.setText("" + Preferences.getFormattedCurrency(context, strValue));
		
		budgetType.setText(budgetTypeText);

		// Both values are turned into strings by concatenating the raw double before currency
		// formatting.
		summary.setText(Preferences.getFormattedCurrency(context, "" + totalExpanse ) + " / " + Preferences.getFormattedCurrency(context, "" + budgetAmount) );
		view.setBackgroundResource(appTheme.getListDrawable());
		view.setPadding(12, 18, 12, 18);

		return view;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// getView reads this field, so it must follow the adapter's cursor.
		super.changeCursor(cursor);
		this.cursor = cursor;
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		cursor = c;
		return super.swapCursor(c);
	}

}
