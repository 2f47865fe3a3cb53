/*
 * Fills one budget row with a title, the remaining balance, a spent-over-budget summary and a
 * progress bar. The budget's TYPE column chooses where the title comes from: an account, a
 * category or a contact found by TYPE_ID, each through its own query that excludes deleted rows.
 * For category budgets, the looked-up name can be written back into the budget's CONTACT_NAME
 * column so later binds read it directly. Spending for the period set by the constructor's year,
 * month and date comes from DBProvider, and its ratio to the budget amount drives the bar, the
 * percentage text and the bar color. Each getView call also adds to running totals, and the cursor
 * field follows changeCursor and swapCursor.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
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
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;

public class SimpleCursorAdapterBudgetList extends SimpleCursorAdapter {

	private Cursor cursor;
	private Context context;
	AppTheme appTheme;
	
	/**
	 * Reference period passed with each budget's own duration to
	 * DBProvider.getPeriodTotalExpenditure; it stays fixed for the life of the adapter.
	 */
	int year;
	int month;
	int date;

	Resources resources;

	/**
	 * Running sums that grow on every getView call, including repeated binds of the same row.
	 */
	double totalBudgetAmount = 0;
	double totalSpentAmount = 0;

	public SimpleCursorAdapterBudgetList(Context context, int layout, Cursor c,
			String[] from, int[] to, int year, int month, int date) {

		super(context, layout, c, from, to);
		this.context = context;
		this.cursor = c;

		this.year = year;
		this.month = month;
		this.date = date;
		appTheme = Preferences.getAppTheme(context);
		resources = context.getResources();
	}

	@Override
	public View getView(int pos, View inView, ViewGroup parent) {
		View view = inView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.budget_list_item, parent, false);

		}

		TextView tvTitle = (TextView) view.findViewById(R.id.item_title);
		TextView tvDescription = (TextView) view
				.findViewById(R.id.description);
		TextView tvAmount = (TextView) view.findViewById(R.id.amount);
		TextView tvBudgetType = (TextView) view.findViewById(R.id.budget_type);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.progress);
		TextView tvSummary = (TextView) view.findViewById(R.id.summary);
		TextView tvPercentage = (TextView) view.findViewById(R.id.percentage);
		this.cursor.moveToPosition(pos);

		int budgetType = cursor.getInt(cursor.getColumnIndex(Budget.TYPE));

		// Stays "Budget" when the account or contact lookup finds no row, or when the type matches
		// none of the three branches.
		String title = "Budget";
		String typeString = "";
		Cursor cBudget = null;
		Cursor cAccount = null;
		Cursor cContact = null;
		ContentResolver cr = context.getContentResolver();
		// budget types: 1 = account, 2 = category, 3 = contact
		if (budgetType == 1) {
			long accountId = cursor.getLong(cursor
					.getColumnIndex(Budget.TYPE_ID));
			String selection = "( is_deleted IS NULL  OR is_deleted != "
					+ Utils.IS_DELETED + " )  AND _id = " + accountId;
			cAccount = cr.query(Account.CONTENT_URI,
					AccountsListFragment.PROJECTION, selection, null,
					Account.DEFAULT_SORT_ORDER);
			// On an empty result moveToFirst returns false; the count check below guards the
			// column read.
			cAccount.moveToFirst();
			if (cAccount.getCount() > 0) {
				title = cAccount.getString(cAccount
						.getColumnIndex(Account.ACCOUNT_NAME));
			}
			typeString += context.getResources().getString(R.string.account);
		} else if (budgetType == 2) {
			long categoryId = cursor
					.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
			String contactName = cursor.getString(cursor
					.getColumnIndex(Budget.CONTACT_NAME));
			// The category query and write-back run only when the cached name is null or blank;
			// otherwise the stored name is used with no query.
			if (contactName == null || contactName.trim().length() == 0) {
				// If no category row matches, title keeps this null or blank value, and that value
				// is what gets written back below.
				title = contactName;

				String selection = "( " + Category.IS_DELETED + " IS NULL  OR "
						+ Category.IS_DELETED + " != " + Utils.IS_DELETED + " )"
						+ "  AND _id = " + categoryId;
				cBudget = cr.query(Category.CONTENT_URI, CategoryList.PROJECTION,
						selection, null, Category.DEFAULT_SORT_ORDER);

				cBudget.moveToFirst();
				if (cBudget.getCount() > 0) {
					title = cBudget.getString(cBudget
							.getColumnIndex(Category.CATERGORY_NAME));
				}

				// cache the category name on the budget row
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				ContentValues values = new ContentValues();
				values.put(Budget.CONTACT_NAME, title);
				Uri budget = ContentUris
						.withAppendedId(Budget.CONTENT_URI, id);
				// Updates only this budget row, addressed by appending its _id to the budget
				// content URI.
				context.getContentResolver().update(budget, values, null, null);

			} else {
				title = cursor.getString(cursor
						.getColumnIndex(Budget.CONTACT_NAME));
			}
			typeString += context.getResources().getString(R.string.categories);
		} else if (budgetType == 3) {
			long contactId = cursor
					.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
			String selection = "( " + Contact.IS_DELETED + " IS NULL  OR "
					+ Contact.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND "
					+ "_id = " + contactId;
			cContact = cr.query(Contact.CONTENT_URI, ContactsList.PROJECTION,
					selection, null, Contact.DEFAULT_SORT_ORDER);
			cContact.moveToFirst();
			if (cContact.getCount() > 0) {
				title = cContact.getString(cContact
						.getColumnIndex(Contact.CONTACT_NAME));
			}
			typeString += context.getResources().getString(
					R.string.permission_contacts);
		}

		// At most one of these three cursors is opened per call; each one that was opened is
		// closed here.
		if (cBudget != null)
			cBudget.close();
		if (cAccount != null)
			cAccount.close();
		if (cContact != null)
			cContact.close();

		String description = cursor.getString(cursor
				.getColumnIndex(Budget.BUDGET_DESCRIPTION));

		double budgetAmount = cursor.getDouble(cursor
				.getColumnIndex(Budget.AMOUNT));

		double totalExpenditure = DBProvider.getPeriodTotalExpenditure(context,
				cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID)),
				cursor.getInt(cursor.getColumnIndex(Budget.DURATION)),
				cursor.getInt(cursor.getColumnIndex(Budget.TYPE)), year, month,
				date, 0, 0, 0);

		// A budget amount of 0 or less counts as fully used. Otherwise the percentage is rounded
		// up, so 0.2% shows as 1. Example: 30 spent of 40 gives 75, which falls in the red band.
		double usedPercentage = budgetAmount > 0 ? (totalExpenditure / budgetAmount) * 100
				: 100;
		usedPercentage = Math.ceil(usedPercentage);

		// Above 100 the bar and the text are capped at 100%. Otherwise the text shows the rounded
		// double, such as "75.0%".
		if (usedPercentage > 100) {
			progressBar.setProgress(100);
			tvPercentage.setText("100%");
		} else {
			progressBar.setProgress((int) usedPercentage);
			tvPercentage.setText(usedPercentage + "%");
		}

		// Bands: up to 50 is green, above 50 and below 75 is yellow, 75 and above is red.
		if (usedPercentage <= 50) {
			progressBar.setProgressDrawable(resources
					.getDrawable(R.drawable.apptheme_progress_horizontal_green));
		} else if (usedPercentage > 50 && usedPercentage < 75) {
			progressBar.setProgressDrawable(resources
					.getDrawable(R.drawable.apptheme_progress_horizontal_yellow));
		} else {
			progressBar.setProgressDrawable(resources
					.getDrawable(R.drawable.apptheme_progress_horizontal_red));
		}

		// Negative when overspent. Example: budget 40, spent 50 gives -10, shown as 10 in the
		// debit color, since the minus is stripped below.
		double budgetBalance = budgetAmount - totalExpenditure;
		totalBudgetAmount += budgetAmount;
		totalSpentAmount += totalExpenditure;

		tvTitle.setText(title);
		if (description == null || description.length() == 0) {
			tvDescription.setVisibility(View.GONE);
		} else {
			tvDescription.setText(description);
			tvDescription.setVisibility(View.VISIBLE);
		}
		String strAmount = BigDecimal.valueOf(budgetBalance).toPlainString();
		strAmount = strAmount.replace("-", "");
		if (budgetBalance < 0) {
			tvAmount.setTextColor(appTheme.getDebitAmountColor());
			tvAmount.setText(""
					+ Preferences.getFormattedCurrency(context,strAmount));
		} else {
			tvAmount.setTextColor(appTheme.getCreditAmountColor());
			tvAmount.setText(""
					+ Preferences.getFormattedCurrency(context,strAmount));
		}
		tvBudgetType.setText(typeString);
		// Spent amount and budget amount, each run through the currency formatter separately.
		tvSummary.setText(Preferences.getFormattedCurrency(context,("" + totalExpenditure))
				+ " / " + Preferences.getFormattedCurrency(context,("" + budgetAmount)));

	
		// A theme text color of 0 leaves the layout colors in place.
		if(appTheme.getTextColor()!=0){
			tvTitle.setTextColor(appTheme.getTextColor());
			tvDescription.setTextColor(appTheme.getTextColor());
			tvSummary.setTextColor(appTheme.getTextColor());
			tvPercentage.setTextColor(appTheme.getTextColor());
		}
		
		// The type label is filled above but kept hidden in the row.
		tvBudgetType.setVisibility(View.GONE);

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
