/*
 * Hosts the tabbed home screen: a ViewPager of fragments driven by a BottomNavigationView whose
 * tabs come from a comma-separated preference, plus an ad banner behind a consent check and a
 * notification permission prompt. onCreate applies theme and language, decides whether ads apply,
 * then calls updateUI, which builds the menu and the pager together so each menu item's order
 * equals its page index. The navigation listener moves the pager and the pager listener moves the
 * menu check mark, which keeps the two in step. onResume compares the preferences captured at
 * creation with the current ones and restarts the activity when any of them changed.
 */
package com.selrivik.android.billsbudgetplanner;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.concurrent.atomic.AtomicBoolean;

public class HomeTabsLayout extends AppCompatActivity {

    Context cxt;

    Fragment incomeFragment;
    Fragment expenseFragment;
    Fragment accountsListFragment;
    Fragment overviewFragment;
    Fragment budgetFragment;
    Fragment moreFragment;

    BottomNavigationView bottomNavigationView;

    /**
     * Language code captured in onCreate; onResume restarts the activity when the saved code no
     * longer matches it.
     */
    String langCode = "";
    /**
     * The first initializeMobileAdsSdk call sets this, and getAndSet makes every later call return
     * at once, because the method can be reached both from the consent callback and from the
     * direct check in requestConsentForm.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    boolean isAdLoaded = false;
    /**
     * Lets a failed banner load be retried exactly once per activity instance.
     */
    boolean isAdLoadFailedOnce = false;
    /**
     * Keeps requestConsentInfoUpdate from being issued twice within one activity instance.
     */
    boolean isConsentFormShown = false;

    /**
     * Guards CheckNotificationPermissions so its body runs at most once per instance.
     */
    boolean isNotificationPermissionCheck = false;

    RelativeLayout adLayout;
    /**
     * Tab list as read by updateUI; onResume compares it with the saved preference to detect a
     * changed tab setup.
     */
    String tabsList;
    /**
     * Dark-theme flag captured in onCreate; it drives the tab colouring and the restart check in
     * onResume.
     */
    boolean isDarkTheme;

    /**
     * Pager index of each tab, equal to that tab's position in the saved list; a tab missing from
     * the list keeps the default 0, and morePosition is always the list length.
     */
    int accountsPosition;
    int incomePosition;
    int expensePosition;
    int morePosition;
    int budgetPosition;
    int overviewPosition;

    private ViewPager viewPager;

    /**
     * Menu item checked by the last page change; it is null until the first change, when item 0 is
     * unchecked instead.
     */
    MenuItem prevMenuTabItem;

    ////This consent variable is used for Google Ads Integration
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Set theme before calling super.onCreate()
        int appTheme = Preferences.getAppTheme(getBaseContext()).getSherlockTheme();
        setTheme(appTheme);
        super.onCreate(savedInstanceState);
        cxt = this;
        langCode = Preferences.getLanguageCode(this);
        isDarkTheme = Preferences.getIsDarkTheme(cxt);
        Utils.setLanguage(cxt);
        setContentView(R.layout.home_tabs_layout);

        adLayout = (RelativeLayout) findViewById(R.id.ad_layout);

        //Show Ads if Trail is expired
        if (!Preferences.getIsUpgraded(cxt) && Utils.getIsTrailExpired(cxt)) {
            // The consent flow runs only for users who are not upgraded and whose trial has
            // expired; the banner itself loads later, from initializeMobileAdsSdk, once consent
            // allows ad requests.
            requestConsentForm();
        }else{
            // A zero height collapses the ad container, so the pager gets the full screen.
            adLayout.getLayoutParams().height = 0;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        bottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        // updateUI uses viewPager and bottomNavigationView, so it must run after the two lookups
        // above.
        updateUI();
        CheckNotificationPermissions();
    }

    void updateUI() {

        // A fresh adapter each call, filled in the same order as the menu items are added.
        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Clearing first lets updateUI rebuild the tabs from scratch.
        bottomNavigationView.getMenu().clear();
        if (isDarkTheme) {

            AppTheme apptheme = Preferences.getAppTheme(cxt);
            ColorDrawable highlightDrawable = new ColorDrawable(apptheme.getHeaderLineColor());
            // Checked items get the tab_unchecked color and other enabled items get tab_disable;
            // the first matching state set wins, so the checked entry must stay first.
            ColorStateList colorStates = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked}, // checked state
                            new int[]{android.R.attr.state_enabled}  // not checked state
                    },
                    new int[] {
                            this.getResources().getColor(R.color.tab_unchecked),
                            this.getResources().getColor(R.color.tab_disable),
                    }
            );
            bottomNavigationView.setBackgroundColor(apptheme.getHeaderLineColor());
            bottomNavigationView.setItemBackground(highlightDrawable);
            bottomNavigationView.setItemIconTintList(colorStates);
            bottomNavigationView.setItemTextColor(colorStates);
        }


        // The preference holds integer R.string IDs separated by commas; each entry is trimmed
        // before parsing, so spaces around the commas are allowed.
        tabsList = Preferences.getHomeScreenTabs(cxt);

        String tab [] = tabsList.split(",");
        // Each matched entry adds a menu item whose order is its index i and appends its fragment
        // to the adapter, so the list accounts, expenses, overview gives pages 0, 1 and 2, and
        // More lands at 3.
        for (int i =0;i < tab.length;i++) {
            if (Integer.parseInt(tab[i].trim()) == (R.string.accounts)) {
                accountsPosition = i;
                bottomNavigationView.getMenu().add(0, R.string.accounts, accountsPosition, R.string.accounts).setIcon(R.drawable.accounts_tab);

                accountsListFragment = new AccountsListFragment();
                vpAdapter.addFragment(accountsListFragment);
            } else if (Integer.parseInt(tab[i].trim()) == (R.string.incomes)) {
                incomePosition = i;
                bottomNavigationView.getMenu().add(0, R.string.incomes, incomePosition, R.string.incomes).setIcon(R.drawable.income_tab);
                // Incomes and expenses share PaymentsListFragment; the PAYMENT_TYPE_KEY argument,
                // CREDIT here and DEBIT below, passed as a string, tells the two apart.
                incomeFragment = new PaymentsListFragment();
                Bundle args = new Bundle();
                args.putString(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
                incomeFragment.setArguments(args);
                vpAdapter.addFragment(incomeFragment);
            } else if (Integer.parseInt(tab[i].trim()) == (R.string.expenses)) {
                expensePosition = i;
                bottomNavigationView.getMenu().add(0, R.string.expenses, expensePosition, R.string.expenses).setIcon(R.drawable.expense_tab);
                expenseFragment = new PaymentsListFragment();
                Bundle args = new Bundle();
                args.putString(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
                expenseFragment.setArguments(args);
                vpAdapter.addFragment(expenseFragment);
            } else if (Integer.parseInt(tab[i].trim()) == (R.string.overview)) {
                overviewPosition = i;
                bottomNavigationView.getMenu().add(0, R.string.overview, overviewPosition, R.string.overview).setIcon(R.drawable.overview_tab);
                overviewFragment = new OverviewFragment();
                vpAdapter.addFragment(overviewFragment);
            }
            //BudgetsList
            else if (Integer.parseInt(tab[i].trim()) == (R.string.budget)) {
                budgetPosition = i;
                bottomNavigationView.getMenu().add(0, R.string.budget, budgetPosition, R.string.budget).setIcon(R.drawable.budget_icon_tab);
                budgetFragment = new BudgetListFragment();
                vpAdapter.addFragment(budgetFragment);
            }
        }
        // More is always appended after every listed tab, at index tab.length.
        morePosition = tab.length;
        bottomNavigationView.getMenu().add(0, R.string.more, morePosition, R.string.more).setIcon(R.drawable.more);
        moreFragment = new MoreFragment();
        vpAdapter.addFragment(moreFragment);

        // Maps the tapped item's ID, which is its R.string ID, to the pager index recorded above.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.string.accounts:
                        viewPager.setCurrentItem(accountsPosition);
                        break;
                    case R.string.incomes:
                        viewPager.setCurrentItem(incomePosition);
                        break;
                    case R.string.expenses:
                        viewPager.setCurrentItem(expensePosition);
                        break;
                    case R.string.overview:
                        viewPager.setCurrentItem(overviewPosition);
                        break;
                    case R.string.budget:
                        viewPager.setCurrentItem(budgetPosition);
                        break;
                    case R.string.more:
                        viewPager.setCurrentItem(morePosition);
                        break;
                }
                // Returning false means the navigation view does not mark the tapped item itself;
                // the check mark is set by onPageSelected once the pager moves.
                return false;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The navigation view starts with its first item checked, so on the first page
                // change item 0 is unchecked explicitly.
                if(prevMenuTabItem!= null){
                    prevMenuTabItem.setChecked(false);
                }
                else
                {
                    bottomNavigationView.getMenu().getItem(0).setChecked(false);
                }

                Log.d("page", "onPageSelected: "+ position);
                // Indexes the menu by pager position, which holds only because the menu order and
                // the adapter order were built to match.
                bottomNavigationView.getMenu().getItem(position).setChecked(true);

                prevMenuTabItem = bottomNavigationView.getMenu().getItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The adapter is attached after all fragments are added, so the pager sees the final page
        // count.
        viewPager.setAdapter(vpAdapter);

        if (getIntent().hasExtra("message")) {
        }

        // For users who are not upgraded, a toast shows the trial state: zero or negative days
        // reports expiry, 1 gives "1 day" and 3 gives "3 days", each after the trial label.
        if(!Preferences.getIsUpgraded(cxt)) {

            int trailDaysRemaining = Preferences.getTrailDaysRemaining(cxt);

            if (trailDaysRemaining < 1) {
                Toast.makeText(cxt, R.string.trailversion_expired,
                        Toast.LENGTH_LONG).show();
            }else{
                String trailText = "";
                if (trailDaysRemaining == 1){
                    trailText = trailDaysRemaining +" "+ getString(R.string.day);
                }
                else{
                    trailText = trailDaysRemaining +" "+ getString(R.string.days);
                }
                String msg = getString(R.string.trailversion)+" : "+ trailText;
                Toast.makeText(cxt, msg,
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the tabbed view is turned off, the single-layout home replaces this activity; when
        // the language, the tab list or the dark-theme flag differs from the value read at
        // creation, a fresh HomeTabsLayout replaces it so the new settings are applied. Both
        // string checks ignore case.
        if (!Preferences.getisTabbedView(cxt)) {
            Intent intent = new Intent(cxt, HomeSingleLayout.class);
            startActivity(intent);
            finish();
        } else if (!langCode.equalsIgnoreCase(Preferences.getLanguageCode(cxt))) {
            Intent intent = new Intent(cxt, HomeTabsLayout.class);
            startActivity(intent);
            finish();
        } else if (!tabsList.equalsIgnoreCase(Preferences.getHomeScreenTabs(cxt))) {
            Intent intent = new Intent(cxt, HomeTabsLayout.class);
            startActivity(intent);
            finish();
        }
        else if (isDarkTheme != Preferences.getIsDarkTheme(cxt)){
            Intent intent = new Intent(cxt, HomeTabsLayout.class);
            startActivity(intent);
            finish();
        }
    }

    void showToast(String message) {
    }


    /**
     * Hides the ad container, then asks the User Messaging Platform for updated consent
     * information; on success it shows the consent form if one is required and initializes ads
     * when requests are allowed.
     */
    private void requestConsentForm(){
        try {
            // INVISIBLE keeps the container's space while nothing is loaded; any exception from
            // this call is ignored.
            adLayout.setVisibility(View.INVISIBLE);
        }catch (Exception e){

        }

        // Fetched on every call, because the canRequestAds check at the end uses it even when the
        // request below is skipped.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);


        if (!isConsentFormShown) {
            // The flag is set before the async request, so a repeat call on this instance goes
            // straight to the canRequestAds check.
            isConsentFormShown = true;

            ConsentRequestParameters consentRequestParameters = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();


            consentInformation.requestConsentInfoUpdate(
                    this ,
                    consentRequestParameters,
                    () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            consentFormError -> {
                                // A form error is only logged; the canRequestAds check below still
                                // runs, so consent given in earlier sessions can still enable ads.
                                if (consentFormError != null) {
                                    // Consent gathering failed.
                                    Log.w("TAG", String.format("%s: %s",
                                            consentFormError.getErrorCode(),
                                            consentFormError.getMessage()));
                                }
                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk();
                                }
                            }
                    ),
                    requestConsentError -> {
                        // Consent gathering failed.
                        Log.w("TAG", String.format("%s: %s",
                                requestConsentError.getErrorCode(),
                                requestConsentError.getMessage()));
                    });
        }

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }



    /**
     * Runs its body once per activity: it initializes the Mobile Ads SDK, inflates the ad layout
     * into the container and starts loading a banner that stays GONE until onAdLoaded. Any
     * exception in these steps is printed and not rethrown.
     */
    private void initializeMobileAdsSdk() {
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        // Initialize the Google Mobile Ads SDK.
        try {
            MobileAds.initialize(this);
            adLayout.setVisibility(View.VISIBLE);

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View adView = inflater.inflate(R.layout.ad_layout, null);
            adLayout.addView(adView);

            AdView mAdView = (AdView) adView.findViewById(R.id.adView);
            // Hidden until an ad actually arrives, so an empty banner slot takes no space.
            mAdView.setVisibility(View.GONE);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }

                // On the first failure a new request is sent; the flag is set right after, so a
                // second failure only hides the view.
                public void onAdFailedToLoad(int errorCode) {
                    if (!isAdLoadFailedOnce) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mAdView.loadAd(adRequest);

                    }
                    isAdLoadFailedOnce = true;
                    mAdView.setVisibility(View.GONE);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Set when the request is issued, not when an ad arrives.
            isAdLoaded = true;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // On Android 13+ offer the notification permission dialog unless already granted or declined for good
    private void CheckNotificationPermissions() {
        if (isNotificationPermissionCheck)
        {
            return;
        }
        isNotificationPermissionCheck = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Stops when the user chose Never, which saves false, or when a grant was already
            // recorded.
            if (!Preferences.getIsAskNotificationPermission(getBaseContext())) {
                return;
            }
            if (Preferences.getNotificationPermission(getBaseContext())) {
                return;
            }

            // When the system says a rationale should be shown, the dialog gets false and its
            // Allow button opens the app settings; otherwise it gets true and Allow requests the
            // permission directly.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS))
                {
                    // Send the user to the app settings to grant it
                    showNotificationPermissionDialog(false);
                } else
                {
                    // Request the permission directly
                    showNotificationPermissionDialog(true);
                }
            }
        }
        else{
            return;
        }
    }
    /**
     * Request code used when the app's settings page is opened from the dialog.
     */
    private static final int REQUEST_PERMISSION_SETTING_1 = 1011;
    /**
     * Request code for the POST_NOTIFICATIONS request, matched in onRequestPermissionsResult.
     */
    private static final int NOTIFICATION_PERMISSION_CONSTANT = 100;


    /**
     * Builds a themed three-button dialog: Allow either requests the permission (argument true) or
     * opens this app's settings page (false), Later only dismisses, and Never dismisses and saves
     * that the app should not ask again.
     */
    void showNotificationPermissionDialog(boolean shouldShowRequestPermissionRationale) {

        final boolean showPrompt = shouldShowRequestPermissionRationale;

        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);

        Resources resources = getResources();

        TextView title, tvMessage;
        Button yesButton, noButton, snoozeButton;

        title = (TextView) dialog.findViewById(R.id.title);
        tvMessage = (TextView) dialog.findViewById(R.id.tvmessagedialogtext);
        yesButton = (Button) dialog.findViewById(R.id.bmessageDialogYes);
        noButton = (Button) dialog.findViewById(R.id.bmessageDialogNo);
        snoozeButton = (Button) dialog.findViewById(R.id.snooze);

        snoozeButton.setVisibility(View.VISIBLE);
        AppTheme apptheme = Preferences.getAppTheme(getBaseContext());
        LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.mainLayout);
        LinearLayout titleLayout = (LinearLayout) dialog.findViewById(R.id.titleLayout);

        // Backgrounds are recoloured only in the dark theme, while the title, message and button
        // colors follow the theme in both cases.
        if (Preferences.getIsDarkTheme(getBaseContext())) {
            ll.setBackgroundColor(apptheme.getBackgroundColor());
            titleLayout.setBackgroundColor(apptheme.getHeaderLineColor());

        }
        title.setTextColor(apptheme.getTitleColor());
        // A zero text color counts as unset and leaves the layout's own message color.
        if (apptheme.getTextColor() != 0) {
            tvMessage.setTextColor(apptheme.getTextColor());
        }
        // The theme supplies either an image resource or a flat color for each button style, and
        // the matching setter is chosen.
        if (apptheme.isMainButtonImage()) {
            yesButton.setBackgroundResource(apptheme.getMainButtonImage());
        } else {
            yesButton.setBackgroundColor(apptheme.getMainButtonColor());
        }
        yesButton.setTextColor(apptheme.getMainButtonTextColor());

        if (apptheme.isOtherButtonImage()) {
            snoozeButton.setBackgroundResource(apptheme.getOtherButtonImage());
            noButton.setBackgroundResource(apptheme.getOtherButtonImage());

        } else {
            snoozeButton.setBackgroundColor(apptheme.getOtherButtonColor());
            noButton.setBackgroundColor(apptheme.getOtherButtonColor());
        }
        snoozeButton.setTextColor(apptheme.getOtherButtonTexttColor());

        title.setText(R.string.permission_notification_title);
        tvMessage.setText(resources.getString(R.string.permission_alert_notification));
        yesButton.setText(resources.getString(R.string.allow));
        snoozeButton.setText(resources.getString(R.string.later));
        noButton.setText(resources.getString(R.string.never));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (showPrompt)
                {
                    ActivityCompat.requestPermissions(HomeTabsLayout.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CONSTANT);
                } else
                {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI makes the settings intent open this app's details page.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_PERMISSION_SETTING_1);

                    Toast.makeText(getBaseContext(), "Go to Permissions to Grant Notifications", Toast.LENGTH_LONG).show();
                }
            }
        });
        snoozeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // Don't ask for this permission again
                Preferences.saveIsAskNotificationPermission(getBaseContext(), false);
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_PERMISSION_CONSTANT)
        {
            // Only a grant is saved; a denial stores nothing, so unless Never was chosen the
            // dialog can appear again on a later launch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Preferences.saveNotificationPermission(getBaseContext(), true);
            }
        }
    }

}
