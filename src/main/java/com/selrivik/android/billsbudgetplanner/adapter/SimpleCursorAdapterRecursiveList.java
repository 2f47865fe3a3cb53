/*
 * Turns each row of a cursor of recurring entries into a list item showing a title, a formatted
 * amount coloured by entry type, a start-to-end date range and a coloured one-letter badge.
 * getView reads the row straight from the adapter's own cursor field. It then runs a second
 * content resolver query for that row: against accounts for a transfer, to build a "source ->
 * destination" title, or against categories otherwise, to get the badge letter and colour.
 * changeCursor and swapCursor update that field whenever the superclass gets a new cursor, so
 * getView reads the cursor currently in use.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.AccountsListFragment;
import com.selrivik.android.billsbudgetplanner.CategoryList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

/**
 * Adapter class to generate the recursive list item
 */
public class SimpleCursorAdapterRecursiveList extends SimpleCursorAdapter {

    /**
     * Row source that getView positions directly; kept in step by changeCursor and swapCursor.
     */
    private Cursor cursor;

    private Context context;

    Resources resources;

    /**
     * Read once in the constructor, so a theme change needs a new adapter before rows pick it up.
     */
    AppTheme appTheme;

    public SimpleCursorAdapterRecursiveList(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.context = context;
        this.cursor = c;
        resources = context.getResources();
        appTheme = Preferences.getAppTheme(context);
    }

    /**
     * Skips the superclass binding entirely, so the from and to column mapping passed to the
     * constructor has no effect on these rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        int type = 0;
        long categoryOrDestinationAccountID = 0;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters on the XML root are not applied;
            // recycled views skip this step.
            view = vi.inflate(R.layout.payment_list_item_expandable, null);
        }

        TextView imageTextView = (TextView) view.findViewById(R.id.priority_color);
        TextView reoccuringIconTextView = (TextView) view.findViewById(R.id.item_title);
        TextView paymentDescriptionTextView = (TextView) view.findViewById(R.id.description);
        TextView categoryIconView = (TextView) view.findViewById(R.id.amount);

        // Must come before every column read below, since all of them read the current row.
        cursor.moveToPosition(position);

        int paymentType = cursor.getInt(cursor.getColumnIndex(Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER));

        type = cursor.getInt(cursor.getColumnIndex(Recursive.TYPE));

        // Default title; a transfer row overwrites it with the two account names further down.
        reoccuringIconTextView.setText(cursor.getString(cursor.getColumnIndex(Recursive.CONTACT_NAME)));

        double amount = cursor.getDouble(cursor.getColumnIndex(Recursive.AMOUNT));
        // Concatenating with "" passes Double.toString to the formatter, e.g. 12.5 becomes "12.5".
        String currency = Preferences.getFormattedCurrency(context, amount + "");
        categoryIconView.setText(currency);

        // Any type other than credit or debit falls back to the theme's plain text colour.
        if (type == Utils.CREDIT) {
            categoryIconView.setTextColor(appTheme.getCreditAmountColor());
        } else if (type == Utils.DEBIT) {
            categoryIconView.setTextColor(appTheme.getDebitAmountColor());
        } else {
            categoryIconView.setTextColor(appTheme.getTextColor());
        }

        long dateLong = cursor.getLong(cursor.getColumnIndex(Payment.PAYMENT_DATE));
        DateSerializer date = new DateSerializer(dateLong);
        int year = date.getYear();
        int month = date.getMonth();
        int day = date.getDay();

        // The month from DateSerializer is raised by one before formatting, so a stored 0 is
        // passed as 1.
        String fromDateTv = Preferences.getFormattedDate(context, year, (month + 1), day);

        dateLong = cursor.getLong(cursor.getColumnIndex(Recursive.RECURSIVE_END_DATE));
        date = new DateSerializer(dateLong);
        year = date.getYear();
        month = date.getMonth();
        day = date.getDay();

        String toDateTv = Preferences.getFormattedDate(context, year, (month + 1), day);

        // Only the category branch can replace this; transfers use their own fixed colour.
        int color = Utils.DEFAULT_CATEGORY_COLOR;

        categoryOrDestinationAccountID = cursor.getLong(cursor
                .getColumnIndex(Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID));

        if (paymentType == Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER) {

            long sourceacountId = cursor.getLong(cursor.getColumnIndex(Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID));

            imageTextView.setBackgroundColor(Utils.ACCOUNT_TRANSFER_COLOR);

            String selection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) ";

            // Fetches every non-deleted account and scans it in Java, once for each row drawn.
            android.database.Cursor accountCursor = context.getContentResolver().query(Account.CONTENT_URI,
                    AccountsListFragment.PROJECTION, selection, null, Account.DEFAULT_SORT_ORDER);

            String accountName1 = "", accountName2 = "";

            accountCursor.moveToFirst();

            // Look up the source and destination account names
            for (int i = 0; i < accountCursor.getCount(); i++) {
                // Because of the else-if, a row whose source and destination ids are equal fills
                // only the left name; an id not found leaves its name empty.
                long id = accountCursor.getLong(accountCursor.getColumnIndex("_id"));
                if (sourceacountId == id) {
                    accountName1 = accountCursor.getString(accountCursor.getColumnIndex(Account.ACCOUNT_NAME));
                } else if (categoryOrDestinationAccountID == id) {
                    accountName2 = accountCursor.getString(accountCursor.getColumnIndex(Account.ACCOUNT_NAME));
                }
                accountCursor.moveToNext();
            }

            if (accountCursor != null) {
                accountCursor.close();
            }

            reoccuringIconTextView.setText(accountName1 + " -> " + accountName2);

            imageTextView.setBackgroundColor(Utils.ACCOUNT_TRANSFER_COLOR);

            imageTextView.setText("A");
            imageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);

        } else {
            // Local variable that shadows the field, so the adapter's row cursor stays untouched.
            android.database.Cursor cursor = null;

            String categoryName = "";

            // Matches one category by id and excludes deleted ones; a missing or deleted category
            // falls to the no-category string and the default colour.
            String selection = "( " + Category.IS_DELETED + " IS NULL " + " OR " + Category.IS_DELETED + " != "
                    + Utils.IS_DELETED + " ) AND _id=" + categoryOrDestinationAccountID;

            cursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, selection,
                    null, Category.DEFAULT_SORT_ORDER);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                categoryName = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
                color = cursor.getInt(cursor.getColumnIndex(Category.COLOR));
            } else {
                categoryName = resources.getString(R.string.entry_list_no_category);
            }

            if (cursor != null) {
                cursor.close();
            }

            if (categoryName.length() > 0) {
                // Badge shows the first character of the category name, or of the no-category
                // string.
                imageTextView.setText("" + categoryName.charAt(0));
                imageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            }

            // A stored colour of 0 is treated as unset.
            if (color != 0) {
                imageTextView.setBackgroundColor(color);
            } else {
                imageTextView.setBackgroundColor(Utils.DEFAULT_CATEGORY_COLOR);
            }
        }

        String label = fromDateTv + " |  " + toDateTv;
        paymentDescriptionTextView.setText(label);

        // A recycled view may carry state from an earlier row, so every part is made visible
        // again.
        imageTextView.setVisibility(View.VISIBLE);
        reoccuringIconTextView.setVisibility(View.VISIBLE);
        categoryIconView.setVisibility(View.VISIBLE);
        paymentDescriptionTextView.setVisibility(View.VISIBLE);
        // A theme colour of 0 counts as unset, leaving the layout's own text colour in place.
        if (appTheme.getTextColor() != 0)
            reoccuringIconTextView.setTextColor(appTheme.getTextColor());
        if (appTheme.getSubTextColor() != 0)
            paymentDescriptionTextView.setTextColor(appTheme.getSubTextColor());

        view.setVisibility(View.VISIBLE);
        view.setBackgroundResource(appTheme.getListDrawable());
        // Values are raw pixels, not dp, so the spacing varies with screen density.
        view.setPadding(12, 18, 12, 18);

        return view;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The superclass closes the previous cursor here, and the field then takes the new one.
        super.changeCursor(cursor);
        this.cursor = cursor;
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The field is set first; the old cursor is returned unclosed to the caller.
        this.cursor = c;
        return super.swapCursor(c);
    }

}
