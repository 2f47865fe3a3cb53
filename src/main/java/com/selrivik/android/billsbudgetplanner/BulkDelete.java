/*
 * Lets the user delete many payments and bills at once, picked by a date range and optional
 * account, category and contact filters. onCreate wires the views and sets the range to the first
 * of the current month through today. The three picker activities return their choice through
 * onActivityResult, which sets the shared filter fields. The delete button runs deleteDialog,
 * which has buildPaymentWhere and buildBillsWhere turn those fields into selections, gathers the
 * matching row ids, and asks for confirmation. deleteData then removes the rows on a worker
 * thread, shows progress, and refreshes the home-screen widgets.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.Calendar;

public class BulkDelete extends Activity {

	Button delete;

	int year;
	/**
	 * Months here are zero-based, as Calendar and DatePickerDialog use them; updateStartDate and
	 * updateEndDate add 1 only for display, and both where builders read these same fields.
	 */
	int startYear = 0, startMonth = 0, startDay = 0;
	int endYear, endMonth, endDay;

	// Account
	long accountId = -1;
	/**
	 * A value of -1 means "all"; both where builders add a clause only for ids greater than zero,
	 * so 0 also leaves the filter off.
	 */
	long categoryId = -1;
	long contactId = -1;

	EditText startDate;
	EditText endDate;

	TextView startDateTextView;
	TextView endDateTextView;
	TextView accountTextView;
	TextView categoryTextView;

	EditText accountName;
	TextView contact_textview;
	EditText contactName;
	EditText categoryName;

	AppTheme appTheme;

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the views inflated afterwards pick it
		// up.
		setTheme(Preferences.getAppTheme(this.getBaseContext())
				.getSherlockTheme());
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView; the flag keeps it to one call per
		// instance, and any exception it throws is ignored so the screen still opens.
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.bulk_delete);
		Intent intent = getIntent();
		// Without incoming data, the intent is pointed at the payments content URI.
		if (intent.getData() == null) {
			intent.setData(Payment.CONTENT_URI);
		}
		delete = (Button) findViewById(R.id.delete);
		context = BulkDelete.this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.bulk_delete);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		super.findViewById(R.id.header_line).setVisibility(View.GONE);

		startDateTextView = (TextView) findViewById(R.id.startDateTextView);
		endDateTextView = (TextView) findViewById(R.id.endDateTextView);

		startDate = (EditText) findViewById(R.id.start_date);
		endDate = (EditText) findViewById(R.id.end_date);

		accountTextView = (TextView) findViewById(R.id.accountTextView);
		categoryTextView = (TextView) findViewById(R.id.categoryTextView);

		accountName = (EditText) findViewById(R.id.account_name);

		contact_textview = (TextView) findViewById(R.id.contact_name_textview);
		contactName = (EditText) findViewById(R.id.contact_name);

		categoryName = (EditText) findViewById(R.id.category_name);

		accountName.setText(R.string.all);

		contactName.setText(R.string.all);
		categoryName.setText(R.string.all);

		startDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showStartDate();
			}
		});

		endDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEndDate();

			}
		});

		// With today as the 14th of March, end becomes day 14 of month 2 (zero-based) and start
		// becomes day 1 of month 2, so the default range covers the current month up to today.
		Calendar c = Calendar.getInstance();

		endYear = c.get(Calendar.YEAR);
		endMonth = c.get(Calendar.MONTH);
		endDay = c.get(Calendar.DAY_OF_MONTH);

		startDay = 1;
		startMonth = endMonth;
		startYear = endYear;

		accountName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAccountsList();

			}
		});

		categoryName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showCategoriesList();

			}
		});

		contactName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showContactsList();

			}
		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog();
			}
		});
		findViewById(R.id.attachment_icon).setVisibility(View.GONE);

		// These fill both date boxes from the fields just set; they must follow the defaults above
		// or the boxes would show the zero start values.
		updateStartDate();
		updateEndDate();

		// appTheme has to be assigned before updateUI, which reads it for every colour.
		appTheme = Preferences.getAppTheme(this.getBaseContext());
		updateUI();
	}

	/**
	 * Recolours the form from the theme. Text colours are applied only when the theme value is
	 * nonzero, so a zero keeps the layout's own colour. Backgrounds and row gradients change only
	 * under the dark theme.
	 */
	private void updateUI() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.header);

		if (appTheme.getEditTextFontColor() != 0) {
			accountName.setTextColor(appTheme.getEditTextFontColor());
			categoryName.setTextColor(appTheme.getEditTextFontColor());
			contactName.setTextColor(appTheme.getEditTextFontColor());

			startDate.setTextColor(appTheme.getEditTextFontColor());

			endDate.setTextColor(appTheme.getEditTextFontColor());

		}
		if (appTheme.getTextColor() != 0) {
			contact_textview.setTextColor(appTheme.getTextColor());
			accountTextView.setTextColor(appTheme.getTextColor());
			categoryTextView.setTextColor(appTheme.getTextColor());
			startDateTextView.setTextColor(appTheme.getTextColor());
			endDateTextView.setTextColor(appTheme.getTextColor());

		}
		if (appTheme.isMainButtonImage()) {
			delete.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			delete.setBackgroundColor(appTheme.getMainButtonColor());
		}
		delete.setTextColor(appTheme.getMainButtonTextColor());

		if (Preferences.getIsDarkTheme(this.getBaseContext())) {
			ll.setBackgroundColor(appTheme.getBackgroundColor());
			rl.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
			((TableRow) findViewById(R.id.account_row))
					.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.contact_row))
					.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.category_row))
					.setBackgroundResource(R.drawable.list_gradient_dark_bg);

			((TableRow) findViewById(R.id.start_date_row))
					.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.end_date_row))
					.setBackgroundResource(R.drawable.list_gradient_dark_bg);

		}

	}

	/**
	 * The start picker opens on the start fields. Because onCreate sets startYear to the current
	 * year, the today fallback applies only while startYear is still 0.
	 */
	private void showStartDate() {
		// set current date into datepicker
		if (startYear == 0)
			new DatePickerDialog(context, startDateSetListener, endYear,
					endMonth, endDay).show();
		else
			new DatePickerDialog(context, startDateSetListener, startYear,
					startMonth, startDay).show();
	}

	/**
	 * The end picker always opens on the stored end date, which is today until the user picks
	 * another.
	 */
	private void showEndDate() {
		new DatePickerDialog(context, endDateSetListener, endYear, endMonth,
				endDay).show();

	}

	/**
	 * Stores the picked start date in the shared fields that buildPaymentWhere and buildBillsWhere
	 * read, then refreshes the start box.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			startYear = selectedYear;
			startMonth = selectedMonth;
			startDay = selectedDay;

			updateStartDate();

		}
	};

	/**
	 * Stores the picked end date in the shared end fields and refreshes the end box; the end is
	 * not checked against the start.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			endYear = selectedYear;
			endMonth = selectedMonth;
			endDay = selectedDay;

			updateEndDate();

		}
	};

	private void updateStartDate() {
		// The zero-based month field is turned into a 1-based month number before formatting, so
		// month 2 is passed as 3.
		String currentDate = Preferences.getFormattedDate(context, startYear,
				startMonth + 1, startDay);
		startDate.setText(currentDate);

	}

	private void updateEndDate() {

		String currentDate = Preferences.getFormattedDate(context, endYear,
				endMonth + 1, endDay);
		endDate.setText(currentDate);
	}

	/**
	 * Each picker answers with its own pair of codes: 1892/1893 for accounts, 1890/1891 for
	 * categories, 1894/1895 for contacts. A returned id of -1 puts the label back to "all", and
	 * the builders then skip that filter. Any exception is swallowed, including one from a null
	 * data intent or missing extras, so the previous filter stays in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if ((requestCode == 1892) && (resultCode == 1893)) {
				accountId = Long.parseLong(data.getExtras().get("ac_id")
						.toString().trim());
				if (accountId == -1)
					accountName.setText(R.string.all);
				else
					accountName.setText((String) data.getExtras().get("ac_name"));
			} else if ((requestCode == 1890) && (resultCode == 1891)) {
				categoryId = Long.parseLong(data.getExtras().get("cat_id")
						.toString().trim());
				if (categoryId == -1)
					categoryName.setText(R.string.all);
				else
					categoryName.setText((String) data.getExtras().get(
							"cat_name"));

			} else if ((requestCode == 1894) && (resultCode == 1895)) {
				contactId = Long.parseLong(data.getExtras().get("cont_id")
						.toString().trim());
				if (contactId == -1)
					contactName.setText(R.string.all);
				else
					contactName.setText((String) data.getExtras().get(
							"cont_name"));

			}

		} catch (Exception e) {
		}

	}

	/**
	 * Each picker is started with a search-call extra set to 1 and the request code that
	 * onActivityResult expects for it.
	 */
	protected void showContactsList() {

		Intent contactsList = new Intent(context, ContactsList.class);
		contactsList.putExtra("cont_search_call", 1);
		startActivityForResult(contactsList, 1894);

	}

	protected void showCategoriesList() {

		Intent categoryList = new Intent(context, CategoryList.class);
		categoryList.putExtra("cat_search_call", 1);
		startActivityForResult(categoryList, 1890);

	}

	protected void showAccountsList() {
		Intent accounts = new Intent(context, AccountFragmentActivity.class);
		accounts.putExtra("ac_search_call", 1);
		startActivityForResult(accounts, 1892);

	}

	/**
	 * Both selections are rebuilt from the current fields each time deleteDialog runs.
	 */
	String pWhere = "";
	String bWhere = "";

	/**
	 * The ids are collected when the button is pressed, so the rows deleted are the ones counted
	 * in the dialog even if the filters change later.
	 */
	void deleteDialog() {
		buildPaymentWhere();
		buildBillsWhere();
		Cursor pCursor = getContentResolver().query(Payment.CONTENT_URI,
				PaymentsListFragment.PROJECTION, pWhere, null,
				Payment.DEFAULT_SORT_ORDER);

		// The ids are copied into arrays so both cursors can be closed before the dialog opens;
		// the arrays are then captured by the yes-button listener.
		int p_count = pCursor.getCount();

		long[] p_id = new long[p_count];

		for (int i = 0; i < p_count; i++) {
			pCursor.moveToPosition(i);
			p_id[i] = pCursor.getLong(pCursor.getColumnIndex("_id"));

		}
		try {
			pCursor.close();
		} catch (Exception e) {
		}

		Cursor bCursor = getContentResolver().query(Bill.CONTENT_URI,
				BillsList.PROJECTION, bWhere, null, Bill.DEFAULT_SORT_ORDER);
		int b_count = bCursor.getCount();
		long[] b_id = new long[b_count];

		for (int i = 0; i < b_count; i++) {
			bCursor.moveToPosition(i);
			b_id[i] = bCursor.getLong(bCursor.getColumnIndex("_id"));

		}
		try {
			bCursor.close();
		} catch (Exception e) {
		}

		// With no matching payments or bills, a toast is shown and no dialog opens.
		if (p_count + b_count == 0) {
			Toast.makeText(context, R.string.all_wallets_no_transactions,
					Toast.LENGTH_LONG).show();
		} else {
			final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
			dialog.setContentView(R.layout.dialog);
			dialog.setCancelable(true);
			Resources r = context.getResources();
			TextView title = (TextView) dialog.findViewById(R.id.title);
			TextView messageTextView = (TextView) dialog
					.findViewById(R.id.tvmessagedialogtext);
			Button yesButton = (Button) dialog
					.findViewById(R.id.bmessageDialogYes);
			Button noButton = (Button) dialog
					.findViewById(R.id.bmessageDialogNo);

			title.setText(R.string.LDeleteConfirm);

			LinearLayout mainLayout = (LinearLayout) dialog
					.findViewById(R.id.mainLayout);
			LinearLayout titleLayout = (LinearLayout) dialog
					.findViewById(R.id.titleLayout);

			if (Preferences.getIsDarkTheme(context)) {
				mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
				titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
			}

			title.setTextColor(appTheme.getTitleColor());
			if (appTheme.isMainButtonImage()) {
				yesButton.setBackgroundResource(appTheme.getMainButtonImage());
			} else {
				yesButton.setBackgroundColor(appTheme.getMainButtonColor());
			}
			yesButton.setTextColor(appTheme.getMainButtonTextColor());

			if (appTheme.isOtherButtonImage()) {
				noButton.setBackgroundResource(appTheme.getOtherButtonImage());
			} else {
				noButton.setBackgroundColor(appTheme.getOtherButtonColor());
			}

			noButton.setTextColor(appTheme.getOtherButtonTexttColor());
			messageTextView.setTextColor(appTheme.getTextColor());

			// Only the non-empty kinds are listed: with 3 payments and no bills, the message is
			// the transactions line with 3, a blank line, and then the confirmation text.
			String message = "";
			if (p_count > 0)
				message = message + r.getString(R.string.transactions) + ": "
						+ p_count + "\n";
			if (b_count > 0)
				message = message + r.getString(R.string.bills) + ": "
						+ b_count + " \n";

			message = message + "\n "
					+ r.getString(R.string.confirm_message);

			messageTextView.setText(message);
			yesButton.setText(r.getString(R.string.yes));
			noButton.setText(r.getString(R.string.no));
			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The confirmation is dismissed before deletion starts, so only the progress
					// dialog stays on screen.
					dialog.dismiss();
					deleteData(p_id, b_id);
				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});

			dialog.show();

		}

	}

	/**
	 * Shows a progress dialog the user cannot cancel and deletes on a worker thread. The method
	 * returns true at once, before any row is removed.
	 */
	boolean deleteData(final long[] pid, final long[] bid) {
		final AlertDialog.Builder progressDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater
				.inflate(R.layout.progress_dialog_layout, null);
		final TextView progressTextView = (TextView) layout
				.findViewById(R.id.textView9);
		ProgressBar progressBar = (ProgressBar) layout
				.findViewById(R.id.progressBar);
		progressDialog.setView(layout);
		progressDialog.setCancelable(false);
		final AlertDialog pDialog = progressDialog.create();
		progressTextView.setTextColor(appTheme.getTextColor());
		pDialog.show();

		// total counts both kinds together and is the denominator shown in the progress text and
		// the final toast.
		final int total = pid.length + bid.length;

		final ContentResolver cr = getContentResolver();
		// The rows are deleted off the main thread, so the screen keeps responding and the count
		// redraws; each count and the end are posted back to the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each payment is deleted through its own id-appended URI, one provider call per
				// row.
				for (int i = 0; i < pid.length; i++) {

					cr.delete(ContentUris.withAppendedId(Payment.CONTENT_URI, pid[i]), null, null);
					final int done = i;
					// Views may only be changed on the main thread, so each progress update is
					// posted to the text view.
					progressTextView.post(new Runnable() {
						@Override
						public void run() {
							progressTextView.setText(getResources().getString(
									R.string.deleted_entries)
									+ " : " + done + "/" + total);
						}
					});

				}

				for (int i = 0; i < bid.length; i++) {

					cr.delete(ContentUris.withAppendedId(Bill.CONTENT_URI, bid[i]), null, null);
					// Bills continue the count after the payments: with 3 payments and 2 bills,
					// the first bill gives done = 3 out of a total of 5.
					final int done = i + pid.length;
					progressTextView.post(new Runnable() {
						@Override
						public void run() {
							progressTextView.setText(getResources().getString(
									R.string.deleted_entries)
									+ " : " + done + "/" + total);
						}
					});
				}
				// Runs after both loops finish, on the main thread, to refresh the widgets, close
				// the progress dialog and report the total.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateWidget();
						pDialog.dismiss();
						Toast.makeText(
								context,
								getResources().getString(R.string.total) + " "
										+ getResources().getString(R.string.deleted_entries)
										+ " : " + total, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
		return true;

	}

	/**
	 * Builds the payment selection. Rows flagged with Utils.IS_DELETED are left out; a null flag
	 * still matches. The account filter matches the main, source or destination account, so
	 * transfers touching that account are included. The ids are appended straight into the SQL as
	 * numbers.
	 */
	void buildPaymentWhere() {

		pWhere = "( is_deleted IS NULL  OR is_deleted != "
				+ Utils.IS_DELETED + " ) ";

		if (accountId > 0) {
			pWhere = pWhere + " AND ( " + Payment.ACCOUNT_ID + " = "
					+ accountId + " OR " + Payment.SOURCE_ACCOUNT_ID + " = "
					+ accountId + " OR " + Payment.DESTINATION_ACCOUNT_ID
					+ " = " + accountId + " ) ";

		}
		if (contactId > 0) {
			pWhere = pWhere + " AND " + Payment.CONTACT_ID + " = " + contactId;
		}
		if (categoryId > 0) {

			pWhere = pWhere + " AND " + Payment.CATERGORY_ID + " = "
					+ categoryId;
		}

		// The range runs from 00:00 on the start day to 23:59 on the end day, so the whole end day
		// is included. The month fields are passed to DateSerializer still zero-based.
		final DateSerializer startDate = new DateSerializer(startYear,
				startMonth, startDay, 0, 0);
		final DateSerializer endDate = new DateSerializer(endYear, endMonth,
				endDay, 23, 59);

		pWhere = pWhere + " AND  ( " + Payment.PAYMENT_DATE + " >= "
				+ startDate.getSerializedDate() + " AND " + Payment.PAYMENT_DATE
				+ " <= " + endDate.getSerializedDate() + " ) ";

	}

	/**
	 * Builds the bill selection the same way as buildPaymentWhere. The account filter here checks
	 * only Bill.ACCOUNT_ID, and the date range applies to the bill's payment date.
	 */
	void buildBillsWhere() {

		bWhere = "( is_deleted IS NULL  OR is_deleted != "
				+ Utils.IS_DELETED + " ) ";

		if (accountId > 0) {
			bWhere = bWhere + " AND ( " + Bill.ACCOUNT_ID + " = "
					+ accountId + " ) ";

		}
		if (contactId > 0) {
			bWhere = bWhere + " AND " + Bill.CONTACT_ID + " = " + contactId;
		}
		if (categoryId > 0) {

			bWhere = bWhere + " AND " + Bill.CATERGORY_ID + " = " + categoryId;
		}

		final DateSerializer startDate = new DateSerializer(startYear,
				startMonth, startDay, 0, 0);
		final DateSerializer endDate = new DateSerializer(endYear, endMonth,
				endDay, 23, 59);

		bWhere = bWhere + " AND  ( " + Bill.PAYMENT_DATE + " >= "
				+ startDate.getSerializedDate() + " AND " + Bill.PAYMENT_DATE
				+ " <= " + endDate.getSerializedDate() + " ) ";

	}

	Toolbar toolbar;
	TextView mTitle;
	/**
	 * Checked in onCreate so that the title feature is requested only once.
	 */
	boolean isNoTitleCalled = false;

	/**
	 * Sends an update broadcast to every WidgetProvider instance so they redraw after the
	 * deletion.
	 */
	void updateWidget() {

		Intent intent = new Intent(this, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager widgetManager = AppWidgetManager
				.getInstance(getApplication());
		ComponentName widgetName = new ComponentName(getApplication(),
				WidgetProvider.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetName);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		sendBroadcast(intent);

		// Update Accounts Balance Widget
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Intent ex_intent = new Intent(this,
					WidgetProviderAccountsBalance.class);
			ex_intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager ex_widgetManager = AppWidgetManager.getInstance(getApplication());
			ComponentName ex_widgetName = new ComponentName(getApplication(), WidgetProviderAccountsBalance.class);
			int[] ex_widgetIds = ex_widgetManager.getAppWidgetIds(ex_widgetName);

			ex_widgetManager.notifyAppWidgetViewDataChanged(ex_widgetIds, R.id.lists);

			ex_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ex_widgetIds);
			sendBroadcast(ex_intent);

		}
	}
}
