/*
 * Stores the budget planner's accounts, payments, templates, categories, contacts, notes,
 * reminders, bills, recurring bills and budgets in one SQLite database and serves them through a
 * content provider, picking the table by comparing the request URI with each record type's base
 * content URI. Queries and inserts first run addNewFields so the bills table has its image column.
 * Inserts fill per-table defaults and sync bookkeeping. Updates stamp modified_date and copy
 * renamed category or contact names into the rows that hold them. Deletes only set a deleted flag
 * and then flag or detach the rows that point at the deleted one. The static helpers build sum()
 * selections that skip flagged rows and run them through the content resolver, which routes them
 * back to query here.
 */
package com.selrivik.android.billsbudgetplanner.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.selrivik.android.billsbudgetplanner.Utils;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A single provider serves all ten tables, and no per-table URI matcher is used: query needs an
 * exact base URI, while delete and update need that base URI followed by a row id. DatabaseHelper,
 * held in mOpenHelper, owns the connection that every operation shares.
 */
public class DBProvider extends ContentProvider {

    public static final String AUTHORITY = "com.selrivik.android.billsbudgetplanner";

    private static final String DATABASE_NAME = "homebudget.db";
    /**
     * Raising this number makes DatabaseHelper.onUpgrade drop every table and recreate them empty,
     * so all stored rows are lost on any upgrade.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * These names are put straight into every SQL statement below. Renaming one changes the
     * physical table name, and an existing database would then no longer match until onUpgrade
     * rebuilds it.
     */
    public static final String PAYMENTS_TABLE = "payments";
    public static final String ACCOUNTS_TABLE = "accounts";
    public static final String TEMPLATE_TABLE = "template";
    public static final String CATEGORIES_TABLE = "categories";
    public static final String CONTACTS_TABLE = "contacts";
    public static final String NOTES_TABLE = "notes";
    public static final String REMINDER_TABLE = "reminder";
    public static final String BILLS_TABLE = "bills";
    public static final String RECURSIVE_BILLS_TABLE = "rbills";
    public static final String BUDGET_TABLE = "budget";

    private static final String TAG = "ExpensePlannerProvider";

    // SQL to create the tables in the database

    static String DATABASE_CREATE1 = "create table " + ACCOUNTS_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , " + Account.ACCOUNT_NAME
            + " TEXT , " + Account.ACCOUNT_OPENING_BALANCE + " TEXT , "
            + Account.ACCOUNT_NUMBER + " TEXT , " + Account.ACCOUNT_TYPE
            + " INTEGER  , " + Account.BANK_NAME + " TEXT , "
            + Account.BRANCH_NAME + " TEXT , " + Account.BANK_ADDRESS
            + " TEXT , " + Account.IFSC_SORT + " TEXT , "
            + "sync_id TEXT  , is_deleted"
            + " TEXT  , modified_date TEXT  , "
            + Account.MICR + " TEXT , " + Account.ACCOUNT_DESCRIPTION
            + " TEXT , " + Account.CREATED_DATE + " INTEGER); ";

    /**
     * A payment holds a TYPE and either ACCOUNT_ID or the source and destination account pair. The
     * account sums below read ACCOUNT_ID for debit and credit rows and the pair for account
     * transfers. BILL_ID and RECURSIVE_PAYMENT_ID link a payment to a bill or a recurring bill,
     * and delete follows them to flag payments. Amounts are TEXT, which SQLite's sum() converts to
     * numbers when totalling.
     */
    static String DATABASE_CREATE2 = "create table " + PAYMENTS_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , " + Payment.TYPE
            + " INTEGER , " + Payment.ACCOUNT_ID + " INTEGER , "
            + Payment.CATERGORY_ID + " INTEGER , " + Payment.CONTACT_ID
            + " INTEGER , " + Payment.CONTACT_NAME + " TEXT , "
            + Payment.AMOUNT + " TEXT  , " + Payment.PAYMENT_MODE
            + " INTEGER , " + Payment.RECURSIVE_PAYMENT_ID + " TEXT , "
            + Payment.BILL_IMAGE + " BLOB , " + Payment.DESCRIPTION + " TEXT , "
            + Payment.STATUS + " INTEGER , " + Payment.PAYMENT_DATE
            + " INTEGER , " + Payment.SOURCE_ACCOUNT_ID + " INTEGER , "
            + Payment.DESTINATION_ACCOUNT_ID + " INTEGER , "
            + "sync_id TEXT  , "
            + "is_deleted TEXT  , "
            + "modified_date TEXT  , "
            + Payment.BILL_ID + " INTEGER , "
            + Payment.CREATED_DATE + " INTEGER); ";

    /**
     * Template rows repeat the payment fields and add REFERENCE_NUMBER and IS_REMINDER. Deleting a
     * category or a contact resets the matching id here to 0.
     */
    static String DATABASE_CREATE3 = "create table " + TEMPLATE_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , " + Template.ACCOUNT_ID
            + " INTEGER , " + Template.CATERGORY_ID + " INTEGER , "
            + Template.CONTACT_ID + " INTEGER , " + Template.CONTACT_NAME
            + " TEXT , " + Template.AMOUNT + " TEXT  , "
            + Template.PAYMENT_MODE + " INTEGER , "
            + Template.REFERENCE_NUMBER + " TEXT , " + Template.IS_REMINDER
            + " INTEGER , " + Template.BILL_IMAGE + " BLOB , "
            + Template.DESCRIPTION + " TEXT , " + Template.STATUS
            + " INTEGER , " + Template.PAYMENT_DATE + " INTEGER , "
            + "sync_id TEXT  , "
            + "is_deleted TEXT  , "
            + "modified_date TEXT  , "
            + Template.CREATED_DATE + " INTEGER); ";

    /**
     * Categories and contacts declare their deleted flag through their own IS_DELETED constant as
     * INTEGER, where the other tables declare is_deleted as TEXT. delete writes through whichever
     * of the two the table uses.
     */
    static String DATABASE_CREATE4 = "create table " + CATEGORIES_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , "
            + Category.CATERGORY_NAME + " TEXT , " + Category.CATERGORY_TYPE
            + " INTEGER , " + Category.CATERGORY_DESCRIPTION + " TEXT , "
            + Category.COLOR + " INTEGER , " + Category.ICON + " TEXT , "
            + "sync_id TEXT  , "
            + "modified_date TEXT  , " + Category.IS_DELETED
            + " INTEGER , " + Category.CREATED_DATE + " INTEGER); ";

    /**
     * Contact names are copied into the CONTACT_NAME columns of payments, templates, reminders,
     * bills and recurring bills, and into budgets of type 3. update keeps those copies in step
     * when a contact is renamed.
     */
    static String DATABASE_CREATE5 = "create table " + CONTACTS_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , " + Contact.CONTACT_NAME
            + " TEXT  , " + Contact.PHONE_NUMBER + " TEXT , " + Contact.EMAIL
            + " TEXT , " + Contact.ADDRESS + " TEXT , " + Contact.ACCOUNT_NUMBER
            + " TEXT , " + Contact.BANK_NAME + " TEXT , " + Contact.BRANCH_NAME
            + " TEXT , " + Contact.BANK_ADDRESS + " TEXT , " + Contact.IFSC_SORT
            + " TEXT , sync_id TEXT  , "
            + "modified_date TEXT  , " + Contact.MICR + " TEXT , "
            + Contact.IS_DELETED + " INTEGER , "
            + Contact.CREATED_DATE + " INTEGER); ";

    /**
     * On insert a note needs only its NOTES text. The remaining columns are the title and the sync
     * bookkeeping.
     */
    static String DATABASE_CREATE6 = "create table " + NOTES_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , " + Notes.NOTES_TITLE
            + " TEXT , " + Notes.NOTES + " TEXT , "
            + "sync_id TEXT  , "
            + "is_deleted TEXT  , "
            + "modified_date TEXT  , "
            + Notes.CREATED_DATE + " INTEGER); ";

    /**
     * Insert rejects a reminder that lacks an account id, contact id, contact name, payment date
     * or reminder date. The other columns receive defaults.
     */
    static String DATABASE_CREATE7 = "create table " + REMINDER_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , "
            + Reminder.ACCOUNT_ID + " INTEGER , " + Reminder.CATERGORY_ID
            + " INTEGER , " + Reminder.CONTACT_ID + " INTEGER , "
            + Reminder.CONTACT_NAME + " TEXT , " + Reminder.AMOUNT + " TEXT  , "
            + Reminder.PAYMENT_MODE + " INTEGER , " + Reminder.REMIND_BEFORE
            + " INTEGER , " + Reminder.ADD_PAYMENT_BEFORE + " INTEGER , "
            + Reminder.REMIND_TYPE + " INTEGER  , "

            + Reminder.DESCRIPTION + " TEXT  , "
            + Reminder.INITIAL_PAYMENT_DATE + " INTEGER  , "
            + Reminder.PAYMENT_DATE + " INTEGER  , "
            + Reminder.REMINDER_DATE + " INTEGER  , "
            + Reminder.IS_ADD_TO_PAYMENT + " INTEGER  , "
            + "sync_id TEXT  , "
            + "is_deleted TEXT  , "
            + "modified_date TEXT  , "
            + Reminder.CREATED_DATE + " INTEGER ); ";

    /**
     * TYPE says what TYPE_ID points at: delete and update treat 1 as an account, 2 as a category
     * and 3 as a contact. CONTACT_NAME holds the category or contact name and is rewritten when
     * either is renamed. TYPE_ID is declared LONG, which contains none of SQLite's type keywords,
     * so the column gets NUMERIC affinity.
     */
    static String DATABASE_CREATE8 = "create table " + BUDGET_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , "
            + Budget.TYPE + " INTEGER , "
            + Budget.TYPE_ID + " LONG  , "
            + Budget.CONTACT_NAME + " TEXT  , "

            + Budget.AMOUNT + " TEXT  , "
            + Budget.AMOUNT_LIMIT + " TEXT  , "
            + Budget.DURATION + " INTEGER , "

            + Budget.START_DATE + " INTEGER  , "
            + Budget.END_DATE + " INTEGER  , "
            + Budget.CUSTOM_DATE + " TEXT  , "

            + Budget.NOTIFY + " INTEGER , "
            + Budget.INCOME_OR_EXPENSE + " INTEGER , "

            + "sync_id TEXT  , "
            + "is_deleted TEXT  , "
            + "modified_date TEXT  , "

            + Budget.BUDGET_DESCRIPTION + " TEXT , "
            + Budget.CREATED_DATE + " INTEGER ); ";

    /**
     * This table is created without Bill.BILL_IMAGE, and addNewFields adds that column on the
     * first query or insert. RECURSIVE_ID links a bill to a row of the recurring bills table.
     * Deleting that recurring bill flags only the linked bills with STATUS 2.
     */
    static String DATABASE_CREATE9 = "create table " + BILLS_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , "
            + Bill.ACCOUNT_ID + " INTEGER , "
            + Bill.CATERGORY_ID + " INTEGER , "
            + Bill.CONTACT_ID + " INTEGER , "
            + Bill.CONTACT_NAME + " TEXT , "

            + Bill.AMOUNT + " TEXT  , "
            + Bill.PAYMENT_MODE + " INTEGER , "
            + Bill.TYPE + " INTEGER , "

            + Bill.RECURSIVE_ID + " INTEGER , "
            + Bill.REMIND_BEFORE + " INTEGER , "
            + Bill.PAYMENT_DATE + " INTEGER  , "
            + Bill.REMINDER_DATE + " INTEGER  , "
            + Bill.STATUS + " INTEGER  , "
            + Bill.IS_AUTO_PAY + " INTEGER  , "

            + Bill.DESCRIPTION + " TEXT  , "
            + "sync_id TEXT  , "
            + "is_deleted TEXT  , "
            + "modified_date TEXT  , "
            + Bill.CREATED_DATE + " INTEGER ); ";

    /**
     * Two columns carry two meanings each: the first holds an account id or a transfer's source
     * account, and the second holds a category id or a transfer's destination account. Deleting an
     * account matches the first column, and deleting a category resets the second one to 0.
     */
    static String DATABASE_CREATE10 = "create table " + RECURSIVE_BILLS_TABLE + "( "
            + "_id INTEGER PRIMARY KEY  , "
            + Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID + " INTEGER , "
            + Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID + " INTEGER , "
            + Recursive.CONTACT_ID + " INTEGER , "
            + Recursive.CONTACT_NAME + " TEXT , "

            + Recursive.AMOUNT + " TEXT  , "
            + Recursive.PAYMENT_MODE + " INTEGER , "
            + Recursive.TYPE + " INTEGER , "
            + Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " INTEGER , "

            + Recursive.REMIND_BEFORE + " INTEGER , "
            + Recursive.PAYMENT_DATE + " INTEGER  , "
            + Recursive.REMINDER_DATE + " INTEGER  , "
            + Recursive.RECURSIVE_TYPE + " INTEGER  , "
            + Recursive.RECURSIVE_END_DATE + " INTEGER  , "
            + Recursive.IS_AUTO_PAY + " INTEGER  , "
            + Recursive.NEXT_PAYMENT_DATE + " TEXT  , "

            + "sync_id TEXT  , "
            + "is_deleted TEXT  , "
            + "modified_date TEXT  , "

            + Recursive.DESCRIPTION + " TEXT  , "
            + Recursive.CREATED_DATE + " INTEGER ); ";

    /**
     * DatabaseHelper.onCreate executes these in array order. A new table has to be added both here
     * and to onUpgrade's drop list to be created and rebuilt.
     */
    static String[] statements = { DATABASE_CREATE1, DATABASE_CREATE2, DATABASE_CREATE3, DATABASE_CREATE4, DATABASE_CREATE5, DATABASE_CREATE6, DATABASE_CREATE7, DATABASE_CREATE8, DATABASE_CREATE9, DATABASE_CREATE10 };

    /**
     * Assigned in onCreate. Every provider operation and close() go through it, so none of them
     * can run before the provider has been created.
     */
    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database. The file is opened, or created
        // through DatabaseHelper.onCreate, on the first getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Closes the helper's open database. A later operation opens it again through
     * getWritableDatabase.
     */
    public void close() {
        mOpenHelper.close();
    }

    /**
     * Only the ten base content URIs are accepted, compared with Uri.equals, so a URI with a row
     * id appended throws IllegalArgumentException; single rows are chosen through the selection
     * instead. This signature has no group-by argument, so the grouped helpers below put their
     * GROUP BY inside the selection text.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (uri.equals(Account.CONTENT_URI))
            qb.setTables(ACCOUNTS_TABLE);
        else if (uri.equals(Payment.CONTENT_URI))
            qb.setTables(PAYMENTS_TABLE);
        else if (uri.equals(Category.CONTENT_URI))
            qb.setTables(CATEGORIES_TABLE);
        else if (uri.equals(Contact.CONTENT_URI))
            qb.setTables(CONTACTS_TABLE);
        else if (uri.equals(Notes.CONTENT_URI))
            qb.setTables(NOTES_TABLE);
        else if (uri.equals(Template.CONTENT_URI))
            qb.setTables(TEMPLATE_TABLE);
        else if (uri.equals(Budget.CONTENT_URI))
            qb.setTables(BUDGET_TABLE);
        else if (uri.equals(Reminder.CONTENT_URI))
            qb.setTables(REMINDER_TABLE);
        else if (uri.equals(Bill.CONTENT_URI))
            qb.setTables(BILLS_TABLE);
        else if (uri.equals(Recursive.CONTENT_URI))
            qb.setTables(RECURSIVE_BILLS_TABLE);

        else
            throw new IllegalArgumentException("Unknown URI " + uri);

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The bills column check runs before every query, so a database created without the image
        // column gains it before any caller reads from it.
        addNewFields(db);

        // SQLiteQueryBuilder places the selection in parentheses after WHERE. A projection made
        // only of sum(...), with no GROUP BY, yields exactly one aggregate row even when no row
        // matches.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor watches the requested base URI together with its descendants, so the
        // notifications that insert, update and delete send make it refresh.
        return c;
    }

    /**
     * Uses the same table routing as the override but passes grouping and having to the builder.
     * Note that this method's parameters put having before groupBy. The method is not part of the
     * ContentProvider interface, so a content resolver never reaches it; only code holding this
     * provider object can call it.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, String having, String groupBy) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (uri.equals(Account.CONTENT_URI))
            qb.setTables(ACCOUNTS_TABLE);
        else if (uri.equals(Payment.CONTENT_URI))
            qb.setTables(PAYMENTS_TABLE);
        else if (uri.equals(Category.CONTENT_URI))
            qb.setTables(CATEGORIES_TABLE);
        else if (uri.equals(Contact.CONTENT_URI))
            qb.setTables(CONTACTS_TABLE);
        else if (uri.equals(Notes.CONTENT_URI))
            qb.setTables(NOTES_TABLE);
        else if (uri.equals(Template.CONTENT_URI))
            qb.setTables(TEMPLATE_TABLE);
        else if (uri.equals(Budget.CONTENT_URI))
            qb.setTables(BUDGET_TABLE);
        else if (uri.equals(Reminder.CONTENT_URI))
            qb.setTables(REMINDER_TABLE);
        else if (uri.equals(Bill.CONTENT_URI))
            qb.setTables(BILLS_TABLE);
        else if (uri.equals(Recursive.CONTENT_URI))
            qb.setTables(RECURSIVE_BILLS_TABLE);

        else
            throw new IllegalArgumentException("Unknown URI " + uri);

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        addNewFields(db);

        // The builder takes groupBy before having, which is the reverse of this method's parameter
        // order, so the two arguments are swapped here on purpose.
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Works on a copy of the caller's values, fills per-table defaults, and throws
     * IllegalArgumentException before touching the database when a required column is missing.
     * sync_id and the created date are set only when absent, so rows brought in with their own
     * values keep them. On success it returns the base URI with the new row id appended.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        Uri contentUri = null;
        String tableName = null;
        // A null argument is treated as empty values. That passes only for tables with no required
        // column, namely templates, bills and recurring bills; every other table then throws.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // One timestamp string is taken per call, so a row's created and modified dates are
        // identical.
        String date = new DateSerializer().getStringDate();

        long rowID;

        // Fill in defaults for the columns that were not supplied
        if (uri.equals(Account.CONTENT_URI)) {
            contentUri = Account.CONTENT_URI;
            // The account name is the only required account column. The bank text fields default
            // to empty strings.
            if (values.containsKey(Account.ACCOUNT_NAME) == false)
                throw new IllegalArgumentException("Account Name is not specified ");
            if (values.containsKey(Account.ACCOUNT_DESCRIPTION) == false)
                values.put(Account.ACCOUNT_DESCRIPTION, "");
            if (values.containsKey(Account.ACCOUNT_NUMBER) == false)
                values.put(Account.ACCOUNT_NUMBER, "");
            if (values.containsKey(Account.BANK_NAME) == false)
                values.put(Account.BANK_NAME, "");
            if (values.containsKey(Account.BRANCH_NAME) == false)
                values.put(Account.BRANCH_NAME, "");
            if (values.containsKey(Account.BANK_ADDRESS) == false)
                values.put(Account.BANK_ADDRESS, "");
            if (values.containsKey(Account.IFSC_SORT) == false)
                values.put(Account.IFSC_SORT, "");
            if (values.containsKey(Account.MICR) == false)
                values.put(Account.MICR, "");
            // Utils.generateSynId makes the sync_id for this table's URI unless the caller
            // supplied one.
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Account.CONTENT_URI, "sync_id"));
            if (values.containsKey(Account.CREATED_DATE) == false)
                values.put(Account.CREATED_DATE, date);
            // Unlike the other tables, accounts always overwrite modified_date with the current
            // time, even when the caller passes a value.
            values.put("modified_date", date);

            tableName = ACCOUNTS_TABLE;

        } else if (uri.equals(Payment.CONTENT_URI)) {
            contentUri = Payment.CONTENT_URI;
            if (values.containsKey(Payment.TYPE) == false)
                throw new IllegalArgumentException("Payment Type is not specified ");
            // At least one of the three account ids has to be present, which lets a transfer row
            // carry only its source and destination ids.
            if (values.containsKey(Payment.ACCOUNT_ID) == false && values.containsKey(Payment.SOURCE_ACCOUNT_ID) == false && values.containsKey(Payment.DESTINATION_ACCOUNT_ID) == false)
                throw new IllegalArgumentException("No Account ID Type is not specified ");
            if (values.containsKey(Payment.CATERGORY_ID) == false)
                values.put(Payment.CATERGORY_ID, 0);
            if (values.containsKey(Payment.CONTACT_ID) == false)
                values.put(Payment.CONTACT_ID, 0);
            if (values.containsKey(Payment.CONTACT_NAME) == false)
                values.put(Payment.CONTACT_NAME, "");

            // The amount defaults to 0, which the column's TEXT affinity stores as text.
            if (values.containsKey(Payment.AMOUNT) == false)
                values.put(Payment.AMOUNT, 0);

            if (values.containsKey(Payment.PAYMENT_MODE) == false)
                values.put(Payment.PAYMENT_MODE, Utils.PAYMENT_MODE_CASH);
            if (values.containsKey(Payment.RECURSIVE_PAYMENT_ID) == false)
                values.put(Payment.RECURSIVE_PAYMENT_ID, "");
            if (values.containsKey(Payment.BILL_IMAGE) == false)
                values.put(Payment.BILL_IMAGE, (byte[]) null);
            if (values.containsKey(Payment.DESCRIPTION) == false)
                values.put(Payment.DESCRIPTION, "");
            // New payments default to the cleared status and, above, to cash mode; a missing
            // payment date becomes the current timestamp.
            if (values.containsKey(Payment.STATUS) == false)
                values.put(Payment.STATUS, Utils.PAYMENT_STATUS_CLEARED);
            if (values.containsKey(Payment.PAYMENT_DATE) == false)
                values.put(Payment.PAYMENT_DATE, date);
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Payment.CONTENT_URI, "sync_id"));
            if (values.containsKey(Payment.CREATED_DATE) == false)
                values.put(Payment.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = PAYMENTS_TABLE;

        } else if (uri.equals(Template.CONTENT_URI)) {
            contentUri = Template.CONTENT_URI;
            // Templates have no required column. Every id defaults to 0 and the payment date
            // defaults to the current timestamp.
            if (values.containsKey(Template.ACCOUNT_ID) == false)
                values.put(Template.ACCOUNT_ID, 0);
            if (values.containsKey(Template.CATERGORY_ID) == false)
                values.put(Template.CATERGORY_ID, 0);
            if (values.containsKey(Template.CONTACT_ID) == false)
                values.put(Template.CONTACT_ID, 0);
            if (values.containsKey(Template.CONTACT_NAME) == false)
                values.put(Template.CONTACT_NAME, "");
            if (values.containsKey(Template.AMOUNT) == false)
                values.put(Template.AMOUNT, 0);
            if (values.containsKey(Template.PAYMENT_MODE) == false)
                values.put(Template.PAYMENT_MODE, Utils.PAYMENT_MODE_CASH);
            if (values.containsKey(Template.STATUS) == false)
                values.put(Template.STATUS, Utils.PAYMENT_STATUS_CLEARED);

            if (values.containsKey(Template.REFERENCE_NUMBER) == false)
                values.put(Template.REFERENCE_NUMBER, "");
            if (values.containsKey(Template.IS_REMINDER) == false)
                values.put(Template.IS_REMINDER, Utils.IS_NOT_REMINDER);

            if (values.containsKey(Template.BILL_IMAGE) == false)
                values.put(Template.BILL_IMAGE, (byte[]) null);
            if (values.containsKey(Template.DESCRIPTION) == false)
                values.put(Template.DESCRIPTION, "");

            if (values.containsKey(Template.PAYMENT_DATE) == false)
                values.put(Template.PAYMENT_DATE, date);
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Template.CONTENT_URI, "sync_id"));
            if (values.containsKey(Template.CREATED_DATE) == false)
                values.put(Template.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = TEMPLATE_TABLE;

        } else if (uri.equals(Category.CONTENT_URI)) {
            contentUri = Category.CONTENT_URI;
            if (values.containsKey(Category.CATERGORY_NAME) == false)
                throw new IllegalArgumentException("Category name is not specified ");
            // Categories default to the global type and to the not-deleted flag in their own
            // IS_DELETED column.
            if (values.containsKey(Category.CATERGORY_TYPE) == false)
                values.put(Category.CATERGORY_TYPE, Utils.CATEGORY_TYPE_GLOBAL);
            if (values.containsKey(Category.CATERGORY_DESCRIPTION) == false)
                values.put(Category.CATERGORY_DESCRIPTION, "");

            if (values.containsKey(Category.IS_DELETED) == false)
                values.put(Category.IS_DELETED, Utils.IS_NOT_DELETED);
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Category.CONTENT_URI, "sync_id"));
            if (values.containsKey(Category.CREATED_DATE) == false)
                values.put(Category.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = CATEGORIES_TABLE;

        } else if (uri.equals(Contact.CONTENT_URI)) {
            contentUri = Contact.CONTENT_URI;
            // Only the contact name is required. The phone, email, address and bank fields default
            // to empty strings, and the deleted flag defaults to not deleted.
            if (values.containsKey(Contact.CONTACT_NAME) == false)
                throw new IllegalArgumentException("Contact name is not specified ");
            if (values.containsKey(Contact.PHONE_NUMBER) == false)
                values.put(Contact.PHONE_NUMBER, "");
            if (values.containsKey(Contact.EMAIL) == false)
                values.put(Contact.EMAIL, "");
            if (values.containsKey(Contact.ADDRESS) == false)
                values.put(Contact.ADDRESS, "");

            if (values.containsKey(Contact.ACCOUNT_NUMBER) == false)
                values.put(Contact.ACCOUNT_NUMBER, "");
            if (values.containsKey(Contact.BANK_NAME) == false)
                values.put(Contact.BANK_NAME, "");
            if (values.containsKey(Contact.BRANCH_NAME) == false)
                values.put(Contact.BRANCH_NAME, "");
            if (values.containsKey(Contact.BANK_ADDRESS) == false)
                values.put(Contact.BANK_ADDRESS, "");
            if (values.containsKey(Contact.IFSC_SORT) == false)
                values.put(Contact.IFSC_SORT, "");
            if (values.containsKey(Contact.MICR) == false)
                values.put(Contact.MICR, "");

            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Contact.CONTENT_URI, "sync_id"));
            if (values.containsKey(Contact.IS_DELETED) == false)
                values.put(Contact.IS_DELETED, Utils.IS_NOT_DELETED);
            if (values.containsKey(Contact.CREATED_DATE) == false)
                values.put(Contact.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = CONTACTS_TABLE;

        } else if (uri.equals(Budget.CONTENT_URI)) {
            contentUri = Budget.CONTENT_URI;
            // A budget needs TYPE, TYPE_ID and AMOUNT. The duration defaults to 3, and the limit,
            // custom date and notify flag default to 0.
            if (values.containsKey(Budget.TYPE) == false)
                throw new IllegalArgumentException("No Type is not specified ");
            if (values.containsKey(Budget.TYPE_ID) == false)
                throw new IllegalArgumentException("No Type ID is not specified ");
            if (values.containsKey(Budget.CONTACT_NAME) == false)
                values.put(Budget.CONTACT_NAME, "");

            if (values.containsKey(Budget.AMOUNT) == false)
                throw new IllegalArgumentException("Invalid Amount");

            if (values.containsKey(Budget.AMOUNT_LIMIT) == false)
                values.put(Budget.AMOUNT_LIMIT, 0);
            if (values.containsKey(Budget.DURATION) == false)
                values.put(Budget.DURATION, 3);
            if (values.containsKey(Budget.CUSTOM_DATE) == false)
                values.put(Budget.CUSTOM_DATE, 0);

            if (values.containsKey(Budget.NOTIFY) == false)
                values.put(Budget.NOTIFY, 0);
            if (values.containsKey(Budget.BUDGET_DESCRIPTION) == false)
                values.put(Budget.BUDGET_DESCRIPTION, "");

            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Budget.CONTENT_URI, "sync_id"));
            if (values.containsKey(Budget.CREATED_DATE) == false)
                values.put(Budget.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = BUDGET_TABLE;

        } else if (uri.equals(Reminder.CONTENT_URI)) {
            contentUri = Reminder.CONTENT_URI;
            // Reminders default to REMIND_BEFORE 2, ADD_PAYMENT_BEFORE 0 and REMIND_TYPE 1. The
            // two dates are checked further down, after these defaults have been filled.
            if (values.containsKey(Reminder.ACCOUNT_ID) == false)
                throw new IllegalArgumentException("No Account ID is not specified ");
            if (values.containsKey(Reminder.CATERGORY_ID) == false)
                values.put(Reminder.CATERGORY_ID, 0);
            if (values.containsKey(Reminder.CONTACT_ID) == false)
                throw new IllegalArgumentException("No Contact ID is not specified ");
            if (values.containsKey(Reminder.CONTACT_NAME) == false)
                throw new IllegalArgumentException("No Contact Name is not specified ");

            if (values.containsKey(Reminder.AMOUNT) == false)
                values.put(Reminder.AMOUNT, 0);
            if (values.containsKey(Reminder.PAYMENT_MODE) == false)
                values.put(Reminder.PAYMENT_MODE, Utils.PAYMENT_MODE_CASH);

            if (values.containsKey(Reminder.REMIND_BEFORE) == false)
                values.put(Reminder.REMIND_BEFORE, 2);
            if (values.containsKey(Reminder.ADD_PAYMENT_BEFORE) == false)
                values.put(Reminder.ADD_PAYMENT_BEFORE, 0);
            if (values.containsKey(Reminder.REMIND_TYPE) == false)
                values.put(Reminder.REMIND_TYPE, 1);
            if (values.containsKey(Reminder.DESCRIPTION) == false)
                values.put(Reminder.DESCRIPTION, "");

            if (values.containsKey(Reminder.PAYMENT_DATE) == false)
                throw new IllegalArgumentException("No Payment date is not specified ");
            if (values.containsKey(Reminder.REMINDER_DATE) == false)
                throw new IllegalArgumentException("No Reminder date is not specified ");
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Reminder.CONTENT_URI, "sync_id"));
            if (values.containsKey(Reminder.CREATED_DATE) == false)
                values.put(Reminder.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = REMINDER_TABLE;

        } else if (uri.equals(Bill.CONTENT_URI)) {
            // Bills and recurring bills get only sync and date bookkeeping here. Every other
            // column is stored as the caller gave it or is left NULL.
            contentUri = Bill.CONTENT_URI;
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Bill.CONTENT_URI, "sync_id"));
            if (values.containsKey(Bill.CREATED_DATE) == false)
                values.put(Bill.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = BILLS_TABLE;

        } else if (uri.equals(Recursive.CONTENT_URI)) {
            contentUri = Recursive.CONTENT_URI;
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Recursive.CONTENT_URI, "sync_id"));
            if (values.containsKey(Recursive.CREATED_DATE) == false)
                values.put(Recursive.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = RECURSIVE_BILLS_TABLE;

        } else if (uri.equals(Notes.CONTENT_URI)) {
            contentUri = Notes.CONTENT_URI;
            // The note text is required, while the title may be absent and then stays NULL.
            if (values.containsKey(Notes.NOTES) == false)
                throw new IllegalArgumentException("No Notes is not specified ");
            if (values.containsKey("sync_id") == false)
                values.put("sync_id", Utils.generateSynId(getContext(), Notes.CONTENT_URI, "sync_id"));
            if (values.containsKey(Notes.CREATED_DATE) == false)
                values.put(Notes.CREATED_DATE, date);
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = NOTES_TABLE;

        } else {

            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Insert the row into the table
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The column check also runs before inserts, so a bill inserted with an image value finds
        // its column even on a database created without it.
        addNewFields(db);

        // db.insert returns -1 when the row cannot be written, and that case ends in the
        // SQLException below. A row id chosen by SQLite starts at 1.
        rowID = db.insert(tableName, null, values);

        if (rowID > 0) {
            // Cursors returned by query observe the base URI with descendants, so notifying the
            // row URI also reaches them.
            Uri CUri = ContentUris.withAppendedId(contentUri, rowID);

            // Notifies the ContentResolver that the data associated with the
            // insertedURI has changed
            getContext().getContentResolver().notifyChange(CUri, null);
            return CUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Takes a row URI, sets the addressed row's deleted flag to Utils.IS_DELETED, and stamps
     * modified_date. The caller's where and whereArgs can only narrow that final update further.
     * Dependent rows in other tables are updated first, by separate statements with no surrounding
     * transaction. The returned count covers only the addressed table.
     */
    @Override
    public int delete(Uri selUri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The second path segment is taken as the row id, so a base URI is expected to have a
        // single path segment followed by the id. A URI with fewer segments makes get(1) throw
        // IndexOutOfBoundsException.
        String rowId = selUri.getPathSegments().get(1);

        String idReplace = "/" + rowId;
        // Removing "/" plus the id from the string gives back the base URI used for matching, for
        // example <base>/12 becomes <base>. String.replace removes every occurrence, so matching
        // relies on the base part not containing that same text.
        Uri uri = Uri.parse(selUri.toString().replace(idReplace, ""));
        int count = 0;

        String tableName = "";

        String deleteRowColumn = null;

        String date = new DateSerializer().getStringDate();

        // Rows are only flagged as deleted; dependent rows are flagged or detached as well
        if (uri.equals(Account.CONTENT_URI)) {
            deleteRowColumn = "is_deleted";
            tableName = ACCOUNTS_TABLE;
            Uri paymentUri = Payment.CONTENT_URI;

            // Budgets of type 1 track an account, so they are flagged along with it. The date is
            // put into the SQL as a quoted literal, while the row id is bound as an argument.
            db.execSQL("UPDATE " + BUDGET_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "' where " + Budget.TYPE + " = 1 AND " + Budget.TYPE_ID + " = ?", new Object[] { rowId });

            // Payments that touch the account in any role are flagged: as the main account, as a
            // transfer source or as a transfer destination. The same row id is therefore bound
            // three times.
            db.execSQL("UPDATE " + PAYMENTS_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where ( " + Payment.ACCOUNT_ID + " = ? ) OR ( " + Payment.SOURCE_ACCOUNT_ID + " = ? ) OR ( "
                    + Payment.DESTINATION_ACCOUNT_ID + " = ?  )", new Object[] { rowId, rowId, rowId });

            db.execSQL("UPDATE  " + REMINDER_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Reminder.ACCOUNT_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE  " + BILLS_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Bill.ACCOUNT_ID + " = ?", new Object[] { rowId });

            // Recurring bills are matched on their shared first column, which holds either the
            // account or a transfer's source.
            db.execSQL("UPDATE  " + RECURSIVE_BILLS_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID + " = ?", new Object[] { rowId });
        }

        else if (uri.equals(Payment.CONTENT_URI)) {
            deleteRowColumn = "is_deleted";
            tableName = PAYMENTS_TABLE;
            Uri paymentUri = Payment.CONTENT_URI;

            // The query finds the payment only when its BILL_ID is positive, so a payment with no
            // linked bill returns no rows and nothing extra is flagged.
            Cursor cursor = db.query(PAYMENTS_TABLE, new String[] { "_id", Payment.BILL_ID },

                    "_id = ? AND " + Payment.BILL_ID + " > 0 ", new String[] { rowId }, null, null, Payment.DEFAULT_SORT_ORDER);
            cursor.moveToFirst();

            // _id is the primary key, so at most one row comes back, and the bill it names is
            // flagged deleted together with the payment.
            for (int i = 0; i < cursor.getCount(); i++) {
                long billId = cursor.getLong(cursor.getColumnIndex(Payment.BILL_ID));
                db.execSQL("UPDATE " + BILLS_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where _id = " + billId);
                cursor.moveToNext();
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        else if (uri.equals(Template.CONTENT_URI)) {
            // Templates, budgets, reminders and notes have no dependent rows handled here, so each
            // of them is only flagged itself.
            deleteRowColumn = "is_deleted";
            tableName = TEMPLATE_TABLE;
            Uri paymentUri = Template.CONTENT_URI;
        }

        else if (uri.equals(Category.CONTENT_URI)) {
            // Category references are detached by setting them to 0, the same value insert uses
            // when no category is given, so those rows stay visible. Only budgets of type 2, which
            // exist for this category, are flagged deleted.
            deleteRowColumn = Category.IS_DELETED;
            tableName = CATEGORIES_TABLE;

            Uri categoryUri = Category.CONTENT_URI;

            db.execSQL("UPDATE " + PAYMENTS_TABLE + "  SET  " + Payment.CATERGORY_ID + " = 0  , modified_date = '" + date + "'  where " + Payment.CATERGORY_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + TEMPLATE_TABLE + "  SET  " + Template.CATERGORY_ID + " = 0  , modified_date = '" + date + "'  where " + Template.CATERGORY_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + BUDGET_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Budget.TYPE + " = 2 AND " + Budget.TYPE_ID + " = ?",
                    new Object[] { rowId });

            db.execSQL("UPDATE " + REMINDER_TABLE + "  SET  " + Reminder.CATERGORY_ID + " = 0  , modified_date = '" + date + "'  where " + Reminder.CATERGORY_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + BILLS_TABLE + "  SET  " + Bill.CATERGORY_ID + " = 0  , modified_date = '" + date + "'  where " + Bill.CATERGORY_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + RECURSIVE_BILLS_TABLE + "  SET  " + Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID + " = 0  , modified_date = '" + date + "'  where " + Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID + " = ?", new Object[] { rowId });
        } else if (uri.equals(Contact.CONTENT_URI)) {
            // Contacts follow the category pattern: contact ids go to 0 in payments, templates,
            // reminders, bills and recurring bills, and budgets of type 3 are flagged. The contact
            // names already copied into those rows are left unchanged.
            deleteRowColumn = Contact.IS_DELETED;
            tableName = CONTACTS_TABLE;
            Uri contactUri = Contact.CONTENT_URI;

            db.execSQL("UPDATE " + PAYMENTS_TABLE + "  SET  " + Payment.CONTACT_ID + " = 0  , modified_date = '" + date + "'  where " + Payment.CONTACT_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + TEMPLATE_TABLE + "  SET  " + Template.CONTACT_ID + " = 0 , modified_date = '" + date + "'  where " + Template.CONTACT_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + BUDGET_TABLE + " SET is_deleted = " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Budget.TYPE + " = 3 AND " + Budget.TYPE_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + REMINDER_TABLE + "  SET  " + Reminder.CONTACT_ID + " = 0 , modified_date = '" + date + "'  where " + Reminder.CONTACT_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + BILLS_TABLE + "  SET  " + Bill.CONTACT_ID + " = 0 , modified_date = '" + date + "'  where " + Bill.CONTACT_ID + " = ?", new Object[] { rowId });

            db.execSQL("UPDATE " + RECURSIVE_BILLS_TABLE + "  SET  " + Recursive.CONTACT_ID + " = 0 , modified_date = '" + date + "'  where " + Recursive.CONTACT_ID + " = ?", new Object[] { rowId });

        } else if (uri.equals(Budget.CONTENT_URI)) {
            deleteRowColumn = "is_deleted";
            tableName = BUDGET_TABLE;
            Uri budgetUri = Budget.CONTENT_URI;
        } else if (uri.equals(Reminder.CONTENT_URI)) {
            deleteRowColumn = "is_deleted";
            tableName = REMINDER_TABLE;
            Uri reminderUri = Reminder.CONTENT_URI;
        } else if (uri.equals(Bill.CONTENT_URI)) {
            deleteRowColumn = "is_deleted";
            tableName = BILLS_TABLE;

            Uri billsUri = Bill.CONTENT_URI;

            // Payments recorded against this bill through BILL_ID are flagged together with it.
            db.execSQL("UPDATE " + PAYMENTS_TABLE + "  SET  is_deleted =  " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Payment.BILL_ID + " = ?", new Object[] { rowId });

        } else if (uri.equals(Recursive.CONTENT_URI)) {
            deleteRowColumn = "is_deleted";
            tableName = RECURSIVE_BILLS_TABLE;

            Uri billsUri = Recursive.CONTENT_URI;

            // Payments whose RECURSIVE_PAYMENT_ID equals the row id are flagged; the id is bound
            // as the same string taken from the URI.
            db.execSQL("UPDATE " + PAYMENTS_TABLE + "  SET  is_deleted =  " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Payment.RECURSIVE_PAYMENT_ID + " = ?", new Object[] { rowId });

            // Only the linked bills with STATUS 2 are flagged. This has to run before the next
            // statement, which sets RECURSIVE_ID to 0 on every bill still linked to this recurring
            // bill; in the other order nothing would match here. Bills with any other status
            // survive as standalone bills.
            db.execSQL("UPDATE " + BILLS_TABLE + "  SET  is_deleted =  " + Utils.IS_DELETED + " , modified_date = '" + date + "'  where " + Bill.RECURSIVE_ID + " = ? AND " + Bill.STATUS + " = 2", new Object[] { rowId });

            db.execSQL("UPDATE " + BILLS_TABLE + "  SET  " + Bill.RECURSIVE_ID + " = 0  , modified_date = '" + date + "'  where " + Bill.RECURSIVE_ID + " = ?", new Object[] { rowId });

        } else if (uri.equals(Notes.CONTENT_URI)) {
            deleteRowColumn = "is_deleted";
            tableName = NOTES_TABLE;

            Uri notesUri = Notes.CONTENT_URI;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // deleteRowColumn is is_deleted for most tables, and the table's own IS_DELETED constant
        // for categories and contacts.
        ContentValues values = new ContentValues();
        values.put(deleteRowColumn, Utils.IS_DELETED);
        values.put("modified_date", date);

        // The row id becomes the first bound argument, followed by the caller's arguments in
        // order. For row 7 with where "status = ?" and arguments {"2"}, the statement runs _id=?
        // AND (status = ?) with {"7", "2"}.
        count = db.update(tableName, values, "_id=?" + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), withRowId(rowId, whereArgs));

        // The base URI is notified, so every observer of the table refreshes, including cursors
        // returned by query.
        getContext().getContentResolver().notifyChange(uri, null);

        // Rows flagged or detached in other tables are not included in this count.
        return count;
    }

    /**
     * Takes a row URI in the same form as delete, writes the caller's values to that one row, and
     * stamps modified_date unless the caller supplied it. values must not be null. No required
     * columns are checked and no sync_id is generated. When a category or contact is renamed, the
     * new name is first copied into the rows that hold it.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String rowId = uri.getPathSegments().get(1);

        // specify the where clause that will limit our results
        String whereClause = "_id=?";
        // The caller's conditions are placed in parentheses, so an OR inside them cannot widen the
        // match beyond the given row id.
        whereClause += !TextUtils.isEmpty(where) ? " AND (" + where + ")" : "";
        int count = 0;
        String tableName = "";
        Uri contentUri;

        String date = new DateSerializer().getStringDate();

        // Match on the URI without the trailing row id
        Uri baseUri = Uri.parse(uri.toString().replace("/" + rowId, ""));

        if (baseUri.equals(Account.CONTENT_URI)) {
            contentUri = Account.CONTENT_URI;

            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = ACCOUNTS_TABLE;
        } else if (baseUri.equals(Payment.CONTENT_URI)) {
            contentUri = Payment.CONTENT_URI;
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = PAYMENTS_TABLE;
        } else if (baseUri.equals(Template.CONTENT_URI)) {
            contentUri = Template.CONTENT_URI;

            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = TEMPLATE_TABLE;
        } else if (baseUri.equals(Category.CONTENT_URI)) {
            contentUri = Category.CONTENT_URI;

            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = CATEGORIES_TABLE;

            // Renaming a category rewrites the name stored in the budgets of type 2 that track it.
            if (values.containsKey(Category.CATERGORY_NAME) == true) {
                String categoryName = values.getAsString(Category.CATERGORY_NAME);

                // The name goes inside a quoted SQL literal, so each single quote is doubled:
                // Kid's becomes 'Kid''s'. The row id is still bound as an argument.
                if (categoryName != null)
                    categoryName = categoryName.replaceAll("'", "''");

                db.execSQL("UPDATE " + BUDGET_TABLE + "  SET  modified_date = '" + date + "' , " + Budget.CONTACT_NAME + " = '" + categoryName + "'  where " + Budget.TYPE + " = 2 AND " + Budget.TYPE_ID + " = ?", new Object[] { rowId });
            }

        } else if (baseUri.equals(Contact.CONTENT_URI)) {
            contentUri = Contact.CONTENT_URI;

            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = CONTACTS_TABLE;

            // Renaming a contact rewrites the copied CONTACT_NAME in payments, templates,
            // reminders, bills and recurring bills that point at it, and in budgets of type 3.
            // These statements run before the contact row itself is updated.
            if (values.containsKey(Contact.CONTACT_NAME) == true) {
                String contactName = values.getAsString(Contact.CONTACT_NAME);
                if (contactName != null)
                    contactName = contactName.replaceAll("'", "''");

                db.execSQL("UPDATE " + PAYMENTS_TABLE + "  SET  modified_date = '" + date + "' , " + Payment.CONTACT_NAME + " = '" + contactName + "'  where " + Payment.CONTACT_ID + " = ?", new Object[] { rowId });

                db.execSQL("UPDATE " + TEMPLATE_TABLE + "  SET  modified_date = '" + date + "' , " + Template.CONTACT_NAME + " = '" + contactName + "'  where " + Template.CONTACT_ID + " = ?", new Object[] { rowId });

                db.execSQL("UPDATE " + BUDGET_TABLE + "  SET  modified_date = '" + date + "' , " + Budget.CONTACT_NAME + " = '" + contactName + "'  where " + Budget.TYPE + " = 3 AND " + Budget.TYPE_ID + " = ?", new Object[] { rowId });

                db.execSQL("UPDATE " + REMINDER_TABLE + "  SET  modified_date = '" + date + "' , " + Reminder.CONTACT_NAME + " = '" + contactName + "'  where " + Reminder.CONTACT_ID + " = ?", new Object[] { rowId });

                db.execSQL("UPDATE " + BILLS_TABLE + "  SET  modified_date = '" + date + "' , " + Bill.CONTACT_NAME + " = '" + contactName + "'  where " + Bill.CONTACT_ID + " = ?", new Object[] { rowId });

                db.execSQL("UPDATE " + RECURSIVE_BILLS_TABLE + "  SET  modified_date = '" + date + "' , " + Recursive.CONTACT_NAME + " = '" + contactName + "'  where " + Recursive.CONTACT_ID + " = ?", new Object[] { rowId });
            }

        } else if (baseUri.equals(Budget.CONTENT_URI)) {
            contentUri = Budget.CONTENT_URI;

            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = BUDGET_TABLE;
        } else if (baseUri.equals(Reminder.CONTENT_URI)) {
            contentUri = Reminder.CONTENT_URI;
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = REMINDER_TABLE;
        } else if (baseUri.equals(Bill.CONTENT_URI)) {
            contentUri = Bill.CONTENT_URI;
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = BILLS_TABLE;
        } else if (baseUri.equals(Recursive.CONTENT_URI)) {
            contentUri = Recursive.CONTENT_URI;
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = RECURSIVE_BILLS_TABLE;
        }

        else if (baseUri.equals(Notes.CONTENT_URI)) {
            contentUri = Notes.CONTENT_URI;
            if (values.containsKey("modified_date") == false)
                values.put("modified_date", date);

            tableName = NOTES_TABLE;

        } else {
            throw new IllegalArgumentException("Unknown URI " + baseUri);
        }

        // The arguments are the row id first and then the caller's arguments, matching the order
        // of placeholders in whereClause.
        count = db.update(tableName, values, whereClause, withRowId(rowId, whereArgs));
        // The base URI is notified rather than the row URI, so every observer of the table hears
        // about the change.
        getContext().getContentResolver().notifyChange(contentUri, null);

        return count;
    }

    /**
     * Prepends the row id to the caller's selection arguments, and a null array means the row id
     * is the only argument. For rowId "5" and {"a", "b"} the result is {"5", "a", "b"}.
     */
    private static String[] withRowId(String rowId, String[] whereArgs) {
        if (whereArgs == null)
            return new String[] { rowId };
        String[] args = new String[whereArgs.length + 1];
        args[0] = rowId;
        System.arraycopy(whereArgs, 0, args, 1, whereArgs.length);
        return args;
    }

    /**
     * Sums the amounts of all debit payments that are not flagged deleted, across every account
     * and date. The aggregate returns one row even when no payment matches, and its sum() is NULL
     * in that case.
     */
    public static double getTotalExpense(Context context) {
        double expenditure = 0;
        // Despite its name this is the only projection column. No GROUP BY is applied, so the
        // whole filtered set is summed.
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        // A row counts unless is_deleted equals Utils.IS_DELETED. The IS NULL test keeps rows
        // whose flag was never set, because a comparison with NULL is never true.
        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Payment.TYPE + " = " + Utils.DEBIT;
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return expenditure;
    }

    /**
     * Adds the credit total to the opening balances of all accounts not flagged deleted. For
     * example, credits of 500 with opening balances of 1000 and 250 give 1750.
     */
    public static double getTotalRevenue(Context context) {
        double income = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Payment.TYPE + " = " + Utils.CREDIT;
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            income = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }

        income += getSumOfAllAccountsOpeningBalance(context);
        return income;
    }

    /**
     * Money leaving one account: its own debits plus the transfers whose source is that account. A
     * transfer also counts in getAccountTotalRevenue for its destination, so it moves balance
     * between accounts without appearing in the all-account totals, which read only debit and
     * credit rows.
     */
    public static double getAccountTotalExpense(Context context, long accountId) {
        double expenditure = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND  (( " + Payment.TYPE + " = " + Utils.DEBIT + " AND " + Payment.ACCOUNT_ID + " = " + accountId + " ) OR ( " + Payment.TYPE + " = "
                + Utils.ACCOUNT_TRANSFER + " AND " + Payment.SOURCE_ACCOUNT_ID + " = " + accountId + " )) ";

        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);

        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }

        return expenditure;
    }

    /**
     * Money entering one account: its credits, plus transfers whose destination is that account,
     * plus the account's opening balance. For example, an opening balance of 100, credits of 40
     * and a transfer in of 10 give 150.
     */
    public static double getAccountTotalRevenue(Context context, long accountId) {
        double income = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND (( " + Payment.TYPE + " = " + Utils.CREDIT + " AND " + Payment.ACCOUNT_ID + " = " + accountId + " ) OR ( " + Payment.TYPE
                + " = " + Utils.ACCOUNT_TRANSFER + " AND " + Payment.DESTINATION_ACCOUNT_ID + " = " + accountId + " ))";
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);

        boolean present = cursor.moveToFirst();
        if (present)
            income = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }

        income += getAccountOpeningBalance(context, accountId);
        return income;
    }

    /**
     * Sums the non-deleted debit amounts over a period, optionally limited to one account,
     * category or contact id. expenditureType picks the period from the first date, or from both
     * dates for type 5, and any other value applies no date limit. Months are 0-based as in
     * Calendar, which the year case shows by using 0 and 11.
     */
    public static double getPeriodTotalExpenditure(Context context, long id, int expenditureType, int filterType, int year1, int month1, int day1, int year2, int month2, int day2) {

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Payment.TYPE + " = " + Utils.DEBIT;

        // filter type 1: account
        if (filterType == 1) {
            // For an account, transfers out of it count as spending. The type test therefore
            // widens to debit or transfer here, and the account condition is added further down.
            selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND ( " + Payment.TYPE + " = " + Utils.DEBIT + " OR " + Payment.TYPE + " = " + Utils.ACCOUNT_TRANSFER + " ) ";
        }

        // period type 1: day, 2: week, 3: month, 4: year, 5: custom range
        if (expenditureType == 1) {

            // A single day runs from 00:00 to 23:59 of the given date, with both ends included.
            DateSerializer date1 = new DateSerializer(year1, month1, day1, 0, 0);
            DateSerializer date2 = new DateSerializer(year1, month1, day1, 23, 59);
            selection += "  AND  " + Payment.PAYMENT_DATE + " >= " + date1.getSerializedDate() + "  AND  " + Payment.PAYMENT_DATE + " <= " + date2.getSerializedDate();
        } else if (expenditureType == 2) {

            // A week starts at the date that Utils.getFirstDateOfWeek returns for the given day,
            // at the time that DateSerializer gives that value.
            DateSerializer date1 = new DateSerializer(Utils.getFirstDateOfWeek(year1, month1, day1));
            year1 = date1.getYear();
            month1 = date1.getMonth();
            day1 = date1.getDay();

            // six days after the first day of the week
            long stopimeInMillis = date1.getSerializedDate() + 518400000L;
            // 518400000 ms is 6 × 86,400,000 ms, which is six days. The end date's year, month and
            // day are read back, and the range closes at 23:59 of that day, giving a seven-day
            // range.
            DateSerializer date3 = new DateSerializer(stopimeInMillis);
            int year3 = date3.getYear();
            int month3 = date3.getMonth();
            int day3 = date3.getDay();

            DateSerializer date2 = new DateSerializer(year3, month3, day3, 23, 59);
            selection += "  AND  " + Payment.PAYMENT_DATE + " >= " + date1.getSerializedDate() + "  AND  " + Payment.PAYMENT_DATE + " <= " + date2.getSerializedDate();
        } else if (expenditureType == 3) {

            // A Calendar set to the 1st of the month supplies the month's length through
            // getActualMaximum, for example 29 for February of a leap year and 30 for April, so
            // the range ends at 23:59 of the last day.
            Calendar c1 = Calendar.getInstance();
            c1.set(year1, month1, 1);
            int max = c1.getActualMaximum(Calendar.DATE);

            DateSerializer date1 = new DateSerializer(year1, month1, 1, 0, 0);
            DateSerializer date2 = new DateSerializer(year1, month1, max, 23, 59);

            selection += "  AND  " + Payment.PAYMENT_DATE + " >= " + date1.getSerializedDate() + "  AND  " + Payment.PAYMENT_DATE + " <= " + date2.getSerializedDate();

        } else if (expenditureType == 4) {

            // The year runs from January 1 at 00:00 to December 31 at 23:59, using Calendar's
            // month numbers 0 and 11.
            DateSerializer date1 = new DateSerializer(year1, 0, 1, 0, 0);
            DateSerializer date2 = new DateSerializer(year1, 11, 31, 23, 59);
            selection += "  AND  " + Payment.PAYMENT_DATE + " >= " + date1.getSerializedDate() + "  AND  " + Payment.PAYMENT_DATE + " <= " + date2.getSerializedDate();

        } else if (expenditureType == 5) {

            // A custom range runs from the first date at 00:00 to the second date at 23:59. If the
            // second date is earlier than the first, no payment matches.
            DateSerializer date1 = new DateSerializer(year1, month1, day1, 0, 0);
            DateSerializer date2 = new DateSerializer(year2, month2, day2, 23, 59);
            selection += "  AND  " + Payment.PAYMENT_DATE + " >= " + date1.getSerializedDate() + "  AND  " + Payment.PAYMENT_DATE + " <= " + date2.getSerializedDate();
        }

        // filter type 1: account, 2: category, 3: contact
        if (filterType == 1) {
            // Ids are concatenated into the SQL as numbers. For an account, a payment matches when
            // the account is its main account or its transfer source. A filterType outside 1 to 3
            // adds no id condition.
            selection += " AND ( " + Payment.ACCOUNT_ID + " = " + id + " OR " + Payment.SOURCE_ACCOUNT_ID + " = " + id + " ) ";
        } else if (filterType == 2) {
            selection += " AND " + Payment.CATERGORY_ID + " = " + id;
        } else if (filterType == 3) {
            selection += " AND " + Payment.CONTACT_ID + " = " + id;
        }

        String groupBy = "sum(" + Payment.AMOUNT + ")";
        // Only column 0, the sum, is read. PAYMENT_DATE is an extra bare column that SQLite fills
        // from one of the matching rows.
        String projection[] = { groupBy, Payment.PAYMENT_DATE };

        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();

        double expenditure = 0;
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }

        return expenditure;
    }

    /**
     * Sums the non-deleted credit amounts whose payment date lies between date1 and date2, both
     * ends included, given in the same units as PAYMENT_DATE.
     */
    public static double getTotalRevenueFromDateToDate(Context context, long date1, long date2) {

        double expenditure = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Payment.TYPE + " = " + Utils.CREDIT + " AND " + Payment.PAYMENT_DATE + " >= " + date1 + " AND " + Payment.PAYMENT_DATE + " <= " + date2;

        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return expenditure;
    }

    /**
     * Sums the non-deleted debit amounts dated from date1 to date2, both ends included.
     */
    public static double getTotalExpenditureFromDateToDate(Context context, long date1, long date2) {
        double expenditure = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Payment.TYPE + " = " + Utils.DEBIT + " AND " + Payment.PAYMENT_DATE + " >= " + date1 + " AND " + Payment.PAYMENT_DATE + " <= " + date2;
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return expenditure;
    }

    /**
     * Sums the non-deleted credit amounts for one category between the two dates, both ends
     * included.
     */
    public static double getCategoryTotalRevenueFromDateToDate(Context context, long date1, long date2, long categoryID) {

        double expenditure = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Payment.TYPE + " = " + Utils.CREDIT + " AND " + Payment.PAYMENT_DATE + " >= " + date1 + " AND " + Payment.PAYMENT_DATE + " <= " + date2 + " AND " + Payment.CATERGORY_ID + " = "
                + categoryID;

        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return expenditure;
    }

    /**
     * Sums the non-deleted debit amounts for one category between the two dates, both ends
     * included.
     */
    public static double getCategoryTotalExpenditureFromDateToDate(Context context, long date1, long date2, long categoryID) {
        double expenditure = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND  " + Payment.TYPE + " = " + Utils.DEBIT + " AND " + Payment.PAYMENT_DATE + " >= " + date1 + " AND " + Payment.PAYMENT_DATE + " <= " + date2
                + " AND " + Payment.CATERGORY_ID + " = " + categoryID;
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return expenditure;
    }

    /**
     * Maps each category id to the total of one payment type within date1 to date2, both ends
     * included. Any paymentType other than Utils.DEBIT is treated as credit.
     */
    public static HashMap<Long, Double> getTotalPaymentOfAllCategories(Context context, long date1, long date2, int paymentType) {

        String[] projection = { Payment.CATERGORY_ID, "sum(" + Payment.AMOUNT + ")" };

        String whereUserId;
        if (paymentType == Utils.DEBIT)
            whereUserId = Payment.TYPE + " = " + Utils.DEBIT + " AND ";
        else
            whereUserId = Payment.TYPE + " = " + Utils.CREDIT + " AND ";

        // The selection closes the provider's WHERE parenthesis to append a GROUP BY
        whereUserId += Payment.PAYMENT_DATE + " >= " + date1 + " AND " + Payment.PAYMENT_DATE + " <= " + date2 + " AND  ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " ) GROUP BY ( " + Payment.CATERGORY_ID;

        // The builder produces WHERE (<type and date tests> ) GROUP BY ( <category column>), where
        // the final parenthesis is the builder's own closing one. This returns one row per
        // category, with the id in column 0 and the sum in column 1.
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, whereUserId, null, null);
        HashMap<Long, Double> hashMap = new HashMap<Long, Double>();

        boolean present = cursor.moveToFirst();
        if (present) {
            while (true) {
                // Payments detached from a deleted category carry id 0, so their amounts gather
                // under key 0. Each group appears once, so put never replaces an earlier entry.
                long categoryID = cursor.getLong(0);
                double expenditure = cursor.getDouble(1);
                hashMap.put(categoryID, expenditure);

                present = cursor.moveToNext();
                if (present == false) {
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return hashMap;
    }

    /**
     * Maps each contact name to the total of one payment type within the two dates. Grouping uses
     * the name copied into each payment, not the contact id, so contacts sharing a name share one
     * entry. Any paymentType other than Utils.DEBIT is treated as credit.
     */
    public static HashMap<String, Double> getTotalPaymentOfAllContacts(Context context, long date1, long date2, int paymentType) {

        String[] projection = { Payment.CONTACT_NAME, "sum(" + Payment.AMOUNT + ")" };

        String whereUserId;
        if (paymentType == Utils.DEBIT)
            whereUserId = Payment.TYPE + " = " + Utils.DEBIT + " AND ";
        else
            whereUserId = Payment.TYPE + " = " + Utils.CREDIT + " AND ";

        // The selection closes the provider's WHERE parenthesis to append a GROUP BY
        whereUserId += Payment.PAYMENT_DATE + " >= " + date1 + " AND " + Payment.PAYMENT_DATE + " <= " + date2 + " AND  ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " ) GROUP BY ( " + Payment.CONTACT_NAME;

        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, whereUserId, null, null);
        HashMap<String, Double> hashMap = new HashMap<String, Double>();

        boolean present = cursor.moveToFirst();
        if (present) {
            while (true) {
                // A NULL contact name comes back as a null key, which HashMap accepts.
                String contactName = cursor.getString(0);
                double expenditure = cursor.getDouble(1);
                hashMap.put(contactName, expenditure);

                present = cursor.moveToNext();
                if (present == false) {
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return hashMap;
    }

    /**
     * Reads one account's opening-balance text as a double and returns 0 when no row has that id.
     * The deleted flag is not tested, so a flagged account still reports its balance.
     */
    public static double getAccountOpeningBalance(Context context, long accountID) {

        double openingBalance = 0;
        String[] projection = { Account.ACCOUNT_OPENING_BALANCE };

        String whereUserId = "_id = " + accountID;
        Cursor cursor = context.getContentResolver().query(Account.CONTENT_URI, projection, whereUserId, null, null);

        boolean present = cursor.moveToFirst();
        if (present)
            openingBalance = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return openingBalance;
    }

    /**
     * Sums the opening balances of every account not flagged deleted. getTotalRevenue adds this to
     * the credit total.
     */
    public static double getSumOfAllAccountsOpeningBalance(Context context) {
        double openingBalance = 0;
        String groupBy = "sum(" + Account.ACCOUNT_OPENING_BALANCE + ")";

        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";
        Cursor cursor = context.getContentResolver().query(Account.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            openingBalance = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return openingBalance;
    }

    /**
     * Returns the largest _id in the table behind uri. No selection is applied, so rows flagged
     * deleted also count. The MAX aggregate always returns one row, which holds NULL for an empty
     * table.
     */
    public static long getLastId(Uri uri, Context context) {
        long id = 0;
        String groupBy = "MAX(_id)";
        String projection[] = { groupBy };

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            id = cursor.getLong(0);

        if (cursor != null) {
            cursor.close();
        }

        return id;
    }

    // Adds the bill image column to the bills table when it is missing
    static void addNewFields(SQLiteDatabase db) {

        // Preparing a statement that names a missing column fails with an SQLiteException, which
        // is an android.database.SQLException, and that marks the column as missing. LIMIT 2 keeps
        // the probe small on a large bills table.
        String str = "select typeof (" + Bill.BILL_IMAGE + ") from " + BILLS_TABLE + "  LIMIT 2";

        Cursor cursor = null;
        boolean isExceptionOccured = false;

        try {
            cursor = db.rawQuery(str, null);
            // On an empty bills table moveToFirst is false, and getString throws a cursor index
            // exception. The second catch swallows it without setting the flag; since the
            // statement compiled, the column exists and no ALTER is needed.
            cursor.moveToFirst();

            String cursorStr = cursor.getString(0);

        } catch (SQLException e) {
            isExceptionOccured = true;
        } catch (Exception e) {

        }
        if (cursor != null) {
            try {
                cursor.close();
                // deactivate is called after close inside the same try, so any exception it raises
                // is ignored.
                cursor.deactivate();
            } catch (Exception e) {

            }
        }
        // ADD COLUMN leaves existing bills with a NULL image. Once the column exists, the next
        // probe compiles and no further ALTER runs. A failed ALTER is only printed, and the probe
        // repeats on the next call.
        if (isExceptionOccured) {
            try {

                try {
                    str = "ALTER TABLE " + BILLS_TABLE + " ADD COLUMN " + Bill.BILL_IMAGE + " BLOB ";
                    db.execSQL(str);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Opens homebudget.db at version 2. An empty database gets all ten tables, a lower stored
     * version is dropped and rebuilt, and each open turns write-ahead logging off.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // A directory is created at the database path only when nothing exists there yet.
            File file = new File(db.getPath());
            if (file.exists() == false)
                file.mkdirs();

            // Creates the ten tables one statement at a time in the order of the statements array.
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)

        {
            // Upgrading discards all data: each table is dropped here and then created again,
            // empty, by onCreate below.
            db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + PAYMENTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TEMPLATE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + NOTES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + REMINDER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BILLS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + RECURSIVE_BILLS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BUDGET_TABLE);

            // These tables are declared without AUTOINCREMENT, so sqlite_sequence may not exist.
            // The resulting SQLException is swallowed so that the rebuild still runs.
            try {
                db.execSQL("delete from sqlite_sequence where name = '" + PAYMENTS_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + TEMPLATE_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + CATEGORIES_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + CONTACTS_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + NOTES_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + REMINDER_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + BILLS_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + RECURSIVE_BILLS_TABLE + "'");
                db.execSQL("delete from sqlite_sequence where name = '" + BUDGET_TABLE + "'");
            } catch (SQLException e) {
            }

            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // This runs on every open, after the base class's work, so the database is kept out of
            // write-ahead logging each time.
            super.onOpen(db);
            db.disableWriteAheadLogging();
        }

    }

    /**
     * Name of the database file that DatabaseHelper opens.
     */
    public static String getDBName() {

        return DATABASE_NAME;
    }

    /**
     * All-time debit total for one category, skipping flagged payments. The parentheses keep the
     * type test and the id test together after the deleted-flag condition.
     */
    public static double getCategoryTotalExpense(Context context, long categoryId) {
        double expenditure = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND  ( " + Payment.TYPE + " = " + Utils.DEBIT + " AND " + Payment.CATERGORY_ID + " = " + categoryId + " )  ";
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return expenditure;
    }

    /**
     * All-time credit total for one category, skipping flagged payments. Payments detached from it
     * earlier carry category 0 and no longer count here.
     */
    public static double getCategoryTotalRevenue(Context context, long categoryId) {
        double revenue = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND ( " + Payment.TYPE + " = " + Utils.CREDIT + " AND " + Payment.CATERGORY_ID + " = " + categoryId + " )";
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            revenue = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return revenue;
    }

    /**
     * All-time debit total for one contact id, skipping flagged payments. The match is on the id,
     * so a renamed contact keeps its history.
     */
    public static double getContactTotalExpense(Context context, long contactId) {
        double expenditure = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND  ( " + Payment.TYPE + " = " + Utils.DEBIT + " AND " + Payment.CONTACT_ID + " = " + contactId + " )  ";
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            expenditure = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return expenditure;
    }

    /**
     * All-time credit total for one contact id, skipping flagged payments. After the contact is
     * deleted its payments carry id 0 and no longer count here.
     */
    public static double getContactTotalRevenue(Context context, long contactId) {
        double revenue = 0;
        String groupBy = "sum(" + Payment.AMOUNT + ")";
        String projection[] = { groupBy };

        String selection = " ( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND ( " + Payment.TYPE + " = " + Utils.CREDIT + " AND " + Payment.CONTACT_ID + " = " + contactId + " )";
        Cursor cursor = context.getContentResolver().query(Payment.CONTENT_URI, projection, selection, null, null);
        boolean present = cursor.moveToFirst();
        if (present)
            revenue = cursor.getDouble(0);

        if (cursor != null) {
            cursor.close();
        }
        return revenue;
    }

}
