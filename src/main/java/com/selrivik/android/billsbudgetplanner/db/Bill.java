/*
 * Names the bills content URI and the column names used to read and write bill rows, with _ID and
 * _COUNT inherited from BaseColumns.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Bill implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/bills");
    public static String TYPE = "type";
    public static String ACCOUNT_ID = "account_id";
    public static String CATERGORY_ID = "category_id";
    public static String CONTACT_ID = "contact_id";
    public static String CONTACT_NAME = "contact_name";
    public static String AMOUNT = "amount";
    public static String PAYMENT_MODE = "payment_mode";
    public static String RECURSIVE_ID = "recursive_id";
    public static String REMIND_BEFORE = "remind_before";
    public static String PAYMENT_DATE = "payment_date";
    public static String REMINDER_DATE = "reminder_date";
    public static String STATUS = "status";
    public static String IS_AUTO_PAY = "auto_pay";
    public static String DESCRIPTION = "description";
    public static String CREATED_DATE = "created_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String IS_DELETED = "is_deleted";
    /**
     * Sorts on reminder_date descending, so rows with the largest reminder_date value come first.
     */
    public static final String DEFAULT_SORT_ORDER = REMINDER_DATE + " DESC";
    public static String BILL_IMAGE = "image";
}
