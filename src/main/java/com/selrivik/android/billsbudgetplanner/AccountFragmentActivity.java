/*
 * Hosts the account list fragment inside a themed window with no title bar. It copies the caller's
 * "ac_call" and "ac_search_call" extras into the fragment's arguments, so the list knows whether
 * to act as a picker. In picker use, the fragment calls back into finishAccountsDialog, which
 * returns the chosen account to the caller as an activity result and closes the screen.
 */
package com.selrivik.android.billsbudgetplanner;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selrivik.android.billsbudgetplanner.db.Account;

public class AccountFragmentActivity extends AppCompatActivity  {
	/**
	 * Makes sure the no-title request is made only once per instance. The request has to come
	 * before setContentView adds content, and any exception it throws is ignored so the screen
	 * still opens.
	 */
	boolean isNoTitleCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is built with it.
		setTheme(Preferences.getAppTheme(getBaseContext())
				.getSherlockTheme());
		super.onCreate(savedInstanceState);
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.fragment_activity);

		
		Intent intent = getIntent();
		Fragment details = new AccountsListFragment();
		Bundle args = new Bundle();
		
		// A launch without data is given the accounts content URI, so getIntent().getData() is
		// never null after this point.
		if (intent.getData() == null) {
			intent.setData(Account.CONTENT_URI);
		} 
		if (intent.hasExtra("ac_call"))
			args.putBoolean("ac_call", true);
		if (intent.hasExtra("ac_search_call"))
			args.putBoolean("ac_search_call", true);
		details.setArguments(args);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replace whatever is in the fragment_container view with this fragment
		transaction.replace(R.id.fragment_container, details);
		// Commit the transaction
		transaction.commit();

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Returns the account with result code 1893. The id is sent as a string, so id 7 arrives as
	 * "7", and the search "All" choice (id -1, empty name) arrives as "-1" with an empty name.
	 */
	public void finishAccountsDialog(long id, String name) {
		Intent intent = new Intent();
		intent.putExtra("ac_id", "" + id);
		intent.putExtra("ac_name", name);

		setResult(1893, intent);
		finish();
	}
	/**
	 * Asks every WidgetProvider instance to refresh. On API 11 and up it also marks the lists view
	 * of each balance widget as changed, then broadcasts an update to those widgets too.
	 */
	void updateWidget()
	{
		 
	    	 Intent intent = new Intent( this ,WidgetProvider.class);
	         
	         intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	         
	         int[] ids = AppWidgetManager.getInstance(getApplication())
	                 .getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
	         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
	         sendBroadcast(intent);
	         
	         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	 Intent ilast = new Intent(this,WidgetProviderAccountsBalance.class);
		         ilast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		         AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
		         int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getApplication(),
		                 WidgetProviderAccountsBalance.class));
		         widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.lists);
		         
		         
		         ilast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
		         sendBroadcast(ilast);
	        	 	
	         }
	}
}
