/*
 * Defines the content URI and column names for saved payment templates in the app's content
 * provider. It shares most column names with Payment, including ref_no, image and status, and adds
 * an is_reminder flag. The default ordering is by contact name, alphabetically ascending.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Template implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/template");
	public static String ACCOUNT_ID = "account_id";
    public static String CATERGORY_ID = "category_id";
    public static String CONTACT_ID = "contact_id";
    public static String CONTACT_NAME = "contact_name";
    public static String AMOUNT = "amount";
    public static String PAYMENT_MODE = "payment_mode";
    /**
     * Uses the same ref_no column name that Payment exposes as RECURSIVE_PAYMENT_ID.
     */
    public static String REFERENCE_NUMBER = "ref_no";
    public static String IS_REMINDER = "is_reminder";
    public static String BILL_IMAGE = "image";
    public static String DESCRIPTION = "description";
    public static String STATUS = "status";
    public static String PAYMENT_DATE = "payment_date";
    public static String CREATED_DATE = "created_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String IS_DELETED = "is_deleted";
    public static final String DEFAULT_SORT_ORDER = CONTACT_NAME + " ASC";

}
