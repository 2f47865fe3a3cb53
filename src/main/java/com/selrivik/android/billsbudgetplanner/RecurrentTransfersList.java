/*
 * Lists the user's recurring account transfers and lets them edit or delete each one. A cursor
 * loader queries the content URI in the launching intent, keeping only rows not marked deleted
 * whose recurrence kind is account transfer, and feeds them to the list adapter and a row count. A
 * tap or long press on a row opens a context menu; edit starts the add screen with the row id, and
 * delete asks for confirmation, removes the row through the content resolver, re-queries and tells
 * home-screen widgets to refresh. Theme colours are applied on creation and again on every resume.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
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
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterRecursiveList;
import com.selrivik.android.billsbudgetplanner.add.AddRecurrentTransfers;
import com.selrivik.android.billsbudgetplanner.db.Recursive;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class RecurrentTransfersList extends AppCompatActivity {
    /**
     * Columns fetched for each row; the "_id" column is required by cursor adapters, and its value
     * becomes the row id given to the context menu handlers.
     */
    public final static String[] PROJECTION = new String[] { "_id",
            Recursive.ACCOUNT_ID_OR_SOURCE_ACCOUNT_ID,
            Recursive.CONTACT_ID, Recursive.CATERGORY_ID_OR_DESTINATION_ACCOUNT_ID,
            Recursive.CONTACT_NAME, Recursive.AMOUNT, Recursive.PAYMENT_MODE, Recursive.REMIND_BEFORE, Recursive.PAYMENT_DATE, Recursive.DESCRIPTION, Recursive.REMINDER_DATE, Recursive.RECURSIVE_END_DATE, Recursive.RECURSIVE_TYPE, Recursive.TYPE, Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER };
    /**
     * Replaced on each updateList call; onCreateContextMenu reads the row cursor from it by
     * position.
     */
    private SimpleCursorAdapter adapter;
    private ListView listView;
    Button addNew;
    TextView totalAmount, totalAmountDetails;
    /**
     * Row URI picked in the last context menu selection, kept here because the delete dialog's
     * click listener runs later and reads it.
     */
    Uri uri;
    Toolbar toolbar;
    TextView mTitle;
    boolean isNoTitleCalled=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the views inflated afterwards use the chosen theme.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        if (isNoTitleCalled == false) {
            try {
                // Must come before setContentView; any exception is swallowed so a window that
                // refuses the feature does not stop the screen.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {

            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.listview);
        try {
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout);
            // Ads load only when the app is not upgraded and the trial has expired; in every other
            // case the ad container is hidden.
            if (!Preferences.getIsUpgraded(getBaseContext()) && Utils.getIsTrailExpired(getBaseContext())) {
                MobileAds.initialize(getBaseContext(),
                        new OnInitializationCompleteListener() {
                            @Override
                            public void onInitializationComplete(InitializationStatus initializationStatus) { }
                        });
                layout.setVisibility(View.VISIBLE);
                LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layoutView = layoutInflater.inflate(R.layout.ad_layout, null);

                layout.addView(layoutView);
                final AdView mAdView = (AdView) layoutView.findViewById(R.id.adView);
                // Kept hidden until a load succeeds, so an empty ad area is never shown.
                mAdView.setVisibility(View.GONE);
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        mAdView.setVisibility(View.VISIBLE);
                    }

                    public void onAdFailedToLoad(int error) {
                        mAdView.setVisibility(View.GONE);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            } else {
                layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
        // Captured as final so the add button's anonymous listener can use it.
        final Context context = getBaseContext();
        Intent intent = getIntent();
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        // Falls back to the transfers content URI when launched without data; the loader and both
        // context menu methods build on getIntent().getData(), so this must run before updateList.
        if (intent.getData() == null) {
            intent.setData(Recursive.CONTENT_URI);
        }
        mTitle=(TextView)toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.recurrent_transfers);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        addNew = (Button) findViewById(R.id.add_to_list);
        addNew.setText(R.string.add_transfer);
        addNew.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(context, AddRecurrentTransfers.class);
                startActivity(i);
            }
        });

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A plain tap opens the same edit and delete menu a long press would.
                listView.showContextMenuForChild(view);
            }
        });
        totalAmountDetails = (TextView) findViewById(R.id.total_amount_details);
        totalAmount = (TextView) findViewById(R.id.total_amount);
        totalAmountDetails.setText(R.string.total);
        registerForContextMenu(listView);
        // Needs listView, addNew and totalAmount already bound, since updateList and the updateUI
        // it calls use all three.
        updateList();

    }

    /**
     * Builds a fresh adapter with no cursor, restarts loader 0 so the query runs again, then
     * reapplies theme colours; the delete handler calls it to show the list without the removed
     * row.
     */
    void updateList() {
        // Keeps rows whose is_deleted is NULL or differs from Utils.IS_DELETED, and of those only
        // rows whose recurrence kind equals Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER; both constants
        // are joined straight into the SQL text.
        final String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )  AND " + Recursive.RECURSIVE_OF_PAYMENT_BILL_TRANSFER + " = " + Utils.RECURRENT_TYPE_ACCOUNT_TRANSFER + "";
        String[] from = new String[] { Recursive.CONTACT_NAME};
        int[] to = new int[] { android.R.id.text1, android.R.id.text2};
        adapter = new SimpleCursorAdapterRecursiveList(this,
                R.layout.list_item, null, from, to);
        // Set before the loader starts because the callbacks reach the adapter through
        // listView.getAdapter() rather than the field.
        listView.setAdapter((SimpleCursorAdapterRecursiveList)adapter);
        // Prepare the loader. Either re-connect with an existing one or start a new one.
        getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // No selection arguments are passed, since the where clause already holds its
                // values.
                return new CursorLoader(getBaseContext(),getIntent().getData(), PROJECTION, where, null, Recursive.DEFAULT_SORT_ORDER);

            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                ((SimpleCursorAdapterRecursiveList) listView.getAdapter()).swapCursor(cursor);
                // The label shows the adapter's item count for the new cursor; for example three
                // matching transfers show "3".
                totalAmount.setText(""+listView.getAdapter().getCount());

            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                ((SimpleCursorAdapterRecursiveList) listView.getAdapter()).swapCursor(null);
                totalAmount.setText(""+listView.getAdapter().getCount());
            }
        });
        // Runs right away, before the query finishes, so the count set here reflects the adapter
        // as it is at that moment.
        updateUI();
    }
    /**
     * Colours the add button, header, toolbar and list dividers from the current theme and
     * refreshes the count label; called from updateList and onResume so theme changes made on
     * other screens apply on return.
     */
    private void updateUI() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout header=(RelativeLayout)findViewById(R.id.header);
        AppTheme appTheme=Preferences.getAppTheme(getBaseContext());
        if(appTheme.isMainButtonImage()){
            addNew.setBackgroundResource(appTheme.getMainButtonImage());
        }else{
            addNew.setBackgroundColor(appTheme.getMainButtonColor());
        }
        addNew.setTextColor(appTheme.getMainButtonTextColor());
        // Divider colour defaults to the resource background colour and is replaced by the theme
        // background in dark mode.
        ColorDrawable color=new ColorDrawable(getResources().getColor(R.color.background_color));
        totalAmount.setText(""+listView.getAdapter().getCount());
        if (Preferences.getIsDarkTheme(getBaseContext())) {
            layout.setBackgroundColor(appTheme.getBackgroundColor());
            header.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            findViewById(R.id.header_line).setBackgroundColor(appTheme.getHeaderLineColor());
            color=new ColorDrawable(appTheme.getBackgroundColor());
        }
        listView.setDivider(color);
        // The value 12 is passed through Utils.getDipsFromPixel to get the divider height.
        listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Setup context Menu
        // Check if the Adapter-Item is valid
        AdapterView.AdapterContextMenuInfo Info;
        try {
            // Menu info from a source other than an adapter view fails this cast, and then no menu
            // is built.
            Info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        // The adapter returns its cursor moved to the row; null means there is no row at that
        // position.
        Cursor cursor = (Cursor) adapter.getItem(Info.position);
        if (cursor == null) {
            return;
        }
        getMenuInflater().inflate(R.menu.list_context_menu, menu);
        menu.setHeaderTitle(cursor.getString(cursor
                .getColumnIndex(Recursive.CONTACT_NAME)));

        // Alternative actions target the row's URI, for example the base URI with "/7" appended
        // for row id 7.
        Intent intent = new Intent(null, Uri.withAppendedPath(getIntent()
                .getData(), Integer.toString((int) Info.id)));
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        // Adds one menu entry for each activity that handles the alternative category for that row
        // URI.
        menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0,
                new ComponentName(this, RecurrentTransfersList.class), null,
                intent, 0, null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle Context Menu selection
        AdapterView.AdapterContextMenuInfo Info;
        try {
            Info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        // Row URI built from the intent data and the row id, e.g. id 7 yields the base URI with
        // "/7" appended.
        Uri noteUri = ContentUris.withAppendedId(getIntent().getData(),
                Info.id);
        uri = noteUri;
        switch (item.getItemId()) {
            case R.id.context_delete:
                final Dialog dailog=new Dialog (this,R.style.FullHeightDialog);
                dailog.setContentView(R.layout.dialog);
                dailog.setCancelable(true);

                final TextView title=(TextView) dailog.findViewById(R.id.title);
                final TextView message=(TextView) dailog.findViewById(R.id.tvmessagedialogtext);
                title.setText(R.string.LDeleteConfirm);
                message.setText(R.string.delete_recursive_transfers_alert);
                final Button yes=(Button) dailog.findViewById(R.id.bmessageDialogYes);
                final Button no=(Button) dailog.findViewById(R.id.bmessageDialogNo);
                AppTheme appTheme=Preferences.getAppTheme(getBaseContext());

                final LinearLayout mainLayout = (LinearLayout) dailog.findViewById(R.id.mainLayout);
                final LinearLayout title_layout = (LinearLayout) dailog.findViewById(R.id.titleLayout);
                // Only the backgrounds depend on dark mode; title, message and button colours are
                // set in every case.
                if(Preferences.getIsDarkTheme(this)){
                    mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
                    title_layout.setBackgroundColor(appTheme.getHeaderLineColor());
                }
                title.setTextColor(appTheme.getTitleColor());
                if(appTheme.isMainButtonImage()){
                    yes.setBackgroundResource(appTheme.getMainButtonImage());
                }else{
                    yes.setBackgroundColor(appTheme.getMainButtonColor());
                }
                yes.setTextColor(appTheme.getMainButtonTextColor());
                if(appTheme.isOtherButtonImage()){
                    no.setBackgroundResource(appTheme.getOtherButtonImage());
                }else{
                    no.setBackgroundColor(appTheme.getOtherButtonColor());
                }
                no.setTextColor(appTheme.getOtherButtonTexttColor());
                message.setTextColor(appTheme.getTextColor());
                yes.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View dummy){
                        // After deleting, updateList re-queries so the row disappears, and
                        // updateWidget makes widgets show the new data.
                        getContentResolver().delete(uri, null, null);
                        updateList();
                        updateWidget();
                        dailog.dismiss();
                    }
                });
                no.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View dummy){
                        dailog.dismiss();
                    }
                });
                dailog.show();

                return true;
            case R.id.context_edit:
                Intent intent = new Intent(getBaseContext(),
                        AddRecurrentTransfers.class);
                // The id travels as a String extra under "_id", e.g. "7" for row id 7.
                intent.putExtra("_id", ""+Info.id);
                startActivity(intent);
                return true;
        }
        // Items not handled above, such as the added alternative actions, go to the default
        // handling.
        return super.onContextItemSelected(item);
    }
    /**
     * Broadcasts an update to every WidgetProvider instance, then on Honeycomb and later marks the
     * R.id.lists collection of every WidgetProviderAccountsBalance instance as changed and
     * broadcasts an update to those as well.
     */
    void updateWidget(){
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
        // notifyAppWidgetViewDataChanged exists only from API level 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent = new Intent(this, WidgetProviderAccountsBalance.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderAccountsBalance.class));
            appWidgetManager
                    .notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lists);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            sendBroadcast(intent);
        }
    }
}
