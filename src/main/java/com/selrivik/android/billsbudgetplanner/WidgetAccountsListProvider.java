/*
 * Feeds the accounts-balance widget's scrolling list. It reads every account not marked deleted
 * from the account content provider and computes each balance as total revenue minus total
 * expense. Each balance becomes a row view. The list is filled once in the constructor and again
 * in onDataSetChanged, and getCount and getViewAt read that same list, so rows show the result of
 * the latest refill. Each row's amount is shown without its sign, and its color tells credit from
 * debit.
 */
package com.selrivik.android.billsbudgetplanner;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;
import java.util.ArrayList;

public class WidgetAccountsListProvider implements RemoteViewsService.RemoteViewsFactory{

	/**
	 * Raw list of ListItem objects; getViewAt casts each entry back to ListItem.
	 */
	private ArrayList listItemList = new ArrayList();
	private Context context = null;
	private int appWidgetId;

	AppTheme appTheme ;
	
	public WidgetAccountsListProvider(Context context, Intent intent) {
		this.context = context;
		Utils.setLanguage(context);
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		appTheme = Preferences.getAppTheme(context);
		populateListItem();
	}

	private void populateListItem() {
		listItemList.clear();
		
		String[] projection = new String[] { "_id", Account.ACCOUNT_NAME };

		 ContentResolver cr = context.getContentResolver();
		// Make the query.
		
			 String selection = "( is_deleted IS NULL "
					+ " OR is_deleted != " +Utils.IS_DELETED + " ) " ;
			
		// The null test is written separately because a SQL comparison with NULL is never true, so
		// without it accounts with no is_deleted value would be dropped.
		Cursor cur = cr.query(Account.CONTENT_URI,
				 projection, selection, null, Account.DEFAULT_SORT_ORDER);
		

		// Visits rows by position; an empty cursor leaves the list empty, so getCount returns 0
		// and the widget shows no rows.
		for (int count = 0; count < cur.getCount(); count++) {
			cur.moveToPosition(count);
			ListItem listItemObj = new ListItem();
			listItemObj.name = cur.getString(cur.getColumnIndex(Account.ACCOUNT_NAME));
			long accountId = cur.getLong(cur.getColumnIndex("_id"));
			// Balance is revenue minus expense, both summed per account by DBProvider, e.g. 500 -
			// 650 gives -150.
			listItemObj.amount = DBProvider.getAccountTotalRevenue(context, accountId) - DBProvider.getAccountTotalExpense(context, accountId);
			listItemList.add(listItemObj);
		}
		if (cur != null)
			try {
				cur.close();
			} catch (Exception e) {
			}

	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDataSetChanged() {
		final long identityToken = Binder.clearCallingIdentity();

		listItemList.clear();
		
		String[] projection = new String[] { "_id", Account.ACCOUNT_NAME };

		 ContentResolver cr = context.getContentResolver();
		// Make the query.
		
			 String selection = "( is_deleted IS NULL "
					+ " OR is_deleted != " +Utils.IS_DELETED + " ) " ;
		
		Cursor cur = cr.query(Account.CONTENT_URI,
				 projection, selection, null, Account.DEFAULT_SORT_ORDER);
		
		for (int count = 0; count < cur.getCount(); count++) {
			cur.moveToPosition(count);
			ListItem listItemObj = new ListItem();
			listItemObj.name = cur.getString(cur.getColumnIndex(Account.ACCOUNT_NAME));
			long accountId = cur.getLong(cur.getColumnIndex("_id"));
			listItemObj.amount = DBProvider.getAccountTotalRevenue(context, accountId) - DBProvider.getAccountTotalExpense(context, accountId);
			listItemList.add(listItemObj);
		}
		if (cur != null)
			try {
				cur.close();
			} catch (Exception e) {
			}
		Binder.restoreCallingIdentity(identityToken);

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public int getCount() {
		return listItemList.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews remoteView = new RemoteViews(context.getPackageName(),
				R.layout.widget_account_list_item);

		// position must lie in 0 to getCount() - 1, the range the host requests.
		ListItem listItem = (ListItem) listItemList.get(position);
		remoteView.setTextViewText(R.id.name, listItem.name);
		remoteView.setInt(R.id.name, "setTextColor", appTheme.getTextColor());
		
		// A zero balance counts as credit.
		if(listItem.amount < 0)
		{
			remoteView.setInt(R.id.amount, "setTextColor", appTheme.getDebitAmountColor());
		}
		else
		{
			remoteView.setInt(R.id.amount, "setTextColor", appTheme.getCreditAmountColor());
		}
		
		// Example: -150.0 becomes "-150.0", and removing the dash gives "150.0", so only the color
		// set above shows that the balance is negative.
		String amountToShow = BigDecimal.valueOf(listItem.amount).toPlainString();
		amountToShow = amountToShow.replace("-", "");
		remoteView.setTextViewText(R.id.amount, Preferences.getFormattedCurrency(context, amountToShow ));


		Intent fillInIntent = new Intent(context, MainActivity.class);
		// Every row opens MainActivity with no per-row extras.
		// A row of a collection only fills in the template that the provider sets on the list.
		remoteView.setOnClickFillInIntent(R.id.account_row, fillInIntent);
		

		return remoteView;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, which matches hasStableIds returning false.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	class ListItem {
		String name;
		double amount;
	}
}
