/*
 * Names the account content URI, its column names and its default sort order for queries against
 * the app's content provider. BaseColumns adds the standard _ID and _COUNT names.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Account implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/account");
    public static String ACCOUNT_NAME = "name";
    public static String ACCOUNT_DESCRIPTION = "description";
    public static String ACCOUNT_OPENING_BALANCE = "opening_balance";
    public static String ACCOUNT_NUMBER = "account_number";
    public static String ACCOUNT_TYPE = "account_type";
    public static String BANK_NAME = "bank_name";
    public static String BRANCH_NAME = "branch_name";
    public static String BANK_ADDRESS = "bank_address";
    public static String IFSC_SORT = "ifsc_sort";
    public static String MICR = "micr";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String IS_DELETED = "is_deleted";
    public static String CREATED_DATE = "created_date";

    /**
     * Built from ACCOUNT_NAME once, when the class loads, giving "name ASC". Later reassignment of
     * the non-final ACCOUNT_NAME would not change it.
     */
    public static final String DEFAULT_SORT_ORDER = ACCOUNT_NAME + " ASC";


}
