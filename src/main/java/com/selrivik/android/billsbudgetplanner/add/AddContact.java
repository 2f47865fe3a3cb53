/*
 * Creates or edits one record in the app's own contact table, read and written through a content
 * provider at the intent's data URI. onCreate applies the theme and toolbar, and when an "_id"
 * extra matches a row that is not marked deleted, it fills the four fields and sets is_update and
 * contactId, which switch the save button from insert to update. saveContact and updateContact run
 * the same checks before writing and then finish: a non-empty trimmed name, an optional email
 * pattern, and a case-insensitive duplicate-name query. The overflow menu item starts a
 * READ_CONTACTS permission flow that ends in the system phone picker, and onActivityResult copies
 * the picked contact into the fields.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.regex.Pattern;

public class AddContact extends AppCompatActivity {

    Toolbar toolbar;
    TextView mTitle;
    EditText contactName, phoneNumber, email, address;
    Button save;
    /**
     * is_update picks updateContact over saveContact and is set only when the "_id" lookup finds a
     * row. isNoTitleCalled makes onCreate request the no-title feature at most once per instance.
     */
    boolean is_update = false, isNoTitleCalled = false;
    TextView nameTextView, phoneTextView, emailTextView, addressTextView, lastModifiedDate;
    ImageView emailIcon;
    /**
     * Row id of the record being edited, still 0 in add mode; updateContact uses it to leave the
     * record itself out of the duplicate check and to build the row URI.
     */
    long contactId = 0;
    private Resources resources;
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    int SELECT_CONTACT_REQUEST_CODE = 3006;
    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static final int CONTACT_PERMISSION_CONSTANT = 100;
    /**
     * Given to the app-settings activity; onActivityResult checks only the picker code, so coming
     * back from settings leaves the fields unchanged.
     */
    private static final int CONTACT_REQUEST_PERMISSION_SETTING = 101;

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme is set before super.onCreate and setContentView so the views inflated below
        // are styled with it.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(icicle);
        if (!isNoTitleCalled) {
            try {
                // requestWindowFeature throws if content has already been added; the exception is
                // ignored so the screen still opens.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.add_contact);

        final Intent intent = getIntent();

        // When the caller passed no URI, Contact.CONTENT_URI becomes the default for every later
        // query and update that reads getIntent().getData().
        if (intent.getData() == null) {
            intent.setData(Contact.CONTENT_URI);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.permission_contacts);
        setSupportActionBar(toolbar);
        try {
            // Tints the overflow icon white. The older path wraps the drawable and calls mutate so
            // the tint does not reach other users of the same drawable. Any exception is ignored
            // so tinting never stops the screen from opening.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.getOverflowIcon().setTint(Color.WHITE);
            } else {
                Drawable drawable = toolbar.getOverflowIcon();
                if (drawable != null) {
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable.mutate(), Color.WHITE);
                    toolbar.setOverflowIcon(drawable);
                }
            }
        } catch (Exception ex) {
        }
        ActionBar actionBar = getSupportActionBar();

        // The action bar title is blanked because mTitle, the custom toolbar TextView, shows the
        // heading.
        actionBar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        (findViewById(R.id.header_line)).setVisibility(View.GONE);

        save = (Button) findViewById(R.id.save);
        resources = getResources();

        contactName = (EditText) findViewById(R.id.contact_name);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        email = (EditText) findViewById(R.id.email);
        address = (EditText) findViewById(R.id.address);
        emailIcon = (ImageView) findViewById(R.id.email_icon);

        nameTextView = (TextView) findViewById(R.id.nameTextView);
        phoneTextView = (TextView) findViewById(R.id.phoneTextView);
        emailTextView = (TextView) findViewById(R.id.emailTextView);
        addressTextView = (TextView) findViewById(R.id.addressTextView);
        lastModifiedDate = (TextView) findViewById(R.id.last_modified);
        lastModifiedDate.setVisibility(View.GONE);

        ContentResolver cr = getContentResolver();

        // Edit mode: the caller passes the row id as a String extra.
        if (getIntent().hasExtra("_id")) {
            String id = getIntent().getStringExtra("_id");

            String[] Contact_PROJECTION = new String[]
                    {
                            "_id",
                            Contact.CONTACT_NAME,
                            Contact.PHONE_NUMBER,
                            Contact.EMAIL,
                            Contact.ADDRESS,
                            "modified_date"
                    };
            // Matches rows whose deleted flag is null or differs from Utils.IS_DELETED, with _id
            // bound as an argument; for example, id "7" returns row 7 only while it is not flagged
            // deleted.
            String Contact_SELECTION =
                    "( " + Contact.IS_DELETED + " IS NULL " +
                            " OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED +
                            " ) " + " AND " + "_id" +
                            " = ?";

            String Contact_SORT_ORDER = Contact.DEFAULT_SORT_ORDER;
            Cursor contactCursor = null;
            contactCursor = cr.query(getIntent().getData(), Contact_PROJECTION, Contact_SELECTION, new String[]{id}, Contact_SORT_ORDER);
            // When no row matches, because it is deleted or unknown, the screen stays in add mode:
            // is_update stays false, the email icon is hidden and save inserts a new row.
            if (contactCursor.getCount() > 0) {
                contactCursor.moveToFirst();
                contactName.setText(contactCursor.getString(contactCursor.getColumnIndex(Contact.CONTACT_NAME)));
                phoneNumber.setText(contactCursor.getString(contactCursor.getColumnIndex(Contact.PHONE_NUMBER)));
                email.setText(contactCursor.getString(contactCursor.getColumnIndex(Contact.EMAIL)));
                address.setText(contactCursor.getString(contactCursor.getColumnIndex(Contact.ADDRESS)));
                lastModifiedDate.setVisibility(View.VISIBLE);
                // The label is made visible before this check, so a null modified_date leaves it
                // shown but empty.
                if (contactCursor.getString(contactCursor.getColumnIndex("modified_date")) != null) {
                    lastModifiedDate.setText(getString(R.string.LetzteAenderungen) + " : " + contactCursor.getString(contactCursor.getColumnIndex("modified_date")));
                }
                contactId = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
                is_update = true;
            }
            try {
                contactCursor.close();
            } catch (Exception ex) {
            }

        }
        // Reads is_update at click time, so the mode chosen during onCreate decides between insert
        // and update.
        save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (is_update) {
                    updateContact();
                } else {
                    saveContact();
                }
            }
        });

        // Sends mail only when the trimmed text is non-empty and matches the pattern; otherwise
        // the click does nothing, with no message.
        emailIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String email_option = email.getText().toString().trim();
                if (email_option.equals("")) {
                } else {
                    Pattern sPattern = Pattern.compile(".+@.+\\.[a-z]+");
                    if (!sPattern.matcher(email_option).matches()) {
                    } else {
                        String[] TO = new String[]{email_option};
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
                        emailIntent.setType("message/rfc822");

                        startActivity(Intent.createChooser(emailIntent, "Sending email..."));
                    }
                }
            }
        });

        // Runs after the cursor lookup, so the icon stays visible only when an existing row was
        // loaded.
        if (!is_update) {
            emailIcon.setVisibility(View.INVISIBLE);
        }

        updateUI();
    }

    /**
     * Colors the screen from the current AppTheme. A color of 0 counts as unset, so the layout's
     * own colors are kept. Dark-theme backgrounds are applied only when the dark-theme preference
     * is on.
     */
    private void updateUI() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        AppTheme theme = Preferences.getAppTheme(getBaseContext());
        // AppEdittexts
        if (theme.getEditTextFontColor() != 0) {
            contactName.setTextColor(theme.getEditTextFontColor());
            phoneNumber.setTextColor(theme.getEditTextFontColor());
            email.setTextColor(theme.getEditTextFontColor());
            address.setTextColor(theme.getEditTextFontColor());
        }

        // App Textviews
        if (theme.getTextColor() != 0) {
            nameTextView.setTextColor(theme.getTextColor());
            phoneTextView.setTextColor(theme.getTextColor());
            emailTextView.setTextColor(theme.getTextColor());
            addressTextView.setTextColor(theme.getTextColor());
            lastModifiedDate.setTextColor(theme.getTextColor());
        }

        // Main Button
        if (theme.isMainButtonImage()) {
            save.setBackgroundResource(theme.getMainButtonImage());
        } else {
            save.setBackgroundColor(theme.getMainButtonColor());
        }
        save.setTextColor(theme.getMainButtonTextColor());

        if (Preferences.getIsDarkTheme(getBaseContext())) {
            mainLayout.setBackgroundColor(theme.getBackgroundColor());
            header.setBackgroundColor(theme.getBackgroundColor());
            toolbar.setBackgroundColor(theme.getHeaderLineColor());
            mTitle.setTextColor(theme.getTextColor());
            ((TableRow) findViewById(R.id.name_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
            ((TableRow) findViewById(R.id.phone_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
            ((TableRow) findViewById(R.id.email_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
            ((TableRow) findViewById(R.id.address_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
        }
    }

    /**
     * Validates the fields, rejects a name that already exists, inserts a new row and closes the
     * screen. Each failed check shows a toast and returns without writing.
     */
    void saveContact() {
        String name = contactName.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (email.getText().toString() != null && email.getText().toString().length() > 0) {
            Pattern sPattern = Pattern.compile(".+@.+\\.[a-z]+");
            if (!sPattern.matcher(email.getText().toString()).matches()) {
                Toast.makeText(getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The name is placed inside a quoted SQL literal, so each single quote is doubled: O'Neil
        // becomes 'O''Neil'. COLLATE NOCASE then treats "bob" and "Bob" as the same name.
        String escapedName = name.replaceAll("'", "''");
        String EXPENSE_SELECTION =
                "( " + Contact.IS_DELETED + " IS NULL " +
                        " OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED +
                        " ) " + " AND " + Contact.CONTACT_NAME +
                        " = '" + escapedName + "' COLLATE NOCASE";

        String Contact_SORT_ORDER = Contact.DEFAULT_SORT_ORDER;
        Cursor contactCursor = null;
        contactCursor = getContentResolver().query(getIntent().getData(),
                new String[]{"_id"}, EXPENSE_SELECTION, null, Contact_SORT_ORDER);

        // The count is read before the cursor is closed; errors from close are ignored.
        int count = contactCursor.getCount();

        try {
            contactCursor.close();
        } catch (Exception ex) {
        }

        if (count > 0) {
            Toast.makeText(getBaseContext(), resources.getString(R.string.LNameExists), Toast.LENGTH_SHORT).show();
            return;
        }

        // CREATED_DATE is written only on insert; updateContact leaves it as stored.
        DateSerializer dateSerializer = new DateSerializer();

        ContentValues values = new ContentValues();
        values.put(Contact.CONTACT_NAME, name);
        values.put(Contact.PHONE_NUMBER, phoneNumber.getText().toString());
        values.put(Contact.EMAIL, email.getText().toString());
        values.put(Contact.ADDRESS, address.getText().toString());

        values.put(Contact.CREATED_DATE, dateSerializer.getSerializedDate());

        // Inserts into Contact.CONTENT_URI directly, even though the duplicate query above used
        // the intent's data URI.
        getContentResolver().insert(Contact.CONTENT_URI, values);
        finish();
    }

    /**
     * Same validation as saveContact, then updates the loaded row in place and closes the screen.
     */
    void updateContact() {
        String name = contactName.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(getBaseContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        if (email.getText().toString() != null && email.getText().toString().length() > 0) {
            Pattern sPattern = Pattern.compile(".+@.+\\.[a-z]+");
            if (!sPattern.matcher(email.getText().toString()).matches()) {
                Toast.makeText(getBaseContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String escapedName = name.replaceAll("'", "''");
        // The added "_id != contactId" keeps the edited row from matching itself. Example:
        // renaming row 5 from "Bob" to "BOB" passes, because the only case-insensitive match is
        // row 5.
        String EXPENSE_SELECTION =
                "( " + Contact.IS_DELETED + " IS NULL " +
                        " OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED +
                        " ) " + " AND " + Contact.CONTACT_NAME +
                        " = '" + escapedName + "' COLLATE NOCASE" + " AND " + "_id" + " != " + contactId;

        String Contact_SORT_ORDER = Contact.DEFAULT_SORT_ORDER;
        Cursor contactCursor = null;
        contactCursor = getContentResolver().query(getIntent().getData(),
                new String[]{"_id"}, EXPENSE_SELECTION, null, Contact_SORT_ORDER);

        int count = contactCursor.getCount();

        try {
            contactCursor.close();
        } catch (Exception ex) {
        }

        if (count > 0) {
            Toast.makeText(getBaseContext(), resources.getString(R.string.LNameExists), Toast.LENGTH_SHORT).show();
            return;
        }

        ContentValues values = new ContentValues();
        values.put(Contact.CONTACT_NAME, name);
        values.put(Contact.PHONE_NUMBER, phoneNumber.getText().toString());
        values.put(Contact.EMAIL, email.getText().toString());
        values.put(Contact.ADDRESS, address.getText().toString());

        // Appends the id as a path segment, for example the data URI followed by "/5", so only
        // that row is updated.
        Uri Row_Uri = ContentUris.withAppendedId(getIntent().getData(), contactId);
        getContentResolver().update(Row_Uri, values, null, null);

        finish();
    }

    /**
     * Reuses the home menu and relabels its settings item as the import-from-contacts action;
     * returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        menu.findItem(R.id.action_settings).setTitle(R.string.import_from_contacts);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the relabelled item starts the import. Returning true marks every selected item as
        // handled, including ones this screen ignores.
        if (item.getItemId() == R.id.action_settings) {
            CheckContactPermissions();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker, leaves the fields
        // untouched.
        if (requestCode == SELECT_CONTACT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME};

                // The picker was limited to phone rows, so the returned URI names one phone data
                // row. Its first row supplies the number, display name and the CONTACT_ID used to
                // look up email and postal rows.
                Cursor cus = getContentResolver().query(contactData, null, null,
                        null, null);
                cus.moveToFirst();

                String num = cus.getString(cus
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                String name = cus
                        .getString(cus
                                .getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME));

                String contactId = cus.getString(cus
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                String EmailAddr = "";
                // Retrieve other information such as Email
                Cursor emailCur = getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                        + " = ?", new String[]{contactId},
                                null);

                // When the contact has several emails, the last one read wins; with none, the
                // field is set to "".
                while (emailCur.moveToNext()) {
                    String email = emailCur
                            .getString(emailCur
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    EmailAddr = email;
                }
                emailCur.close();


                Uri postal_uri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;

                Cursor postal_cursor = getContentResolver().query(postal_uri, null,

                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[]{contactId}, null);
                String poAddr = "";
                // Joins street (DATA4), city (DATA7) and country (DATA10) with spaces. Street
                // "Main St 1" and city "Springfield" with no country give "Main St 1 Springfield";
                // with a null street the result starts with a space. A later row with a street
                // replaces the text, and a later row without one appends to it.
                while (postal_cursor.moveToNext()) {
                    if (postal_cursor.getString(postal_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4)) != null) {
                        poAddr = postal_cursor.getString(postal_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA4));
                    }
                    if (postal_cursor.getString(postal_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA7)) != null) {
                        poAddr = poAddr + " " + postal_cursor.getString(postal_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA7));
                    }
                    if (postal_cursor.getString(postal_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA10)) != null) {
                        poAddr = poAddr + " " + postal_cursor.getString(postal_cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA10));
                    }
                }

                postal_cursor.close();
                cus.close();

                // Only the fields change; is_update is untouched, so importing while editing
                // overwrites the current row when saved instead of adding a new one.
                contactName.setText(name);
                phoneNumber.setText(num);
                email.setText(EmailAddr);
                address.setText(poAddr);
            }
        }
    }

    /**
     * Below Android M the permission is granted at install, so the picker opens at once. On M and
     * above, a granted permission opens the picker. Otherwise, a true rationale check shows the
     * dialog that asks again. When the rationale check is false, the stored flag separates a first
     * request, sent straight to the system, from later attempts, which get the dialog pointing to
     * app settings. The flag is saved as true on every not-granted path.
     */
    void CheckContactPermissions() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AddContact.this, Manifest.permission.READ_CONTACTS)) {
                        showContactPermissionsDialog(true);
                    } else {
                        if (Preferences.getContactPermission(this)) {
                            showContactPermissionsDialog(false);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACT_PERMISSION_CONSTANT);
                        }
                    }
                    Preferences.saveContactPermission(this, true);
                } else {
                    proceedAfterContactPermission();
                }
            } else {
                proceedAfterContactPermission();
            }
        } catch (Exception ex) {
            // Any exception is shown as a toast with its message instead of closing the screen.
            Toast.makeText(getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * showPrompt true makes Allow ask for the permission again; false makes it open this app's
     * settings page. Both buttons dismiss the dialog first. Colors follow the same rules as
     * updateUI: a text color of 0 is skipped and backgrounds change only in dark theme.
     */
    void showContactPermissionsDialog(final boolean showPrompt) {
        final Dialog customDialog = new Dialog(this,
                R.style.FullHeightDialog);
        customDialog.setContentView(R.layout.dialog);
        customDialog.setCancelable(true);

        Resources res = getResources();
        TextView title = (TextView) customDialog.findViewById(R.id.title);
        TextView tvmessagedialogtext = (TextView) customDialog.findViewById(R.id.tvmessagedialogtext);
        Button bmessageDialogYes = (Button) customDialog.findViewById(R.id.bmessageDialogYes);
        Button bmessageDialogNo = (Button) customDialog.findViewById(R.id.bmessageDialogNo);

        AppTheme theme = Preferences.getAppTheme(getBaseContext());

        LinearLayout mainLayout = (LinearLayout) customDialog.findViewById(R.id.mainLayout);
        LinearLayout titleLayout = (LinearLayout) customDialog.findViewById(R.id.titleLayout);

        if (Preferences.getIsDarkTheme(this)) {
            mainLayout.setBackgroundColor(theme.getBackgroundColor());
            titleLayout.setBackgroundColor(theme.getHeaderLineColor());
        }

        title.setTextColor(theme.getTitleColor());

        // App Textviews
        if (theme.getTextColor() != 0) {
            tvmessagedialogtext.setTextColor(theme.getTextColor());
        }

        // Main Button
        if (theme.isMainButtonImage()) {
            bmessageDialogYes.setBackgroundResource(theme.getMainButtonImage());
        } else {
            bmessageDialogYes.setBackgroundColor(theme.getMainButtonColor());
        }
        bmessageDialogYes.setTextColor(theme.getMainButtonTextColor());

        if (theme.isOtherButtonImage()) {
            bmessageDialogNo.setBackgroundResource(theme.getOtherButtonImage());
        } else {
            bmessageDialogNo.setBackgroundColor(theme.getOtherButtonColor());
        }
        bmessageDialogNo.setTextColor(theme.getOtherButtonTexttColor());

        title.setText(R.string.permission_contacts);
        tvmessagedialogtext.setText(res.getString(R.string.contact_permission_content));
        bmessageDialogYes.setText(res.getString(R.string.allow));
        bmessageDialogNo.setText(res.getString(R.string.cancel));

        bmessageDialogYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                if (showPrompt) {
                    ActivityCompat.requestPermissions(AddContact.this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACT_PERMISSION_CONSTANT);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    // The toast repeats the permission explanation while the settings page opens,
                    // since the permission has to be turned on there.
                    startActivityForResult(intent, CONTACT_REQUEST_PERMISSION_SETTING);
                    Toast.makeText(getBaseContext(), R.string.contact_permission_content, Toast.LENGTH_LONG).show();
                }
            }
        });
        bmessageDialogNo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CONTACT_PERMISSION_CONSTANT) {
            // An empty grantResults array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedAfterContactPermission();
            } else {
                // While the system still allows asking, the dialog offers another request;
                // otherwise the user only sees a toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(AddContact.this, Manifest.permission.READ_CONTACTS)) {
                    showContactPermissionsDialog(true);
                } else {
                    Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Intent.setType clears the data URI given to the constructor, so the phone-row MIME type
     * alone decides which picker opens. The result comes back with SELECT_CONTACT_REQUEST_CODE.
     */
    void proceedAfterContactPermission() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, SELECT_CONTACT_REQUEST_CODE);
    }
}
