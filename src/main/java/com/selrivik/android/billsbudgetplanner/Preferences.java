/*
 * Runs the app's settings screen and is also the shared store for app settings. Dozens of static
 * helpers read and write values in the default SharedPreferences, keyed by string resources, and
 * other screens call them directly. The activity builds its list from the preferences XML and
 * tints every title and summary with the current theme's colors through HTML font tags. Clicks go
 * to other activities, to dialogs, or to a pending storage operation. Backup, restore, import,
 * export and Drive sync first set the operation field, then pass a storage-permission check that
 * differs below and from API 30, and finish in proceedAfterPermission. Results from child screens,
 * file pickers and permission prompts return through onActivityResult and
 * onRequestPermissionsResult, which update stored values and summaries.
 */
package com.selrivik.android.billsbudgetplanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrivik.android.billsbudgetplanner.billing.InAppPurchase;
import com.selrivik.android.billsbudgetplanner.db.DBExportImport;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.gdrive.sync.GDriveSync;
import com.selrivik.android.billsbudgetplanner.reminder.AlarmScheduler;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;
import com.selrivik.android.billsbudgetplanner.themes.DarkTheme;
import com.selrivik.android.billsbudgetplanner.themes.OrangeGradient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own change listener. onCreate registers it on the list preferences and on
 * the dark theme checkbox, so onPreferenceChange receives every change from those, and returning
 * true there lets each new value be saved.
 */
public class Preferences extends PreferenceActivity implements
        OnPreferenceChangeListener {

    /**
     * Chosen in onCreate from the stored dark theme flag. updateUI and onPreferenceChange take
     * their colors from it, so it must be assigned before either runs.
     */
    AppTheme appTheme;
    /**
     * Set only when the ringtone picker, request code 5, returns a URI. The same URI is also
     * written as a string under the remind sound key.
     */
    Uri tone;
    Toolbar toolbar;
    TextView mTitle;
    /**
     * Assigned to this activity in onCreate and used by every listener and helper below. It is
     * null before onCreate has run.
     */
    private Context context;
    /**
     * These preferences are kept as fields because their summaries change after onCreate returns:
     * in the time listener, in activity results, in the tab dialog and in onResume.
     */
    Preference hometabs, gdriveSync, currencyListPref, defaultAccounts,
            langListPref, reminderTime, defaultCategory, currency;
    /**
     * The store listing address is built from the package name in onCreate. The rating preference
     * opens it, and tellAFriend places it in the shared text.
     */
    private String APP_PLAY_URL;
    private Resources resources;
    /**
     * Holds the dark theme state as it was when onCreate ran. onPreferenceChange compares the
     * checkbox's new value against it to decide whether the screen must restart.
     */
    boolean isDarkThemeEnabled;
    /**
     * Hex color strings of the form #rrggbb, derived from the theme in onCreate. They are placed
     * into the font tags that color every title and summary.
     */
    String textColor, subtitleColor;
    /**
     * When the stored currency equals this code, ignoring case, summaries and formatted amounts
     * use the text from getCustomCurrency instead of the stored symbol.
     */
    static String CUSTOM_CURRENCY_CODE = "CUSTOM";

    /**
     * Trial length in days. getTrailDaysRemaining subtracts the whole days elapsed since the
     * stored start date from this value.
     */
    static int TRAIL_DAYS = 30;

    /**
     * Request codes for the document create picker and the document open picker. These are started
     * on API 30 and above, and onActivityResult matches them to run the copy.
     */
    private static final int REQUEST_PERMISSION_FILE_BACKUP_CREATE = 1248;
    private static final int REQUEST_PERMISSION_FILE_RESTORE_READ = 1244;
    /**
     * The pending storage operation is stored in operation before the permission check. This lets
     * proceedAfterPermission resume it after an asynchronous permission prompt or a trip to the
     * settings screen. The value 0 means nothing is chosen, and no case in proceedAfterPermission
     * matches it.
     */
    final int OPERATION_BACKUP_SD = 1, OPERATION_RESTORE_SD = 2, OPERATION_SYNC = 3, OPERATION_IMPORT = 4, OPERATION_EXPORT = 5;
    int operation = 0;

    /**
     * This code and NOTIFICATION_PERMISSION_CONSTANT are both 100. Because they share one value,
     * onRequestPermissionsResult tells storage and notification results apart by the permission
     * name and not by the request code.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;
    private static final int NOTIFICATION_PERMISSION_CONSTANT = 100;
    /**
     * Request codes for the app details settings screen. onActivityResult only acts on
     * REQUEST_PERMISSION_SETTING, where it rechecks the storage permission on return.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private static final int REQUEST_PERMISSION_SETTING_1 = 1011;
    private boolean sentToSettings = false;
    /**
     * Set on the first CheckNotificationPermissions call. This limits the notification prompt to
     * at most one per activity instance, even if the reminder type changes several times.
     */
    boolean isNotificationPermissionCheck = false;

    /**
     * Saves the hours and minutes before updating the summary and launching AlarmScheduler.
     * Anything that reads getAlarmHours or getAlarmMinutes after this point therefore sees the
     * newly picked time.
     */
    private TimePickerDialog.OnTimeSetListener reminderTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            saveAlarmHours(context, hourOfDay);
            saveAlarmMinutes(context, minute);

            reminderTime.setSummary(Utils.buildTimeString(hourOfDay, minute));

            Intent ss = new Intent(context, AlarmScheduler.class);
            startActivity(ss);
        }
    };

    /**
     * Request code for READ_CONTACTS. Its value 1 differs from the shared 100, so
     * onRequestPermissionsResult handles it in its own case.
     */
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    /**
     * requestWindowFeature must run before setContentView. updateCurrencySummary may call onCreate
     * again on the same instance after the content is already set, and this flag makes that second
     * pass skip the request.
     */
    boolean isNoTitleCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!isNoTitleCalled) {
            try {
                // Any exception is swallowed, so a failure to drop the title bar does not stop the
                // screen from being built.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {

            }
            isNoTitleCalled = true;
        }
        // The theme is set before super.onCreate and before any view is inflated so that it
        // applies to them. The stored flag is read directly because appTheme is not assigned yet.
        if (getIsDarkTheme(getBaseContext())) {
            setTheme(R.style.PreferencesThemeDark);
        } else {
            setTheme(R.style.PreferencesTheme);
        }
        super.onCreate(savedInstanceState);
        // Runs before the layout and the preference XML are loaded, since both pull their text
        // from resources.
        Utils.setLanguage(getBaseContext());
          setContentView(R.layout.preferences_layout);
        context = this;

        // Must come before every findPreference call below. Each lookup result is used without a
        // null check, so every key looked up here has to exist in the preferences XML.
        addPreferencesFromResource(R.xml.preferences);

        appTheme = getAppTheme(getBaseContext());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.settings);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Hides the header line view that belongs to the shared layout.
        findViewById(R.id.header_line).setVisibility(View.GONE);
        resources = getResources();

        String packageName = getPackageName();
        APP_PLAY_URL = "https://play.google.com/store/apps/details?id=" + packageName;

        int textColorInt = appTheme.getTextColor();
        // Example: a theme text color of 0xFF336699 becomes "#336699". Only red, green and blue
        // are formatted, so alpha is dropped, and %02x keeps each channel to two lowercase hex
        // digits.
        textColor = String.format("#%02x%02x%02x", Color.red(textColorInt), Color.green(textColorInt), Color.blue(textColorInt));
        int subtitleColorInt = appTheme.getSubTextColor();
        subtitleColor = String.format("#%02x%02x%02x", Color.red(subtitleColorInt), Color.green(subtitleColorInt), Color.blue(subtitleColorInt));

        // For Language
        langListPref = (Preference) findPreference(resources
                .getString(R.string.preference_lang));
        // The summary starts as the stored language name, which defaults to "en".
        // updateCurrencySummary later compares this summary text with the stored name to detect
        // that the language changed.
        langListPref.setSummary(getLanguageName(context));
        langListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent lang = new Intent(context, LanguageList.class);
                lang.putExtra("pref_call", true);
                // The language, currency and account screens all start with request code 1892.
                // Their returns therefore share one branch in onActivityResult, which ends in
                // updateCurrencySummary.
                startActivityForResult(lang, 1892);

                return true;
            }
        });

        // The title and summary are wrapped after the summary text is final, because the wrapping
        // reads the current getSummary(). The same order is kept for every preference below.
        langListPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + langListPref.getTitle() + "</font>"));
        langListPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + langListPref.getSummary() + "</font>"));

        // For Currency
        currencyListPref = (Preference) findPreference(resources
                .getString(R.string.preference_currency));
        // For a custom currency the summary joins the stored code and the custom text. For
        // example, a stored "CUSTOM" with custom text "XYZ" shows "CUSTOM - XYZ".
        if (getCurrencySymbol(context).equalsIgnoreCase(CUSTOM_CURRENCY_CODE)) {
            currencyListPref.setSummary(getCurrencySymbol(context) + " - " + getCustomCurrency(context));
        } else {
            currencyListPref.setSummary(getCurrencySymbol(context));
        }
        currencyListPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent lang = new Intent(context, CurrencyList.class);
                lang.putExtra("pref_call", true);
                startActivityForResult(lang, 1892);

                return true;
            }
        });

        currencyListPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + currencyListPref.getTitle() + "</font>"));
        currencyListPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + currencyListPref.getSummary() + "</font>"));

        // Currency Format
        ListPreference currencyFormatPref = (ListPreference) findPreference(resources
                .getString(R.string.preference_currency_format));
        // getEntry returns the label for the stored value, so the summary shows the choice's name,
        // such as its display text, rather than its numeric value.
        currencyFormatPref.setSummary(currencyFormatPref.getEntry());
        // Registering this activity makes onPreferenceChange replace the summary with the new
        // label each time the user picks an entry. The date format, separator, snooze and home
        // style lists below follow the same pattern.
        currencyFormatPref.setOnPreferenceChangeListener(this);

        currencyFormatPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + currencyFormatPref.getTitle() + "</font>"));
        currencyFormatPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + currencyFormatPref.getSummary() + "</font>"));

        ListPreference currencySepartorPref = (ListPreference) findPreference(resources
                .getString(R.string.preference_currency_separator));
        currencySepartorPref.setSummary(currencySepartorPref.getEntry());
        currencySepartorPref.setOnPreferenceChangeListener(this);

        currencySepartorPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + currencySepartorPref.getTitle() + "</font>"));
        currencySepartorPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + currencySepartorPref.getSummary() + "</font>"));

        // Date Format
        ListPreference dateFormatPref = (ListPreference) findPreference(resources
                .getString(R.string.preference_date_format));
        dateFormatPref.setSummary(dateFormatPref.getEntry());
        dateFormatPref.setOnPreferenceChangeListener(this);

        dateFormatPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + dateFormatPref.getTitle() + "</font>"));
        dateFormatPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + dateFormatPref.getSummary() + "</font>"));

        // reminder setting
        ListPreference snoozePref = (ListPreference) findPreference(resources
                .getString(R.string.preference_snooze));
        snoozePref.setSummary(snoozePref.getEntry());
        snoozePref.setOnPreferenceChangeListener(this);

        snoozePref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + snoozePref.getTitle() + "</font>"));
        snoozePref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + snoozePref.getSummary() + "</font>"));

        CheckBoxPreference remindPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.preference_remind));

        remindPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + remindPref.getTitle() + "</font>"));
        remindPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + remindPref.getSummary() + "</font>"));

        // Shows the stored reminder time. When nothing is saved, the getters default to hour 10
        // and minute 0.
        reminderTime = findPreference(resources
                .getString(R.string.preference_remind_time));
        reminderTime.setSummary(Utils.buildTimeString(
                getAlarmHours(context), getAlarmMinutes(context)));
        reminderTime
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // The picker opens at the stored time. The false argument selects the
                        // 12-hour view, and the choice is returned through reminderTimeListener.
                        TimePickerDialog tpd = new TimePickerDialog(context,
                                reminderTimeListener, getAlarmHours(context),
                                getAlarmMinutes(context), false);
                        tpd.show();

                        return true;
                    }
                });

        reminderTime.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + reminderTime.getTitle() + "</font>"));
        reminderTime.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + reminderTime.getSummary() + "</font>"));

        // Default Account
        defaultAccounts = findPreference(resources
                .getString(R.string.preference_default_account));

        // A stored name that is empty or only whitespace shows the no_account text instead.
        if (getDefaultAccountName(context).trim().length() == 0) {
            defaultAccounts.setSummary(getString(R.string.no_account));
        } else {
            defaultAccounts.setSummary(getDefaultAccountName(context));
        }

        defaultAccounts
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        showAccountsList();
                        return true;
                    }
                });

        defaultAccounts.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + defaultAccounts.getTitle() + "</font>"));
        defaultAccounts.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + defaultAccounts.getSummary() + "</font>"));

        // Default Category
        defaultCategory = findPreference(resources
                .getString(R.string.preference_default_category));
        // As with accounts, a blank stored category name falls back to the entry_list_no_category
        // text.
        if (getDefaultCategoryName(context).trim().length() == 0) {
            defaultCategory.setSummary(R.string.entry_list_no_category);
        } else {
            defaultCategory.setSummary(getDefaultCategoryName(context));
        }

        defaultCategory
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showCategoriesList();
                        return true;
                    }
                });

        defaultCategory.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + defaultCategory.getTitle() + "</font>"));
        defaultCategory.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + defaultCategory.getSummary() + "</font>"));

        CheckBoxPreference transTimePref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.preference_trans_time));

        transTimePref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + transTimePref.getTitle() + "</font>"));
        transTimePref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + transTimePref.getSummary() + "</font>"));

        CheckBoxPreference accountTransPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.preference_account_transfer));

        accountTransPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + accountTransPref.getTitle() + "</font>"));
        accountTransPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + accountTransPref.getSummary() + "</font>"));

        CheckBoxPreference amountContactListPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.preference_amount_contact_list));

        amountContactListPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + amountContactListPref.getTitle() + "</font>"));
        amountContactListPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + amountContactListPref.getSummary() + "</font>"));

        CheckBoxPreference amountCategoryListPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.preference_amount_category_list));

        amountCategoryListPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + amountCategoryListPref.getTitle() + "</font>"));
        amountCategoryListPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + amountCategoryListPref.getSummary() + "</font>"));

        CheckBoxPreference isShowDeletePrompt = (CheckBoxPreference) findPreference(resources
                .getString(R.string.preference_show_delete_prompt));

        isShowDeletePrompt.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + isShowDeletePrompt.getTitle() + "</font>"));
        isShowDeletePrompt.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + isShowDeletePrompt.getSummary() + "</font>"));

        // Home Screen Style
        ListPreference homeStylePref = (ListPreference) findPreference(resources
                .getString(R.string.preference_home_screen_style));
        homeStylePref.setSummary(homeStylePref.getEntry());
        homeStylePref.setOnPreferenceChangeListener(this);

        homeStylePref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + homeStylePref.getTitle() + "</font>"));
        homeStylePref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + homeStylePref.getSummary() + "</font>"));

        hometabs = findPreference(resources
                .getString(R.string.preference_home_tabs));

        // The summary lists the resource names of the stored tab ids, joined by commas; see
        // getHomeScreenTabNames.
        hometabs.setSummary(getHomeScreenTabNames(context));

        hometabs.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showHomeScreenTabOptions();
                return true;
            }
        });

        hometabs.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + hometabs.getTitle() + "</font>"));
        hometabs.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + hometabs.getSummary() + "</font>"));

        Preference securityPref = findPreference(resources.getString(R.string.preference_security));

        securityPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Security, bulk delete, restore, Drive sync, import and export all check
                // getIsUpgraded and otherwise show Utils.showUpgradeDialog. The backup preference
                // below has no such check.
                if (getIsUpgraded(context)) {
                    startActivity(new Intent(context, Security.class));
                } else {
                    Utils.showUpgradeDialog(context);
                }
                return true;
            }
        });

        securityPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + securityPref.getTitle() + "</font>"));
        securityPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + securityPref.getSummary() + "</font>"));

        Preference upgradePref = findPreference(resources.getString(R.string.preference_upgrade));

        upgradePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                startActivity(new Intent(context, InAppPurchase.class));

                return true;
            }
        });

        upgradePref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + upgradePref.getTitle() + "</font>"));
        upgradePref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + upgradePref.getSummary() + "</font>"));

        gdriveSync = findPreference(resources
                .getString(R.string.preference_gdrive_sync));

        gdriveSync.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + gdriveSync.getTitle() + "</font>"));
        gdriveSync.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + gdriveSync.getSummary() + "</font>"));

        // The last sync time replaces the XML summary only for upgraded users who have a stored
        // date greater than 0, which is the default for never synced.
        if (getIsUpgraded(context)) {
            long startDate = getLastSyncDate(context);

            if (startDate > 0) {
                gdriveSync.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>  " + getString(R.string.last_sync, getFormattedDateTime(context, startDate)) + " </font>"));
            }
        }

        gdriveSync.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {

                    // The operation is set before CheckPermissions so the right action resumes
                    // once permission is settled. It keeps this value afterwards, and onResume
                    // relies on that to refresh the sync summary.
                    operation = OPERATION_SYNC;
                    CheckPermissions();
                } else {
                    Utils.showUpgradeDialog(context);
                }

                return true;
            }
        });

        Preference sdRestorePref = findPreference(resources.getString(R.string.preference_sd_restore));
        // If registering the listener throws, a toast is shown and the rest of onCreate carries
        // on.
        try {
            sdRestorePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (getIsUpgraded(context)) {
                        operation = OPERATION_RESTORE_SD;
                        CheckPermissions();

                    } else {
                        Utils.showUpgradeDialog(context);
                    }

                    return true;
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, "Contact Developer", Toast.LENGTH_SHORT).show();
        } catch (Error e) {

            Toast.makeText(context, "Contact Developer", Toast.LENGTH_SHORT).show();
        }

        sdRestorePref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + sdRestorePref.getTitle() + "</font>"));
        sdRestorePref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + sdRestorePref.getSummary() + "</font>"));

        Preference sdBackupPref = findPreference(resources.getString(R.string.preference_sd_backup));
        try {
            sdBackupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Backup is started whether or not the app is upgraded.
                    operation = OPERATION_BACKUP_SD;
                    CheckPermissions();

                    return true;
                }
            });
        } catch (Exception e) {
            Toast.makeText(context, "Contact Developer", Toast.LENGTH_SHORT).show();
        } catch (Error e) {
            Toast.makeText(context, "Contact Developer", Toast.LENGTH_SHORT).show();
        }

        sdBackupPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + sdBackupPref.getTitle() + "</font>"));
        sdBackupPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + sdBackupPref.getSummary() + "</font>"));

        // Captured before the checkbox listener is attached, so it reflects the theme the screen
        // was actually drawn with.
        isDarkThemeEnabled = getIsDarkTheme(context);
        CheckBoxPreference isDarkThemeEnabledPref = (CheckBoxPreference) findPreference(resources
                .getString(R.string.preference_is_dark_theme));
        // A change here goes through onPreferenceChange, which restarts the activity when the
        // theme really switches.
        isDarkThemeEnabledPref.setOnPreferenceChangeListener(this);
        isDarkThemeEnabledPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + isDarkThemeEnabledPref.getTitle() + "</font>"));
        isDarkThemeEnabledPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + isDarkThemeEnabledPref.getSummary() + "</font>"));

        Preference bulkDeletePref = findPreference(resources
                .getString(R.string.preference_bulk_delete));
        bulkDeletePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {
                    Intent bulkDeleteIntent = new Intent(context, BulkDelete.class);
                    startActivity(bulkDeleteIntent);
                } else {
                    Utils.showUpgradeDialog(context);
                }
                return true;
            }
        });

        bulkDeletePref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + bulkDeletePref.getTitle() + "</font>"));
        bulkDeletePref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + bulkDeletePref.getSummary() + "</font>"));

        Preference exportPref = findPreference(resources
                .getString(R.string.preference_export));
        exportPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {
                    operation = OPERATION_EXPORT;
                    CheckPermissions();
                } else {
                    Utils.showUpgradeDialog(context);
                }
                return true;
            }
        });

        exportPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + exportPref.getTitle() + "</font>"));
        exportPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + exportPref.getSummary() + "</font>"));

        Preference importPref = findPreference(resources
                .getString(R.string.preference_import));
        importPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getIsUpgraded(context)) {
                    operation = OPERATION_IMPORT;
                    CheckPermissions();
                } else {
                    Utils.showUpgradeDialog(context);
                }
                return true;
            }
        });

        importPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + importPref.getTitle() + "</font>"));
        importPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + importPref.getSummary() + "</font>"));

        Preference tellafriendPref = findPreference(resources.getString(R.string.preference_rating));
        tellafriendPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the store listing with a generic VIEW intent, so whichever app handles
                // that URL receives it.
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse(APP_PLAY_URL));
                startActivity(viewIntent);
                return true;
            }
        });

        tellafriendPref.setTitle(Html.fromHtml("<font color='" + textColor + "'>" + tellafriendPref.getTitle() + "</font>"));
        tellafriendPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + tellafriendPref.getSummary() + "</font>"));

        // Runs last because it needs toolbar, mTitle and appTheme, which are all assigned above.
        updateUI();

    }

    /**
     * First applies a background image when the theme has one, otherwise a nonzero background
     * color. It then styles the list dividers. The dark theme branch runs last and replaces any
     * background, including an image set above, and also recolors the header, toolbar and title.
     */
    private void updateUI() {
        LinearLayout mainLay = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout mainLay1 = (RelativeLayout) findViewById(R.id.header);
        if (appTheme.isBackGroundImage()) {
            // Loading a large drawable can raise OutOfMemoryError, which is an Error rather than
            // an Exception. Both are caught, so the screen stays up with a toast.
            try {
                mainLay.setBackgroundResource(appTheme.getBackgroundImage());
            } catch (Exception e) {
                Toast.makeText(getBaseContext(),
                        R.string.memory_problem_background, Toast.LENGTH_SHORT)
                        .show();
            } catch (Error e) {
                Toast.makeText(getBaseContext(),
                        R.string.memory_problem_background, Toast.LENGTH_SHORT)
                        .show();

                e.printStackTrace();
            }

        } else if (appTheme.getBackgroundColor() != 0) {
            mainLay.setBackgroundColor(appTheme.getBackgroundColor());
        }
        getListView().setDivider(new ColorDrawable(appTheme.getListDividerColor()));
        // The divider is one pixel converted through Utils.getDipsFromPixel for the current
        // display.
        getListView().setDividerHeight(Utils.getDipsFromPixel(1, getBaseContext()));
        if (getIsDarkTheme(context)) {
            mainLay.setBackgroundColor(appTheme.getBackgroundColor());
            mainLay1.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
        }
    }

    /**
     * Builds a plain text message that holds the app name and the store address, then shows a
     * system chooser so the user can pick an app to send it.
     */
    public void tellAFriend() {
        String message ="Hey,\n  I've been using " + resources.getString(R.string.app_name)
                + " on my Android and I think you might like it. Check it out from your android phone : \n"
                + APP_PLAY_URL;

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                resources.getString(R.string.app_name) + " App");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        shareIntent.setType("text/plain");
        startActivity(Intent.createChooser(shareIntent, "Tell A Friend..."));
    }

    /**
     * Like every save and set helper here, this writes with commit(). commit() stores the value
     * synchronously before returning, and its boolean result is not checked.
     */
    public static void savePassword(Context mContext, String password) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                mContext.getResources().getString(R.string.preference_password),
                password);
        editor.commit();
    }

    /**
     * Returns null when nothing has been saved, so callers can tell a missing password from any
     * stored string.
     */
    public static String getPassword(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences
                .getString(mContext.getResources().getString(
                        R.string.preference_password), null);
    }

    public static void savePasswordHint(Context mContext, String passwordHint) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                mContext.getResources().getString(
                        R.string.preference_password_hint), passwordHint);
        editor.commit();
    }

    /**
     * Returns null when no hint has been saved.
     */
    public static String getPasswordHint(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getResources().getString(
                R.string.preference_password_hint), null);
    }

    /**
     * The hour is stored as an int under its own key, apart from the minutes. The time picker
     * listener writes both one after the other.
     */
    public static void saveAlarmHours(Context mContext, int alarmHours) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(mContext.getResources().getString(
                R.string.preference_alarm_hours), alarmHours);
        editor.commit();
    }

    public static void saveAlarmMinutes(Context mContext, int alarmMinutes) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(mContext.getResources().getString(
                R.string.preference_alarm_minutes), alarmMinutes);
        editor.commit();
    }

    /**
     * Defaults to 10 when unset. Together with the minute default of 0, a fresh install shows and
     * opens the picker at 10:00.
     */
    public static int getAlarmHours(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getInt(mContext.getResources().getString(
                R.string.preference_alarm_hours), 10);
    }

    public static int getAlarmMinutes(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getInt(mContext.getResources().getString(
                R.string.preference_alarm_minutes), 0);
    }

    /**
     * Normalizes an amount string to at most three decimals with a dot. The locale's decimal
     * separator is first turned into a dot so Double.parseDouble can read it. The value is then
     * formatted with the locale's symbols and turned back to a dot. For example, with a comma
     * locale "12,5" gives "12.5", and "3.14159" in a dot locale gives "3.142". If parsing fails,
     * the input is returned after only the first replacement.
     */
    public static String getRoundOffAmount(String amount) {
        String roundOffAmount = amount;
        try {
            char decimalSeparator = new DecimalFormatSymbols()
                    .getDecimalSeparator();
            String changedSeparator = "" + decimalSeparator;
            roundOffAmount = roundOffAmount.replace(changedSeparator, ".");
            double grossAmt = Double.parseDouble(roundOffAmount);

            DecimalFormat decimalFormat = new DecimalFormat("##0.###");

            roundOffAmount = "" + decimalFormat.format(grossAmt);
            roundOffAmount = roundOffAmount.replace(changedSeparator, ".");
            return roundOffAmount;
        } catch (Exception e) {
            e.printStackTrace();
            return roundOffAmount;
        }

    }

    /**
     * Formats an amount with optional digit grouping, chosen by getCurrencySeparatorValue. Input
     * in the locale's decimal form is first made parseable by turning its separator into a dot. On
     * any exception the string is returned in whatever form it had reached, and this method never
     * throws to its caller.
     */
    public static String getRoundOffAmountWithSepartor(Context context,
                                                       String amount) {
        String roundOffAmount = amount;

        try {
            DecimalFormatSymbols symbol = new DecimalFormatSymbols();
            char decimalSeparator = symbol.getDecimalSeparator();
            String changedSeparator = "" + decimalSeparator;
            char groupingSeparator = symbol.getGroupingSeparator();

            roundOffAmount = roundOffAmount.replace(changedSeparator, ".");
            double grossAmt = Double.parseDouble(roundOffAmount);

            DecimalFormat decimalFormat = null;
            int currencySeparator = getCurrencySeparatorValue(context);
            // Value 2 and value 3 select the two grouped patterns, and every other value,
            // including the default 1, selects the ungrouped one. Example for 2 in a dot locale:
            // 1234567.5 becomes "1,234,567.5".
            if (currencySeparator == 2) {
                decimalFormat = new DecimalFormat("###,###,###,###,##0.###");
            } else if (currencySeparator == 3) {
                decimalFormat = new DecimalFormat("#,##,##,##0.###");
            } else {
                decimalFormat = new DecimalFormat("##0.###");
            }
            roundOffAmount = "" + decimalFormat.format(grossAmt);

            // In a comma decimal locale the grouping character is usually a dot, and it is
            // replaced with spaces. For example, "1.234.567,5" becomes "1 234 567,5", and the
            // decimal comma is kept.
            if (changedSeparator.equals(",")) {
                if (roundOffAmount.contains(".")) {
                    roundOffAmount = roundOffAmount.replaceAll("\\.", " ");
                }

            }
            return roundOffAmount;
        } catch (Exception e) {
            e.printStackTrace();
            return roundOffAmount;
        }

    }

    /**
     * Defaults to "$" when no currency has been saved. saveCurrencySymbol writes the same key.
     */
    public static String getCurrencySymbol(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getResources().getString(
                R.string.preference_currency), "$");
    }

    /**
     * The list preference stores its choice as a string, which is parsed here. Text that is not an
     * integer makes Integer.valueOf throw NumberFormatException. An unset value gives format 2.
     */
    public static int getCurrencyFormat(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String format = preferences
                .getString(
                        mContext.getResources().getString(
                                R.string.preference_currency_format), null);

        if (format != null) {
            return Integer.valueOf(format);
        }
        return 2;// default
    }

    /**
     * Swaps in the custom currency text when the stored symbol is the custom code. It then formats
     * the amount with grouping and places the symbol according to the stored format number.
     */
    public static String getFormattedCurrency(Context context, String amount) {
        String currencySymbol = getCurrencySymbol(context);
        if (currencySymbol.equalsIgnoreCase(CUSTOM_CURRENCY_CODE)) {
            currencySymbol = getCustomCurrency(context);
        }
        int format = getCurrencyFormat(context);
        char decimalSeparator = new DecimalFormatSymbols()
                .getDecimalSeparator();

        // getRoundOffAmountWithSepartor catches its own exceptions. When parsing fails, the amount
        // passes through in its partly converted form rather than stopping here.
        try {
            amount = getRoundOffAmountWithSepartor(context, amount);
        } catch (Exception e) {

        }

        // With symbol "$" and amount "12.5": format 1 gives "$12.5", 2 gives "$ 12.5", 3 gives
        // "12.5$", and 4 gives "12.5 $". Any unknown number falls back to the form used by 2.
        if (format == 1) {
            return currencySymbol + amount;
        } else if (format == 2) {
            return currencySymbol + " " + amount;
        } else if (format == 3) {
            return amount + currencySymbol;
        } else if (format == 4) {
            return amount + " " + currencySymbol;
        } else if (format == 5) {
            // Format 5 moves the minus sign ahead of the symbol. For example, "-12.5" becomes "-
            // $12.5", while a positive amount shows as "$12.5". Every "-" in the string is
            // removed.
            if (amount.contains("-")) {
                amount = amount.replace("-", "");
                return "- " + currencySymbol + amount;
            } else
                return currencySymbol + amount;
        } else {

            return currencySymbol + " " + amount;
        }

    }

    /**
     * Always returns the system default notification sound URI. The context argument is not read.
     */
    public static Uri getReminderSound(Context context) {

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Reminders are on by default when the checkbox has never been saved.
     */
    public static boolean getIsReminderOn(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_remind), true);
    }

    /**
     * Returns 2 no matter what context is passed in.
     */
    public static int getReminderType(Context context) {
        return 2;
    }

    /**
     * Parses the stored date format choice, defaulting to 7, which is the day, short month and
     * year form in getFormattedDate.
     */
    public static int getDateFormat(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        String format = preferences
                .getString(
                        mContext.getResources().getString(
                                R.string.preference_date_format), null);

        if (format != null) {

            return Integer.valueOf(format);
        }
        return 7;// default
    }

    /**
     * Expects monthOfYear to be 1-based. Formats 7 and 8 subtract 1 before asking
     * Utils.getMonthShortName for the month's name. Numbers are not zero-padded, so day 5 of month
     * 3 under format 4 gives "5/3/" followed by the year.
     */
    public static String getFormattedDate(Context mContext, int year,
                                          int monthOfYear, int dayOfMonth) {
        int dateFormat = getDateFormat(mContext);
        // This value is kept for any format number outside 1 to 8.
        String date = (dayOfMonth + " - " + monthOfYear + " - " + year);
        if (dateFormat == 1) {
            date = (dayOfMonth + " - " + monthOfYear + " - " + year);
        } else if (dateFormat == 2) {
            date = (monthOfYear + " - " + dayOfMonth + " - " + year);
        } else if (dateFormat == 3) {
            date = (year + " - " + monthOfYear + " - " + dayOfMonth);
        } else if (dateFormat == 4) {
            date = (dayOfMonth + "/" + monthOfYear + "/" + year);
        } else if (dateFormat == 5) {
            date = (monthOfYear + "/" + dayOfMonth + "/" + year);
        } else if (dateFormat == 6) {
            date = (year + "/" + monthOfYear + "/" + dayOfMonth);
        } else if (dateFormat == 7) {
            date = (dayOfMonth + " " + Utils.getMonthShortName(monthOfYear - 1, mContext) + " " + year);
        } else if (dateFormat == 8) {
            date = (Utils.getMonthShortName(monthOfYear - 1, mContext) + " " + dayOfMonth + " " + year);
        }

        return date;
    }

    /**
     * Splits the millisecond time with DateSerializer. It adds 1 to its month so the value matches
     * the 1-based monthOfYear that getFormattedDate expects, then appends the time from
     * Utils.buildTimeString.
     */
    public static String getFormattedDateTime(Context mContext, long millis) {
        DateSerializer serializer = new DateSerializer(millis);
        return getFormattedDate(mContext, serializer.getYear(), serializer.getMonth() + 1, serializer.getDay()) +
                " " +
                (Utils.buildTimeString(serializer.getHours(), serializer.getMinutes()));
    }

    /**
     * Returns a new theme object on each call, either DarkTheme or OrangeGradient depending on the
     * stored dark flag.
     */
    public static AppTheme getAppTheme(Context context) {

        if (getIsDarkTheme(context)) {
            return new DarkTheme();
        }
        return new OrangeGradient();
    }

    /**
     * The stored flag gates the upgraded features on this screen. getIsUpgraded returns false
     * until this has saved true.
     */
    public static void setIsUpgraded(Context context, boolean isUpgraded) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                context.getResources().getString(R.string.preference_isupgrade),
                isUpgraded);
        editor.commit();
    }

    public static boolean getIsUpgraded(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_isupgrade), false);
    }

    /**
     * False until setIsSyncAtLeastOnce stores true.
     */
    public static boolean getIsSyncAtLeastOnce(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_is_sync_done_atleat_once), false);
    }

    public static void setIsSyncAtLeastOnce(Context context,
                                            boolean isUpgraded) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                context.getResources().getString(
                        R.string.preference_is_sync_done_atleat_once),
                isUpgraded);
        editor.commit();
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean getIsSyncIdUpdated(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_sync_id_updated), false);
    }

    public static void setIsSyncIdUpdated(Context context, boolean isUpdated) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                context.getResources().getString(
                        R.string.preference_sync_id_updated), isUpdated);
        editor.commit();
    }

    /**
     * Milliseconds of the last sync. The default 0 means no sync has happened, and onCreate and
     * onResume show the sync time only when the value is above 0.
     */
    public static long getLastSyncDate(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getLong(context.getResources().getString(
                R.string.preference_last_sync_date), 0);
    }

    public static void setLastSyncDate(Context context, long when) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(context.getResources().getString(
                R.string.preference_last_sync_date), when);
        editor.commit();
    }

    /**
     * Defaults to 0 when no start time has been saved.
     */
    public static long getSyncStartDate(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getLong(context.getString(R.string.preference_start_sync_date), 0);
    }

    public static void setSyncStartDate(Context context, long when) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(context.getString(R.string.preference_start_sync_date), when);
        editor.commit();
    }

    /**
     * Defaults to 1, which makes getRoundOffAmountWithSepartor use the ungrouped pattern.
     */
    public static int getCurrencySeparatorValue(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String format = preferences
                .getString(
                        mContext.getResources().getString(
                                R.string.preference_currency_separator), null);

        if (format != null) {
            return Integer.valueOf(format);
        }
        return 1;// default
    }

    public static void saveCustomCurrency(Context mContext,
                                          String customCurrency) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                mContext.getResources().getString(
                        R.string.preference_custom_currency), customCurrency);
        editor.commit();
    }

    /**
     * Returns an empty string when no custom currency text has been saved.
     */
    public static String getCustomCurrency(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getResources().getString(
                R.string.preference_custom_currency), "");
    }

    /**
     * True only when the stored home screen style parses to 2. An unset value gives false.
     */
    public static boolean getisTabbedView(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        String format = preferences
                .getString(
                        mContext.getResources().getString(
                                R.string.preference_home_screen_style), null);

        if (format != null) {

            return Integer.valueOf(format) == 2;
        }
        return false;
    }

    /**
     * Both amount display flags default to false when the checkbox has never been saved.
     */
    public static boolean getIsAmountShowInCategoryList(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_amount_category_list), false);
    }

    public static boolean getIsAmountShowInContactList(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_amount_contact_list), false);
    }

    public static boolean getIsShowDeletePrompt(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_show_delete_prompt), false);
    }

    public static void setLastUpdateVersionShown(Context mContext,
                                                 int versionCode) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(mContext.getString(R.string.preference_last_update_version), versionCode);
        editor.commit();
    }

    /**
     * Defaults to 0 when no version has been recorded.
     */
    public static int getLastUpdateVersionShown(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getInt(mContext.getResources().getString(
                R.string.preference_last_update_version), 0);
    }

    /**
     * Defaults to false. onCreate reads it before choosing the activity theme, and getAppTheme
     * reads it to pick the theme object.
     */
    public static boolean getIsDarkTheme(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_is_dark_theme), false);
    }

    /**
     * Defaults to true. The never button in showNotificationPermissionDialog saves false, which
     * stops CheckNotificationPermissions from prompting again.
     */
    public static boolean getIsAskNotificationPermission(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_is_ask_notification_perms), true);
    }

    public static void saveIsAskNotificationPermission(Context mContext, boolean w_Perms) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                mContext.getResources().getString(
                        R.string.preference_is_ask_notification_perms), w_Perms);
        editor.commit();
    }

    /**
     * Becomes true only after onRequestPermissionsResult sees the notification permission granted.
     * CheckNotificationPermissions then skips its prompt.
     */
    public static boolean getNotificationPermission(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_notification_perms), false);
    }

    public static void saveNotificationPermission(Context mContext, boolean w_Perms) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                mContext.getResources().getString(
                        R.string.preference_notification_perms), w_Perms);
        editor.commit();
    }

    /**
     * Handles changes from the list preferences and the dark theme checkbox registered in
     * onCreate. Lists get a themed summary showing the chosen label, plus extra work for a few
     * specific keys. The checkbox restarts the screen when the theme really changes.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            // For list preferences, figure out the label of the selected value
            ListPreference listPref = (ListPreference) preference;
            // newValue must be one of the list's stored values, because the index found here is
            // used directly to read the entry label.
            int prefIndex = listPref.findIndexOfValue(newValue.toString());
            // Set the summary to that label
            preference.setSummary((String) listPref.getEntries()[prefIndex]);
            if (listPref.getKey().equals(
                    resources.getString(R.string.preference_currency_format))) {
                // Observers registered on the payments URI are told to reload, so amounts shown
                // elsewhere pick up the new currency format.
                getBaseContext().getContentResolver().notifyChange(
                        Payment.CONTENT_URI, null);
            }
            // This local color shadows the field but is computed from the same theme, so it holds
            // the same string.
            int subtitleColorInt = appTheme.getSubTextColor();
            String subtitleColor = String.format("#%02x%02x%02x", Color.red(subtitleColorInt), Color.green(subtitleColorInt), Color.blue(subtitleColorInt));
            listPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + listPref.getSummary() + "</font>"));


            if (listPref.getKey().equals(
                    resources.getString(R.string.preference_reminder_type))) {
                // A change to the reminder type may lead to the notification permission prompt,
                // which runs at most once per instance.
                CheckNotificationPermissions();

            }

        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference listPref = (CheckBoxPreference) preference;

            if (listPref.getKey().equals(
                    resources.getString(R.string.preference_is_dark_theme))) {

                boolean isDarkThemeSelected = (Boolean) newValue;

                // Restarts only when the new value differs from the theme the screen was drawn
                // with. Toggling back to the original value before a restart does nothing.
                if (isDarkThemeSelected != isDarkThemeEnabled) {
                    finish();
                    startActivity(new Intent(context, Preferences.class));
                    // Passing 0 for both animations removes the transition, so the restart looks
                    // like the screen simply redrawing in the new theme.
                    overridePendingTransition(0, 0);
                }
            }

        }

        // Returning true lets the preference store the new value. The restarted activity then
        // finds the updated dark flag when it chooses its theme.
        return true;
    }

    /**
     * Runs after the language, currency or account screens return. It recomputes the currency
     * summary and refreshes the widgets when the visible text changes. If the stored language name
     * no longer matches the language summary, it rebuilds the whole screen.
     */
    void updateCurrencySummary() {
        // Captures the summary text before it is recomputed. toString() drops the font tag
        // styling, so the comparison below is on the visible text only.
        String currencyText = currencyListPref.getSummary().toString();
        if (getCurrencySymbol(context).equalsIgnoreCase(CUSTOM_CURRENCY_CODE)) {
            currencyListPref.setSummary(getCurrencySymbol(context) + " - " + getCustomCurrency(context));
        } else {
            currencyListPref.setSummary(getCurrencySymbol(context));
        }
        currencyListPref.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + currencyListPref.getSummary() + "</font>"));
        if (!currencyListPref.getSummary().toString().equalsIgnoreCase(
                currencyText)) {
            updateWidget();
        }

        if (!langListPref.getSummary().toString().equalsIgnoreCase(getLanguageName(context))) {

            updateWidget();
            // Re-runs onCreate on the same instance to reload the layout and preferences with the
            // new language. isNoTitleCalled keeps the window feature request from repeating.
            onCreate(null);
        }

    }

    public static boolean getIsShowAccountTransfer(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_account_transfer), false);
    }

    public static boolean getIsShowTransTime(Context context) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getResources().getString(
                R.string.preference_trans_time), false);
    }

    public static void saveGDriveAccountName(Context mContext, String name) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mContext.getString(R.string.preference_gdrive_account_name),
                name);
        editor.commit();
    }

    /**
     * All three Drive helpers return an empty string when nothing has been saved.
     */
    public static String getGDriveAccountName(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_gdrive_account_name), "");
    }

    public static void saveGDriveFolderId(Context mContext, String folderId) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mContext.getString(R.string.preference_gdrive_folder_id),
                folderId);
        editor.commit();
    }

    public static String getGDriveFolderId(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_gdrive_folder_id), "");
    }

    public static void saveGDriveFileId(Context mContext, String fileId) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mContext.getString(R.string.preference_gdrive_file_id),
                fileId);
        editor.commit();
    }

    public static String getGDriveFileId(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_gdrive_file_id), "");
    }

    /**
     * Defaults to the Drive client library's standard root URL when no other URL has been stored.
     */
    public static String getGDriveRootUrl(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_gdrive_root_url),
                com.google.api.services.drive.Drive.DEFAULT_ROOT_URL);
    }

    /**
     * Account and category ids default to 0 when none is chosen. onActivityResult sets each id
     * together with its name.
     */
    public static long getDefaultAccountId(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getLong(mContext.getResources().getString(
                R.string.preference_default_account_id), 0);
    }

    public static long getDefaultCategroyId(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getLong(mContext.getResources().getString(
                R.string.preference_default_category_id), 0);
    }

    public static String getDefaultAccountName(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_default_account), "");
    }

    public static String getDefaultCategoryName(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_default_category), "");
    }

    public static void setDefaultAccountId(Context mContext, long accId) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(
                mContext.getResources().getString(
                        R.string.preference_default_account_id), accId);
        editor.commit();
    }

    public static void setDefaultCategoryId(Context mContext, long catId) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(
                mContext.getResources().getString(
                        R.string.preference_default_category_id), catId);
        editor.commit();
    }

    public static void setDefaultAccountName(Context mContext, String DAccName) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                mContext.getString(R.string.preference_default_account), DAccName);
        editor.commit();
    }

    public static void setDefaultCategoryName(Context mContext, String DCatName) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                mContext.getString(R.string.preference_default_category), DCatName);
        editor.commit();
    }

    /**
     * Parses the stored snooze choice and defaults to 15 minutes. Text that is not a number makes
     * Integer.valueOf throw.
     */
    public static int getSnoozeMins(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String snoozeMins = preferences
                .getString(
                        mContext.getResources().getString(
                                R.string.preference_snooze), null);

        if (snoozeMins != null) {
            return Integer.valueOf(snoozeMins);
        }
        return 15;
    }

    public static void setLanguageCode(Context mContext, String langCode) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                mContext.getString(R.string.preference_lang), langCode);
        editor.commit();
    }

    /**
     * Both the language code and the language name default to "en". The name is what the language
     * summary shows.
     */
    public static String getLanguageCode(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_lang), "en");
    }

    public static void setLanguageName(Context mContext, String langName) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(
                mContext.getString(R.string.preference_lang_name), langName);
        editor.commit();
    }

    public static String getLanguageName(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getString(mContext.getString(R.string.preference_lang_name), "en");
    }

    /**
     * Writes the same key that getCurrencySymbol reads.
     */
    public static void saveCurrencySymbol(Context mContext,
                                          String currencySymbol) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mContext.getString(R.string.preference_currency), currencySymbol);
        editor.commit();
    }

    public static boolean getIsLanguageSelected(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_lang_selected), false);
    }

    public static void setIsLanguageSelected(Context mContext, boolean isLangSelected) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                mContext.getResources().getString(
                        R.string.preference_lang_selected), isLangSelected);
        editor.commit();
    }


    /**
     * Defaults to false until setIsCurrencySelected stores true.
     */
    public static boolean getIsCurrencySelected(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_currency_selected), false);
    }

    public static void setIsCurrencySelected(Context mContext, boolean isCurSelected) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                mContext.getResources().getString(
                        R.string.preference_currency_selected), isCurSelected);
        editor.commit();
    }

    public static int getDailyQuoteIndex(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getInt(mContext.getResources().getString(
                R.string.preference_quote_index), 0);
    }

    public static void saveDailyQuoteIndex(Context mContext, int index) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(mContext.getResources().getString(
                R.string.preference_quote_index), index);
        editor.commit();

    }

    public static boolean getIsSplashScreenShown(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_splash_screen), false);
    }

    public static void setIsSplashScreenShown(Context mContext, boolean isShown) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                mContext.getResources().getString(
                        R.string.preference_splash_screen), isShown);
        editor.commit();
    }

    /**
     * The quote feature is on by default. The edit() call opens an editor that is never used, so
     * nothing is written.
     */
    public static boolean getIsDailyQuoteOn(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        preferences.edit();
        return preferences.getBoolean(mContext.getResources().getString(R.string.preference_quote), true);
    }

    public static void setLastQuoteShownDate(Context mContext, long when) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(mContext.getResources().getString(
                R.string.preference_quote_last_shown), when);
        editor.commit();
    }

    public static long getLastQuoteShownDate(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getLong(mContext.getString(R.string.preference_quote_last_shown), 0);
    }

    /**
     * Stores today's date as yyyy-MM-dd text in the default time zone, with the time of day
     * dropped. getTrailDaysRemaining parses it back.
     */
    public static void setStartTrailDate(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mContext.getResources().getString(
                R.string.preference_trail_start), dateFormat.format(new Date()));
        editor.commit();
    }

    /**
     * Starts the trial on first call: with no stored date it saves today and returns the full
     * TRAIL_DAYS. After that it returns TRAIL_DAYS minus the whole days elapsed since the stored
     * date.
     */
    public static int getTrailDaysRemaining(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        String previousDate = preferences.getString(mContext.getString(R.string.preference_trail_start), null);
        if (previousDate == null) {
            setStartTrailDate(mContext);
            return TRAIL_DAYS;
        }
        Log.i("TAG", "installDate " + previousDate);
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date = format.parse(previousDate);
            // The parsed date is midnight of the start day, and division truncates toward zero.
            // For example, 36 hours after that midnight gives 1 day and a return of 29. After 45
            // days it returns -15, because the result is not clamped at zero.
            long remainingDays = (new Date().getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
            return (int) (TRAIL_DAYS - remainingDays);
        } catch (Exception e) {
            e.printStackTrace();
            setStartTrailDate(mContext);
            return TRAIL_DAYS;
        }
    }

    /**
     * Uses request code 1892 with ac_call set to 1. onActivityResult acts on result code 1893 and
     * reads the ac_name and ac_id extras from it.
     */
    protected void showAccountsList() {
        Intent acList = new Intent(context, AccountFragmentActivity.class);
        acList.putExtra("ac_call", 1);
        startActivityForResult(acList, 1892);
    }

    /**
     * Uses request code 1890. onActivityResult acts on result code 1891 and reads cat_name and
     * cat_id.
     */
    protected void showCategoriesList() {
        Intent catList = new Intent(context, CategoryList.class);
        catList.putExtra("cat_call", 1);
        startActivityForResult(catList, 1890);

    }

    /**
     * Stores the tab choice as comma-separated decimal string resource ids, in the order the
     * dialog built them.
     */
    public static void saveHomeScreenTabs(Context mContext, String tabs) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(
                mContext.getString(R.string.preference_home_tabs), tabs);
        editor.commit();

    }

    public static String getHomeScreenTabs(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // The default is the resource ids of the overview, accounts, incomes and expenses strings,
        // joined by ", ". The names are resolved later through getString.
        return preferences.getString(
                mContext.getString(R.string.preference_home_tabs),
                String.valueOf(R.string.overview) + ", "
                        + String.valueOf(R.string.accounts) + ", "
                        + String.valueOf(R.string.incomes) + ", "
                        + String.valueOf(R.string.expenses));

    }

    /**
     * Converts the stored id list into display names joined by ", " with no trailing separator.
     * For example, three ids become "A, B, C", where each letter is the text of its string
     * resource.
     */
    public static String getHomeScreenTabNames(Context mContext) {
        String tabs = getHomeScreenTabs(mContext);

        String tabNames = "";
        // The dialog saves a trailing comma, but String.split drops trailing empty strings, so no
        // empty element reaches parseInt. Each remaining element must parse as an int and name a
        // real string resource, or this throws.
        String tabIds[] = tabs.split(",");

        for (int i = 0; i < tabIds.length; i++) {
            if (i == tabIds.length - 1) {
                tabNames += mContext.getString(Integer.parseInt(tabIds[i]
                        .trim()));
            } else {
                tabNames += mContext.getString(Integer.parseInt(tabIds[i]
                        .trim()))
                        + ", ";
            }
        }

        return tabNames;
    }

    /**
     * Returns a raw list of Integer resource ids in stored order, parsed the same way as
     * getHomeScreenTabNames.
     */
    public static ArrayList getHomeScreenTabArray(Context mContext) {
        String tabs = getHomeScreenTabs(mContext);
        ArrayList tabArray = new ArrayList();

        String tabIds[] = tabs.split(",");

        for (int i = 0; i < tabIds.length; i++) {
            tabArray.add(Integer.parseInt(tabIds[i].trim()));
        }

        return tabArray;
    }

    /**
     * Shows a themed dialog with one checkbox per possible home tab, checked to match the stored
     * ids. On save it accepts exactly three tabs, stores them and refreshes the summary. Any other
     * count shows the home_tabs_message toast and leaves the dialog open.
     */
    void showHomeScreenTabOptions() {
        final AppTheme appTheme = getAppTheme(getBaseContext());
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.tab_selection);
        dialog.setCancelable(true);
        // set up and show dialog
        Resources resources = context.getResources();
        TextView title = (TextView) dialog.findViewById(R.id.title);

        TextView textView = (TextView) dialog
                .findViewById(R.id.tvmessagedialogtext);
        Button yesButton = (Button) dialog
                .findViewById(R.id.bmessageDialogYes);
        Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);

        final CheckBox chkAccount = (CheckBox) dialog
                .findViewById(R.id.tab_account);
        final CheckBox chkIncome = (CheckBox) dialog
                .findViewById(R.id.tab_income);
        final CheckBox chkExpense = (CheckBox) dialog
                .findViewById(R.id.tab_expense);
        final CheckBox chkOverview = (CheckBox) dialog
                .findViewById(R.id.tab_overview);
        final CheckBox chkBudget = (CheckBox) dialog
                .findViewById(R.id.tab_budget);

        // Each stored id checks the box whose string resource it matches. Ids that match none are
        // ignored.
        String[] tabIds = getHomeScreenTabs(context).split(",");
        for (int i = 0; i < tabIds.length; i++) {
            if (Integer.parseInt(tabIds[i].trim()) == R.string.accounts) {
                chkAccount.setChecked(true);
            } else if (Integer.parseInt(tabIds[i].trim()) == R.string.incomes) {
                chkIncome.setChecked(true);
            } else if (Integer.parseInt(tabIds[i].trim()) == R.string.expenses) {
                chkExpense.setChecked(true);
            } else if (Integer.parseInt(tabIds[i].trim()) == R.string.overview) {
                chkOverview.setChecked(true);
            } else if (Integer.parseInt(tabIds[i].trim()) == R.string.budget) {
                chkBudget.setChecked(true);
            }
        }

        LinearLayout mainLay = (LinearLayout) dialog.findViewById(R.id.mainLayout);
        LinearLayout mainLay1 = (LinearLayout) dialog.findViewById(R.id.titleLayout);
        if (getIsDarkTheme(context)) {
            mainLay.setBackgroundColor(appTheme.getBackgroundColor());
            mainLay1.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        title.setTextColor(appTheme.getTitleColor());

        if (appTheme.getTextColor() != 0) {
            textView.setTextColor(appTheme.getTextColor());
        }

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

        if (appTheme.getTextColor() != 0) {
            chkAccount.setTextColor(appTheme.getTextColor());
            chkIncome.setTextColor(appTheme.getTextColor());
            chkExpense.setTextColor(appTheme.getTextColor());
            chkOverview.setTextColor(appTheme.getTextColor());
            chkBudget.setTextColor(appTheme.getTextColor());
        }

        title.setText(R.string.home_tabs);
        textView.setText(resources.getString(R.string.home_tabs_message));
        yesButton.setText(resources.getString(R.string.save));
        noButton.setText(resources.getString(R.string.cancel));

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tab string is always built in a fixed order of overview, accounts, incomes,
                // expenses and budget, whatever order was stored before.
                String tabs = "";
                int cnt = 0;

                if (chkOverview.isChecked()) {
                    tabs += R.string.overview + ",";
                    cnt++;
                }

                if (chkAccount.isChecked()) {
                    tabs += R.string.accounts + ",";
                    cnt++;
                }
                if (chkIncome.isChecked()) {
                    tabs += R.string.incomes + ",";
                    cnt++;
                }
                if (chkExpense.isChecked()) {
                    tabs += R.string.expenses + ",";
                    cnt++;
                }

                if (chkBudget.isChecked()) {
                    tabs += R.string.budget + ",";
                    cnt++;
                }

                // Exactly three checked boxes are required. For example, checking overview,
                // incomes and budget saves those three ids with a trailing comma.
                if (cnt == 3) {
                    saveHomeScreenTabs(context, tabs);
                    hometabs.setSummary(getHomeScreenTabNames(context));
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, R.string.home_tabs_message,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        noButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * The last sync summary is refreshed when a sync was the last operation started. The
     * GDriveSync screen has then run and may have stored a newer date.
     */
    @Override
    protected void onResume() {
        if (operation == OPERATION_SYNC) {

            long startDate = getLastSyncDate(context);

            if (startDate > 0) {
                gdriveSync.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>  " + getString(R.string.last_sync, getFormattedDateTime(context, startDate)) + " </font>"));
            }

        }

        super.onResume();
    }

    /**
     * Sends an update broadcast to every instance of both widget providers so they redraw. The
     * accounts balance widget also has its collection marked changed, which makes the list inside
     * it reload.
     */
    void updateWidget() {
        Intent updateIntent = new Intent(this, WidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(
                        new ComponentName(getApplication(),
                                WidgetProvider.class)));
        sendBroadcast(updateIntent);

        if (Build.VERSION.SDK_INT >= 11) {
            updateIntent = new Intent(this, WidgetProviderAccountsBalance.class);
            updateIntent
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager manager = AppWidgetManager
                    .getInstance(getApplication());
            int[] ids = manager.getAppWidgetIds(new ComponentName(
                    getApplication(), WidgetProviderAccountsBalance.class));
            // Marks the R.id.lists collection changed before the broadcast, so the widget's list
            // adapter fetches fresh data as well as redrawing.
            manager.notifyAppWidgetViewDataChanged(ids, R.id.lists);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            sendBroadcast(updateIntent);
        }
    }

    /**
     * The first chain handles the ringtone, settings and document picker results. A separate block
     * then handles account and category picks, and a final check refreshes the currency and
     * language summaries. The blocks are independent, so one result can pass through more than one
     * of them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK)
                && (requestCode == 5)) {
            // Request 5 is assumed to carry data whenever the result is OK.
            Uri toneUri = data
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (toneUri != null) {
                tone = toneUri;

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(
                        context.getResources().getString(
                                R.string.preference_remind_sound), toneUri
                                .toString());
                editor.commit();
            }
        } else if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //Got Permission
                proceedAfterPermission();
            }
        } else if (requestCode == REQUEST_PERMISSION_FILE_BACKUP_CREATE) {
            // The picked document URI receives a copy of the database. A cancelled picker or
            // missing data does nothing.
            if (resultCode == Activity.RESULT_OK) {

                Uri uri = null;

                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    createBackup(uri);
                }
            }
        } else if (requestCode == REQUEST_PERMISSION_FILE_RESTORE_READ) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;

                if (data != null && data.getData() != null) {
                    uri = data.getData();
                    // The chosen file is copied into the app's data directory and then restored
                    // from there.
                    saveFileToAppDataDirectoryAndRestoreBackupFile(uri);
                }
            }
        }

        // Exceptions here are swallowed, such as missing extras or an id that does not parse.
        // Language and currency returns that lack account extras therefore skip the block quietly.
        try {
            if (requestCode == 1892
                    && resultCode == 1893) {
                setDefaultAccountName(context, (String) data.getExtras().get(
                        "ac_name"));
                // The id arrives as any extra type. It is turned into text, trimmed and parsed, so
                // " 12 " is stored as 12.
                setDefaultAccountId(context, Long.parseLong(data.getExtras()
                        .get("ac_id").toString().trim()));
                defaultAccounts.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" + (String) data.getExtras().get("ac_name") + "</font>"));
            } else if (requestCode == 1890
                    && resultCode == 1891) {
                setDefaultCategoryName(context, (String) data.getExtras().get(
                        "cat_name"));
                setDefaultCategoryId(context, Long.parseLong(data.getExtras()
                        .get("cat_id").toString().trim()));
                defaultCategory.setSummary(Html.fromHtml("<font color='" + subtitleColor + "'>" +(String) data.getExtras().get("cat_name") + "</font>"));
            }
        } catch (Exception e) {

        }

        // Runs for every 1892 request with result 1893, whatever the try block above did.
        if (requestCode == 1892
                && resultCode == 1893) {
            updateCurrencySummary();
        }

    }

    /**
     * Records that a storage permission request has been made before.
     * CheckPermissionsForOldVersions uses it to send the user to settings instead of asking again.
     */
    public static boolean getWritePermission(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_write_perms), false);
    }

    public static void saveWritePermission(Context mContext, boolean w_Perms) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                mContext.getResources().getString(R.string.preference_write_perms), w_Perms);
        editor.commit();
    }

    /**
     * Defaults to false when never set.
     */
    public static boolean getContactPermission(Context mContext) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        return preferences.getBoolean(mContext.getResources().getString(
                R.string.preference_contact_perms), false);
    }

    public static void saveContactPermission(Context mContext, boolean w_Perms) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(
                mContext.getResources().getString(R.string.preference_contact_perms), w_Perms);
        editor.commit();
    }

    /**
     * From API 30 no storage permission is requested, and backup and restore go through the system
     * document pickers. Below that, the write permission is checked and requested when missing.
     */
    private void CheckPermissions() {
        if (Build.VERSION.SDK_INT >= 30) {
            proceedAfterPermission();
        } else {
            // Below API 30 the storage permission is still required
            if (isPermissionGranted()) {
                //Got Permission
                proceedAfterPermission();
            } else {
                //Request Permission
                requestPermission();
            }
        }
    }

    /**
     * A simple comparison with PERMISSION_GRANTED for WRITE_EXTERNAL_STORAGE.
     */
    private boolean isPermissionGranted() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        CheckPermissionsForOldVersions();

    }

    /**
     * On API 23 and above without the permission, there are three paths. If the system says a
     * rationale is due, the in-app dialog asks again. If a request was made earlier without a
     * rationale, the dialog sends the user to settings. On a first attempt it asks the system
     * directly. Older versions, or a granted permission, proceed at once.
     */
    void CheckPermissionsForOldVersions() {
        try {
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showPermissionsDialog(true);
                } else {
                    if (getWritePermission(context)) {
                        //Previously Permission Request was cancelled with 'Dont Ask Again',
                        // Redirect to Settings after showing Information about why you need the permission
                        showPermissionsDialog(false);

                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                    }

                }
                // The flag is saved after every branch above, so a later call with no rationale
                // due takes the settings path.
                saveWritePermission(context, true);

            } else {
                proceedAfterPermission();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is shown to the user as a toast with the exception message.
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shows a themed dialog for the storage permission. With ask true, Allow makes a system
     * request. With ask false, it opens the app details settings, and that result is rechecked in
     * onActivityResult. Cancel only dismisses.
     */
    void showPermissionsDialog(boolean ask) {
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        // set up and show dialog
        Resources resources = context.getResources();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView textView = (TextView) dialog
                .findViewById(R.id.tvmessagedialogtext);

        Button yesButton = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);

        final AppTheme appTheme = getAppTheme(getBaseContext());
        LinearLayout mainLay = (LinearLayout) dialog
                .findViewById(R.id.mainLayout);
        LinearLayout mainLay1 = (LinearLayout) dialog.findViewById(R.id.titleLayout);
        if (getIsDarkTheme(context)) {
            mainLay.setBackgroundColor(appTheme.getBackgroundColor());
            mainLay1.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        title.setTextColor(appTheme.getTitleColor());

        if (appTheme.getTextColor() != 0) {
            textView.setTextColor(appTheme.getTextColor());
        }

        if (appTheme.isMainButtonImage()) {
            yesButton.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            yesButton.setBackgroundColor(appTheme
                    .getMainButtonColor());
        }
        yesButton.setTextColor(appTheme.getMainButtonTextColor());

        if (appTheme.isOtherButtonImage()) {
            noButton.setBackgroundResource(appTheme.getOtherButtonImage());
        } else {
            noButton.setBackgroundColor(appTheme
                    .getOtherButtonColor());
        }
        noButton.setTextColor(appTheme.getOtherButtonTexttColor());


        title.setText(R.string.permission_storage_title);
        textView.setText(resources.getString(R.string.allow_permission));
        yesButton.setText(resources.getString(R.string.allow));
        noButton.setText(resources.getString(R.string.cancel));

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (ask) {
                    ActivityCompat.requestPermissions(Preferences.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_LONG).show();
                }
            }
        });
        noButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Runs the stored operation once storage is settled. On API 30 and above, backup and restore
     * open document pickers, while older versions use the DBExportImport file routines. Import,
     * export and sync open their screens. An operation of 0 matches no case.
     */
    private void proceedAfterPermission() {
        switch (operation) {
            case OPERATION_BACKUP_SD: {
                if (Build.VERSION.SDK_INT >= 30) {
                    backupFileRequest();
                } else {
                    DBExportImport.exportDb(context, true);
                }
                break;
            }
            case OPERATION_RESTORE_SD: {
                if (Build.VERSION.SDK_INT >= 30) {
                    restoreBackupFileRequest();
                } else {
                    DBExportImport.restoreDb(context);
                }
                break;
            }
            case OPERATION_IMPORT: {
                Intent importIntent = new Intent(context, Import.class);
                startActivity(importIntent);
                break;
            }
            case OPERATION_EXPORT: {
                Intent exportIntent = new Intent(context, Export.class);
                startActivity(exportIntent);
                break;
            }
            case OPERATION_SYNC: {
                startActivity(new Intent(context, GDriveSync.class));
                break;
            }
        }
    }

    /**
     * Handles replies to the storage, notification and contacts requests. Storage and notification
     * both use code 100 and are separated by the first permission name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_CONSTANT: {
                // The notification request shares this request code, so tell them apart by permission
                if (permissions != null && permissions.length > 0
                        && Manifest.permission.POST_NOTIFICATIONS.equals(permissions[0])) {
                    // Only a granted notification request is saved. A denial leaves the stored
                    // flag unchanged.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //Permission Granted
                        saveNotificationPermission(getBaseContext(), true);
                    }
                    break;
                }
                // A denial with a rationale due shows the in-app dialog again. If the user chose
                // not to be asked again, only a toast appears.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permission Granted
                    proceedAfterPermission();
                } else {
                    //Permission Denied
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        showPermissionsDialog(true);
                    else
                        Toast.makeText(getBaseContext(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
                break;
            }
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                // A granted contacts permission opens the sync screen through getContacts. A
                // denial shows a toast.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    getContacts();
                } else {
                    Toast.makeText(this, "You have disabled a contacts permission", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Opens the Drive sync screen.
     */
    private void getContacts() {
        startActivity(new Intent(context, GDriveSync.class));
    }

    /**
     * Opens the sync screen once READ_CONTACTS is granted. Below API 23, or with the permission
     * already held, it opens at once. Otherwise it either shows an explanation first or asks
     * directly, and the answer arrives in onRequestPermissionsResult.
     */
    public void requestContactPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS)) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Read Contacts permission");
                alertBuilder.setPositiveButton(android.R.string.ok, null);
                alertBuilder.setMessage("Please enable access to contacts.");
                // The request runs on dismiss, so it fires whether the dialog closes by OK or by
                // Back.
                alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(
                                    new String[]
                                            {Manifest.permission.READ_CONTACTS}
                                    , PERMISSIONS_REQUEST_READ_CONTACTS);
                        }
                    });
                    alertBuilder.show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            PERMISSIONS_REQUEST_READ_CONTACTS);
                }
            } else {
                getContacts();
            }
        } else {
            getContacts();
        }
    }

    // Backup File to External Directory

    private void backupFileRequest() {
        // Asks the system picker for a new document to write the backup into. The result returns
        // under REQUEST_PERMISSION_FILE_BACKUP_CREATE.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The SQLite MIME type and suggested file name label the new document as a database file.
        intent.setType("application/x-sqlite3");
        intent.putExtra(Intent.EXTRA_TITLE, "BillsBudgetPlanner.db");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The initial location is only a hint, passed on API 26 and above, where this extra
            // exists.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }

        startActivityForResult(intent, REQUEST_PERMISSION_FILE_BACKUP_CREATE);
    }

    /**
     * Copies the app's database file into the document the user picked. The copy goes through an
     * open file descriptor in write mode. A null descriptor does nothing, and any IOException
     * shows the failure toast.
     */
    private void createBackup(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
            if (pfd != null) {
                File source = context.getDatabasePath(DBExportImport.DATABASE_NAME);

                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

                FileChannel src = new FileInputStream(source).getChannel();
                FileChannel dst = fileOutputStream.getChannel();


                try {
                    // Copies the whole source, from position 0 for its full size, in one channel
                    // transfer. The channels are closed in finally even when the transfer throws.
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    throw e;

                } finally {
                    if (src != null) {
                        src.close();
                    }
                    if (dst != null) {
                        dst.close();
                    }
                }

                fileOutputStream.close();
                pfd.close();
                // The success toast is reached only when every step above finished without an
                // exception.
                Toast.makeText(context, resources.getString(R.string.LBackupSucc), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, resources.getString(R.string.LBackupFailed), Toast.LENGTH_SHORT).show();
        }
    }


    //Restore From Backup File , Selected By user from External Directory
    void restoreBackupFileRequest() {
        // Asks the system picker for an existing file to restore from. The result returns under
        // REQUEST_PERMISSION_FILE_RESTORE_READ.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // All types are accepted, so a backup saved without the database MIME type can still be
        // picked.
        intent.setType("*/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Documents"));
        }

        startActivityForResult(intent, REQUEST_PERMISSION_FILE_RESTORE_READ);
    }


    /**
     * Copies the picked file over the app data directory's database file, then restores from that
     * copy. Returns true after the restore call. A null descriptor shows a toast and returns
     * false, and an IOException returns false with no toast.
     */
    boolean saveFileToAppDataDirectoryAndRestoreBackupFile(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileInputStream fileInputStream = new FileInputStream(pfd.getFileDescriptor());
                File destination = DBExportImport.getAppDataDirectoryDBFile(context);
                // Creating the file first is only needed when it is missing. FileOutputStream then
                // truncates any earlier contents, so the copy replaces them.
                if (!destination.exists()) {
                    destination.createNewFile();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(destination);

                FileChannel src = fileInputStream.getChannel();
                FileChannel dst = fileOutputStream.getChannel();

                try {
                    src.transferTo(0, src.size(), dst);
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (src != null) {
                        src.close();
                    }
                    if (dst != null) {
                        dst.close();
                    }
                }

                fileOutputStream.close();
                fileInputStream.close();
                pfd.close();
                // The restore runs only after every stream and the descriptor are closed, so the
                // copied file is complete on disk.
                DBExportImport.restoreDBFromAppDataDirectory(destination, context);
                return true;
            } else {
                Toast.makeText(context, R.string.no_backup_files_were_found, Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Decides whether to prompt for notification permission. It stops if it already ran in this
     * instance, if the user chose never, or if a grant was recorded. Only on API 33 and above,
     * with the permission currently denied, does it show the in-app dialog.
     */
    private void CheckNotificationPermissions() {
        if (isNotificationPermissionCheck) return;
        isNotificationPermissionCheck = true;
        if (!getIsAskNotificationPermission(context))
            return;

        if (getNotificationPermission(context))
            return;
        if (Build.VERSION.SDK_INT >= 33) {
            // -1 is PackageManager.PERMISSION_DENIED.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == -1) {
                // When the system says a rationale is due, the dialog opens settings, because ask
                // is false. Otherwise it makes a direct system request, because ask is true.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationPermissionDialog(false);

                } else {
                    showNotificationPermissionDialog(true);
                }

            }


        }
    }


    /**
     * Shows a themed dialog with three buttons. Allow either requests the permission or opens the
     * app details settings, depending on ask. Later only dismisses, so a later instance of this
     * screen can prompt again. Never saves false for the ask flag, which stops every future
     * prompt.
     */
    void showNotificationPermissionDialog(boolean ask) {
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        // set up and show dialog
        Resources resources = context.getResources();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView textView = (TextView) dialog
                .findViewById(R.id.tvmessagedialogtext);

        Button yesButton = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);
        // The layout's snooze button is made visible and used as the Later button.
        Button btnLater = (Button) dialog.findViewById(R.id.snooze);
        btnLater.setVisibility(View.VISIBLE);
        final AppTheme appTheme = getAppTheme(getBaseContext());
        LinearLayout mainLay = (LinearLayout) dialog
                .findViewById(R.id.mainLayout);
        LinearLayout mainLay1 = (LinearLayout) dialog.findViewById(R.id.titleLayout);
        if (getIsDarkTheme(context)) {
            mainLay.setBackgroundColor(appTheme.getBackgroundColor());
            mainLay1.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        title.setTextColor(appTheme.getTitleColor());

        if (appTheme.getTextColor() != 0) {
            textView.setTextColor(appTheme.getTextColor());
        }

        if (appTheme.isMainButtonImage()) {
            yesButton.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            yesButton.setBackgroundColor(appTheme
                    .getMainButtonColor());
        }
        yesButton.setTextColor(appTheme.getMainButtonTextColor());

        if (appTheme.isOtherButtonImage()) {
            btnLater.setBackgroundResource(appTheme.getOtherButtonImage());
        } else {
            btnLater.setBackgroundColor(appTheme
                    .getOtherButtonColor());
        }
        btnLater.setTextColor(appTheme.getOtherButtonTexttColor());


        if (appTheme.isOtherButtonImage()) {
            noButton.setBackgroundResource(appTheme.getOtherButtonImage());
        } else {
            noButton.setBackgroundColor(appTheme
                    .getOtherButtonColor());
        }


        title.setText(R.string.permission_notification_title);
        textView.setText(resources.getString(R.string.permission_alert_notification));
        yesButton.setText(resources.getString(R.string.allow));
        btnLater.setText(resources.getString(R.string.later));
        noButton.setText(resources.getString(R.string.never));

        yesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The request goes out with code 100, and onRequestPermissionsResult recognizes it
                // by the notification permission name.
                if (ask) {
                    ActivityCompat.requestPermissions(Preferences.this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_CONSTANT);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING_1);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Notifications", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Dismisses without saving anything, so the stored flags stay as they were.
        btnLater.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        // Saving false makes CheckNotificationPermissions return early from now on.
        noButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveIsAskNotificationPermission(context, false);
            }
        });

        dialog.show();

    }
}
