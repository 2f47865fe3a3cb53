/*
 * Supplies the integer and string codes that the planner stores in its database and passes between
 * screens, together with static helpers built on them. The heavier routines work through the
 * ContentResolver. automaticallyMarkBillPaid turns due auto-pay bills into payment rows, marks
 * each bill paid and then calls checkIsBudgetExceeded, which compares period spending with live
 * budgets and raises one alert through showNotification. addRecurrentTransaction replays missed
 * occurrences of recurring payments and transfers, steps their dates with calculateNextPaymentDate
 * and writes the next due date back. The other helpers convert bitmaps, times, pixels and reminder
 * offsets, save text to external storage, show the upgrade dialog and pick a daily quote from a
 * preference-backed index.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.selrivik.android.billsbudgetplanner.billing.InAppPurchase;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/*
 * This class contains the methods and constants used in this application
 */
public class Utils {

    /**
     * String keys for key-value passing; of these, only MESSAGE is read in this class, as the
     * intent extra that carries the budget alert text to MainActivity in showNotification.
     */
    public static final String DATE = "date";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String WHERE = "where";
    public static final String CONTACT_ID = "cont_id";
    public static final String CONTACT_NAME = "cont_name";
    public static final String CATEGORY_ID = "cat_id";
    public static final String CATEGORY_NAME = "cat_name";
    public static final String CONTACT_FROM_SEARCH = "cont_search_call";
    public static final String CATEGORY_FROM_SEARCH = "cat_search_call";
    public static String EXPORT_KEY = "export";
    public static final String ALERT_MESSAGE = "alert_message";
    public static final String RESTART = "restart";
    public static final String PREF_CALL = "pref_call";
    public static final String PREF_RETURN = "pref_return";
    /**
     * Paired codes for activity results: each response code in this block is its request code plus
     * one, as in CALC 1888 and 1889 or CONTACT 1894 and 1895, and they are compared as plain int
     * values.
     */
    public static final int PREF_REQUEST = 1892;
    public static final int PREF_RESPONSE = 1893;
    public static final String CONTACT_FROM_PAYMENT = "cont_call";
    public static final String CATEGORY_FROM_PAYMENT = "cat_call";
    public static final String ACCOUNT_FROM_PAYMENT = "ac_call";
    public static final String ACCOUNT_FROM_SEARCH = "ac_search_call";
    public static final int CONTACT_REQUEST = 1894;
    public static final int CONTACT_RESPONSE = 1895;
    public static final int CATEGORY_REQUEST = 1890;
    public static final int CATEGORY_RESPONSE = 1891;
    public static final int ACCOUNT_REQUEST = 1892;
    public static final int ACCOUNT_RESPONSE = 1893;
    public static final int ID_CONTACT = 1;
    public static final int ID_CATEGORY = 2;
    public static final int ID_REVENUE = 3;
    public static final int ID_EXPENDITURE = 4;
    public static int IS_PAYMENT = 1;
    /**
     * Reminder repeat kinds read by calculateNextReminderDate: ONCE and WEEKLY keep the payment
     * time, MONTHLY moves the reminder one day earlier and YEARLY two days earlier.
     */
    public static final int REMINDER_TYPE_ONCE = 1;
    public static final int REMINDER_TYPE_WEEKLY = 2;
    public static final int REMINDER_TYPE_MONTHLY = 3;
    public static final int REMINDER_TYPE_YEARLY = 4;
    /**
     * Stored "remind before" codes that calculateReminderDate turns into millisecond offsets; the
     * numbers are not ordered by distance, because WEEK is 5 while THREE_DAYS to FIVE_DAYS are 6
     * to 8, so the values must stay as they are for saved rows to keep their meaning.
     */
    public static final int REMINDER_BEFORE_NO_REMINDER = 1;
    public static final int REMINDER_BEFORE_SAME_DAY = 2;
    public static final int REMINDER_BEFORE_ONE_DAY = 3;
    public static final int REMINDER_BEFORE_TWO_DAYS = 4;
    public static final int REMINDER_BEFORE_WEEK = 5;
    public static final int REMINDER_BEFORE_THREE_DAYS = 6;
    public static final int REMINDER_BEFORE_FOUR_DAYS = 7;
    public static final int REMINDER_BEFORE_FIVE_DAYS = 8;
    public static final int CALENDAR_PREVIOUS_MONTH_DAY = 1;
    public static final int CALENDAR_PRESENT_MONTH_DAY = 2;
    public static final int CALENDAR_TODAY = 3;
    public static final int CALENDAR_NEXT_MONTH_DAY = 4;
    /**
     * Flag values kept in integer columns; every query in this class treats a row as live when its
     * IS_DELETED column is NULL or differs from IS_DELETED, so rows with no value in that column
     * are still included.
     */
    public static int IS_REMINDER = 1;
    public static int IS_NOT_REMINDER = 0;
    public static int IS_DELETED = 1;
    public static int IS_NOT_DELETED = 0;
    /**
     * Values of Bill.IS_AUTO_PAY; automaticallyMarkBillPaid selects only bills equal to
     * AUTO_PAY_YES.
     */
    public static final int AUTO_PAY_NO = 0;
    public static final int AUTO_PAY_YES = 1;
    /**
     * Sentinel written to Recursive.NEXT_PAYMENT_DATE once a non-repeating entry has been posted;
     * addRecurrentTransaction treats it, and 0, as having nothing further to schedule.
     */
    public static int NO_NEXT_PAYMENT = -1;
    /**
     * Repeat codes stored in Recursive.RECURSIVE_TYPE and passed to calculateNextPaymentDate. They
     * are storage codes, not period lengths, and are not in order of period: THREE_MONTHS = 8 and
     * SIX_MONTHS = 9 sit between THREE_WEEKS = 7 and FOUR_WEEKS = 10. Changing any value changes
     * how existing rows are read.
     */
    public static final int REPEAT_NO = 1;
    public static final int REPEAT_DAILY = 2;
    public static final int REPEAT_WEEKLY = 3;
    public static final int REPEAT_MONTHLY = 4;
    public static final int REPEAT_YEARLY = 5;
    public static final int REPEAT_TWO_WEEKS = 6;
    public static final int REPEAT_THREE_WEEKS = 7;
    public static final int REPEAT_FOUR_WEEKS = 10;
    public static final int REPEAT_FIVE_WEEKS = 11;
    public static final int REPEAT_SIX_WEEKS = 12;
    public static final int REPEAT_SEVEN_WEEKS = 13;
    public static final int REPEAT_EIGHT_WEEKS = 14;
    public static final int REPEAT_TWO_MONTHS = 15;
    public static final int REPEAT_THREE_MONTHS = 8;
    public static final int REPEAT_SIX_MONTHS = 9;
    /**
     * Values of Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER; addRecurrentTransaction queries only
     * PAYMENT and ACCOUNT_TRANSFER rows and posts each kind through its own branch.
     */
    public static int RECURRENT_TYPE_PAYMENT = 1;
    public static int RECURRENT_TYPE_ACCOUNT_TRANSFER = 2;
    public static int RECURRENT_TYPE_BILL = 3;
    //constants for payment status
    public static final int TASK_STATE_PAID = 1;
    public static final int TASK_STATE_UNPAID = 2;
    /**
     * Budget.TYPE values that say what a budget row's TYPE_ID points at: an account, a category or
     * a contact. checkIsBudgetExceeded runs one query per kind.
     */
    public static final int BUDGET_TYPE_ACCOUNT = 1;
    public static final int BUDGET_TYPE_CATEGORY = 2;
    public static final int BUDGET_TYPE_CONTACT = 3;
    /**
     * Budget.DURATION values; a CUSTOM budget carries its own START_DATE and END_DATE and is
     * checked only while END_DATE is today or later.
     */
    public static final int BUDGET_DURATION_DAILY = 1;
    public static final int BUDGET_DURATION_WEEKLY = 2;
    public static final int BUDGET_DURATION_MONTHLY = 3;
    public static final int BUDGET_DURATION_YEARLY = 4;
    public static final int BUDGET_DURATION_CUSTOM = 5;
    /**
     * Budget.NOTIFY values; an overspent budget adds to the alert only when this column equals
     * BUDGET_NOTIFY_TRUE.
     */
    public static final int BUDGET_NOTIFY_FALSE = 0;
    public static final int BUDGET_NOTIFY_TRUE = 1;
    public static final String LINE_CHART_DATA = "line_data";
    public static final String LINE_CHART_TITLE = "line_title";
    public static final String LINE_CHART_COLOR = "line_color";
    public static final String BAR_CHART_DATA = "bar_data";
    public static final String BAR_CHART_TITLE = "bar_title";
    public static final String BAR_CHART_COLOR = "bar_color";
    public static final String CHART_TITLE = "title";
    public static final String CHART_DATA = "chart_data";
    public static final String CALC_FROM_PAYMENT = "calc_call";
    public static final String CALC_FROM_AMOUNT = "from_amount";
    public static final String CALC_TO_AMOUNT = "to_amount";
    public static final String CALC_VALUE = "value";
    public static final String MARK_DELETE_METHOD_NAME = "markDelete";
    public static final int CALC_REQUEST = 1888;
    public static final int CALC_RESPONSE = 1889;
    public static final int CURRENCY_CONVERTER_REQUEST = 1890;
    public static final int CURRENCY_CONVERTER_RESPONSE = 1891;
    public static final String CURRENCY_CONVERTER_VALUE = "value";
    //payment mode constants
    public static int PAYMENT_MODE_CASH = 1;
    public static int PAYMENT_MODE_CREDIT_CARD = 2;
    public static int PAYMENT_MODE_DEBIT_CARD = 3;
    public static int PAYMENT_MODE_CHEQUE = 4;
    public static int PAYMENT_MODE_ELECTRONIC_TRANSFER = 5;
    //payment status constants
    public static int PAYMENT_STATUS_CLEARED = 1;
    public static int PAYMENT_STATUS_UNCLEARED = 2;
    public static int PAYMENT_STATUS_RECONCILED = 3;
    public static int PAYMENT_STATUS_VOID = 4;
    //transaction limit constants
    public static int TRANS_LIMIT = 5;
    //payment type constants
    public static int CREDIT = 1;
    public static int DEBIT = 2;
    /**
     * ACCOUNT_TRANSFER is the Payment.TYPE that addRecurrentTransaction writes for the transfer
     * rows it creates.
     */
    public static int ACCOUNT_TRANSFER = 3;
    public static int EXPORT_CSV = 1;
    public static int EXPORT_HTML = 2;
    public static String PAYMENT_TYPE_KEY = "paymentType";
    //account type constants
    public static int ACCOUNT_TYPE_SAVINGS = 1;
    public static int ACCOUNT_TYPE_CURRENT = 2;
    //category type constants
    public static int CATEGORY_TYPE_GLOBAL = 1;
    public static int CATEGORY_TYPE_REVENUE = 2;
    public static int CATEGORY_TYPE_EXPENDITURE = 3;
    /**
     * Parsed once when the class loads; Color.parseColor turns "#RRGGBB" text into an opaque ARGB
     * int.
     */
    public static final int DEFAULT_CATEGORY_COLOR = Color.parseColor("#2db3ce");
    public static final int ACCOUNT_TRANSFER_COLOR = Color.parseColor("#0078CE");
    //for currency conversion
    public static String CURRENCY_CONVERTER_FROM_CALC = "CURRENCY_CONVERTER_call";
    //Location Parameter
    public static String LOCATION_INTENT_PARAMETER = "location";

    //method to convert bitmap to byte[]
    public static byte[] getBytes(Bitmap bitmap) {
        // PNG is lossless, so Bitmap.compress ignores the quality argument 0 and keeps every
        // pixel; getImage reverses the conversion.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();

    }

    //method to convert byte[] to bitmap.
    public static Bitmap getImage(byte[] image) {
        // decodeByteArray returns null when the bytes are not a decodable image, and a null array
        // fails at image.length.
        return BitmapFactory.decodeByteArray(image, 0, image.length);

    }

    //method returns the month string from the given index.
    public static String getMonthAsString(int i,Context context) {
        // i indexes R.array.list_month directly, so a value outside that array's bounds throws
        // ArrayIndexOutOfBoundsException. The strings come from the current resource
        // configuration, which setLanguage changes.
        return context.getResources().getStringArray(R.array.list_month)[i];

    }
    /**
     * Cuts a month name from getMonthAsString to its first three characters, or to four when the
     * saved language code is "fr" in any letter case. A name shorter than the cut is returned
     * whole. Example: under "fr" a seven-letter name keeps four letters; elsewhere a three-letter
     * name reaches substring(0, 3) and comes back unchanged.
     */
    public static String getMonthShortName(int monthIndex,Context context)
    {
        Resources resources = context.getResources();
        int leng =3;
        if(Preferences.getLanguageCode(context).equalsIgnoreCase("fr"))
            leng = 4;
        String month = getMonthAsString(monthIndex,context);
        if(month.length() < leng)
            return month;
        else
        {
            return month.substring(0,leng);
        }
    }
    /**
     * True only when the saved language code equals "vi", ignoring case.
     */
    public static boolean getIsVietnameseLang(Context context)
    {
        if(Preferences.getLanguageCode(context).equalsIgnoreCase("vi"))
            return true;
        else
            return false;
    }

    //method return the time from the arguments
    public static String buildTimeString(int hourOfDay, int minute) {
        // Turns a 24-hour time into 12-hour text: hours above 12 lose 12, minutes below 10 get a
        // leading zero, and hours below 12 take AM. Example: (13, 5) gives "1:05 PM", (12, 30)
        // gives "12:30 PM" and (0, 7) gives "0:07 AM", because hour 0 is left as it is.
        String hour = "";
        if (hourOfDay > 12) {
            hour += hourOfDay - 12;
        } else {
            hour += hourOfDay;
        }
        String min = Integer.toString(minute);
        if (minute < 10) {
            min = "0" + min;
        }
        return hour + ":" + min + " " + ((hourOfDay < 12) ? "AM" : "PM");
    }



    /**
     * Checks whether any live budget has been overspent on the account, category or contact a
     * transaction used, and posts one combined alert if so. An id of 0 or less skips that entity.
     * For each entity it loads the matching budgets and computes the daily, weekly, monthly and
     * yearly totals once with DBProvider.getPeriodTotalExpenditure. It then compares each budget's
     * AMOUNT with the total for its DURATION; a custom budget uses a total over its own dates.
     * Only budgets with NOTIFY set count, and the names of the affected entities are joined into
     * the alert text.
     */
    public static void checkIsBudgetExceeded(Context context,long accountId,long categoryId,long contactId)
    {
        /* Budget exceeded notification*/

        String exceededMessage = "";
        // Columns read from each budget row; the loops below use DURATION, AMOUNT, NOTIFY, TYPE,
        // TYPE_ID, START_DATE and END_DATE.
        String[] projectionForBudget = {Budget._ID,
                Budget.TYPE,
                Budget.TYPE_ID,
                Budget.AMOUNT,
                Budget.AMOUNT_LIMIT,
                Budget.DURATION,
                Budget.CUSTOM_DATE,
                Budget.NOTIFY,
                Budget.START_DATE,
                Budget.END_DATE};
        ContentResolver budgetContentResolver = context.getContentResolver();
        // The name cursors are declared outside the three blocks and closed together after them,
        // because each is opened only when its entity has at least one budget; one that is still
        // null was never opened.
        Cursor accountListCursor = null;
        Cursor categoryListCursor = null;
        Cursor contactListCursor = null;
        // One "now" serves the whole check, so every period total and the custom-budget cut-off
        // refer to the same day even if the check runs across midnight.
        DateSerializer today = new DateSerializer();
        int todayYear = today.getYear();
        int todayMonth = today.getMonth();
        int todayDay = today.getDay();

        //account check
        if (accountId > 0) {

            // Selects live budgets of this account: any non-custom duration, or a custom one whose
            // END_DATE is today or later, so custom budgets that have already ended never reach
            // the loop.
            String where = "( "+Budget.IS_DELETED+" IS NULL  OR "+Budget.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND ( ( " + Budget.TYPE + " = "+BUDGET_TYPE_ACCOUNT+" AND " + Budget.TYPE_ID + " = " + accountId + " AND " + Budget.DURATION + " != "+BUDGET_DURATION_CUSTOM+" )" +
                    " OR ( " + Budget.TYPE + " = "+BUDGET_TYPE_ACCOUNT+" AND " + Budget.TYPE_ID + " = " + accountId + " AND " + Budget.DURATION + " = " + BUDGET_DURATION_CUSTOM + " AND " + Budget.END_DATE + " >= " + today.getSerializedDate() + " ) )";

            // The sort order does not affect the outcome, because the loop only records whether
            // any budget was overspent.
            Cursor budgetListCursor = budgetContentResolver.query(Budget.CONTENT_URI, projectionForBudget, where, null,
                    Budget.DEFAULT_SORT_ORDER);

            // With no budgets there is nothing to compare, so the name lookup and the four period
            // totals are skipped.
            if (budgetListCursor.getCount() > 0) {
                //get account name
                String whereString = "( "+Account.IS_DELETED+" IS NULL  OR "+Account.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND " + Account._ID + " = " + accountId;

                 // The name is used only in the alert text; if the account is deleted or missing,
                 // the cursor is empty and the name stays "".
                 accountListCursor = budgetContentResolver.query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, whereString, null,
                        Account.DEFAULT_SORT_ORDER);


                accountListCursor.moveToFirst();
                String accountName = "";
                if(accountListCursor.getCount() > 0){
                    accountName = accountListCursor.getString(
                            accountListCursor.getColumnIndex(Account.ACCOUNT_NAME));

                }
                //daily expenditure
                double dailyExpenditure = 0;
                double weeklyExpenditure = 0;
                double monthlyExpenditure = 0;
                double yearlyExpenditure = 0;
                double customExpenditure = 0;
                // These totals depend only on the account and today, not on the budget row, so
                // they are computed once here and shared by every budget of the same duration in
                // the loop. The three trailing zeros sit where a custom period passes its end
                // date.
                dailyExpenditure = DBProvider.getPeriodTotalExpenditure(context,accountId,Utils.BUDGET_DURATION_DAILY,
                        Utils.BUDGET_TYPE_ACCOUNT,todayYear,todayMonth,todayDay,0,0,0);
                weeklyExpenditure = DBProvider.getPeriodTotalExpenditure(context,accountId,Utils.BUDGET_DURATION_WEEKLY,
                        Utils.BUDGET_TYPE_ACCOUNT,todayYear,todayMonth,todayDay,0,0,0);
                monthlyExpenditure = DBProvider.getPeriodTotalExpenditure(context,accountId,Utils.BUDGET_DURATION_MONTHLY,
                        Utils.BUDGET_TYPE_ACCOUNT,todayYear,todayMonth,todayDay,0,0,0);
                yearlyExpenditure = DBProvider.getPeriodTotalExpenditure(context,accountId,Utils.BUDGET_DURATION_YEARLY,
                        Utils.BUDGET_TYPE_ACCOUNT,todayYear,todayMonth,todayDay,0,0,0);
                budgetListCursor.moveToFirst();
                // Only the length of this text is tested after the loop; its words never reach the
                // notification.
                String exceededBudgetFor = "";
                // Walks the rows by count from the first one; each row matches at most one
                // duration branch. Spending must be strictly greater than AMOUNT, so spending
                // exactly the budget raises nothing. Example: a daily budget of 50 with 50 spent
                // today is not exceeded, while 50.01 is.
                for (int i = 0; i < budgetListCursor.getCount(); i++) {
                    //Daily Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_DAILY) {
                        if (dailyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded daily budget";
                            }

                        }
                    }
                    //Weekly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_WEEKLY) {
                        if (weeklyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded weekly budget";
                            }

                        }
                    }
                    //Monthly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_MONTHLY) {
                        if (monthlyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded monthly budget";
                            }

                        }
                    }
                    //Yearly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_YEARLY) {
                        if (yearlyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded yearly budget";
                            }

                        }
                    }
                    //Custom Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_CUSTOM) {
                        //calculate custom expenditure
                        DateSerializer startDate = new DateSerializer(budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.START_DATE)));
                        DateSerializer endDate = new DateSerializer(budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.END_DATE)));

                        // A custom budget is totalled over its own START_DATE to END_DATE, using
                        // the row's TYPE and TYPE_ID, which the query has already tied to this
                        // account; the END_DATE test repeats the query's filter.
                        if(endDate.getSerializedDate() >= today.getSerializedDate())
                        {
                            customExpenditure =  DBProvider.getPeriodTotalExpenditure(context,budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.TYPE_ID)),
                                    Utils.BUDGET_DURATION_CUSTOM,budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.TYPE)),
                                    startDate.getYear(),startDate.getMonth(),startDate.getDay(),endDate.getYear(),endDate.getMonth(),endDate.getDay());

                            if (customExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                                if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                                {
                                    exceededBudgetFor += " exceeded custom budget";
                                }

                            }
                        }
                    }

                    budgetListCursor.moveToNext();

                }
                // An overspent account puts its name and the localized word for account at the
                // start of the message; category and contact names are appended after commas.
                if(exceededBudgetFor.length() > 0)
                {
                    exceededMessage = accountName+ " "+context.getResources().getString(R.string.account);
                }

            }
            // The budget cursor is closed here, while the name cursor waits for the shared close
            // below.
            budgetListCursor.close();

        }
        //End account check


        //category check
        if (categoryId > 0) {

            // Same selection as the account block, with BUDGET_TYPE_CATEGORY and the category id.
            String where = "( "+Budget.IS_DELETED+" IS NULL  OR "+Budget.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND  " +
                    "(( " + Budget.TYPE + " = "+BUDGET_TYPE_CATEGORY+" AND " + Budget.TYPE_ID + " = " + categoryId + " AND " + Budget.DURATION + " != "+BUDGET_DURATION_CUSTOM+" )" +
                    " OR ( " + Budget.TYPE + " = "+BUDGET_TYPE_CATEGORY+" AND " + Budget.TYPE_ID + " = " + categoryId + " AND " + Budget.DURATION + " = " + BUDGET_DURATION_CUSTOM + " AND " + Budget.END_DATE + " >= " + today.getSerializedDate() + " ))";

            Cursor budgetListCursor = budgetContentResolver.query(Budget.CONTENT_URI, projectionForBudget, where, null,
                    Budget.DEFAULT_SORT_ORDER);

            if (budgetListCursor.getCount() > 0) {

                //get category name
                String whereString = "( "+Category.IS_DELETED+" IS NULL  OR "+Category.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND " + Category._ID + " = " + categoryId;

                 // Name lookup for the alert; an unknown or deleted category leaves categoryName
                 // as "".
                 categoryListCursor = budgetContentResolver.query(Category.CONTENT_URI, CategoryList.PROJECTION, whereString, null,
                        Category.DEFAULT_SORT_ORDER);

                categoryListCursor.moveToFirst();
                String categoryName = "";
                if(categoryListCursor.getCount() > 0){
                    categoryName = categoryListCursor.getString(
                            categoryListCursor.getColumnIndex(Category.CATERGORY_NAME));

                }
                //daily expenditure
                double dailyExpenditure = 0;
                double weeklyExpenditure = 0;
                double monthlyExpenditure = 0;
                double yearlyExpenditure = 0;
                double customExpenditure = 0;
                // The category's four period totals, computed once and shared by all of its budget
                // rows.
                dailyExpenditure = DBProvider.getPeriodTotalExpenditure(context,categoryId,Utils.BUDGET_DURATION_DAILY,
                        Utils.BUDGET_TYPE_CATEGORY,todayYear,todayMonth,todayDay,0,0,0);
                weeklyExpenditure = DBProvider.getPeriodTotalExpenditure(context,categoryId,Utils.BUDGET_DURATION_WEEKLY,
                        Utils.BUDGET_TYPE_CATEGORY,todayYear,todayMonth,todayDay,0,0,0);
                monthlyExpenditure = DBProvider.getPeriodTotalExpenditure(context,categoryId,Utils.BUDGET_DURATION_MONTHLY,
                        Utils.BUDGET_TYPE_CATEGORY,todayYear,todayMonth,todayDay,0,0,0);
                yearlyExpenditure = DBProvider.getPeriodTotalExpenditure(context,categoryId,Utils.BUDGET_DURATION_YEARLY,
                        Utils.BUDGET_TYPE_CATEGORY,todayYear,todayMonth,todayDay,0,0,0);
                budgetListCursor.moveToFirst();
                String exceededBudgetFor = "";
                for (int i = 0; i < budgetListCursor.getCount(); i++) {
                    //Daily Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_DAILY) {
                        if (dailyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded daily budget";
                            }

                        }
                    }
                    //Weekly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_WEEKLY) {
                        if (weeklyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded weekly budget";
                            }

                        }
                    }
                    //Monthly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_MONTHLY) {
                        if (monthlyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded monthly budget";
                            }

                        }
                    }
                    //Yearly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_YEARLY) {
                        if (yearlyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded yearly budget";
                            }

                        }
                    }
                    //Custom Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_CUSTOM) {
                        //calculate custom expenditure
                        DateSerializer startDate = new DateSerializer(budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.START_DATE)));
                        DateSerializer endDate = new DateSerializer(budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.END_DATE)));

                        if(endDate.getSerializedDate() >= today.getSerializedDate())
                        {
                            customExpenditure =  DBProvider.getPeriodTotalExpenditure(context,budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.TYPE_ID)),
                                    Utils.BUDGET_DURATION_CUSTOM,budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.TYPE)),
                                    startDate.getYear(),startDate.getMonth(),startDate.getDay(),endDate.getYear(),endDate.getMonth(),endDate.getDay());

                            if (customExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                                if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                                {
                                    exceededBudgetFor += " exceeded custom budget";
                                }

                            }
                        }
                    }

                    budgetListCursor.moveToNext();



                }
                // Appends ",name". When the account block added nothing, the message starts with a
                // comma, which is stripped before it is shown. Example: if only the category
                // "Food" is overspent, the message is ",Food" and is shown as "Food".
                if(exceededBudgetFor.length() > 0)
                {
                    exceededMessage += ","+categoryName;
                }

            }
            budgetListCursor.close();

        }
        //End category check


        //contact check
        if (contactId > 0) {

            // Same selection again, with BUDGET_TYPE_CONTACT and the contact id.
            String where = "( "+Budget.IS_DELETED+" IS NULL  OR "+Budget.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND  " +
                    "(( " + Budget.TYPE + " = "+BUDGET_TYPE_CONTACT+" AND " + Budget.TYPE_ID + " = " + contactId + " AND " + Budget.DURATION + " != "+BUDGET_DURATION_CUSTOM+" )" +
                    " OR ( " + Budget.TYPE + " = "+BUDGET_TYPE_CONTACT+" AND " + Budget.TYPE_ID + " = " + contactId + " AND " + Budget.DURATION + " = " + BUDGET_DURATION_CUSTOM + " AND " + Budget.END_DATE + " >= " + today.getSerializedDate() + " ))";

            Cursor budgetListCursor = budgetContentResolver.query(Budget.CONTENT_URI, projectionForBudget, where, null,
                    Budget.DEFAULT_SORT_ORDER);

            if (budgetListCursor.getCount() > 0) {
                //get contact name
                String whereString = "( "+Contact.IS_DELETED+" IS NULL  OR "+Contact.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND " + Contact._ID + " = " + contactId;

                 // Name lookup for the alert; an unknown or deleted contact leaves contactName as
                 // "".
                 contactListCursor = budgetContentResolver.query(Contact.CONTENT_URI, ContactsList.PROJECTION, whereString, null,
                        Contact.DEFAULT_SORT_ORDER);

                contactListCursor.moveToFirst();
                String contactName = "";
                if(contactListCursor.getCount() > 0){
                    contactName = contactListCursor.getString(
                            contactListCursor.getColumnIndex(Contact.CONTACT_NAME));

                }
                //daily expenditure
                double dailyExpenditure = 0;
                double weeklyExpenditure = 0;
                double monthlyExpenditure = 0;
                double yearlyExpenditure = 0;
                double customExpenditure = 0;
                // The contact's four period totals, computed once for all of its budget rows.
                dailyExpenditure = DBProvider.getPeriodTotalExpenditure(context,contactId,Utils.BUDGET_DURATION_DAILY,
                        Utils.BUDGET_TYPE_CONTACT,todayYear,todayMonth,todayDay,0,0,0);
                weeklyExpenditure = DBProvider.getPeriodTotalExpenditure(context,contactId,Utils.BUDGET_DURATION_WEEKLY,
                        Utils.BUDGET_TYPE_CONTACT,todayYear,todayMonth,todayDay,0,0,0);
                monthlyExpenditure = DBProvider.getPeriodTotalExpenditure(context,contactId,Utils.BUDGET_DURATION_MONTHLY,
                        Utils.BUDGET_TYPE_CONTACT,todayYear,todayMonth,todayDay,0,0,0);
                yearlyExpenditure = DBProvider.getPeriodTotalExpenditure(context,contactId,Utils.BUDGET_DURATION_YEARLY,
                        Utils.BUDGET_TYPE_CONTACT,todayYear,todayMonth,todayDay,0,0,0);
                budgetListCursor.moveToFirst();
                String exceededBudgetFor = "";
                for (int i = 0; i < budgetListCursor.getCount(); i++) {
                    //Daily Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_DAILY) {
                        if (dailyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded daily budget";
                            }

                        }
                    }
                    //Weekly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_WEEKLY) {
                        if (weeklyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded weekly budget";
                            }

                        }
                    }
                    //Monthly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_MONTHLY) {
                        if (monthlyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded monthly budget";
                            }

                        }
                    }
                    //Yearly Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_YEARLY) {
                        if (yearlyExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                            if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                            {
                                exceededBudgetFor += " exceeded yearly budget";
                            }

                        }
                    }
                    //Custom Budget
                    if (budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.DURATION)) == BUDGET_DURATION_CUSTOM) {
                        //calculate custom expenditure
                        DateSerializer startDate = new DateSerializer(budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.START_DATE)));
                        DateSerializer endDate = new DateSerializer(budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.END_DATE)));

                        if(endDate.getSerializedDate() >= today.getSerializedDate())
                        {
                            customExpenditure =  DBProvider.getPeriodTotalExpenditure(context,budgetListCursor.getLong(budgetListCursor.getColumnIndex(Budget.TYPE_ID)),
                                    Utils.BUDGET_DURATION_CUSTOM,budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.TYPE)),
                                    startDate.getYear(),startDate.getMonth(),startDate.getDay(),endDate.getYear(),endDate.getMonth(),endDate.getDay());

                            if (customExpenditure > budgetListCursor.getDouble(budgetListCursor.getColumnIndex(Budget.AMOUNT))) {
                                if(budgetListCursor.getInt(budgetListCursor.getColumnIndex(Budget.NOTIFY)) == Utils.BUDGET_NOTIFY_TRUE)
                                {
                                    exceededBudgetFor += " exceeded custom budget";
                                }

                            }
                        }
                    }

                    budgetListCursor.moveToNext();

                }
                if(exceededBudgetFor.length() > 0)
                {
                    // The contact name is appended the same way as the category name, so an
                    // account, a category and a contact can all appear in one alert.
                    exceededMessage += ","+contactName;
                }

            }
            budgetListCursor.close();

        }
        //End contact check

        if (categoryListCursor != null) {
            categoryListCursor.close();
        }
        if (accountListCursor != null) {
            accountListCursor.close();
        }
        if (contactListCursor != null) {
            contactListCursor.close();
        }
        //show a notification if budget is exceeded
        if(exceededMessage.length() > 0)
        {
            // Trims spaces, then drops one leading and one trailing comma so the joined names read
            // cleanly. Example: ",Food,Rent" becomes "Food,Rent", and an overspent account gives
            // text such as "Savings Account,Food" before the localized exceeded_budget prefix is
            // added.
            String msg = exceededMessage.trim();
            if(msg.startsWith(","))
            {
                msg = msg.substring(1,msg.length());
            }
            if(msg.endsWith(","))
            {
                msg = msg.substring(0, msg.length()-1);

            }
            exceededMessage = context.getResources().getString(R.string.exceeded_budget)+" "+msg;
            // One notification is posted for the whole check, however many entities or budgets
            // were overspent.
            showNotification(exceededMessage,context);
        }
        /* End budget exceeded notification*/
    }


    /**
     * Posts the budget alert under a random id, so a new alert sits beside earlier ones rather
     * than replacing them unless two random ids happen to match. Tapping it opens MainActivity
     * with the text in the MESSAGE extra. From API 26 a high-importance channel supplies the
     * lights and vibration; on older versions the ringer mode decides whether a sound, a vibration
     * or nothing follows.
     */
    private static void showNotification(String message,Context context) {


        Log.i("TAG", "Notifications Utils : " + message);

        Random random = new Random();
        // The same random value is both the PendingIntent request code and the notification id;
        // distinct request codes give each alert its own PendingIntent, so FLAG_UPDATE_CURRENT
        // does not overwrite the message extra of an earlier alert.
        int randomId = random.nextInt();
        Intent intent = new Intent(context, MainActivity.class);

        intent.putExtra(Utils.MESSAGE, message);
        // NEW_TASK is needed to start an activity from a context that is not an activity; together
        // with CLEAR_TASK, a tap replaces the app's existing task with a fresh MainActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; the intent's
        // extras cannot be changed by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, randomId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 16 and above the framework Notification.Builder is used; the else branch builds
        // through NotificationCompat for older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Log.i("Tag", "Greater or equal to 14 : "+Build.VERSION.SDK_INT);
            Notification.Builder builder;

            // From API 26 a notification must name a channel. createNotificationChannel with an id
            // that already exists does not add a second channel, and later calls do not change
            // that channel's importance, lights or vibration, so the first settings remain.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                CharSequence name = "Notification Channel One";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("Channel One", name, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);

                mChannel.enableVibration(true);
                // Vibration patterns alternate off and on durations in milliseconds, starting with
                // a 100 ms pause.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notificationManager.createNotificationChannel(mChannel);

                builder = new Notification.Builder(context, "Channel One");
            }
            else {

                builder = new Notification.Builder(context);
            }
            // setAutoCancel removes the alert when it is tapped; the title is the localized
            // budget_alert string and the text is the message built by checkIsBudgetExceeded.
            builder.setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(context.getResources().getString(R.string.budget_alert))
                    .setContentText(message)
                    .setAutoCancel(true);

            Notification notification = builder.build();

            // Visibility and the large icon are set on the built Notification's public fields;
            // VISIBILITY_PRIVATE shows a redacted version on a secure lock screen.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                notification.visibility = Notification.VISIBILITY_PRIVATE;
                Bitmap icon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

                notification.largeIcon = icon1;
            }

            notificationManager.notify(randomId, notification);
        } else {

            Log.i("Tag", "ShowNotification: TESTTTT");

            // Same alert built through NotificationCompat for versions below API 16; the inner
            // check limits the extenders, priority and lights to API 14 and 15.
            NotificationCompat.Builder pushNotificationBuilder = new NotificationCompat.Builder(context);

            if (Build.VERSION.SDK_INT >= 14) {

                NotificationCompat.WearableExtender wearableExtender =
                        new NotificationCompat.WearableExtender()
                                .setHintHideIcon(true)
                                .setBackground(BitmapFactory.decodeResource(context.getResources(),R.drawable.title_gradient_bg));
                NotificationCompat.CarExtender carExtender =
                        new NotificationCompat.CarExtender();
                pushNotificationBuilder.extend(wearableExtender);
                pushNotificationBuilder.extend(carExtender);

                pushNotificationBuilder.setSmallIcon(R.drawable.icon);
                pushNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

                pushNotificationBuilder.setPriority(Notification.PRIORITY_MAX);
                pushNotificationBuilder.setLights(Color.BLUE, 100, 300);


            }

            pushNotificationBuilder.setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(context.getResources().getString(R.string.budget_alert))
                    .setContentText(message)
                    .setAutoCancel(true);

            notificationManager.notify(randomId, pushNotificationBuilder.build());

        }

        // Vibrate
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // From API 26 the channel handles sound and vibration, so only older versions reach
            // this point: a normal ringer plays a sound and vibrates, vibrate mode only vibrates,
            // and silent mode does nothing.
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    playSoundAndVibrate(context);
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    OnlyVibrate(context);
                    break;
            }
        }

    }

    //method for saving the file with the given name & content.

    public static void SaveToFile(Context context,Resources resources,String name, String filecontent) {
        // Writes the text only when external storage is mounted. The file goes into a
        // BillsBudgetPlanner folder at the storage root, and the outcome is reported with a Toast.
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDPresent) {

            try {
                Toast.makeText(context, R.string.config_save_progress_text , Toast.LENGTH_SHORT).show();
                String root = Environment.getExternalStorageDirectory().getPath();
                String filepath = root + File.separator + "BillsBudgetPlanner" + File.separator;
                File dir = new File(filepath);

                if (!dir.exists()) {
                    // mkdir creates only this last folder level under the storage root.
                    dir.mkdir();
                }

                // save with \r\n line endings
                filecontent = filecontent.replace("\n", "\r\n");

                // replace characters not allowed in file names with _
                name = name.trim();
                // After trimming, spaces and characters that common file systems reject in names
                // become underscores. Example: "Q1 Bill: a/b?" becomes "Q1_Bill__a_b_".
                name = name.replace(" ", "_");
                name = name.replace("\\", "_");
                name = name.replace("/", "_");
                name = name.replace(":", "_");
                name = name.replace("*", "_");
                name = name.replace("?", "_");
                name = name.replace("\"", "_");
                name = name.replace("'", "_");
                name = name.replace("<", "_");
                name = name.replace(">", "_");
                name = name.replace("|", "_");

                // An existing file with the same name is reused, and opening a FileOutputStream on
                // it truncates it, so the new content replaces the old instead of being added
                // after it.
                File file = new File(filepath + name);
                boolean exists = file.exists();
                if (!exists) {
                    // Create a new file
                    file.createNewFile();
                }
                // Write text to file
                FileOutputStream fOut = new FileOutputStream(file);
                // Without an explicit charset the writer uses the platform default, which is UTF-8
                // on Android.
                OutputStreamWriter myOutWriter =
                        new OutputStreamWriter(fOut);
                try {
                    myOutWriter.append(filecontent);
                } finally {
                    // Closing the writer flushes the buffered text and closes fOut as well, also
                    // after a failed write; the second close has no further effect.
                    myOutWriter.close();
                }

                fOut.close();
                Toast.makeText(
                        context,
                        resources.getString(R.string.budget_details_amount_saved)+"  " + file.getAbsolutePath(),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any exception from creating the folder or file or from writing ends up here and
                // is reported as a Toast with its message.
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
                System.err.println(e.getStackTrace());
            }

        } else
            Toast.makeText(context, "No SD card found.", Toast.LENGTH_SHORT)
                    .show();
    }


    //method returns order by string for sorting the payment display.
    public static String getPaymentOrderBy(int dateFilterPosition) {

        String orderBy = Payment.DEFAULT_SORT_ORDER;

        return orderBy;

    }

    // method for getting the first date (Sunday) of the week containing the given date.
    public static long getFirstDateOfWeek(int year, int month, int day) {

        // Calendar starts at the current moment, and set(year, month, day) replaces only the date
        // fields, so month is zero-based as in Calendar.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // With Sunday as the first day of the week, setting DAY_OF_WEEK to SUNDAY moves to the
        // Sunday that starts the given date's week. Example: a Wednesday moves back three days,
        // and a Sunday stays where it is.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DATE);

        // Hour and minute are passed as 0, so the result is the start of that Sunday whatever time
        // the Calendar held.
        DateSerializer dateObj = new DateSerializer(y, m, d, 0, 0);

        long date = dateObj.getSerializedDate();
        return date;
    }

    /**
     * Multiplies by the display density and rounds to the nearest whole pixel by adding 0.5 before
     * truncating. Example: 10 at density 2.0 gives 20, and 7 at density 1.5 gives 10.5 + 0.5 = 11.
     */
    public static int getDipsFromPixel(int pixels, Context context) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    /**
     * Copies the entries into a LinkedHashMap in ascending natural key order and returns it typed
     * as HashMap; iterating the result yields the keys sorted, and the input map is left as it
     * was.
     */
    public static <K extends Comparable, V extends Comparable> HashMap<K, V> sortByKeys(Map<K, V> inputMap) {
        List<K> keys = new LinkedList<K>(inputMap.keySet());
        Collections.sort(keys);

        //LinkedHashMap will keep the keys in the order they are inserted
        //which is currently sorted on natural ordering
        HashMap<K,V> sortedMap = new LinkedHashMap<K,V>();
        for(K key: keys){
            sortedMap.put(key, inputMap.get(key));
        }

        return sortedMap;
    }

    /**
     * Returns the occurrence after givenDate for a repeat code. Day and week codes add whole days
     * of 86,400,000 ms and keep the time of day. Month and year codes move to the target month and
     * place the date on selectedDay at 00:00, or on the month's last day when the month is
     * shorter. A code that matches no branch, such as REPEAT_NO, returns givenDate unchanged.
     * Example: TWO_WEEKS adds 1,209,600,000.
     */
    public static long calculateNextPaymentDate(int repeatType, long givenDate, int selectedDay) {
        long nextPaymentDate = givenDate;
        if (repeatType == REPEAT_DAILY) {
            nextPaymentDate = givenDate + 86400000; //Add one day
        } else if (repeatType == REPEAT_WEEKLY) {
            // The long literal makes these products use long arithmetic rather than int.
            nextPaymentDate = givenDate + (86400000l * 7); //Add seven days as next 7 days
        } else if (repeatType == REPEAT_TWO_WEEKS) {
            nextPaymentDate = givenDate + (86400000l * 14); // Add 14 days (two weeks)
        } else if (repeatType == REPEAT_THREE_WEEKS) {
            nextPaymentDate = givenDate + (86400000l * 7 * 3); // Add 21 days (three weeks)
        } else if (repeatType == REPEAT_FOUR_WEEKS) {
            // FOUR_WEEKS adds 7 + 21 = 28 days. The following codes build their spans the same
            // way: FIVE is 21 + 14 = 35 days, SIX is 21 + 21 = 42, SEVEN is 21 + 21 + 7 = 49 and
            // EIGHT is 21 + 21 + 14 = 56.
            nextPaymentDate = givenDate + (86400000l * 7) + (86400000l * 7 * 3);//Add seven days + (three weeks)
        } else if (repeatType == REPEAT_FIVE_WEEKS) {
            nextPaymentDate = givenDate + (86400000l * 7 * 3) + (86400000l * 14); // Add (three weeks) + (two weeks)
        } else if (repeatType == REPEAT_SIX_WEEKS) {
            nextPaymentDate = givenDate + (86400000l * 7 * 3) + (86400000l * 7 * 3); // Add(three weeks) + (three weeks)
        } else if (repeatType == REPEAT_SEVEN_WEEKS) {
            nextPaymentDate = givenDate + (86400000l * 7 * 3) + (86400000l * 7 * 3) + (86400000l * 7); // Add (three weeks) + (three weeks) + seven days
        } else if (repeatType == REPEAT_EIGHT_WEEKS) {
            nextPaymentDate = givenDate + (86400000l * 7 * 3) + (86400000l * 7 * 3) + (86400000l * 14); // Add (three weeks) + (three weeks) + two weeks
        } else if (repeatType == REPEAT_MONTHLY) {

            // The new date takes its day from selectedDay, not from givenDate, so a payment that
            // was pulled back in a short month returns to its chosen day in the next one.
            DateSerializer dateObj = new DateSerializer(givenDate);

            int dayOfMonth = dateObj.getDay();
            int month = dateObj.getMonth();
            int year = dateObj.getYear();
            Log.i("DD", year + " - " + month + " - " + dayOfMonth + "  given date ");
            if (month == 11) {
                // December rolls over to January of the following year (zero based months)
                year = year + 1;
                month = 0;
            } else {
                month = month + 1;
            }

            // use the selected day, or the last day of the month if the month is shorter
            Calendar cal = Calendar.getInstance();
            // getActualMaximum on the first of the target month gives that month's length, leap
            // years included. Example: selectedDay 31 with a 30-day target month gives the 30th;
            // with a 31-day month it gives the 31st.
            cal.set(year, month, 1);
            int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (max >= selectedDay) {
                DateSerializer newDate = new DateSerializer(year, month, selectedDay, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " > new ");
            } else {
                DateSerializer newDate = new DateSerializer(year, month, max, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " < new ");
            }

        } else if (repeatType == REPEAT_TWO_MONTHS) {

            DateSerializer dateObj = new DateSerializer(givenDate);

            int dayOfMonth = dateObj.getDay();
            int month = dateObj.getMonth();
            int year = dateObj.getYear();

            // add two months as next date of occurrence
            // if the month index passes 11, wrap it around and add one year

            if ((month + 2) > 11) {

                // Two months ahead with a year wrap gives a month index of month + 2 - 12.
                // Example: month 10 gives 0 and month 11 gives 1, both in the following year.
                month = month - 12 + 1 + 1;
                year = year + 1;

            } else {
                month = month + 2;
            }

            // use the selected day, or the last day of the month if the month is shorter
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, 1);
            int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (max >= selectedDay) {
                DateSerializer newDate = new DateSerializer(year, month, selectedDay, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " > new ");
            } else {
                DateSerializer newDate = new DateSerializer(year, month, max, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " < new ");
            }

        } else if (repeatType == REPEAT_THREE_MONTHS) {

            DateSerializer dateObj = new DateSerializer(givenDate);

            int dayOfMonth = dateObj.getDay();
            int month = dateObj.getMonth();
            int year = dateObj.getYear();

            // add three months as next date of occurrence
            // if the month index passes 11, wrap it around and add one year

            if ((month + 3) > 11) {
                // Example: month 10 plus three wraps to 1 in the following year, while month 8
                // stays in the same year as 11.
                month = month - 12 + 3;
                year = year + 1;
            } else {
                month = month + 3;
            }

            Calendar cal = Calendar.getInstance();
            cal.set(year, month, 1);
            int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (max >= selectedDay) {
                DateSerializer newDate = new DateSerializer(year, month, selectedDay, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " > new ");
            } else {
                DateSerializer newDate = new DateSerializer(year, month, max, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " < new ");
            }
        } else if (repeatType == REPEAT_SIX_MONTHS) {

            DateSerializer dateObj = new DateSerializer(givenDate);

            int dayOfMonth = dateObj.getDay();
            int month = dateObj.getMonth();
            int year = dateObj.getYear();

            // add 6 months as next date of occurrence
            // if the month index passes 11, wrap it around and add one year

            if ((month + 6) > 11) {
                // Example: month 7 plus six wraps to 1 in the following year, while month 5
                // becomes 11 in the same year.
                month = month - 12 + 6;
                year = year + 1;
            } else {
                month = month + 6;
            }

            Calendar cal = Calendar.getInstance();
            cal.set(year, month, 1);
            int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (max >= selectedDay) {
                DateSerializer newDate = new DateSerializer(year, month, selectedDay, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " > new ");
            } else {
                DateSerializer newDate = new DateSerializer(year, month, max, 0, 0);
                nextPaymentDate = newDate.getSerializedDate();
                Log.i("DD", newDate.getYear() + " - " + newDate.getMonth() + " - " + newDate.getDay() + " < new ");
            }
        } else if (repeatType == REPEAT_YEARLY) {

            DateSerializer dateObj = new DateSerializer(givenDate);

            int dayOfMonth = dateObj.getDay();
            int month = dateObj.getMonth();
            int year = dateObj.getYear();

            // Same month one year later. selectedDay is held to that month's length, so a
            // selectedDay of 29 in February lands on the 28th in a year without a leap day.
            int nextAddedYear = year + 1;

            // use the selected day, or the last day of the month if it is shorter in the next year
            Calendar cal = Calendar.getInstance();
            cal.set(nextAddedYear, month, 1);
            int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if (max >= selectedDay) {
                nextPaymentDate = new DateSerializer(nextAddedYear, month, selectedDay, 0, 0).getSerializedDate();
            } else {
                nextPaymentDate = new DateSerializer(nextAddedYear, month, max, 0, 0).getSerializedDate();
            }
        }

        return nextPaymentDate;
    }

    /**
     * Posts a payment for each live, unpaid auto-pay bill due by the end of today, marks the bill
     * paid and runs the budget check for its account, category and contact. Bills are handled one
     * at a time. The payment row is written before the bill's status changes, and an existing
     * payment for the same bill is updated rather than duplicated.
     */
    public static void automaticallyMarkBillPaid(Context context)
    {
        /* 1 Get Auto pay Bills
           2. Loop through each bill and insert payment table
           3.update status of the bill
        */

        String where;

        ContentResolver cr = context.getContentResolver();

        //unpaid auto pay bills due until the end of today
        DateSerializer today = new DateSerializer();
        // Setting the time to 23:59 makes a bill due at any minute of today eligible, while bills
        // due on later days are excluded.
        DateSerializer todayMaxTime = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 23, 59);

        where = "( "+Bill.IS_DELETED+" IS NULL  OR "+Bill.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND " + Bill.STATUS + " != " + Utils.TASK_STATE_PAID + " AND " + Bill.PAYMENT_DATE + " <= " + todayMaxTime.getSerializedDate() + " AND "+Bill.IS_AUTO_PAY+" = "+Utils.AUTO_PAY_YES;

        String[] projection = {
                Bill._ID,
                Bill.ACCOUNT_ID,
                Bill.CONTACT_ID,
                Bill.CATERGORY_ID,
                Bill.CONTACT_NAME,
                Bill.AMOUNT,
                Bill.PAYMENT_MODE,
                Bill.REMIND_BEFORE,
                Bill.PAYMENT_DATE,
                Bill.DESCRIPTION,
                Bill.REMINDER_DATE,
                Bill.TYPE,
                Bill.STATUS,
        };

        // A null cursor skips all the work; otherwise each row is one bill to settle.
        Cursor billsCursor = cr.query(Bill.CONTENT_URI, projection, where , null,
                Bill.DEFAULT_SORT_ORDER);
        long billId = 0;
        if(billsCursor != null)
        {
            while (billsCursor.moveToNext())
            {

                billId = 0;
                long accountId = 0;
                long categoryId = 0;
                long contactId = 0;
                String contactName = "";
                double amount = 0;
                int paymentMode = Utils.PAYMENT_MODE_CASH;
                int remindBefore = Utils.REMINDER_BEFORE_NO_REMINDER;
                int type = 0;
                String description = "";
                long paypentDate = 0;

                //get values from cursor
                billId = billsCursor.getLong(billsCursor.getColumnIndex(Bill._ID));
                accountId = billsCursor.getLong(billsCursor.getColumnIndex(Bill.ACCOUNT_ID));
                categoryId = billsCursor.getLong(billsCursor.getColumnIndex(Bill.CATERGORY_ID));
                contactId = billsCursor.getLong(billsCursor.getColumnIndex(Bill.CONTACT_ID));
                contactName = billsCursor.getString(billsCursor.getColumnIndex(Bill.CONTACT_NAME));
                amount = billsCursor.getDouble(billsCursor.getColumnIndex(Bill.AMOUNT));
                paymentMode = billsCursor.getInt(billsCursor.getColumnIndex(Bill.PAYMENT_MODE));
                remindBefore = billsCursor.getInt(billsCursor.getColumnIndex(Bill.REMIND_BEFORE));
                type = billsCursor.getInt(billsCursor.getColumnIndex(Bill.TYPE));
                description = billsCursor.getString(billsCursor.getColumnIndex(Bill.DESCRIPTION));
                paypentDate = billsCursor.getLong(billsCursor.getColumnIndex(Bill.PAYMENT_DATE));

                // The payment copies the bill's fields. PAYMENT_DATE keeps the bill's due date,
                // CREATED_DATE is now, STATUS is cleared, and BILL_ID links the payment back to
                // the bill and is the key for the lookup below.
                ContentValues values1 = new ContentValues();
                //update payment content provider for storage

                values1.put(Payment.BILL_ID,""+billId);
                values1.put(Payment.TYPE, "" + type);
                values1.put(Payment.ACCOUNT_ID, accountId);
                values1.put(Payment.CATERGORY_ID, categoryId);
                values1.put(Payment.AMOUNT, "" + amount);
                values1.put(Bill.CONTACT_ID, contactId);
                values1.put(Bill.CONTACT_NAME, contactName);
                values1.put(Payment.PAYMENT_MODE, "" + paymentMode);
                values1.put(Payment.STATUS, Utils.PAYMENT_STATUS_CLEARED);
                values1.put(Payment.PAYMENT_DATE, paypentDate);
                values1.put(Payment.DESCRIPTION, description);
                values1.put(Payment.CREATED_DATE, today.getSerializedDate());


                // Finds live payments already linked to this bill. If there are any, each one is
                // updated with the same values instead of inserting another, so settling the same
                // bill again still leaves one set of payment rows.
                String paymentWhere = "( "+Payment.IS_DELETED+" IS NULL  OR "+Payment.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND " + Payment.BILL_ID + " = " + billId;
                String[] paymentProjection = {
                        Payment._ID,
                        Payment.BILL_ID,
                };

                Cursor paymentCursor = cr.query(Payment.CONTENT_URI, paymentProjection, paymentWhere , null,
                        Payment.DEFAULT_SORT_ORDER);

                if(paymentCursor.getCount() > 0)
                {
                    paymentCursor.moveToFirst();
                    long pId = 0;
                    for(int i = 0; i < paymentCursor.getCount(); i++)
                    {
                        pId = paymentCursor.getLong(paymentCursor.getColumnIndex(Payment._ID));

                        Uri paymentInfoUri = ContentUris.withAppendedId(Payment.CONTENT_URI, pId);

                        cr.update(paymentInfoUri,values1,paymentWhere,null);
                        paymentCursor.moveToNext();
                    }
                }
                else{
                    // With no payment yet for this bill, a new row is inserted.
                    cr.insert(Payment.CONTENT_URI, values1);
                }

                if (paymentCursor != null)
                {
                    paymentCursor.close();
                }

                //update bill
                ContentValues billValues = new ContentValues();
                // Setting the status to paid is what keeps this bill out of the query on the next
                // run.
                billValues.put(Bill.STATUS, Utils.TASK_STATE_PAID);
                Uri updateBillUri = ContentUris.withAppendedId(Bill.CONTENT_URI, billId);
                cr.update(updateBillUri,billValues,null,null);


                /*Budget exceeded check*/
                Utils.checkIsBudgetExceeded(context, accountId, categoryId, contactId);

            }

        }
        if (billsCursor != null)
        {
            billsCursor.close();
        }
    }

    /**
     * Catches up recurring payments and account transfers whose next date falls by the end of
     * today. For each such row it inserts one payment per missed occurrence and advances the date
     * with calculateNextPaymentDate. It stops when the date passes the row's end date or today, or
     * when the row does not repeat, and then stores the new next date on the row. Example: a
     * weekly rule due 15 days ago gets entries 15, 8 and 1 days ago and a next date 6 days ahead.
     */
    public static void addRecurrentTransaction(Context context)
    {
        /* Get RecurrentPayment Table withdate less than today from new date

               1. Get details from recursive payment
               2.Add a expense or transaction based on requirement
               3.Update the recurrent payment where nextpayment date should increase as per requirement
         */

        String[] projection;
        String where;

		/* Get All Recurrent Payment where next payment date is less than today */


        ContentResolver cr = context.getContentResolver();

        DateSerializer today = new DateSerializer();
        DateSerializer todayMinimumTime = new DateSerializer(today.getYear(),today.getMonth(),today.getDay(), 0, 0);

        // Next dates up to 23:59 today count as due.
        DateSerializer todayMaxTime = new DateSerializer(today.getYear(), today.getMonth(), today.getDay(), 23, 59);

        where = "( "+Recursive.IS_DELETED+" IS NULL  OR "+Recursive.IS_DELETED+" != "+Utils.IS_DELETED+" )  AND " + Recursive.NEXT_PAYMENT_DATE + " <= " + todayMaxTime.getSerializedDate() + " AND ( " + Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " = " + Utils.RECURRENT_TYPE_PAYMENT+" OR "+Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " = "+Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER +" ) ";
        projection = new String[]{
                Recursive._ID,
                Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID,
                Recursive.AMOUNT,
                Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID,
                Recursive.CONTACT_ID,
                Recursive.CONTACT_NAME,
                Recursive.DESCRIPTION,
                Recursive.IS_AUTO_PAY,
                Recursive.IS_DELETED,
                Recursive.NEXT_PAYMENT_DATE,
                Recursive.PAYMENT_DATE,
                Recursive.PAYMENT_MODE,
                Recursive.RECURSIVE_END_DATE,
                Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER,
                Recursive.RECURSIVE_TYPE,
                Recursive.REMIND_BEFORE,
                Recursive.REMINDER_DATE,
                Recursive.TYPE
        };

        Cursor recursiveCursor = cr.query(Recursive.CONTENT_URI, projection, where, null,
                Recursive.DEFAULT_SORT_ORDER);
        // A null cursor skips the catch-up; the close below checks for null again.
        if (recursiveCursor != null)
        {


            long recId = 0;
            long nextPaymentDate = 0;
            long recursiveType = 0;
            long recursiveEndDate = 0;

            // insert record in payment table with the informations of recursive table
            while (recursiveCursor.moveToNext())
            {

                recId = 0;
                nextPaymentDate = 0;
                recursiveType = 0;
                recursiveEndDate = 0;

                //get values from cursor
                nextPaymentDate = recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.NEXT_PAYMENT_DATE));
                recId = recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive._ID));

                // Inner catch-up loop: each pass posts one occurrence, then moves nextPaymentDate
                // on or sets it to NO_NEXT_PAYMENT, and the three checks at the top end the loop.
                // The query admits only the two kinds of row handled below, so each pass enters
                // one of the branches.
                while (true)
                {
                    // 0 and NO_NEXT_PAYMENT both mean nothing more is scheduled; such rows are
                    // written back unchanged by the update after the loop.
                    if (nextPaymentDate == 0 || nextPaymentDate == Utils.NO_NEXT_PAYMENT)
                    {
                        Log.i("Tag", "ND is 0 or no next " + nextPaymentDate);
                        break;
                    }
                    recursiveEndDate = recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.RECURSIVE_END_DATE));

                    // An occurrence after RECURSIVE_END_DATE is not posted. A stored end date of 0
                    // stops the loop before the first posting, because any positive next date is
                    // greater.
                    if(nextPaymentDate > recursiveEndDate)
                    {
                        Log.i("Tag", "ND isgreater than end date " + nextPaymentDate + " -  " + recursiveEndDate);
                        break;
                    }
                    // Occurrences after today are left for a later run; the date that stopped the
                    // loop is the one that gets stored.
                    if(nextPaymentDate > todayMaxTime.getSerializedDate())
                    {
                        Log.i("Tag", "ND isgreater than today date " + nextPaymentDate + " -  " + todayMaxTime.getSerializedDate());
                        break;
                    }
                    // The row's kind picks the branch. Both branches copy the amount string,
                    // description and dates the same way and link the new row back through
                    // RECURSIVE_PAYMENT_ID.
                    if(recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER)) == Utils.RECURRENT_TYPE_PAYMENT)
                    {
                        //Add new income or expense
                        ContentValues paymentValues = new ContentValues();
                        paymentValues.put(Payment.ACCOUNT_ID, recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID)));
                        paymentValues.put(Payment.CATERGORY_ID, recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID)));

                        paymentValues.put(Payment.CONTACT_ID, recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.CONTACT_ID)));
                        paymentValues.put(Payment.CONTACT_NAME, recursiveCursor.getString(recursiveCursor.getColumnIndex(Recursive.CONTACT_NAME)));
                        paymentValues.put(Payment.AMOUNT, recursiveCursor.getString(recursiveCursor.getColumnIndex(Recursive.AMOUNT)));
                        //use the next payment date with the time of the payment date
                        DateSerializer tempPd = new DateSerializer(nextPaymentDate);
                        DateSerializer pd = new DateSerializer(recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.PAYMENT_DATE)));
                        tempPd.setHours(pd.getHours());
                        tempPd.setMinutes(pd.getMinutes());



                        paymentValues.put(Payment.PAYMENT_DATE, tempPd.getSerializedDate());
                        paymentValues.put(Payment.DESCRIPTION,recursiveCursor.getString(recursiveCursor.getColumnIndex(Recursive.DESCRIPTION)));

                        //set created date
                        DateSerializer currentDate = new DateSerializer();
                        paymentValues.put(Payment.CREATED_DATE, currentDate.getSerializedDate()); //storing serialized date

                        //set type income expense or transfer
                        paymentValues.put(Payment.TYPE, recursiveCursor.getString(recursiveCursor.getColumnIndex(Recursive.TYPE)));

                        paymentValues.put(Payment.RECURSIVE_PAYMENT_ID,recId);

                        cr.insert(Payment.CONTENT_URI, paymentValues);

                        recursiveType = recursiveCursor.getInt(recursiveCursor.getColumnIndex(Recursive.RECURSIVE_TYPE));
                        if (recursiveType != Utils.REPEAT_NO)
                        {
                            // pd.getDay() is the day of month of the original payment, so monthly
                            // rules keep returning to it. Example: a rule first paid on the 31st
                            // lands on the 30th of a 30-day month and then on the 31st of the next
                            // 31-day month.
                            nextPaymentDate = calculateNextPaymentDate((int) recursiveType, nextPaymentDate, pd.getDay());
                            Log.i("TAG", "ND : " + nextPaymentDate);
                        }
                        else
                        {
                            // A non-repeating rule posts once and is then set to NO_NEXT_PAYMENT,
                            // which ends this loop at the next check.
                            nextPaymentDate = Utils.NO_NEXT_PAYMENT;
                        }

                    }
                    else if(recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER)) == Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER)
                    {
                        //Add new account transfer for this specific date
                        DateSerializer currentDateSerializer = new DateSerializer();

                        ContentValues paymentValues = new ContentValues();
                        // Transfers read the shared Recursive columns as source and destination
                        // account ids and are stored with Payment.TYPE set to ACCOUNT_TRANSFER;
                        // unlike the payment branch, they copy no contact or category.
                        paymentValues.put(Payment.TYPE,ACCOUNT_TRANSFER);
                        paymentValues.put(Payment.SOURCE_ACCOUNT_ID, recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID)));
                        paymentValues.put(Payment.DESTINATION_ACCOUNT_ID, recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID)));
                        paymentValues.put(Payment.AMOUNT,recursiveCursor.getString(recursiveCursor.getColumnIndex(Recursive.AMOUNT)));

                        //use the next payment date with the time of the payment date
                        DateSerializer tempPd = new DateSerializer(nextPaymentDate);
                        DateSerializer pd = new DateSerializer(recursiveCursor.getLong(recursiveCursor.getColumnIndex(Recursive.PAYMENT_DATE)));
                        tempPd.setHours(pd.getHours());
                        tempPd.setMinutes(pd.getMinutes());
                        paymentValues.put(Payment.PAYMENT_DATE,tempPd.getSerializedDate());

                        paymentValues.put(Payment.DESCRIPTION,recursiveCursor.getString(recursiveCursor.getColumnIndex(Recursive.DESCRIPTION)));
                        paymentValues.put(Payment.CREATED_DATE, currentDateSerializer.getSerializedDate());
                        paymentValues.put(Payment.RECURSIVE_PAYMENT_ID,recId);



                        cr.insert(Payment.CONTENT_URI, paymentValues);

                        recursiveType = recursiveCursor.getInt(recursiveCursor.getColumnIndex(Recursive.RECURSIVE_TYPE));
                        if (recursiveType != Utils.REPEAT_NO)
                        {
                            nextPaymentDate = calculateNextPaymentDate((int) recursiveType, nextPaymentDate, pd.getDay());
                            Log.i("Tag",""+ nextPaymentDate +" ND");
                        }
                        else
                        {
                            nextPaymentDate =Utils.NO_NEXT_PAYMENT;
                        }
                    }
                }
                ContentValues values1 = new ContentValues();
                // The final date is written even when nothing was posted, so the row then holds
                // the date that stopped the loop: one after today, one after the end date, 0, or
                // NO_NEXT_PAYMENT.
                values1.put(Recursive.NEXT_PAYMENT_DATE,nextPaymentDate);
                Uri updateBillUri = ContentUris.withAppendedId(Recursive.CONTENT_URI, recId);
                cr.update(updateBillUri,values1,null,null);

            }

        }

        if (recursiveCursor != null)
        {
            recursiveCursor.close();
        }
    }
    public static String getRandomColor()
    {
        // Builds "#" followed by six hex digits. Math.round(Math.random() * 15) yields an index
        // from 0 to 15, so each digit stays in range. Example result: "#3FA0C2".
        String random_value = "#";
        String char_value[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8","9", "A", "B", "C", "D", "E", "F" };
        for( int i=0; i<6; i++ )
        {
            int index = (int) Math.round(Math.random()*15);
            random_value += char_value[index];
        } //random Value
        return random_value;
    }

    /**
     * Shows a one-button dialog that offers the upgrade; tapping the button dismisses the dialog
     * and opens InAppPurchase. Text and button colors come from the saved AppTheme, and the two
     * backgrounds change only when the dark-theme preference is on.
     */
    public static void showUpgradeDialog(Context context)
    {
        // A final copy of the context so that the click listener below can use it.
        final Context context1 = context;
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);

        dialog.setContentView(R.layout.dialog);
        Resources res = context.getResources();
        TextView textTitle = (TextView) dialog.findViewById(R.id.title);
        Utils.setTitleFont(textTitle, context);
        TextView tvText = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button yesButton = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);

        textTitle.setText(R.string.download_pro);
        tvText.setText(res.getString(R.string.download_pro_message));
        yesButton.setText(R.string.upgrade_fullversion);

        //set the required actions
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                //start In app purchase activity here
                context1.startActivity(new Intent(context1, InAppPurchase.class));

            }
        });

        // Only the upgrade button is offered; the second button from the shared dialog layout is
        // hidden.
        noButton.setVisibility(Button.GONE);

        AppTheme theme = Preferences.getAppTheme(context);
        LinearLayout mainLayout = dialog.findViewById(R.id.mainLayout);
        LinearLayout titleLayout = dialog.findViewById(R.id.titleLayout);
        if (Preferences.getIsDarkTheme(context)) {
            mainLayout.setBackgroundColor(theme.getBackgroundColor());
            titleLayout.setBackgroundColor(theme.getHeaderLineColor());
        }
        textTitle.setTextColor(theme.getTitleColor());
        // A theme text color of 0 leaves the layout's own color in place.
        if(theme.getTextColor() != 0)
        {
            tvText.setTextColor(theme.getTextColor());
        }
        // The main button gets either a drawable or a flat color, whichever the theme provides.
        if (theme.isMainButtonImage()) {
            yesButton.setBackgroundResource(theme.getMainButtonImage());
        } else {
            yesButton.setBackgroundColor(theme.getMainButtonColor());
        }
        yesButton.setTextColor(theme.getMainButtonTextColor());

        dialog.show();
    }

    public static void setTitleFont(TextView textView,Context context)
    {
    }

    /**
     * Returns an id of the form "<0 to 1000>-<32 hex characters>", made from a random number and a
     * UUID with its dashes removed, for example "417-" followed by 32 hex characters. It checks
     * that no row at uri already holds that value in columnName and draws a new one on a match.
     * Because the value contains only digits, lowercase hex letters and one dash, it can be placed
     * between single quotes in the where clause.
     */
    public static String generateSynId(Context context, Uri uri, String columnName)
    {
        String synId = "";

        UUID uid = UUID.randomUUID();
        String uuid = uid.toString();
        uuid = uuid.replaceAll("-", "");
        Random random = new Random();

        // random prefix from 0 to 1000
        int ranVal = random.nextInt(1000+1);

       synId = ""+ranVal+"-"+uuid;

        String where = ""+columnName+" = '"+synId+"'";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{Account._ID},where, null,null);
        // A match means the id is taken, so the cursor is closed first and a fresh id is drawn
        // recursively until a free one is found.
        if(cursor.getCount() > 0)
        {
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {

            }
            synId = generateSynId(context, uri, columnName);
        }
        else{
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {

            }
        }

        return synId;
    }

    public static long getSerializedDate(long serializedDate)
    {
        // Returns the value after a round trip through DateSerializer, so the result is in the
        // form that class produces from its constructor.
        long date=new DateSerializer(serializedDate).getSerializedDate();
        return date;
    }

    /**
     * Plays the default notification sound once on the alarm stream and vibrates for 300 ms. If no
     * notification sound is set, the default alarm sound is tried. Any exception is swallowed,
     * which also skips the vibration when an earlier step fails.
     */
    static void playSoundAndVibrate(Context context)
    {

        final MediaPlayer mediaPlayer = new MediaPlayer();
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (sound == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (sound == null) {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            }
        }

        try {
            mediaPlayer.setDataSource(context, sound);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Because the sound goes out on the alarm stream, it plays only when the ringer is in
            // normal mode and the alarm volume is not zero.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

                // The stream type must be set before prepare(), and this synchronous prepare()
                // blocks until the sound is ready to start.
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                {
                    @Override
                    public void onSeekComplete(MediaPlayer mp)
                    {
                        mediaPlayer.stop();
                    }

                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        // Releasing on completion frees the player's native resources once the
                        // sound has played to the end.
                        mediaPlayer.release();
                    }

                });
            }
            // The vibration runs whether or not the sound played, as long as no earlier call
            // threw.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // Vibrate for 300 milliseconds
            v.vibrate(300);
        }
        catch (Exception e)
        {

        }
    }

    static void OnlyVibrate(Context context)
    {

        try
        {
            // Vibrates for 300 ms; failures such as a missing VIBRATE permission are swallowed.
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 300 milliseconds
            v.vibrate(300);
        }
        catch (Exception e)
        {

        }
    }

    public static String getTodayQuote(Context context)
    {
        ArrayList<String> quotes = new ArrayList<>();
        quotes.add("Beware of little expenses. A small leak will sink a great ship  \n   Benjamin Franklin");
        quotes.add("Inflation is taxation without legislation  \n  Milton Friedman");
        quotes.add("The stock market is a device for transferring money from the impatient to the patient  \n  Warren Buffett");
        quotes.add("A budget is telling your money where to go instead of wondering where it went  \n  Dave Ramsey");
        quotes.add("It’s not your salary that makes you rich, it’s your spending habits  \n  Charles Jaffe");
        quotes.add("Don’t tell me where your priorities are. Show me where you spend your money and I’ll tell you what they are  \n  James Frick");
        quotes.add("Every time you borrow money, you’re robbing your future self  \n  Nathan Morris");
        quotes.add("Just because you can afford it doesn’t mean you should buy it  \n  Suze Orman");
        quotes.add("You’ve got to tell your money what to do or it will leave  \n  Dave Ramsey");
        quotes.add("Never spend your money before you have it  \n  Thomas Jefferson");
        quotes.add("The secret to getting ahead is getting started  \n  Mark Twain");
        quotes.add("Personal finance is only 20% head knowledge. It’s 80% behavior!  \n  Dave Ramsey");
        quotes.add("I try not to borrow, first you borrow then you beg.  \n  Ernest Hemingway");
        quotes.add("You don't have to be like most people around you, because most people never become truly rich and wealthy.  \n  Manoj Arora");
        quotes.add("Too many people spend money they earned to buy things they don't want to impress people that they don't like.  \n  Will Rogers");
        quotes.add("A wise person should have money in their head, but not in their heart.  \n  Jonathan Swift");
        quotes.add("The stock market is filled with individuals who know the price of everything, but the value of nothing.  \n  Phillip Fisher");
        quotes.add("Invest in yourself. Your career is the engine of your wealth.  \n  Paul Clitheroe");
        quotes.add("An investment in knowledge pays the best interest  \n  Benjamin Franklin");
        quotes.add("It’s good to have money and the things that money can buy, but it’s good, too, to check up once in a while and make sure that you haven’t lost the things that money can’t buy.  \n  George Horace Lorimer");
        quotes.add("You must gain control over your money or the lack of it will forever control you.  \n  Dave Ramsey");
        quotes.add("Empty pockets never held anyone back. Only empty heads and empty hearts can do that.  \n  Norman Vincent Peale");
        quotes.add("I would not pre-pay. I would invest instead and let the investments cover it  \n  Dave Ramsey");
        quotes.add("Money is a good servant but a bad master  \n  Francis Bacon, Sr.");
        quotes.add("The avoidance of taxes is the only intellectual pursuit that still carries any reward  \n  John Maynard Keynes");
        quotes.add("Every time you borrow money, you're robbing your future self  \n  Nathan W. Morris");
        quotes.add("The first rule in making money is not to lose it  \n  Steven J. Lee");
        quotes.add("Formal education will make you a living; self-education will make you a fortune  \n  Jim Rohn");
        quotes.add("Don’t let money run your life, let money help you run your life better  \n  John Rampton ");
        quotes.add("Rule No. 1 : Never lose money. Rule No. 2 : Never forget Rule No. 1  \n  Warren Buffett");
        quotes.add("A man always has two reasons for what he does--a good one, and the real one.  \n  J.P. Morgan");
        quotes.add("Forecasts may tell you a great deal about the forecaster; they tell you nothing about the future  \n  Warren Buffett");
        quotes.add("The goal of retirement is to live off your assets-not on them  \n  Frank Eberhart");
        quotes.add("You attract poverty when you lack value for time  \n  Sunday Adelaja");
        quotes.add("The mutual fund industry has been built, in a sense, on witchcraft  \n  John C. Bogle");
        quotes.add("The first rule in making money is not to lose it  \n  Steven J. Lee");
        quotes.add("Knowing what to do with time is the key to being productive  \n  Sunday Adelaja");
        quotes.add("Not money, Not skills, but Time is the biggest lever for massive wealth creation  \n  Manoj Arora");
        quotes.add("Don't wait for better Investment options, Invest and then wait for better time  \n  Ankit Samrat");
        quotes.add("Time can be used to convert anything  \n  Sunday Adelaja");

        quotes.add("Wisdom is the ability to see the invisible  \n  Sunday Adelaja");
        quotes.add("When I have money, I get rid of it quickly, lest it find a way into my heart  \n  John Wesley");
        quotes.add("In the real world, the smartest people are people who make mistakes and learn. In school, the smartest people don’t make mistakes  \n  Robert Kiyosaki");
        quotes.add("It’s not what you say out of your mouth that determines your life,it’s what you whisper to yourself that has the most power!  \n  Robert Kiyosaki");
        quotes.add("The most successful people in life are the ones who ask questions. They’re always learning. They’re always growing. They’re always pushing  \n   Robert Kiyosaki");
        quotes.add("Don’t be addicted to money. Work to learn. don’t work for money. Work for knowledge  \n  Robert Kiyosaki");
        quotes.add("The trouble with school is they give you the answer, then they give you the exam. That’s not life  \n  Robert Kiyosaki");
        quotes.add("The fear of being different prevents most people from seeking new ways to solve their problems  \n  Robert Kiyosaki");
        quotes.add("If you’re still doing what mommy and daddy said for you to do (go to school, get a job, and save money), you’re losing  \n  Robert Kiyosaki");
        quotes.add("The most life destroying word of all is the word tomorrow  \n  Robert Kiyosaki");
        quotes.add("The most successful people are mavericks who aren’t afraid to ask why, especially when everyone thinks it’s obvious  \n  Robert Kiyosaki");
        quotes.add("The more a person seeks security, the more that person gives up control over his life  \n  Robert Kiyosaki");
        quotes.add("Everyone can tell you the risk. An entrepreneur can see the reward  \n  Robert Kiyosaki");
        quotes.add("The only difference between a rich person and poor person is how they use their time  \n  Robert Kiyosaki");
        quotes.add("Money is really just an idea  \n  Robert Kiyosaki");
        quotes.add("Skills make you rich, not theories  \n  Robert Kiyosaki");
        quotes.add("Tomorrows only exist in the minds of dreamers and losers  \n  Robert Kiyosaki");
        quotes.add("There are no bad business and investment opportunities, but there are bad entrepreneurs and investors  \n  Robert Kiyosaki");
        quotes.add("A winning strategy must include losing  \n  Robert Kiyosaki");
        quotes.add("Financial struggle is often the direct result of people working all their lives for someone elseIf you want to be rich the rule of thumb is to teach others how to be rich  \n  Robert Kiyosaki");
        quotes.add("When you are young, work to learn, not to earn  \n   Robert Kiyosaki");
        quotes.add("Your mentors in life are important, so choose them wisely  \n  Robert Kiyosaki");
        quotes.add("The primary difference between rich people and poor people is how they handle fear  \n  Robert Kiyosaki");
        quotes.add("If you want to be rich, don’t allow yourself the luxury of excuses  \n   Robert Kiyosaki");
        quotes.add("Watch what the idiots are doing, and do the opposite  \n  Robert Kiyosaki");
        quotes.add("When times are bad is when the real entrepreneurs emerge  \n  Robert Kiyosaki");
        quotes.add("The size of your success is measured by the strength of your desire; the size of your dream; and how you handle disappointment along the way   \n  Robert Kiyosaki");
        quotes.add("If you want to go somewhere, it is best to find someone who has already been there   \n  Robert Kiyosaki");
        quotes.add("When people are lame, they love to blame   \n  Robert Kiyosaki");
        quotes.add("Academic qualifications are important and so is financial education. They're both important and schools are forgetting one of them   \n  Robert Kiyosaki");
        quotes.add("We go to school to learn to work hard for money. I write books and create products that teach people how to have money work hard for them   \n  Robert Kiyosaki");
        quotes.add("A lot of people are afraid to tell the truth, to say no. That's where toughness comes into play. Toughness is not being a bully. It's having backbone   \n  Robert Kiyosaki");
        quotes.add("I have a problem with too much money. I can't reinvest it fast enough, and because I reinvest it, more money comes in. Yes, the rich do get richer   \n  Robert Kiyosaki");
        quotes.add("You have to be smart. The easy days are over   \n  Robert Kiyosaki");
        quotes.add("A company’s ability to respond to an unplanned event, good or bad, is a prime indicator of its ability to compete  \n  Bill Gates");
        quotes.add("Your most unhappy customers are your greatest source of learning   \n  Bill Gates");
        quotes.add("It’s fine to celebrate success, but it is more important to heed the lessons of failure  \n  Bill Gates");
        quotes.add("It's how you deal with failure that determines how you achieve success.  \n  David Feherty");
        quotes.add("I never attempt to make money on the stock market. I buy on the assumption that they could close the market the next day and not reopen it for ten years.  \n  Warren Buffett");
        quotes.add("Money is only a tool. It will take you wherever you wish, but it will not replace you as the driver.  \n  Ayn Rand");
        quotes.add("He who loses money, loses much; He who loses a friend, loses much more; He who loses faith, loses all.  \n  Eleanor Roosevelt");
        quotes.add("I’m a great believer in luck, and I find the harder I work the more I have of it.  \n  Thomas Jefferson");
        quotes.add("The individual investor should act consistently as an investor and not as a speculator.  \n  Ben Graham");
        quotes.add("Rich people have small TVs and big libraries, and poor people have small libraries and big TVs.  \n  Zig Ziglar");
        quotes.add("The stock market is filled with individuals who know the price of everything, but the value of nothing.  \n  Phillip Fisher");
        quotes.add("If you live for having it all, what you have is never enough.  \n  Vicki Robin");
        quotes.add("It's not the situation, but whether we react (negative) or respond (positive) to the situation that's important.  \n  Zig Ziglar");
        quotes.add("A successful man is one who can lay a firm foundation with the bricks others have thrown at him.  \n  David Brinkley");
        quotes.add("Let him who would enjoy a good future waste none of his present.  \n  Roger Babson");
        quotes.add("Live as if you were to die tomorrow. Learn as if you were to live forever.  \n  Mahatma Gandhi");
        quotes.add("No wealth can ever make a bad man at peace with himself.  \n  Plato");
        quotes.add("My formula for success is rise early, work late and strike oil.  \n  JP Getty");
        quotes.add("The best thing money can buy is financial freedom \n  ");
        quotes.add("The four most dangerous words in investing are: This time it’s different  \n  Sir John Templeton");
        quotes.add("Wide diversification is only required when investors do not understand what they are doing  \n  Warren Buffett");
        quotes.add("The most important quality for an investor is temperament, not intellect  \n  Warren Buffett");
        quotes.add("Games are won by players who focus on the playing field - not by those whose eyes are glued to the scoreboard  \n  Warren Buffett");
        quotes.add("If you aren’t thinking about owning a stock for ten years, don’t even think about owning it for ten minutes  \n  Warren Buffett");
        quotes.add("If investing is entertaining, if you’re having fun, you’re probably not making any money. Good investing is boring  \n  George Soros");
        quotes.add("Derivatives are financial weapons of mass destruction  \n  Warren Buffett");
        quotes.add("Unless you can watch your stock holding decline by 50% without becoming panic stricken, you should not be in the stock market  \n  Warren Buffett");
        quotes.add("The investor’s chief problem and even his worst enemy is likely to be himself  \n  Benjamin Graham");
        quotes.add("The intelligent investor is a realist who sells to optimists and buys from pessimists  \n  Benjamin Graham");
        quotes.add("Big companies have small moves, small companies have big moves  \n  Peter Lynch");
        quotes.add("Know what you own, and know why you own it  \n  Peter Lynch");
        quotes.add("Everyone has the brainpower to make money in stocks. Not everyone has the stomach  \n  Peter Lynch");
        quotes.add("Investing is not supposed to be easy. Anyone who finds it easy is stupid  \n  Charlie Munger");
        quotes.add("Mutual funds have historically offered safety and diversification. And they spare you the responsibility of picking individual stocks  \n  Ron Chernow");
        quotes.add("Having different types of stocks in your portfolio can enhance returns  \n  Kenneth Fisher");
        quotes.add("If you've found some way to educate yourself about engineering, stocks, or whatever it is, good employers will have some type of exam or interview and see a sample of your work  \n  Bill Gates");
        quotes.add("I made my first investment at age eleven. I was wasting my life until then  \n  Warren Buffet");
        quotes.add("Risk comes from not knowing what you are doing   \n  Warren Buffet");
        quotes.add("Institutions like mutual funds often worry that if they disclose their plans to buy a stock, copycats will move quickly and drive up the stock before the purchase is completed  \n  Alex Berenson");
        quotes.add("To make the most of your money, I recommend sticking with mutual funds that don't charge a commission when you buy or sell  \n  Suze Orman");
        quotes.add("Never invest in a business you cannot understand  \n  Warren Buffett");
        quotes.add("It’s far better to buy a wonderful company at a fair price than a fair company at a wonderful price  \n  Warren Buffett");
        quotes.add("The idea of excessive diversification is madness  \n  Charlie Munger");
        quotes.add("Diversification is a protection against ignorance. It makes very little sense for those who know what they’re doing  \n  Warren Buffett");
        quotes.add("It’s easier to fool people than to convince them that they have been fooled  \n  Mark Twain");
        quotes.add("Price is what you pay. Value is what you get  \n  Warren Buffett");
        quotes.add("Beware the investment activity that produces applause; the great moves are usually greeted by yawns  \n  Warren Buffett");
        quotes.add("Luck is a dividend of sweat. The more you sweat, the luckier you get  \n  Ray Kroc");
        quotes.add("Capitalism is the astounding belief that the most wickedest of men will do the most wickedest of things for the greatest good of everyone  \n  John Maynard Keynes");
        quotes.add("The market can stay irrational longer than you can stay solvent  \n   John Maynard Keynes");
        quotes.add("If economists could manage to get themselves thought of as humble, competent people on a level with dentists, that would be splendid  \n   John Maynard Keynes");
        quotes.add("The avoidance of taxes is the only intellectual pursuit that still carries any reward  \n   John Maynard Keynes");
        quotes.add("It is ideas, not vested interests, which are dangerous for good or evil  \n  John Maynard Keynes");
        quotes.add("If you work just for money, you'll never make it, but if you love what you're doing and you always put the customer first, success will be yours  \n  Ray Kroc");
        quotes.add("As long as you're green, you're growing. As soon as you're ripe, you start to rot  \n  Ray Kroc");
        quotes.add("The two most important requirements for major success are: first, being in the right place at the right time, and second, doing something about it  \n  Ray Kroc");
        quotes.add("You're only as good as the people you hire  \n  Ray Kroc");
        quotes.add("All money means to me is a pride in accomplishment  \n  Ray Kroc");
        quotes.add("Don’t be dead serious about your life  -  it’s just a play  \n  Sadhguru Jaggi Vasudev");
        quotes.add("Incredible things can be done simply if we are committed to making them happen  \n  Sadhguru Jaggi Vasudev");
        quotes.add("Frustration, discouragement, and depression mean that you are working against yourself  \n  Sadhguru Jaggi Vasudev");
        quotes.add("All our dreams can come true, if we have the courage to pursue them  \n  Walt Disney");
        quotes.add("There is nothing more beautiful than someone who goes out of their way to make life beautiful for others  \n  Mandy Hale");
        quotes.add("The way to get started is to quit talking and begin doing  \n  Walt Disney");
        quotes.add("In carrying out e-commerce, the most important thing is to keep doing what you are doing right now with passion, to keep it up  \n  Jack Maa");
        quotes.add("Failure is not the opposite of success. It's part of SUCCESS \n  ");
        quotes.add("The Rich don't work for money, their money works for them  \n  Robert Kiyosaki");
        quotes.add("Achievement starts with a burning desire  \n   Napoleon Hill");
        quotes.add("You are the master of your destiny. You can influence, direct and control your own environment. You can make your life what you want it to be   \n   Napoleon Hill");
        quotes.add("The way of success is the way of continuous pursuit of knowledge  \n  Napoleon Hill");
        quotes.add("We refuse to believe that which we don't understand  \n  Napoleon Hill, ");
        quotes.add("If you do not conquer self, you will be conquered by self  \n  Napoleon Hill");
        quotes.add("A quitter never wins-and-a winner never quits  \n  Napoleon Hill");
        quotes.add("Start with what you have and find better tools along the way  \n  Napoleon Hill ");
        quotes.add("A rich man is nothing but a poor man with money  \n  W. C. Fields");
        quotes.add("When a man's stomach is full it makes no difference whether he is rich or poor  \n  Euripides");
        quotes.add("By desiring little, a poor man makes himself rich  \n  Democritus");

        //show each quote once in a day
        int quoteIndex = Preferences.getDailyQuoteIndex(context);
        // The stored index moves on by one when isSameDayForQuote reports a different day, and
        // wraps to 0 past the end of the list, so calls on the same day return the same quote.
        // Example: a stored index at the last position advances to quotes.size(), which becomes 0.
        if(!isSameDayForQuote(context))
        {
            quoteIndex++;
        }
        if(quoteIndex >= quotes.size())
        {
            quoteIndex = 0;
        }
        // The index is saved on every call; a stored value past the end of the list is reset to 0
        // here and then kept in range.
        Preferences.saveDailyQuoteIndex(context, quoteIndex);
        return quotes.get(quoteIndex).toString();
    }

    /**
     * Compares the day, month and year of now with the saved last-shown date. A saved value of 0
     * or less means no quote has been shown yet, and the result is false.
     */
    public static boolean isSameDayForQuote(Context context)
    {
        boolean isSameDay = false;
        DateSerializer today = new DateSerializer();
        long lastQuoteShownDate = Preferences.getLastQuoteShownDate(context);
        DateSerializer lastQuoteShownDateSerialized = new DateSerializer(lastQuoteShownDate);
        if(lastQuoteShownDate > 0)
        {
            if((today.getDay() == lastQuoteShownDateSerialized.getDay()) &&
                    (today.getMonth() == lastQuoteShownDateSerialized.getMonth()) &&
                    (today.getYear() == lastQuoteShownDateSerialized.getYear()))
            {
                isSameDay = true;
            }
        }

        return isSameDay;
    }

    /**
     * Applies the saved language code to the app's resources and to the JVM default Locale, so
     * later lookups such as getMonthAsString return that language. From API 17 the layout
     * direction follows the locale, right-to-left for languages written that way.
     */
    public static void setLanguage(Context context) {
        String languageCode = Preferences.getLanguageCode(context);
        Locale locale = new Locale(languageCode);
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        Locale.setDefault(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(config.locale);
        }
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Moves the reminder earlier by a fixed span per reminder type: MONTHLY by one day
     * (86,400,000), YEARLY by two days and code 5 by a week (604,800,000). ONCE, WEEKLY and
     * unknown codes keep paymentDate. The int products stay below Integer.MAX_VALUE, so they do
     * not overflow.
     */
    public static long calculateNextReminderDate(int reminderType, long paymentDate)
    {
        long finalDate = paymentDate;
        if(reminderType == REMINDER_TYPE_MONTHLY)
        {
            //set a day before if monthly
            finalDate = finalDate - (24*60*60*1000);
        }
        else if(reminderType == REMINDER_TYPE_WEEKLY || reminderType == REMINDER_TYPE_ONCE)
        {
            //set same day if weekly or same day repeat
            finalDate = finalDate;
        }
        else if(reminderType == REMINDER_TYPE_YEARLY)
        {
            //set two days before if yearly
            finalDate = finalDate - (2*24*60*60*1000);
        }
        else if(reminderType == 5)
        {
            //set a week before
            finalDate = finalDate - (7*24*60*60*1000);
        }
        return finalDate;
    }

    public static long calculateReminderDate(int reminderDate, long billDate)
    {

        long finalDate = billDate;
        // Maps a REMIND_BEFORE value to the reminder time. Example: ONE_DAY on a bill at t gives t
        // - 86,400,000. Unknown values return billDate unchanged.
        if(reminderDate == REMINDER_BEFORE_NO_REMINDER || reminderDate == REMINDER_BEFORE_SAME_DAY)
        {
            finalDate = finalDate;
        }
        else if(reminderDate == REMINDER_BEFORE_ONE_DAY)
        {
            finalDate = finalDate - (24*60*60*1000);
        }
        else if(reminderDate == REMINDER_BEFORE_TWO_DAYS)
        {
            finalDate = finalDate - (2*24*60*60*1000);
        }
        else if(reminderDate == REMINDER_BEFORE_WEEK)
        {
            // Example: WEEK on a bill at t gives t - 604,800,000, and FIVE_DAYS below gives t -
            // 432,000,000; these int products fit without overflow.
            finalDate = finalDate - (7*24*60*60*1000);
        }
        else if(reminderDate == REMINDER_BEFORE_THREE_DAYS)
        {
            finalDate = finalDate - (3*24*60*60*1000);
        }
        else if(reminderDate == REMINDER_BEFORE_FOUR_DAYS)
        {
            finalDate = finalDate - (4*24*60*60*1000);
        }
        else if(reminderDate == REMINDER_BEFORE_FIVE_DAYS)
        {
            finalDate = finalDate - (5*24*60*60*1000);
        }
        return finalDate;

    }
    /**
     * Returns true on every call without reading the context, so any caller branching on it takes
     * its expired path.
     */
    public static boolean getIsTrailExpired(Context context)
    {
        boolean isTrailExpired = true;

        return isTrailExpired;
    }

}
