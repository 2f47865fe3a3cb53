/*
 * Lists the accounts not flagged as deleted, with the total balance shown below. The user acts on
 * an account through a context menu or, when the screen is launched as a picker, chooses one and
 * returns it. onCreateView reads the picker flags from the arguments, and onActivityCreated stores
 * the context and runs loadContent, which wires the views and listeners and then calls updateList.
 * onResume calls updateList again, which rebuilds the adapter, restarts a cursor loader and then
 * has updateSummary recompute the balance and reapply theme colours. Deleting an account through
 * the confirm dialog also refreshes the summary and both kinds of home-screen widget.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterAccountList;
import com.selrivik.android.billsbudgetplanner.add.AccountTransfer;
import com.selrivik.android.billsbudgetplanner.add.AddAccount;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class AccountsListFragment extends Fragment {

	private SimpleCursorAdapter adapter;
	private ListView listView;
	/**
	 * is_payment_call and isSearchCall switch the list into picker mode. They are only set from
	 * the arguments and are never cleared.
	 */
	boolean is_payment_call = false, isSearchCall = false;
	Button addNew;
	TextView totalAmountDetails, totalAmount;
	Uri uri;
	Context context;double balance;
	Toolbar toolbar;
	TextView mTitle;
	/**
	 * Columns read by the loader. _id is needed by the cursor adapter, and it supplies the row id
	 * passed to the click and context-menu handlers.
	 */
	public static final String[] PROJECTION = { "_id",
		Account.ACCOUNT_NAME, Account.ACCOUNT_OPENING_BALANCE,
		Account.ACCOUNT_DESCRIPTION, "is_deleted" };
	ImageView recurrent;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lets this fragment add items to the host's options menu.
		setHasOptionsMenu(true);
		 Bundle bundle = this.getArguments();
		 if (bundle != null) {
			 if (bundle.getBoolean("ac_call")) {
					is_payment_call = true;
				}
			 if (bundle.getBoolean("ac_search_call")) {
					isSearchCall = true;
				}
	       }
		return inflater.inflate(R.layout.accounts_list, container, false);

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		 context = getActivity();
		Preferences.getisTabbedView(context);
		loadContent();
	}
	void loadContent(){
		View container = getView();
		toolbar = container.findViewById(R.id.toolbar);
		mTitle = toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.accounts);
		// The banner ad and the back arrow are set up only when the tabbed view is off or the
		// home-screen tab list lacks the accounts entry. Otherwise both steps are skipped.
		if (!Preferences.getisTabbedView(context) || !Preferences.getHomeScreenTabArray(context).contains(R.string.accounts)) {
					// Any exception while building the ad is swallowed, so the rest of the screen
					// still loads.
					try {
						// Create the adView.
						RelativeLayout ad_layout = container
							.findViewById(R.id.ad_layout);
					 	// Ads appear only for users who have not upgraded and whose trial has
					 	// expired. Everyone else gets the ad area hidden.
					 	if (!Preferences.getIsUpgraded(context) && Utils.getIsTrailExpired(context)) {
						MobileAds.initialize(context, new OnInitializationCompleteListener() {
							@Override
							public void onInitializationComplete(InitializationStatus initializationStatus) {}
						});
						ad_layout.setVisibility(View.VISIBLE);
						LayoutInflater mInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        View hView = mInflater.inflate(R.layout.ad_layout, null);
				        ad_layout.addView(hView);
				        final AdView mAdView = (AdView) hView.findViewById(R.id.adView);
				        // The ad view stays hidden until onAdLoaded reports content, so an empty
				        // banner never takes up space. A failed load hides it again.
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
				
				        AdRequest adRequest = new AdRequest.Builder().build();
						mAdView.loadAd(adRequest);
					 	} else {
					 		ad_layout.setVisibility(View.GONE);
					 		
					 	}	
					} catch (Exception e) {
					}	
					toolbar.setNavigationIcon(R.drawable.ic_action_back);
					// Tints the back arrow white. SRC_ATOP keeps the icon's shape and replaces
					// only its colour.
					toolbar.getNavigationIcon().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);
					toolbar.setNavigationOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							getActivity().finish();
						}
					});

				}	
		listView = container.findViewById(android.R.id.list);
		listView
				.setOnCreateContextMenuListener(this);
				recurrent = container.findViewById(R.id.recurrent);
				recurrent.setImageResource(R.drawable.recursive_icon);
		// In either picker mode, the button for recurring transfers is hidden.
		if(is_payment_call || isSearchCall)
			recurrent.setVisibility(View.GONE);
		addNew = container.findViewById(R.id.add_to_list);
		// In search mode the add button reads "All", and tapping it returns id -1 with an empty
		// name instead of opening AddAccount.
		if(isSearchCall)
			addNew.setText(R.string.all);
		else addNew.setText(R.string.add_account);

		addNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSearchCall)
					((AccountFragmentActivity) getActivity()).finishAccountsDialog(
							-1, "");
				else {
				Intent intent = new Intent(context, AddAccount.class);
				startActivity(intent);
				}
			}
		});
		totalAmountDetails = container
				.findViewById(R.id.total_amount_details);
		totalAmountDetails.setText(R.string.balance);
		totalAmount = container
				.findViewById(R.id.total_amount);
		recurrent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recurring transfers use the same upgraded/trial check as the ads, so users who
				// fail it see the upgrade dialog instead.
				if (!Preferences.getIsUpgraded(context) && Utils.getIsTrailExpired(context)) {
					Utils.showUpgradeDialog(context);
				} else {
					Intent intent = new Intent(context, RecurrentTransfersList.class);
					startActivity(intent);
				}
			
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// In picker mode, a tap returns the row's id and name through the host, and the
				// cast requires the host to be AccountFragmentActivity. Otherwise a tap opens the
				// same context menu a long press would.
				if (is_payment_call || isSearchCall) {
					Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
					if (cursor == null)
						return;
					((AccountFragmentActivity) getActivity()).finishAccountsDialog(
							id, cursor.getString(cursor
									.getColumnIndex(Account.ACCOUNT_NAME)));

				} else {
					listView.showContextMenuForChild(view);
				}

			}
		});
		updateList();
	}

	/**
	 * Builds the adapter with no cursor and fills it when the loader finishes, then recomputes the
	 * summary. Because it restarts loader 0, the second call from onResume replaces the earlier
	 * load instead of adding another one.
	 */
	void updateList() {

		String[] fromColumns = { Account.ACCOUNT_NAME };
		adapter = new SimpleCursorAdapterAccountList(context,
				R.layout.payment_list_item, null, fromColumns, new int[] {
						android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		// The IS NULL branch is needed because in SQL, comparing NULL with != gives NULL rather
		// than true. Without it, rows that never had is_deleted set would be dropped.
		final String where =
				"( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED +" )";
		LoaderManager.getInstance(this).restartLoader(0, null,
				new LoaderManager.LoaderCallbacks<Cursor>() {

					@Override
					public Loader<Cursor> onCreateLoader(int arg0,
							Bundle arg1) {
						return new CursorLoader(context,
								Account.CONTENT_URI, PROJECTION, where,
								null, Account.DEFAULT_SORT_ORDER);
					}

					// Hands the new cursor to the adapter. swapCursor does not close the old
					// cursor, which stays owned by the loader.
					@Override
					public void onLoadFinished(
							Loader<Cursor> arg0, Cursor cursor) {
						((SimpleCursorAdapterAccountList) listView.getAdapter())
								.swapCursor(cursor);
					}

					// On reset, the adapter drops its cursor so it holds no reference to one the
					// loader is closing.
					@Override
					public void onLoaderReset(Loader<Cursor> arg0) {
						((SimpleCursorAdapterAccountList) listView.getAdapter())
								.swapCursor(null);
					}
				});

		// The balance comes straight from the provider, not from the loaded cursor, so it does not
		// wait for the loader to finish.
		updateSummary();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		// Menus built for other views carry info that is not AdapterContextMenuInfo. A failed cast
		// ends the method without building a menu.
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);
		if (cursor == null) {
			return;
		}

		// Picker modes get no menu items, so a long press there shows nothing.
		if (!is_payment_call && !isSearchCall) {
			getActivity().getMenuInflater().inflate(R.menu.accounts_context_menu, menu);
			 menu.setHeaderTitle(cursor.getString(cursor
					.getColumnIndex(Account.ACCOUNT_NAME)));
			// Adds any activities registered under the alternative category for this account's
			// URI, for example the accounts URI with "12" appended for id 12.
			Intent intent = new Intent(null, Uri.withAppendedPath(
					Account.CONTENT_URI, Integer.toString((int) info.id)));
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
					new ComponentName(context, AccountsListFragment.class), null,
					intent, 0, null);
			// The transfer item is forced enabled and visible, whatever the menu resource says.
			MenuItem item = menu.findItem(R.id.context_account_transfer);
			item.setEnabled(true);
			item.setVisible(true);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {

			return false;
		}
		// Stored in a field because the delete dialog's Yes listener reads it later. The id is
		// copied into a final local for the same listener.
		uri = ContentUris.withAppendedId(Account.CONTENT_URI,
				info.id);
		final long id = info.id;
		Intent intent;
		switch (item.getItemId()) {

		case R.id.context_account_delete:
			final Dialog dialog = new Dialog(context,R.style.FullHeightDialog);

			dialog.setContentView(R.layout.dialog);
			dialog.setCancelable(true);
			final AppTheme appTheme = Preferences.getAppTheme(context);
			// Adding buttons
			TextView title = dialog.findViewById(R.id.title);
			TextView tvmessagedialogtext = dialog
					.findViewById(R.id.tvmessagedialogtext);

			title.setText(R.string.LDeleteConfirm);
			tvmessagedialogtext.setText(R.string.account_delete_message);
			Button bmessageDialogYes = dialog
					.findViewById(R.id.bmessageDialogYes);
			Button bmessageDialogNo = dialog
					.findViewById(R.id.bmessageDialogNo);
			LinearLayout mainLayout = dialog
					.findViewById(R.id.mainLayout);
			LinearLayout titleLayout = dialog
					.findViewById(R.id.titleLayout);
			if (Preferences.getIsDarkTheme(context)) {
				mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
				titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
			}
			title.setTextColor(appTheme.getTitleColor());

			if (appTheme.isMainButtonImage())
				bmessageDialogYes.setBackgroundResource(appTheme
						.getMainButtonImage());
			else
				bmessageDialogYes.setBackgroundColor(appTheme
						.getMainButtonColor());
			bmessageDialogYes.setTextColor(appTheme.getMainButtonTextColor());

			if (appTheme.isOtherButtonImage())
				bmessageDialogNo.setBackgroundResource(appTheme
						.getOtherButtonImage());
			else
				bmessageDialogNo
						.setBackgroundColor(appTheme.getOtherButtonColor());
			bmessageDialogNo.setTextColor(appTheme.getOtherButtonTexttColor());

			tvmessagedialogtext.setTextColor(appTheme.getTextColor());

			bmessageDialogYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// After the row is removed, a deleted default account is reset to id 0 and an
					// empty name, and then the balance and widgets are refreshed.
					context.getContentResolver().delete(uri, null, null);
					if (Preferences.getDefaultAccountId(context) == id) {
						Preferences.setDefaultAccountId(context, 0L);
						Preferences.setDefaultAccountName(context, "");
					}
					updateSummary();
					updateWidget();
					dialog.dismiss();
				}
			});

			bmessageDialogNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					dialog.dismiss();
				}
			});

			dialog.show();
			return true;

		case R.id.context_account_edit:

			intent = new Intent(context, AddAccount.class);
			// The account id goes to AddAccount as a string under "_id".
			intent.putExtra("_id", "" + info.id);
			startActivity(intent);

			return true;

		case R.id.context_account_transfer:

			intent = new Intent(context,
					AccountTransfer.class);
			// The transfer screen gets the source account id as a string under the payment
			// account-id key.
			intent.putExtra(Payment.ACCOUNT_ID,"" + info.id);
			startActivity(intent);

			return true;
		case R.id.context_account_view_trans:

			intent = new Intent(context,
					ViewTransaction.class);
			// The name is read from the row at the long-pressed position. If that row is gone, the
			// item still counts as handled.
			Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);
			if (cursor == null)
				return true;
			intent.putExtra(Account.ACCOUNT_NAME, cursor.getString(cursor
					.getColumnIndex(Account.ACCOUNT_NAME)));
			intent.putExtra(Payment.ACCOUNT_ID, "" + info.id);
			startActivity(intent);
			return true;
		}
		// Items this switch does not handle, including alternative-category entries, are passed to
		// the superclass.
		return super.onContextItemSelected(item);

	}
	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
		updateList();
	}
	 /**
	  * The balance is total revenue minus total expense. For example, 1500 - 400 gives 1100.0,
	  * which is passed to getFormattedCurrency as the string "1100.0", after which the theme is
	  * reapplied.
	  */
	 void updateSummary() {
		 balance = DBProvider.getTotalRevenue(context)
	 				- DBProvider.getTotalExpense(context);
	 		totalAmount.setText(Preferences.getFormattedCurrency(context, balance + ""));
	 		updateUI();
		 
	 }
	 
	 /**
	  * The main-button style goes on both the add and recurrent buttons, as a drawable or a plain
	  * colour depending on the theme. In dark theme, the backgrounds, toolbar, title and header
	  * line also take theme colours.
	  */
	 private void updateUI() {
			View container = getView();
			
			LinearLayout ll_container = container
					.findViewById(R.id.mainLayout);
			RelativeLayout header = container
					.findViewById(R.id.header);
			AppTheme appTheme = Preferences.getAppTheme(context);
			// The divider starts as the light background colour and switches to the theme
			// background in dark mode, so the 12-unit gap between rows matches the page.
			ColorDrawable color = new ColorDrawable(getResources().getColor(
					R.color.background_color));
			if (appTheme.isMainButtonImage()) {
				addNew.setBackgroundResource(appTheme
						.getMainButtonImage());
				recurrent.setBackgroundResource(appTheme
						.getMainButtonImage());
			}
			else {
				addNew.setBackgroundColor(appTheme.getMainButtonColor());
				recurrent.setBackgroundColor(appTheme.getMainButtonColor());
			}				
			addNew.setTextColor(appTheme.getMainButtonTextColor());
			if (Preferences.getIsDarkTheme(context)) {
				ll_container.setBackgroundColor(appTheme.getBackgroundColor());
				header.setBackgroundColor(appTheme.getBackgroundColor());
				toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
				mTitle.setTextColor(appTheme.getTextColor());
				container.findViewById(R.id.header_line).setBackgroundColor(
						appTheme.getHeaderLineColor());
				color = new ColorDrawable(appTheme.getBackgroundColor());
			}
			listView.setDivider(color);
			listView.setDividerHeight(Utils.getDipsFromPixel(12, context));
		}
	 /**
	  * Does the same widget refresh as the host activity, but through getActivity(), so the
	  * fragment must be attached. It runs from the delete confirmation.
	  */
	 void updateWidget()
		{
			 
		    	 Intent intent = new Intent( context ,WidgetProvider.class);
		         
		         intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		         
		         int[] ids = AppWidgetManager.getInstance(getActivity().getApplication())
		                 .getAppWidgetIds(new ComponentName(getActivity().getApplication(), WidgetProvider.class));
		         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		         getActivity().sendBroadcast(intent);
		         
		         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	 Intent ilast = new Intent(context,WidgetProviderAccountsBalance.class);
			         ilast.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			         AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity().getApplication());
			         int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
			                 WidgetProviderAccountsBalance.class));
			         widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.lists);
			         
			         
			         ilast.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetIds);
			         getActivity().sendBroadcast(ilast);
		        	 	
		         }
		}
}
