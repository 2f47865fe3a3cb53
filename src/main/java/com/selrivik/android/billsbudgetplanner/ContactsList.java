/*
 * Shows the stored contacts in a searchable list and lets the user add, edit, delete or view
 * transactions for a contact, or pick one and return it to the calling screen. onCreate builds the
 * screen, reads the launch extras that switch it into a picker mode, and starts loader 0 on the
 * intent's data URI. updateList restarts that same loader with a selection that hides deleted rows
 * and applies the search text; onResume and deleteContact both call it, so the list and its count
 * refresh after any change. updateUI applies the stored theme colors, and the context-menu methods
 * route edit, view and delete actions using the clicked row's id.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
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
import com.selrivik.android.billsbudgetplanner.adapter.SimpleCursorAdapterContactList;
import com.selrivik.android.billsbudgetplanner.add.AddContact;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class ContactsList extends AppCompatActivity {

    Toolbar toolbar;
    TextView mTitle;
    TextView totalAmountDetails;
    TextView totalAmount;
    Button addNew;
    /**
     * Set when the caller passes "cont_call"; a row click then returns the contact to the caller
     * instead of opening the context menu.
     */
    boolean is_payment_call = false;
    /**
     * Set when the caller passes "cont_search_call"; besides row picking, the add button turns
     * into an "all" choice that returns id "-1".
     */
    boolean isSearchCall = false;
    /**
     * Guards the no-title request; requestWindowFeature has to run before setContentView, and any
     * exception it throws is ignored.
     */
    boolean isNoTitleCalled = false;
    SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // The theme is set before super.onCreate so the views inflated below pick it up.
        setTheme(Preferences
                .getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        if (!isNoTitleCalled) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.listview);


        try {
            final RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
            // The banner is shown only when the app is not upgraded and the trial has expired;
            // otherwise the ad container is hidden. The whole block sits in a try, so any ad
            // failure leaves the screen usable.
            if (!Preferences
                    .getIsUpgraded(getBaseContext())
                    && Utils
                    .getIsTrailExpired(getBaseContext())) {

                MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {

                    }
                });
                adLayout
                        .setVisibility(View.VISIBLE);
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.ad_layout, null);
                adLayout.addView(layout);
                final AdView mAdView = (AdView) layout
                        .findViewById(R.id.adView);
                // The AdView starts hidden and becomes visible only once an ad loads, so no empty
                // banner space shows on failure.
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

                AdRequest req = new AdRequest.Builder().build();
                mAdView.loadAd(req);
            } else {
                adLayout.setVisibility(View.GONE);
            }
        } catch (final Exception e) {

        }

        final Intent intent = getIntent();
        // Callers may launch without a data URI; the contact content URI becomes the default, and
        // every loader and per-row URI below is built from it.
        if (intent.getData() == null) {
            intent.setData(Contact.CONTENT_URI);
        }

        if (intent.hasExtra("cont_call")) {
            is_payment_call = true;
        }
        if (intent.hasExtra("cont_search_call")) {
            isSearchCall = true;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // The title reuses the contacts permission string.
        mTitle.setText(R.string.permission_contacts);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        totalAmountDetails = (TextView) findViewById(R.id.total_amount_details);
        totalAmount = (TextView) findViewById(R.id.total_amount);
        totalAmountDetails.setText(R.string.total);

        try {
            final ImageView bgIcons = (ImageView) findViewById(R.id.header_image_bg);
            bgIcons.setBackgroundResource(R.drawable.bg_icons);
        } catch (Exception e) {
        }

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnCreateContextMenuListener(this);

        /*
         * Creates the backing adapter for the ListView.
         */
        final String[] dataColumns = {Contact.CONTACT_NAME};

        /*
         * Defines a list of View IDs that will be populated by Cursor data
         */
        final int[] viewIDs = {android.R.id.text1};

        // Starts with a null cursor; rows arrive through swapCursor when the loader finishes.
        adapter = new SimpleCursorAdapterContactList(
                this, R.layout.list_item, null, dataColumns, viewIDs);

        listView.setAdapter(adapter);
        /**
         * Initializes the loader.
         */
        final ContactsList context = this;
        // Uses loader id 0, the same id updateList uses, so each later restart replaces this query
        // rather than running beside it. This first query has no selection; onResume runs
        // updateList right after onCreate, which swaps in the filtered one.
        getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

                // Returns a new CursorLoader
                return new CursorLoader(
                        context,   // Parent activity context
                        getIntent().getData(),        // Table to query
                        PROJECTION,     // Projection to return
                        null,            // No selection clause
                        null,            // No selection arguments
                        Contact.DEFAULT_SORT_ORDER           // Default sort order
                );
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

                // Putting the results into the adapter
                ((SimpleCursorAdapterContactList) listView.getAdapter()).swapCursor(cursor);
                // The total shows the adapter's row count, which equals the number of contacts the
                // current query returned.
                totalAmount.setText("" + listView.getAdapter().getCount());
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

                // Putting a null value into the adapter
                ((SimpleCursorAdapterContactList) listView.getAdapter()).swapCursor(null);
                totalAmount.setText("" + listView.getAdapter().getCount());
            }
        });

        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setVisibility(View.VISIBLE);
        // The search plate is found through the framework id name; if it is missing, the lookup
        // yields no view and the background change is skipped.
        final int id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        final View view = searchView.findViewById(id);
        if (view != null) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        searchView.setOnQueryTextListener(new OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {

                // Every keystroke re-runs the query; returning false leaves default handling to
                // the SearchView, and submit adds nothing because the list is already filtered.
                updateList(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }
        });

        addNew = (Button) findViewById(R.id.add_to_list);
        if (isSearchCall) {
            addNew.setText(R.string.all);
        } else {
            addNew.setText(R.string.add_contact);
        }
        addNew.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // In search mode the button returns id "-1" with result code 1895, the same code a
                // picked row uses, so the caller reads both the same way.
                if (isSearchCall) {
                    Intent intent = new Intent();
                    intent.putExtra("cont_id", "-1");
                    setResult(1895, intent);
                    finish();
                } else {
                    final Intent i = new Intent(getBaseContext(), AddContact.class);
                    startActivity(i);
                }
            }
        });

        /*
         * When picking a contact, a click returns the chosen contact to the caller;
         * otherwise it opens the context menu for the clicked contact.
         */
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // In either picker mode the row's id and name go back to the caller; the id passed
                // in is the adapter's row id, taken from the "_id" column in PROJECTION.
                if (is_payment_call || isSearchCall) {

                    Cursor cursor = (Cursor) listView.getAdapter().getItem(position);

                    // A null item means there is no row at this position, so nothing is returned.
                    if (cursor == null) {
                        return;
                    }

                    final Intent intent = new Intent();

                    intent.putExtra("cont_id", "" + id);
                    intent.putExtra("cont_name",
                            cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME)));

                    setResult(1895, intent);

                    finish();
                } else {

                    // Outside picker modes a plain tap opens the same context menu as a long
                    // press.
                    listView.showContextMenuForChild(view);
                }
            }

        });
        // Runs last, because it reads addNew, toolbar, searchView and listView, which are all
        // assigned above.
        updateUI();
    }

    /**
     * Rebuilds the selection from the search text and restarts loader 0 with it, replacing the
     * current query.
     */
    private void updateList(String newText) {

        int length = 0;
        String constraint = "";
        // A null query is treated like an empty one: only the deletion filter applies.
        if (newText != null) {
            length = newText.length();
            constraint = newText.toString();
        }
        String where;
        final String AND = " AND ";
        final String OPEN = "( ";
        final String CLOSE = " ) ";
        where = OPEN + Contact.IS_DELETED + " IS NULL  OR " + Contact.IS_DELETED + " != " + Utils.IS_DELETED + CLOSE;

        if (length > 0) {
            // Single quotes are doubled so names with apostrophes stay inside the SQL literal,
            // e.g. O'Neil becomes O''Neil.
            constraint = constraint.replaceAll("'", "''");
            where += AND;
            where += OPEN + Contact.CONTACT_NAME + " LIKE '%" + constraint + "%'" + CLOSE;
        }
        // Copied to a final local so the anonymous loader callbacks can capture it.
        final String finalWhere = where;
        getSupportLoaderManager().restartLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

                // Returns a new CursorLoader
                return new CursorLoader(
                        getBaseContext(),   // Context
                        getIntent().getData(),        // Table to query
                        PROJECTION,     // Projection to return
                        finalWhere,         // Selection clause
                        null,            // No selection arguments
                        Contact.DEFAULT_SORT_ORDER           // Default sort order
                );
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

                // Putting the results into the adapter
                ((SimpleCursorAdapterContactList) listView.getAdapter()).swapCursor(cursor);
                // The count is updated with each new cursor, so the total always matches the
                // filtered list.
                totalAmount.setText("" + listView.getAdapter().getCount());
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

                // Putting a null value into the adapter
                ((SimpleCursorAdapterContactList) listView.getAdapter()).swapCursor(null);
                totalAmount.setText("" + listView.getAdapter().getCount());
            }
        });

    }

    /**
     * Colors the add button, header, toolbar, search box and list dividers from the stored
     * AppTheme; the dark branch also recolors the search box's inner views.
     */
    private void updateUI() {

        final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        final RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);

        final AppTheme appTheme = Preferences
                .getAppTheme(getBaseContext());

        // The theme gives either an image or a flat color for the main button, and only one of
        // them is applied.
        if (appTheme.isMainButtonImage()) {
            addNew.setBackgroundResource(appTheme.getMainButtonImage());
        } else {
            addNew.setBackgroundColor(appTheme.getMainButtonColor());
        }
        addNew.setTextColor(appTheme.getMainButtonTextColor());

        // The divider defaults to the light background color and is replaced by the theme
        // background in dark mode, so the gaps between rows blend with the page.
        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.background_color));
        totalAmount.setText("" + listView.getAdapter().getCount());
        if (Preferences.getIsDarkTheme(getBaseContext())) {

            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            headerLayout.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            findViewById(R.id.header_line).setBackgroundColor(appTheme.getHeaderLineColor());
            // The search plate, its text field, the magnifier and the close icon are framework
            // views found by their android:id names, recolored to fit the dark background.
            searchView.setBackgroundResource(R.drawable.list_gradient_dark_bg);
            final int id = searchView.getContext().getResources()
                    .getIdentifier("android:id/search_plate", null, null);
            final View view = searchView.findViewById(id);
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
                final TextView text = (TextView) view.findViewById(view.getContext().getResources()
                        .getIdentifier("android:id/search_src_text", null, null));
                if (text != null) {
                    text.setTextColor(appTheme.getTextColor());
                }
            }

            final ImageView searchIcon = (ImageView) searchView.findViewById(searchView.getContext().getResources()
                    .getIdentifier("android:id/search_mag_icon", null, null));
            searchIcon.setColorFilter(Color.WHITE);

            final ImageView Xicon = (ImageView) searchView.findViewById(searchView.getContext().getResources()
                    .getIdentifier("android:id/search_close_btn", null, null));
            Xicon.setColorFilter(Color.WHITE);
            cd = new ColorDrawable(appTheme.getBackgroundColor());

        }

        listView.setDivider(cd);
        // A tall divider in the background color acts as spacing between rows; 12 goes through
        // Utils.getDipsFromPixel for the current screen.
        listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));

    }

    /**
     * The adapter is held here as well, but the loader callbacks reach it through
     * listView.getAdapter().
     */
    private SimpleCursorAdapter adapter;
    private ListView listView;

    /**
     * Builds the edit/view/delete menu only outside picker modes; in those modes the menu stays
     * empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

        AdapterContextMenuInfo info;
        // Menu info that is not an AdapterContextMenuInfo means no list row was pressed, so no
        // menu is built.
        try {
            info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);
        if (cursor == null) {
            return;
        }

        if (!is_payment_call && !isSearchCall) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.contact_context_menu, menu);

            // The header shows the contact name read from the row the adapter holds at the pressed
            // position.
            menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME)));

            // The row URI is the intent's data URI with the row id appended; addIntentOptions then
            // adds an entry for each activity that declares an alternative action for that URI.
            final Intent i = new Intent(null, Uri.withAppendedPath(getIntent().getData(),
                    Integer.toString((int) info.id)));
            i.addCategory(Intent.CATEGORY_ALTERNATIVE);

            menu.addIntentOptions(Menu.CATEGORY_ALTERNATIVE, 0, 0, new ComponentName(this, ContactsList.class), null,
                    i, 0, null);
        }
    }

    /**
     * Routes a chosen menu entry by item id; ids not handled here go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterContextMenuInfo info;

        try {
            info = (AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {

            return false;
        }

        // The row URI, e.g. the contact URI with "/42" appended for id 42, is built once here and
        // used by both delete paths.
        final Uri uri = ContentUris.withAppendedId(getIntent().getData(), info.id);

        switch (item.getItemId()) {
            case R.id.context_edit:
                final Intent i = new Intent(getBaseContext(), AddContact.class);
                // AddContact gets the id as a string extra named "_id", which switches it from
                // adding to editing that contact.
                i.putExtra("_id", "" + info.id);
                startActivity(i);
                return true;
            case R.id.context_view_trans:
                final Intent intent1 = new Intent(getBaseContext(), ViewTransaction.class);

                // The name is read from the cursor at the pressed position; if no row is there the
                // selection is treated as handled and nothing opens.
                final Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);

                if (cursor == null) {
                    return true;
                }

                final String name = cursor.getString(cursor.getColumnIndex(Contact.CONTACT_NAME));

                // ViewTransaction gets the contact's name and id under the Payment column keys.
                intent1.putExtra(Payment.CONTACT_NAME, name);
                intent1.putExtra(Payment.CONTACT_ID, "" + info.id);
                startActivity(intent1);
                return true;

            case R.id.context_delete:
                // Delete the contact that the context menu is for
                if (!Preferences.getIsShowDeletePrompt(this)) {
                    deleteContact(uri);
                    return true;
                }
                final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
                dialog.setContentView(R.layout.dialog);
                dialog.setCancelable(true);
                final TextView title = (TextView) dialog.findViewById(R.id.title);
                final TextView tvMessageDialogText = (TextView) dialog
                        .findViewById(R.id.tvmessagedialogtext);
                title.setText(R.string.LDeleteConfirm);

                tvMessageDialogText.setText(R.string.confirm_message);

                final Button haveToGo = (Button) dialog.findViewById(R.id.bmessageDialogYes);

                final Button cancel = (Button) dialog.findViewById(R.id.bmessageDialogNo);
                final AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
                final LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);
                final LinearLayout dialogLayout = (LinearLayout) dialog
                        .findViewById(R.id.titleLayout);
                // The dialog is themed the same way as the main screen: dark backgrounds only in
                // dark mode, and image or color backgrounds for the two buttons.
                if (Preferences.getIsDarkTheme(this)) {
                    mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
                    dialogLayout.setBackgroundColor(appTheme.getHeaderLineColor());
                }
                title.setTextColor(appTheme.getTitleColor());
                if (appTheme.isMainButtonImage()) {
                    haveToGo.setBackgroundResource(appTheme.getMainButtonImage());
                } else {
                    haveToGo.setBackgroundColor(appTheme.getMainButtonColor());
                }
                haveToGo.setTextColor(appTheme.getMainButtonTextColor());
                if (appTheme.isOtherButtonImage()) {
                    cancel.setBackgroundResource(appTheme.getOtherButtonImage());
                } else {
                    cancel.setBackgroundColor(appTheme.getOtherButtonColor());
                }
                cancel.setTextColor(appTheme.getOtherButtonTexttColor());
                tvMessageDialogText.setTextColor(appTheme.getTextColor());

                haveToGo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Deletes first and then dismisses; cancelling or backing out of the
                        // dialog leaves the contact untouched.
                        deleteContact(uri);
                        dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                });
                dialog.show();

                return true;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes the row through the content resolver, then reruns the current search, so the list
     * and its total drop the removed contact.
     */
    void deleteContact(Uri uri) {

        getContentResolver().delete(uri, null, null);
        updateList(searchView.getQuery().toString());
    }


    /**
     * The "_id" column is needed by the cursor adapter and supplies the row ids used for picking,
     * editing and deleting.
     */
    public static final String[] PROJECTION = new String[]{"_id", Contact.CONTACT_NAME, Contact.PHONE_NUMBER,
            Contact.EMAIL};

    @Override
    protected void onResume() {
        // Reloads with whatever is in the search box, so contacts added or edited in AddContact
        // show when this screen comes back to the front.
        updateList(searchView.getQuery().toString());
        super.onResume();

    }


}
