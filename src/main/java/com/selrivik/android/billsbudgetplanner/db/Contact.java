/*
 * Names the contact content URI and the contact, bank and bookkeeping column names, with _ID and
 * _COUNT inherited from BaseColumns.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Contact implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/contact");
    public static String CONTACT_NAME = "contact_name";
    public static String PHONE_NUMBER = "phone";
    public static String EMAIL = "email";
    public static String ADDRESS = "address";
    public static String ACCOUNT_NUMBER = "account_number";
    public static String BANK_NAME = "bank_name";
    public static String BRANCH_NAME = "branch_name";
    public static String BANK_ADDRESS = "bank_address";
    public static String IFSC_SORT = "ifsc_sort";
    public static String MICR = "micr";
    public static String IS_DELETED = "is_deleted";
    public static String CREATED_DATE = "created_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";

    /**
     * Orders contacts by contact_name ascending, fixed when the class loads.
     */
    public static final String DEFAULT_SORT_ORDER = CONTACT_NAME + " ASC";


}
