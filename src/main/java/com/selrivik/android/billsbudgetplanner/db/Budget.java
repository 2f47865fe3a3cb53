/*
 * Names the budget content URI and the column names for budget rows, including the amount limit,
 * duration and date range, with _ID and _COUNT inherited from BaseColumns.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Budget implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/budget");
    public static String TYPE = "type";
    public static String TYPE_ID = "type_id";
    public static String CONTACT_NAME = "contact_name";
    public static String AMOUNT = "amount";
    public static String AMOUNT_LIMIT = "amount_limit";
    public static String DURATION = "duration";
    public static String START_DATE = "start_date";
    public static String END_DATE = "end_date";
    public static String CUSTOM_DATE = "custom_date";
    public static String INCOME_OR_EXPENSE = "income_expense";
    public static String NOTIFY = "notify";
    public static String BUDGET_DESCRIPTION = "description";
    public static String CREATED_DATE = "created_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String IS_DELETED = "is_deleted";
    /**
     * Sorts by contact_name ascending. The string ends with a space, so anything appended to it
     * stays separated.
     */
    public static final String DEFAULT_SORT_ORDER = CONTACT_NAME + " ASC ";

}
