/*
 * Hosts a BudgetListFragment in R.id.fragment_container. onCreate applies the stored theme and
 * language, defaults the intent data to Budget.CONTENT_URI, and installs the fragment with an
 * empty argument bundle. The home action closes the activity. updateWidget sends update broadcasts
 * to the WidgetProvider and WidgetProviderAccountsBalance widgets, and on API 11 and above also
 * tells the widget manager that the latter's R.id.lists collection changed.
 */
package com.selrivik.android.billsbudgetplanner;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selrivik.android.billsbudgetplanner.db.Budget;

public class BudgetListFragmentActivity extends AppCompatActivity {
    /**
     * Budget columns for a query; "_id" comes first because Android's cursor adapters require a
     * column with that name.
     */
    public static final String[] PROJECTION = new String[]{"_id",
            Budget.TYPE, Budget.TYPE_ID, Budget.AMOUNT,
            Budget.BUDGET_DESCRIPTION, Budget.DURATION,
            Budget.START_DATE, Budget.END_DATE, Budget.CONTACT_NAME};
    /**
     * Starts false for each new instance, so the title feature is requested once per created
     * activity.
     */
    boolean isNoTitleCalled = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the views created
        // afterwards.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        if (!isNoTitleCalled) {
            try {
                // Must come before setContentView, which is why it runs ahead of the layout being
                // set.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.fragment_activity);
        Intent intent = getIntent();
        Fragment frag = new BudgetListFragment();
        Bundle args = new Bundle();
        // Fills in the data URI only when the launching intent carried none, so a URI supplied by
        // the caller is kept.
        if (intent.getData() == null)
            intent.setData(Budget.CONTENT_URI);

        frag.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, frag);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void updateWidget() {
        Intent i = new Intent(this, WidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(
                        new ComponentName(getApplication(),
                                WidgetProvider.class));
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(i);

        // notifyAppWidgetViewDataChanged exists only from API 11, so the list-widget refresh is
        // skipped on older systems.
        if (Build.VERSION.SDK_INT >= 11) {
            Intent updateListIntent = new Intent(this,
                    WidgetProviderAccountsBalance.class);
            updateListIntent
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(getApplication());
            int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                    getApplication(), WidgetProviderAccountsBalance.class));
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.lists);
            updateListIntent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    widgetIds);
            sendBroadcast(updateListIntent);
        }
    }
}
