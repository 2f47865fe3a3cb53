/*
 * Lists one month's payments of a single type (expense or income), with the month's total and
 * buttons for the previous and next months, adding, recurrent payments and a calendar.
 * onCreateView reads the type from the arguments. onActivityCreated then calls loadContent, which
 * binds the views, starts at the current month and wires the listeners. Every change to the shared
 * month and year fields is followed by updateListContent, which builds a date-range filter and
 * restarts the loader. onLoadFinished fills the list and sums the amounts. Deleting a row goes
 * through the content resolver, then refreshes the list and broadcasts updates to both widgets.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.DatePickerDialog;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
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
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterPaymentsList;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.Calendar;

public class PaymentsListFragment extends Fragment {
	TextView mTitle;
	private ListView listView;
	/**
	 * Columns the CursorLoader requests for each row; the adapter and the total calculation read
	 * from these.
	 */
	public static final String[] PROJECTION = new String[] { "_id", Payment.CONTACT_NAME, Payment.AMOUNT,
			Payment.CONTACT_ID, Payment.CATERGORY_ID, Payment.DESCRIPTION, Payment.TYPE, Payment.PAYMENT_DATE,
			Payment.PAYMENT_MODE, Payment.STATUS, Payment.SOURCE_ACCOUNT_ID, Payment.DESTINATION_ACCOUNT_ID
	};
	/**
	 * A new adapter with no cursor is created on every updateListContent call, and the loader
	 * later swaps a cursor into it.
	 */
	private SimpleCursorAdapterPaymentsList adapter = null;
	Context context;
	/**
	 * Expected to be Utils.DEBIT or Utils.CREDIT. Branches treat any value other than CREDIT as an
	 * expense, but the query filters on the raw value.
	 */
	int paymentType;
	Button addNew;
	ImageView recurrent;
	ImageView calendarView;
	/**
	 * Passed unchanged as the sort order of every CursorLoader.
	 */
	String orderBy = Payment.DEFAULT_SORT_ORDER;
	/**
	 * month is zero-based like Calendar (0 = January, 11 = December): previousMonth and nextMonth
	 * wrap at 0 and 11, and updateListContent compares it with Calendar constants.
	 */
	int month, year;
	Button previous, next;
	TextView totalAmountDetails;
	TextView totalAmount;
	TextView monthAndYear;
	Toolbar toolbar;

	/**
	 * Only the picked year and month are kept; the day is ignored because the list always covers a
	 * whole month.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			updateListContent();
		}
	};
	boolean isNoTitleCalled = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Lets this fragment contribute to the host's options menu.
		setHasOptionsMenu(true);
		Bundle extras = getArguments();
		if (extras != null) {
			// A missing type only shows a toast; inflation still goes ahead.
			if (extras.getString(Utils.PAYMENT_TYPE_KEY) == null) {
				Toast.makeText(getActivity(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
			}
		}
		try {
			// Integer.parseInt throws NumberFormatException for a null or non-numeric string. The
			// catch only warns, so paymentType keeps its field default of 0.
			paymentType = Integer.parseInt(extras.getString(Utils.PAYMENT_TYPE_KEY));
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
		}
		// An out-of-range type is reported but not rejected; the screen still loads with that
		// value.
		if (paymentType != Utils.DEBIT && paymentType != Utils.CREDIT) {
			Toast.makeText(getActivity(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
		}
		return inflater.inflate(R.layout.payment_list_expandable, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so getView() is non-null for loadContent. The context is
		// assigned first because loadContent and the listeners use it.
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		loadContent();
	}

	void loadContent() {
		toolbar = (Toolbar)this.getView().findViewById(R.id.toolbar);
		mTitle = toolbar.findViewById(R.id.toolbar_title);
		
		boolean isTabbedView = Preferences.getisTabbedView(context);

		// True when the home screen's tab list contains this type's label: incomes for credit,
		// expenses otherwise.
		boolean isExpenseRequested =		
				(paymentType == Utils.CREDIT? Preferences.getHomeScreenTabArray(context).contains(R.string.incomes):Preferences.getHomeScreenTabArray(context).contains(R.string.expenses));
				
		// Reduces to !isTabbedView || !isExpenseRequested. For example, tabbed view with the
		// expenses tab present gives false, so no back arrow or ad area is set up.
		boolean needNavigationBar = ((!isTabbedView)  || (isTabbedView && !isExpenseRequested));

		if (needNavigationBar) {
			try {
				RelativeLayout rl = (RelativeLayout) this.getView().findViewById(R.id.ad_layout);

				// Ads appear only when the app is not upgraded and the trial has expired;
				// otherwise the ad container is hidden.
				if (!Preferences.getIsUpgraded(context) && Utils.getIsTrailExpired(context)) {
					// Initialize the Google Mobile Ads SDK.
					MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {}
					});

					final AdView mAdView;

					rl.setVisibility(View.VISIBLE);

					LayoutInflater inflater1 = (LayoutInflater) getActivity().getApplicationContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater1.inflate(R.layout.ad_layout, null);
					rl.addView(v);

					mAdView = (AdView) v.findViewById(R.id.adView);
					// Kept hidden until the listener reports a loaded ad, so a failed request
					// leaves no empty banner.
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
					// Request a Banner Ad.
					AdRequest adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
				} else {
					rl.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}

			// Reached even if the ad setup above threw, because the catch swallows every
			// exception.
			toolbar.setNavigationIcon(R.drawable.ic_action_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back closes the whole host activity, not just this fragment.
					getActivity().finish();
				}
			});
		}

		// Decides in updateListContent whether the month buttons show arrows or month short names.
		isVietnamese = Utils.getIsVietnameseLang(context);

		recurrent = (ImageView) this.getView().findViewById(R.id.recurrent);
		recurrent.setImageResource(R.drawable.recursive_icon);

		calendarView = (ImageView) this.getView().findViewById(R.id.view);
		calendarView.setImageResource(R.drawable.cal_icon);
		addNew = (Button) this.getView().findViewById(R.id.add_to_list);
		getResources();
		totalAmountDetails = (TextView) this.getView().findViewById(R.id.total_amount_details);
		totalAmount = (TextView) this.getView().findViewById(R.id.total_amount);
		if (paymentType == Utils.CREDIT) {
			mTitle.setText(R.string.incomes);
			addNew.setText(R.string.add_income);
			totalAmountDetails.setText(R.string.monthwise_income);
		} else {
			mTitle.setText(R.string.expenses);
			addNew.setText(R.string.add_expense);
			totalAmountDetails.setText(R.string.monthwise_expense);
		}

		previous = (Button) this.getView().findViewById(R.id.previous);
		next = (Button) this.getView().findViewById(R.id.next);
		monthAndYear = (TextView) this.getView().findViewById(R.id.monthYear);
		DateSerializer dateSerializer = new DateSerializer();
		// The screen opens on the month and year that a fresh DateSerializer reports.
		month = dateSerializer.getMonth();
		year = dateSerializer.getYear();
		previous.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				previousMonth();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				nextMonth();
			}
		});

		// The type is passed as a string extra, the same form onCreateView parses back.
		addNew.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent addNewIntent = new Intent(context, AddPayment.class);
				if (paymentType == Utils.CREDIT) {
					addNewIntent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
				} else {
					addNewIntent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
				}
				startActivity(addNewIntent);
			}
		});
		recurrent.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Recurrent payments use the same upgrade and trial check as the ads; when it
				// fails, the upgrade dialog is shown instead of the screen.
				if (!Preferences.getIsUpgraded(context) && Utils.getIsTrailExpired(context)) {
					Utils.showUpgradeDialog(context);
				} else {
					Intent addNewIntent = new Intent(context, RecurrentPaymentsList.class);
					if (paymentType == Utils.CREDIT) {
						addNewIntent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
					} else {
						addNewIntent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
					}
					startActivity(addNewIntent);
				}
			}
		});
		calendarView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent addNewIntent = new Intent(context, PaymentsCalendar.class);
				if (paymentType == Utils.CREDIT) {
					addNewIntent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
				} else {
					addNewIntent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
				}
				startActivity(addNewIntent);
			}
		});
		listView = (ListView) this.getView().findViewById(android.R.id.list);
		// Registers this fragment as the list's context-menu creator, so onCreateContextMenu and
		// onContextItemSelected handle row actions.
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// A plain tap opens the same edit/delete menu as a long press.
				listView.showContextMenuForChild(itemView);
			}});
		updateListContent();
	}

	protected void previousMonth() {
		// Wraps across years, e.g. month 0 of year Y becomes month 11 of year Y−1.
		if (month == 0) {
			month = 11;
			year--;
		} else {
			month--;
		}
		updateListContent();
	}

	protected void nextMonth() {
		// Month 11 of year Y becomes month 0 of year Y+1.
		if (month == 11) {
			month = 0;
			year++;
		} else {
			month++;
		}
		updateListContent();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Any other kind of menu info leaves the menu unpopulated.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.list_context_menu, menu);
		menu.setHeaderTitle("");
		// Adds alternative actions from activities that handle this payment's content URI.
		Intent intent = new Intent(null, Uri.withAppendedPath(Payment.CONTENT_URI, Integer.toString((int) info.id)));
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(context, PaymentsListFragment.class),
				null, intent, 0, null);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the info on which item was selected
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		// The row id from the adapter is the payment's _id, so this URI addresses exactly one
		// payment.
		final Uri uri = ContentUris.withAppendedId(Payment.CONTENT_URI, menuInfo.id);

		switch (item.getItemId()) {
		case R.id.context_edit: {
			Intent intent = new Intent(context, AddPayment.class);
			// The id and type go as strings; AddPayment receives the row id to edit.
			intent.putExtra("_id", menuInfo.id + "");
			intent.putExtra(Utils.PAYMENT_TYPE_KEY, paymentType + "");
			startActivity(intent);
			return true;
		}
		case R.id.context_delete: {
			// When the delete prompt is turned off in preferences, the payment is deleted at once
			// without a dialog.
			if(!Preferences.getIsShowDeletePrompt(context)){
				deletePayment(uri);
				return true;
			}
			
			// Delete confirmation dialog
			final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
			dialog.setContentView(R.layout.dialog);
			dialog.setCancelable(true);
			TextView name = (TextView) dialog.findViewById(R.id.title);
			TextView msg = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
			name.setText(R.string.LDeleteConfirm);
			msg.setText(R.string.confirm_message);
			Button yesButton = (Button) dialog.findViewById(R.id.bmessageDialogYes);
			Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);
			AppTheme theme = Preferences.getAppTheme(context);

			LinearLayout content = (LinearLayout) dialog.findViewById(R.id.mainLayout);
			LinearLayout header = (LinearLayout) dialog.findViewById(R.id.titleLayout);
			// Backgrounds change only in the dark theme; text and button colours follow the theme
			// either way.
			if (Preferences.getIsDarkTheme(context)) {
				content.setBackgroundColor(theme.getBackgroundColor());
				header.setBackgroundColor(theme.getHeaderLineColor());
			}
			name.setTextColor(theme.getTitleColor());

			if (theme.isMainButtonImage()) {
				yesButton.setBackgroundResource(theme.getMainButtonImage());
			} else {
				yesButton.setBackgroundColor(theme.getMainButtonColor());
			}
			yesButton.setTextColor(theme.getMainButtonTextColor());
			if (theme.isOtherButtonImage()) {
				noButton.setBackgroundResource(theme.getOtherButtonImage());
			} else {
				noButton.setBackgroundColor(theme.getOtherButtonColor());
			}
			noButton.setTextColor(theme.getOtherButtonTexttColor());
			msg.setTextColor(theme.getTextColor());

			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes before dismissing, so the list and widgets are already refreshed
					// when the dialog closes.
					deletePayment(uri);
					dialog.dismiss();
				}
			});
			noButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
			return true;
		}
		default: {
		
			// Other items fall through to the default handling and return its result.
			return super.onContextItemSelected(item);
		}
		}
	}

	void deletePayment(Uri uri) {
		// Deletes the payment from the provider by passing in a URI in payment ID format.
		context.getContentResolver().delete(
				uri, // The URI of the payment to delete
				null, // No where clause is needed, since only a single payment ID is being
				// passed in.
				null // No where clause is used, so no where arguments are needed.
		);
		// The list reloads and the widgets are told to redraw after the delete, so both drop the
		// removed payment.
		updateListContent();
		updateWidget();
	}

	boolean isVietnamese = false;

	/**
	 * Order matters here: the button labels, the date range, the filter and a fresh adapter are
	 * set before the loader restarts, and updateUI runs last.
	 */
	public void updateListContent() {
		// Wraps the neighbouring labels, e.g. month 0 gives prevMonth 11 and nextMonth 1.
		int prevMonth = (month == Calendar.JANUARY ? Calendar.DECEMBER : month - 1);

		int nextMonth = (month == Calendar.DECEMBER ? Calendar.JANUARY : month + 1);
		if (isVietnamese) {
			previous.setText("<<");
			next.setText(">>");
		} else {
			previous.setText(Utils.getMonthShortName(prevMonth, context));
			next.setText(Utils.getMonthShortName(nextMonth, context));
		}
		
		// The range runs from day 1 at 00:00 to the last day at 23:59, and both ends are
		// inclusive. In February of a leap year, day is 29.
		DateSerializer dateSerializerBegin = new DateSerializer(year, month, 1, 0, 0);
		Calendar cal = Calendar.getInstance();
		// The day is set to 1 explicitly; setting only the year and month on a day-31 calendar
		// could roll into the following month before getActualMaximum runs.
		cal.set(year, month, 1);
		int day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		DateSerializer dateSerializerEnd = new DateSerializer(year, month, day, 23, 59);

		// Keeps rows that are not soft-deleted (is_deleted null or not IS_DELETED), whose type is
		// this one or an account transfer, and whose payment date falls inside the month range.
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND  ( " + Payment.TYPE
				+ " = " + paymentType + "  OR " + Payment.TYPE + " = " + Utils.ACCOUNT_TRANSFER + " )  AND  "
				+ Payment.PAYMENT_DATE + " >= " + dateSerializerBegin.getSerializedDate() + "  AND  "
				+ Payment.PAYMENT_DATE + " <= " + dateSerializerEnd.getSerializedDate();

		// Without account transfers only the payments of this type are listed
		if (!Preferences.getIsShowAccountTransfer(context)) {
			where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND  ( " + Payment.TYPE
					+ " = " + paymentType + " )  AND  " + Payment.PAYMENT_DATE + " >= "
					+ dateSerializerBegin.getSerializedDate() + "  AND  " + Payment.PAYMENT_DATE + " <= "
					+ dateSerializerEnd.getSerializedDate();
		}

		String[] dataColumns = {Payment.CONTACT_NAME};
		String monthString = Utils.getMonthAsString(month, context);
		monthAndYear.setText(monthString + " " + year);
		try {

			// If construction fails, the exception is swallowed and the list keeps its previous
			// adapter.
			adapter = new SimpleCursorAdapterPaymentsList(context, R.layout.budget_list_item, null, dataColumns,
					new int[] {android.R.id.text1, android.R.id.text2});
			listView.setAdapter(adapter);
		} catch (Exception e) {

		}

		final String finalWhere = where;
		// restartLoader with id 0 drops any earlier loader, so the new finalWhere always takes
		// effect rather than a cached result.
		LoaderManager.getInstance(this).restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
				return new CursorLoader(context, Payment.CONTENT_URI, PROJECTION, finalWhere, null,
						orderBy);
			}

			@Override
			public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
				((SimpleCursorAdapterPaymentsList) listView.getAdapter()).swapCursor(cursor);
				// Sums AMOUNT over every row. An empty cursor gives 0; amounts 10.5 and 4.5 give
				// 15.0, passed to the formatter as "15.0".
				cursor.moveToFirst();
				double totalAmountL = 0;
				for (int i = 0; i < cursor.getCount(); i++) {
					totalAmountL += cursor.getDouble(cursor.getColumnIndex(Payment.AMOUNT));
					cursor.moveToNext();
				}
				String totalAmountF = "" + Preferences.getFormattedCurrency(context, totalAmountL + "");
				totalAmount.setText(totalAmountF);
				
			}

			@Override
			public void onLoaderReset(Loader<Cursor> cursorLoader) {
				((SimpleCursorAdapterPaymentsList) listView.getAdapter()).swapCursor(null);
			}
		});
		
		// Runs on every refresh, so theme colours are reapplied each time the month changes.
		updateUI();
	}

	/**
	 * Recolours the navigation and action buttons, the month label and the list dividers from the
	 * current AppTheme.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout) this.getView().findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) this.getView().findViewById(R.id.header);
		AppTheme theme = Preferences.getAppTheme(context);
		if (theme.isOtherButtonImage()) {
			previous.setBackgroundResource(theme.getOtherButtonImage());
			next.setBackgroundResource(theme.getOtherButtonImage());
		} else {
			previous.setBackgroundColor(theme.getOtherButtonColor());
			next.setBackgroundColor(theme.getOtherButtonColor());
		}
		previous.setTextColor(theme.getOtherButtonTexttColor());
		next.setTextColor(theme.getOtherButtonTexttColor());

		monthAndYear.setTextColor(theme.getTextColor());

		if (theme.isMainButtonImage()) {
			addNew.setBackgroundResource(theme.getMainButtonImage());
			recurrent.setBackgroundResource(theme.getMainButtonImage());
			calendarView.setBackgroundResource(theme.getMainButtonImage());
		} else {
			addNew.setBackgroundColor(theme.getMainButtonColor());
			recurrent.setBackgroundColor(theme.getMainButtonColor());
			calendarView.setBackgroundColor(theme.getMainButtonColor());
		}
		addNew.setTextColor(theme.getMainButtonTextColor());

		// Light-theme default divider; the dark theme replaces it with the theme's background
		// colour.
		ColorDrawable divider = new ColorDrawable(getResources().getColor(
				R.color.background_color));
		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(theme.getBackgroundColor());
			header.setBackgroundColor(theme.getBackgroundColor());
			toolbar.setBackgroundColor(theme.getHeaderLineColor());
			mTitle.setTextColor(theme.getTextColor());
			this.getView().findViewById(R.id.header_line).setBackgroundColor(theme.getHeaderLineColor());
			divider = new ColorDrawable(theme.getBackgroundColor());
		}
		listView.setDivider(divider);
		// Dividers get the height that Utils.getDipsFromPixel returns for 12.
		listView.setDividerHeight(Utils.getDipsFromPixel(12, context));
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads when the screen returns, e.g. after AddPayment saves. On first display this
		// repeats the load started by loadContent, and restartLoader replaces that earlier loader.
		updateListContent();
	}

	/**
	 * Sends an update broadcast to every instance of both home-screen widgets so that they redraw
	 * with the changed payments.
	 */
	void updateWidget() {
		// Updating Bill's Budget widget
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Collects the ids of all placed WidgetProvider instances so that the broadcast updates
		// each one.
		int[] ids = AppWidgetManager.getInstance(getActivity().getApplication()).getAppWidgetIds(
				new ComponentName(getActivity().getApplication(), WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		getActivity().sendBroadcast(intent);

		// Updating Bills Balance Widget
		
			if (Build.VERSION.SDK_INT >= 11) {
				{

					Intent intentBalance = new Intent(context, WidgetProviderAccountsBalance.class);
					intentBalance.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity().getApplication());
					ids = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity().getApplication(),
							WidgetProviderAccountsBalance.class));
					// Marks the balance widget's R.id.lists collection as changed before the
					// update broadcast, so its rows are fetched again.
					appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.lists);
					intentBalance.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
					getActivity().sendBroadcast(intentBalance);
				}
			}
		}

}
