/*
 * Lets the user export stored payments as an HTML page, a CSV file or an Excel (.xls) workbook,
 * either filtered by a date range, account, category and contact picked on screen, or by a
 * selection string passed in the launching intent. Each export button records the chosen format in
 * gridClickedPosition and goes through the storage-permission check, which ends in
 * proceedAfterPermission; that method builds or reuses the payment cursor and calls the matching
 * export method. Each export method first loads account and category names into maps, then renders
 * one row per payment plus income and expense totals. Below API 30 the result is written at once;
 * from API 30 the text is parked in fileContent, or the workbook in wb, a document picker is
 * launched, and onActivityResult writes that shared state to the chosen URI through createInvoice
 * or createWB.
 */
package com.selrivik.android.billsbudgetplanner;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Screen that holds the filter state, the pending export format and the pending output across
 * dialogs, picker activities and permission callbacks, so the fields below are read and written
 * from several asynchronous entry points.
 */
public class Export extends Activity {
	/**
	 * Request code for the runtime storage-permission request; onRequestPermissionsResult only
	 * reacts to this code, and showPermissionsDialog passes the same value 100 as a literal.
	 */
	private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
	/**
	 * Request code used when opening the app-details settings screen; when it returns,
	 * onActivityResult checks the permission again and continues only if it is now granted.
	 */
	private static final int REQUEST_PERMISSION_SETTING = 101;
	/**
	 * Base output name without extension; it starts as the app name, is replaced by the intent's
	 * "title" extra when a "where" extra is present, and each export method appends ".csv",
	 * ".html" or ".xls".
	 */
	String fileName = "";
	/**
	 * True only when the activity was started with a "where" extra; the export then uses the
	 * cursor queried in onCreate and the on-screen filter table is hidden.
	 */
	boolean hasWhereCondition = false;
	/**
	 * Start of the export range, with a zero-based month as Calendar uses; onCreate sets it to day
	 * 1 of the current month, and showStartDate treats a startYear of 0 as unset.
	 */
	int startYear = 0, startMonth = 0, startDay = 0;
	/**
	 * Selection passed to the payments query; it always begins with the clause that skips rows
	 * marked deleted, and proceedAfterPermission rebuilds it on each export unless the intent
	 * supplied it.
	 */
	String where = null;
	/**
	 * Filter ids start at -1; any value of 0 or less means no filter and shows the "all" label,
	 * and only a positive id adds an equality clause to the query.
	 */
	long exportAccountId = -1;
	long exportCategoryId = -1;
	long exportContactId = -1;
	TextView mTitle;
	Context context;
	/**
	 * Payment rows being exported, queried either once in onCreate from the intent's selection or
	 * anew for each filtered export.
	 */
	Cursor cursor;
	EditText startDate, endDate, accountsView, categoryView, contactView;
	/**
	 * End date parts default to today and are kept zero-based in the month like the start date.
	 */
	int year, endYear, endMonth, endDay;
	Resources resources;
	Toolbar toolbar;
	/**
	 * Format chosen by the last button press, one of the three constants below; it stays -1 until
	 * a button is pressed, and proceedAfterPermission does nothing for -1.
	 */
	int gridClickedPosition = -1;

	/**
	 * Values stored in gridClickedPosition and switched on in proceedAfterPermission.
	 */
	final int HTML_CLICKED = 1;
	final int CSV_CLICKED = 2;
	final int EXCEL_CLICKED = 3;
	/**
	 * CSV or HTML text waiting to be written; it must outlive exportCSV or exportHTML because from
	 * API 30 the write happens only after the document picker returns to onActivityResult.
	 */
	String fileContent = "";
	/**
	 * Workbook built by exportExcel and kept as a field so createWB can write it after the picker
	 * returns.
	 */
	Workbook wb = new HSSFWorkbook();
	/**
	 * Request codes for the document pickers; onActivityResult sends a returned URI to
	 * createInvoice, createWB or readFileContent depending on which code came back.
	 */
	private static final int REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE = 2296;
	private static final int REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE = 2299;
	private static final int REQUEST_PERMISSION_SETTING_ANDROID_R_READ = 2298;

	@Override
	protected void onCreate(Bundle icicle) {
		// The theme is set before super.onCreate and setContentView so every inflated view picks
		// it up.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(icicle);
		// requestWindowFeature has to run before setContentView and can throw, so it is guarded by
		// the flag and any exception is ignored.
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception ex) {
			}
			;
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.export);

		// Ads are shown only when the app is not upgraded and the trial has expired; otherwise the
		// ad container is hidden, and any exception in this block is swallowed so the rest of
		// setup still runs.
		try {
			RelativeLayout adLayout = findViewById(R.id.ad_layout);

			if (!Preferences.getIsUpgraded(getBaseContext())
					&& Utils.getIsTrailExpired(getBaseContext())) {
				MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});

				adLayout.setVisibility(View.VISIBLE);
				LayoutInflater inflater_main = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View adView_main = inflater_main.inflate(R.layout.ad_layout, null);
				adLayout.addView(adView_main);

				final AdView mAdView = (AdView) adView_main.findViewById(R.id.adView);
				// The ad view stays hidden until onAdLoaded makes it visible, so no empty slot
				// shows while loading or after a failure.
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
				adLayout.setVisibility(View.GONE);
			}
		} catch (Exception ex1) {
		}

		final Intent intent = getIntent();
		resources = getResources();
		fileName = resources.getString(R.string.app_name);
		toolbar = findViewById(R.id.toolbar);
		mTitle = toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.export);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The header line view is hidden on this screen.
		View view = findViewById(R.id.header_line);
		view.setVisibility(View.GONE);

		context = this;
		Button htmlIcon = findViewById(R.id.html_icon);

		Button csvIcon = findViewById(R.id.csv_icon);

		Button excelIcon = findViewById(R.id.excel_icon);

		startDate = findViewById(R.id.start_date);
		endDate = findViewById(R.id.end_date);
		accountsView = findViewById(R.id.accounts);
		categoryView = findViewById(R.id.category);
		contactView = findViewById(R.id.contacts);

		// Default range: the end is today and the start is day 1 of the same month and year, so a
		// current date of month index 2, day 15 gives a start of month index 2, day 1.
		Calendar cal = Calendar.getInstance();
		endYear = cal.get(Calendar.YEAR);
		endMonth = cal.get(Calendar.MONTH);
		endDay = cal.get(Calendar.DAY_OF_MONTH);
		startDay = 1;
		startMonth = endMonth;
		startYear = endYear;
		// With a caller-supplied selection, the not-deleted clause is prefixed and ANDed with it,
		// the payments are queried at once, and the filter table is hidden since these filters
		// would be ignored.
		if (intent.hasExtra("where")) {
			where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND "
					+ intent.getStringExtra("where");
			mTitle.setText(resources.getString(R.string.export) + " " + intent.getStringExtra("title"));
			fileName = intent.getStringExtra("title");
			hasWhereCondition = true;
			TableLayout tableLayout = findViewById(R.id.table);
			tableLayout.setVisibility(View.GONE);

			// managedQuery ties this cursor to the activity lifecycle; it is reused by whichever
			// export button is pressed later.
			cursor = managedQuery(Payment.CONTENT_URI, PAYMENT_PROJ, where, null,
					Payment.DEFAULT_SORT_ORDER);
		}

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
		year = startYear != 0 ? startYear : endYear;
		// Writes the default dates into the two fields so they show before the user opens a
		// picker.
		updateStartDate();
		updateEndDate();

		// Each export button only records the format and starts the permission flow; the export
		// itself runs in proceedAfterPermission, which may happen later from a permission or
		// settings callback.
		htmlIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gridClickedPosition = HTML_CLICKED;
				CheckPermissions();
			}
		});

		csvIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gridClickedPosition = CSV_CLICKED;
				CheckPermissions();
			}
		});

		excelIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gridClickedPosition = EXCEL_CLICKED;
				CheckPermissions();
			}
		});

		// The account, category and contact fields open list activities whose selections come back
		// through onActivityResult under request codes 1892, 1890 and 1894.
		accountsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAccountsList();
			}
		});

		categoryView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCategoriesList();
			}
		});

		contactView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showContactsList();
			}
		});
		updateUI();
	}

	/**
	 * Applies the current theme's colors to the form; a color of 0 from the theme leaves the
	 * layout's own color in place, and the row backgrounds change only for the dark theme.
	 */
	private void updateUI() {
		LinearLayout mainLayout = findViewById(R.id.mainLayout);
		RelativeLayout headerLayout = findViewById(R.id.header);
		TextView startDateTextView = findViewById(R.id.startDateTextView);
		TextView endDateTextView = findViewById(R.id.endDateTextView);
		TextView accountsTextView = findViewById(R.id.accountsTextView);
		TextView categoryTextView = findViewById(R.id.categoryTextView);
		TextView contactTextView = findViewById(R.id.contactTextView);
		Button htmlButton = findViewById(R.id.html_icon);
		Button csvButton = findViewById(R.id.csv_icon);
		Button excelButton = findViewById(R.id.excel_icon);

		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		if (appTheme.getEditTextFontColor() != 0) {
			startDate.setTextColor(appTheme.getEditTextFontColor());
			endDate.setTextColor(appTheme.getEditTextFontColor());
			accountsView.setTextColor(appTheme.getEditTextFontColor());
			categoryView.setTextColor(appTheme.getEditTextFontColor());
			contactView.setTextColor(appTheme.getEditTextFontColor());
		}
		if (appTheme.getTextColor() != 0) {
			startDateTextView.setTextColor(appTheme.getTextColor());
			endDateTextView.setTextColor(appTheme.getTextColor());
			accountsTextView.setTextColor(appTheme.getTextColor());
			categoryTextView.setTextColor(appTheme.getTextColor());
			contactTextView.setTextColor(appTheme.getTextColor());
		}
		// Buttons use a background image when the theme provides one, otherwise a flat color; the
		// text color is set in both cases.
		if (appTheme.isMainButtonImage()) {
			htmlButton.setBackgroundResource(appTheme.getMainButtonImage());
			csvButton.setBackgroundResource(appTheme.getMainButtonImage());
			excelButton.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			htmlButton.setBackgroundColor(appTheme
					.getMainButtonColor());
			csvButton.setBackgroundColor(appTheme
					.getMainButtonColor());
			excelButton.setBackgroundColor(appTheme
					.getMainButtonColor());
		}
		htmlButton.setTextColor(appTheme.getMainButtonTextColor());
		csvButton.setTextColor(appTheme.getMainButtonTextColor());
		excelButton.setTextColor(appTheme.getMainButtonTextColor());

		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			headerLayout.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
			TableRow startDateRow = findViewById(R.id.start_date_row);
			startDateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			TableRow endDateRow = findViewById(R.id.end_date_row);
			endDateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			TableRow accountsRow = findViewById(R.id.accounts_row);
			accountsRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			TableRow contactRow = findViewById(R.id.contact_row);
			contactRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			TableRow categoryRow = findViewById(R.id.category_row);
			categoryRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		}
	}

	/**
	 * When startYear is 0 the start picker opens on the end date, otherwise on the stored start
	 * date.
	 */
	private void showStartDate() {
		if (startYear == 0) {
			new DatePickerDialog(context, startDateSetListener, endYear, endMonth, endDay).show();
		} else {
			new DatePickerDialog(context, startDateSetListener, startYear, startMonth, startDay)
					.show();
		}
	}

	/**
	 * The end picker always opens on the stored end date.
	 */
	private void showEndDate() {
		new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay).show();
	}

	/**
	 * Stores the picked start date and refreshes its field; the new values take effect at the next
	 * export, when proceedAfterPermission builds the selection.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			startYear = year;
			startMonth = monthOfYear;
			startDay = dayOfMonth;
			updateStartDate();
		}
	};

	/**
	 * Stores the picked end date and refreshes its field, in the same way as the start listener.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			endYear = year;
			endMonth = monthOfYear;
			endDay = dayOfMonth;
			updateEndDate();
		}
	};

	/**
	 * Fields keep the month zero-based, so it is passed as month + 1; a stored month of 0 is
	 * formatted as month 1.
	 */
	private void updateStartDate() {
		String date = Preferences.getFormattedDate(context, startYear, startMonth + 1, startDay);
		startDate.setText(date);
	}

	private void updateEndDate() {
		String date = Preferences.getFormattedDate(context, endYear, endMonth + 1, endDay);
		endDate.setText(date);
	}

	/**
	 * Columns read by every export method; a column used with getColumnIndex there must be listed
	 * here, since the cursor returns -1 for a column it does not contain.
	 */
	String[] PAYMENT_PROJ = new String[] { Payment._ID, Payment.TYPE, Payment.ACCOUNT_ID,
			Payment.CATERGORY_ID, Payment.CONTACT_ID, Payment.CONTACT_NAME, Payment.AMOUNT,
			Payment.PAYMENT_MODE, Payment.RECURSIVE_PAYMENT_ID, Payment.DESCRIPTION,
			Payment.STATUS, Payment.PAYMENT_DATE, Payment.SOURCE_ACCOUNT_ID,
			Payment.DESTINATION_ACCOUNT_ID };

	/**
	 * Opens the contacts list with the flag extra cont_search_call=1; onActivityResult reads the
	 * pick only when result code 1895 comes back for request code 1894.
	 */
	protected void showContactsList() {
		Intent i = new Intent(context, ContactsList.class);
		i.putExtra("cont_search_call", 1);
		startActivityForResult(i, 1894);
	}

	/**
	 * Opens the category list with cat_search_call=1; the pick is read when request 1890 returns
	 * result code 1891.
	 */
	protected void showCategoriesList() {
		Intent i = new Intent(context, CategoryList.class);
		i.putExtra("cat_search_call", 1);
		startActivityForResult(i, 1890);
	}

	/**
	 * Opens the accounts screen with ac_search_call=1; the pick is read when request 1892 returns
	 * result code 1893.
	 */
	protected void showAccountsList() {
		Intent i = new Intent(context, AccountFragmentActivity.class);
		i.putExtra("ac_search_call", 1);
		startActivityForResult(i, 1892);
	}

	/**
	 * Instance field, so it starts false for each new activity instance, including one recreated
	 * after a configuration change.
	 */
	boolean isNoTitleCalled = false;

	/**
	 * Quotes a CSV value only when it holds a comma, double quote, CR or LF, doubling inner quotes
	 * as in RFC 4180; for example, He said "hi", ok becomes "He said ""hi"", ok", and null becomes
	 * an empty field.
	 */
	private static String csvField(String value) {
		if (value == null) {
			return "";
		}
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Escapes HTML special characters in user text with TextUtils.htmlEncode, so a note such as
	 * a<b is shown literally; null becomes an empty string.
	 */
	private static String htmlField(String value) {
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	/**
	 * Builds comma-separated text with one header line, one line per payment and two total lines,
	 * then saves it; c must be non-null, and an empty cursor only shows a toast.
	 */
	void exportCSV(Cursor c) {
		HashMap<Long, String> accountMap = new HashMap<Long, String>();
		HashMap<Long, String> categoryMap = new HashMap<Long, String>();

		// Only accounts not marked deleted are loaded, so a payment that points at a deleted
		// account finds no name, and csvField turns the null into an empty field.
		String selectionQuery = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		Cursor accountsCursor = managedQuery(Account.CONTENT_URI, AccountsListFragment.PROJECTION,
				selectionQuery, null, Account.DEFAULT_SORT_ORDER);
		// The loop is driven by getCount, so an empty result skips it even though moveToFirst then
		// returns false.
		accountsCursor.moveToFirst();
		for (int i = 0; i < accountsCursor.getCount(); i++) {
			long accountId = accountsCursor.getLong(accountsCursor.getColumnIndex(Account._ID));
			String accountName = accountsCursor.getString(accountsCursor
					.getColumnIndex(Account.ACCOUNT_NAME));
			accountMap.put(accountId, accountName);
			accountsCursor.moveToNext();
		}
		// stopManagingCursor comes before close so the activity does not try to requery or close
		// this cursor again later.
		this.stopManagingCursor(accountsCursor);
		if (accountsCursor != null) {
			accountsCursor.close();
		}

		selectionQuery = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != "
				+ Utils.IS_DELETED + " ) ";
		Cursor categoryCursor = managedQuery(Category.CONTENT_URI, CategoryList.PROJECTION,
				selectionQuery, null, Category.DEFAULT_SORT_ORDER);
		categoryCursor.moveToFirst();
		for (int i = 0; i < categoryCursor.getCount(); i++) {
			long categoryId = categoryCursor.getLong(categoryCursor.getColumnIndex(Category._ID));
			String categoryName = categoryCursor.getString(categoryCursor
					.getColumnIndex(Category.CATERGORY_NAME));
			categoryMap.put(categoryId, categoryName);
			categoryCursor.moveToNext();
		}
		this.stopManagingCursor(categoryCursor);
		if (categoryCursor != null) {
			categoryCursor.close();
		}

		// Header row with seven columns in the same order as the data lines; the amount heading
		// carries the current currency symbol in parentheses.
		String exportText = "";
		exportText += resources.getString(R.string.accounts) + ",";
		exportText += resources.getString(R.string.type) + ",";
		exportText += resources.getString(R.string.categories) + ",";
		exportText += resources.getString(R.string.permission_contacts) + ",";
		exportText += resources.getString(R.string.amount) + " ("
				+ Preferences.getCurrencySymbol(getBaseContext()) + "),";
		exportText += resources.getString(R.string.date) + ",";
		exportText += resources.getString(R.string.notes) + "\n";

		// Nothing is saved when there are no payments; only the "no transactions" toast is shown.
		if (c.getCount() > 0) {
			c.moveToFirst();
			double totalIncome = 0;
			double totalExpense = 0;
			for (int i = 0; i < c.getCount(); i++) {
				int type = c.getInt(c.getColumnIndex(Payment.TYPE));
				// Type codes map to localized labels; a code that is not credit, debit or transfer
				// gives an empty label.
				String typeText = type == Utils.CREDIT ? resources.getString(R.string.income) : type == Utils.DEBIT ? resources
						.getString(R.string.expense) : type == Utils.ACCOUNT_TRANSFER ? resources
						.getString(R.string.account_transfer) : "";
				Long accountId = c.getLong(c.getColumnIndex(Payment.ACCOUNT_ID));
				String accountName = accountMap.get(accountId);
				if (type == Utils.ACCOUNT_TRANSFER) {
				}
				Long categoryId = c.getLong(c.getColumnIndex(Payment.CATERGORY_ID));
				String catName = categoryMap.get(categoryId);
				// A category id with no loaded name becomes an empty string.
				catName = catName == null ? "" : catName;
				String contactName = c.getString(c.getColumnIndex(Payment.CONTACT_NAME));
				double amount = c.getDouble(c.getColumnIndex(Payment.AMOUNT));
				// The amount is written as Java's plain double text, for example 12.5 as "12.5"
				// and 1200 as "1200.0"; only the totals go through currency formatting.
				String amountText = amount + "";
				String desc = c.getString(c.getColumnIndex(Payment.DESCRIPTION));
				long date = c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE));
				DateSerializer serializedDate = new DateSerializer(date);
				// Date is written as month - day - year with the month shifted by one; getMonth 2,
				// getDay 7 and year Y give "3 - 7 - Y".
				String dayMonth = serializedDate.getYear() + "";
				dayMonth = (serializedDate.getMonth() + 1) + " - " + serializedDate.getDay() + " - "
						+ dayMonth;
				// Transfers show "source -> destination" in the account column and blank the
				// category, contact and notes; an id with no loaded name prints as "null" through
				// string concatenation.
				if (type == Utils.ACCOUNT_TRANSFER) {
					Long sourceAccountId = c
							.getLong(c.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
					Long destinationAccountId = c.getLong(c
							.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));
					accountName = accountMap.get(sourceAccountId) + " -> "
							+ accountMap.get(destinationAccountId);
					catName = "";
					contactName = "";
					desc = "";
				}
				// Free-text columns go through csvField, so commas or line breaks in names and
				// notes do not shift columns.
				exportText += csvField(accountName) + ",";
				exportText += typeText + ",";
				exportText += csvField(catName) + ",";
				exportText += csvField(contactName) + ",";
				exportText += amountText + ",";
				exportText += dayMonth + ",";
				exportText += csvField(desc) + "\n";
				// Only credit and debit rows add to the totals; transfers are left out of both.
				if (type == Utils.CREDIT) {
					totalIncome += amount;
				} else if (type == Utils.DEBIT) {
					totalExpense += amount;
				}
				c.moveToNext();
			}
			// The totals go through csvField because formatted currency can hold a comma, so a
			// value like 1,200.00 is quoted and stays in one column.
			exportText += resources.getString(R.string.total_income)
					+ " , "
					+ csvField(Preferences.getFormattedCurrency(getBaseContext(), totalIncome + "")) + "\n";
			exportText += resources.getString(R.string.total_expense) + " , "
					+ csvField(Preferences.getFormattedCurrency(getBaseContext(), totalExpense + "")) + "\n";
			// From API 30 the text is kept in fileContent and a create-document picker is opened,
			// and createInvoice writes it when the picker returns; older versions save at once
			// through Utils.SaveToFile.
			if (android.os.Build.VERSION.SDK_INT >= 30){
				fileContent = exportText;
				SaveToFile_API30(fileName + ".csv", "text/csv");
			} else {
				Utils.SaveToFile(getBaseContext(), resources, fileName + ".csv", exportText);
			}
		} else {
			Toast.makeText(getBaseContext(), R.string.all_wallets_no_transactions,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Renders the same rows as exportCSV as a styled HTML table, with the app name as a heading
	 * and the totals below the table, then saves it the same way.
	 */
	void exportHTML(Cursor c) {
		HashMap<Long, String> accountMap = new HashMap<Long, String>();
		HashMap<Long, String> categoryMap = new HashMap<Long, String>();

		// Account and category names are loaded exactly as in exportCSV, skipping rows marked
		// deleted.
		String selectionQuery = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		Cursor accountsCursor = managedQuery(Account.CONTENT_URI, AccountsListFragment.PROJECTION,
				selectionQuery, null, Account.DEFAULT_SORT_ORDER);
		accountsCursor.moveToFirst();
		for (int i = 0; i < accountsCursor.getCount(); i++) {
			long accountId = accountsCursor.getLong(accountsCursor.getColumnIndex(Account._ID));
			String accountName = accountsCursor.getString(accountsCursor
					.getColumnIndex(Account.ACCOUNT_NAME));
			accountMap.put(accountId, accountName);
			accountsCursor.moveToNext();
		}
		this.stopManagingCursor(accountsCursor);
		if (accountsCursor != null) {
			accountsCursor.close();
		}

		selectionQuery = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != "
				+ Utils.IS_DELETED + " ) ";
		Cursor categoryCursor = managedQuery(Category.CONTENT_URI, CategoryList.PROJECTION,
				selectionQuery, null, Category.DEFAULT_SORT_ORDER);
		categoryCursor.moveToFirst();
		for (int i = 0; i < categoryCursor.getCount(); i++) {
			long categoryId = categoryCursor.getLong(categoryCursor.getColumnIndex(Category._ID));
			String categoryName = categoryCursor.getString(categoryCursor
					.getColumnIndex(Category.CATERGORY_NAME));
			categoryMap.put(categoryId, categoryName);
			categoryCursor.moveToNext();
		}
		this.stopManagingCursor(categoryCursor);
		if (categoryCursor != null) {
			categoryCursor.close();
		}

		// Opening markup and header row; the amount heading includes the currency symbol.
		String exportText = "<html><body><center><h1 style='color:#168da5;'>";
		exportText += resources.getString(R.string.app_name) + "</h1><br/><br/>";
		exportText += "<table style='border:1px solid #e3e3e3;border-collapse:collapse;' cellpadding='10' cellspacing='0'>";
		exportText += "<tr  bgcolor='#168da5' style='color: white;'>";
		exportText += "<td style='border:1px solid #30475b;'><b>"
				+ resources.getString(R.string.accounts) + "</b></td>";
		exportText += "<td style='border:1px solid #30475b;'><b>" + "PaymentType" + "</b></td>";
		exportText += "<td style='border:1px solid #30475b;'><b>"
				+ resources.getString(R.string.categories) + "</b></td>";
		exportText += "<td style='border:1px solid #30475b;'><b>"
				+ resources.getString(R.string.permission_contacts) + "</b></td>";
		exportText += "<td style='border:1px solid #30475b;'><b>"
				+ resources.getString(R.string.amount) + " ("
				+ Preferences.getCurrencySymbol(getBaseContext()) + ")</b></td>";
		exportText += "<td style='border:1px solid #30475b;'><b>"
				+ resources.getString(R.string.date) + "</b></td>";
		exportText += "<td style='border:1px solid #30475b;'><b>"
				+ resources.getString(R.string.notes) + "</b></td>";
		exportText += "</tr>";
		// With no payments no file is produced, only the toast.
		if (c.getCount() > 0) {
			c.moveToFirst();
			double totalIncome = 0;
			double totalExpense = 0;
			for (int i = 0; i < c.getCount(); i++) {
				int type = c.getInt(c.getColumnIndex(Payment.TYPE));
				String typeText = type == Utils.CREDIT ? resources.getString(R.string.income) : type == Utils.DEBIT ? resources
						.getString(R.string.expense) : type == Utils.ACCOUNT_TRANSFER ? resources
						.getString(R.string.account_transfer) : "";
				Long accountId = c.getLong(c.getColumnIndex(Payment.ACCOUNT_ID));
				String accountName = accountMap.get(accountId);
				Long categoryId = c.getLong(c.getColumnIndex(Payment.CATERGORY_ID));
				String catName = categoryMap.get(categoryId);
				catName = catName == null ? "" : catName;
				String contactName = c.getString(c.getColumnIndex(Payment.CONTACT_NAME));
				double amount = c.getDouble(c.getColumnIndex(Payment.AMOUNT));
				// The amount passes through Html.fromHtml and back through Html.toHtml, so the
				// cell receives the markup Html.toHtml produces around the number rather than the
				// bare text.
				String amountText = Html.toHtml(Html.fromHtml(amount + ""));
				String desc = c.getString(c.getColumnIndex(Payment.DESCRIPTION));
				long date = c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE));
				DateSerializer serializedDate = new DateSerializer(date);
				String dayMonth = serializedDate.getYear() + "";
				dayMonth = (serializedDate.getMonth() + 1) + " - " + serializedDate.getDay() + " - "
						+ dayMonth;
				// Transfers show source and destination accounts and clear the other text columns,
				// as in the CSV export.
				if (type == Utils.ACCOUNT_TRANSFER) {
					Long sourceAccountId = c
							.getLong(c.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
					Long destinationAccountId = c.getLong(c
							.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));
					accountName = accountMap.get(sourceAccountId) + " -> "
							+ accountMap.get(destinationAccountId);
					catName = "";
					contactName = "";
					desc = "";
				}
				// Rows alternate white and light grey by loop index, starting with white for the
				// first payment.
				if (i % 2 == 0) {
					exportText += "<tr bgcolor='#ffffff'>";
				} else {
					exportText += "<tr bgcolor='#f6f6f6'>";
				}
				// User-entered text is escaped with htmlField; the type label and the date string
				// come from resources and numbers, and are inserted as they are.
				exportText += "<td style='border:1px solid #30475b;'>" + htmlField(accountName) + "</td>";
				exportText += "<td style='border:1px solid #30475b;'>" + typeText + "</td>";
				exportText += "<td style='border:1px solid #30475b;'>" + htmlField(catName) + "</td>";
				exportText += "<td style='border:1px solid #30475b;'>" + htmlField(contactName) + "</td>";
				exportText += "<td style='border:1px solid #30475b;'>" + amountText + "</td>";
				exportText += "<td style='border:1px solid #30475b;'>" + dayMonth + "</td>";
				exportText += "<td style='border:1px solid #30475b;'>" + htmlField(desc) + "</td>";
				exportText += "</tr>";
				if (type == Utils.CREDIT) {
					totalIncome += amount;
				} else if (type == Utils.DEBIT) {
					totalExpense += amount;
				}
				c.moveToNext();
			}
			// The table is closed before the totals, which are printed below it in bold.
			exportText += "</table>";
			exportText += "<br/>";
			exportText += resources.getString(R.string.total_income)
					+ " : <b> "
					+ Preferences.getFormattedCurrency(getBaseContext(), totalIncome + "")
					+ "</b><br/>";
			exportText += resources.getString(R.string.total_expense) + " : <b>"
					+ Preferences.getFormattedCurrency(getBaseContext(), totalExpense + "")
					+ "</b> <br/>";
			exportText += "</center></body></html>";
			// From API 30 the page waits in fileContent for the picker result; older versions
			// write it at once.
			if (android.os.Build.VERSION.SDK_INT >= 30){
				fileContent = exportText;
				SaveToFile_API30(fileName + ".html", "text/html");
			} else {
				Utils.SaveToFile(getBaseContext(), resources, fileName + ".html", exportText);
			}
		} else {
			Toast.makeText(getBaseContext(), R.string.all_wallets_no_transactions,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds an .xls workbook with one "Transactions" sheet: a styled header row, one row per
	 * payment and two total rows, then writes it either directly or through the document picker.
	 */
	void exportExcel(Cursor c) {
		HashMap<Long, String> accountMap = new HashMap<Long, String>();
		HashMap<Long, String> categoryMap = new HashMap<Long, String>();

		String selectionQuery = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
		Cursor accountsCursor = managedQuery(Account.CONTENT_URI, AccountsListFragment.PROJECTION,
				selectionQuery, null, Account.DEFAULT_SORT_ORDER);
		accountsCursor.moveToFirst();
		for (int i = 0; i < accountsCursor.getCount(); i++) {
			long accountId = accountsCursor.getLong(accountsCursor.getColumnIndex(Account._ID));
			String accountName = accountsCursor.getString(accountsCursor
					.getColumnIndex(Account.ACCOUNT_NAME));
			accountMap.put(accountId, accountName);
			accountsCursor.moveToNext();
		}
		this.stopManagingCursor(accountsCursor);
		if (accountsCursor != null) {
			accountsCursor.close();
		}

		selectionQuery = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != "
				+ Utils.IS_DELETED + " ) ";
		Cursor categoryCursor = managedQuery(Category.CONTENT_URI, CategoryList.PROJECTION,
				selectionQuery, null, Category.DEFAULT_SORT_ORDER);
		categoryCursor.moveToFirst();
		for (int i = 0; i < categoryCursor.getCount(); i++) {
			long categoryId = categoryCursor.getLong(categoryCursor.getColumnIndex(Category._ID));
			String categoryName = categoryCursor.getString(categoryCursor
					.getColumnIndex(Category.CATERGORY_NAME));
			categoryMap.put(categoryId, categoryName);
			categoryCursor.moveToNext();
		}
		this.stopManagingCursor(categoryCursor);
		if (categoryCursor != null) {
			categoryCursor.close();
		}

		// A new workbook is made on each export so an earlier export's sheet is not reused; POI
		// rejects a second sheet with the same name in one workbook.
		wb = null;
		wb = new HSSFWorkbook();

		// Header style with a solid fill and bold font, applied to every header cell.
		CellStyle cellStyle = wb.createCellStyle();
		cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cellStyle.setFillForegroundColor((short) 19);
		Font font = wb.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		cellStyle.setFont(font);

		// Separate font styles for the total income and total expense values.
		CellStyle greenCellStyle = wb.createCellStyle();
		Font greenFont = wb.createFont();
		greenFont.setColor((short) 17);
		greenCellStyle.setFont(greenFont);

		CellStyle redCellStyle = wb.createCellStyle();
		Font redFont = wb.createFont();
		redFont.setColor((short) 10);
		redCellStyle.setFont(redFont);

		String sheetName = "Transactions";
		Sheet sheet = wb.createSheet(sheetName);
		// Row 0 is the header; data rows start at 1, and k always holds the index of the last row
		// created.
		Row row = sheet.createRow(0);

		Cell cellAccount = row.createCell(0);
		cellAccount.setCellValue(resources.getString(R.string.accounts));
		cellAccount.setCellStyle(cellStyle);

		Cell cellType = row.createCell(1);
		cellType.setCellValue(resources.getString(R.string.type));
		cellType.setCellStyle(cellStyle);

		Cell cellCat = row.createCell(2);
		cellCat.setCellValue(resources.getString(R.string.categories));
		cellCat.setCellStyle(cellStyle);

		Cell cellContacts = row.createCell(3);
		cellContacts.setCellValue(resources.getString(R.string.permission_contacts));
		cellContacts.setCellStyle(cellStyle);

		Cell cellAmount = row.createCell(4);
		cellAmount.setCellValue(resources.getString(R.string.amount) + " ("
				+ Preferences.getCurrencySymbol(getBaseContext()) + ")");
		cellAmount.setCellStyle(cellStyle);

		Cell cellDate = row.createCell(5);
		cellDate.setCellValue(resources.getString(R.string.date));
		cellDate.setCellStyle(cellStyle);

		Cell cellNotes = row.createCell(6);
		cellNotes.setCellValue(resources.getString(R.string.notes));
		cellNotes.setCellStyle(cellStyle);

		// Columns 0 to 5 get a fixed width; the notes column 6 keeps the sheet default.
		sheet.setColumnWidth(0, 7500);
		sheet.setColumnWidth(1, 7500);
		sheet.setColumnWidth(2, 7500);
		sheet.setColumnWidth(3, 7500);
		sheet.setColumnWidth(4, 7500);
		sheet.setColumnWidth(5, 7500);

		if (c.getCount() > 0) {
			c.moveToFirst();
			double totalIncome = 0;
			double totalExpense = 0;
			int k = 0;
			for (int i = 0; i < c.getCount(); i++) {
				int type = c.getInt(c.getColumnIndex(Payment.TYPE));
				String typeText = type == Utils.CREDIT ? resources.getString(R.string.income) : type == Utils.DEBIT ? resources
						.getString(R.string.expense) : type == Utils.ACCOUNT_TRANSFER ? resources
						.getString(R.string.account_transfer) : "";
				Long accountId = c.getLong(c.getColumnIndex(Payment.ACCOUNT_ID));
				String accountName = accountMap.get(accountId);
				if (type == Utils.ACCOUNT_TRANSFER) {
				}
				Long categoryId = c.getLong(c.getColumnIndex(Payment.CATERGORY_ID));
				String catName = categoryMap.get(categoryId);
				catName = catName == null ? "" : catName;
				String contactName = c.getString(c.getColumnIndex(Payment.CONTACT_NAME));
				double amount = c.getDouble(c.getColumnIndex(Payment.AMOUNT));
				String amountText = amount + "";
				String desc = c.getString(c.getColumnIndex(Payment.DESCRIPTION));
				long date = c.getLong(c.getColumnIndex(Payment.PAYMENT_DATE));
				DateSerializer serializedDate = new DateSerializer(date);
				String dayMonth = serializedDate.getYear() + "";
				dayMonth = (serializedDate.getMonth() + 1) + " - " + serializedDate.getDay() + " - "
						+ dayMonth;
				if (type == Utils.ACCOUNT_TRANSFER) {
					Long sourceAccountId = c
							.getLong(c.getColumnIndex(Payment.SOURCE_ACCOUNT_ID));
					Long destinationAccountId = c.getLong(c
							.getColumnIndex(Payment.DESTINATION_ACCOUNT_ID));
					accountName = accountMap.get(sourceAccountId) + " -> "
							+ accountMap.get(destinationAccountId);
					catName = "";
					contactName = "";
					desc = "";
				}

				// k is advanced before each createRow, so three payments fill rows 1 to 3 and the
				// totals then go to rows 4 and 5.
				k++;
				row = sheet.createRow(k);

				Cell cellAccountCol = row.createCell(0);
				cellAccountCol.setCellValue(accountName);

				Cell cellTypeCol = row.createCell(1);
				cellTypeCol.setCellValue(typeText);

				Cell cellCatCol = row.createCell(2);
				cellCatCol.setCellValue(catName);

				Cell cellContactsCol = row.createCell(3);
				cellContactsCol.setCellValue(contactName);

				// The amount is stored as a text cell holding Java's double text, not as a numeric
				// cell.
				Cell cellAmountCol = row.createCell(4);
				cellAmountCol.setCellValue(amountText);

				Cell cellDateCol = row.createCell(5);
				cellDateCol.setCellValue(dayMonth);

				Cell cellNotesCol = row.createCell(6);
				cellNotesCol.setCellValue(desc);

				if (type == Utils.CREDIT) {
					totalIncome += amount;
				} else if (type == Utils.DEBIT) {
					totalExpense += amount;
				}
				c.moveToNext();
			}

			// Totals sit below the data, with the label in column 3 and the formatted value in
			// column 4.
			k++;
			row = sheet.createRow(k);
			Cell totalIncomeCol = row.createCell(3);
			totalIncomeCol.setCellValue(resources.getString(R.string.total_income));

			Cell totalIncomeColVal = row.createCell(4);
			totalIncomeColVal.setCellValue(Preferences.getFormattedCurrency(getBaseContext(),
					totalIncome + ""));
			totalIncomeColVal.setCellStyle(greenCellStyle);

			k++;
			row = sheet.createRow(k);
			Cell totalExpenseCol = row.createCell(3);
			totalExpenseCol.setCellValue(resources.getString(R.string.total_expense));

			Cell totalExpenseColVal = row.createCell(4);
			totalExpenseColVal.setCellValue(Preferences.getFormattedCurrency(getBaseContext(),
					totalExpense + ""));
			totalExpenseColVal.setCellStyle(redCellStyle);

			// Characters not allowed in file names become underscores
			String excelFileName = (fileName + ".xls").trim();
			// After trimming, each listed character becomes an underscore; for example "My Report:
			// May.xls" becomes "My_Report__May.xls".
			excelFileName = excelFileName.replace(" ", "_");
			excelFileName = excelFileName.replace("\\", "_");
			excelFileName = excelFileName.replace("/", "_");
			excelFileName = excelFileName.replace(":", "_");
			excelFileName = excelFileName.replace("*", "_");
			excelFileName = excelFileName.replace("?", "_");
			excelFileName = excelFileName.replace("\"", "_");
			excelFileName = excelFileName.replace("'", "_");
			excelFileName = excelFileName.replace("<", "_");
			excelFileName = excelFileName.replace(">", "_");
			excelFileName = excelFileName.replace("|", "_");

			// From API 30 the built workbook stays in wb and the picker result drives createWB;
			// older versions write to shared storage here.
			if (android.os.Build.VERSION.SDK_INT >= 30){
				SaveTo_WBFile_API30(excelFileName);
			} else {
				File extStore = null;
				// External storage must be mounted; otherwise a toast is shown and nothing is
				// written.
				boolean sdCardExist = Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED);
				if (!sdCardExist) {
					Toast.makeText(context, R.string.no_sdcard_detected, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					Toast.makeText(context, R.string.config_save_progress_text, Toast.LENGTH_SHORT)
							.show();
					// Output goes to a BillsBudgetPlanner folder at the external storage root;
					// mkdir creates only that one level, and FileOutputStream truncates any file
					// already there.
					extStore = new File(Environment.getExternalStorageDirectory().getPath()
							+ File.separator + "BillsBudgetPlanner" + File.separator);
					if (!extStore.exists()) {
						extStore.mkdir();
					}
					File f = new File(
							Environment.getExternalStorageDirectory().getPath() + File.separator
									+ "BillsBudgetPlanner" + File.separator + excelFileName);
					if (!f.exists()) {
						f.createNewFile();
					}
					FileOutputStream fileOut = new FileOutputStream(f);
					// The stream is closed in finally even if the write throws, and the outer
					// catch reports the exception message in a toast.
					try {
						wb.write(fileOut);
					} finally {
						fileOut.close();
					}
					Toast.makeText(context,
							resources.getString(R.string.budget_details_amount_saved) + "  "
									+ f.getAbsolutePath(), Toast.LENGTH_SHORT).show();
				} catch (Exception exception) {
					Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
					System.err.println(exception.getStackTrace());
				}
			}
		} else {
			Toast.makeText(getBaseContext(), R.string.all_wallets_no_transactions,
					Toast.LENGTH_SHORT).show();
		}
	}

	void exportPDF(Cursor c) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The text export is written only when the picker returned OK with a URI; a cancelled
		// picker leaves fileContent unwritten.
		if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE) {
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					createInvoice(data.getData());
				}
			}
		} else if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE) {
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					createWB(data.getData());
				}
			}
		} else if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_R_READ) {
			if (resultCode == RESULT_OK) {
				if (data.getData() != null) {
					readFileContent(data.getData());
				}
			}
		} else if (requestCode == REQUEST_PERMISSION_SETTING) {
			// After returning from app settings the export continues only if storage permission is
			// now granted; otherwise nothing happens.
			if (ActivityCompat.checkSelfPermission(context,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				proceedAfterPermission();
			}
		} else if (requestCode == 1892) {
			// Result code 1893 means an account was chosen; the id extra is read as text and
			// parsed, and an id of 0 or less shows "all" and leaves the account filter off.
			if (resultCode == 1893) {
				String ac_ids = data.getExtras().get("ac_id").toString();
				exportAccountId = Long.parseLong(ac_ids.trim());
				if (exportAccountId <= 0) {
					accountsView.setText(R.string.all);
				} else {
					accountsView.setText((String) data.getExtras().get("ac_name"));
				}
			}
		} else if (requestCode == 1890) {
			// Same handling for the category pick, keyed on result code 1891.
			if (resultCode == 1891) {
				String catIds = data.getExtras().get("cat_id").toString();
				exportCategoryId = Long.parseLong(catIds.trim());
				if (exportCategoryId <= 0) {
					categoryView.setText(R.string.all);
				} else {
					categoryView.setText((String) data.getExtras().get("cat_name"));
				}
			}
		} else if (requestCode == 1894) {
			// Same handling for the contact pick, keyed on result code 1895.
			if (resultCode == 1895) {
				String contIds = data.getExtras().get("cont_id").toString();
				exportContactId = Long.parseLong(contIds.trim());
				if (exportContactId <= 0) {
					contactView.setText(R.string.all);
				} else {
					contactView.setText((String) data.getExtras().get("cont_name"));
				}
			}
		}
	}

	/**
	 * Reads a stored flag that is true once a storage permission request has been made; together
	 * with shouldShowRequestPermissionRationale, which is false both before the first request and
	 * after a permanent denial, it tells those two cases apart.
	 */
	public static boolean getWritePermission(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getResources().getString(R.string.preference_write_perms), false);
	}

	/**
	 * Stores the flag with commit, which writes synchronously before returning.
	 */
	public static void saveWritePermission(final Context context, final boolean buf) {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(context.getResources().getString(R.string.preference_write_perms), buf);
		editor.commit();
	}

	/**
	 * From API 30 no storage permission is checked, because output goes through the document
	 * picker; below that the export runs only once WRITE_EXTERNAL_STORAGE is granted.
	 */
	private void CheckPermissions() {
		if (android.os.Build.VERSION.SDK_INT >= 30) {
			proceedAfterPermission();
		} else {
			if (isPermissionGranted()) {
				proceedAfterPermission();
			} else {
				requestPermission();
			}
		}
	}

	private boolean isPermissionGranted() {
		return ContextCompat.checkSelfPermission(Export.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestPermission() {
		CheckPermissionsForOldVersions();
	}

	/**
	 * From API 23, when permission is missing: if a rationale should be shown, a dialog asks
	 * again; if not and a request was made before, a dialog sends the user to settings; otherwise
	 * the system prompt is shown. Below API 23 the export proceeds at once.
	 */
	void CheckPermissionsForOldVersions() {
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				int writePermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (writePermission != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(Export.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showPermissionsDialog(true);
					} else {
						if (getWritePermission(context)) {
							showPermissionsDialog(false);
						} else {
							ActivityCompat.requestPermissions(Export.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
						}
					}
					// The flag is set after any of the three branches, so the next refusal without
					// a rationale leads to the settings dialog rather than a silent system
					// request.
					saveWritePermission(context, true);
				} else {
					proceedAfterPermission();
				}
			} else {
				proceedAfterPermission();
			}
		} catch (Exception ex1) {
			// Any exception in the check is shown as a long toast instead of stopping the screen.
			Toast.makeText(getBaseContext(), ex1.getMessage(), Toast.LENGTH_LONG).show();;
		}
	}

	/**
	 * Themed confirmation dialog: with isExpectedShow true, Allow asks for the permission again
	 * under code 100; with false, it opens the app-details settings screen under
	 * REQUEST_PERMISSION_SETTING.
	 */
	void showPermissionsDialog(final boolean isExpectedShow) {
		final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		Resources resources = context.getResources();

		TextView dialogTitle = (TextView) dialog.findViewById(R.id.title);
		TextView dialogtext = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
		Button btnOk = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button btnCancel = (Button) dialog.findViewById(R.id.bmessageDialogNo);
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);
		// Dialog colors follow the same theme rules as updateUI.
		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
		}
		dialogTitle.setTextColor(appTheme.getTitleColor());
		if (appTheme.getTextColor() != 0)
			dialogtext.setTextColor(appTheme.getTextColor());

		if (appTheme.isMainButtonImage()) {
			btnOk.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			btnOk.setBackgroundColor(appTheme.getMainButtonColor());
		}
		btnOk.setTextColor(appTheme.getMainButtonTextColor());

		if (appTheme.isOtherButtonImage()) {
			btnCancel.setBackgroundResource(appTheme.getOtherButtonImage());
		} else {
			btnCancel.setBackgroundColor(appTheme.getOtherButtonColor());
		}
		btnCancel.setTextColor(appTheme.getOtherButtonTexttColor());

		dialogTitle.setText(R.string.permission_storage_title);
		dialogtext.setText(resources.getString(R.string.allow_permission));
		btnOk.setText(resources.getString(R.string.allow));
		btnCancel.setText(resources.getString(R.string.cancel));

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (isExpectedShow) {
					ActivityCompat.requestPermissions(Export.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
				} else {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
					Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Runs the export chosen in gridClickedPosition: with a caller selection it exports the cursor
	 * from onCreate, otherwise it builds a selection from the on-screen filters, queries, exports
	 * and closes the cursor.
	 */
	private void proceedAfterPermission() {
		DateSerializer serializedStartDate;
		DateSerializer serializedEndDate;
		switch (gridClickedPosition) {
			case HTML_CLICKED:
				if (hasWhereCondition) {
					exportHTML(cursor);
					// From API 30 the file picker answers in onActivityResult, so the screen stays open
					if (android.os.Build.VERSION.SDK_INT < 30)
						finish();
				} else {
					// The range covers the whole start day from 00:00 to 23:59 of the end day,
					// both bounds inclusive; the bounds use the same DateSerializer that decodes
					// payment_date in the export methods.
					serializedStartDate = new DateSerializer(startYear, startMonth, startDay,
							0, 0);
					serializedEndDate = new DateSerializer(endYear, endMonth, endDay,
							23, 59);
					where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND "
							+ Payment.PAYMENT_DATE + " >= "
							+ serializedStartDate.getSerializedDate() + " AND "
							+ Payment.PAYMENT_DATE + " <= "
							+ serializedEndDate.getSerializedDate() + "";
					// Each positive filter id adds one AND clause; with all three left at "all",
					// only the date range and the not-deleted clause apply.
					if (exportAccountId > 0) {
						where += " AND " + Payment.ACCOUNT_ID + " = " + exportAccountId;
					}
					if (exportContactId > 0) {
						where += " AND " + Payment.CONTACT_ID + " = " + exportContactId;
					}
					if (exportCategoryId > 0) {
						where += " AND " + Payment.CATERGORY_ID + " = " + exportCategoryId;
					}
					// A fresh query per export; closing it right after the export is fine because
					// the rows are already copied into fileContent or wb, even when the picker
					// writes them later.
					cursor = managedQuery(Payment.CONTENT_URI, PAYMENT_PROJ, where, null,
							Payment.DEFAULT_SORT_ORDER);
					exportHTML(cursor);
					this.stopManagingCursor(cursor);
					try {
						cursor.close();
					} catch (Exception ex) {
					}
					;
				}
				break;
			case CSV_CLICKED:
				// Same two paths as the HTML case, calling exportCSV.
				if (hasWhereCondition) {
					exportCSV(cursor);
					if (android.os.Build.VERSION.SDK_INT < 30)
						finish();
				} else {
					serializedStartDate = new DateSerializer(startYear, startMonth, startDay,
							0, 0);
					serializedEndDate = new DateSerializer(endYear, endMonth, endDay,
							23, 59);
					where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND "
							+ Payment.PAYMENT_DATE + " >= "
							+ serializedStartDate.getSerializedDate() + " AND "
							+ Payment.PAYMENT_DATE + " <= "
							+ serializedEndDate.getSerializedDate() + "";
					if (exportAccountId > 0) {
						where += " AND " + Payment.ACCOUNT_ID + " = " + exportAccountId;
					}
					if (exportContactId > 0) {
						where += " AND " + Payment.CONTACT_ID + " = " + exportContactId;
					}
					if (exportCategoryId > 0) {
						where += " AND " + Payment.CATERGORY_ID + " = " + exportCategoryId;
					}
					cursor = managedQuery(Payment.CONTENT_URI, PAYMENT_PROJ, where, null,
							Payment.DEFAULT_SORT_ORDER);
					exportCSV(cursor);
					this.stopManagingCursor(cursor);
					try {
						cursor.close();
					} catch (Exception ex) {
					}
					;
				}
				break;
			case EXCEL_CLICKED:
				// Same two paths as the HTML case, calling exportExcel.
				if (hasWhereCondition) {
					exportExcel(cursor);
					if (android.os.Build.VERSION.SDK_INT < 30)
						finish();
				} else {
					serializedStartDate = new DateSerializer(startYear, startMonth, startDay,
							0, 0);
					serializedEndDate = new DateSerializer(endYear, endMonth, endDay,
							23, 59);
					where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND "
							+ Payment.PAYMENT_DATE + " >= "
							+ serializedStartDate.getSerializedDate() + " AND "
							+ Payment.PAYMENT_DATE + " <= "
							+ serializedEndDate.getSerializedDate() + "";
					if (exportAccountId > 0) {
						where += " AND " + Payment.ACCOUNT_ID + " = " + exportAccountId;
					}
					if (exportContactId > 0) {
						where += " AND " + Payment.CONTACT_ID + " = " + exportContactId;
					}
					if (exportCategoryId > 0) {
						where += " AND " + Payment.CATERGORY_ID + " = " + exportCategoryId;
					}

					cursor = managedQuery(Payment.CONTENT_URI, PAYMENT_PROJ, where, null,
							Payment.DEFAULT_SORT_ORDER);
					exportExcel(cursor);
					this.stopManagingCursor(cursor);
					try {
						cursor.close();
					} catch (Exception ex) {
					}
					;
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,	int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
			// An empty grantResults array, which happens when the request is interrupted, counts
			// as a refusal.
			if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				proceedAfterPermission();
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(Export.this,	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showPermissionsDialog(true);
				} else {
					Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Opens the system create-document screen with a suggested file name and MIME type, adding an
	 * initial-location hint from API 26; the result returns under
	 * REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE and goes to createInvoice.
	 */
	private void SaveToFile_API30(String fileName, String MIMEType){
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MIMEType);
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			Uri pdfUri = Uri.parse("/Documents");
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pdfUri);
		}

		startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_R_WRITE);
	}

	/**
	 * Same picker for the workbook with the Excel MIME type; its result code sends the URI to
	 * createWB.
	 */
	private void SaveTo_WBFile_API30(String fileName){
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/vnd.ms-excel");
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			Uri pdfUri = Uri.parse("/Documents");
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pdfUri);
		}

		startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE);
	}

	/**
	 * Writes fileContent to the picked URI in write mode using String.getBytes with the platform
	 * default charset; the nested finally closes the stream first and the descriptor even if that
	 * close throws.
	 */
	private void createInvoice(Uri pickedUri) {
		try {
			ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(pickedUri, "w");
			if (pfd != null){
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				try {
					fileOutputStream.write(fileContent.getBytes());
				} finally {
					try {
						fileOutputStream.close();
					} finally {
						pfd.close();
					}
				}
				// The success toast is shown only when a descriptor was obtained and the write did
				// not throw.
				Toast.makeText(context, resources.getString(R.string.budget_details_amount_saved), Toast.LENGTH_SHORT).show();
			}
		} catch (IOException ex1) {
			ex1.printStackTrace();
			Toast.makeText(context, ex1.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the workbook held in wb to the picked URI, closing the stream and then the descriptor
	 * the same way as createInvoice.
	 */
	private void createWB(Uri pickedUri) {
		try {
			ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(pickedUri, "w");
			if (pfd != null){
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				try {
					wb.write(fileOutputStream);
				} finally {
					try {
						fileOutputStream.close();
					} finally {
						pfd.close();
					}
				}
				Toast.makeText(context, resources.getString(R.string.budget_details_amount_saved), Toast.LENGTH_SHORT).show();
			}
		} catch (IOException ex1) {
			ex1.printStackTrace();
			Toast.makeText(context, ex1.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens a get-content picker for any file type with the same initial-location hint; the chosen
	 * URI comes back under REQUEST_PERMISSION_SETTING_ANDROID_R_READ and goes to readFileContent.
	 */
	void readFileRequest(String filename){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			Uri pdfUri = Uri.parse("/Documents");
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pdfUri);
		}
		startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_R_READ);
	}

	/**
	 * Opens the picked URI read-only and prints each line to standard output; an IOException is
	 * only printed as a stack trace.
	 */
	void readFileContent(Uri pickedUri) {
		try {
			ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(pickedUri, "r");
			if (pfd != null){
				FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());

				BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));

				String line;
				while ((line = br.readLine()) != null) {
					System.out.println(line);
				}

				// The reader, stream and descriptor are closed only after the whole file is read.
				br.close();
				fileInputStream.close();
				pfd.close();
			}
		} catch (IOException ex1) {
			ex1.printStackTrace();
		}
	}
}
