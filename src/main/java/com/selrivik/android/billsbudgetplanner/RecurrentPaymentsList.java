/*
 * Shows the non-deleted recurrent payments from the Recursive content provider in a list, with a
 * row count, an add button and a per-row context menu for editing or deleting. onCreate sets the
 * theme, the optional banner ad, the toolbar and the buttons, then calls updateList, which builds
 * a fresh adapter and restarts a cursor loader whose callbacks fill the list and the count. The
 * activity's intent data URI is shared by the loader, the context menu and the delete step. The
 * uri field is set when a menu item is picked and read later by the delete dialog's confirm
 * button. After a delete, the list is reloaded and the home-screen widgets are told to refresh.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterRecursiveList;
import com.selrivik.android.billsbudgetplanner.add.AddRecurrentPayment;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class RecurrentPaymentsList extends AppCompatActivity {
	Toolbar toolbar;
	Button addNew;	
	TextView mTitle;

	TextView totalAmountDetails;
	TextView totalAmount;

	private SimpleCursorAdapter adapter;
	private ListView listView;
	/**
	 * Row URI of the item last chosen from the context menu; the delete dialog's yes handler reads
	 * it after onContextItemSelected has returned.
	 */
	Uri uri;

	/**
	 * Lets requestWindowFeature run at most once per instance; the request has to come before
	 * setContentView, and any exception from it is ignored.
	 */
	boolean isNoTitleCalled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is built with it.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		if(!isNoTitleCalled)
		{
			try
			{
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			catch (Exception e) {
				
			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());		
		setContentView(R.layout.listview);

		try
		{
			RelativeLayout an = (RelativeLayout)findViewById(R.id.ad_layout);
			// The banner is loaded only when the app is not upgraded and the trial has expired;
			// otherwise the ad container is hidden. Any exception in this block is swallowed and
			// screen setup carries on.
			if(!Preferences.getIsUpgraded(getBaseContext()) && Utils.getIsTrailExpired(getBaseContext()))
			{
	          MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});
	        	an.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.ad_layout, null);
				an.addView(layout);
	        	final AdView mAdView = (AdView) layout.findViewById(R.id.adView);
	        	// The ad view stays hidden until onAdLoaded reports a filled ad, so a failed load
	        	// leaves no empty space.
	        	mAdView.setVisibility(View.GONE);
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						mAdView.setVisibility(View.VISIBLE);
					}
					public void onAdFailedToLoad(int errorCode) {
						mAdView.setVisibility(View.GONE);
					}
				});
				mAdView.loadAd(new AdRequest.Builder().build());
			}
			else
			{
				an.setVisibility(View.GONE);
			}
		}catch(Exception e){}
        // Captured as final so the add button's listener can start the editor with it.
        final Context context = getBaseContext();
        Intent intent=getIntent();
        
        // Without incoming data the screen falls back to Recursive.CONTENT_URI, which the loader,
        // the context-menu row URIs and the delete all build on.
        if(intent.getData()==null)
			intent.setData(Recursive.CONTENT_URI);
				
		toolbar = findViewById(R.id.toolbar);
		mTitle = ((TextView)toolbar.findViewById(R.id.toolbar_title));
		mTitle.setText(R.string.recurrent_payments);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RecurrentPaymentsList.this.finish();
			}
		});
		
		addNew = (Button)findViewById(R.id.add_to_list);		
		addNew.setText(R.string.add_transaction);
		addNew.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// No "_id" extra is passed here, unlike the edit path in onContextItemSelected.
				Intent i=new Intent(context, AddRecurrentPayment.class);				
				startActivity(i);
				
			}
		});	
		listView = (ListView)findViewById(android.R.id.list);
		listView.setOnCreateContextMenuListener(this);

		totalAmountDetails = (TextView) findViewById(R.id.total_amount_details);
		totalAmount = (TextView) findViewById(R.id.total_amount);

	    totalAmountDetails.setText(R.string.total);
		
		// Long presses and the plain taps routed through showContextMenuForChild both end up in
		// onCreateContextMenu.
		registerForContextMenu(listView);
		// Runs last because it uses listView and totalAmount, which must already be assigned.
		updateList();
	}		
	
	 /**
	  * Safe to call again, as the delete confirmation does: each call replaces the adapter and
	  * restarts loader 0, so the query runs again.
	  */
	 void updateList()
	{
		 
		 // The IS NULL test is needed because in SQL a NULL is_deleted compared with != yields
		 // NULL, which would drop never-deleted rows. The second condition keeps only rows typed
		 // as payments.
		 final String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND "+Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER+" = "+Utils.RECURRENT_TYPE_PAYMENT;
		 final String[] columns = {Recursive.CONTACT_NAME};
		 // The adapter starts with no cursor; the loader supplies one later.
		 adapter=new SimpleCursorAdapterRecursiveList(this, R.layout.list_item ,null, columns,new int[]{android.R.id.text1,android.R.id.text2});
		 listView.setAdapter(adapter);						
		
			LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks=new LoaderManager.LoaderCallbacks<Cursor>()
			{

				@Override
				public Loader<Cursor> onCreateLoader(int id, Bundle args) {
					
					// Queries the intent's data URI with PROJECTION, the filter above and the
					// provider's default sort order.
					return new CursorLoader(RecurrentPaymentsList.this.getBaseContext(), RecurrentPaymentsList.this.getIntent().getData(), PROJECTION, where, null, Recursive.DEFAULT_SORT_ORDER);
				}

				@Override
				public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
					((SimpleCursorAdapterRecursiveList) listView.getAdapter()).swapCursor(cursor);
					totalAmount.setText(""+listView.getAdapter().getCount());
				}

				@Override
				public void onLoaderReset(Loader<Cursor> loader) {
					((SimpleCursorAdapterRecursiveList) listView.getAdapter()).swapCursor(null);
					totalAmount.setText(""+listView.getAdapter().getCount());
				}
				
			};
						
			// restartLoader, unlike initLoader, discards any earlier loader, so the new callbacks
			// and adapter receive a fresh query.
			getSupportLoaderManager().restartLoader(0, null, mLoaderCallbacks);
		
			AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter , View view ,int position,long id) {
					// A single tap opens the same edit/delete menu as a long press.
					listView.showContextMenuForChild(view);
				}
			};
		
			   listView.setOnItemClickListener(listener);
			   // At this point the new adapter has no cursor yet, so the count shows 0 until
			   // onLoadFinished updates it.
			   updateUI();
    }

	/**
	 * Columns loaded for each row. The cursor adapter needs "_id", and CONTACT_NAME is both
	 * displayed and used as the context-menu title.
	 */
	public static final String[] PROJECTION = new String[] {
			"_id",
			Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID,
			Recursive.CONTACT_ID,
			Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID,
			Recursive.CONTACT_NAME,
			Recursive.AMOUNT,
			Recursive.PAYMENT_MODE,
			Recursive.REMIND_BEFORE,
			Recursive.PAYMENT_DATE,
			Recursive.DESCRIPTION,			
			Recursive.REMINDER_DATE,
			Recursive.RECURSIVE_END_DATE,
			Recursive.RECURSIVE_TYPE,
			Recursive.TYPE,
			Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER
	};

	/**
	 * Re-applies the theme's button, background and text colours. The divider uses the resource
	 * background colour unless the dark theme replaces it, and its height comes from
	 * Utils.getDipsFromPixel(12, ...).
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout)findViewById(R.id.header);
	   AppTheme invoiceTheme = Preferences.getAppTheme(getBaseContext());    	   
	   		if (invoiceTheme.isMainButtonImage()) {
	   			addNew.setBackgroundResource(invoiceTheme.getMainButtonImage());
	   		} else {
					addNew.setBackgroundColor(invoiceTheme.getMainButtonColor());
			   }
		addNew.setTextColor(invoiceTheme.getMainButtonTextColor());
		ColorDrawable listDivider= new ColorDrawable(getResources().getColor(R.color.background_color));
		// Refreshes the count from the adapter as it currently stands.
		totalAmount.setText(""+listView.getAdapter().getCount());
		if(Preferences.getIsDarkTheme(getBaseContext())){
			mainLayout.setBackgroundColor(invoiceTheme.getBackgroundColor());
			header.setBackgroundColor(invoiceTheme.getBackgroundColor());
			toolbar.setBackgroundColor(invoiceTheme.getHeaderLineColor());
			mTitle.setTextColor(invoiceTheme.getTextColor());
			findViewById(R.id.header_line).setBackgroundColor(invoiceTheme.getHeaderLineColor());
			listDivider = new ColorDrawable(invoiceTheme.getBackgroundColor());
		}
		listView.setDivider(listDivider);
		listView.setDividerHeight(Utils.getDipsFromPixel(12,getBaseContext()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the theme whenever the screen comes back into view.
		updateUI();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		 AdapterView.AdapterContextMenuInfo info;
	        try
	        {
	                // Any other menuInfo type means the menu came from no list row, so no menu is
	                // built.
	                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        } catch (ClassCastException e) {
	               return;
	        }

	        // The adapter returns its cursor moved to the pressed row; with no cursor loaded yet,
	        // no menu is shown.
	        Cursor cursor = (Cursor) adapter.getItem(info.position);

	       if (cursor == null) {              
	               return;
	       }
		getMenuInflater().inflate(R.menu.list_context_menu, menu);			
		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex(Recursive.CONTACT_NAME)));
		
		// Targets the pressed row, for example the data URI with "/7" appended for id 7, in the
		// alternative category.
		Intent intent = new Intent(null, Uri.withAppendedPath(getIntent().getData(), Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

		// Adds menu entries for every activity that declares it handles this alternative intent.
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,new ComponentName(this, RecurrentPaymentsList.class), null, intent, 0, null);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info;
	        try
	        {
	                info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        } catch (ClassCastException e) {
	               return false;
	        }
	   	// The row URI is stored in the field because the delete dialog's listener runs later.
	   	uri = ContentUris.withAppendedId(getIntent().getData(), info.id);
	   	
		switch (item.getItemId()) {
			case R.id.context_edit:	
				Intent i=new Intent(getBaseContext(), AddRecurrentPayment.class);				
				// The editor receives the row id as a string, for example "7".
				i.putExtra("_id", ""+info.id);
				startActivity(i);	
				return true;			
				
			case R.id.context_delete:
				// Confirmation dialog styled from the current theme; nothing is deleted unless yes
				// is pressed.
				final Dialog deleteDialog=new Dialog(RecurrentPaymentsList.this, R.style.FullHeightDialog);
				
				deleteDialog.setContentView(R.layout.dialog);
				deleteDialog.setCancelable(true);
				TextView title=(TextView)deleteDialog.findViewById(R.id.title);
				TextView deleteText=(TextView)deleteDialog.findViewById(R.id.tvmessagedialogtext);
				
				title.setText(R.string.LDeleteConfirm);
				deleteText.setText(R.string.delete_recursive_payment_alert);
				
				final Button yesButton=(Button)deleteDialog.findViewById(R.id.bmessageDialogYes);
				Button noButton=(Button)deleteDialog.findViewById(R.id.bmessageDialogNo);
				 
				AppTheme invoiceTheme = Preferences.getAppTheme(getBaseContext());
				LinearLayout mainLayout = (LinearLayout)deleteDialog.findViewById(R.id.mainLayout);
				LinearLayout titleLayout = (LinearLayout)deleteDialog.findViewById(R.id.titleLayout);
				if(Preferences.getIsDarkTheme(RecurrentPaymentsList.this)){		
					mainLayout.setBackgroundColor(invoiceTheme.getBackgroundColor());
					titleLayout.setBackgroundColor(invoiceTheme.getHeaderLineColor());
				}
				title.setTextColor(invoiceTheme.getTitleColor());
				
		   		if (invoiceTheme.isMainButtonImage()) {
		   			yesButton.setBackgroundResource(invoiceTheme.getMainButtonImage());
		   		} else {
			   					yesButton.setBackgroundColor(invoiceTheme.getMainButtonColor());
		   			   }
				yesButton.setTextColor(invoiceTheme.getMainButtonTextColor());       
		   		if (invoiceTheme.isOtherButtonImage()) {
			   			noButton.setBackgroundResource(invoiceTheme.getOtherButtonImage());
		   		} else {
			   			noButton.setBackgroundColor(invoiceTheme.getOtherButtonColor());
		   			   }
				noButton.setTextColor(invoiceTheme.getOtherButtonTexttColor());
				deleteText.setTextColor(invoiceTheme.getTextColor());

				yesButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Deletes the row first, then reloads the list and notifies the
								// widgets so both reflect the removal.
								getContentResolver().delete(uri,null,null);
								deleteDialog.dismiss();
								updateList();
								updateWidget();
							}
						});
				
				noButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();						
					}
				});				
				deleteDialog.show();	
				
				return true;
			}
		
		// Item ids not handled above, including the alternative intent entries, go to the default
		// handling.
		return super.onContextItemSelected(item);
		}

	/**
	 * Broadcasts an update request with all current ids to WidgetProvider. On Honeycomb and later
	 * it also marks the accounts-balance widgets' R.id.lists collection as changed so it fetches
	 * its data again, then broadcasts an update request to them too.
	 */
	void updateWidget()
	{
		Intent intent= new Intent(this,WidgetProvider.class);		
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE); 					
		AppWidgetManager manager=AppWidgetManager.getInstance(getApplication());					
		int[] ids=manager.getAppWidgetIds(new ComponentName(getApplication(),WidgetProvider.class));		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);	
		sendBroadcast(intent);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Intent intentAccountBalance= new Intent(this,WidgetProviderAccountsBalance.class);						
			intentAccountBalance.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);  
			AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());		
			int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(getApplication(),WidgetProviderAccountsBalance.class));		
			mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lists);
			intentAccountBalance.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);	
			sendBroadcast(intentAccountBalance);
		}
		
	}

}
