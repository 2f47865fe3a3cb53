/*
 * Imports transactions from an .xls spreadsheet, and writes a sample spreadsheet with only a
 * header row for the user to fill in. The screen reuses the export layout and relabels its
 * buttons. On API 30 and above, both actions go through the system document picker, whose result
 * returns to onActivityResult; it then either writes the workbook built by createSampleFile or
 * passes the chosen file to readAndImportFile. Below API 30, both actions use a fixed
 * BillsBudgetPlanner folder in external storage. readAndImportFile reads the first sheet row by
 * row and finds or creates the named account, category and contact, inserting one payment per
 * valid row and listing rejected rows in the error view.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class Import extends Activity {
	Cursor cursor;
	Button importButton;

	/**
	 * Base names without extension; the legacy paths append ".xls", so the pre-API-30 import
	 * always reads BillsBudgetPlanner/import.xls.
	 */
	String sampleFileName = "sample";
	String importFileName = "import";
	/**
	 * Set to this activity in onCreate before updateUI and the click handlers run, since toasts
	 * and the dark-theme check read it.
	 */
	Context context;
	Resources resources;
	TextView errors, status, help;
	/**
	 * Kept in a field because on API 30 and above the workbook is built in createSampleFile but
	 * written later in createSampleWB, after the picker returns; createSampleFile must therefore
	 * run before that result arrives.
	 */
	Workbook sampleWB;
	/**
	 * Request codes that onActivityResult uses to tell the sample-write picker result from the
	 * import-file picker result.
	 */
	private static final int REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE = 2299; 
	private static final int REQUEST_PERMISSION_SETTING_ANDROID_R_READ = 2298;
	TextView mTitle;
	Toolbar toolbar;
	/**
	 * Guards requestWindowFeature so it is attempted at most once per instance.
	 */
	boolean isNoTitleCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and before any view is inflated, so the
		// inflated views use the chosen theme.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which is why this block precedes
		// the layout call; a failure is swallowed and the screen still opens.
		if (isNoTitleCalled == false) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(getBaseContext());
		// The export layout is reused, so the controls below are repurposed: html_icon becomes the
		// import button, csv_icon creates the sample, and excel_icon and the table are hidden.
		setContentView(R.layout.export);

		try {
			RelativeLayout adLayout;
			adLayout = (RelativeLayout) findViewById(R.id.ad_layout);

			// Upgraded users get no ad area; otherwise ads are initialised and an ad view is
			// inflated into the placeholder, and any failure here is swallowed so the import
			// screen still works.
			if (Preferences.getIsUpgraded(getBaseContext())) {
				adLayout.setVisibility(View.GONE);
			} else {

				MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});

				adLayout.setVisibility(View.VISIBLE);
				LayoutInflater li = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = li.inflate(R.layout.ad_layout, null);
				adLayout.addView(view);
				final AdView mAdView = view.findViewById(R.id.adView);
				// The ad view stays hidden until the listener reports a loaded ad, so a failed
				// load leaves no empty space.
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
			}
		} catch (Exception e) {
		}

		getIntent();
		resources = getResources();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.import_title);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.header_line).setVisibility(View.GONE);
		context = this;
		TableLayout table = (TableLayout) findViewById(R.id.table);
		table.setVisibility(View.GONE);

		help = (TextView) findViewById(R.id.help);
		help.setVisibility(View.VISIBLE);
		try {
			// On API 30 and above the user picks the file in the system picker, so the location
			// placeholder in the help text is filled with an empty string; older versions insert
			// the fixed folder location. If formatting throws, only the location text is shown.
			if (Build.VERSION.SDK_INT >= 30) {
				help.setText(String.format(getResources().getString(R.string.import_help), ""));
			} else{
				help.setText(String.format(getResources().getString(R.string.import_help), getString(R.string.import_help_location)));
			}
		} catch (Exception e) {
			help.setText(R.string.import_help_location);
		}

		errors = (TextView) findViewById(R.id.error_message);
		status = (TextView) findViewById(R.id.status_message);
		errors.setVisibility(View.VISIBLE);
		status.setVisibility(View.VISIBLE);

		importButton = (Button) findViewById(R.id.html_icon);
		Button createSampleButton = (Button) findViewById(R.id.csv_icon);
		importButton.setText(R.string.import_title);
		createSampleButton.setText(R.string.create_sample);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) createSampleButton.getLayoutParams();
		params.width = Utils.getDipsFromPixel(120, getBaseContext());
		createSampleButton.setLayoutParams(params);

		Button excelIcon = (Button) findViewById(R.id.excel_icon);
		excelIcon.setVisibility(View.GONE);

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// API 30 and above go through the picker (readFileRequest, then onActivityResult,
				// then readFileContent); older versions read the fixed file directly in
				// importFile.
				if (Build.VERSION.SDK_INT >= 30) {
					readFileRequest();
				} else {
					importFile();
				}
			}
		});

		createSampleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createSampleFile();
			}
		});

		updateUI();
	}

	/**
	 * Applies the current theme's background, text and button colours to the reused export layout;
	 * a background image that fails to load, including an Error such as running out of memory,
	 * only shows a toast.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		TextView errorMessage = (TextView) findViewById(R.id.error_message);
		TextView statusMessage = (TextView) findViewById(R.id.status_message);
		Button htmlIcon = (Button) findViewById(R.id.html_icon);
		Button csvIcon = (Button) findViewById(R.id.csv_icon);
		Button excelIcon = (Button) findViewById(R.id.excel_icon);

		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

		if (appTheme.isBackGroundImage()) {
			try {
				mainLayout.setBackgroundResource(appTheme.getBackgroundImage());
			} catch (Exception e) {
				Toast.makeText(getBaseContext(), R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
			} catch (Error e) {
				Toast.makeText(getBaseContext(), R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else if (appTheme.getBackgroundColor() != 0) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
		}
		
		help.setTextColor(appTheme.getTextColor());
		errorMessage.setTextColor(appTheme.getDebitAmountColor());
		statusMessage.setTextColor(appTheme.getCreditAmountColor());

		if (appTheme.isMainButtonImage()) {
			htmlIcon.setBackgroundResource(appTheme.getMainButtonImage());
			csvIcon.setBackgroundResource(appTheme.getMainButtonImage());
			excelIcon.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			htmlIcon.setBackgroundColor(appTheme.getMainButtonColor());
			csvIcon.setBackgroundColor(appTheme.getMainButtonColor());
			excelIcon.setBackgroundColor(appTheme.getMainButtonColor());
		}

		htmlIcon.setTextColor(appTheme.getMainButtonTextColor());
		csvIcon.setTextColor(appTheme.getMainButtonTextColor());
		excelIcon.setTextColor(appTheme.getMainButtonTextColor());

		// In dark theme the plain background colour is applied after the block above, so it
		// replaces any background image set there.
		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
		}
	}

	/**
	 * Builds a workbook with one sheet whose header row has seven localized column titles, in the
	 * order the importer expects: account, type, category, contact, amount with the currency
	 * symbol, date, notes.
	 */
	protected void createSampleFile() {

		sampleWB = null;
		sampleWB = new HSSFWorkbook();
		CellStyle cs = sampleWB.createCellStyle();
		cs.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cs.setFillForegroundColor((short) 19);
		Font font = sampleWB.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		cs.setFont(font);

		CellStyle greenStyle = sampleWB.createCellStyle();
		Font greenFont = sampleWB.createFont();
		greenFont.setColor((short) 17);
		greenStyle.setFont(greenFont);

		CellStyle redStyle = sampleWB.createCellStyle();
		Font redFont = sampleWB.createFont();
		redFont.setColor((short) 10);
		redStyle.setFont(redFont);

		// Header cells use the filled, bold style cs; the sheet carries no data rows.
		Sheet sheet = sampleWB.createSheet(resources.getString(R.string.transactions));
		Row row = sheet.createRow((short) 0);
		Cell cell = row.createCell((short) 0);
		cell.setCellValue(resources.getString(R.string.accounts));
		cell.setCellStyle(cs);

		cell = row.createCell((short) 1);
		cell.setCellValue(resources.getString(R.string.type));
		cell.setCellStyle(cs);

		cell = row.createCell((short) 2);
		cell.setCellValue(resources.getString(R.string.categories));
		cell.setCellStyle(cs);

		cell = row.createCell((short) 3);
		cell.setCellValue(resources.getString(R.string.permission_contacts));
		cell.setCellStyle(cs);

		cell = row.createCell((short) 4);
		cell.setCellValue(resources.getString(R.string.amount) + " (" + Preferences.getCurrencySymbol(getBaseContext()) + ")");
		cell.setCellStyle(cs);

		cell = row.createCell((short) 5);
		cell.setCellValue(resources.getString(R.string.date));
		cell.setCellStyle(cs);

		cell = row.createCell((short) 6);
		cell.setCellValue(resources.getString(R.string.notes));
		cell.setCellStyle(cs);

		// POI measures width in 1/256 of a character, so 30 * 250 = 7500 is about 29 characters;
		// only columns 0 to 5 are widened, and the notes column keeps the default width.
		sheet.setColumnWidth(0, (30 * 250));
		sheet.setColumnWidth(1, (30 * 250));
		sheet.setColumnWidth(2, (30 * 250));
		sheet.setColumnWidth(3, (30 * 250));
		sheet.setColumnWidth(4, (30 * 250));
		sheet.setColumnWidth(5, (30 * 250));

		// Spaces and characters that file systems reject become underscores, so "sample.xls" stays
		// as it is, while a base name like "my file?" would give "my_file_.xls".
		String fileName = (sampleFileName + ".xls").trim().replace(" ", "_").replace("\\", "_").replace("/", "_").replace(":", "_").replace("*", "_").replace("?", "_").replace("\"", "_").replace("'", "_").replace("<", "_").replace(">", "_").replace("|", "_");

		if (Build.VERSION.SDK_INT >= 30) {
			SaveTo_WBFile_API30(fileName);
		} else {
			FileOutputStream fileOut = null;
			// External storage counts as available only when its state string is "mounted"; any
			// other state shows the no-SD-card toast and nothing is written.
			Boolean sdCard = Boolean.valueOf(Environment.getExternalStorageState().equals("mounted"));
			if (!sdCard.booleanValue()) {
				Toast.makeText(context, R.string.no_sdcard_detected, Toast.LENGTH_SHORT).show();
			} else {
				try {
					Toast.makeText(context, R.string.config_save_progress_text, Toast.LENGTH_SHORT).show();
					// mkdir creates only the last folder level; an existing sample file is
					// overwritten by the output stream.
					String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "BillsBudgetPlanner" + File.separator;
					File file = new File(dirPath);
					if (!file.exists()) {
						file.mkdir();
					}
					file = new File(dirPath + fileName);
					if (!file.exists()) {
						file.createNewFile();
					}
					fileOut = new FileOutputStream(file);
					// write this workbook to an Outputstream.
					sampleWB.write(fileOut);
					fileOut.close();
					Toast.makeText(context, resources.getString(R.string.budget_details_amount_saved) + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();

				} catch (Exception e) {
					Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
					System.err.println(e.getStackTrace());
				}
			}
		}
	}

	/**
	 * Legacy import from BillsBudgetPlanner/import.xls in external storage. The button is disabled
	 * while it runs and re-enabled on every exit path, including the missing-folder and
	 * missing-file toasts.
	 */
	protected void importFile() {

		importButton.setFocusable(false);
		importButton.setEnabled(false);
		FileInputStream fileInputStream = null;
		Boolean sdCard = Boolean.valueOf(Environment.getExternalStorageState().equals("mounted"));
		if (!sdCard) {
			Toast.makeText(context, R.string.no_sdcard_detected, Toast.LENGTH_SHORT).show();
			importButton.setFocusableInTouchMode(true);
			importButton.setEnabled(true);
		} else {
			// Messages from a previous run are cleared so the views show only this import's
			// results.
			errors.setText("");
			status.setText("");
			try {
				String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "BillsBudgetPlanner" + File.separator;
				File dir = new File(dirPath);
				if (!dir.exists()) {
					Toast.makeText(context, "BillsBudgetPlanner" + " directory doesn't exists", Toast.LENGTH_SHORT).show();
					importButton.setFocusableInTouchMode(true);
					importButton.setEnabled(true);
				} else {
					File file = new File(dir, importFileName + ".xls");
					if (!file.exists()) {
						Toast.makeText(context, "Import file doesn't exists", Toast.LENGTH_SHORT).show();
						importButton.setFocusableInTouchMode(true);
						importButton.setEnabled(true);
					} else {
						fileInputStream = new FileInputStream(file);
						readAndImportFile(fileInputStream);
					}
				}

			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				System.err.println(e.getStackTrace());
			}

			// Re-enables the button even after an exception; readAndImportFile re-enables it too
			// on its own.
			importButton.setFocusableInTouchMode(true);
			importButton.setEnabled(true);
		}
	}

	/**
	 * Reads only the first sheet through HSSF, so the stream must hold a binary .xls workbook. An
	 * exception anywhere aborts the remaining rows, but payments already inserted stay, and the
	 * completion status is still shown afterwards.
	 */
	void readAndImportFile(FileInputStream fileInputStream) {
		try {

			ContentResolver cr = getContentResolver();
			POIFSFileSystem fs = new POIFSFileSystem(fileInputStream);
			Workbook wb = new HSSFWorkbook(fs);
			Sheet sheet = wb.getSheetAt(0);
			Iterator<Row> rows = sheet.rowIterator();
			Row row;
			// Counts the rows the iterator yields, header included, so "Row No. 2" in an error
			// means the first data row. Rows missing from the file are not counted.
			int rowNo = 0;
			String account = "", contact = "", category = "", amount = "", date = "", notes = "";
			String type = "";
			String[] splitted;
			ContentValues contentValues;
			int transactionType;
			// Created date shared by every row of this import
			DateSerializer dateSerializer = new DateSerializer();

			status.setText("Started Reading File");
			while (rows.hasNext()) {
				status.setText("Started Reading File : Row " + (rowNo + 1));
				row = (HSSFRow) rows.next();

				// cellIterator yields only cells that exist in the file, so each value is placed by
				// its cell's own column index. Export's total rows hold only columns 3 and 4.
				Iterator<Cell> cells = row.cellIterator();
				// The first row the iterator returns is treated as the header, whatever its
				// content.
				if (rowNo == 0) {
					// header row
					rowNo = rowNo + 1;
				} else {
					int columnIndex = 0;
					// Fields are reset per row so a blank cell cannot inherit the previous row's
					// value.
					account = "";
					type = "";
					category = "";
					contact = "";
					amount = "";
					date = "";
					notes = "";
					while (cells.hasNext() == true) {

						HSSFCell cell = (HSSFCell) cells.next();
						switch (cell.getColumnIndex()) {
						case 0:
							account = cell.toString().trim();
							break;

						case 1:
							type = cell.toString().trim();
							break;
						case 2:
							category = cell.toString().trim();
							break;
						case 3:
							contact = cell.toString().trim();
							break;
						case 4:
							amount = cell.toString().trim();
							break;
						case 5:
							// A real date cell is formatted with the same pattern the parser uses
							// later, so it round-trips; a text cell must already be written in
							// that month-day-year form.
							if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(cell)) {
								date = new SimpleDateFormat("MM-dd-yyyy HH:mm").format(cell.getDateCellValue());
							} else {
								date = cell.toString().trim();
							}
							break;
						case 6:
							notes = cell.toString().trim();
							break;

						default:
							break;
						}
						columnIndex++;
					}
					Log.i("Tag", account + ", " + type + ", " + category + ", " + contact + ", " + amount + ", " + date + ", " + notes);
					// Rows whose contact column holds the localized total income or total expense
					// label are summary lines; they are skipped with no error, and only rowNo
					// advances.
					if (contact.trim().equalsIgnoreCase(getString(R.string.total_income)) || contact.trim().equalsIgnoreCase(getString(R.string.total_expense))) {
					} else {

						// The type is compared, ignoring case, with the app's localized words for
						// expense, income and account transfer, so the file must use the language
						// the app is running in.
						if (type.trim().equalsIgnoreCase(resources.getString(R.string.expense).trim())) {
							transactionType = Utils.DEBIT;
						} else if (type.trim().equalsIgnoreCase(resources.getString(R.string.income).trim())) {
							transactionType = Utils.CREDIT;
						} else if (type.trim().equalsIgnoreCase(resources.getString(R.string.account_transfer).trim())) {
							transactionType = Utils.ACCOUNT_TRANSFER;
						} else {
							errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.invalid_transaction_type));
							rowNo = rowNo + 1;
							continue;
						}

						// Checks run in this order: type, account, contact (not needed for
						// transfers), date present. The first failure records one error for the
						// row and moves to the next.
						if ((account.trim().length() == 0)) {
							errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.account_missing));
							rowNo = rowNo + 1;
							continue;
						} else if (transactionType != Utils.ACCOUNT_TRANSFER) {
							if ((contact.length() == 0)) {
								errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.contact_missing));
								rowNo = rowNo + 1;
								continue;
							}
						}
						if ((date.trim().length() == 0)) {
							errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.date_missing));
							rowNo = rowNo + 1;
							continue;
						}
						// A blank amount is imported as zero rather than rejected.
						if (amount.trim().length() == 0) {
							amount = "0";
						}

						contentValues = new ContentValues();
						contentValues.put(Payment.TYPE, "" + transactionType);
						if (transactionType != Utils.ACCOUNT_TRANSFER) {
							// Missing accounts, categories and contacts are created here, before
							// the amount and date are checked, so a row later rejected for those
							// reasons still leaves any records created for it.
							contentValues.put(Payment.ACCOUNT_ID, "" + getAccountId(account));
							// A blank category gives id 0 and creates nothing.
							contentValues.put(Payment.CATERGORY_ID, "" + getCategoryId(category));
							Cursor cursor;
							contact = contact.trim();
							// Single quotes are doubled so the name stays one SQL literal. NOCASE
							// compares ASCII letters without regard to case. Matching therefore
							// reuses an existing contact whose stored spelling may differ.
							String escapedContact = contact.replaceAll("'", "''");
							String where = "( " + Contact.IS_DELETED + " IS NULL  OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Contact.CONTACT_NAME + " = '" + escapedContact + "' COLLATE NOCASE";

							cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, where, null, Contact.DEFAULT_SORT_ORDER);
							long contactId = 0;
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								contactId = cursor.getLong(cursor.getColumnIndex("_id"));
								// On a match, the stored spelling of the name replaces the cell's
								// text in the payment row.
								contact = cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME));
							} else {
								try {
									cursor.close();
								} catch (Exception e) {
								}
								ContentValues values = new ContentValues();
								values.put(Contact.CONTACT_NAME, contact);
								cr.insert(Contact.CONTENT_URI, values);

								// The same filter is re-run after the insert to read back the new
								// contact's id.
								cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, where, null, Contact.DEFAULT_SORT_ORDER);
								cursor.moveToFirst();
								contactId = cursor.getLong(cursor.getColumnIndex("_id"));
							}
							try {
								cursor.close();
							} catch (Exception e) {
							}

							contentValues.put(Payment.CONTACT_ID, "" + contactId);
							contentValues.put(Payment.CONTACT_NAME, contact);
						} else {
							if (!account.contains("->")) {
								errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.invalid_transfer));
								rowNo = rowNo + 1;
								continue;
							} else {
								// The account column of a transfer must hold exactly
								// "Source->Destination". "Cash->Bank" gives source "Cash" and
								// destination "Bank". "A->B->C" splits into 3 parts and is
								// rejected. "Cash->" is also rejected, because split drops the
								// trailing empty part and leaves 1. The parts are trimmed, so
								// "Cash -> Bank", as Export writes it, finds "Cash" and "Bank".
								splitted = account.split("->");
								if (splitted.length == 2) {
									contentValues.put(Payment.SOURCE_ACCOUNT_ID, "" + getAccountId(splitted[0].trim()));
									contentValues.put(Payment.DESTINATION_ACCOUNT_ID, "" + getAccountId(splitted[1].trim()));
								} else {
									errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.invalid_transfer));
									rowNo = rowNo + 1;
									continue;
								}
							}
						}

						// parseDouble only validates the text; "12.50" passes, while "1,250" or
						// "12 USD" throws and rejects the row. The stored value comes from
						// Preferences.getRoundOffAmount.
						try {
							Double.parseDouble(amount);
							contentValues.put(Payment.AMOUNT, Preferences.getRoundOffAmount(amount));
						} catch (Exception e) {
							errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.invalid_amount));
							rowNo = rowNo + 1;
							continue;
						}

						int year, month, day, hours, mins;
						try {
							// Spaces around separators are removed, so "MM - dd - yyyy HH : mm"
							// becomes "MM-dd-yyyy HH:mm". Runs of three or two spaces collapse to
							// one, so longer runs can still leave extra spaces.
							date = date.trim().replace("   ", " ").replace("  ", " ").replace(" -", "-").replace("- ", "-").replace(" :", ":").replace(": ", ":");
							// A value without a time gets " 00:00", so a date-only cell is
							// imported at midnight.
							if (!date.contains(":")) {
								date = date + " 00:00";
							}
							SimpleDateFormat sd = new SimpleDateFormat("MM-dd-yyyy HH:mm");
							Date transactionDate = sd.parse(date);
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(transactionDate);
							year = calendar.get(Calendar.YEAR);
							// Calendar.MONTH is zero-based, and it is passed to DateSerializer in
							// that form.
							month = calendar.get(Calendar.MONTH);
							day = calendar.get(Calendar.DAY_OF_MONTH);
							hours = calendar.get(Calendar.HOUR_OF_DAY);
							mins = calendar.get(Calendar.MINUTE);
						} catch (Exception e) {
							errors.setText(errors.getText() + " \n Row No. " + (rowNo + 1) + ": " + getString(R.string.invalid_date) + " - " + e.getMessage());
							e.printStackTrace();
							rowNo = rowNo + 1;
							continue;
						}

						DateSerializer paymentDateSerializer = new DateSerializer(year, month, day, hours, mins);
						contentValues.put(Payment.PAYMENT_DATE, "" + paymentDateSerializer.getSerializedDate());
						contentValues.put(Payment.DESCRIPTION, notes);
						// Every payment from one import run shares the created date taken when the
						// method started.
						contentValues.put(Payment.CREATED_DATE, dateSerializer.getSerializedDate());
						cr.insert(Payment.CONTENT_URI, contentValues);

					}
					rowNo = rowNo + 1;

				}

			}
			// Widgets refresh once after all rows are read, not after each insert; an exception
			// before this point skips the refresh.
			updateWidget();
			Log.i("Tag", "Read Last Row No. : " + rowNo);
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			System.err.println(e.getStackTrace());
		}
		// Shown whether the loop finished or an exception stopped it.
		status.setText(getString(R.string.reading_completed));
		importButton.setFocusableInTouchMode(true);
		importButton.setEnabled(true);
	}

	/**
	 * Finds a non-deleted account by name, ignoring ASCII case. If none exists, it inserts one
	 * with opening balance 0 and re-queries with the same filter to read its id.
	 */
	long getAccountId(String accountName) {
		Cursor cursor;
		String escapedName = accountName.replaceAll("'", "''");
		// Single quotes are doubled so a name such as "Bob's" stays a single SQL string literal.
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Account.ACCOUNT_NAME + " = '" + escapedName + "' COLLATE NOCASE";
		cursor = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, where, null, Account.DEFAULT_SORT_ORDER);
		long accountId = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			accountId = cursor.getLong(cursor.getColumnIndex("_id"));
		} else {
			try {
				cursor.close();
			} catch (Exception e) {
			}

			ContentValues values = new ContentValues();
			values.put(Account.ACCOUNT_NAME, accountName);
			values.put(Account.ACCOUNT_OPENING_BALANCE, 0);
			getContentResolver().insert(Account.CONTENT_URI, values);

			cursor = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, where, null, Account.DEFAULT_SORT_ORDER);
			cursor.moveToFirst();
			accountId = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return accountId;
	}

	/**
	 * Works like getAccountId for categories; a new category gets the default colour. A blank name
	 * returns 0 without querying or inserting.
	 */
	long getCategoryId(String categoryName) {
		if (categoryName.trim().length() == 0) {
			return 0;
		}
		Cursor cursor;
		String escapedName = categoryName.replaceAll("'", "''");
		String where = "( " + Category.IS_DELETED + " IS NULL  OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Category.CATERGORY_NAME + " = '" + escapedName + "' COLLATE NOCASE";
		cursor = getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, where, null, Category.DEFAULT_SORT_ORDER);
		long categoryId = 0;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
		} else {
			try {
				cursor.close();
			} catch (Exception e) {
			}
			ContentValues values = new ContentValues();
			values.put(Category.CATERGORY_NAME, categoryName);
			values.put(Category.COLOR, Utils.DEFAULT_CATEGORY_COLOR);
			getContentResolver().insert(Category.CONTENT_URI, values);

			cursor = getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, where, null, Category.DEFAULT_SORT_ORDER);
			cursor.moveToFirst();
			categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return categoryId;
	}

	/**
	 * Sends an update broadcast to both widget providers for all their placed instances. The
	 * balance widget also has its R.id.lists collection marked as changed so it reloads its data.
	 */
	void updateWidget() {
		Intent i = new Intent(this, WidgetProvider.class);
		i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(i);

		if (Build.VERSION.SDK_INT >= 11) {
			Intent intent = new Intent(this, WidgetProviderAccountsBalance.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
			ComponentName thisWidget = new ComponentName(getApplication(), WidgetProviderAccountsBalance.class);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lists);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			sendBroadcast(intent);
		}

	}

	/**
	 * Asks the system picker for a place to create an Excel-typed document with the suggested
	 * name; the write itself happens in createSampleWB when onActivityResult returns with this
	 * request code.
	 */
	private void SaveTo_WBFile_API30(String fileName) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/vnd.ms-excel");
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		// EXTRA_INITIAL_URI exists only from API 26, so older versions open the picker at its
		// default location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
		}
		startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE);
	}

	/**
	 * Routes picker results by request code. A cancelled picker or one that returns no URI does
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_WB_R_WRITE) {
			if (resultCode == RESULT_OK && data.getData() != null) {
				createSampleWB(data.getData());
			}
		} else if (requestCode == REQUEST_PERMISSION_SETTING_ANDROID_R_READ) {
			if (resultCode == RESULT_OK && data.getData() != null) {
				readFileContent(data.getData());
			}
		}
	}

	/**
	 * Writes the workbook held in sampleWB to the document the user created. An IOException is
	 * only logged, with no toast.
	 */
	private void createSampleWB(Uri uri) {
		try {
			ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
			if (pfd != null) {
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				sampleWB.write(fileOutputStream);
				fileOutputStream.close();
				pfd.close();
				Toast.makeText(context, resources.getString(R.string.budget_details_amount_saved), Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void readFileRequest() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
		}
		startActivityForResult(intent, REQUEST_PERMISSION_SETTING_ANDROID_R_READ);
	}

	/**
	 * Opens the picked document read-only and runs the same import used by the legacy path; the
	 * descriptor is closed after readAndImportFile returns.
	 */
	void readFileContent(Uri uri) {
		ParcelFileDescriptor pfd;
		try {
			pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (pfd != null) {
				readAndImportFile(new FileInputStream(pfd.getFileDescriptor()));
				pfd.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
