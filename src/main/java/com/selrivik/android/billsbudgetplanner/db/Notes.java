/*
 * Defines the content URI and column names for notes stored behind the app's content provider. The
 * _ID column comes from BaseColumns, and the default ordering is by title, alphabetically
 * ascending.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class Notes implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.selrivik.android.billsbudgetplanner/notes");
    public static String NOTES_TITLE = "title";
    public static String NOTES = "notes";
    public static String CREATED_DATE = "created_date";
    public static final String SYNC_ID = "sync_id";
    public static final String MODIFIED_DATE = "modified_date";
    public static final String IS_DELETED = "is_deleted";
    public static final String DEFAULT_SORT_ORDER = NOTES_TITLE + " ASC";
}
