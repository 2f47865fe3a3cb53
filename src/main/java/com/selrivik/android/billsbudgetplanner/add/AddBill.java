/*
 * Activity screen that creates or edits one bill through the app's content provider, with an
 * optional picture attached to it. onCreate builds the form and fills it in layers: preference
 * defaults or the first live account, then the stored bill when the intent carries an _ID extra,
 * then any single-field extras. Picker screens (calculator, accounts, categories, contacts,
 * camera, gallery, crop) are started with startActivityForResult, and onActivityResult writes
 * their answers back into the shared fields such as accountId, categoryId and profilePicData. The
 * save button runs saveBill, which checks the input, finds or creates the contact by name, writes
 * the bill, keeps its payment rows in step with the paid status and refreshes the home-screen
 * widgets. The camera path runs CheckPermissions, then openCameraIntent and createImageFile, and
 * the temporary file path survives recreation through onSaveInstanceState.
 */
package com.selrivik.android.billsbudgetplanner.add;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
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
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.selrivik.android.billsbudgetplanner.db.Bill;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Form state lives in instance fields because onCreate, the view listeners and onActivityResult
 * all read and write the same values between picker round trips.
 */
public class AddBill extends AppCompatActivity {

    Button save;
    Toolbar toolbar;
    EditText accountName, contactName, categoryName, amount, date, time, description;
    Spinner remindBefore, status, type;
    TextView contact_textview, mTitle;
    /**
     * Stays 0 when no account could be chosen, and saveBill refuses to save in that case. It is
     * filled from the default-account preference, the first live account, the loaded bill, an
     * extra or the accounts picker.
     */
    long accountId;
    CheckBox autoPay;
    /**
     * contactId is replaced in saveBill by the id found or created for the typed name, so a picked
     * contact matters only through the name it puts in the field. categoryId keeps Java's default
     * 0 when there is no default category and nothing else sets it.
     */
    long contactId = 0, categoryId;
    Context context;
    private Resources resources;
    int categoryType = Utils.CATEGORY_TYPE_GLOBAL;
    /**
     * Set only when the bill named by the _ID extra is found; saveBill then updates that row
     * instead of inserting and skips CREATED_DATE.
     */
    boolean is_update = false;
    boolean isAddContactClicked = false;
    /**
     * Greater than 0 only while editing, and saveBill uses it to find the payment rows that belong
     * to this bill.
     */
    long billId = 0;
    /**
     * Copied from the loaded bill and written back unchanged, so a new bill stores 0.
     */
    long recursiveId = 0;
    /**
     * The locale's decimal separator as a one-character string. Amounts are shown with it but
     * handed to the calculator and stored with '.'; in a locale whose separator is a comma, a
     * stored 12.5 is shown as "12,5".
     */
    String decimalSeparator = "";
    MenuItem attachement;
    /**
     * The attached picture held in memory; null means no attachment. saveBill writes it as PNG
     * bytes, or an empty byte array when it is null.
     */
    Bitmap profilePicData = null;
    /**
     * Kept so that a second call to showAttachementDialog, or opening the full-screen view, can
     * dismiss the dialog that is already showing.
     */
    Dialog attachmentDialog;
    /**
     * Request codes for the photo flow. They differ from the 1888 to 1895 codes used by the picker
     * screens, so onActivityResult can tell every result apart.
     */
    final int CAMERA_CAPTURE = 1;
    final int GALLERY_PICTURE = 2;

    private Uri camPicUri = null;
    private Uri galleryPicUri = null;
    /**
     * Crop request codes that let onActivityResult know whether a cropped image came from the
     * camera, in which case the camera copy is deleted, or from the gallery.
     */
    final int PIC_CROP_CAMERA = 3;
    final int PIC_CROP_GALLERY = 4;
    /**
     * Toggled by the checkbox in the attachment dialog; when true, cropPic asks the crop screen
     * for a 256 by 256 output.
     */
    boolean isLowResolutionCrop = true;
    TextView typeTextview, statusTextView, accountTextView, categoryTextView, amountTextView, dateTextView, noteTextView, remindBeforeTextView, remindTypeTextView, endDateTextView;
    /**
     * Date and time of the bill. month is zero-based as in Calendar and DatePickerDialog, and
     * hours is 0 to 23 as delivered by TimePickerDialog.
     */
    int year;
    int month;
    int day;
    int hours, mins;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private boolean sentToSettings = false;
    /**
     * Absolute path of the temporary camera file. It is saved and restored with the instance state
     * so that the CAMERA_CAPTURE result can still find the file if this activity is recreated
     * while the camera is open.
     */
    String imageFilePath;
    TextView lastModifiedDate;

    /**
     * Builds the form and fills it in order: defaults first, then the stored bill, then extras, so
     * a later source overrides an earlier one for the same field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so that the views inflate
        // with it.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        // Restores the camera file path when the activity is recreated during a capture.
        if (savedInstanceState != null)
            imageFilePath = savedInstanceState.getString("imageFilePath");
        // requestWindowFeature has to run before content is set, which is why it comes before
        // setContentView below; any exception it throws is ignored.
        if (!isNoTitleCalled) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }
        // Runs before setContentView, so the layout inflates after the language has been set.
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.add_reminder);

        Intent intent = getIntent();
        // Later code queries and updates through getIntent().getData(); setting it here makes that
        // point at the bill table when the caller gave no URI.
        if (intent.getData() == null) {
            intent.setData(Bill.CONTENT_URI);
        }
        toolbar = findViewById(R.id.toolbar);
        mTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        setTitle("");
        mTitle.setText(R.string.bills);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        // The back arrow closes the screen without saving anything.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        View actionHeaderLayout = findViewById(R.id.header_line);
        actionHeaderLayout.setVisibility(View.GONE);

        save = (Button) findViewById(R.id.save);
        this.context = this;
        resources = getResources();
        // Appends the separator character to the empty string to get a String for the replace
        // calls.
        decimalSeparator += new DecimalFormatSymbols().getDecimalSeparator();
        accountTextView = (TextView) findViewById(R.id.accountTextView);
        categoryTextView = (TextView) findViewById(R.id.categoryTextView);

        amountTextView = (TextView) findViewById(R.id.amountTextView);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        noteTextView = (TextView) findViewById(R.id.descriptionTextView);
        typeTextview = (TextView) findViewById(R.id.typeTextView);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        remindBeforeTextView = (TextView) findViewById(R.id.remindBeforeTextView);
        remindTypeTextView = (TextView) findViewById(R.id.remindTypeTextView);
        endDateTextView = (TextView) findViewById(R.id.endDateTextView);
        accountName = (EditText) findViewById(R.id.account_name);
        contact_textview = (TextView) findViewById(R.id.contact_name_textview);
        contactName = (EditText) findViewById(R.id.contact_name);
        categoryName = (EditText) findViewById(R.id.category_name);
        amount = (EditText) findViewById(R.id.amount);
        // A new bill starts at 0, which saveBill rejects because the amount must be greater than
        // 0.
        amount.setText("" + 0);
        // Tapping the amount opens the calculator, whose result comes back with request code 1888.
        amount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator();
            }
        });
        date = (EditText) findViewById(R.id.date);
        time = (EditText) findViewById(R.id.time);
        // Hiding the time field does not drop the time: hours and mins are still saved, and a new
        // bill keeps 00:00.
        if (Preferences.getIsShowTransTime(context))
            time.setVisibility(View.VISIBLE);
        else
            time.setVisibility(View.GONE);
        description = (EditText) findViewById(R.id.description);

        contact_textview.setText(R.string.name);
        // The shared layout is switched to bill mode by hiding the add-to-payment and repeat rows
        // and showing the status, type and auto-pay rows.
        TableRow add_to_payment_row = (TableRow) findViewById(R.id.add_to_payment_row);
        add_to_payment_row.setVisibility(View.GONE);
        TableRow repeat_row = (TableRow) findViewById(R.id.repeat_row);
        repeat_row.setVisibility(View.GONE);
        TableRow status_row = (TableRow) findViewById(R.id.status_row);
        status_row.setVisibility(View.VISIBLE);
        TableRow type_row = (TableRow) findViewById(R.id.type_row);
        type_row.setVisibility(View.VISIBLE);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.autopay_row);
        relativeLayout.setVisibility(View.VISIBLE);
        remindBefore = (Spinner) findViewById(R.id.remind_before);
        // Positions 0 to 4 of this list stand for stored REMIND_BEFORE codes 1 to 5; onCreate and
        // saveBill both convert between them.
        List<String> list = new ArrayList<String>();
        list.add(resources.getString(R.string.no_reminder));
        list.add(resources.getString(R.string.remind_before_same_day));
        list.add(resources.getString(R.string.remind_before_one_day));
        list.add(resources.getString(R.string.remind_before_two_days));
        list.add(resources.getString(R.string.remind_before_week));
        CustomSpinnerAdapter dataAdapter3 = new CustomSpinnerAdapter(this, R.layout.spinner_item, list);

        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        remindBefore.setAdapter(dataAdapter3);
        // A new bill defaults to a reminder on the same day (code 2).
        remindBefore.setSelection(1);

        status = (Spinner) findViewById(R.id.status);
        // Position 0 is paid, stored as status 1; position 1 is unpaid, stored as 2.
        List<String> status_list = new ArrayList<String>();
        status_list.add(resources.getString(R.string.paid));
        status_list.add(resources.getString(R.string.unpaid));
        CustomSpinnerAdapter dataAdapter4 = new CustomSpinnerAdapter(this, R.layout.spinner_item, status_list);
        dataAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        status.setAdapter(dataAdapter4);
        // New bills start unpaid.
        status.setSelection(1);

        type = (Spinner) findViewById(R.id.type);
        // Position 0 is income (Utils.CREDIT) and position 1 is expense. No selection is set, so a
        // new bill starts on the first item.
        List<String> type_list = new ArrayList<String>();
        type_list.add(resources.getString(R.string.incomes));
        type_list.add(resources.getString(R.string.expenses));
        CustomSpinnerAdapter dataAdapter5 = new CustomSpinnerAdapter(this, R.layout.spinner_item, type_list);
        dataAdapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(dataAdapter5);

        autoPay = (CheckBox) findViewById(R.id.auto_pay);

        // The IS NULL test is needed because a SQL comparison with NULL matches nothing, so rows
        // whose flag was never set would be dropped by the != test alone.
        String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
        // A default account preference above 0 wins. Otherwise the first live account in the
        // table's default order is taken by appending LIMIT 1 to the sort order.
        if (Preferences.getDefaultAccountId(context) > 0) {
            accountId = Preferences.getDefaultAccountId(context);
            accountName.setText(Preferences.getDefaultAccountName(context));
        } else {
            Cursor c = getContentResolver().query(com.selrivik.android.billsbudgetplanner.db.Account.CONTENT_URI,
                    AccountsListFragment.PROJECTION, where, null, com.selrivik.android.billsbudgetplanner.db.Account.DEFAULT_SORT_ORDER + " LIMIT 1 ");
            // With no live accounts, accountId stays 0 and the name stays empty, so saving asks
            // the user to pick an account.
            if (c.getCount() > 0) {
                c.moveToFirst();
                accountId = c.getLong(c.getColumnIndex("_id"));
                accountName.setText(c.getString(c.getColumnIndex(com.selrivik.android.billsbudgetplanner.db.Account.ACCOUNT_NAME)));
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }

        accountName.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showAccountsList();
            }
        });

        // Without a default category, only the label is set and categoryId stays 0.
        if (Preferences.getDefaultCategroyId(context) > 0) {
            categoryName.setText(Preferences.getDefaultCategoryName(context));
            categoryId = Preferences.getDefaultCategroyId(context);
        } else {
            categoryName.setText(R.string.entry_list_no_category);
        }

        categoryName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoriesList();
            }
        });

        contactName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactsList();
            }
        });
        // New bills start today at midnight; both display helpers run so the fields show these
        // values.
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hours = 0;
        mins = 0;
        updateTime();
        updateDate();
        date.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker gets the zero-based month as stored, and dateSetListener hands back
                // the same convention.
                new DatePickerDialog(context, dateSetListener, year, month, day).show();
            }
        });

        time.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The false argument shows the picker in 12-hour mode; the listener still receives
                // 0 to 23 hours.
                new TimePickerDialog(context, timePickerListener, hours, mins, false).show();
            }
        });

        lastModifiedDate = (TextView) findViewById(R.id.last_modified);
        // The last-modified line is shown only after a stored bill has loaded.
        lastModifiedDate.setVisibility(View.GONE);
        // Edit mode: the _ID extra is read as a String and bound as a query argument. If no live
        // row matches, the screen stays in add mode with is_update false.
        if (intent.hasExtra(BaseColumns._ID)) {
            String listId = getIntent().getStringExtra(BaseColumns._ID);
            String[] proj = {BaseColumns._ID, Bill.ACCOUNT_ID, Bill.CONTACT_ID,
                    Bill.CATERGORY_ID, Bill.CONTACT_NAME, Bill.AMOUNT,
                    Bill.PAYMENT_MODE, Bill.REMIND_BEFORE,
                    Bill.PAYMENT_DATE, Bill.DESCRIPTION,
                    Bill.REMINDER_DATE, Bill.TYPE, Bill.STATUS, Bill.IS_AUTO_PAY, Bill.RECURSIVE_ID, "modified_date", Bill.BILL_IMAGE};
            String selection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND " + BaseColumns._ID + " = ?";
            Cursor c = getContentResolver().query(getIntent().getData(), proj,
                    selection, new String[]{listId},
                    Bill.DEFAULT_SORT_ORDER);

            // Fields from the row replace the defaults set above, and is_update switches saving to
            // an update of billId.
            if (c.getCount() > 0) {
                c.moveToFirst();
                is_update = true;
                billId = c.getLong(c.getColumnIndex(BaseColumns._ID));

                // accountId comes from the bill either way; only the visible name is looked up, in
                // a separate account query.
                accountId = c.getLong(c.getColumnIndex(Bill.ACCOUNT_ID));
                where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND " + BaseColumns._ID + "=" + accountId;
                Cursor accountCursor = getContentResolver().query(com.selrivik.android.billsbudgetplanner.db.Account.CONTENT_URI,
                        AccountsListFragment.PROJECTION, where, null,
                        com.selrivik.android.billsbudgetplanner.db.Account.DEFAULT_SORT_ORDER);
                if (accountCursor.getCount() > 0) {
                    accountCursor.moveToFirst();
                    accountName.setText(accountCursor.getString(accountCursor.getColumnIndex(com.selrivik.android.billsbudgetplanner.db.Account.ACCOUNT_NAME)));
                }
                try {
                    accountCursor.close();
                } catch (Exception e) {
                }

                // Looks up the category's name and type by the stored id, skipping soft-deleted
                // categories.
                categoryId = c.getLong(c.getColumnIndex(Bill.CATERGORY_ID));
                where = "( " + Category.IS_DELETED
                        + " IS NULL  OR " + Category.IS_DELETED + " != "
                        + Utils.IS_DELETED + " ) " + " AND " + BaseColumns._ID + "=" + categoryId;
                Cursor categoryCursor = getContentResolver().query(Category.CONTENT_URI,
                        CategoryList.PROJECTION, where, null,
                        Category.DEFAULT_SORT_ORDER);
                if (categoryCursor.getCount() > 0) {
                    categoryCursor.moveToFirst();
                    categoryName.setText(categoryCursor.getString(categoryCursor.getColumnIndex(Category.CATERGORY_NAME)));
                    categoryType = categoryCursor.getInt(categoryCursor.getColumnIndex(Category.CATERGORY_TYPE));
                }
                try {
                    categoryCursor.close();
                } catch (Exception e) {
                }

                // The contact name is taken from the bill row itself, not from the contacts table.
                contactId = c.getLong(c.getColumnIndex(Bill.CONTACT_ID));
                contactName.setText(c.getString(c.getColumnIndex(Bill.CONTACT_NAME)));

                // The double becomes text by string concatenation, for example "12.5", goes
                // through the rounding preference, and then '.' is swapped for the locale
                // separator before display.
                String cost = Preferences.getRoundOffAmount(c.getDouble(c.getColumnIndex(Bill.AMOUNT)) + "");

                amount.setText(cost.replace(".", decimalSeparator));

                // Stored codes 1 to 5 map to positions 0 to 4, for example code 3 selects "one day
                // before". Any other value leaves the default position 1.
                int remindBeforePosition = c.getInt(c.getColumnIndex(Bill.REMIND_BEFORE));
                if (remindBeforePosition == 1) {
                    remindBefore.setSelection(0);
                } else if (remindBeforePosition == 2) {
                    remindBefore.setSelection(1);
                } else if (remindBeforePosition == 3) {
                    remindBefore.setSelection(2);
                } else if (remindBeforePosition == 4) {
                    remindBefore.setSelection(3);
                } else if (remindBeforePosition == 5) {
                    remindBefore.setSelection(4);
                }
                // Only Utils.CREDIT selects income; any other stored type shows as expense.
                int billType = c.getInt(c.getColumnIndex(Bill.TYPE));
                if (billType == Utils.CREDIT) {
                    type.setSelection(0);
                } else {
                    type.setSelection(1);
                }

                // Status 1 shows as paid; every other value shows as unpaid, matching saveBill's 1
                // and 2.
                int billStatus = c.getInt(c.getColumnIndex(Bill.STATUS));
                if (billStatus == 1) {
                    status.setSelection(0);
                } else {
                    status.setSelection(1);
                }

                int isAutoPay = c.getInt(c.getColumnIndex(Bill.IS_AUTO_PAY));
                if (isAutoPay == 1)
                    autoPay.setChecked(true);
                else
                    autoPay.setChecked(false);
                // Kept so that saving writes the same value back.
                recursiveId = c.getLong(c.getColumnIndex(Bill.RECURSIVE_ID));

                String desc = c.getString(c.getColumnIndex(Bill.DESCRIPTION));

                description.setText(desc);
                lastModifiedDate.setVisibility(View.VISIBLE);
                // The label is shown for every loaded bill, but its text is filled only when the
                // column is not null.
                if (c.getString(c.getColumnIndex("modified_date"))!=null)
                    lastModifiedDate.setText(getString(R.string.LetzteAenderungen) + " : " +
                            c.getString(c.getColumnIndex("modified_date")));
                // The serialized payment date is split back into the year, month, day, hours and
                // mins fields before the displays are refreshed.
                long paymentDate = c.getLong(c.getColumnIndex(Bill.PAYMENT_DATE));

                DateSerializer dateSerializer = new DateSerializer(paymentDate);
                year = dateSerializer.getYear();
                month = dateSerializer.getMonth();
                day = dateSerializer.getDay();
                hours = dateSerializer.getHours();
                mins = dateSerializer.getMinutes();
                // saveBill stores an empty array when there is no picture; BitmapFactory returns
                // null for bytes it cannot decode, so such a bill loads with no attachment.
                byte[] imageByte = c.getBlob(c.getColumnIndex(Bill.BILL_IMAGE));
                if (imageByte != null)
                    profilePicData = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                updateTime();
                updateDate();
            }
            try {
                c.close();
            } catch (Exception e) {
            }
        }

        // These single-field extras are read after the stored bill, so each one overrides the same
        // field of a loaded bill. Each is read as a String and bound as a query argument.
        if (intent.hasExtra(Bill.ACCOUNT_ID)) {
            String listId = getIntent().getStringExtra(Bill.ACCOUNT_ID);
            String accountSelection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND " + BaseColumns._ID + "=?";
            Cursor accountCursor = getContentResolver().query(com.selrivik.android.billsbudgetplanner.db.Account.CONTENT_URI,
                    AccountsListFragment.PROJECTION, accountSelection, new String[]{listId},
                    Account.DEFAULT_SORT_ORDER);
            if (accountCursor.getCount() > 0) {
                accountCursor.moveToFirst();
                accountName.setText(accountCursor.getString(accountCursor.getColumnIndex(com.selrivik.android.billsbudgetplanner.db.Account.ACCOUNT_NAME)));
                accountId = accountCursor.getLong(accountCursor.getColumnIndex(BaseColumns._ID));
            }
            try {
                accountCursor.close();
            } catch (Exception e) {
            }

        }

        // Sets the contact field from an id extra; on save the id is looked up again from the name
        // shown here.
        if (intent.hasExtra(Bill.CONTACT_ID)) {
            String contactId_val = getIntent().getStringExtra(Bill.CONTACT_ID);
            String contact_selection = "( " + Contact.IS_DELETED + " IS NULL  OR " +
                    Contact.IS_DELETED + " != " + Utils.IS_DELETED + " ) " + " AND " + BaseColumns._ID + "=?";
            Cursor contact_cursor = getContentResolver().query(Contact.CONTENT_URI,
                    ContactsList.PROJECTION, contact_selection, new String[]{contactId_val},
                    Contact.DEFAULT_SORT_ORDER);
            if (contact_cursor.getCount() > 0) {
                contact_cursor.moveToFirst();
                contactName.setText(contact_cursor.getString(contact_cursor.getColumnIndex(Contact.CONTACT_NAME)));
                contactId = contact_cursor.getLong(contact_cursor.getColumnIndex(BaseColumns._ID));
            }
            try {
                contact_cursor.close();
            } catch (Exception e) {
            }

        }

        // Sets the category name and id from the extra when that category exists and is not
        // soft-deleted.
        if (intent.hasExtra(Bill.CATERGORY_ID)) {
            String listId = getIntent().getStringExtra(Bill.CATERGORY_ID);
            String selection = "( " + Category.IS_DELETED
                    + " IS NULL  OR " + Category.IS_DELETED + " != "
                    + Utils.IS_DELETED + " ) " + " AND " + BaseColumns._ID + "=?";
            Cursor categoryCursor = getContentResolver().query(Category.CONTENT_URI,
                    CategoryList.PROJECTION, selection, new String[]{listId},
                    Category.DEFAULT_SORT_ORDER);
            if (categoryCursor.getCount() > 0) {
                categoryCursor.moveToFirst();
                categoryName.setText(categoryCursor.getString(categoryCursor.getColumnIndex(Category.CATERGORY_NAME)));
                categoryId = categoryCursor.getLong(categoryCursor.getColumnIndex(BaseColumns._ID));
            }
            try {
                categoryCursor.close();
            } catch (Exception e) {
            }

        }
        // The extra's text is put in the field with '.' as separator, for example "1,5" becomes
        // "1.5" in a comma locale.
        if (intent.hasExtra(Bill.AMOUNT)) {
            String amount_val = intent.getStringExtra(Bill.AMOUNT);
            amount.setText(amount_val.replace(decimalSeparator, "."));
        }
        // The extra carries a serialized date as decimal text; text that is not a number leaves
        // the date and time at their earlier values.
        if (intent.hasExtra(Bill.PAYMENT_DATE)) {
            try {
                long paymentDate = Long.parseLong(
                        intent.getStringExtra(Bill.PAYMENT_DATE));
                DateSerializer dateSerializer = new DateSerializer(paymentDate);
                year = dateSerializer.getYear();
                month = dateSerializer.getMonth();
                day = dateSerializer.getDay();
                hours = dateSerializer.getHours();
                mins = dateSerializer.getMinutes();
                updateTime();
                updateDate();
            } catch (NumberFormatException ex) {

            }
        }
        // A description extra replaces the description of a loaded bill.
        if (intent.hasExtra(Bill.DESCRIPTION)) {
            description.setText(intent.getStringExtra(Bill.DESCRIPTION));
        }
        // Both branches close the screen only when saving returns true, so a failed check keeps
        // the form open with its input.
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_update) {
                    if (updateBill())
                        finish();
                } else {
                    if (saveBill())
                        finish();
                }

            }
        });
        // Theme colours are applied last, once all views exist.
        updateUI();
    }

    /**
     * Initialized before onCreate runs, so each new instance of the activity requests the no-title
     * feature once.
     */
    boolean isNoTitleCalled = false;

    /**
     * Rebuilds the attachment dialog from the current profilePicData each time it opens, from the
     * menu or after a crop result, and first dismisses one that is already open.
     */
    protected void showAttachementDialog() {

        if (attachmentDialog != null && attachmentDialog.isShowing()) {
            attachmentDialog.dismiss();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.attachment_dialog, (ViewGroup) findViewById(R.id.profile_pic_dialog));

        AlertDialog.Builder alertDialogBuilder;
        // The themed AlertDialog.Builder constructor exists only from API level 11.
        if (Build.VERSION.SDK_INT >= 11) {
            alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(context);
        }
        alertDialogBuilder.setView(layout);
        attachmentDialog = alertDialogBuilder.create();
        final ZoomImageView profilePicSelectViewer = (ZoomImageView) layout.findViewById(R.id.profile_pic);
        final TextView noAttachment = (TextView) layout.findViewById(R.id.no_attachment);
        final Button camera = (Button) layout.findViewById(R.id.camera);
        final Button gallery = (Button) layout.findViewById(R.id.gallery);
        final Button removePic = (Button) layout.findViewById(R.id.remove_pic);
        Button close = (Button) layout.findViewById(R.id.close);
        final CheckBox lowResolutionCrop = (CheckBox) layout.findViewById(R.id.low_resolution_crop);
        // The checkbox mirrors the field, and a change takes effect on the next crop request.
        lowResolutionCrop.setChecked(isLowResolutionCrop);
        lowResolutionCrop.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isLowResolutionCrop = isChecked;
            }
        });

        // With a picture the viewer shows it and offers removal; without one, only the placeholder
        // text shows.
        if (profilePicData != null) {
            removePic.setVisibility(View.VISIBLE);
            profilePicSelectViewer.setImageBitmap(profilePicData);
            noAttachment.setVisibility(View.GONE);
        } else {
            removePic.setVisibility(View.GONE);
            noAttachment.setVisibility(View.VISIBLE);
        }

        // Tapping the picture opens it full screen; showFullAttachement closes this dialog first.
        profilePicSelectViewer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullAttachement();
            }
        });

        camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path starts with the storage permission check and reaches
                // openCameraIntent only once that passes.
                CheckPermissions();
            }
        });
        gallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The picked image comes back as GALLERY_PICTURE and is then sent to the crop
                    // screen.
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, GALLERY_PICTURE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        removePic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal changes only the in-memory picture; the stored image becomes an empty
                // array only when the bill is saved.
                profilePicData = null;
                updateAttachmentIcon();
                removePic.setVisibility(View.GONE);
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

        // updating UI
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        LinearLayout ll = (LinearLayout) layout.findViewById(R.id.profile_pic_dialog);

        RelativeLayout titleLayout = (RelativeLayout) layout.findViewById(R.id.titleLayout);
        if (Preferences.getIsDarkTheme(context)) {
            ll.setBackgroundColor(appTheme.getBackgroundColor());
            titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setTextColor(appTheme.getTitleColor());
        noAttachment.setTextColor(appTheme.getTextColor());
        lowResolutionCrop.setTextColor(appTheme.getTextColor());
        if (appTheme.isMainButtonImage()) {
            camera.setBackgroundResource(appTheme.getMainButtonImage());
            gallery.setBackgroundResource(appTheme.getMainButtonImage());
            removePic.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            camera.setBackgroundColor(appTheme.getMainButtonColor());
            gallery.setBackgroundColor(appTheme.getMainButtonColor());
            removePic.setBackgroundColor(appTheme.getMainButtonColor());
        }
        camera.setTextColor(appTheme.getMainButtonTextColor());
        gallery.setTextColor(appTheme.getMainButtonTextColor());
        removePic.setTextColor(appTheme.getMainButtonTextColor());
        attachmentDialog.show();
    }

    /**
     * The menu item is null until onCreateOptionsMenu has run; any exception, including that case,
     * is ignored, and onCreateOptionsMenu calls this again once the item exists.
     */
    void updateAttachmentIcon() {
        try {
            if (profilePicData == null)
                attachement.setIcon(ContextCompat.getDrawable(this, R.drawable.attachment_off));
            else
                attachement.setIcon(ContextCompat.getDrawable(this, R.drawable.attachment_on));
        } catch (Exception e) {
        }
    }

    /**
     * Stores the picked date in the shared fields; the zero-based month is kept as delivered.
     */
    private android.app.DatePickerDialog.OnDateSetListener dateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {
            AddBill.this.year = year;
            AddBill.this.month = month;
            AddBill.this.day = day;
            updateDate();
        }
    };

    /**
     * Stores the picked time in the shared fields as 24-hour values.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hours, int mins) {
            AddBill.this.hours = hours;
            AddBill.this.mins = mins;
            updateTime();

        }
    };

    /**
     * Theme colours equal to 0 are skipped, so those views keep the layout's own colours.
     */
    private void updateUI() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        // UI Updating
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
            remindBeforeTextView.setTextColor(appTheme.getTextColor());
            remindTypeTextView.setTextColor(appTheme.getTextColor());
            endDateTextView.setTextColor(appTheme.getTextColor());
            typeTextview.setTextColor(appTheme.getTextColor());
            statusTextView.setTextColor(appTheme.getTextColor());
            autoPay.setTextColor(appTheme.getTextColor());
            lastModifiedDate.setTextColor(appTheme.getTextColor());
        }
        if (appTheme.isMainButtonImage()) {
            save.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            save.setBackgroundColor(appTheme.getMainButtonColor());
        }
        save.setTextColor(appTheme.getMainButtonTextColor());
        // Only dark themes repaint the backgrounds, the toolbar and the row drawables.
        if (Preferences.getIsDarkTheme(getBaseContext())) {
            ll.setBackgroundColor(appTheme.getBackgroundColor());
            headerLayout.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            TableRow row = (TableRow) findViewById(R.id.account_row);

            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.contact_row);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.category_row);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.amount_row);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.date_row);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.type_row);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.status_row);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.notes_row);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            row = (TableRow) findViewById(R.id.remindBeforeRow);
            row.setBackgroundResource(R.drawable.list_gradient_dark_bg);

        }

    }

    /**
     * month is zero-based, so it is passed plus one; for example March is held as 2 and formatted
     * as 3.
     */
    private void updateDate() {
        String str = Preferences.getFormattedDate(context, year, month + 1, day);
        date.setText(str);
    }

    /**
     * Shows hours and mins using Utils.buildTimeString.
     */
    private void updateTime() {
        time.setText(Utils.buildTimeString(hours, mins));
    }

    // Show Caluclator
    private void showCalculator() {
        // Hides the keyboard, then sends the current amount with '.' as separator to the
        // calculator; the result arrives as request 1888 with result code 1889.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent intent1 = new Intent(context, Calculator.class);
        intent1.putExtra("calc_call", 1);
        if (amount.getText().toString().length() > 0)
            intent1.putExtra(Payment.AMOUNT, amount.getText().toString().replace(decimalSeparator, "."));
        startActivityForResult(intent1, 1888);

    }

    /**
     * Routes every child-screen result by its request and result code pairs: 1888/1889 calculator,
     * 1892/1893 accounts, 1890/1891 categories, 1894/1895 contacts, then the photo codes under
     * RESULT_OK or RESULT_CANCELED. The whole body sits in a try whose exceptions are ignored, and
     * the attachment icon is refreshed after every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        try {
            // The pickers answer with custom result codes, so their results are handled before the
            // generic RESULT_OK branch below.
            if (requestCode == 1888 && resultCode == 1889) {
                Object obj = intent.getExtras().get("value");
                String amount_text = (String) obj;

                // The calculator answers with '.', which is turned back into the locale separator
                // for display.
                amount.setText(amount_text.replace(".", decimalSeparator));
            } else if (requestCode == 1892 && resultCode == 1893) {
                accountName.setText((String) intent.getExtras().get("ac_name"));
                // The id extra is turned into text and trimmed before parsing, which accepts
                // either a number or a String extra.
                accountId = Long.parseLong(intent.getExtras().get("ac_id").toString().trim());

            } else if (requestCode == 1890 && resultCode == 1891) {
                categoryName.setText((String) intent.getExtras().get("cat_name"));
                categoryId = Long.parseLong(intent.getExtras().get("cat_id")
                        .toString().trim());

            } else if (requestCode == 1894 && resultCode == 1895) {
                contactName.setText((String) intent.getExtras().get("cont_name"));
                contactId = Long.parseLong(intent.getExtras().get("cont_id")
                        .toString().trim());

            } else if (resultCode == RESULT_OK) {
                // Relies on imageFilePath set by createImageFile, or restored after recreation, to
                // rebuild the content URI through the app's FileProvider authority.
                if (requestCode == CAMERA_CAPTURE) {
                    // get the Uri for the captured image
                    camPicUri = FileProvider.getUriForFile(this, "com.selrivik.android.billsbudgetplanner.provider", new File(imageFilePath));
                    cropPic(camPicUri, PIC_CROP_CAMERA);

                } else if (requestCode == GALLERY_PICTURE) {

                    // The gallery's content URI goes straight to the crop screen.
                    galleryPicUri = intent.getData();
                    cropPic(galleryPicUri, PIC_CROP_GALLERY);

                } else if (requestCode == PIC_CROP_CAMERA || requestCode == PIC_CROP_GALLERY) {
                    // get the returned data
                    Bundle extras = intent.getExtras();
                    // get the cropped bitmap
                    if (extras == null) {
                        // A crop screen that returns no extras is read through the URI it
                        // returned; a missing or unreadable image shows a toast and returns before
                        // the icon refresh.
                        try {
                            profilePicData = MediaStore.Images.Media.getBitmap(
                                    getContentResolver(), intent.getData());
                        } catch (FileNotFoundException e) {
                            Toast.makeText(context,
                                    "Image not found", Toast.LENGTH_SHORT).show();
                            return;
                        } catch (IOException e) {
                            Toast.makeText(context,
                                    "Can't read Image ", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        // With return-data requested, the cropped bitmap comes back in the "data"
                        // extra.
                        profilePicData = extras.getParcelable("data");
                    }
                    // Reopens the dialog so the new picture shows at once.
                    showAttachementDialog();
                    // remove the camera picture once it has been cropped
                    if (requestCode == PIC_CROP_CAMERA) {
                        // Only the camera path deletes the captured image once it has been
                        // cropped; a failure to delete is printed and ignored.
                        try {
                            getContentResolver().delete(camPicUri, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Both URIs are cleared so the next capture or pick starts fresh.
                    camPicUri = null;
                    galleryPicUri = null;
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled capture deletes the temporary file, and a cancelled crop of a camera
                // picture deletes the camera URI; a cancelled gallery pick only clears the URIs.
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
            }
        } catch (Exception e) {
        }

        updateAttachmentIcon();
    }

    /**
     * Compresses the bitmap to JPEG in memory, inserts the bitmap into the shared MediaStore
     * images with the title "Title", and parses the returned path string as a URI.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Sends the image to whatever activity answers the crop action. The request code is passed
     * through so onActivityResult knows whether the image came from the camera or the gallery.
     */
    void cropPic(Uri uri, int request) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(uri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // Without the fixed 256 by 256 size, the output size is left to the crop screen.
            if (isLowResolutionCrop) {
                cropIntent.putExtra("outputX", 256);
                cropIntent.putExtra("outputY", 256);
            }
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // Lets the crop screen read a FileProvider URI from this app. setFlags replaces any
            // flags already on the intent.
            cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(cropIntent, request);
        } catch (ActivityNotFoundException anfe) {
            // display an error message
            Toast toast = Toast.makeText(this, R.string.no_crop_app, Toast.LENGTH_SHORT);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty .jpg in the app's external Pictures folder, named IMG_ followed by the
     * local time stamp, an underscore and the random digits createTempFile adds. Records its path
     * in imageFilePath as a side effect, which onActivityResult reads after the capture.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Starts the camera only when an app can handle the capture intent; otherwise nothing happens.
     * EXTRA_OUTPUT makes the camera write the full image into the file created here.
     */
    private void openCameraIntent() {
        try {
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (captureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // A failure to create the file is shown as a toast with the exception's
                    // message, and no camera is started.
                    Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(this, "com.selrivik.android.billsbudgetplanner.provider", photoFile);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(captureIntent, CAMERA_CAPTURE);
                }
            }
        } catch (ActivityNotFoundException anfe) {
            // display an error message
            Toast toast = Toast.makeText(context, R.string.no_camera_device, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // to show Attachement
    void showFullAttachement() {
        if (profilePicData == null)
            return;

        if (attachmentDialog != null && attachmentDialog.isShowing()) {
            attachmentDialog.dismiss();
        }

        Intent imageIntent = new Intent(context, FullScreenImage.class);
        Bundle extras = new Bundle();
        extras.putParcelable("imagebitmap", profilePicData);
        imageIntent.putExtras(extras);
        startActivity(imageIntent);
    }

    // Open Contacts List Activity
    protected void showContactsList() {
        // The cont_call flag goes to the contacts list, and its answer arrives as request 1894
        // with result 1895.
        Intent intent1 = new Intent(context, ContactsList.class);
        intent1.putExtra("cont_call", 1);
        startActivityForResult(intent1, 1894);
    }

    // Open Categories List Activity
    protected void showCategoriesList() {
        // The cat_call flag goes to the category list, and its answer arrives as request 1890 with
        // result 1891.
        Intent intent1 = new Intent(context, CategoryList.class);
        intent1.putExtra("cat_call", 1);
        startActivityForResult(intent1, 1890);
    }

    // Open Accounts List Activity
    protected void showAccountsList() {
        // The ac_call flag goes to the accounts screen, and its answer arrives as request 1892
        // with result 1893.
        Intent intent1 = new Intent(context, AccountFragmentActivity.class);
        intent1.putExtra("ac_call", 1);
        startActivityForResult(intent1, 1892);
    }

    /**
     * Writes the bill for both add and edit and returns true only after every write. It returns
     * false after a toast when the account is 0, the name is blank, or the amount is empty,
     * unparsable or not above 0.
     */
    boolean saveBill() {
        if (accountId == 0) {
            Toast.makeText(getBaseContext(), R.string.select_account, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The name is trimmed, so a name of spaces alone counts as empty.
        String name = contactName.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Taken before any write; the same instant becomes the bill's CREATED_DATE on insert and
        // the payment's CREATED_DATE.
        DateSerializer created_date = new DateSerializer();

        String amountText;
        ContentValues values = new ContentValues();
        values.put(Bill.RECURSIVE_ID, recursiveId);
        values.put(Bill.ACCOUNT_ID, accountId);
        values.put(Bill.CATERGORY_ID, categoryId);
        name = contactName.getText().toString().trim();
        // Doubling each single quote keeps the typed name inside the quoted SQL literal. For
        // example, O'Neil becomes O''Neil. The comparison matches the whole name, and NOCASE
        // compares ASCII letters case-insensitively, so "bob" finds "Bob".
        String name2 = name.replaceAll("'", "''");

        String contact_selection = "( " + Contact.IS_DELETED + " IS NULL  OR " +
                Contact.IS_DELETED + " != " + Utils.IS_DELETED + " ) " + " AND " + Contact.CONTACT_NAME + " = '" + name2 + "' COLLATE NOCASE";
        // Looks up a live contact whose name matches the typed one, ignoring ASCII case.
        Cursor c = getContentResolver().query(com.selrivik.android.billsbudgetplanner.db.Contact.CONTENT_URI,
                ContactsList.PROJECTION, contact_selection, null,
                com.selrivik.android.billsbudgetplanner.db.Contact.DEFAULT_SORT_ORDER);
        // On a match, the stored spelling replaces the typed one; typing "bob" when "Bob" exists
        // saves "Bob".
        if (c.getCount() > 0) {
            c.moveToFirst();
            contactId = c.getLong(c.getColumnIndex(BaseColumns._ID));
            name = c.getString(c.getColumnIndex(Contact.CONTACT_NAME));
        } else {
            // With no match, a contact with this name is inserted and the same query runs again to
            // read the new row's id.
            try {
                c.close();
            } catch (Exception e) {
            }
            ContentValues values_contact = new ContentValues();

            values_contact.put(Contact.CONTACT_NAME, name);
            getContentResolver().insert(com.selrivik.android.billsbudgetplanner.db.Contact.CONTENT_URI,
                    values_contact);

            c = getContentResolver().query(com.selrivik.android.billsbudgetplanner.db.Contact.CONTENT_URI,
                    ContactsList.PROJECTION, contact_selection, null,
                    com.selrivik.android.billsbudgetplanner.db.Contact.DEFAULT_SORT_ORDER);
            c.moveToFirst();
            contactId = c.getLong(c.getColumnIndex(BaseColumns._ID));
        }

        try {
            c.close();
        } catch (Exception e) {
        }
        // The contact id and name are set only after the lookup above, so a picked contact id is
        // replaced by the one matching the name.
        values.put(Bill.CONTACT_ID, contactId);
        values.put(Bill.CONTACT_NAME, name);

        amountText = amount.getText().toString();
        if (amountText.trim().equals("")) {
            Toast.makeText(context, R.string.enter_amount, Toast.LENGTH_SHORT).show();
            return false;
        }
        // The locale separator becomes '.' before parsing, so "12,5" in a comma locale is read as
        // 12.5; this '.' text is also what the payment row stores.
        amountText = amountText.replace(decimalSeparator, ".");
        try {
            // Zero, negatives and text that cannot be parsed all give the same invalid-amount
            // toast.
            if (Double.parseDouble(amountText) <= 0) {
                Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            // The bill stores the amount after the rounding preference; the payment row further
            // down stores amountText unrounded.
            values.put(Bill.AMOUNT, Preferences.getRoundOffAmount(amountText));
        } catch (Exception e) {
            Toast.makeText(context, R.string.LEnterValidAmount, Toast.LENGTH_SHORT).show();
            return false;
        }
        // PNG is lossless, so the quality argument 100 has no effect on the bytes.
        if (profilePicData != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            profilePicData.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            values.put(Bill.BILL_IMAGE, byteArray);
        } else {

                // An empty array marks a bill without a picture; onCreate decodes it to null.
                values.put(Bill.BILL_IMAGE, new byte[0]);

        }
        // The spinner text is compared with the same resource strings that built the spinner, so
        // income maps to Utils.CREDIT and anything else to Utils.DEBIT.
        if (type.getSelectedItem().toString().equals(resources.getString(R.string.incomes))) {
            values.put(Bill.TYPE, Utils.CREDIT);
        } else {
            values.put(Bill.TYPE, Utils.DEBIT);
        }
        // Paid is stored as 1 and unpaid as 2, the codes onCreate reads back.
        if (status.getSelectedItem().toString().equals(resources.getString(R.string.paid))) {
            values.put(Bill.STATUS, 1);
        } else {
            values.put(Bill.STATUS, 2);
        }

        // Built from the zero-based month fields; the serialized value is used for the bill's
        // payment date, its reminder date and the payment row.
        DateSerializer dateSerializer = new DateSerializer(year, month,
                day, hours, mins);
        values.put(Bill.PAYMENT_DATE,
                dateSerializer.getSerializedDate());

        // Turns the selected text back into codes 1 to 5, the reverse of the mapping in onCreate;
        // text that matches none falls back to 1, no reminder.
        String remind_val = remindBefore.getSelectedItem().toString();
        if (remind_val.equals(resources.getString(R.string.no_reminder))) {
            values.put(Bill.REMIND_BEFORE, 1);
        } else if (remind_val.equals(resources.getString(R.string.remind_before_same_day))) {
            values.put(Bill.REMIND_BEFORE, 2);
        } else if (remind_val.equals(resources.getString(R.string.remind_before_one_day))) {

            values.put(Bill.REMIND_BEFORE, 3);
        } else if (remind_val.equals(resources.getString(R.string.remind_before_two_days))) {

            values.put(Bill.REMIND_BEFORE, 4);
        } else if (remind_val.equals(resources.getString(R.string.remind_before_week))) {

            values.put(Bill.REMIND_BEFORE, 5);
        } else {
            values.put(Bill.REMIND_BEFORE, 1);
        }
        // The reminder date is derived by Utils from the reminder code and the serialized payment
        // date.
        values.put(Bill.REMINDER_DATE, Utils.calculateReminderDate(values.getAsInteger(Bill.REMIND_BEFORE), dateSerializer.getSerializedDate()));
        values.put(Bill.DESCRIPTION, description.getText().toString());
        // CREATED_DATE is set to the current time when the bill is first saved.
        if (!is_update) {
            values.put(Bill.CREATED_DATE, created_date.getSerializedDate());
        }

        if (autoPay.isChecked()) {
            values.put(Bill.IS_AUTO_PAY, 1);
        } else {
            values.put(Bill.IS_AUTO_PAY, 0);
        }
        ContentResolver cr = getContentResolver();
        String billAddedId;
        // An edit updates the row at the intent's data URI plus billId.
        if (is_update) {
            cr.update(
                    ContentUris.withAppendedId(getIntent().getData(), billId), values, null, null);
            billAddedId = ("" + billId);
        } else {
            billAddedId = cr.insert(Bill.CONTENT_URI, values).
                    getPathSegments().get(1);
        }
        // The payment row mirrors the bill's type, account, category, contact, date and
        // description, and is marked cleared.
        ContentValues billPayment = new ContentValues();
        billPayment.put(Payment.BILL_ID, billAddedId);
        billPayment.put(Payment.TYPE, values.getAsInteger(Bill.TYPE) + "");
        billPayment.put(Payment.ACCOUNT_ID, accountId);
        billPayment.put(Payment.CATERGORY_ID, categoryId);
        billPayment.put(Payment.AMOUNT, amountText);
        billPayment.put(Bill.CONTACT_ID, contactId);
        billPayment.put(Bill.CONTACT_NAME, name);
        billPayment.put(Payment.PAYMENT_MODE, values.getAsInteger(Bill.PAYMENT_MODE) + "");
        billPayment.put(Payment.STATUS, Utils.PAYMENT_STATUS_CLEARED);
        billPayment.put(Payment.PAYMENT_DATE, dateSerializer.getSerializedDate());
        billPayment.put(Payment.DESCRIPTION, description.getText().toString());
        billPayment.put(Payment.CREATED_DATE, created_date.getSerializedDate());
        // billId is above 0 only when editing; new bills take the simpler branch at the end.
        if (billId > 0) {
            String proj[] = {BaseColumns._ID, Payment.BILL_ID};
            String selectionPayment = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND " + Payment.BILL_ID + " = " + billId;
            Cursor billPaymentCursor = getContentResolver().query(Payment.CONTENT_URI, proj, selectionPayment, null, Payment.DEFAULT_SORT_ORDER);
            // A paid bill either updates every live payment tied to it, or inserts one when none
            // exists.
            if (values.getAsInteger(Bill.STATUS) == 1) {
                if (billPaymentCursor.getCount() > 0) {
                    billPaymentCursor.moveToFirst();
                    for (int i = 0; i < billPaymentCursor.getCount(); i++) {
                        long payId = billPaymentCursor.getLong(billPaymentCursor.getColumnIndex(BaseColumns._ID));
                        cr.update(ContentUris.withAppendedId(
                                Payment.CONTENT_URI, payId), billPayment,
                                selectionPayment, null);
                        billPaymentCursor.moveToNext();
                    }
                } else {
                    cr.insert(Payment.CONTENT_URI, billPayment);
                }

            } else {
                // An unpaid edited bill loses all its payments; on an empty cursor moveToFirst
                // returns false and the loop runs zero times.
                billPaymentCursor.moveToFirst();
                for (int i = 0; i < billPaymentCursor.getCount(); i++) {
                    long payId = billPaymentCursor.getLong(billPaymentCursor.getColumnIndex(BaseColumns._ID));
                    cr.delete(ContentUris.withAppendedId(
                            Payment.CONTENT_URI, payId), null,
                            null);
                    billPaymentCursor.moveToNext();
                }
                // If the edited bill no longer has a live row, the values are inserted again as a
                // new bill.
                String billSelection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND _id = " + billId;
                String[] billproj = {BaseColumns._ID};
                Cursor billCursor = getContentResolver().query(Bill.CONTENT_URI, billproj, billSelection, null, Bill.DEFAULT_SORT_ORDER);
                if (billCursor.getCount() == 0) {

                    cr.insert(Bill.CONTENT_URI, values);
                }
                try {
                    billCursor.close();
                } catch (Exception e) {
                }

            }
            try {
                billPaymentCursor.close();
            } catch (Exception e) {
            }
        } else {
            // A new bill gets a payment row only when it is saved as paid.
            if (values.getAsInteger(Bill.STATUS) == 1) {
                cr.insert(Payment.CONTENT_URI,
                        billPayment);
            }
        }
        // These run after every row is written, so automatic paid marking, the budget check and
        // the widgets see the saved bill.
        Utils.
                automaticallyMarkBillPaid(getBaseContext());
        Utils.
                checkIsBudgetExceeded(getBaseContext(), accountId, categoryId, contactId);
        updateWidget();
        // true tells the save listener to close the screen.
        return true;

    }

    /**
     * Returns exactly what saveBill returns; saveBill itself branches on is_update.
     */
    boolean updateBill() {
        if (saveBill())
            return true;
        else
            return false;
    }

    /**
     * Broadcasts an update to every instance of the bills widget, then does the same for the
     * accounts-balance widget.
     */
    void updateWidget() {
        Intent updateWidget = new Intent(this, WidgetProvider.class);
        updateWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplication());
        ComponentName componentName = new ComponentName(getApplication(), WidgetProvider.class);
        int[] widgetIds = widgetManager
                .getAppWidgetIds(componentName);
        updateWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        sendBroadcast(updateWidget);
        // update Accounts Widget
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // notifyAppWidgetViewDataChanged is available from Honeycomb and makes the accounts
            // widget reload its list view before the update broadcast.
            Intent updateAccountsWidget = new Intent(this, WidgetProviderAccountsBalance.class);
            updateAccountsWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager widgetManager_ac = AppWidgetManager.getInstance(getApplication());
            ComponentName componentName_ac = new ComponentName(getApplication(), WidgetProviderAccountsBalance.class);
            int[] widgetIds_ac = widgetManager_ac.getAppWidgetIds(componentName_ac);
            widgetManager_ac.notifyAppWidgetViewDataChanged(widgetIds_ac, R.id.lists);
            updateAccountsWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds_ac);
            sendBroadcast(updateAccountsWidget);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the camera file path for the restore at the top of onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageFilePath", imageFilePath);
    }

    /**
     * True only when storage is mounted read-only.
     */
    public static boolean isExternalStorageReadOnly() {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * True only for a read-write mount; a read-only mount returns false.
     */
    public static boolean isExternalStorageAvailable() {
        final String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * From API 30 the camera opens without a storage check; below that, WRITE_EXTERNAL_STORAGE
     * must be granted first.
     */
    private void CheckPermissions() {
        if (Build.VERSION.SDK_INT >= 30) {
            proceedAfterPermission();
        } else {
            if (isPermissionGranted())
                proceedAfterPermission();
            else
                requestPermission();
        }
    }

    /**
     * Reports whether WRITE_EXTERNAL_STORAGE has already been granted to this app.
     */
    private boolean isPermissionGranted() {
        return ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands the request on to CheckPermissionsForOldVersions.
     */
    private void requestPermission() {
        //Read/Write external storage runtime permissions
        CheckPermissionsForOldVersions();
    }

    /**
     * Below API 23 permissions are granted at install, so the camera opens directly. Otherwise a
     * user who refused once sees an explanation before the request, a user asked before gets a
     * dialog leading to the app settings, and a first-time user gets the system request directly.
     */
    void CheckPermissionsForOldVersions() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (ActivityCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // shouldShowRequestPermissionRationale is true after an earlier refusal that
                    // did not block further requests.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                        //Show Information about why you need the permission
                        showPermissionsDialog(true);
                    } else if (Preferences.getWritePermission(context)) {
                        showPermissionsDialog(false);
                    } else {

                        ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                    }

                    // Records that the permission has been asked for, which sends later refusals
                    // without a rationale to the settings path.
                    Preferences.saveWritePermission(context, true);

                } else {
                    proceedAfterPermission();

                }
            } else {
                proceedAfterPermission();

            }
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * flag true asks the system for the permission again; false opens this app's settings page and
     * shows a toast about where to grant storage.
     */
    void showPermissionsDialog(final boolean flag) {
        final Dialog messageDialog = new Dialog(context, R.style.FullHeightDialog);
        messageDialog.setContentView(R.layout.dialog);
        messageDialog.setCancelable(true);
        Resources res = context.getResources();
        TextView title = (TextView) messageDialog.findViewById(R.id.title);
        TextView message = (TextView) messageDialog.findViewById(R.id.tvmessagedialogtext);
        Button yes = (Button) messageDialog.findViewById(R.id.bmessageDialogYes);
        Button no = (Button) messageDialog.findViewById(R.id.bmessageDialogNo);
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        LinearLayout mainLayout = (LinearLayout) messageDialog.findViewById(R.id.mainLayout);
        LinearLayout titleLayout = (LinearLayout) messageDialog.findViewById(R.id.titleLayout);
        if (Preferences.getIsDarkTheme(context)) {
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        title.setTextColor(appTheme.getTitleColor());
        if (appTheme.getTextColor() != 0)
            message.setTextColor(appTheme.getTextColor());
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
        title.setText(R.string.permission_storage_title);
        message.setText(res.getString(R.string.allow_permission));
        yes.setText(res.getString(R.string.allow));
        no.setText(res.getString(R.string.cancel));
        yes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
                if (flag) {
                    ActivityCompat.requestPermissions(AddBill.this, new String[]{WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
                }
            }
        });
        no.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });

        messageDialog.show();
    }

    /**
     * Every granted path ends here and opens the camera.
     */
    private void proceedAfterPermission() {
        openCameraIntent();

    }

    /**
     * Grant opens the camera; a refusal that still allows a rationale shows the explanation dialog
     * again, and any other refusal shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_PERMISSION_CONSTANT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //User has allowed Read/Write external storage permission.  now you can do your stuff.
                proceedAfterPermission();

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showPermissionsDialog(true);
            } else {
                Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Takes the first menu item as the attachment item and then sets its icon from profilePicData,
     * so a picture loaded in onCreate shows the filled icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bills, menu);
        attachement = menu.getItem(0);
        attachement.setIcon(ContextCompat.getDrawable(this, R.drawable.attachment_off));
        updateAttachmentIcon();
        return true;
    }

    /**
     * The item with id action_overdue opens the attachment dialog; every other item goes to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_overdue) {
            showAttachementDialog();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

}
