/*
 * Names the category content URI and its columns, with _ID and _COUNT inherited from BaseColumns.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Category implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/category");
    public static String CATERGORY_NAME = "category_name";
    public static String CATERGORY_TYPE = "category_type";
    public static String CATERGORY_DESCRIPTION = "description";
    public static String COLOR = "color";
    public static String ICON = "icon";
    public static String IS_DELETED = "is_deleted";
    public static String CREATED_DATE = "created_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    /**
     * Orders categories by category_name ascending.
     */
    public static final String DEFAULT_SORT_ORDER = CATERGORY_NAME + " ASC";


}
