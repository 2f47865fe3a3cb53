/*
 * Lists the recurring bills stored under the Recursive content URI and keeps the header count, the
 * theme colours and the home widgets in step with them. onCreate builds the views, sets up a
 * banner ad only for non-upgraded users whose trial has expired, and calls updateList. updateList
 * loads the rows through a CursorLoader, and updateUI applies the theme. Tapping a row opens its
 * context menu, where Edit opens AddRecurrentBill and Delete removes the row, with or without a
 * confirmation dialog. After a delete, the list is reloaded and the widgets are told to refresh.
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
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterRecursiveList;
import com.selrivik.android.billsbudgetplanner.add.AddRecurrentBill;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class RecurrentBillsList extends AppCompatActivity {
	
	private ListView listView;
	private SimpleCursorAdapter adapter;
	Button addNew;

	/**
	 * Columns read for each row; the where clause in updateList also filters on these Recursive
	 * fields.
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
		Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER,
	};

	Toolbar toolbar;
	TextView mTitle;

	boolean isNoTitleCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// Request the no-title window feature only once
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception ex) {
			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());

		setContentView(R.layout.listview);

		try {
			RelativeLayout mAdContainer = (RelativeLayout) findViewById(R.id.ad_layout);

			// Ads are set up only when both conditions hold: the app is not upgraded and the trial
			// has expired. In every other case the ad container is hidden.
			if (!Preferences.getIsUpgraded(getBaseContext()) && Utils.getIsTrailExpired(getBaseContext())) {
						MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
							@Override
							public void onInitializationComplete(InitializationStatus initializationStatus) {

							}
						});

							mAdContainer.setVisibility(View.VISIBLE);
						LayoutInflater inflator = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View ad = inflator.inflate(R.layout.ad_layout, null);
							mAdContainer.addView(ad);

						final AdView mAdView = (AdView) ad.findViewById(R.id.adView);
							// The AdView stays hidden until onAdLoaded fires, so no empty banner
							// space shows while the ad loads or after it fails.
							mAdView.setVisibility(View.GONE);

							mAdView.setAdListener(new AdListener() {
								@Override
								public void onAdLoaded(){
									mAdView.setVisibility(View.VISIBLE);
								}

								public void onAdFailedToLoad(int error){
									mAdView.setVisibility(View.GONE);
								}
							});

							AdRequest adRequest = new AdRequest.Builder().build();
							mAdView.loadAd(adRequest);

			} else {
				mAdContainer.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
		}

		final Context context = getBaseContext();

		final Intent intent = getIntent();

		// Later loader queries and context-menu URIs are built from getIntent().getData(), so it
		// defaults to Recursive.CONTENT_URI when the launcher supplied none.
		if (intent.getData() == null) {
			intent.setData(Recursive.CONTENT_URI);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.recurrent_bill);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		totalAmountDetails = (TextView) findViewById(R.id.total_amount_details);
		totalAmount = (TextView) findViewById(R.id.total_amount);
		totalAmountDetails.setText(R.string.total);

		try {
			ImageView headerImageView = (ImageView) findViewById(
					R.id.header_image_bg);
			headerImageView.setBackgroundResource(R.drawable.bg_icons);
		} catch (Exception ex) {
		}

		addNew = (Button) findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_bill);
		addNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddRecurrentBill.class);
				startActivity(intent);
			}
		});

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
				// A plain tap opens the same context menu as a long press, so Edit and Delete are
				// reached with one touch.
				listView.showContextMenuForChild(itemView);
			}
		});
        registerForContextMenu(listView);
		updateList();
	}
	
	void updateList() {
		// Keeps rows whose is_deleted is NULL or differs from Utils.IS_DELETED. The kind column
		// must be NULL, empty, 0 or Utils.RECURRENT_TYPE_BILL, so a row with no kind recorded
		// counts as a bill. For example, a row with is_deleted NULL and kind 0 is shown.
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND  ( "
			+ Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " IS NULL OR "
			+ Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " = '' OR "
			+ Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " = 0 OR "
			+ Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " = "
			+ Utils.RECURRENT_TYPE_BILL
			+ " ) ";

		String[] mDataColumns = {
				Recursive.CONTACT_NAME};
		int[] mViewIDs = {
				android.R.id.text1,
				android.R.id.text2};
		// A fresh adapter with no cursor is built on every call; the loader callbacks later swap
		// the query result into whichever adapter the list holds at that moment.
		adapter = new SimpleCursorAdapterRecursiveList(this, // The Context for the ListView
				R.layout.list_item, // Points to the XML for a list item
				null, mDataColumns, mViewIDs);

		listView.setAdapter(adapter);
		// restartLoader with id 0 drops any earlier loader of that id and queries again. This is
		// how deleteRecurrentBill gets fresh rows.
		getSupportLoaderManager().restartLoader(0, null, new LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				CursorLoader loader = new CursorLoader(getBaseContext(), getIntent().getData(),
						PROJECTION, where, null, Recursive.DEFAULT_SORT_ORDER);
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				((SimpleCursorAdapterRecursiveList) listView.getAdapter()).swapCursor(cursor);
				// The header's "total" is the number of listed bills, not a sum of amounts.
				totalAmount.setText("" + listView.getAdapter().getCount());
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				((SimpleCursorAdapterRecursiveList) listView.getAdapter()).swapCursor(null);
				totalAmount.setText("" + listView.getAdapter().getCount());
			}
		});
		// updateUI reads the adapter's count at this point, which can be before the loader has
		// delivered rows; onLoadFinished sets the real count afterwards.
		updateUI();
	}
	
	TextView totalAmountDetails;
	TextView totalAmount;
	
	/**
	 * Also called from onResume, so theme changes made elsewhere show up when the user comes back.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		if(appTheme.isMainButtonImage()) {
			addNew.setBackgroundResource(appTheme.getMainButtonImage());
		}
		else {
			addNew.setBackgroundColor(appTheme.getMainButtonColor());
		}
		addNew.setTextColor(appTheme.getMainButtonTextColor());
		
		// The divider uses the light background colour unless the dark-theme branch below replaces
		// it with the theme's background colour.
		ColorDrawable dividerDrawable = new ColorDrawable(getResources().getColor(R.color.background_color));
		
		totalAmount.setText("" + listView.getAdapter().getCount());

		if(Preferences.getIsDarkTheme(getBaseContext())){
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
			findViewById(R.id.header_line).setBackgroundColor(appTheme.getHeaderLineColor());
			dividerDrawable = new ColorDrawable(appTheme.getBackgroundColor());
		}

		listView.setDivider(dividerDrawable);
		// The divider height is 12 converted through Utils.getDipsFromPixel.
		listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));

	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info;
		try {
			// If the menu info is not an AdapterContextMenuInfo, the method returns without adding
			// any items.
			info = (AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		Cursor cursor = (Cursor) adapter.getItem(info.position);
		if (cursor == null) {
			return;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_context_menu, menu);
		// The menu header shows the contact name from the tapped row's cursor.
		menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex(Recursive.CONTACT_NAME)));
		// Other activities that declare CATEGORY_ALTERNATIVE for this row's URI are added to the
		// menu after the inflated items.
		Intent intent = new Intent(null, Uri.withAppendedPath(getIntent().getData(),
				Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
				new ComponentName(this, RecurrentBillsList.class), null, intent, 0, null);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info;
		try {
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		// The row URI is built from the intent's data and the adapter row id. For example, id 5
		// appends "/5" to Recursive.CONTENT_URI.
		Uri url = ContentUris.withAppendedId(getIntent().getData(), info.id);

		switch (item.getItemId()) {
			case R.id.context_edit: {
				Intent intent = new Intent(getBaseContext(), AddRecurrentBill.class);
				// The id is passed as a string extra under "_id", which AddRecurrentBill reads to
				// load the bill for editing.
				intent.putExtra("_id", "" + info.id);
				startActivity(intent);
				return true;
			}

			case R.id.context_delete: {
				// When the user has turned off delete prompts, the row is removed at once and the
				// dialog is skipped.
				if(!Preferences.getIsShowDeletePrompt(this)){
					deleteRecurrentBill(url);
					return true;
				}
				final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
				dialog.setContentView(R.layout.dialog);
				dialog.setCancelable(true);

				TextView title = (TextView) dialog.findViewById(R.id.title);
				TextView text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
				title.setText(R.string.LDeleteConfirm);
				text.setText(R.string.confirm_message);
				Button yes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
				Button no = (Button) dialog.findViewById(R.id.bmessageDialogNo);

				AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

				LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
				LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);

				// Background colours change only in the dark theme; title, button and text colours
				// are always taken from the current AppTheme.
				if (Preferences.getIsDarkTheme(this)) {
					mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
					titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
				}

				title.setTextColor(appTheme.getTitleColor());

				if (appTheme.isMainButtonImage()) {
					yes.setBackgroundResource(appTheme.getMainButtonImage());
				} else {
					yes.setBackgroundColor(appTheme.getMainButtonColor());
				}
				yes.setTextColor(appTheme.getMainButtonTextColor());

				if (appTheme.isOtherButtonImage()) {
					no.setBackgroundResource(appTheme.getOtherButtonImage());
				} else {
					no.setBackgroundColor(appTheme.getOtherButtonColor());
				}
				no.setTextColor(appTheme.getOtherButtonTexttColor());

				text.setTextColor(appTheme.getTextColor());

				final Uri tempUrl = url;
				// The delete runs only on "yes". "No", or cancelling the dialog, leaves the row in
				// place.
				yes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteRecurrentBill(tempUrl);
						dialog.dismiss();
					}
				});

				no.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();

				return true;
			}
		}
		// Items not handled here, such as the alternative intent options, go to the default
		// handling.
		return super.onContextItemSelected(item);
	}
	
	void deleteRecurrentBill(Uri url) {
		// After the content provider delete, updateList reloads the rows and resets the count, and
		// updateWidget makes home-screen widgets redraw with the new data.
		getContentResolver().delete(url, null, null);
		updateList();
		updateWidget();
	}
	
	void updateWidget(){
		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		// The update broadcast carries the ids of every placed WidgetProvider widget, so each of
		// them redraws.
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Intent intent2 = new Intent(this, WidgetProviderAccountsBalance.class);
			intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager mgr = AppWidgetManager.getInstance(getApplication());
			ids = mgr.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderAccountsBalance.class));
			// On HONEYCOMB and later, the balance widgets' R.id.lists collection is told its data
			// changed before their update broadcast is sent.
			mgr.notifyAppWidgetViewDataChanged(ids, R.id.lists);
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			sendBroadcast(intent2);
		}
	}
	
}
