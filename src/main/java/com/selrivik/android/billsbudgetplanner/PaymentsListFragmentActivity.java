/*
 * Checks the payment type passed in the launching intent and shows a PaymentsListFragment for it
 * inside R.id.fragment_container. If the type is missing or invalid, onCreate shows an error toast
 * and closes the activity instead. finishAccountsDialog returns a chosen account to the caller,
 * and updateWidget refreshes the home-screen widgets.
 */
package com.selrivik.android.billsbudgetplanner;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.selrivik.android.billsbudgetplanner.db.Account;

public class PaymentsListFragmentActivity extends AppCompatActivity {
	boolean isNoTitleCalled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in place before any view is inflated.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// Request the no-title window feature only once
		if(!isNoTitleCalled){
			// requestWindowFeature throws once content has been added, and that exception is
			// ignored here.
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			catch (Exception ex){}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());

		setContentView(R.layout.fragment_activity);

		final Intent intent = getIntent();

		// Setting the data on the same Intent object means later getIntent().getData() calls see
		// the account URI.
		if (intent.getData() == null) {
			intent.setData(Account.CONTENT_URI);
		}

		String type = intent.getStringExtra(Utils.PAYMENT_TYPE_KEY);
		int intType;
		// A missing, non-numeric or unknown type ends the same way: a toast, finish() and an early
		// return, so no fragment is created.
		if(type == null) {
			Toast.makeText(getBaseContext(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		else {
			try{
				intType = Integer.parseInt(type);
			}
			catch(NumberFormatException ex) {
				Toast.makeText(getBaseContext(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
			if(intType != Utils.DEBIT && intType != Utils.CREDIT) {
				Toast.makeText(getBaseContext(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		
		PaymentsListFragment list = new PaymentsListFragment();
		Bundle bundle = new Bundle();
		// The parsed int is turned back into a string, so "01" reaches the fragment as "1".
		bundle.putString(Utils.PAYMENT_TYPE_KEY, "" + intType);
		list.setArguments(bundle);
		
		// Execute a transaction, replacing any existing fragment
		// with this one inside the frame.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, list);
		ft.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void finishAccountsDialog(long id, String name) {
	    Intent intent = new Intent();
	    intent.putExtra("ac_id", "" + id);
	    intent.putExtra("ac_name", name);
	    // The caller receives result code 1893, not RESULT_OK, with the id as a string under
	    // "ac_id".
	    setResult(1893, intent);
	    finish();
	}
	
	void updateWidget(){
		Intent intentForHome = new Intent(this, WidgetProvider.class);
		intentForHome.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		intentForHome.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intentForHome);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Intent intent = new Intent(this, WidgetProviderAccountsBalance.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
			ids = mgr.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderAccountsBalance.class));
			// On HONEYCOMB and later, the balance widgets' R.id.lists collection is also told its
			// data changed, so its rows reload.
			mgr.notifyAppWidgetViewDataChanged(ids, R.id.lists);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
	        sendBroadcast(intent);
		}
	}
}
