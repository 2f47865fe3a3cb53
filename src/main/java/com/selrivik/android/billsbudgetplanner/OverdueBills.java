/*
 * Lists unpaid bills (status 2) whose payment date falls before the start of today and that are
 * not flagged as deleted. They are loaded from the Bill content provider through a CursorLoader,
 * and the row count is shown in the header. onCreate builds the screen (theme, optional ads,
 * toolbar, add button, swipe-to-close), and each onResume calls updateList, which rebuilds the
 * adapter, restarts the loader and reapplies theme colours through updateUI. Tapping a row opens a
 * context menu: edit opens AddBill, mark paid writes a cleared Payment row and sets the bill's
 * status to 1, and delete removes the bill. After mark paid or delete, the list reloads and the
 * home-screen widgets are told to refresh.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterBillsList;
import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.Calendar;
import java.util.Locale;

public class OverdueBills extends AppCompatActivity
{

	/**
	 * Holds the number of listed bills, taken from the adapter's row count, not a money total.
	 */
	TextView totalAmount;
	ListView listView;
	Button addNew;
	/**
	 * Set to this in onCreate; click listeners, the context menu and the delete paths read it.
	 */
	Context context;
	TextView mTitle;
	Toolbar toolbar;
	Resources resources;
	/**
	 * Guards requestWindowFeature so it is attempted at most once per instance. It is set in
	 * finally, so a failed request still counts as done.
	 */
	boolean isNoTitleCalled = false;
	TextView totalAmountDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and before any view is inflated, so inflated
		// views pick it up.
		this.setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);

		if (!isNoTitleCalled)
		{
			try
			{
				// Window features must be requested before setContentView, which follows below;
				// any exception is ignored.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			catch (Exception e)
			{
			}
			finally
			{
				isNoTitleCalled = true;
			}
		}


		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.listview);

		try
		{
			RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);

			// Ads appear only when the app is not upgraded and the trial check reports expiry;
			// otherwise the ad container is hidden. Any exception in this block is swallowed, so
			// the rest of the screen still builds.
			if (!Preferences.getIsUpgraded(getBaseContext()) && Utils.getIsTrailExpired(getBaseContext()))
			{
				MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {

					}
				});

				adLayout.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View adView = inflater.inflate(R.layout.ad_layout, null);
				adLayout.addView(adView);
				final AdView mAdView = (AdView) adView.findViewById(R.id.adView);
				// The AdView stays hidden until onAdLoaded reveals it, so a failed or slow load
				// never leaves an empty ad frame.
				mAdView.setVisibility(View.GONE);
				mAdView.setAdListener(new AdListener()
				{
					@Override
					public void onAdLoaded()
					{
						mAdView.setVisibility(View.VISIBLE);
					}

					public void onAdFailedToLoad(int errorCode)
					{
						mAdView.setVisibility(View.GONE);
					}
				});
				com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

				mAdView.loadAd(adRequest);
			}
			else
			{
				adLayout.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{

		}

		// Stored after setContentView so listeners created below can start activities with it.
		context = this;
		resources = this.getResources();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.overdue);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		totalAmountDetails = (TextView) findViewById(R.id.total_amount_details);
		totalAmount = (TextView) findViewById(R.id.total_amount);
		totalAmountDetails.setText(R.string.total);

		try
		{
			ImageView headerImage = (ImageView) findViewById(R.id.header_image_bg);
			headerImage.setBackgroundResource(R.drawable.bg_icons);
		}
		catch (Exception e)
		{

		}

		addNew = (Button) findViewById(R.id.add_to_list);
		addNew.setText(R.string.add_bill);

		// Opens AddBill with no extras, unlike the edit menu item, which passes the bill's _id.
		addNew.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, AddBill.class);
				startActivity(intent);
			}
		});

		// Gesture detection
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Forwards every touch on the list to the gesture detector and returns its result as the
		// consumed flag.
		gestureListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		};

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnTouchListener(gestureListener);

	}

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;

	/**
	 * Closes the screen on a left-to-right swipe. A fling is rejected when vertical drift exceeds
	 * 250 px. Otherwise it needs more than 120 px of horizontal travel and more than 200 px/s
	 * horizontal speed. Example: start x=100, end x=300, drift 40, velocityX=800 gives travel 200
	 * and calls finish. Right-to-left swipes do nothing.
	 */
	class MyGestureDetector extends SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;
				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
				{
					// right to left swipe
				}
				else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)
				{
					finish();
				}
			}
			catch (Exception e)
			{
				// nothing
			}
			// The fling is always reported as unhandled, and any exception during the checks is
			// ignored.
			return false;
		}
	}

	/**
	 * Rebuilds the adapter and restarts the loader each time it runs. Because the cut-off is
	 * computed here, it is recalculated on every resume. A bill with status 2 and a payment date
	 * anywhere before today's midnight matches; one dated today does not, because the comparison
	 * is strict.
	 */
	void updateList()
	{
		String from[] =
		{ Bill.CONTACT_NAME };
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DATE);

		// Calendar.MONTH is zero-based and is passed unchanged, with hour and minute set to zero
		// to mark the start of the day.
		DateSerializer startDateSerializer = new DateSerializer(year, month, day, 0, 0);

		// unpaid bills (status 2) due before today
		final String where = "( " + "is_deleted" + " IS NULL " + " OR " + "is_deleted" + " != " + Utils.IS_DELETED + " )" + " " + " AND " + Bill.PAYMENT_DATE + " < " + startDateSerializer.getSerializedDate() + " AND " + Bill.STATUS + " = " + 2;

        // The adapter starts with no cursor; onLoadFinished supplies it.
        final SimpleCursorAdapterBillsList adapter = new SimpleCursorAdapterBillsList(context, R.layout.payment_list_item, null, from, new int[]
                { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		// A final local is needed so the anonymous loader callbacks can capture it; it shadows the
		// field of the same name.
		final OverdueBills context = this;

		// restartLoader discards any previous loader 0 and its results, so the new where clause
		// and adapter are always used.
		this.getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>()
		{
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args)
			{
				CursorLoader cursorLoader = new CursorLoader(context, Bill.CONTENT_URI, PROJECTION, where, null, Bill.DEFAULT_SORT_ORDER);
				return cursorLoader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data)
			{
				((SimpleCursorAdapterBillsList) listView.getAdapter()).swapCursor(data);
				// Updates the count once rows arrive. The count set right after this block runs
				// before loading finishes and shows 0, because the adapter has no cursor yet.
				totalAmount.setText("" + listView.getAdapter().getCount());
			}

			@Override
			public void onLoaderReset(Loader<Cursor> arg0)
			{
				((SimpleCursorAdapterBillsList) listView.getAdapter()).swapCursor(null);
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				// A single tap opens the same context menu as a long press.
				listView.showContextMenuForChild(v);
			}
		});

		registerForContextMenu(listView);
		// Shows 0 until the loader delivers rows.
		totalAmount.setText("" + listView.getAdapter().getCount());

		updateUI();
	}

    /**
     * Applies the current AppTheme to the add button, the divider and, under the dark theme, the
     * backgrounds, toolbar and title. The divider defaults to the background_color resource. The
     * dark theme replaces it with the theme's background colour. Its height comes from
     * Utils.getDipsFromPixel(12).
     */
    private void updateUI()
    {
        LinearLayout main = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);


        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

        if (appTheme.isMainButtonImage())
        {
            addNew.setBackgroundResource(appTheme.getMainButtonImage());
        }
        else
        {
            addNew.setBackgroundColor(appTheme.getMainButtonColor());
        }

        addNew.setTextColor(appTheme.getMainButtonTextColor());


        ColorDrawable divideColorDrawable = new ColorDrawable(OverdueBills.this.getResources().getColor(R.color.background_color));
        totalAmount.setText("" + listView.getAdapter().getCount());

        if (Preferences.getIsDarkTheme(context))
        {
            main.setBackgroundColor(appTheme.getBackgroundColor());
            header.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            findViewById(R.id.header_line).setBackgroundColor(appTheme.getHeaderLineColor());
            divideColorDrawable = new ColorDrawable(appTheme.getBackgroundColor());
        }
        listView.setDivider(divideColorDrawable);
        listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));


    }

	/**
	 * Columns the CursorLoader in updateList requests. The trailing comments give positions, with
	 * TYPE at 6 and 10 and CONTACT_NAME at 1 and 11.
	 */
	public static final String[] PROJECTION = new String[]
	{ "_id", // 0
			Bill.CONTACT_NAME, // 1
			Bill.AMOUNT, // 2
			Bill.CONTACT_ID, //3
			Bill.CATERGORY_ID, //4
			Bill.DESCRIPTION, //5
			Bill.TYPE, //6
			Bill.PAYMENT_DATE, // 7
            Bill.PAYMENT_MODE, // 8
            Bill.STATUS, // 9
            Bill.TYPE, // 10
            Bill.CONTACT_NAME // 11
	};

	/**
	 * Builds the row menu. If menuInfo is not an AdapterContextMenuInfo, the method returns before
	 * inflating anything, so no items appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		AdapterContextMenuInfo info;
		try
		{
			info = (AdapterContextMenuInfo) menuInfo;
		}
		catch (ClassCastException e)
		{
			return;
		}

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);

        // The bill's content URI with CATEGORY_ALTERNATIVE lets addIntentOptions append items for
        // activities that declare they handle that kind of URI.
        Intent intent = new Intent(null, Uri.withAppendedPath(Bill.CONTENT_URI, Integer.toString((int) info.id)));
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);

        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(context, OverdueBills.class), null, intent, 0, null);
        // The mark-paid item is forced visible and enabled here because this screen only lists
        // unpaid bills.
        MenuItem menuItem = menu.findItem(R.id.context_mark_paid);
        menuItem.setEnabled(true);
        menuItem.setVisible(true);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo info;
		try
		{
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		}
		catch (ClassCastException e)
		{
			return false;
		}

		// Built before the switch so the delete branch and the dialog's Yes listener can both use
		// it.
		Uri noteUri = ContentUris.withAppendedId(Bill.CONTENT_URI, info.id);
		switch (item.getItemId())
		{
		case R.id.context_edit:

			Intent intent = new Intent(context, AddBill.class);
			// The id is passed as a string extra; the add button's intent carries none.
			intent.putExtra("_id", "" + info.id);
			startActivity(intent);
			return true;
		case R.id.context_mark_paid:

			// Selects the chosen bill by id. If the query returns no rows, the loop body never
			// runs, but the list and widgets are still refreshed.
			String payWhere = "_id" + " = " + info.id;
			String[] projection = new String[]
					{ "_id", // 0
							Bill.ACCOUNT_ID, // 1
							Bill.CONTACT_ID, // 2
							Bill.CATERGORY_ID, // 3
							Bill.CONTACT_NAME, // 4
							Bill.AMOUNT, // 5
							Bill.PAYMENT_MODE, // 6
							Bill.REMIND_BEFORE, // 7
							Bill.PAYMENT_DATE, // 8
							Bill.DESCRIPTION, // 9
							Bill.REMINDER_DATE, // 10
							Bill.TYPE, // 11
                            Bill.STATUS, // 12
					};

			Cursor payCursor = context.getContentResolver().query(Bill.CONTENT_URI, projection, payWhere, null, Bill.DEFAULT_SORT_ORDER);

			if (payCursor != null)
			{
				while (payCursor.moveToNext())
				{

					long billId = payCursor.getLong(payCursor.getColumnIndex("_id"));
					long accountId = payCursor.getLong(payCursor.getColumnIndex(Bill.ACCOUNT_ID));
					long categoryId = payCursor.getLong(payCursor.getColumnIndex(Bill.CATERGORY_ID));
					long contactId = payCursor.getLong(payCursor.getColumnIndex(Bill.CONTACT_ID));
					String contactName = payCursor.getString(payCursor.getColumnIndex(Bill.CONTACT_NAME));
					double amount = payCursor.getDouble(payCursor.getColumnIndex(Bill.AMOUNT));
					int paymentMode = payCursor.getInt(payCursor.getColumnIndex(Bill.PAYMENT_MODE));
					int remind = payCursor.getInt(payCursor.getColumnIndex(Bill.REMIND_BEFORE));
					int type = payCursor.getInt(payCursor.getColumnIndex(Bill.TYPE));
					String description = payCursor.getString(payCursor.getColumnIndex(Bill.DESCRIPTION));
					long paymentDate = payCursor.getLong(payCursor.getColumnIndex(Bill.PAYMENT_DATE));

					// Copies the bill into payment values. The status is the cleared constant, the
					// payment date keeps the bill's own due date, and the created date comes from
					// a default DateSerializer.
					ContentValues mUpdateValuesPayment = new ContentValues();
					mUpdateValuesPayment.put(Payment.BILL_ID, "" + billId);
					mUpdateValuesPayment.put(Payment.TYPE, "" + type);
					mUpdateValuesPayment.put(Payment.ACCOUNT_ID, accountId);
					mUpdateValuesPayment.put(Payment.CATERGORY_ID, categoryId);
					mUpdateValuesPayment.put(Payment.AMOUNT, "" + amount);
					mUpdateValuesPayment.put(Bill.CONTACT_ID, contactId);
					mUpdateValuesPayment.put(Bill.CONTACT_NAME, contactName);
					mUpdateValuesPayment.put(Payment.PAYMENT_MODE, "" + paymentMode);
					mUpdateValuesPayment.put(Payment.STATUS, Utils.PAYMENT_STATUS_CLEARED);
					mUpdateValuesPayment.put(Payment.PAYMENT_DATE, paymentDate);
					mUpdateValuesPayment.put(Payment.DESCRIPTION, description);
					DateSerializer serializer = new DateSerializer();
					mUpdateValuesPayment.put(Payment.CREATED_DATE, serializer.getSerializedDate());

					String[] projectionPayment = new String[]
					{ "_id", // 0
							Payment.BILL_ID, //1
					};

					// Matches payments of this bill that are not flagged deleted, using the same
					// deleted-flag test as the overdue query.
					String selectionPayment = "( " + "is_deleted" + " IS NULL " + " OR " + "is_deleted" + " != " + Utils.IS_DELETED + " )" + " " + " AND " + Payment.BILL_ID + " = " + billId + "";

					Cursor mPaymentCursor = context.getContentResolver().query(Payment.CONTENT_URI, projectionPayment, selectionPayment, null, Payment.DEFAULT_SORT_ORDER);

					// update existing payments of this bill, or create one if none exists
					if (mPaymentCursor.getCount() > 0)
					{
						// Every matching payment receives the same values. Each update targets the
						// row's own URI and also passes the bill selection.
						mPaymentCursor.moveToFirst();

						for (int index = 0; index < mPaymentCursor.getCount(); index++)
						{

							long id = mPaymentCursor.getLong(mPaymentCursor.getColumnIndex("_id"));
							Uri updatePaymnetUri = ContentUris.withAppendedId(Payment.CONTENT_URI, id);
							context.getContentResolver().update(updatePaymnetUri, mUpdateValuesPayment, selectionPayment, null);
							mPaymentCursor.moveToNext();
						}
					}
					else
					{
						// With no live payment for the bill, a new one is inserted from the same
						// values.
						context.getContentResolver().insert(Payment.CONTENT_URI, mUpdateValuesPayment);
					}

					if (mPaymentCursor != null)
					{
						mPaymentCursor.close();

					}

					ContentValues mUpdateValues = new ContentValues();
					// Status 1 takes the bill out of the status 2 filter, so it drops off this
					// list on the reload below.
					mUpdateValues.put(Bill.STATUS, 1);

					Uri updateUri = ContentUris.withAppendedId(Bill.CONTENT_URI, billId);
					context.getContentResolver().update(updateUri, mUpdateValues, null, null);
				}

			}
			if (payCursor != null)
			{
				payCursor.close();
			}

			// Reloads the list first, then notifies the widgets, so both reflect the status
			// change.
			updateList();

			updateWidget();
			return true;
		case R.id.context_delete:
			// When the delete prompt is turned off, the bill is deleted immediately with no
			// dialog.
			if (!Preferences.getIsShowDeletePrompt(context))
			{
				deleteOverDueBills(noteUri);
			}
			else
			{
				// The dialog is cancelable, so Back or an outside tap closes it without deleting.
				// The code below themes it to match updateUI.
				final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
				dialog.setContentView(R.layout.dialog);
				dialog.setCancelable(true);

				TextView title = (TextView) dialog.findViewById(R.id.title);
				TextView textView = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
				title.setText(R.string.LDeleteConfirm);
				textView.setText(R.string.confirm_message);

				Button bmessageDialogYes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
				Button bMessageDialogNo = (Button) dialog.findViewById(R.id.bmessageDialogNo);

                AppTheme appTheme = Preferences.getAppTheme(getBaseContext());


                LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
                LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);

					if (Preferences.getIsDarkTheme(context))
					{
						mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
						titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
					}

                title.setTextColor(appTheme.getTitleColor());

                if (appTheme.isMainButtonImage())
                {
                    bmessageDialogYes.setBackgroundResource(appTheme.getMainButtonImage());
                }
                else
                {
                    bmessageDialogYes.setBackgroundColor(appTheme.getMainButtonColor());
                }

                bmessageDialogYes.setTextColor(appTheme.getMainButtonTextColor());


                if (appTheme.isOtherButtonImage())
                {
                    bMessageDialogNo.setBackgroundResource(appTheme.getOtherButtonImage());
                }
                else
                {
                    bMessageDialogNo.setBackgroundColor(appTheme.getOtherButtonColor());
                }

                bMessageDialogNo.setTextColor(appTheme.getOtherButtonTexttColor());

                textView.setTextColor(appTheme.getTextColor());


                bmessageDialogYes.setOnClickListener(new Button.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Deletes first, then dismisses. deleteOverDueBills reloads the list and
						// widgets before the dialog closes.
						deleteOverDueBills(noteUri);
						dialog.dismiss();
					}
				});

				bMessageDialogNo.setOnClickListener(new Button.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				dialog.show();

			}

			return true;
		}

		// Ids not handled above, such as the alternative intent items, go to the default handling.
		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes the bill row at the given URI through the content resolver, then reloads the list
	 * and notifies the widgets.
	 */
	void deleteOverDueBills(Uri uri)
	{

		context.getContentResolver().delete(uri, null, null);
		updateList();
		updateWidget();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilding the list here shows changes made in AddBill when the user returns, and
		// re-evaluates the "before today" cut-off.
		updateList();
	}

	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE with every WidgetProvider instance id. On SDK 11 and
	 * later, it also marks the accounts-balance widgets' lists collection as changed and sends
	 * them the same update broadcast.
	 */
	void updateWidget()

	{

		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		int widgetIds[] = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		sendBroadcast(intent);

		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			Intent updateIntent = new Intent(this, WidgetProviderAccountsBalance.class);
			updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			Context context = getApplication();
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, WidgetProviderAccountsBalance.class);
			int[] appWidgetIds = mgr.getAppWidgetIds(cn);
			// Marks the collection data as changed so each widget's list reloads its rows, not
			// only its static views.
			mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lists);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			sendBroadcast(updateIntent);
		}

	}

}
