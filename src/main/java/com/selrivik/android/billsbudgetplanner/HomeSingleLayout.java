/*
 * Shows the single-screen home menu: a grid of tiles that open the app's sections, plus a two-page
 * quick view with this month's budget usage chart and income, expense and balance totals. onCreate
 * applies the saved theme and calls loadView, which inflates the layout, binds every tile and
 * calls loadUI; loadUI sizes the grid for the current orientation and then calls updateData, which
 * queries the content provider and rebuilds the quick view and its pager. onResume redirects to
 * the tabbed home or recreates this activity when saved preferences changed. Side flows (Play
 * in-app update, consent form, notification permission prompt) each run at most once per instance,
 * guarded by boolean fields.
 */
package com.selrivik.android.billsbudgetplanner;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.selrivik.android.billsbudgetplanner.charts.CategoryData;
import com.selrivik.android.billsbudgetplanner.charts.CategorySeries;
import com.selrivik.android.billsbudgetplanner.charts.ChartView;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One click listener serves every tile; onClick switches on the clicked view's id to pick the
 * activity to start.
 */
public class HomeSingleLayout extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set on the first requestConsentForm call so a second call in the same instance returns
     * before sending another consent request.
     */
    boolean isConsentFormShown = false;
    RelativeLayout mainLayout;
    ImageView  menu_category, menu_contacts, menu_overview, menu_accounts, menu_bills, menu_budget,menu_reports, menu_income, menu_expense;
    RelativeLayout menu_quick_view;
    private ConsentInformation consentInformation;
    /**
     * The first onResume follows onCreate, which has already laid out the screen through loadView,
     * so that resume skips loadUI; later resumes rerun it to resize or refresh.
     */
    boolean isResumeFirstTime=true;
    /**
     * Captured in onCreate; onResume compares it with the saved preference and restarts the
     * activity when the user switched themes elsewhere.
     */
    boolean isDarkTheme=false;
    /**
     * Language code captured in onCreate and compared case-insensitively in onResume; a mismatch
     * restarts the activity so the new language takes effect.
     */
    String langCode="";
    /**
     * Guards checkUpdate so the Play update query runs once per instance even though loadView runs
     * again on every configuration change.
     */
    boolean isCheckUpdateDone=false;
    boolean isNoTitleCalled=false;
    TextView menu_budget_info,menu_billssummary_info , menu_income_info, menu_expense_info,menu_reports_info, menu_accounts_info,menu_category_info,menu_contacts_info, menu_overview_info;
    AppTheme appTheme;
    /**
     * Index of the quick-view page last selected; updateData builds a fresh pager adapter each
     * time and restores this page, so a refresh does not jump back to page 0.
     */
    int quickViewIndex=0;
    Toolbar toolbar;
    /**
     * Page indicator views; ColoredBars recreates them on every call, so nothing else should keep
     * references to the old array.
     */
    TextView[] bottomBars;
    LinearLayout Layout_bars;
    /**
     * Request code handed to the Play update flow; onActivityResult only forwards to super and
     * does not branch on it.
     */
    int MY_REQUEST_CODE=4041;
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Set to this at the very start of onCreate; every Preferences and Utils call made during
     * loading reads it, so nothing may use it before that point.
     */
    Context cxt;


    /**
     * Sizes the tiles for landscape: the display height minus the toolbar is split into four rows
     * and the width into five columns, with the quick view taking two columns and all four rows.
     * Example on a 2000x1000 display with a 120 px toolbar: row height (1000-120)/4 = 220, tile
     * height 220 minus the converted row margin, tile width 2000/5 = 400 minus the converted
     * column margin.
     */
    private void setLandscapeHomeScreen(){
        // This local copy shadows the field, so the dark-theme colours at the end of this method
        // come from a fresh preferences read rather than the value loaded in onCreate.
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        Display display = getWindowManager().getDefaultDisplay();
        int width = 0;
        int height = 0;
        Point size = new Point();
        // Display.getSize is tried first; if the running platform lacks it, the deprecated
        // getWidth/getHeight pair fills the same Point.
        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        // The names are swapped here: height holds the horizontal pixel count and width the
        // vertical one, and the arithmetic below depends on that.
        height = size.x;
        width = size.y;
        // Subtracts the toolbar's layout-param height, so the toolbar must have an explicit size
        // in the layout for the row maths to give real pixels.
        int row_height=(width-toolbar.getLayoutParams().height)/4;
        int margin_size =  Utils.getDipsFromPixel( 4,cxt);
        int row_margin = Utils.getDipsFromPixel( 8, cxt);
        int col_margin = Utils.getDipsFromPixel( 8,cxt);
        int height_size=row_height-row_margin;
        int width_size=height/5-col_margin;

        Log.i("TAg","Screen H: "+height+" , W:"+width);
        Log.i("TAg","Margin : "+margin_size+" , gridHeight:"+height_size);
        // Four tile heights tall and two tile widths wide, so the quick view fills the left block
        // of the grid; the chart in updateData copies these exact values.
        menu_quick_view.getLayoutParams().height=height_size*4;
        menu_quick_view.getLayoutParams().width=(width_size*2);
        menu_income.getLayoutParams().height=height_size;
        menu_income.getLayoutParams().width=width_size;
        menu_income_info.getLayoutParams().height=height_size;
        menu_income_info.getLayoutParams().width=width_size;
        menu_expense.getLayoutParams().height=height_size;
        menu_expense.getLayoutParams().width=width_size;
        menu_expense_info.getLayoutParams().height=height_size;
        menu_expense_info.getLayoutParams().width=width_size;
        menu_accounts.getLayoutParams().height=height_size;
        menu_accounts.getLayoutParams().width=width_size;
        menu_accounts_info.getLayoutParams().height=height_size;
        menu_accounts_info.getLayoutParams().width=width_size;
        menu_bills.getLayoutParams().height=height_size;
        menu_bills.getLayoutParams().width=width_size;
        menu_billssummary_info.getLayoutParams().height=height_size;
        menu_billssummary_info.getLayoutParams().width=width_size;
        menu_budget.getLayoutParams().height=height_size;
        menu_budget.getLayoutParams().width=width_size;
        menu_budget_info.getLayoutParams().height=height_size;
        menu_budget_info.getLayoutParams().width=width_size;

        menu_overview.getLayoutParams().height=height_size;
        menu_overview.getLayoutParams().width=width_size;
        menu_overview_info.getLayoutParams().height=height_size;
        menu_overview_info.getLayoutParams().width=width_size;


        menu_category.getLayoutParams().height=height_size;
        menu_category.getLayoutParams().width=width_size;
        menu_category_info.getLayoutParams().height=height_size;
        menu_category_info.getLayoutParams().width=width_size;

        menu_contacts.getLayoutParams().height=height_size;
        menu_contacts.getLayoutParams().width=width_size;
        menu_contacts_info.getLayoutParams().height=height_size;
        menu_contacts_info.getLayoutParams().width=width_size;

        menu_reports.getLayoutParams().height=height_size;
        menu_reports.getLayoutParams().width=width_size;
        menu_reports_info.getLayoutParams().height=height_size;
        menu_reports_info.getLayoutParams().width=width_size;

        // Layout params are mutated in place and then set back with setLayoutParams so the view
        // requests a new layout with the margins applied; the same pattern repeats for every card
        // below.
        RelativeLayout.LayoutParams viewGroupParams = (RelativeLayout.LayoutParams) menu_quick_view.getLayoutParams();
        viewGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        menu_quick_view.setLayoutParams(viewGroupParams);

        RelativeLayout.LayoutParams overviewGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.overview_card)).getLayoutParams();
        overviewGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.overview_card)).setLayoutParams(overviewGroupParams);

        RelativeLayout.LayoutParams categoryGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.category_card)).getLayoutParams();
        categoryGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.category_card)).setLayoutParams(categoryGroupParams);

        RelativeLayout.LayoutParams contactsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.contacts_card)).getLayoutParams();
        contactsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.contacts_card)).setLayoutParams(contactsGroupParams);

        RelativeLayout.LayoutParams billsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.bill_card)).getLayoutParams();
        billsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.bill_card)).setLayoutParams(billsGroupParams);

        RelativeLayout.LayoutParams accountsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.accounts_card)).getLayoutParams();
        accountsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.accounts_card)).setLayoutParams(accountsGroupParams);

        RelativeLayout.LayoutParams incomeGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.income_card)).getLayoutParams();
        incomeGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.income_card)).setLayoutParams(incomeGroupParams);

        RelativeLayout.LayoutParams expenseGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.expense_card)).getLayoutParams();
        expenseGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.expense_card)).setLayoutParams(expenseGroupParams);

        RelativeLayout.LayoutParams budgetGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.budget_card)).getLayoutParams();
        budgetGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.budget_card)).setLayoutParams(budgetGroupParams);

        RelativeLayout.LayoutParams reportsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.reports_card)).getLayoutParams();
        reportsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.reports_card)).setLayoutParams(reportsGroupParams);

        // Runs after all sizes are set because updateData sizes the chart from menu_quick_view's
        // layout params.
        updateData();
        // In dark theme the tile images, the home background and the toolbar are recoloured from
        // the theme, and the custom toolbar title text takes the theme's text colour.
        if(isDarkTheme){
            menu_accounts.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_bills.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_overview.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_budget.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_expense.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_income.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_reports.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_category.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_contacts.setBackgroundColor(appTheme.getHeaderLineColor());

            findViewById(R.id.homemenu).setBackgroundColor(appTheme.getBackgroundColor());

            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            TextView txtTitle=(TextView)toolbar.findViewById(R.id.toolbar_title);
            txtTitle.setTextColor(appTheme.getTextColor());

        }
    }

    /**
     * Sizes the tiles for portrait: the height below the toolbar is divided into six rows and the
     * width into three columns, each tile being one and a quarter row units tall. Example on a
     * 1080x2200 display with a 150 px toolbar: usable 2050, row height 341; if the converted row
     * margin is 40, height_size is 301, each tile 301+75 = 376 tall and the quick view 301+301+75
     * = 677 tall and the full 1080 wide.
     */
    private void setPortraitHomeScreen(){
        Display display = getWindowManager().getDefaultDisplay();
        int width = 0;
        int height = 0;
        Point size = new Point();

        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        // As in the landscape method, height holds the horizontal size and width the vertical size
        // of the display.
        height = size.x;
        width = size.y;
        // Toolbar height is removed before the row split so six rows fit below it.
        width=width-toolbar.getLayoutParams().height;
        int row_height=width/6;

        int margin_size =  Utils.getDipsFromPixel( 6,cxt);
        int row_margin = Utils.getDipsFromPixel( 20, cxt);
        int col_margin = Utils.getDipsFromPixel( 15,cxt);

        int height_size=row_height-row_margin;
        int width_size=height/3-col_margin;

        // Two and a quarter tile units tall and the full screen width, so the quick view sits as
        // one full-width band above the three-column grid.
        menu_quick_view.getLayoutParams().height=height_size+height_size+(height_size/4);
        menu_quick_view.getLayoutParams().width=(height);

        menu_income.getLayoutParams().height=height_size+(height_size/4);
        menu_income.getLayoutParams().width=width_size;
        menu_income_info.getLayoutParams().height=height_size+(height_size/4);
        menu_income_info.getLayoutParams().width=width_size;
        menu_expense.getLayoutParams().height=height_size+(height_size/4);
        menu_expense.getLayoutParams().width=width_size;
        menu_expense_info.getLayoutParams().height=height_size+(height_size/4);
        menu_expense_info.getLayoutParams().width=width_size;

        menu_accounts.getLayoutParams().height=height_size+(height_size/4);
        menu_accounts.getLayoutParams().width=width_size;
        menu_accounts_info.getLayoutParams().height=height_size+(height_size/4);
        menu_accounts_info.getLayoutParams().width=width_size;
        menu_bills.getLayoutParams().height=height_size+(height_size/4);
        menu_bills.getLayoutParams().width=width_size;
        menu_billssummary_info.getLayoutParams().height=height_size+(height_size/4);
        menu_billssummary_info.getLayoutParams().width=width_size;

        menu_budget.getLayoutParams().height=height_size+(height_size/4);
        menu_budget.getLayoutParams().width=width_size;
        menu_budget_info.getLayoutParams().height=height_size+(height_size/4);
        menu_budget_info.getLayoutParams().width=width_size;

        menu_overview.getLayoutParams().height=height_size+(height_size/4);
        menu_overview.getLayoutParams().width=width_size;
        menu_overview_info.getLayoutParams().height=height_size+(height_size/4);
        menu_overview_info.getLayoutParams().width=width_size;

        menu_category.getLayoutParams().height=height_size+(height_size/4);
        menu_category.getLayoutParams().width=width_size;
        menu_category_info.getLayoutParams().height=height_size+(height_size/4);
        menu_category_info.getLayoutParams().width=width_size;

        menu_contacts.getLayoutParams().height=height_size+(height_size/4);
        menu_contacts.getLayoutParams().width=width_size;
        menu_contacts_info.getLayoutParams().height=height_size+(height_size/4);
        menu_contacts_info.getLayoutParams().width=width_size;

        menu_reports.getLayoutParams().height=height_size+(height_size/4);
        menu_reports.getLayoutParams().width=width_size;
        menu_reports_info.getLayoutParams().height=height_size+(height_size/4);
        menu_reports_info.getLayoutParams().width=width_size;

        // Margins go on the quick view and on each card in turn, re-set through setLayoutParams so
        // the change is laid out.
        RelativeLayout.LayoutParams viewGroupParams = (RelativeLayout.LayoutParams) menu_quick_view.getLayoutParams();
        viewGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        menu_quick_view.setLayoutParams(viewGroupParams);

        RelativeLayout.LayoutParams overviewGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.overview_card)).getLayoutParams();
        overviewGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.overview_card)).setLayoutParams(overviewGroupParams);

        RelativeLayout.LayoutParams categoryGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.category_card)).getLayoutParams();
        categoryGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.category_card)).setLayoutParams(categoryGroupParams);

        RelativeLayout.LayoutParams contactsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.contacts_card)).getLayoutParams();
        contactsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.contacts_card)).setLayoutParams(contactsGroupParams);

        RelativeLayout.LayoutParams billsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.bill_card)).getLayoutParams();
        billsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.bill_card)).setLayoutParams(billsGroupParams);

        RelativeLayout.LayoutParams accountsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.accounts_card)).getLayoutParams();
        accountsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.accounts_card)).setLayoutParams(accountsGroupParams);

        RelativeLayout.LayoutParams incomeGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.income_card)).getLayoutParams();
        incomeGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.income_card)).setLayoutParams(incomeGroupParams);

        RelativeLayout.LayoutParams expenseGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.expense_card)).getLayoutParams();
        expenseGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.expense_card)).setLayoutParams(expenseGroupParams);

        RelativeLayout.LayoutParams budgetGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.budget_card)).getLayoutParams();
        budgetGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.budget_card)).setLayoutParams(budgetGroupParams);

        RelativeLayout.LayoutParams reportsGroupParams = (RelativeLayout.LayoutParams) ((CardView) findViewById(R.id.reports_card)).getLayoutParams();
        reportsGroupParams.setMargins(margin_size, margin_size, margin_size, margin_size);
        ((CardView) findViewById(R.id.reports_card)).setLayoutParams(reportsGroupParams);

        // Data is loaded only after sizing because the chart copies the quick view's new height
        // and width.
        updateData();
        // Same dark-theme recolouring as the landscape path; here appTheme is the field loaded in
        // onCreate.
        if(isDarkTheme){
            menu_accounts.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_bills.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_overview.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_budget.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_expense.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_income.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_reports.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_category.setBackgroundColor(appTheme.getHeaderLineColor());
            menu_contacts.setBackgroundColor(appTheme.getHeaderLineColor());

            findViewById(R.id.homemenu).setBackgroundColor(appTheme.getBackgroundColor());

            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            TextView txtTitle=(TextView)toolbar.findViewById(R.id.toolbar_title);
            txtTitle.setTextColor(appTheme.getTextColor());

        }
    }

    /**
     * Returns 0 when the display's horizontal size is at most its vertical size (portrait or
     * square) and 1 otherwise; loadUI compares this with the last value it laid out. Example:
     * 1080x2200 gives 0, 2200x1080 gives 1.
     */
    public int getRotation(Context context){
        Display display = getWindowManager().getDefaultDisplay();
        int width = 0;
        int height = 0;
        Point size = new Point();

        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        height = size.x;
        width = size.y;
        if(height<=width){
            return 0;
        }
        else{
            return 1;
        }
    }

    /**
     * Rebuilds the whole screen by calling loadView, which inflates the layout again and rebinds
     * every field; loadUI then resizes only if getRotation reports a different orientation than
     * last time.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadView();
    }

    /**
     * The theme must be set before super.onCreate and before loadView inflates anything, otherwise
     * the views are created with the default theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cxt=this;

        appTheme = Preferences.getAppTheme(getBaseContext());
        setTheme(appTheme.getSherlockTheme());
        super.onCreate(savedInstanceState);
        // Language and theme are captured after loading prefs so onResume can tell whether either
        // changed while another screen was on top.
        langCode=Preferences.getLanguageCode(cxt);
        isDarkTheme= Preferences.getIsDarkTheme(cxt);
        this.loadView();

        getIntent().hasExtra("message");
        // The consent form is requested only when the app is not upgraded and Utils reports the
        // trial as expired.
        if(!Preferences.getIsUpgraded(cxt)) {
            if(Utils.getIsTrailExpired(cxt)==true){
                requestConsentForm();
            }
        }
        // Runs last so the permission dialog appears over the fully built home screen.
        CheckNotificationPermissions();
    }

    /**
     * Builds the screen from scratch; called from onCreate and from onConfigurationChanged, so
     * every view field is reassigned here and listeners are attached to the newly inflated views.
     */
    void loadView(){

        // Runs before setContentView so whatever setting it applies is in effect when the layout's
        // strings are inflated.
        Utils.setLanguage(cxt);
        setContentView(R.layout.home_single_screen_layout);

        // For non-upgraded installs a toast reports the trial state: fewer than 1 remaining day
        // shows the expired message; exactly 1 uses the singular word; otherwise the plural, e.g.
        // 5 gives the trial label, " : ", then "5" and the days word.
        if(!Preferences.getIsUpgraded(cxt)) {
            String trailExpireTitle = "";
            int remainingDays = Preferences.getTrailDaysRemaining(cxt);
            if (remainingDays < 1) {
                trailExpireTitle = getString(R.string.trailversion_expired);
                Toast.makeText(cxt,trailExpireTitle, Toast.LENGTH_LONG).show();
            } else {
                String days = "";
                if (remainingDays == 1) {
                    days = remainingDays + " " + getString(R.string.day);
                } else {
                    days = remainingDays + " " + getString(R.string.days);
                }
                trailExpireTitle = getString(R.string.trailversion) + " : " + days;
                Toast.makeText(cxt,trailExpireTitle, Toast.LENGTH_LONG).show();
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Tints the toolbar overflow icon white; on Lollipop and later the drawable is tinted
        // directly, earlier versions wrap and mutate it through DrawableCompat so the shared
        // drawable is not changed elsewhere. Any exception, including a missing icon on the direct
        // path, is printed and setup continues.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.getOverflowIcon().setTint(Color.WHITE);
            }else{
                Drawable overflowIcon = toolbar.getOverflowIcon();
                if(overflowIcon != null){
                    Drawable wrapDrawable = DrawableCompat.wrap(overflowIcon);
                    DrawableCompat.setTint(wrapDrawable.mutate(), Color.WHITE);
                    toolbar.setOverflowIcon(wrapDrawable);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Blanks the default action-bar title; the toolbar_title view inside the toolbar is what
        // the dark-theme code recolours.
        getSupportActionBar().setTitle("");
        mainLayout = (RelativeLayout) findViewById(R.id.homemenu_mainlayout);
        menu_category = (ImageView) findViewById(R.id.menu_category);
        menu_contacts = (ImageView) findViewById(R.id.menu_contacts);
        menu_overview = (ImageView) findViewById(R.id.menu_overview);
        menu_accounts = (ImageView) findViewById(R.id.menu_accounts);
        menu_income = (ImageView) findViewById(R.id.menu_income);
        menu_expense = (ImageView) findViewById(R.id.menu_expense);
        menu_quick_view = (RelativeLayout) findViewById(R.id.menu_quick_view);
        menu_bills = (ImageView) findViewById(R.id.menu_bill);
        menu_budget = (ImageView) findViewById(R.id.menu_budget);
        menu_budget_info =  (TextView) findViewById(R.id.menu_budget_info);
        menu_reports = (ImageView) findViewById(R.id.menu_reports);
        menu_billssummary_info=  (TextView) findViewById(R.id.menu_billsummary_info);
        menu_income_info= (TextView) findViewById(R.id.menu_income_info);
        menu_expense_info= (TextView) findViewById(R.id.menu_expense_info);
        menu_accounts_info= (TextView) findViewById(R.id.menu_accounts_info);

        menu_budget_info=  (TextView) findViewById(R.id.menu_budget_info);
        menu_category_info= (TextView) findViewById(R.id.menu_category_info);
        menu_contacts_info=(TextView) findViewById(R.id.menu_contact_info);
        menu_reports_info=(TextView) findViewById(R.id.menu_reports_info);
        menu_overview_info=(TextView) findViewById(R.id.menu_overview_info);

        // Must run after every menu field is bound, since both sizing methods and updateData read
        // them.
        loadUI();

        menu_category.setOnClickListener(this);
        menu_contacts.setOnClickListener(this);
        menu_overview.setOnClickListener(this);
        menu_accounts.setOnClickListener(this);
        menu_quick_view.setOnClickListener(this);
        menu_bills.setOnClickListener(this);
        menu_income.setOnClickListener(this);
        menu_expense.setOnClickListener(this);
        menu_budget.setOnClickListener(this);
        menu_reports.setOnClickListener(this);
        // Info text views overlap their tile images in a RelativeLayout; bringing these five to
        // the front keeps their text drawn above the images.
        menu_billssummary_info.bringToFront();
        menu_accounts_info.bringToFront();
        menu_income_info.bringToFront();
        menu_expense_info.bringToFront();
        menu_budget_info.bringToFront();
        // Any exception from starting the update check is printed so it cannot stop the screen
        // from loading.
        try{
            checkUpdate();
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts at -1, a value getRotation never returns, so the first loadUI after creation always
     * runs a sizing method.
     */
    int orientation=-1;
    /**
     * Resizes only when the orientation differs from the last one laid out, recording the new
     * value; otherwise only the quick-view data is refreshed.
     */
    protected void loadUI(){
        int rotation=getRotation(cxt);
        if(orientation!=rotation) {
            if (rotation == 0) {
                setPortraitHomeScreen();
            } else {
                setLandscapeHomeScreen();
            }
            orientation = rotation;
        }
        else{
            updateData();
        }

    }

    /**
     * Whole body is wrapped so an exception during refresh is printed instead of crashing the
     * resume.
     */
    @Override
    protected void onResume() {
        try {

            super.onResume();
            // When the user prefers the tabbed home, this activity hands over to it and finishes;
            // the return stops the refresh below from running on a finishing activity.
            if(Preferences.getisTabbedView(cxt)){
                Intent intent = new Intent(cxt, HomeTabsLayout.class);
                startActivity(intent);
                finish();
                return;
            }
            if(!isResumeFirstTime){
                loadUI();
            }
            else{
                isResumeFirstTime=false;
            }

            // If language or dark theme differ from the values captured in onCreate, a new
            // instance of this activity is started and this one finished, so onCreate reapplies
            // theme and locale; otherwise the quick view is refreshed, which on the first resume
            // repeats the refresh done during onCreate.
            if(langCode.equalsIgnoreCase(Preferences.getLanguageCode(cxt))==false ||
                    isDarkTheme != Preferences.getIsDarkTheme(cxt))
                        {
                Intent intent = new Intent(cxt, HomeSingleLayout.class);
                startActivity(intent);
                finish();
            }
            else{
                updateData();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Each tile id maps to one target activity; the quick view is also registered with this
     * listener but has no case, so its clicks do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menu_contacts:
                Intent i = new Intent(this, ContactsList.class);
                startActivity(i);
                break;
            case R.id.menu_income:
                Intent inTransaction = new Intent().setClass(this,com.selrivik.android.billsbudgetplanner.PaymentsListFragmentActivity.class);
                // Income and expense open the same list activity, told apart by the payment type
                // passed as a string extra.
                inTransaction.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.CREDIT);
                startActivity(inTransaction);
                break;
            case R.id.menu_expense:
                Intent exTransaction = new Intent().setClass(this,com.selrivik.android.billsbudgetplanner.PaymentsListFragmentActivity.class);
                exTransaction.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT);
                startActivity(exTransaction);
                break;
            case R.id.menu_accounts:
                Intent newIntent = new Intent(this, AccountFragmentActivity.class);
                startActivity(newIntent);
                break;
            case R.id.menu_category:
                Intent cIntent = new Intent(this, CategoryList.class);
                startActivity(cIntent);
                break;
            case R.id.menu_overview:
                Intent ofIntent = new Intent(this, OverviewFragmentActivity.class);
                startActivity(ofIntent);
                break;
            case R.id.menu_bill:
                Intent inbIntent = new Intent(this, BillsList.class);
                startActivity(inbIntent);
                break;
            case R.id.menu_budget:
                Intent ibIntent = new Intent(this, BudgetListFragmentActivity.class);
                // Duration 3 is passed as a string, the same duration value updateData filters
                // budgets by.
                ibIntent.putExtra(Budget.DURATION, "" + 3);
                startActivity(ibIntent);
                break;
            case R.id.menu_reports:
                Intent ireport = new Intent(this, Statistics.class);
                startActivity(ireport);
                break;
        }
    }

    /**
     * Rebuilds the quick view in two parts: first totals all non-deleted duration-3 budgets
     * against their expenditure for the current period to draw the usage chart, then sums this
     * month's credit and debit payments and shows them with an overall balance. It also recreates
     * the pager adapter and indicator, so it must run after loadView has bound the views.
     */
    private void updateData(){

        DateSerializer ds = new DateSerializer();
        int month = ds.getMonth();
        int year = ds.getYear();
        int day = ds.getDay();


        // The month from DateSerializer is passed straight to Calendar.set, which counts months
        // from 0, and then used to find the month's last day; e.g. for February 2024
        // getActualMaximum gives 29, so the range runs from the 1st 00:00 to the 29th 23:59.
        Calendar minCal = Calendar.getInstance();
        minCal.set(year, month, 1);
        int maxdate = minCal.getActualMaximum(Calendar.DATE);
        DateSerializer fromDate = new DateSerializer(year, month, 1, 0, 0);
        DateSerializer toDate = new DateSerializer(year, month, maxdate, 23, 59);

        // Rows whose deleted flag is null or differs from Utils.IS_DELETED count as live; only
        // budgets with duration 3 are included.
        String selectionBudget = "( is_deleted IS NULL"
                + "  OR is_deleted != " + Utils.IS_DELETED + " )"
                + "  AND " + Budget.DURATION + " = " + 3 + "";

        Cursor cursor = getContentResolver().query(Budget.CONTENT_URI, BudgetListFragmentActivity.PROJECTION,
                selectionBudget, null, Budget.DEFAULT_SORT_ORDER);
        double totBudget = 0, totExpense = 0;
        // For each budget, its amount is added to the total and DBProvider computes what was spent
        // against it for the current date, using the row's type id, duration and type.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            double budget_amount = cursor
                    .getDouble(cursor.getColumnIndex(Budget.AMOUNT));
            double expense_amount = 0;
            long type_id = cursor.getLong(cursor
                    .getColumnIndex(Budget.TYPE_ID));
            int duration_id = cursor.getInt(cursor
                    .getColumnIndex(Budget.DURATION));
            int type = cursor.getInt(cursor
                    .getColumnIndex(Budget.TYPE));
            expense_amount = DBProvider.getPeriodTotalExpenditure(this,type_id, duration_id, type, year, month, day,0,0,0);
            totBudget += budget_amount;
            totExpense += expense_amount;
        }
        try{cursor.close();}catch (Exception e){e.printStackTrace();}
        // Spent share of the budget, rounded up to a whole percent; with no budget it stays 0
        // instead of dividing by zero. Example: 450 spent of 1200 gives 37.5, rounded to 38.
        double percentage = 0;
        if (totBudget > 0) {
            percentage = Math.ceil((totExpense / totBudget) * 100);
        }
        // Clears the previous quick-view content first, since every refresh inflates and adds a
        // new view.
        menu_quick_view.removeAllViewsInLayout();
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.quickview_budget, null);
        TextView txtMonthYear=(TextView)view.findViewById(R.id.budget_title);
        txtMonthYear.setTextColor(appTheme.getTitleColor());
        txtMonthYear.setText(Utils.getMonthAsString(month,this)+" "+year+" \n");
        TextView txtBudgetDetails=(TextView)view.findViewById(R.id.budget_details);
        txtBudgetDetails.setTextColor(appTheme.getTitleColor());
        txtBudgetDetails.setText(getString(R.string.budget)+" : "+ Preferences.getFormattedCurrency(this,""+totBudget)+
                "\n"+getString(R.string.expenses)+" : "+Preferences.getFormattedCurrency(this,""+totExpense));
        ChartView chView = (ChartView) view.findViewById(R.id.chart);
        chView.setGap(0);
        TextView txtChartTitle = (TextView) view.findViewById(R.id.chart_title);
        TextView txtchart_description = (TextView) view.findViewById(R.id.chart_description);
        txtChartTitle.setTextColor(appTheme.getTitleColor());
        txtchart_description.setTextColor(appTheme.getTitleColor());
        txtChartTitle.setVisibility(View.VISIBLE);
        txtchart_description.setVisibility(View.GONE);
        chView.setVisibility(View.VISIBLE);
        String color="";
        // Three colour bands: up to 50 percent, above 50 and below 75, and 75 or more (so exactly
        // 75 takes the third colour).
        if (percentage <= 50) {
            color="#07a896";
        } else if (percentage > 50 && percentage < 75) {
            color = "#ffcf1d";
        }else{
            color = "#f2595b";
        }
        CategoryData cdExpense;
        CategoryData cdRemaining;
        // Above 100 percent the chart is drawn as a full expense slice with an empty remainder and
        // the title reads ">100%". Otherwise the two slices are percentage and 100 minus
        // percentage, e.g. 38 and 62, and the title shows the double as text, "38.0%".
        if (percentage > 100.0) {
            txtChartTitle.setText(">100%");
            cdExpense = new CategoryData(1, "", Color.parseColor(color), 100);
            cdRemaining = new CategoryData(2, "", Color.parseColor("#FFA7A8A7"), 0);
        } else {
            txtChartTitle.setText(percentage+"%");
            cdExpense = new CategoryData(1, "", Color.parseColor(color), percentage);
            cdRemaining = new CategoryData(2, "", Color.parseColor("#FFA7A8A7"), 100 - percentage);
        }
        txtChartTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,23);
        ArrayList<CategoryData> lstcd = new ArrayList<CategoryData>();
        lstcd.add(cdExpense);
        lstcd.add(cdRemaining);
        chView.setChartData(new CategorySeries(100.0, lstcd));
        // The chart takes the quick view's computed size, which is why sizing must happen before
        // this method.
        chView.getLayoutParams().height = menu_quick_view.getLayoutParams().height;
        chView.getLayoutParams().width = menu_quick_view.getLayoutParams().width;
        ((LinearLayout) view.findViewById(R.id.chartLayout)).setPadding(0, 0, 0, 0);
        ((LinearLayout) view.findViewById(R.id.charttitle_layout)).setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        menu_quick_view.addView(view, p);
        ((TextView) view.findViewById(R.id.month_year)).setText(txtMonthYear.getText());
        // Payment dates are compared as serialized values, inclusive at both ends of the month
        // range built above.
        String selList = "( is_deleted IS NULL"
                + "  OR is_deleted != " + Utils.IS_DELETED + " )"
                + "  AND " + Payment.PAYMENT_DATE + " >= " + fromDate.getSerializedDate()
                + "  AND  " + Payment.PAYMENT_DATE + " <= " + toDate.getSerializedDate() + "";

        Cursor cursorPaymentList = getContentResolver().query(Payment.CONTENT_URI, PaymentsListFragment.PROJECTION, selList, null, null);

        // Each row is added to revenue if its type is Utils.CREDIT or to expense if it is
        // Utils.DEBIT; other types are skipped. An empty cursor gives a count of 0, so both totals
        // stay 0.
        cursorPaymentList.moveToFirst();
        double revenue = 0, expense = 0;
        for (int i = 0; i < cursorPaymentList.getCount(); i++) {
            if (cursorPaymentList.getInt(cursorPaymentList.getColumnIndex(Payment.TYPE)) == Utils.CREDIT) {
                revenue += cursorPaymentList.getDouble(cursorPaymentList.getColumnIndex(Payment.AMOUNT));
            } else if (cursorPaymentList.getInt(cursorPaymentList.getColumnIndex(Payment.TYPE)) == Utils.DEBIT) {
                expense += cursorPaymentList.getDouble(cursorPaymentList.getColumnIndex(Payment.AMOUNT));
            }
            cursorPaymentList.moveToNext();
        }
        ((TextView) view.findViewById(R.id.month_income)).setText(Preferences.getFormattedCurrency(getBaseContext(), "" + revenue));
        ((TextView) view.findViewById(R.id.month_expense)).setText(Preferences.getFormattedCurrency(getBaseContext(), "" + expense));
        try{cursorPaymentList.close();}catch (Exception e ){}
        // The balance uses DBProvider totals with no date range passed, unlike the monthly income
        // and expense above.
        double totalBalance = DBProvider.getTotalRevenue(getBaseContext()) - DBProvider.getTotalExpense(getBaseContext());
        ((TextView) view.findViewById(R.id.month_balance)).setText(Preferences.getFormattedCurrency(getBaseContext(), "" + totalBalance));
        Layout_bars = (LinearLayout)findViewById(R.id.layoutBars);

        // Selecting a page recolours the indicator and remembers the page so the next refresh
        // restores it.
        ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ColoredBars(position);
                quickViewIndex=position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };
        // A fresh adapter is set on every refresh; clearing the old listeners first keeps them
        // from piling up across refreshes.
        WizardPagerAdapter widget = new  WizardPagerAdapter();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(widget);
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(viewPagerPageChangeListener);
        pager.setCurrentItem(quickViewIndex);
        ColoredBars(quickViewIndex);
        if(isDarkTheme){
            ((CardView)view.findViewById(R.id.viewpager_card)).setCardBackgroundColor(appTheme.getHeaderLineColor());
        }

    }
    /**
     * Recreates two indicator text views, each showing an HTML character entity, all in the
     * disabled colour, then marks the one at num as enabled. num must be 0 or 1, matching the
     * adapter's two pages, or the array index fails.
     */
    private void ColoredBars(int num) {
        bottomBars = new TextView[2];
        Layout_bars.removeAllViews();


        for (int i = 0; i < bottomBars.length; i++) {
            bottomBars[i] = new TextView(this);
            bottomBars[i].setTextSize(15);
            bottomBars[i].setText(Html.fromHtml("&#10687") + "  ");
            Layout_bars.addView(bottomBars[i]);
            bottomBars[i].setTextColor(getResources().getColor(R.color.tab_disable));
        }
        if (bottomBars.length > 0)
            bottomBars[num].setTextColor(getResources().getColor(R.color.tab_enable));
    }

    /**
     * Serves pages that already exist in the inflated layout: instantiateItem returns the page_one
     * or page_two view found by id instead of creating one, and destroyItem leaves them alone.
     * isViewFromObject compares by identity because the returned object is the page view itself.
     */
    class WizardPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(View collection, int position) {
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.page_one;
                    break;
                case 1:
                    resId = R.id.page_two;
                    break;
            }
            return findViewById(resId);
        }

        @Override
        public int getCount() {
            // There are only two pages, both within the pager's default offscreen limit.
            // destroyItem leaves the pages in place because they belong to the layout.
            return 2;

        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == ((View) arg1);
        }
    }

    /**
     * After the default back handling, a non-upgraded install whose trial has expired opens the ad
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(!Preferences.getIsUpgraded(getBaseContext())) {
            if(Utils.getIsTrailExpired(getBaseContext())==true){
                Intent intent = new Intent(getBaseContext(), AdActivity.class);
                startActivity(intent);
            }
        }
    }

    void showToast(String msg){
    }



    /**
     * Asks Play asynchronously whether an update is available; when one is and an immediate update
     * is allowed, starts the immediate update flow unless this version code was already offered.
     * The version is saved only after the flow starts, so a SendIntentException leaves it unsaved
     * and the next check tries again. Each available version is offered at most once.
     */
    void checkUpdate(){
        if (isCheckUpdateDone == true) {
            return;
        }
        isCheckUpdateDone = true;
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability()
                        == UpdateAvailability.UPDATE_AVAILABLE
                        ) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        if (Preferences.getLastUpdateVersionShown(this) == appUpdateInfo.availableVersionCode()) {
                            return;
                        }
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    this,
                                    MY_REQUEST_CODE);
                            Preferences.setLastUpdateVersionShown(this, appUpdateInfo.availableVersionCode());
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

    }


    /**
     * Only forwards to super; neither the update flow nor the settings screen result is examined
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Only the settings item opens a screen; every item, handled or not, reports true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i=new Intent(getBaseContext(), Preferences.class);
            startActivity(i);
        }

        return true;
    }

    /**
     * Fetches the consent state, then, once per instance, asks for an update with the user not
     * flagged as under the age of consent. On success the platform shows the consent form only if
     * it is required; failures from either step are logged with their error code and message.
     */
    private void requestConsentForm() {
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        if(isConsentFormShown){
            return;
        }
        isConsentFormShown = true;
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("TAG", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }
                                consentInformation.canRequestAds();
                            });
                },
                formError -> {
                    // Consent gathering failed.
                    Log.w("TAG", String.format("%s: %s",
                            formError.getErrorCode(),
                            formError.getMessage()));
                });
        consentInformation.canRequestAds();
    }

    /**
     * Request code for the direct notification permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_PERMISSION_CONSTANT = 100;

    /**
     * Request code used when opening the app's system settings page from the permission dialog.
     */
    private static final int REQUEST_PERMISSION_SETTING_1 = 1011;
    /**
     * Ensures the permission prompt is considered only once per activity instance.
     */
    boolean isNotificationPermissionCheck=false;
    /**
     * Only on API 33 and above, where notification posting is a runtime permission. Returns early
     * if the user chose never to be asked or a grant was already saved; otherwise, if not granted,
     * shows the dialog, choosing the settings route when the platform says a rationale should be
     * shown and a direct request when it does not.
     */
    private void CheckNotificationPermissions(){
        if(isNotificationPermissionCheck){
            return;
        }
        isNotificationPermissionCheck=true;
        if (android.os.Build.VERSION.SDK_INT >= 33) {

            if(Preferences.getIsAskNotificationPermission(getBaseContext())==false){
                return;
            }
            if(Preferences.getNotificationPermission(getBaseContext())){
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    showNotificationPermissionDialog(false);
                } else {
                    showNotificationPermissionDialog(true);
                }
            }
        }
    }
    /**
     * Builds a themed three-button dialog: allow either requests the permission (askDirectly) or
     * opens this app's settings page, later just dismisses so the prompt can return on a new
     * instance, and never saves the ask flag as false so CheckNotificationPermissions stops
     * asking.
     */
    void showNotificationPermissionDialog(boolean askDirectly){
        final Dialog dialog = new Dialog(this,R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        Resources res = getResources();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        Button yes = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        Button no = (Button) dialog.findViewById(R.id.bmessageDialogNo);
        Button snooze = (Button) dialog.findViewById(R.id.snooze);
        snooze.setVisibility(View.VISIBLE);
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        final LinearLayout mainLayout=(LinearLayout)dialog.findViewById(R.id.mainLayout);
        final LinearLayout titleLayout =(LinearLayout)dialog.findViewById(R.id.titleLayout);
        // Background colours are overridden only in dark theme; the light layout keeps its own.
        if(Preferences.getIsDarkTheme(getBaseContext())==true){
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
        }
        title.setTextColor(appTheme.getTitleColor());
        // Message text colour is applied only when the theme defines a non-zero colour.
        if(appTheme.getTextColor()!=0){
            message.setTextColor(appTheme.getTextColor());
        }

        // Buttons use the theme's image when it has one, otherwise its plain colour; later and
        // never share the secondary style.
        if(appTheme.isMainButtonImage()){
            yes.setBackgroundResource(appTheme.getMainButtonImage());
        }
        else{
            yes.setBackgroundColor(appTheme.getMainButtonColor());
        }
        yes.setTextColor(appTheme.getMainButtonTextColor());
        if(appTheme.isOtherButtonImage()){
            snooze.setBackgroundResource(appTheme.getOtherButtonImage());
            no.setBackgroundResource(appTheme.getOtherButtonImage());
        }
        else{
            snooze.setBackgroundColor(appTheme.getOtherButtonColor());
            no.setBackgroundColor(appTheme.getOtherButtonColor());
        }
        snooze.setTextColor(appTheme.getOtherButtonTexttColor());

        title.setText(R.string.permission_notification_title);
        message.setText(res.getString(R.string.permission_alert_notification));
        yes.setText(res.getString(R.string.allow));
        snooze.setText(res.getString(R.string.later));

        no.setText(res.getString(R.string.never));

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(askDirectly){
                    ActivityCompat.requestPermissions(HomeSingleLayout.this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            NOTIFICATION_PERMISSION_CONSTANT);
                }
                else{
                    // Rationale case: send the user to the app settings screen
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING_1);
                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Notifications", Toast.LENGTH_LONG).show();
                }
            }
        });
        snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Preferences.saveIsAskNotificationPermission(getBaseContext(),false);
            }
        });
        dialog.show();
    }
    /**
     * A grant is saved so later checks skip the prompt; a denial or empty result saves nothing, so
     * the prompt can appear again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_CONSTANT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Preferences.saveNotificationPermission(getBaseContext(),true);
            }
        }
    }
}
