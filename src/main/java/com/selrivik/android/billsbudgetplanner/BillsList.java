/*
 * Shows the bills whose payment date falls in one chosen month, with paid and unpaid totals split
 * by bill type, and lets the user step between months and edit, mark paid or delete a bill.
 * onCreate wires the views and sets month and year to the current month. onResume and the month
 * buttons call updateList, which builds a new adapter, restarts a cursor loader with that month's
 * date range and restyles the screen through updateUI. The loader callback fills statusMap, which
 * the context menu reads later to decide whether to offer marking as paid. Marking paid and
 * deleting write through the content resolver, then reload the list and send widget updates.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterBillsList;
import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The month and year fields choose the listed month; they start at -1 as an unset marker and
 * onCreate fills them from the clock.
 */
public class BillsList extends AppCompatActivity {

    /**
     * Columns the list loader asks the bill provider for. Bill.TYPE and Bill.CONTACT_NAME each
     * appear twice, at indexes 6 and 10 and at 1 and 11. The code here reads columns by name
     * through getColumnIndex, so none of it depends on those index positions.
     */
    public static final String[] PROJECTION = new String[]{
            "_id", // 0
            Bill.CONTACT_NAME, //1
            Bill.AMOUNT, //2
            Bill.CONTACT_ID, //3
            Bill.CATERGORY_ID, //4
            Bill.DESCRIPTION, //5
            Bill.TYPE, //6
            Bill.PAYMENT_DATE, //7
            Bill.PAYMENT_MODE, //8
            Bill.STATUS, //9
            Bill.TYPE, //10
            Bill.CONTACT_NAME //11
    };
    /**
     * Read only in onCreate, to seed month and year from a calendar in the device's default
     * locale.
     */
    private Calendar calendar;
    Button addNew, previous, next;
    TextView totalAmount, totalAmountDetails;
    ListView listView;
    ImageView viewChange;
    ImageView recurrent;
    /**
     * The p views show payable totals and the r views show receivable totals, each split into paid
     * and unpaid.
     */
    TextView pPaidView, pUnpaidView, rPaidView, rUnpaidView;
    TextView noEvents;
    Resources resources;
    Context context;
    private GridView calendarView;
    private GridView weekDaysView;
    /**
     * Zero-based month as in Calendar.MONTH, 0 for January through 11 for December; -1 means not
     * yet set.
     */
    private int month = -1;
    private int year = -1;
    private TextView monthName;
    /**
     * Maps each loaded bill's _id to its status column. It is cleared and refilled on every load,
     * and onCreateContextMenu reads it.
     */
    HashMap<Long, Integer> statusMap = new HashMap<Long, Integer>();
    /**
     * Guards the no-title request so it runs once per instance.
     */
    boolean isNoTitleCalled = false;
    /**
     * When true, the month buttons show arrows instead of short month names.
     */
    boolean isVietnamese = false;
    Toolbar toolbar;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        final int theme = Preferences.getAppTheme(getBaseContext()).getSherlockTheme();
        setTheme(theme);
        super.onCreate(savedInstanceState);
        // The window feature request must come before setContentView. Any exception it raises is
        // swallowed so the screen still opens.
        if (!isNoTitleCalled) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.bill_list_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.bills);
        toolbar.inflateMenu(R.menu.menu_bills);
        // Only the overdue action is handled. Returning false leaves the event unconsumed, so
        // other items get default handling.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_overdue) {
                    // context is assigned later in onCreate, but this runs on a click after
                    // onCreate has finished, so it is set by then.
                    Intent i = new Intent(context, OverdueBills.class);
                    startActivity(i);
                }
                return false;
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Ads are shown only when the app is not upgraded and Utils.getIsTrailExpired returns
        // true. Any exception here is caught so ad setup cannot stop the screen from being built.
        try {
            final RelativeLayout ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
            boolean isUpgraded = Preferences.getIsUpgraded(getBaseContext());
            boolean isTrial = Utils.getIsTrailExpired(getBaseContext());
            if (!isUpgraded && isTrial){ // not upgraded
                MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
                ad_layout.setVisibility(View.VISIBLE);
                LayoutInflater emptyLayout = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View addLayout = emptyLayout.inflate(R.layout.ad_layout, null);
                ad_layout.addView(addLayout);

                // The banner stays hidden until an ad actually loads, so a failed request leaves
                // no blank space.
                final AdView mAdView = (AdView) addLayout.findViewById(R.id.adView);
                mAdView.setVisibility(View.GONE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    public void onAdFailedToLoad(int errorCode) {
                        mAdView.setVisibility(View.GONE);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }else{
                ad_layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        context = this;
        isVietnamese = Utils.getIsVietnameseLang(this);
        resources = getResources();

        // The reused attachment button becomes a second shortcut to OverdueBills, the same screen
        // the toolbar action opens.
        Button btn = (Button) findViewById(R.id.attachment_icon);
        btn.setVisibility(View.VISIBLE);
        btn.setBackgroundResource(R.drawable.overdue);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, OverdueBills.class);
                startActivity(i);

            }
        });
        // totalAmount later shows the number of list rows, not a money sum; see onLoadFinished.
        totalAmountDetails = (TextView) findViewById(R.id.total_amount_details);
        totalAmount = (TextView) findViewById(R.id.total_amount);
        totalAmountDetails.setText(R.string.total);
        addNew = (Button) findViewById(R.id.add_to_list);
        addNew.setText(R.string.add_bill);
        viewChange = (ImageView) findViewById(R.id.view);
        viewChange.setImageResource(R.drawable.cal_icon);
        recurrent = (ImageView) findViewById(R.id.recurrent);
        recurrent.setImageResource(R.drawable.recursive_icon);
        pPaidView = (TextView) findViewById(R.id.paid_payable);
        pUnpaidView = (TextView) findViewById(R.id.unpaid_payable);
        rPaidView = (TextView) findViewById(R.id.paid_receivables);
        rUnpaidView = (TextView) findViewById(R.id.unpaid_receivables);
        noEvents = (TextView) findViewById(R.id.no_event);
        addNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, AddBill.class);
                startActivity(i);

            }
        });
        viewChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, BillsCalendar.class);
                startActivity(i);

            }
        });
        recurrent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, RecurrentBillsList.class);
                startActivity(i);
            }
        });

        // month is still -1 on a fresh instance, so the shown month starts as the current one. The
        // list itself is first loaded from onResume, which runs after onCreate.
        calendar = Calendar.getInstance(Locale.getDefault());
        if (month == -1) {
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }
        previous = (Button) findViewById(R.id.prevMonth);
        monthName = (TextView) findViewById(R.id.currentMonth);
        next = (Button) findViewById(R.id.nextMonth);
        calendarView = (GridView) findViewById(R.id.calendar);
        weekDaysView = (GridView) findViewById(R.id.calendar_day_names);
        // The calendar grids in this layout stay hidden; this screen shows only the list.
        calendarView.setVisibility(View.GONE);
        weekDaysView.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.event_list);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousMonth();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
            }
        });
    }

    /**
     * Steps back one month, wrapping January to December of the previous year, then reloads. For
     * example, month 0 in year Y becomes month 11 in year Y-1.
     */
    protected void previousMonth() {
        if (this.month == Calendar.JANUARY) {
            this.month = Calendar.DECEMBER;
            this.year--;
        } else {
            this.month--;
        }
        updateList();
    }

    /**
     * Mirror of previousMonth: December wraps to January of the next year before the reload.
     */
    protected void nextMonth() {
        if (this.month == Calendar.DECEMBER) {
            this.month = Calendar.JANUARY;
            this.year++;
        } else {
            this.month++;
        }
        updateList();
    }

    /**
     * Rebuilds the list for the current month and year. It labels the navigation buttons, builds
     * the date range, attaches a new adapter with no cursor, restarts the loader and restyles the
     * screen. It runs on every resume, on every month change and after every mark-paid or delete.
     */
    void updateList() {
        // The neighbour month indexes for the button labels wrap at the ends: month 0 gives 11 and
        // 1, and month 11 gives 10 and 0.
        int previousMonthIndex = month == 0 ? 11 : month - 1;
        int nextMonthIndex = month == 11 ? 0 : month + 1;
        if (isVietnamese) {
            previous.setText("<<");
            next.setText(">>");
        } else {
            previous.setText(Utils.getMonthShortName(previousMonthIndex, context));
            next.setText(Utils.getMonthShortName(nextMonthIndex, context));
        }
        monthName.setText(Utils.getMonthAsString(this.month, context) + " " + year);
        String [] projection3 = {Bill.CONTACT_NAME};
        // Start of the range: day 1 at 00:00 of the selected month.
        DateSerializer date = new DateSerializer(year, month, 1, 0, 0);
        Calendar calcal = Calendar.getInstance();
        // Day 1 is set explicitly because a day carried over from today, such as 31, could roll a
        // shorter month into the next one before getActualMaximum reads it. For February in a
        // non-leap year days is 28, so the range ends on day 28 at 23:59.
        calcal.set(year, month, 1);
        int days = calcal.getActualMaximum(Calendar.DAY_OF_MONTH);
        DateSerializer date2 = new DateSerializer(year, month, days, 23, 59);
        // Lets a long press on a row open the menu built in onCreateContextMenu. It is repeated on
        // each call for the same list view.
        registerForContextMenu(listView);

        int[] res = new int[]{android.R.id.text1, android.R.id.text2};
        final LinearLayout pLinearLayout = (LinearLayout) findViewById(R.id.payable_textviews);
        final LinearLayout rLinearLayout = (LinearLayout) findViewById(R.id.receivable_textviews);
        // A new adapter starts with a null cursor; rows appear only when onLoadFinished swaps the
        // loaded cursor in. The old adapter and its cursor are replaced on every call.
        SimpleCursorAdapterBillsList adapter = new SimpleCursorAdapterBillsList(context, R.layout.payment_list_item, null, projection3, res);
        listView.setAdapter(adapter);
        // A plain tap opens the same context menu as a long press.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                listView.showContextMenuForChild(v);
            }
        });
        // A NULL is_deleted counts as not deleted. The date bounds are serialized numbers compared
        // inclusively, from day 1 at 00:00 to the last day of the month at 23:59.
        String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " +
                Bill.PAYMENT_DATE + " >= " + date.getSerializedDate() + " AND " +
                Bill.PAYMENT_DATE + " <= " + date2.getSerializedDate();
        // Copied to a final local so the anonymous loader callbacks can capture it.
        final String where1 = where;
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            // Queries the bill provider with the month filter, using the provider's default sort
            // order.
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(context, Bill.CONTENT_URI, PROJECTION,
                        where1, null, Bill.DEFAULT_SORT_ORDER);
            }
            // Hands the cursor to the adapter, then walks it to rebuild statusMap and four totals.
            // Payables are rows whose type equals Utils.DEBIT and receivables are rows of any
            // other type. Status 1 counts as paid and any other status counts as unpaid.
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                ((SimpleCursorAdapterBillsList) listView.getAdapter()).swapCursor(data);
                statusMap.clear();
                // With no rows, the summary blocks are hidden and the no-events text is shown. The
                // total texts are not rewritten in that case, so they keep their earlier values
                // while hidden.
                if (data.getCount() > 0) {
                    double pPaidAmount = 0, pUnpaidAmount = 0, rPaidAmount = 0, rUnpaidAmount = 0;
                    while (data.moveToNext()) {
                        double amount = data.getDouble(data.getColumnIndex(Bill.AMOUNT));
                        int status = data.getInt(data.getColumnIndex(Bill.STATUS));
                        int type = data.getInt(data.getColumnIndex(Bill.TYPE));
                        statusMap.put(data.getLong(data.getColumnIndex("_id")), status);
                        // For example, a debit row of 50 with status 1 and a debit row of 20 with
                        // status 2 give a payable paid total of 50 and a payable unpaid total of
                        // 20.
                        if (type == Utils.DEBIT) {
                            if (status == 1) {
                                pPaidAmount += amount;
                            } else {
                                pUnpaidAmount += amount;
                            }
                        } else {
                            if (status == 1) {
                                rPaidAmount += amount;
                            } else {
                                rUnpaidAmount += amount;
                            }
                        }
                    }
                    // Each total is turned into text by string concatenation before
                    // Preferences.getFormattedCurrency formats it for display.
                    pPaidView.setText(resources.getString(R.string.paid) + ": " + Preferences.getFormattedCurrency(context, pPaidAmount + ""));
                    pUnpaidView.setText(resources.getString(R.string.unpaid) + ": " + Preferences.getFormattedCurrency(context, pUnpaidAmount + ""));
                    rPaidView.setText(resources.getString(R.string.paid) + ": " + Preferences.getFormattedCurrency(context, rPaidAmount + ""));
                    rUnpaidView.setText(resources.getString(R.string.unpaid) + ": " + Preferences.getFormattedCurrency(context, rUnpaidAmount + ""));
                    pLinearLayout.setVisibility(View.VISIBLE);
                    rLinearLayout.setVisibility(View.VISIBLE);
                    noEvents.setVisibility(View.GONE);
                } else {
                    pLinearLayout.setVisibility(View.GONE);
                    rLinearLayout.setVisibility(View.GONE);
                    noEvents.setVisibility(View.VISIBLE);
                }
                // The header count is the adapter's row count, which is the number of bills in the
                // month.
                totalAmount.setText((listView.getAdapter().getCount()) + "");
            }

            // When the loader resets, the adapter drops its cursor and the count shown falls to
            // zero.
            public void onLoaderReset(Loader<Cursor> loader) {
                ((SimpleCursorAdapterBillsList) listView.getAdapter()).swapCursor(null);
                totalAmount.setText((listView.getAdapter().getCount()) + "");
            }
        };
        // restartLoader discards any earlier loader with id 0, so the new month's where clause
        // takes effect; initLoader would keep reusing the old query.
        getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
        // updateUI runs before the load finishes, so the count it writes may be stale until
        // onLoadFinished sets it again.
        updateUI();
    }

    /**
     * Applies the current AppTheme colours and images to the header, buttons, totals and list
     * divider. It reads the list adapter, so it must run after updateList has set one.
     */
    private void updateUI() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        // A text colour of 0 leaves the no-events text at its layout colour, while the month name
        // takes the theme colour in every case.
        if (appTheme.getTextColor() != 0) {
            noEvents.setTextColor(appTheme.getTextColor());
        }
        monthName.setTextColor(appTheme.getTextColor());
        // Each button group uses either the theme's image resource or its flat colour, depending
        // on the theme flag.
        if (appTheme.isOtherButtonImage()) {
            previous.setBackgroundResource(appTheme.getOtherButtonImage());
            next.setBackgroundResource(appTheme.getOtherButtonImage());
        } else {
            previous.setBackgroundColor(appTheme.getOtherButtonColor());
            next.setBackgroundColor(appTheme.getOtherButtonColor());
        }
        previous.setTextColor(appTheme.getOtherButtonTexttColor());
        next.setTextColor(appTheme.getOtherButtonTexttColor());
        if (appTheme.isMainButtonImage()) {
            addNew.setBackgroundResource(appTheme.getMainButtonImage());
            viewChange.setBackgroundResource(appTheme.getMainButtonImage());
            recurrent.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            addNew.setBackgroundColor(appTheme.getMainButtonColor());
            viewChange.setBackgroundColor(appTheme.getMainButtonColor());
            recurrent.setBackgroundColor(appTheme.getMainButtonColor());
        }
        addNew.setTextColor(appTheme.getMainButtonTextColor());
        pPaidView.setTextColor(appTheme.getDebitAmountColor());
        pUnpaidView.setTextColor(appTheme.getDebitAmountColor());
        rPaidView.setTextColor(appTheme.getCreditAmountColor());
        rUnpaidView.setTextColor(appTheme.getCreditAmountColor());

        // The divider starts as the app background colour. In the dark theme it is replaced by the
        // theme background before being applied. The 12 passed to Utils.getDipsFromPixel sets the
        // gap between rows.
        ColorDrawable div = new ColorDrawable(getResources().getColor(R.color.background_color));
        listView.setDivider(div);
        listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));
        totalAmount.setText((listView.getAdapter().getCount()) + "");
        // The dark theme also recolours the page, header, toolbar, title and header line.
        if (Preferences.getIsDarkTheme(context)) {
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            header.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            findViewById(R.id.header_line).setBackgroundColor(appTheme.getHeaderLineColor());
            div = new ColorDrawable(appTheme.getBackgroundColor());
        }
        listView.setDivider(div);
        listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));

    }

    /**
     * Builds the row menu from list_context_menu and adds alternative intent actions for the bill
     * URI. The mark-paid item is shown only when statusMap holds that row's id with status 2.
     * Until a load has filled statusMap, or for any other status, the item is hidden and disabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info;
        // A menu opened for a view outside an adapter carries no AdapterContextMenuInfo, and such
        // a menu is left empty.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_context_menu, menu);
        Uri uri = Uri.withAppendedPath(Bill.CONTENT_URI,
                Integer.toString((int) info.id));
        // Other activities that declare CATEGORY_ALTERNATIVE for this bill URI are added to the
        // menu as extra items.
        Intent intent = new Intent(null, uri);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(context, BillsList.class), null,
                intent, 0, null);
        MenuItem mi = (MenuItem) menu.findItem(R.id.context_mark_paid);
        if (statusMap.containsKey(info.id)) {
            int status = statusMap.get(info.id);
            if (status == 2) {
                mi.setEnabled(true);
                mi.setVisible(true);
            } else {
                mi.setEnabled(false);
                mi.setVisible(false);
            }
        } else {
            mi.setEnabled(false);
            mi.setVisible(false);
        }
    }

    /**
     * Dispatches the chosen row action. Edit opens AddBill; mark paid records a payment and sets
     * the bill's status to 1; delete removes the bill, optionally after a confirmation dialog.
     * Unhandled items fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        // The row id becomes the single-bill URI that delete uses.
        Uri uri = ContentUris.withAppendedId(Bill.CONTENT_URI, info.id);
        switch (item.getItemId()) {
            case R.id.context_edit: {
                Intent i = new Intent(context, AddBill.class);
                // The id is passed as a String extra, not a long.
                i.putExtra("_id", "" + info.id);
                startActivity(i);
                return true;
            }
            case R.id.context_mark_paid: {
                // Re-reads the full bill row, because the list projection does not include columns
                // such as the account id.
                String selection5 = "_id = " + info.id;
                String[] projection5 = {"_id", Bill.ACCOUNT_ID, Bill.CONTACT_ID,
                        Bill.CATERGORY_ID, Bill.CONTACT_NAME, Bill.AMOUNT, Bill.PAYMENT_MODE,
                        Bill.REMIND_BEFORE, Bill.PAYMENT_DATE, Bill.DESCRIPTION,
                        Bill.REMINDER_DATE, Bill.TYPE, Bill.STATUS};
                Cursor cursor5 = context.getContentResolver().query(
                        Bill.CONTENT_URI, projection5, selection5, null,
                        Bill.DEFAULT_SORT_ORDER);

                if (cursor5 != null) {
                    while (cursor5.moveToNext()) {
                        long id = cursor5.getLong(cursor5.getColumnIndex("_id"));
                        long accountId = cursor5.getLong(cursor5
                                .getColumnIndex(Bill.ACCOUNT_ID));
                        long catId = cursor5.getLong(cursor5
                                .getColumnIndex(Bill.CATERGORY_ID));
                        long contactId = cursor5.getLong(cursor5
                                .getColumnIndex(Bill.CONTACT_ID));
                        String contactName = cursor5.getString(cursor5
                                .getColumnIndex(Bill.CONTACT_NAME));
                        double amount = cursor5.getDouble(cursor5
                                .getColumnIndex(Bill.AMOUNT));
                        int paymentMode = cursor5.getInt(cursor5
                                .getColumnIndex(Bill.PAYMENT_MODE));
                        cursor5.getInt(cursor5
                                .getColumnIndex(Bill.REMIND_BEFORE));
                        int type = cursor5.getInt(cursor5.getColumnIndex(Bill.TYPE));
                        String description = cursor5.getString(cursor5
                                .getColumnIndex(Bill.DESCRIPTION));
                        long paymentDate = cursor5.getLong(cursor5
                                .getColumnIndex(Bill.PAYMENT_DATE));
                        // now create new transaction
                        ContentValues values = new ContentValues();
                        // The payment copies the bill's fields and is stored with
                        // Utils.PAYMENT_STATUS_CLEARED. Its payment date stays the bill's payment
                        // date, and CREATED_DATE comes from a DateSerializer built with no
                        // arguments.
                        values.put(Payment.BILL_ID, id + "");
                        values.put(Payment.TYPE, type + "");
                        values.put(Payment.ACCOUNT_ID, accountId);
                        values.put(Payment.CATERGORY_ID, catId);
                        values.put(Payment.AMOUNT, amount + "");
                        values.put(Bill.CONTACT_ID, contactId);
                        values.put(Bill.CONTACT_NAME,contactName);
                        values.put(Payment.PAYMENT_MODE, paymentMode + "");
                        values.put(Payment.STATUS, Utils.PAYMENT_STATUS_CLEARED);
                        values.put(Payment.PAYMENT_DATE, paymentDate);
                        values.put(Payment.DESCRIPTION, description);
                        values.put(Payment.CREATED_DATE, new DateSerializer().getSerializedDate());
                        // if payments exist for that bill, update them
                        // instead of inserting.
                        String[] projection1 = new String[]{"_id",
                                Payment.BILL_ID};
                        // Looks for payments already tied to this bill, ignoring rows marked
                        // deleted. When some exist they are updated, so marking paid again adds no
                        // duplicate payment.
                        String selection1 = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " +
                                Payment.BILL_ID + " = " + id;
                        Cursor cursor1 = context.getContentResolver().query(
                                Payment.CONTENT_URI, projection1, selection1, null,
                                Payment.DEFAULT_SORT_ORDER);
                        // Each existing payment gets the same values; when there are none, one new
                        // payment is inserted. For a bill with two live payments, both are
                        // overwritten and no row is added.
                        if (cursor1.getCount() > 0) {
                            cursor1.moveToFirst();
                            for (int i = 0; i < cursor1.getCount(); i++) {
                                long tid = cursor1.getLong(cursor1
                                        .getColumnIndex("_id"));
                                Uri PUri = ContentUris.withAppendedId(
                                        Payment.CONTENT_URI, tid);
                                context.getContentResolver().update(PUri,values,
                                        selection1, null);
                                cursor1.moveToNext();
                            }
                        } else {
                            context.getContentResolver().insert(
                                    Payment.CONTENT_URI, values);
                        }
                        if (cursor1 != null) {
                            cursor1.close();
                        }
                        ContentValues cv = new ContentValues();
                        // Status 1 is the value the list totals count as paid. After the reload,
                        // this bill moves to the paid total and no longer shows the mark-paid menu
                        // item.
                        cv.put(Bill.STATUS, 1);
                        Uri uri1 = ContentUris.withAppendedId(Bill.CONTENT_URI,
                                id);
                        context.getContentResolver().update(uri1, cv, null, null);
                    }
                }
                if (cursor5 != null) {
                    cursor5.close();
                }
                // The reload and widget refresh come after the writes so every display shows the
                // new status.
                updateList();
                updateWidget();
                return true;
            }
            case R.id.context_delete: {
                // With the prompt preference off, the bill is deleted at once.
                if (Preferences.getIsShowDeletePrompt(context)) {
                    // Themed confirmation dialog. Deletion runs only from its OK button; cancel or
                    // the back key just dismisses it.
                    final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
                    dialog.setContentView(R.layout.dialog);
                    dialog.setCancelable(true);
                    TextView title = (TextView) dialog.findViewById(R.id.title);
                    TextView text = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
                    title.setText(R.string.LDeleteConfirm);
                    text.setText(R.string.confirm_message);
                    Button ok = (Button) dialog.findViewById(R.id.bmessageDialogYes);
                    Button cancel = (Button) dialog.findViewById(R.id.bmessageDialogNo);
                    AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
                    LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
                    LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);
                    if (Preferences.getIsDarkTheme(context)) {
                        layout.setBackgroundColor(appTheme.getBackgroundColor());
                        titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
                    }
                    title.setTextColor(appTheme.getTitleColor());
                    if (appTheme.isMainButtonImage()) {
                        ok.setBackgroundResource(appTheme.getMainButtonImage());
                    } else {
                        ok.setBackgroundColor(appTheme.getMainButtonColor());
                    }
                    ok.setTextColor(appTheme.getMainButtonTextColor());
                    if (appTheme.isOtherButtonImage()) {
                        cancel.setBackgroundResource(appTheme.getOtherButtonImage());
                    } else {
                        cancel.setBackgroundColor(appTheme.getOtherButtonColor());
                    }
                    cancel.setTextColor(appTheme.getOtherButtonTexttColor());
                    text.setTextColor(appTheme.getTextColor());
                    ok.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // uri is effectively final, so the listener can capture it.
                            deleteBill(uri);
                            dialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    deleteBill(uri);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes through the bill provider, then refreshes the list and the widgets. How the row is
     * removed is up to the provider, while the list query hides rows whose is_deleted equals
     * Utils.IS_DELETED.
     */
    void deleteBill(Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(uri, null, null);
        updateList();
        updateWidget();
    }

    /**
     * Reloads on every return to the screen, so bills added or edited in AddBill appear here, and
     * this also does the first load after onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    /**
     * Asks both home-screen widget providers to redraw. The list widget gets an update broadcast
     * with its instance ids. On API level 11 and up, the account balance widget first has its
     * R.id.lists collection data marked as changed, then gets its own update broadcast.
     */
    void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Only placed instances of WidgetProvider are targeted by this broadcast.
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent intent2 = new Intent(this, WidgetProviderAccountsBalance.class);
            intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getApplication());
            int[] appWidgetIds = appWidgetManager
                    .getAppWidgetIds(new ComponentName(getApplication(),
                            WidgetProviderAccountsBalance.class));
            // Marking the collection data as changed makes the widget's remote views factory fetch
            // its rows again, which the update broadcast alone does not trigger.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                    R.id.lists);
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            sendBroadcast(intent2);
        }
    }
}
