/*
 * Draws the summary widget with themed colors, total income, total expense, their difference as
 * balance, available budget and the count of overdue bills, plus one tap target that opens
 * MainActivity. Budget and overdue figures come from content-provider queries. The budget figure
 * also sums period spending per budget through DBProvider. onReceive reruns onUpdate after the
 * base class handles any broadcast, so every intent delivered to this receiver rebuilds the
 * widget. A single RemoteViews is pushed for the whole component, so every instance shows the same
 * content.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Runs before the label strings are read from resources further down.
		Utils.setLanguage(context);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		ComponentName thisWidget = new ComponentName(context,
				WidgetProvider.class);

		AppTheme appTheme = Preferences.getAppTheme(context);
		// A background image takes precedence over a color; if setting it throws, the layout keeps
		// its default background.
		if (appTheme.isBackGroundImage()) {
			try {
				updateViews.setInt(R.id.mainLayout, "setBackgroundResource",
						appTheme.getBackgroundImage());
			} catch (Exception e) {
			}
		} else {
			// A color value of 0 is treated as unset and leaves the layout's own color in place;
			// the text colors below follow the same rule.
			if (appTheme.getBackgroundColor() != 0)
				updateViews.setInt(R.id.mainLayout, "setBackgroundColor",
						appTheme.getBackgroundColor());
		}
		updateViews.setInt(R.id.header_line, "setBackgroundColor",
				appTheme.getHeaderLineColor());
		updateViews.setInt(R.id.title, "setTextColor", appTheme.getTitleColor());

		if (appTheme.getTextColor() != 0) {
			updateViews
					.setInt(R.id.revenue_amount, "setTextColor", appTheme.getTextColor());
			updateViews
					.setInt(R.id.revenueTextView, "setTextColor", appTheme.getTextColor());
			updateViews
					.setInt(R.id.expenditure_amount, "setTextColor", appTheme.getTextColor());
			updateViews.setInt(R.id.expenditureTextView, "setTextColor",
					appTheme.getTextColor());
			updateViews
					.setInt(R.id.balance_amount, "setTextColor", appTheme.getTextColor());
			updateViews
					.setInt(R.id.balanceTextView, "setTextColor", appTheme.getTextColor());
			updateViews
					.setInt(R.id.budget_amount, "setTextColor", appTheme.getTextColor());
			updateViews
					.setInt(R.id.budgetTextView, "setTextColor", appTheme.getTextColor());
			updateViews
					.setInt(R.id.OverdueTextView, "setTextColor", appTheme.getTextColor());
			updateViews
					.setInt(R.id.overdue_bills, "setTextColor", appTheme.getTextColor());

		}

		double totalIncome = DBProvider.getTotalRevenue(context);
		double totalExpense = DBProvider.getTotalExpense(context);

		String revText = context.getString(R.string.total_income);
		String expText = context.getString(R.string.total_expense);
		String balText = context.getString(R.string.total_balance);
		String budgetText = context.getString(R.string.available_budget);
		String overDueText = context.getString(R.string.overdue);

		updateViews.setTextViewText(R.id.revenueTextView,
				"" + revText);
		updateViews.setTextViewText(R.id.expenditureTextView,
				"" +expText);
		updateViews.setTextViewText(R.id.balanceTextView, "" +balText);
		updateViews.setTextViewText(R.id.budgetTextView, "" +budgetText);
		updateViews.setTextViewText(R.id.OverdueTextView, "" +overDueText);

		// Amounts are passed as strings built by concatenating a double, e.g. 1200.5 becomes
		// "1200.5".
		updateViews.setTextViewText(R.id.revenue_amount, Preferences
				.getFormattedCurrency(context, "" + totalIncome));
		updateViews.setTextViewText(R.id.expenditure_amount, Preferences
				.getFormattedCurrency(context, "" + totalExpense));
		updateViews.setTextViewText(R.id.balance_amount, Preferences
				.getFormattedCurrency(context, "" + (totalIncome - totalExpense)));

		ContentResolver cr = context.getContentResolver();
		
		// Year, month and day are read before hours and minutes are zeroed. The overdue cutoff
		// below is the serialized value after that zeroing.
		DateSerializer now = new DateSerializer();
		int currentYear = now.getYear();
		int currentMonth = now.getMonth();
		int currentWeek = now.getDay();
		now.setHours(0);
		now.setMinutes(0);

		// A bill is overdue if it is not deleted, its payment date is before the cutoff and its
		// status column equals 2.
		String selectionBill = "( is_deleted IS NULL "
				+ " OR is_deleted != " + Utils.IS_DELETED
				+ " )  AND " + Bill.PAYMENT_DATE + " < "
				+ now.getSerializedDate() + " AND " + Bill.STATUS + " = 2";

		Cursor cur = cr.query(Bill.CONTENT_URI, BillsList.PROJECTION,
				selectionBill, null, Bill.DEFAULT_SORT_ORDER);
		// Only the row count is used; no columns of the bill rows are read.
		int overDueCount = cur.getCount();

		// Only budgets whose duration column equals 3 count toward the available amount.
		String selectionBudget = "( is_deleted"
				+ " IS NULL " + " OR is_deleted != "
				+ Utils.IS_DELETED + " )  AND " + Budget.DURATION + " = 3";

		Cursor c = cr.query(Budget.CONTENT_URI,
				BudgetListFragmentActivity.PROJECTION, selectionBudget, null,
				Budget.DEFAULT_SORT_ORDER);

		double totalBudgetAmount = 0;
		double totalBudgetExpended = 0;

		// Adds up budget amounts and the spending for each budget's period. Example: budgets of
		// 300 and 200 with 120 and 250 spent give 500 - 370 = 130, and the result goes negative
		// when spending exceeds the budgets.
		for (int count = 0; count < c.getCount(); count++) {
			c.moveToPosition(count);

			double amount = c.getDouble(c.getColumnIndex(Budget.AMOUNT));

			long typeId = c.getLong(c.getColumnIndex(Budget.TYPE_ID));
			int duration = c.getInt(c.getColumnIndex(Budget.DURATION));
			int notifType = c.getInt(c.getColumnIndex(Budget.TYPE));

			double totalExpenses = DBProvider.getPeriodTotalExpenditure(context,
					typeId, duration, notifType, currentYear, currentMonth,
					currentWeek, 0, 0, 0);

			totalBudgetAmount = totalBudgetAmount + amount;
			totalBudgetExpended = totalBudgetExpended + totalExpenses;

		}

		updateViews.setTextViewText(
				R.id.budget_amount,
				Preferences.getFormattedCurrency(context, ""
						+ (totalBudgetAmount - totalBudgetExpended)));

		updateViews.setTextViewText(R.id.overdue_bills, "" + overDueCount);
		Intent intent = new Intent(context, MainActivity.class);

		// Request code 0 with FLAG_IMMUTABLE; the intent needs no extras added later.
		updateViews.setOnClickPendingIntent(R.id.mainLayout, PendingIntent
				.getActivity(context, 0, intent,
						PendingIntent.FLAG_IMMUTABLE));
		
		// Both cursors are closed only after every value has been read, and any exception from
		// close is ignored.
		if (cur != null)
			try {
				cur.close();
			} catch (Exception e) {
			}
		if (c != null)
			try {
				c.close();
			} catch (Exception e) {
			}

		// Updating by component name applies these views to every instance, so appWidgetIds is not
		// consulted.
		appWidgetManager.updateAppWidget(thisWidget, updateViews);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// For an update broadcast, the base class already calls onUpdate, so that case builds the
		// views twice.
		super.onReceive(context, intent);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		onUpdate(context, appWidgetManager, appWidgetManager
				.getAppWidgetIds(new ComponentName(context, this.getClass())));
	}
}
