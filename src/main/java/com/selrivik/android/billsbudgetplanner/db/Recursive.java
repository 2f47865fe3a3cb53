/*
 * Defines the content URI and column names for repeating bill entries in the app's content
 * provider. Several constants have names that differ from their columns. Examples are account_id
 * and category_id, plus the short rtype, rend_date and next_date columns. The default ordering
 * puts the earliest end date first.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Recursive implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/recursive_bills");
    public static String TYPE = "type";
    /**
     * One account_id column sits behind a name that covers two meanings, so payment and transfer
     * rows share the same column.
     */
    public static String ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID = "account_id";
    /**
     * Likewise, category_id is the column behind this combined name.
     */
    public static String CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID = "category_id";
    public static String CONTACT_ID = "contact_id";
    public static String CONTACT_NAME = "contact_name";
    public static String AMOUNT = "amount";
    public static String PAYMENT_MODE = "payment_mode";
    /**
     * Stored in the recursive_id column.
     */
    public static String RECURSIVE_OF_PAYMENT_BILL_TRANSFER = "recursive_id";
    public static String REMIND_BEFORE = "remind_before";
    public static String PAYMENT_DATE = "payment_date";
    public static String REMINDER_DATE = "reminder_date";
    public static String DESCRIPTION = "description";
    public static String CREATED_DATE = "created_date";
    public static String IS_AUTO_PAY = "auto_pay";
    public static String RECURSIVE_TYPE = "rtype";
    public static String RECURSIVE_END_DATE = "rend_date";
    public static String NEXT_PAYMENT_DATE = "next_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String IS_DELETED = "is_deleted";
    /**
     * Orders by rend_date ascending, so entries with the soonest end date come first.
     */
    public static final String DEFAULT_SORT_ORDER = RECURSIVE_END_DATE + " ASC";
}
