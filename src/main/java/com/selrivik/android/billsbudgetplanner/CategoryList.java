/*
 * Shows a searchable list of budget categories loaded by a CursorLoader from the activity's intent
 * URI, either to manage them or to pick one and return it to the caller. onCreate sets up the
 * views, an initial loader, the search box and the click handlers. updateList rebuilds the SQL
 * selection and restarts loader 0; it runs on each query change, on each resume and after each
 * delete, so the list and the row count stay current. Two intent extras switch the screen into
 * pick mode, where a tap returns the category with result code 1891 instead of opening the edit,
 * delete and transactions context menu.
 */
package com.selrivik.android.billsbudgetplanner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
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
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterCategoryList;
import com.selrivik.android.billsbudgetplanner.add.AddCategory;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

@SuppressLint("Registered")
public class CategoryList extends AppCompatActivity {

	TextView totalAmountDetails, totalAmount, mTitle;
	Button addNew;
	SearchView searchView;
	/**
	 * is_payment_call and isSearchCall come from the launching intent's extras and select pick
	 * mode; isSearchCall also turns the add button into an "all" choice that returns cat_id "-1".
	 */
	boolean is_payment_call = false, isNoTitleCalled = false, isSearchCall = false;

	/**
	 * "_id" comes first because cursor adapters need an _id column, and it is the id that item
	 * clicks and context menus receive.
	 */
	public static final String[] PROJECTION = new String[]{
			"_id", // 0
			Category.CATERGORY_NAME, Category.CREATED_DATE, Category.COLOR, Category.CATERGORY_DESCRIPTION,
			Category.CATERGORY_TYPE, Category.ICON};

	private ListView listView;

	/**
	 * Created with a null cursor, so it reports zero rows until a loader delivers data through
	 * swapCursor.
	 */
	private SimpleCursorAdapter adapter;
	Toolbar toolbar;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that views inflated afterwards pick up the
		// chosen theme.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);

		if (!isNoTitleCalled) {
			try {
				// requestWindowFeature must run before setContentView; any exception is swallowed
				// so the screen still opens if the feature can no longer be requested.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception ex) {

			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.listview);
		try {
			final RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
			// Ads show only when the app is not upgraded and the trial has expired; otherwise the
			// ad container is hidden.
			if (!Preferences.getIsUpgraded(getBaseContext()) && Utils.getIsTrailExpired(getBaseContext())) {
				MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {

					}
				});
				adLayout.setVisibility(View.VISIBLE);
				final LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = vi.inflate(R.layout.ad_layout, null);
				adLayout.addView(v);
			    final AdView mAdView = (AdView)v.findViewById(R.id.adView);
			    // The ad view stays hidden until onAdLoaded makes it visible, so a failed request
			    // leaves no empty space.
			    mAdView.setVisibility(View.GONE);
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// Code to be executed when an ad finishes loading.
						mAdView.setVisibility(View.VISIBLE);
					}

					public void onAdFailedToLoad(int errorCode) {
						// Code to be executed when an ad request fails.
						mAdView.setVisibility(View.GONE);
					}
				});
				AdRequest adRequest = new AdRequest.Builder()
		              .build();
				mAdView.loadAd(adRequest);
			} else {
				adLayout.setVisibility(View.GONE);
			}
		} catch (Exception ex) {

		}
		final Intent intent = getIntent();
		// With no data URI the provider's category URI is used, which also becomes the base for
		// the item URIs in the context menus.
		if (intent.getData() == null) {
			intent.setData(Category.CONTENT_URI);
		}
		if (intent.hasExtra("cat_call")) {
			is_payment_call = true;
		}
		if (intent.hasExtra("cat_search_call")) {
			isSearchCall = true;
		}
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.categories);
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
			final ImageView image = (ImageView) findViewById(R.id.header_image_bg);
			image.setBackgroundResource(R.drawable.bg_icons);
		} catch (Exception ex) {

		}

		// Registering the activity as context-menu listener routes long presses, and the
		// showContextMenuForChild call below, to onCreateContextMenu.
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnCreateContextMenuListener(this);

		final String where = Category.IS_DELETED
				+ " IS NULL  OR " + Category.IS_DELETED
				+ " != " + Utils.IS_DELETED;
		// Used to map categories from the database to views
		final String[] dataColumns = {Category.CATERGORY_NAME,
				Category.CREATED_DATE};
		final int[] viewIDs = {android.R.id.text1, android.R.id.text2};
		adapter = new SimpleCursorAdapterCategoryList(this, R.layout.list_item, null, dataColumns,
				viewIDs);
		listView.setAdapter(adapter);

		// This first load uses no selection; onResume, which follows onCreate, restarts loader 0
		// through updateList with the deleted-row and search filter.
		getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return new CursorLoader(getBaseContext(), getIntent().getData(), PROJECTION, null, null,
						Category.DEFAULT_SORT_ORDER);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				((SimpleCursorAdapterCategoryList) listView.getAdapter()).swapCursor(data);
				// The header count is the number of rows in the swapped cursor, e.g. 7 matching
				// categories show "7".
				totalAmount.setText(listView.getAdapter().getCount() + "");
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				((SimpleCursorAdapterCategoryList) listView.getAdapter()).swapCursor(null);
				totalAmount.setText(listView.getAdapter().getCount() + "");
			}
		});

		searchView = (SearchView) findViewById(R.id.searchView);
		searchView.setVisibility(View.VISIBLE);
		// The search plate is a framework view looked up by resource name; the null check guards
		// against the id not being found.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlateView = searchView.findViewById(searchPlateId);
		if (searchPlateView != null)
			searchPlateView.setBackgroundColor(Color.TRANSPARENT);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String querytext) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String querytext) {
				// you'll need to reapply the filter
				updateList(querytext);
				return false;
			}
		});

		addNew = (Button) findViewById(R.id.add_to_list);
		if (isSearchCall) {
			addNew.setText(R.string.all);
		} else {
			addNew.setText(R.string.add_category);
		}
		addNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// In search mode the button means "all categories" and returns cat_id "-1" with
				// the same result code used for a picked row.
				if (isSearchCall) {
					final Intent intent = new Intent();
					intent.putExtra("cat_id", "-1");
					setResult(1891, intent);
					finish();
				} else {
					final Intent i = new Intent(getBaseContext(), AddCategory.class);
					startActivity(i);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In either pick mode the tapped row's _id (as a string) and name are returned to
				// the caller with result code 1891 and the activity closes.
				if (is_payment_call || isSearchCall) {
					final Cursor c = (Cursor) listView.getAdapter().getItem(position);
					if (c == null) {
						return;
					}
					final Intent intent = new Intent();
					intent.putExtra("cat_id", id + "");
					intent.putExtra("cat_name", c.getString(c.getColumnIndex(Category.CATERGORY_NAME)));
					setResult(1891, intent);
					finish();
				} else {
					// Outside pick mode a plain tap opens the same context menu as a long press.
					listView.showContextMenuForChild(view);
				}
			}
		});
		updateUI();
	}

	/**
	 * Builds a selection that drops rows whose deleted flag equals Utils.IS_DELETED while keeping
	 * rows where it is NULL, optionally ANDed with a name match, and restarts loader 0 with it.
	 * The new callbacks replace the earlier ones, so the latest query wins.
	 */
	private void updateList(String querytext) {
		int length = 0;
		String constraint = "";
		// A null query is treated like an empty one, giving only the deleted-row filter.
		if (querytext != null) {
			length = querytext.length();
			constraint = querytext.toString();
		}
		String where = "( "
				+ Category.IS_DELETED
				+ " IS NULL  OR " + Category.IS_DELETED
				+ " != " + Utils.IS_DELETED
				+ " ) ";
		if (length > 0) {
			// Single quotes are doubled so the text stays inside the SQL string literal, e.g.
			// Bob's becomes name LIKE '%Bob''s%'.
			constraint = constraint.replaceAll("'", "''");
			where = where + " AND " + "( " + Category.CATERGORY_NAME + " LIKE " + "'%" + constraint + "%'"
					+ " ) ";
		}
		// The anonymous callbacks can only capture an effectively final variable, hence the copy.
		final String finalWhere = where;
		getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				return new CursorLoader(getBaseContext(), getIntent().getData(), PROJECTION, finalWhere, null,
						Category.DEFAULT_SORT_ORDER);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				((SimpleCursorAdapterCategoryList) listView.getAdapter()).swapCursor(data);
				totalAmount.setText(listView.getAdapter().getCount() + "");
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				((SimpleCursorAdapterCategoryList) listView.getAdapter()).swapCursor(null);
				totalAmount.setText(listView.getAdapter().getCount() + "");
			}
		});
	}

	/**
	 * Applies the saved AppTheme to the add button and, for the dark theme, to the layouts,
	 * toolbar, title and search view, then sets the list divider.
	 */
	private void updateUI() {
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		final RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);
		final AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

		if (appTheme.isMainButtonImage()) {
			addNew.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			addNew.setBackgroundColor(appTheme.getMainButtonColor());
		}
		addNew.setTextColor(appTheme.getMainButtonTextColor());

		ColorDrawable divider = new ColorDrawable(
				getResources().getColor(R.color.background_color));
		// At this point the adapter usually has no cursor yet, so this shows 0 until a loader
		// finishes.
		totalAmount.setText(listView.getAdapter().getCount() + "");
		final boolean isDarkTheme = Preferences.getIsDarkTheme(getBaseContext());
		if (isDarkTheme) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			headerLayout.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
			findViewById(R.id.header_line).setBackgroundColor(appTheme.getHeaderLineColor());
			searchView.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			// The search view's inner text field and icons are framework views reached by resource
			// name so their colours can follow the dark theme.
			int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
			View searchPlateView = searchView.findViewById(searchPlateId);
			if (searchPlateView != null) {
				searchPlateView.setBackgroundColor(Color.TRANSPARENT);

				int searchTextId = searchPlateView.getContext().getResources()
						.getIdentifier("android:id/search_src_text", null, null);
				TextView searchSrcTextView = (TextView) searchPlateView.findViewById(searchTextId);
				if (searchSrcTextView != null) {
					searchSrcTextView.setTextColor(appTheme.getTextColor());
				}
			}

			int magId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
			ImageView magImage = (ImageView) searchView.findViewById(magId);
			// magImage and closeIcon are used without a null check, unlike the search plate above.
			magImage.setColorFilter(Color.WHITE);

			int closeId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
			ImageView closeIcon = (ImageView) searchView.findViewById(closeId);
			closeIcon.setColorFilter(Color.WHITE);
			// In the dark theme the divider takes the background colour, so the gaps between rows
			// blend with the page.
			divider = new ColorDrawable(appTheme.getBackgroundColor());
		}

		// Add padding in between list view items and set the divider color
		listView.setDivider(divider);
		// The 12 passed to Utils.getDipsFromPixel sets the divider height, which acts as spacing
		// between rows.
		listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
									final ContextMenu.ContextMenuInfo menuInfo) {

		final AdapterView.AdapterContextMenuInfo info;
		// Only adapter-backed menu info carries a row position and id; any other kind leaves the
		// menu untouched.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (final ClassCastException e) {
			return;
		}

		final Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);
		if (cursor == null)
			// For some reason the requested item isn't available, do nothing
			return;
		// In pick mode no items are added, so the menu stays empty and no choices appear.
		if (is_payment_call || isSearchCall) {

		} else {
			getMenuInflater().inflate(R.menu.contact_context_menu, menu);
			menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME)));

			// Append to the
			// menu items for any other activities that can do stuff with it
			// as well. This does a query on the system for any activities that
			// implement the ALTERNATIVE_ACTION for our data, adding a menu item
			// for each one that is found.
			final Intent intent = new Intent(null, Uri.withAppendedPath(
					getIntent().getData(), Integer.toString((int) info.id)));
			intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
			menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(
					this, CategoryList.class), null, intent, 0, null);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		AdapterView.AdapterContextMenuInfo info;
		try {
			// Casts the incoming data object into the type for AdapterView
			// objects.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (final ClassCastException e) {
			return false;
		}

		// The row's content URI, e.g. base URI plus id 5 gives .../5, is what deleteCategory
		// passes to the provider.
		final Uri noteUri = ContentUris.withAppendedId(getIntent().getData(), info.id);

		switch (item.getItemId()) {
			case R.id.context_delete: {
				// The confirmation dialog appears only when the preference asks for it; otherwise
				// the row is deleted straight away.
				if (Preferences.getIsShowDeletePrompt(this)) {
					final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);

					dialog.setContentView(R.layout.dialog);
					dialog.setCancelable(true);

					final TextView title = (TextView) dialog.findViewById(R.id.title);
					final TextView text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
					title.setText(R.string.LDeleteConfirm);
					text.setText(R.string.confirm_message);
					final Button btnYes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
					final Button btnNo = (Button) dialog.findViewById(R.id.bmessageDialogNo);

					final AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
					final LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
					final LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);
					final boolean isDarkTheme = Preferences.getIsDarkTheme(this);
					if (isDarkTheme) {
						mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
						titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
					}
					title.setTextColor(appTheme.getTitleColor());
					if (appTheme.isMainButtonImage()) {
						btnYes.setBackgroundResource(appTheme.getMainButtonImage());
					} else {
						btnYes.setBackgroundColor(appTheme.getMainButtonColor());
					}
					btnYes.setTextColor(appTheme.getMainButtonTextColor());

					if (appTheme.isOtherButtonImage()) {
						btnNo.setBackgroundResource(appTheme.getOtherButtonImage());
					} else {
						btnNo.setBackgroundColor(appTheme.getOtherButtonColor());
					}
					btnNo.setTextColor(appTheme.getOtherButtonTexttColor());
					text.setTextColor(appTheme.getTextColor());

					btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// info and noteUri are final locals captured by the listener, so the
							// dialog deletes the row that was long-pressed even though it runs
							// later.
							deleteCategory(noteUri, info.id);
							dialog.dismiss();
						}
					});
					btnNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					deleteCategory(noteUri, info.id);
				}
				return true;
			}
			case R.id.context_edit: {
				final Intent i = new Intent(getBaseContext(), AddCategory.class);
				// AddCategory receives the id as a string under "_id", the same string form the
				// picker returns.
				i.putExtra("_id", info.id + "");
				startActivity(i);
				return true;
			}
			case R.id.context_view_trans: {
				final Intent i = new Intent(getBaseContext(), ViewTransaction.class);
				final Cursor c = (Cursor) listView.getAdapter().getItem(info.position);
				// The row may have gone if the cursor changed after the menu opened; the event is
				// still reported as handled.
				if (c == null) {
					// For some reason the requested item isn't available, do
					// nothing
					return true;
				}
				i.putExtra(Category.CATERGORY_NAME, c.getString(c.getColumnIndex(Category.CATERGORY_NAME)));
				// ViewTransaction gets both the category name and the id string, keyed by the
				// category-name and payment category-id column names.
				i.putExtra(Payment.CATERGORY_ID, info.id + "");
				startActivity(i);
				return true;
			}
		}

		// Menu ids not handled here, such as the alternative actions, fall through to the default
		// handling.
		return super.onContextItemSelected(item);
	}

	/**
	 * Removes the category through the content resolver, then clears the default-category
	 * preference (id 0 and empty name) if the deleted id was the default, so no stale default
	 * remains.
	 */
	void deleteCategory(Uri noteUri, long id) {
		// Deletes the category from the provider by its content URI

		getContentResolver().delete(noteUri, null, null);
		// Clear the default category if it was the one deleted
		if (Preferences.getDefaultCategroyId(getBaseContext()) == id) {
			Preferences.setDefaultCategoryId(getBaseContext(), 0L);
			Preferences.setDefaultCategoryName(getBaseContext(), "");
		}

		// Reloading with the current search text keeps the user's filter while the deleted row
		// disappears.
		updateList(searchView.getQuery().toString());
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the first after onCreate and returns from AddCategory or
		// ViewTransaction, so new or edited categories appear under the current filter.
		updateList(searchView.getQuery().toString());
		super.onResume();
	}
}
