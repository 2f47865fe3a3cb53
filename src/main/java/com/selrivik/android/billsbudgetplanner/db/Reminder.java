/*
 * Defines the content URI and column names for reminder rows in the app's content provider.
 * Reminders keep both an initial payment date and a current payment date, alongside their own
 * reminder date. The default ordering shows the latest reminder date first, unlike the ascending
 * defaults in the sibling tables.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Reminder implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/reminder");
    public static String ACCOUNT_ID = "account_id";
    public static String CATERGORY_ID = "category_id";
    public static String CONTACT_ID = "contact_id";
    public static String CONTACT_NAME = "contact_name";
    public static String AMOUNT = "amount";
    public static String PAYMENT_MODE = "payment_mode";
    public static String REMIND_BEFORE = "remind_before";
    public static String ADD_PAYMENT_BEFORE = "add_before";
    public static String IS_ADD_TO_PAYMENT = "is_add_to_payment";
    public static String REMIND_TYPE = "remind_type";
    /**
     * Separate from payment_date below, so the first scheduled date survives when the current
     * payment date changes.
     */
    public static String INITIAL_PAYMENT_DATE = "initial_payment_date";
    public static String PAYMENT_DATE = "payment_date";
    public static String REMINDER_DATE = "reminder_date";
    public static String DESCRIPTION = "description";
    public static String CREATED_DATE = "created_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String IS_DELETED = "is_deleted";
    /**
     * Descending, so the newest reminder date comes first.
     */
    public static final String DEFAULT_SORT_ORDER = REMINDER_DATE + " DESC";
}
