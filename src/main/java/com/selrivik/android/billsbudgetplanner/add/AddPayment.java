/*
 * Runs the screen for entering a new income or expense payment, or editing a stored one, and
 * writes it through the content resolver. onCreate reads the payment type extra and fills defaults
 * from preferences. When the intent carries an "_id", it loads that row, or hands transfers and
 * bill-linked rows to other screens. Any prefill extras are applied after that. The account,
 * category, contact and calculator pickers return through onActivityResult, and each request code
 * is paired with the result code expected back. The save button calls savePayment or
 * updatePayment, which validate the input, reuse or create the contact by name, write the row and
 * refresh the home-screen widgets. An attachment comes from the camera (behind a
 * storage-permission check) or the gallery, goes through a crop app, is held as a bitmap and is
 * stored as PNG bytes.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.selrivik.android.billsbudgetplanner.AccountFragmentActivity;
import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.CategoryList;
import com.selrivik.android.billsbudgetplanner.ContactsList;
import com.selrivik.android.billsbudgetplanner.FullScreenImage;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.ZoomImageView;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddPayment extends AppCompatActivity {

	EditText accountName;

	EditText categoryName;

	EditText contactName;

	EditText date;

	EditText time;

	EditText amount;

	EditText description;
	Button save;
	TextView lastModifiedDate;

	/**
	 * Zero means no account is chosen; savePayment and updatePayment refuse to save while it is
	 * still zero.
	 */
	long accountId = 0;
	/**
	 * Zero means no category; unlike the account, it is written to the row as is.
	 */
	long categoryId = 0;
	/**
	 * Set by the contact picker or the prefill extra, but both save paths overwrite it with the id
	 * found or created by looking up the typed contact name.
	 */
	long contactId = 0;
	/**
	 * Set only when the "_id" extra matches a row that is not deleted; the save button uses it to
	 * choose between update and insert.
	 */
	boolean is_update = false;
	boolean isAddContactClicked = false;
	/**
	 * Compared with Utils.CREDIT, Utils.DEBIT and Utils.ACCOUNT_TRANSFER; it comes from the type
	 * extra first and is replaced by the stored type in edit mode.
	 */
	int paymentRevenueOrExpenditure;
	Cursor allAccountsCursor;
	Cursor allCategoriesCursor;
	Cursor allContactsCursor;
	Cursor allTemplateCursor;
	/**
	 * Row id of the payment being edited; updatePayment appends it to the intent's data uri to
	 * address the row.
	 */
	long paymentId = 0;

	Context context;

	/**
	 * Date and time parts shared by the pickers, the loaded record, the prefill extras and the
	 * DateSerializer built on save.
	 */
	int year;

	/**
	 * Kept in the 0-based form that Calendar and DatePicker use; updateDate adds one only for
	 * display.
	 */
	int month;

	int day;

	int hours;

	int mins;

	/**
	 * One-character string with the default locale's decimal separator; the amount field shows it,
	 * and it is turned back into "." before parsing.
	 */
	String decimalSeparator = "";
	/**
	 * Current attachment bitmap, or null when there is none; on save it becomes PNG bytes,
	 * otherwise an empty byte array is stored.
	 */
	Bitmap profilePicData = null;
	/**
	 * CAMERA_CAPTURE and GALLERY_PICTURE start capture and pick; the two crop codes tell
	 * onActivityResult which source a crop came from, so that only the camera's temporary file is
	 * deleted.
	 */
	final int CAMERA_CAPTURE = 1;
	final int GALLERY_PICTURE = 2;
	private Uri camPicUri = null;
	private Uri galleryPicUri = null;
	final int PIC_CROP_CAMERA = 3;
	final int PIC_CROP_GALLERY = 4;
	/**
	 * When true, cropPic asks for a 256 by 256 output; the dialog checkbox toggles it, and the
	 * value carries over to the next time the dialog opens.
	 */
	boolean isLowResolutionCrop = true;
	Dialog attachmentDialog;
	MenuItem attachement;

	/**
	 * Absolute path of the temporary file the camera writes into; onActivityResult needs it to
	 * build the crop uri, so it is saved across activity recreation.
	 */
	String imageFilePath;

	Toolbar toolbar;
	TextView mTitle, amountTextView, dateTextView, noteTextView;
	TextView accountTextView, categoryTextView, contact_textview;

	/**
	 * Request code for the runtime permission prompt, matched in onRequestPermissionsResult;
	 * REQUEST_PERMISSION_SETTING marks the return from the app settings screen.
	 */
	private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
	private static final int REQUEST_PERMISSION_SETTING = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window and the inflated views pick it up.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		// Restores the camera file path if the activity was recreated while the camera app was in
		// front, so the capture result can still be found.
		if (savedInstanceState != null)
			imageFilePath = savedInstanceState.getString("imageFilePath");

		// The guard field is false for every new instance; any exception from requestWindowFeature
		// is ignored so the screen still opens.
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}

			isNoTitleCalled = true;
		}

		Utils.setLanguage(getBaseContext());

		setContentView(R.layout.add_payment);

		Intent intent = getIntent();
		// Gives the intent a base content uri, because the edit-mode query and updatePayment both
		// use getIntent().getData().
		if (intent.getData() == null) {
			intent.setData(Payment.CONTENT_URI);
		}

		save = (Button) findViewById(R.id.save);

		context = this;
		decimalSeparator = "" + new DecimalFormatSymbols().getDecimalSeparator();

		// finish only schedules closing, so the rest of onCreate still runs after this toast.
		if (intent.hasExtra(Utils.PAYMENT_TYPE_KEY)) {
			// ok
		} else {
			Toast.makeText(getBaseContext(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
			finish();
		}

		try {
			// The type arrives as a string extra; a missing extra gives null, and parseInt of null
			// throws NumberFormatException, so it ends in the same toast and finish as a
			// non-numeric value.
			paymentRevenueOrExpenditure = Integer.parseInt(intent.getStringExtra(Utils.PAYMENT_TYPE_KEY));
		} catch (NumberFormatException e) {
			Toast.makeText(getBaseContext(), R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
			finish();
		}

		toolbar = findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		setSupportActionBar(toolbar);
		// The activity title is cleared because the toolbar's own title text view shows the
		// heading.
		setTitle("");

		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		View view = findViewById(R.id.header_line);
		view.setVisibility(View.GONE);

		// Only the two known types set a heading; any other value keeps the layout's default text.
		if (paymentRevenueOrExpenditure == Utils.CREDIT) {
			mTitle.setText(R.string.incomes);
		} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
			mTitle.setText(R.string.expenses);
		}

		accountTextView = (TextView) findViewById(R.id.accountTextView);
		categoryTextView = (TextView) findViewById(R.id.categoryTextView);
		amountTextView = (TextView) findViewById(R.id.amountTextView);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		noteTextView = (TextView) findViewById(R.id.descriptionTextView);

		accountName = (EditText) findViewById(R.id.account_name);
		contact_textview = (TextView) findViewById(R.id.contact_name_textview);
		contactName = (EditText) findViewById(R.id.contact_name);
		categoryName = (EditText) findViewById(R.id.category_name);
		amount = (EditText) findViewById(R.id.amount);
		amount.setText("0");

		amount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCalculator();
			}
		});

		date = (EditText) findViewById(R.id.date);

		time = (EditText) findViewById(R.id.time);
		// This only hides the time field; hours and mins are still saved with the payment either
		// way.
		if (Preferences.getIsShowTransTime(context)) {
			time.setVisibility(View.VISIBLE);
		} else {
			time.setVisibility(View.GONE);
		}

		description = (EditText) findViewById(R.id.description);

		// Rows whose deletion flag is null count as live, so only rows explicitly marked deleted
		// are excluded.
		String selection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";

		// A default account from preferences wins. Otherwise the first live account in default
		// sort order is taken, with "LIMIT 1" appended to the sort clause. With no accounts at
		// all, accountId stays 0 and saving is refused.
		if (Preferences.getDefaultAccountId(context) > 0) {
			accountId = Preferences.getDefaultAccountId(context);
			accountName.setText(Preferences.getDefaultAccountName(context));
		} else {
			Cursor cursor = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, selection, null,
					Account.DEFAULT_SORT_ORDER + " LIMIT 1 ");

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				accountId = cursor.getLong(cursor.getColumnIndex("_id"));
				accountName.setText(cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NAME)));
			}

			try {
				cursor.close();
			} catch (Exception e) {
			}

		}

		accountName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAccountsList();
			}
		});

		// Without a default category the field shows the no-category text, and categoryId stays 0.
		if (Preferences.getDefaultCategroyId(context) > 0) {
			categoryName.setText(Preferences.getDefaultCategoryName(context));
			categoryId = Preferences.getDefaultCategroyId(context);
		} else {
			categoryName.setText(R.string.entry_list_no_category);
		}

		categoryName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showCategoriesList();
			}
		});

		contactName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showContactsList();
			}
		});

		/** For Date */
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		/** For Time */
		hours = 0;
		mins = 0;

		// Fills both fields right away so they show values before any picker is used.
		updateDate();
		updateTime();

		date.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog opens on the current fields, and dateSetListener writes the choice
				// back.
				DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener, year, month, day);
				datePickerDialog.show();
			}
		});

		time.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The false argument makes the picker show a 12-hour clock; the listener still
				// receives 0 to 23 hours.
				TimePickerDialog timePicker = new TimePickerDialog(context, timePickerListener, hours, mins, false);
				timePicker.show();
			}
		});

		/** For Last modified Date */
		lastModifiedDate = (TextView) findViewById(R.id.last_modified);
		// Hidden by default and shown only when an existing payment is loaded.
		lastModifiedDate.setVisibility(View.GONE);

		// Edit mode: the id is bound as a selection argument, and the query runs against the
		// intent's data uri, which is the payment uri unless the caller gave another.
		if (intent.hasExtra("_id")) {
			String bills_id = getIntent().getStringExtra("_id");

			String[] projection = new String[] { "_id", Payment.TYPE, Payment.ACCOUNT_ID, Payment.CATERGORY_ID, Payment.CONTACT_ID,
					Payment.CONTACT_NAME, Payment.AMOUNT, Payment.PAYMENT_MODE, Payment.RECURSIVE_PAYMENT_ID, Payment.BILL_IMAGE,
					Payment.DESCRIPTION, Payment.STATUS, Payment.PAYMENT_DATE, Payment.BILL_ID, "modified_date" };

			String selection2 = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND _id = ?";

			Cursor cursor = getContentResolver().query(getIntent().getData(), projection, selection2, new String[] { bills_id }, Payment.DEFAULT_SORT_ORDER);

			// If the row is missing or deleted, nothing is loaded and the screen stays in add mode
			// with is_update false.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				is_update = true;
				// The stored type overrides the type extra read earlier.
				paymentRevenueOrExpenditure = cursor.getInt(cursor.getColumnIndex(Payment.TYPE));
				long billId = cursor.getLong(cursor.getColumnIndex(Payment.BILL_ID));

				if (paymentRevenueOrExpenditure == Utils.CREDIT) {
					mTitle.setText(R.string.incomes);
				} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
					mTitle.setText(R.string.expenses);
				} else if (paymentRevenueOrExpenditure == Utils.ACCOUNT_TRANSFER) {
					Intent intent2 = new Intent(getBaseContext(), AccountTransfer.class);
					intent2.putExtra("_id", "" + bills_id);
					startActivity(intent2);
					finish();
					return;
				}

				// A payment with a positive bill id is opened on the bill screen with that bill id
				// instead of the payment id.
				if (billId > 0) {
					Intent intent2 = new Intent(getBaseContext(), AddBill.class);
					intent2.putExtra("_id", "" + billId);
					startActivity(intent2);
					finish();
					return;
				}

				// In edit mode the contact row gets a different label text.
				contact_textview.setText(R.string.support_contact_menu);

				paymentId = cursor.getLong(cursor.getColumnIndex("_id"));
				accountId = cursor.getLong(cursor.getColumnIndex(Payment.ACCOUNT_ID));

				// Only the account name is looked up here; if no live account has this id, the
				// field keeps whatever name was set earlier while accountId holds the stored id.
				String selectionAccount = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND _id="
						+ accountId;
				Cursor cursor1 = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, selectionAccount, null, Account.DEFAULT_SORT_ORDER);

				if (cursor1.getCount() > 0) {
					cursor1.moveToFirst();
					accountName.setText(cursor1.getString(cursor1.getColumnIndex(Account.ACCOUNT_NAME)));
				}

				try {
					cursor1.close();
				} catch (Exception e) {

				}

				categoryId = cursor.getLong(cursor.getColumnIndex(Payment.CATERGORY_ID));

				// The category name is resolved the same way; a missing or deleted category leaves
				// the name set earlier.
				String selectionCategory = "( " + Category.IS_DELETED + " IS NULL " + " OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND "
						+ "_id" + "=" + categoryId;
				Cursor cursor2 = getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, selectionCategory, null, Category.DEFAULT_SORT_ORDER);

				if (cursor2.getCount() > 0) {
					cursor2.moveToFirst();
					categoryName.setText(cursor2.getString(cursor2.getColumnIndex(Category.CATERGORY_NAME)));
				}
				try {
					cursor2.close();
				} catch (Exception e) {

				}

				contactId = cursor.getLong(cursor.getColumnIndex(Payment.CONTACT_ID));
				// The contact name comes from the payment row's own copy, not from the contact
				// table.
				contactName.setText(cursor.getString(cursor.getColumnIndex(Payment.CONTACT_NAME)));
				contactName.setSelected(false);

				double amountValue = cursor.getDouble(cursor.getColumnIndex(Payment.AMOUNT));
				// The double becomes text, goes through Preferences.getRoundOffAmount, and its "."
				// is swapped for the locale separator, so a comma locale shows a comma.
				String amountStr = Preferences.getRoundOffAmount("" + amountValue + "").replace(".", decimalSeparator);

				amount.setText(amountStr);

				String descriptionStr = cursor.getString(cursor.getColumnIndex(Payment.DESCRIPTION));
				description.setText(descriptionStr);

				lastModifiedDate.setVisibility(View.VISIBLE);
				// The modified date is shown as the raw stored string, and only when it is not
				// null.
				if (cursor.getString(cursor.getColumnIndex("modified_date")) != null) {
					lastModifiedDate.setText(getString(R.string.LetzteAenderungen) + " : " + cursor.getString(cursor.getColumnIndex("modified_date")));
				}

				// DateSerializer splits the stored serialized date into the parts used by the
				// pickers and the save path.
				long dateLong = cursor.getLong(cursor.getColumnIndex(Payment.PAYMENT_DATE));
				DateSerializer dt1 = new DateSerializer(dateLong);
				year = dt1.getYear();
				month = dt1.getMonth();
				day = dt1.getDay();

				hours = dt1.getHours();
				mins = dt1.getMinutes();

				// An empty blob, which the save paths store when there is no attachment, does not
				// decode, so profilePicData stays null.
				byte[] pic = cursor.getBlob(cursor.getColumnIndex(Payment.BILL_IMAGE));
				if (pic != null) {
					profilePicData = BitmapFactory.decodeByteArray(pic, 0, pic.length);
				}

				updateTime();
				updateDate();
			}
			try {
				cursor.close();
			} catch (Exception e) {

			}
		}

		// Prefill extras are applied after the default and edit-mode values and override them; an
		// id that matches no live row leaves the previous values.
		if (intent.hasExtra(Payment.ACCOUNT_ID)) {
			String account_id = getIntent().getStringExtra(Payment.ACCOUNT_ID);
			String selectionAccount = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND _id=?";
			Cursor cursor = getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, selectionAccount, new String[] { account_id },
					Account.DEFAULT_SORT_ORDER);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				accountName.setText(cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NAME)));
				accountId = cursor.getLong(cursor.getColumnIndex("_id"));
			}

			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

		// The contact prefill follows the same pattern, using the contact table and the
		// parameterised id.
		if (intent.hasExtra(Payment.CONTACT_ID)) {
			String contact_id = getIntent().getStringExtra(Payment.CONTACT_ID);
			String selectionContact = "( " + Contact.IS_DELETED + " IS NULL " + " OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + "_id" + "=?";
			Cursor cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, selectionContact, new String[] { contact_id },
					Contact.DEFAULT_SORT_ORDER);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				contactName.setText(cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME)));
				contactId = cursor.getLong(cursor.getColumnIndex("_id"));
				contactName.setSelected(false);
			}

			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

		// The category prefill works the same way; without a match, categoryId and the name stay
		// as they were.
		if (intent.hasExtra(Payment.CATERGORY_ID)) {
			String category_id = getIntent().getStringExtra(Payment.CATERGORY_ID);
			String selectionCategory = "( " + Category.IS_DELETED + " IS NULL " + " OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + "_id"
					+ "=?";
			Cursor cursor = getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, selectionCategory, new String[] { category_id },
					Category.DEFAULT_SORT_ORDER);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				categoryName.setText(cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME)));
				categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
			}

			try {
				cursor.close();
			} catch (Exception e) {

			}
		}

		if (intent.hasExtra(Payment.AMOUNT)) {
			String amount2 = intent.getStringExtra(Payment.AMOUNT);
			// Any locale separator in the extra is turned into "."; the save paths parse a dot
			// form correctly, since replacing the separator leaves a string with no separator
			// unchanged.
			amount.setText(amount2.replace(decimalSeparator, "."));
		}

		// The date extra is a serialized long in string form; a value that does not parse is
		// ignored, and today at 00:00 is kept.
		if (intent.hasExtra(Payment.PAYMENT_DATE)) {

			try {
				String date2 = intent.getStringExtra(Payment.PAYMENT_DATE);
				long dateL = Long.parseLong(date2);
				DateSerializer dt1 = new DateSerializer(dateL);
				year = dt1.getYear();
				month = dt1.getMonth();
				day = dt1.getDay();

				hours = dt1.getHours();
				mins = dt1.getMinutes();

				updateTime();
				updateDate();
			} catch (NumberFormatException e) {
				// invalid date
			}
		}

		if (intent.hasExtra(Payment.DESCRIPTION)) {
			description.setText(intent.getStringExtra(Payment.DESCRIPTION));
		}

		/** When the save button is clicked */
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (is_update) {
					boolean isUpdated = updatePayment();
					if (isUpdated) {
						finish();
					}
				} else {
					boolean isSaved = savePayment();
					if (isSaved) {
						finish();
					}
				}

			}
		});

		// Theme colours are applied last, after every view has been found and filled.
		updateUI();
	}// onCreate

	/**
	 * Instance field that is false for each new activity, so the no-title request is tried once
	 * per instance.
	 */
	boolean isNoTitleCalled = false;


	/**
	 * Rebuilds the dialog on every call, dismissing any open one first so only one is shown;
	 * onActivityResult also calls this after a crop to display the new image.
	 */
	protected void showAttachementDialog() {
		if (attachmentDialog != null && attachmentDialog.isShowing()) {
			attachmentDialog.dismiss();
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.attachment_dialog, (ViewGroup) findViewById(R.id.profile_pic_dialog));

		AlertDialog.Builder profilePicDialogBuilder;
		// From API 11 the light holo dialog theme is used; older versions get the default.
		if (Build.VERSION.SDK_INT >= 11) {
			profilePicDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			profilePicDialogBuilder = new AlertDialog.Builder(context);
		}

		profilePicDialogBuilder.setView(layout);

		attachmentDialog = profilePicDialogBuilder.create();

		final ZoomImageView profilePicSelectViewer = (ZoomImageView) layout.findViewById(R.id.profile_pic);
		final TextView noAttachment = (TextView) layout.findViewById(R.id.no_attachment);
		Button camera = (Button) layout.findViewById(R.id.camera);
		Button gallery = (Button) layout.findViewById(R.id.gallery);
		final Button remove = (Button) layout.findViewById(R.id.remove_pic);
		Button close = (Button) layout.findViewById(R.id.close);
		CheckBox low_resolution_crop = (CheckBox) layout.findViewById(R.id.low_resolution_crop);
		// The checkbox is seeded from the field, so the last choice persists while the activity
		// lives.
		low_resolution_crop.setChecked(isLowResolutionCrop);
		low_resolution_crop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isLowResolutionCrop = isChecked;
			}
		});

		// The remove button and preview appear only when there is an attachment; otherwise the
		// no-attachment text is shown.
		if (profilePicData != null) {
			remove.setVisibility(View.VISIBLE);
			profilePicSelectViewer.setImageBitmap(profilePicData);
			noAttachment.setVisibility(View.GONE);
		} else {
			remove.setVisibility(View.GONE);
			noAttachment.setVisibility(View.VISIBLE);
		}

		profilePicSelectViewer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showFullAttachement();
			}
		});

		camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The camera goes through the permission check, which ends in openCameraIntent
				// when allowed.
				CheckPermissions();
			}
		});

		gallery.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				try {
					// Picking from the gallery returns with GALLERY_PICTURE, and onActivityResult
					// then sends the uri to cropPic.
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, GALLERY_PICTURE);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		});

		// Clearing the bitmap keeps the dialog open; on the next save an empty byte array replaces
		// the stored image.
		remove.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				profilePicData = null;
				updateAttachmentIcon();
				remove.setVisibility(View.GONE);
				profilePicSelectViewer.setImageBitmap(null);
				noAttachment.setVisibility(View.VISIBLE);
			}
		});

		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				attachmentDialog.dismiss();
			}
		});

		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

		LinearLayout mainLayout = (LinearLayout) layout.findViewById(R.id.profile_pic_dialog);
		RelativeLayout titleLayout = (RelativeLayout) layout.findViewById(R.id.titleLayout);

		// The dark theme recolours only the backgrounds; the text and button colours below apply
		// to every theme.
		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
		}

		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setTextColor(appTheme.getTitleColor());

		noAttachment.setTextColor(appTheme.getTextColor());
		low_resolution_crop.setTextColor(appTheme.getTextColor());

		if (appTheme.isMainButtonImage()) {
			camera.setBackgroundResource(appTheme.getMainButtonImage());
			gallery.setBackgroundResource(appTheme.getMainButtonImage());
			remove.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			camera.setBackgroundColor(appTheme.getMainButtonColor());
			gallery.setBackgroundColor(appTheme.getMainButtonColor());
			remove.setBackgroundColor(appTheme.getMainButtonColor());
		}

		camera.setTextColor(appTheme.getMainButtonTextColor());
		gallery.setTextColor(appTheme.getMainButtonTextColor());
		remove.setTextColor(appTheme.getMainButtonTextColor());

		attachmentDialog.show();
	}

	/**
	 * attachement is assigned only in onCreateOptionsMenu; a call before that throws and is
	 * ignored, and onCreateOptionsMenu calls this again once the item exists.
	 */
	void updateAttachmentIcon() {
		try {
			if (profilePicData == null) {
				attachement.setIcon(ContextCompat.getDrawable(this, R.drawable.attachment_off));
			} else {
				attachement.setIcon(ContextCompat.getDrawable(this, R.drawable.attachment_on));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A zero colour from the theme is treated as unset, and the layout's own colours are kept.
	 */
	private void updateUI() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

		if (appTheme.getEditTextFontColor() != 0) {
			accountName.setTextColor(appTheme.getEditTextFontColor());
			categoryName.setTextColor(appTheme.getEditTextFontColor());
			date.setTextColor(appTheme.getEditTextFontColor());
			time.setTextColor(appTheme.getEditTextFontColor());
			amount.setTextColor(appTheme.getEditTextFontColor());
			description.setTextColor(appTheme.getEditTextFontColor());
			contactName.setTextColor(appTheme.getEditTextFontColor());
		}

		if (appTheme.getTextColor() != 0) {
			contact_textview.setTextColor(appTheme.getTextColor());
			accountTextView.setTextColor(appTheme.getTextColor());
			categoryTextView.setTextColor(appTheme.getTextColor());
			amountTextView.setTextColor(appTheme.getTextColor());
			dateTextView.setTextColor(appTheme.getTextColor());
			noteTextView.setTextColor(appTheme.getTextColor());
			lastModifiedDate.setTextColor(appTheme.getTextColor());
		}

		/* Button color */
		if (appTheme.isMainButtonImage()) {
			save.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			save.setBackgroundColor(appTheme.getMainButtonColor());
		}

		save.setTextColor(appTheme.getMainButtonTextColor());

		// Only the dark theme recolours the backgrounds, toolbar, title and each table row.
		if (Preferences.getIsDarkTheme(getBaseContext())) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			headerLayout.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());

			mTitle.setTextColor(appTheme.getTextColor());

			TableRow accountRow = (TableRow) findViewById(R.id.account_row);
			accountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);

			TableRow contactRow = (TableRow) findViewById(R.id.contact_row);
			contactRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);

			TableRow categoryRow = (TableRow) findViewById(R.id.category_row);
			categoryRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);

			TableRow amountRow = (TableRow) findViewById(R.id.amount_row);
			amountRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);

			TableRow dateRow = (TableRow) findViewById(R.id.date_row);
			dateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);

			TableRow notesRow = (TableRow) findViewById(R.id.notes_row);
			notesRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
		}
	}

	/** Listener for the date picker */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			updateDate();
		}
	};

	private OnTimeSetListener timePickerListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int selectedHours, int selectedMins) {
			hours = selectedHours;
			mins = selectedMins;
			updateTime();
		}
	};

	/** Updates the date in the date field */
	private void updateDate() {
		// The stored month is 0-based, so March arrives as 2 and is passed as 3.
		date.setText(Preferences.getFormattedDate(context, year, month + 1, day));
	}

	/** Updates the time in the time field */
	private void updateTime() {
		time.setText(Utils.buildTimeString(hours, mins));
	}

	private void showCalculator() {
		// The soft keyboard is hidden because the calculator screen is used to enter the amount.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Intent i = new Intent(context, Calculator.class);
		i.putExtra("calc_call", 1);
		if (amount.getText().toString().length() > 0) {
			// The calculator receives the amount in dot form; for example "7,25" in a comma locale
			// is sent as "7.25".
			i.putExtra(Payment.AMOUNT, amount.getText().toString().replace(decimalSeparator, "."));
		}
		startActivityForResult(i, 1888);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Each branch accepts a result only with the matching request and result pair:
			// 1888/1889 for the calculator, which returns a dot-form "value" that is shown with
			// the locale separator again.
			if (requestCode == 1888 && resultCode == 1889) {
				Bundle bundle = data.getExtras();
				String value = (String) bundle.get("value");
				amount.setText(value.replace(".", decimalSeparator));
			} else if (requestCode == 1892 && resultCode == 1893) {
				accountName.setText((String) data.getExtras().get("ac_name"));
				String id = data.getExtras().get("ac_id").toString();
				accountId = Long.parseLong(id.trim());
			} else if (requestCode == 1890 && resultCode == 1891) {
				categoryName.setText((String) data.getExtras().get("cat_name"));
				String id = data.getExtras().get("cat_id").toString();
				categoryId = Long.parseLong(id.trim());
			} else if (requestCode == 1894 && resultCode == 1895) {
				contactName.setText((String) data.getExtras().get("cont_name"));
				String id = data.getExtras().get("cont_id").toString();
				contactId = Long.parseLong(id.trim());
			} else if (resultCode == RESULT_OK) {
				if (requestCode == CAMERA_CAPTURE) { // user is returning from the camera
					// The camera wrote the full image into the temporary file; a FileProvider uri
					// lets the crop app read it.
					camPicUri = FileProvider.getUriForFile(AddPayment.this, "com.selrivik.android.billsbudgetplanner.provider", new File(imageFilePath));
					cropPic(camPicUri, PIC_CROP_CAMERA);
				} else if (requestCode == GALLERY_PICTURE) {
					galleryPicUri = data.getData();
					cropPic(galleryPicUri, PIC_CROP_GALLERY);
				} else if (requestCode == PIC_CROP_CAMERA || requestCode == PIC_CROP_GALLERY) {
					// A crop app may return the bitmap in the "data" extra, as return-data asks,
					// or only a uri; both cases fill profilePicData.
					Bundle extras = data.getExtras();
					if (extras == null) {
						try {
							profilePicData = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
						} catch (FileNotFoundException e) {
							Toast.makeText(context, "Image not found", Toast.LENGTH_SHORT).show();
							return;
						} catch (IOException e) {
							Toast.makeText(context, "Can't read Image ", Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						profilePicData = extras.getParcelable("data");
					}
					showAttachementDialog();

					// After a camera crop, the temporary capture is deleted through its content
					// uri; gallery images are left alone.
					if (requestCode == PIC_CROP_CAMERA) {
						try {
							getContentResolver().delete(camPicUri, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					camPicUri = null;
					galleryPicUri = null;
				}
			} else if (resultCode == RESULT_CANCELED && requestCode != REQUEST_PERMISSION_SETTING) {
				if (requestCode == CAMERA_CAPTURE || requestCode == PIC_CROP_CAMERA) {
					if (requestCode == CAMERA_CAPTURE && imageFilePath != null) {
						new File(imageFilePath).delete();
					}
					if (camPicUri != null) {
						try {
							getContentResolver().delete(camPicUri, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				camPicUri = null;
				galleryPicUri = null;
			} else if (requestCode == REQUEST_PERMISSION_SETTING) {
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					proceedAfterPermission();
				}
			}
		} catch (Exception exp) {

		}

		// Any exception above, for example missing result extras, leaves the fields unchanged; the
		// icon is still refreshed.
		updateAttachmentIcon();
	}

	/**
	 * Sends the uri to any app handling the crop action, asking for the bitmap back in the extras;
	 * the caller's request code records whether the source was the camera or the gallery.
	 */
	void cropPic(Uri uri, int requestCode) {
		try {
			// create an intent to crop image
			Intent cropIntent = new Intent("com.android.camera.action.CROP");

			cropIntent.setDataAndType(uri, "image/*");

			// set crop properties
			cropIntent.putExtra("crop", "true");
			// With the low-resolution option the output is fixed at 256 by 256; otherwise the crop
			// app picks the size.
			if (isLowResolutionCrop) {
				cropIntent.putExtra("outputX", 256);
				cropIntent.putExtra("outputY", 256);
			}
			cropIntent.putExtra("return-data", true);

			// Grants read access so the crop app can open a FileProvider uri owned by this app.
			cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// start the activity - we handle returning in onActivityResult
			startActivityForResult(cropIntent, requestCode);
		} catch (ActivityNotFoundException anfe) {
			// display an error message
			Toast toast = Toast.makeText(this, getResources().getString(R.string.no_crop_app), Toast.LENGTH_SHORT);
			toast.show();
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * The name is "IMG_", a timestamp in yyyyMMdd_HHmmss form and an underscore; createTempFile
	 * adds generated characters and ".jpg" inside the app-specific external pictures directory.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "IMG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
		);

		// Remember the path for the camera result
		imageFilePath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Does nothing when no app can handle image capture; otherwise it passes an output uri so the
	 * camera writes the full image to the file rather than returning a thumbnail.
	 */
	private void openCameraIntent() {
		try {
			Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (pictureIntent.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (IOException ex) {
					Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
					return;
				}

				// Continue only if the File was successfully created
				if (photoFile != null) {
					Uri photoURI = FileProvider.getUriForFile(this, "com.selrivik.android.billsbudgetplanner.provider", photoFile);
					pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					startActivityForResult(pictureIntent, CAMERA_CAPTURE);
				}
			}
		} catch (ActivityNotFoundException anfe) {
			// display an error message
			String errorMessage = getResources().getString(R.string.no_camera_device);
			Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Without an attachment this returns silently; otherwise it closes the dialog and passes the
	 * bitmap as a parcelable extra to the full-screen viewer.
	 */
	void showFullAttachement() {
		if (profilePicData == null) {
			return;
		}

		if (attachmentDialog != null && attachmentDialog.isShowing()) {
			attachmentDialog.dismiss();
		}

		Intent intent = new Intent(context, FullScreenImage.class);
		Bundle extras = new Bundle();
		extras.putParcelable("imagebitmap", profilePicData);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Each picker is started with its own "*_call" flag set to 1 and a request code that
	 * onActivityResult matches against the picker's result code.
	 */
	protected void showContactsList() {
		Intent intent = new Intent(context, ContactsList.class);
		intent.putExtra("cont_call", 1);
		startActivityForResult(intent, 1894);
	}

	protected void showCategoriesList() {
		Intent intent = new Intent(context, CategoryList.class);
		intent.putExtra("cat_call", 1);
		startActivityForResult(intent, 1890);
	}

	protected void showAccountsList() {
		Intent intent = new Intent(context, AccountFragmentActivity.class);
		intent.putExtra("ac_call", 1);
		startActivityForResult(intent, 1892);
	}

	/**
	 * Validates in this order: account, contact name, then the contact row is found or created,
	 * then the amount, all before the new row is inserted.
	 */
	boolean savePayment() {
		if (accountId == 0) {
			Toast.makeText(getBaseContext(), R.string.select_account, Toast.LENGTH_SHORT).show();
			return false;
		}
		String name = contactName.getText().toString().trim();
		if (name.length() == 0) {
			// The toast appears only for credit and debit, but an empty name returns false for any
			// type.
			if (paymentRevenueOrExpenditure == Utils.CREDIT) {
				Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
			} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
				Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		DateSerializer todayDate = new DateSerializer();
		ContentValues values = new ContentValues();
		values.put(Payment.TYPE, paymentRevenueOrExpenditure);
		values.put(Payment.ACCOUNT_ID, accountId);
		values.put(Payment.CATERGORY_ID, categoryId);

		String contact = contactName.getText().toString().trim();
		// Apostrophes are doubled because the name is placed inside a quoted SQL literal; O'Neil
		// becomes 'O''Neil'.
		contact = contact.replaceAll("'", "''");
		String selectionContact = "( " + Contact.IS_DELETED + " IS NULL " + " OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Contact.CONTACT_NAME
				+ " = '" + contact + "' COLLATE NOCASE";
		Cursor cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, selectionContact, null, Contact.DEFAULT_SORT_ORDER);

		if (cursor.getCount() > 0) {
			// The contact already exists, reuse it.
			cursor.moveToFirst();
			contactId = cursor.getLong(cursor.getColumnIndex("_id"));
			// The stored spelling replaces the typed one, so "bob" is saved as "Bob".
			name = cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME));
		} else {
			try {
				cursor.close();
			} catch (Exception e) {

			}

			// A new contact is inserted by name, then fetched again with the same selection to
			// obtain its id.
			ContentValues valuesToSave = new ContentValues();
			valuesToSave.put(Contact.CONTACT_NAME, name);

			getContentResolver().insert(Contact.CONTENT_URI, valuesToSave);

			cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, selectionContact, null, Contact.DEFAULT_SORT_ORDER);
			cursor.moveToFirst();
			contactId = cursor.getLong(cursor.getColumnIndex("_id"));
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}

		values.put(Payment.CONTACT_ID, contactId);
		values.put(Payment.CONTACT_NAME, name);

		String samount = (amount.getText()).toString();

		// The field's default "0" parses to 0 and is refused by the check below, as are negative
		// and non-numeric values; in a comma locale, "12,5" becomes "12.5" before parsing.
		if (samount.trim().equals("")) {
			Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
			return false;
		} else {

			double amnt = 0;
			samount = samount.replace(decimalSeparator, ".");

			try {
				amnt = Double.parseDouble(samount);

				if (amnt <= 0) {
					Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
					return false;
				}

				// The stored amount is the rounded string from Preferences.getRoundOffAmount, not
				// the parsed double.
				values.put(Payment.AMOUNT, Preferences.getRoundOffAmount(samount));

			} catch (Exception ex) {
				Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		if (profilePicData != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is stored as PNG, which is lossless, so the quality value of 100 has no
			// effect; with no attachment an empty array is written.
			profilePicData.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] pic = stream.toByteArray();
			values.put(Payment.BILL_IMAGE, pic);
		} else {
			byte[] pic = new byte[0];
			values.put(Payment.BILL_IMAGE, pic);
		}

		// The payment date is composed from the picker fields; the created date just below is
		// stamped with the current time and is set only on insert.
		DateSerializer dt1 = new DateSerializer(year, month, day, hours, mins);

		values.put(Payment.PAYMENT_DATE, dt1.getSerializedDate());
		values.put(Payment.DESCRIPTION, description.getText().toString());

		values.put(Payment.CREATED_DATE, todayDate.getSerializedDate());

		getContentResolver().insert(Payment.CONTENT_URI, values);

		// Widgets are refreshed after the write so they show the new totals.
		updateWidget();

		// The budget check runs only for debit payments, with the account, category and contact
		// just saved.
		if (paymentRevenueOrExpenditure != Utils.CREDIT && paymentRevenueOrExpenditure == Utils.DEBIT) {
			Utils.checkIsBudgetExceeded(getBaseContext(), accountId, categoryId, contactId);
		}
		return true;
	}

	/**
	 * Follows the same validation and contact handling as savePayment, but writes no created date
	 * and updates the single row addressed by paymentId.
	 */
	boolean updatePayment() {
		if (accountId == 0) {
			Toast.makeText(getBaseContext(), R.string.select_account, Toast.LENGTH_SHORT).show();
			return false;
		}

		String name = contactName.getText().toString().trim();
		if (name.length() == 0) {
			if (paymentRevenueOrExpenditure == Utils.CREDIT) {
				Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
			} else if (paymentRevenueOrExpenditure == Utils.DEBIT) {
				Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		ContentValues values = new ContentValues();
		values.put(Payment.TYPE, paymentRevenueOrExpenditure);
		values.put(Payment.ACCOUNT_ID, accountId);
		values.put(Payment.CATERGORY_ID, categoryId);

		String contact = contactName.getText().toString().trim();
		contact = contact.replaceAll("'", "''");
		String selectionContact = "( " + Contact.IS_DELETED + " IS NULL " + " OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED + " )  AND " + Contact.CONTACT_NAME
				+ " = '" + contact + "' COLLATE NOCASE";
		Cursor cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, selectionContact, null, Contact.DEFAULT_SORT_ORDER);

		if (cursor.getCount() > 0) {
			// The contact already exists, reuse it.
			cursor.moveToFirst();
			contactId = cursor.getLong(cursor.getColumnIndex("_id"));
			name = cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME));
		} else {
			try {
				cursor.close();
			} catch (Exception e) {

			}

			ContentValues valuesToSave = new ContentValues();
			valuesToSave.put(Contact.CONTACT_NAME, name);

			getContentResolver().insert(Contact.CONTENT_URI, valuesToSave);

			cursor = getContentResolver().query(Contact.CONTENT_URI, ContactsList.PROJECTION, selectionContact, null, Contact.DEFAULT_SORT_ORDER);
			cursor.moveToFirst();
			contactId = cursor.getLong(cursor.getColumnIndex("_id"));
		}

		try {
			cursor.close();
		} catch (Exception e) {

		}

		values.put(Payment.CONTACT_ID, contactId);
		values.put(Payment.CONTACT_NAME, name);

		String samount = (amount.getText()).toString();

		if (samount.trim().equals("")) {
			Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			double amnt = 0;
			samount = samount.replace(decimalSeparator, ".");

			try {
				amnt = Double.parseDouble(samount);

				if (amnt <= 0) {
					Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
					return false;
				}

				values.put(Payment.AMOUNT, Preferences.getRoundOffAmount(samount));
			} catch (Exception ex) {
				Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		if (profilePicData != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			profilePicData.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] pic = stream.toByteArray();
			values.put(Payment.BILL_IMAGE, pic);
		} else {
			byte[] pic = new byte[0];
			values.put(Payment.BILL_IMAGE, pic);
		}

		DateSerializer dt1 = new DateSerializer(year, month, day, hours, mins);

		values.put(Payment.PAYMENT_DATE, dt1.getSerializedDate());
		values.put(Payment.DESCRIPTION, description.getText().toString());

		// For example, a paymentId of 42 yields the intent's data uri with "/42" appended.
		Uri uri = ContentUris.withAppendedId(getIntent().getData(), paymentId);

		getContentResolver().update(uri, values, null, null);

		updateWidget();

		if (paymentRevenueOrExpenditure != Utils.CREDIT && paymentRevenueOrExpenditure == Utils.DEBIT) {
			Utils.checkIsBudgetExceeded(getBaseContext(), accountId, categoryId, contactId);
		}

		return true;
	}

	/**
	 * Broadcasts an update to every instance of both widget providers; the balance widget also has
	 * its list data marked changed, so its collection reloads.
	 */
	void updateWidget() {
		Intent updateIntent = new Intent(this, WidgetProvider.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(updateIntent);

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			Intent intent = new Intent(AddPayment.this, WidgetProviderAccountsBalance.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
			int[] ids1 = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderAccountsBalance.class));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids1, R.id.lists);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);
			sendBroadcast(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the camera file path so a recreated activity can still finish the capture and
		// crop flow.
		outState.putString("imageFilePath", imageFilePath);
	}

	/**
	 * Reports true only when external storage is mounted read-only.
	 */
	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * Reports true only when external storage is mounted for reading and writing.
	 */
	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * From the R release on the camera opens without asking for storage permission; earlier
	 * versions check it first and otherwise start the request flow.
	 */
	private void CheckPermissions() {

		// From API 30 on, no storage permission is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			proceedAfterPermission();
		} else {
			if (isPermissionGranted()) {
				proceedAfterPermission();
			} else
				requestPermission();
		}
	}

	// Checks whether the storage write permission is granted.
	private boolean isPermissionGranted() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	// Send a permission request to the system if needed.
	private void requestPermission() {
		CheckPermissionsForOldVersions();
	}

	// Permission procedures around old versions of the framework.
	void CheckPermissionsForOldVersions() {
		try {
			if (Build.VERSION.SDK_INT >= 23) {

				if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					// The first request goes straight to the system prompt, since the saved flag
					// is still false. After one denial, the rationale dialog re-asks. When there
					// is no rationale and the flag is already set, the dialog sends the user to
					// the app settings instead.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showPermissionsDialog(true);
					} else {
						if (Preferences.getWritePermission(context)) {
							showPermissionsDialog(false);
						} else {
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
						}
					}

					// Recorded after any path that did not yet have the permission, so a later
					// denial without a rationale leads to the settings route.
					Preferences.saveWritePermission(context, true);
				} else {
					proceedAfterPermission();
				}
			} else {
				proceedAfterPermission();
			}
		} catch (Exception exp) {
			// Any exception here is shown to the user as a long toast.
			Toast.makeText(getBaseContext(), exp.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * With showPrompt true, "allow" asks the system again. Otherwise it opens this app's details
	 * in settings with REQUEST_PERMISSION_SETTING, and onActivityResult checks the permission when
	 * the user returns.
	 */
	void showPermissionsDialog(final boolean showPrompt) {
		final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);

		Resources res = context.getResources();

		TextView header_text = (TextView) dialog.findViewById(R.id.title);
		TextView content_text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
		Button button_yes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
		Button button_no = (Button) dialog.findViewById(R.id.bmessageDialogNo);

		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

		LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
		LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);

		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
		}

		header_text.setTextColor(appTheme.getTitleColor());

		if (appTheme.getTextColor() != 0) {
			content_text.setTextColor(appTheme.getTextColor());
		}

		/* Button color */
		if (appTheme.isMainButtonImage()) {
			button_yes.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			button_yes.setBackgroundColor(appTheme.getMainButtonColor());
		}

		button_yes.setTextColor(appTheme.getMainButtonTextColor());

		if (appTheme.isOtherButtonImage()) {
			button_no.setBackgroundResource(appTheme.getOtherButtonImage());
		} else {
			button_no.setBackgroundColor(appTheme.getOtherButtonColor());
		}

		button_no.setTextColor(appTheme.getOtherButtonTexttColor());

		header_text.setText(R.string.permission_storage_title);
		content_text.setText(res.getString(R.string.allow_permission));
		button_yes.setText(res.getString(R.string.allow));
		button_no.setText(res.getString(R.string.cancel));

		button_yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();

				if (showPrompt) {
					ActivityCompat.requestPermissions(AddPayment.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
				} else {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
					Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
				}
			}
		});

		button_no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Called if we can proceed after permissions are granted.
	private void proceedAfterPermission() {
		openCameraIntent();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, because a single permission is requested.
		if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
			boolean allgranted = false;
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				allgranted = true;
			}

			if (allgranted) {
				proceedAfterPermission();
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionsDialog(true);
			} else {
				Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_bills, menu);
		// The first menu item is taken to be the attachment action; it starts with the off icon
		// and is then set from the current bitmap.
		attachement = menu.getItem(0);
		attachement.setIcon(ContextCompat.getDrawable(this, R.drawable.attachment_off));
		updateAttachmentIcon();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The item with this id opens the attachment dialog; any other item goes to the default
		// handling.
		if (id == R.id.action_overdue) {
			showAttachementDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
