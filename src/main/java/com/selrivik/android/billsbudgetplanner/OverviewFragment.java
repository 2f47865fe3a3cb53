/*
 * Builds a current-month money dashboard: per-account and overall balances, income versus expense
 * bars, budget use, the paid share of bills, and category breakdowns of expenses and income as
 * stacked bars with legend rows. loadContent drives everything. It runs from onActivityCreated and
 * again from onResume, re-querying the content provider and DBProvider and rebuilding the views
 * each time. loadContent first stores context, resources, appTheme, toolbar, mTitle and trend in
 * fields, then calls addAccounts, the two stacked-bar builders and updateUI, all of which read
 * those fields. The Trend button opens a dialog whose choices gather monthly totals and hand them
 * to ForecastChart through Intent extras.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.charts.BorderProgressView;
import com.selrivik.android.billsbudgetplanner.db.Account;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OverviewFragment extends Fragment {

    /**
     * Set in loadContent from the context; updateUI reads it for its section titles.
     */
    Resources resources;
    /**
     * Taken from the host activity in onActivityCreated, before any method here queries the
     * database or reads preferences.
     */
    Context context;
    /**
     * Read from Preferences at the start of each loadContent run; addAccounts and both stacked-bar
     * builders read this field, so it must be assigned before they run.
     */
    AppTheme appTheme;
    boolean isNoTitleCalled=false;

    /**
     * Inflates the overview layout with attachToRoot false, because the fragment framework
     * attaches the returned view to its container. setHasOptionsMenu declares that this fragment
     * takes part in the options menu.
     */
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        setHasOptionsMenu(true);

        //  Views
        return paramLayoutInflater.inflate(R.layout.overview, paramViewGroup, false);
    }

    /**
     * getView() only returns the layout once onCreateView has run, so loadContent can look up
     * views here. context must be set first because every query and preference read depends on it.
     */
    public void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
        context = getActivity();
        loadContent();
    }



    /**
     * Assigned in loadContent; updateUI recolors it when the dark theme is on.
     */
    Toolbar toolbar;
    /**
     * Rebuilds the whole screen from fresh data. It reads getView(), so the view must already
     * exist, and its steps run in a fixed order because later calls read fields that earlier lines
     * assign.
     */
    void loadContent(){
        resources = context.getResources();
        View localView = getView();

        toolbar=(Toolbar) localView.findViewById(R.id.toolbar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.overview);


        //  Creating ads
        if(!Preferences.getisTabbedView(context)||!Preferences.getHomeScreenTabArray(context).contains(R.string.overview)){
            // Any exception during ad setup is swallowed, so a failure here leaves the ad
            // container as it was, and the navigation icon below is still set.
            try{
                RelativeLayout adLayout=((RelativeLayout)localView.findViewById(R.id.ad_layout));
                // Ads are shown only when the app is not upgraded and the trial has expired; in
                // every other case the ad container is hidden.
                if(!Preferences.getIsUpgraded(context)&& Utils.getIsTrailExpired(context)){
                    // The completion callback does nothing, and the ad request below is built and
                    // sent without waiting for it.
                    MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            //  Do nothing
                        }
                    });
                    adLayout.setVisibility(View.VISIBLE);
                    //  Ad Layout
                    LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View adContainer=inflater.inflate(R.layout.ad_layout, null);
                    // Clearing first keeps repeated loadContent runs, such as the one from
                    // onResume, from stacking a second ad container.
                    adLayout.removeAllViews();
                    adLayout.addView(adContainer);
                    AdView mAdView = (AdView) adContainer.findViewById(R.id.adView);
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The AdView starts hidden and becomes visible only from onAdLoaded. A failed
                    // load hides it again, so an empty ad slot never shows.
                    mAdView.setVisibility(View.GONE);
                    mAdView.setAdListener(new AdListener(){
                        @Override
                        public void onAdLoaded(){
                            mAdView.setVisibility(View.VISIBLE);
                        }

                        public void onAdFailedToLoad(int errorCode) {
                            mAdView.setVisibility(View.GONE);
                        }
                    });
                    mAdView.loadAd(adRequest);
                }else {
                    adLayout.setVisibility(View.GONE);
                }
            }catch (Exception e){}
            // The back arrow finishes the host activity, which ends this standalone overview
            // screen.
            toolbar.setNavigationIcon(R.drawable.ic_action_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // Must come before addAccounts and updateExpenseStackedBar, which read appTheme for text
        // colors.
        appTheme=Preferences.getAppTheme(context);
        localView.findViewById(R.id.header_line).setVisibility(View.GONE);
        // Kept in a field because updateUI later sets this button's background and text color.
        trend = (Button) localView.findViewById(R.id.trend);

        trend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View paramAnonymousView) {
                showForecastOptions();
            }
        });
        localView.findViewById(R.id.transactions_view).setVisibility(View.GONE);

        LinearLayout accountsLayout=(LinearLayout)localView.findViewById(R.id.accounts_layout);
        TextView accountBalanceTotal=(TextView)localView.findViewById(R.id.account_balance_total);

        // Rebuilds one row per account; see addAccounts.
        addAccounts(accountsLayout);


        // The all-time balance is total revenue minus total expense. For example, 500 − 650 =
        // −150, which takes the debit color below, while zero or a positive result takes the
        // credit color.
        double totalBalance= DBProvider.getTotalRevenue(context)-DBProvider.getTotalExpense(context);
        // The double is turned into text by string concatenation and then passed to
        // Preferences.getFormattedCurrency.
        accountBalanceTotal.setText(Preferences.getFormattedCurrency(context,""+totalBalance));
        if(totalBalance<0){
            accountBalanceTotal.setTextColor(appTheme.getDebitAmountColor());
        }
        else{
            accountBalanceTotal.setTextColor(appTheme.getCreditAmountColor());
        }




        // The month from DateSerializer goes straight into Calendar.set, which counts months from
        // 0, so it is used as a zero-based month throughout this method.
        DateSerializer d = new DateSerializer();
        int year = d.getYear();
        int month = d.getMonth();
        int day = d.getDay();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1);
        // getActualMaximum gives the number of days in that month, for example 31 for month 0 or
        // 28 or 29 for month 1. The end bound therefore reaches the true last day.
        int maxDay = calendar.getActualMaximum(Calendar.DATE);

        // The two bounds span the whole calendar month, from the first day at 00:00 to the last
        // day at 23:59, and the income, expense and bill queries below all use them.
        DateSerializer startDate=new DateSerializer(year, month, 1,0,0);
        DateSerializer endDate=new DateSerializer(year,month,maxDay,23,59);


        //  Income/Expense
        double totalIncome=DBProvider.getTotalRevenueFromDateToDate(context,startDate.getSerializedDate(),endDate.getSerializedDate());
        double totalExpense=DBProvider.getTotalExpenditureFromDateToDate(context,startDate.getSerializedDate(),endDate.getSerializedDate());
        BorderProgressView incomeBorderProgressView=(BorderProgressView)localView.findViewById(R.id.view_balance_progress_income);
        BorderProgressView expenseBorderProgressView=(BorderProgressView)localView.findViewById(R.id.view_balance_progress_expenses);

        // Both bar backgrounds use fixed ARGB strings parsed by Color.parseColor rather than theme
        // colors.
        incomeBorderProgressView.setBackgroundColor(Color.parseColor("#ff99cc00"));
        expenseBorderProgressView.setBackgroundColor(Color.parseColor("#ffff4444"));
        // Each bar shows its share of income plus expense. For example, income 300 and expense 100
        // give a total of 400, so the bars show 0.75 and 0.25. With a total of 0 both bars are set
        // to 0, since 0/0 would give NaN.
        double total=totalIncome+totalExpense;
        if(total>0){
            Double incomePercentage= totalIncome/total;
            Double expensePercentage=totalExpense/total;
            incomeBorderProgressView.setProgress(incomePercentage.floatValue());
            expenseBorderProgressView.setProgress(expensePercentage.floatValue());
        }
        else{
            incomeBorderProgressView.setProgress(0);
            expenseBorderProgressView.setProgress(0);
        }



        TextView incomeTextView=(TextView)localView.findViewById(R.id.txt_balance_income);
        TextView expenseTextView=(TextView)localView.findViewById(R.id.txt_balance_expenses);
        incomeTextView.setText(Preferences.getFormattedCurrency(context,""+totalIncome));
        expenseTextView.setText(Preferences.getFormattedCurrency(context,""+totalExpense));
        TextView totalTextView=(TextView)localView.findViewById(R.id.txt_balance_total);
        // The month's net is income minus expense. Its text color is decided by sign further down.
        totalTextView.setText(Preferences.getFormattedCurrency(context,""+(totalIncome-totalExpense)));


        ProgressBar budgetProgress=(ProgressBar)localView.findViewById(R.id.budget_progress);
        //  Budget
        TextView budgetLabel=(TextView)localView.findViewById(R.id.budget_summary);

        // Running sums across all matching budgets; each stays 0 when no budget row matches.
        double budget=0;
        double spent=0;
        // The selection keeps rows whose is_deleted is null or differs from Utils.IS_DELETED, and
        // only budgets whose DURATION column equals 3.
        String escapeStringOfProjectionOfBudgetList = "( " + "is_deleted" + " IS NULL " + " "
                + " OR " + "is_deleted" + " != " + Utils.IS_DELETED + " " + ")"
                + " "+ " AND " + Budget.DURATION +" = "+ 3;
        Cursor cursor = context.getContentResolver().query(Budget.CONTENT_URI, BudgetListFragmentActivity.PROJECTION, escapeStringOfProjectionOfBudgetList, null,
                Budget.DEFAULT_SORT_ORDER);
        // For each budget, the amount is added to budget and that budget's own spending to spent.
        // The spending is looked up by the budget's TYPE_ID, duration and type together with the
        // current year, month and day.
        for(int i=0;i<cursor.getCount();i++) {
            cursor.moveToPosition(i);
            double bAmount = cursor.getDouble(cursor.getColumnIndex(Budget.AMOUNT));
            long categoryId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
            int duration = cursor.getInt(cursor.getColumnIndex(Budget.DURATION));
            int type = cursor.getInt(cursor.getColumnIndex(Budget.TYPE));
            double spentAmount = DBProvider.getPeriodTotalExpenditure(context, categoryId, duration, type, year, month, day, 0, 0, 0);
            spent += spentAmount;
            budget += bAmount;
        }
        // The close is wrapped so that an exception from it is ignored and the rest of the screen
        // still loads.
        try{
            cursor.close();
        }catch (Exception e){}

        // The percentage is spent / budget × 100. For example, 150 spent of 200 gives 75. When no
        // budget exists (budget 0) it stays 0 instead of dividing by zero.
        Double percentage=0.0;
        if(budget>0){
            percentage=(spent/budget)*100;
        }
        // intValue truncates, so 74.9 becomes 74. ProgressBar keeps the progress inside its own
        // range, so overspending beyond the maximum shows as a full bar.
        budgetProgress.setProgress(percentage.intValue());
        // The thresholds pick the drawable: up to 50 is green, 51 to 74 is yellow, and 75 or more,
        // including anything over 100, is red.
        if(percentage.intValue()<=50){
            budgetProgress.setProgressDrawable(resources.getDrawable(R.drawable.apptheme_progress_horizontal_green));
        }
        else if(percentage.intValue()>50 && percentage.intValue()<75){
            budgetProgress.setProgressDrawable(resources.getDrawable(R.drawable.apptheme_progress_horizontal_yellow));
        }
        else{
            budgetProgress.setProgressDrawable(resources.getDrawable(R.drawable.apptheme_progress_horizontal_red));
        }
        // The label reads "spent / budget", with both amounts formatted as currency.
        budgetLabel.setText(Preferences.getFormattedCurrency(context,""+spent)+ " / "+Preferences.getFormattedCurrency(context,""+budget));

        //  Bills

        ProgressBar billsProgress=(ProgressBar)localView.findViewById(R.id.bills_progress);
        TextView billsLabel=(TextView)localView.findViewById(R.id.bills_summary);


        // The bill bounds are concatenated unquoted, so PAYMENT_DATE is compared with the
        // serialized values as numbers. Deleted bills are excluded in the same way as for budgets.
        String escapeStringOfProjectionOfAllBillsList=
                "( " + "is_deleted" + " IS NULL " + " "
                        + " OR " + "is_deleted" + " != " + Utils.IS_DELETED + " " + ")"
                        + " " + " AND " + Bill.PAYMENT_DATE + " >= " + startDate.getSerializedDate()
                        + " AND " + Bill.PAYMENT_DATE + " <= " + endDate.getSerializedDate();


        Cursor billsCursor=context.getContentResolver().query(Bill.CONTENT_URI, BillsList.PROJECTION, escapeStringOfProjectionOfAllBillsList,
                null, Bill.DEFAULT_SORT_ORDER);
        // Same filter as above, narrowed to bills whose STATUS is 1; the label below counts these
        // as paid.
        String escapeStringOfProjectionOfPaidBills=
                "( " + "is_deleted" + " IS NULL " + " "
                        + " OR " + "is_deleted" + " != " + Utils.IS_DELETED + " " + ")"
                        + " " + " AND " + Bill.PAYMENT_DATE + " >= " + startDate.getSerializedDate()
                        + " AND " + Bill.PAYMENT_DATE + " <= " + endDate.getSerializedDate()
                        + " AND " + Bill.STATUS + " = 1";
        Cursor cursor2=context.getContentResolver().query(Bill.CONTENT_URI, BillsList.PROJECTION, escapeStringOfProjectionOfPaidBills,
                null, Bill.DEFAULT_SORT_ORDER);
        // Only the row counts are used, so both cursors are closed straight after counting.
        int totalBills=billsCursor.getCount();
        int paidBills=cursor2.getCount();
        try{
            billsCursor.close();
        }catch (Exception e){}
        try{
            cursor2.close();
        }catch (Exception e){}

        billsProgress.setProgressDrawable(getResources().getDrawable(R.drawable.apptheme_progress_horizontal_holo_blue));
        // Guards against a month with no bills. Otherwise the percentage is paid / total × 100 in
        // float and then truncated, so 2 of 3 gives 66.66… and then 66.
        if(totalBills>0){
            int billsPercent=Float.valueOf((Float.valueOf((float)paidBills/totalBills)*100)).intValue();
            billsProgress.setProgress(billsPercent);
        }
        else{
            billsProgress.setProgress(0);
        }
        billsLabel.setText(paidBills+" "+getString(R.string.paid)+" / "+totalBills+" "+getString(R.string.bills));





        //  Stacked Bars
        updateExpenseStackedBar();
        updateIncomeStackedBar();

        //  Income/Expense colors
        TextView incomeView=(TextView)localView.findViewById(R.id.income_view);
        TextView expenseView=(TextView)localView.findViewById(R.id.expense_view);
        // The total's color set here is replaced by the sign check just below: a negative net gets
        // the debit color, and zero or more gets the credit color.
        totalTextView.setTextColor(appTheme.getTextColor());
        incomeTextView.setTextColor(appTheme.getCreditAmountColor());
        expenseTextView.setTextColor(appTheme.getDebitAmountColor());


        if((totalIncome-totalExpense)<0){
            totalTextView.setTextColor(appTheme.getDebitAmountColor());
        }
        else{
            totalTextView.setTextColor(appTheme.getCreditAmountColor());
        }

        // A theme text color of 0 is treated as unset, leaving the layout's own colors on these
        // labels.
        if(appTheme.getTextColor()!=0){

            incomeView.setTextColor(appTheme.getTextColor());
            expenseView.setTextColor(appTheme.getTextColor());
        }


        // Runs last because it reads toolbar, mTitle and trend, which this method assigned
        // earlier.
        updateUI();
    }


    /**
     * Clears the container first, so reloading on every resume replaces the rows instead of
     * appending duplicates.
     */
    private void addAccounts(LinearLayout accountsLayout){
        accountsLayout.removeAllViews();

        // Same soft-delete filter as the other queries: rows with is_deleted null or not equal to
        // Utils.IS_DELETED are kept.
        String escapeStringOfProjectionOfTransactionsList = "( " + "is_deleted" + " IS NULL " + " "
                + " OR " + "is_deleted" + " != " + Utils.IS_DELETED + " " + ") ";
        Cursor cursor = context.getContentResolver().query(Account.CONTENT_URI, AccountsListFragment.PROJECTION, escapeStringOfProjectionOfTransactionsList, null, Account.DEFAULT_SORT_ORDER);
        if (cursor.getCount()>0) {
            // A freshly returned cursor sits before the first row, so moveToNext visits every
            // account once.
            while (cursor.moveToNext()){
                // Reuses the payment list item layout. Its date, category and description views
                // are hidden below, so only the account name and balance show.
                RelativeLayout itemLayout = (RelativeLayout) RelativeLayout.inflate(context, R.layout.payment_list_item, null);

                TextView title = (TextView) itemLayout.findViewById(R.id.item_title);
                TextView description = (TextView) itemLayout.findViewById(R.id.description);
                TextView amount = (TextView) itemLayout.findViewById(R.id.amount);
                TextView date = (TextView) itemLayout.findViewById(R.id.payment_date);
                TextView category = (TextView) itemLayout.findViewById(R.id.payment_category);


                String itemTitle = cursor.getString(cursor.getColumnIndex(Account.ACCOUNT_NAME));
                long accountId = cursor.getLong(cursor.getColumnIndex("_id"));

                double accountRevenue = DBProvider.getAccountTotalRevenue(context,accountId);
                double accountExpense = DBProvider.getAccountTotalExpense(context,accountId);
                // Each account's balance is its own revenue minus its own expense, taken from
                // DBProvider per account id.
                double totalBalance = accountRevenue-accountExpense;
                if(totalBalance<0){
                    amount.setTextColor(appTheme.getDebitAmountColor());
                }
                else{
                    amount.setTextColor(appTheme.getCreditAmountColor());
                }
                // BigDecimal.valueOf uses the double's string form and toPlainString avoids
                // exponent notation, so 1.0E7 becomes "10000000". The minus sign is then removed,
                // so −42.5 shows as 42.5, and the sign survives only as the debit color set above.
                String scurrency=BigDecimal.valueOf(totalBalance).toPlainString();
                scurrency=scurrency.replace("-","");

                amount.setText("" + Preferences.getFormattedCurrency(context, scurrency));
                date.setVisibility(View.GONE);
                category.setVisibility(View.GONE);
                description.setVisibility(View.GONE);


                title.setText(itemTitle);
                // As elsewhere, a theme color of 0 keeps the layout's own color.
                if(appTheme.getTextColor()!=0){
                    title.setTextColor(appTheme.getTextColor());
                }
                if(appTheme.getSubTextColor()!=0){
                    date.setTextColor(appTheme.getSubTextColor());
                    category.setTextColor(appTheme.getSubTextColor());
                }



                accountsLayout.addView(itemLayout);

            }
        }
        try{
            cursor.close();
        }catch (Exception e){}
    }

    /**
     * Assigned in loadContent; updateUI applies the theme's main-button image or color to it.
     */
    Button trend;
    /**
     * Applies theme colors and month-stamped section titles. It must run after loadContent has
     * assigned toolbar, mTitle and trend, which it reads.
     */
    private void updateUI(){
        View localView=getView();

        LinearLayout mainLayout=(LinearLayout)localView.findViewById(R.id.mainLayout);
        RelativeLayout header=(RelativeLayout)localView.findViewById(R.id.header);

        // Reads the theme again from Preferences instead of using the appTheme field.
        AppTheme theme = Preferences.getAppTheme(context);

        TextView accountsView= (TextView)localView.findViewById(R.id.accounts_view);
        TextView accountBalanceLine= (TextView)localView.findViewById(R.id.account_balance_line);
        TextView transactionsView= (TextView)localView.findViewById(R.id.trans_view);
        TextView transactionsLine= (TextView)localView.findViewById(R.id.trans_line);
        TextView budgetView= (TextView)localView.findViewById(R.id.budget_view);
        TextView balanceLine= (TextView)localView.findViewById(R.id.balance_line);
        TextView billsView= (TextView)localView.findViewById(R.id.bills_view);

        // Section titles are recolored only when the theme's text color is non-zero.
        if(theme.getTextColor()!=0){

            accountsView.setTextColor(theme.getTextColor());
            transactionsView.setTextColor(theme.getTextColor());
            budgetView.setTextColor(theme.getTextColor());
            billsView.setTextColor(theme.getTextColor());
        }


        //  Header Lines
        accountBalanceLine.setBackgroundColor(theme.getHeaderLineColor());
        transactionsLine.setBackgroundColor(theme.getHeaderLineColor());
        balanceLine.setBackgroundColor(theme.getHeaderLineColor());




        // The month is the same zero-based value used in loadContent, passed to
        // Utils.getMonthShortName for the section titles.
        DateSerializer d = new DateSerializer();
        int year = d.getYear();
        int month = d.getMonth();
        int day = d.getDay();


        transactionsView.setText(resources.getString(R.string.income_vs_expense)+" : "+Utils.getMonthShortName(month,context)+" "+year);
        budgetView.setText(resources.getString(R.string.budget)+" : "+Utils.getMonthShortName(month,context)+" "+year);
        billsView.setText(resources.getString(R.string.bills)+" : "+Utils.getMonthShortName(month,context)+" "+year);

        // The theme supplies either a background image or a plain color for the main button, and
        // the text color is applied in both cases.
        if(theme.isMainButtonImage()) {
            trend.setBackgroundResource(theme.getMainButtonImage());
        }
        else {
            trend.setBackgroundColor(theme.getMainButtonColor());
        }
        trend.setTextColor(theme.getMainButtonTextColor());



        //  Dark theme
        if(Preferences.getIsDarkTheme(context)){

            mainLayout.setBackgroundColor(theme.getBackgroundColor());
            header.setBackgroundColor(theme.getBackgroundColor());
            toolbar.setBackgroundColor(theme.getHeaderLineColor());
            mTitle.setTextColor(theme.getTextColor());


            CardView expenseCardView=(CardView)localView.findViewById(R.id.expense_stackedBarLayout);
            expenseCardView.setBackgroundResource(R.drawable.grid_background_dark);

            CardView incomeCardView=(CardView)localView.findViewById(R.id.income_stackedBarLayout);
            incomeCardView.setBackgroundResource(R.drawable.grid_background_dark);

            CardView accountsCardView=(CardView)localView.findViewById(R.id.accounts_card);
            accountsCardView.setBackgroundResource(R.drawable.grid_background_dark);

            CardView budgetCardView=(CardView)localView.findViewById(R.id.budget_card);
            budgetCardView.setBackgroundResource(R.drawable.grid_background_dark);

            CardView billsCardView=(CardView)localView.findViewById(R.id.bills_card);
            billsCardView.setBackgroundResource(R.drawable.grid_background_dark);

        }


    }

    /**
     * These fields outlive the method because the custom view's onDraw reads them later, at draw
     * time. Index i of expenseAppliedColorsList holds the color of the i-th entry of expenseData
     * in that map's iteration order.
     */
    ArrayList<Integer> expenseAppliedColorsList;
    HashMap<Long,Double> expenseData;
    double expenseTotalAmount=0;
    LinearLayout expenseStackedBarList;
    /**
     * Builds the expense breakdown: a legend row per category with amount and share, and one
     * horizontal bar split into colored segments sized by share.
     */
    private void updateExpenseStackedBar(){
        View localView=getView();
        CardView stackedBarLayout=(CardView)localView.findViewById(R.id.expense_stackedBarLayout);
        LinearLayout stackedBar=(LinearLayout)localView.findViewById(R.id.expense_stackedBar);
        expenseStackedBarList=(LinearLayout)localView.findViewById(R.id.expense_stackedBarList);
        TextView stackTitle=(TextView)localView.findViewById(R.id.expense_stackBarTitle);
        stackTitle.setTextColor(appTheme.getTextColor());
        stackedBar.removeAllViews();
        expenseStackedBarList.removeAllViews();

        // The date comes from Calendar here, and the end bound is today at 23:59 rather than the
        // month's last day. The breakdown is therefore month to date, unlike the whole-month
        // totals in loadContent.
        Calendar calendar = Calendar.getInstance();
        int year=calendar.get(Calendar.YEAR);
        int month=calendar.get(Calendar.MONTH);
        int day=calendar.get(Calendar.DATE);

        DateSerializer startDate=new DateSerializer(year, month, 1,0,0);
        DateSerializer endDate=new DateSerializer(year,month,day,23,59);
        stackTitle.setText(resources.getString(R.string.expenses)+" : "+Utils.getMonthShortName(month,context)+" "+year);
        // Returns category id to summed amount for debit entries in the range. An empty map hides
        // the whole card below.
        expenseData=DBProvider.getTotalPaymentOfAllCategories(context,startDate.getSerializedDate(),endDate.getSerializedDate(),Utils.DEBIT);



        // Lookups from category id to name and to color, built from every category row. The query
        // passes no selection, so no rows are filtered out.
        HashMap<Long, String> projectionMap = new HashMap<Long, String>();
        HashMap<Long, Integer> categoryColorMap = new HashMap<Long, Integer>();

        Cursor cursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, null, null, Category.DEFAULT_SORT_ORDER);
        cursor.moveToFirst();
        // moveToFirst followed by count-many moveToNext calls reads each row once; with zero rows
        // the loop body never runs.
        for (int i = 0; i < cursor.getCount(); i++) {
            long category_id = cursor.getLong(cursor.getColumnIndex("_id"));
            String category_name = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
            projectionMap.put(category_id, category_name);
            categoryColorMap.put(category_id, cursor.getInt(cursor.getColumnIndex(Category.COLOR)));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }


        // Returns before building anything when there is no data. The bar and list were already
        // cleared above, so no stale segments remain.
        if(expenseData.size()==0){
            stackedBarLayout.setVisibility(View.GONE);
            stackTitle.setVisibility(View.GONE);
            return;
        }
        else{
            stackedBarLayout.setVisibility(View.VISIBLE);
            stackTitle.setVisibility(View.VISIBLE);
        }
        // Reset before summing so that a repeated loadContent does not add to the previous total.
        expenseTotalAmount=0;

        for (Map.Entry<Long, Double> entry : expenseData.entrySet()) {
            long categoryId = entry.getKey();
            Double value = entry.getValue();
            expenseTotalAmount+=value;
        }

        Log.i("Tag", "Data Size : "+expenseData.size());

        expenseAppliedColorsList=new ArrayList<>();


        // The row index lets the last legend row drop its bottom divider, so only rows above it
        // show one.
        int row = 0;
        expenseAppliedColorsList.clear();

        for (Map.Entry<Long, Double> entry : expenseData.entrySet()) {
            long categoryId = entry.getKey();
            Double value = entry.getValue();
            String categoryName = projectionMap.get(categoryId);
            int color;
            // Amounts whose category id is not in the category table are labeled with the
            // no-category string and drawn in Utils.DEFAULT_CATEGORY_COLOR.
            if (categoryName == null) {
                categoryName = context.getResources().getString(R.string.entry_list_no_category);
                color = Utils.DEFAULT_CATEGORY_COLOR;
            } else {
                color = categoryColorMap.get(categoryId);
            }
            // The share of the month-to-date total. For example, 30 of 120 gives 0.25.
            Double percentage=value/expenseTotalAmount;


            final RelativeLayout itemLayout = (RelativeLayout) RelativeLayout.inflate(context, R.layout.stackedbar_list_item, null);
            TextView color_text = (TextView) itemLayout.findViewById(R.id.category_color);
            TextView name_text = (TextView) itemLayout.findViewById(R.id.category_name);
            TextView amount_text = (TextView) itemLayout.findViewById(R.id.category_amount);
            TextView percentage_text = (TextView) itemLayout.findViewById(R.id.category_percent);
            name_text.setTextColor(appTheme.getTextColor());
            amount_text.setTextColor(appTheme.getTextColor());
            percentage_text.setTextColor(appTheme.getTextColor());

            View top_line = (View) itemLayout.findViewById(R.id.top_line);
            View bottom_line = (View) itemLayout.findViewById(R.id.bottom_line);
            if(Preferences.getIsDarkTheme(context)) {
                top_line.setBackgroundColor(appTheme.getHeaderLineColor());
                bottom_line.setBackgroundColor(appTheme.getHeaderLineColor());
            }
            // The top divider is always hidden; the dark-theme coloring above only matters for the
            // bottom one.
            top_line.setVisibility(View.GONE);
            if(row==expenseData.size()-1){
                bottom_line.setVisibility(View.GONE);
            }else{
                bottom_line.setVisibility(View.VISIBLE);
            }


            // Colors are appended in the same order as this loop walks expenseData, which is the
            // order onDraw relies on when indexing by i.
            expenseAppliedColorsList.add(color);


            color_text.setBackgroundColor(color);
            name_text.setText(""+categoryName);
            amount_text.setText(""+Preferences.getFormattedCurrency(context,""+value));




            //  Percentage formatter
            DecimalFormat formatter = new DecimalFormat("##0.#");
            String countryName = formatter.format(percentage.floatValue()*100)+"%";
            percentage_text.setText(countryName);
            expenseStackedBarList.addView(itemLayout);
            row++;

            Log.i("Tag", "C : "+categoryId+" : "+categoryName+ " : "+expenseAppliedColorsList.size());

        }

        Log.i("Tag", "Rows : "+row+" : "+expenseAppliedColorsList.size());


        // An anonymous View that paints the segments itself. onDraw runs after this method
        // returns, on layout and every redraw, so it reads the fields rather than local variables.
        View stackedView =new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint paint = new Paint();

                int i = 0;
                float startX = 0;
                float stopX = 0;
                // Height and width are read at draw time, so the segments scale to whatever size
                // the layout gives the view.
                float stopY = getHeight();
                int width = getWidth();
                Iterator<Map.Entry<Long, Double>> iterator = expenseData.entrySet().iterator();
                while (iterator.hasNext()) {

                    Map.Entry<Long, Double> value = iterator.next();
                    long catID=value.getKey();
                    double amount=value.getValue();

                    Log.i("Tag", "Paint "+i+" : "+expenseAppliedColorsList.size()+ " : CID : "+ catID);

                    // Iterating the same unmodified HashMap yields the same order as the legend
                    // loop, so entry i lines up with the color stored at index i.
                    int color = expenseAppliedColorsList.get(i);
                    i++;

                    paint.setColor(color);
                    Double percentage=amount/expenseTotalAmount;
                    float percentile=percentage.floatValue();
                    // Segments run left to right with widths proportional to share. With width
                    // 600, shares 0.25 and 0.75 give 0–150 and 150–600, and the last stopX lands
                    // at the full width apart from float rounding.
                    float stack_width = percentile * width;
                    stopX = startX + stack_width;

                    //  comment below line to hide stacked color on the small bar
                    canvas.drawRect(Float.valueOf(startX), 0, Float.valueOf(stopX), Float.valueOf(stopY), paint);
                    startX += stack_width;
                }

                //create an object of paint
                Paint paint1 = new Paint();
                //make the path to be unfilled
                paint1.setStyle(Paint.Style.STROKE);

                //Sets the width of the paint’s pen.
                int strokeWidth=2;
                // Converts 2 dp to pixels using the display density. At density 2.0 the border is
                // 4 px wide.
                paint1.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, getResources().getDisplayMetrics()));

                //Sets the color for the paint to draw
                paint1.setColor(Color.parseColor("#e5e5e5"));

                //Smooths the edges
                paint1.setAntiAlias(true);
                //draws the border rectangle
                canvas.drawRect(0, 0, Float.valueOf(width), Float.valueOf(stopY), paint1);

            }

        };
        // The bar view's width fills its container, and the view becomes the only child of the
        // cleared stacked-bar layout.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stackedView.setLayoutParams(ll);
        stackedBar.addView(stackedView);

    }

    /**
     * These fields mirror the expense ones for credit entries: onDraw reads incomeData,
     * incomeTotalAmount and incomeappliedColorsList, whose index order must match incomeData's
     * iteration order.
     */
    HashMap<Long,Double> incomeData;
    double incomeTotalAmount=0;
    LinearLayout incomeStackedBarList;
    ArrayList<Integer> incomeappliedColorsList;

    /**
     * Same steps as updateExpenseStackedBar, but for Utils.CREDIT totals and the income views.
     */
    private void updateIncomeStackedBar(){
        View localView=getView();
        CardView stackedBarLayout=(CardView)localView.findViewById(R.id.income_stackedBarLayout);
        LinearLayout stackedBar=(LinearLayout)localView.findViewById(R.id.income_stackedBar);
        incomeStackedBarList=(LinearLayout)localView.findViewById(R.id.income_stackedBarList);

        TextView stackTitle=(TextView)localView.findViewById(R.id.income_stackBarTitle);
        stackTitle.setTextColor(appTheme.getTextColor());
        stackedBar.removeAllViews();
        incomeStackedBarList.removeAllViews();

        Calendar calendar = Calendar.getInstance();
        int year=calendar.get(Calendar.YEAR);
        int month=calendar.get(Calendar.MONTH);
        int day=calendar.get(Calendar.DATE);

        DateSerializer startDate=new DateSerializer(year, month, 1,0,0);
        // As for expenses, the range runs from the first of the month to today at 23:59, so the
        // income breakdown is month to date.
        DateSerializer endDate=new DateSerializer(year,month,day,23,59);
        stackTitle.setText(resources.getString(R.string.incomes)+" : "+Utils.getMonthShortName(month,context)+" "+year);
        incomeData=DBProvider.getTotalPaymentOfAllCategories(context,startDate.getSerializedDate(),endDate.getSerializedDate(),Utils.CREDIT);



        HashMap<Long, String> projectionMap = new HashMap<Long, String>();
        HashMap<Long, Integer> categoryColorMap = new HashMap<Long, Integer>();

        // Category names and colors are loaded again here with the same unfiltered query, so each
        // builder does its own lookup.
        Cursor cursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, null, null, Category.DEFAULT_SORT_ORDER);
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            long category_id = cursor.getLong(cursor.getColumnIndex("_id"));
            String category_name = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
            projectionMap.put(category_id, category_name);
            categoryColorMap.put(category_id, cursor.getInt(cursor.getColumnIndex(Category.COLOR)));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }

        // With no income data in the range, the income card and its title are hidden and no bar is
        // drawn.
        if(incomeData.size()==0){
            stackedBarLayout.setVisibility(View.GONE);
            stackTitle.setVisibility(View.GONE);
            return;
        }
        else{
            stackedBarLayout.setVisibility(View.VISIBLE);
            stackTitle.setVisibility(View.VISIBLE);
        }
        // Reset before summing, so repeated resumes recompute the total from scratch.
        incomeTotalAmount=0;

        for (Map.Entry<Long, Double> entry : incomeData.entrySet()) {
            long categoryId = entry.getKey();
            Double value = entry.getValue();
            incomeTotalAmount+=value;
        }


        incomeappliedColorsList=new ArrayList<>();


        int row = 0;
        incomeappliedColorsList.clear();

        for (Map.Entry<Long, Double> entry : incomeData.entrySet()) {
            long categoryId = entry.getKey();
            Double value = entry.getValue();
            String categoryName = projectionMap.get(categoryId);
            int color;
            // Income without a known category gets the no-category label and default color,
            // matching the expense legend.
            if (categoryName == null) {
                categoryName = context.getResources().getString(R.string.entry_list_no_category);
                color = Utils.DEFAULT_CATEGORY_COLOR;
            } else {
                color = categoryColorMap.get(categoryId);
            }
            Double percentage=value/incomeTotalAmount;


            final RelativeLayout itemLayout = (RelativeLayout) RelativeLayout.inflate(context, R.layout.stackedbar_list_item, null);
            TextView color_text = (TextView) itemLayout.findViewById(R.id.category_color);
            TextView name_text = (TextView) itemLayout.findViewById(R.id.category_name);
            TextView amount_text = (TextView) itemLayout.findViewById(R.id.category_amount);
            TextView percentage_text = (TextView) itemLayout.findViewById(R.id.category_percent);
            name_text.setTextColor(appTheme.getTextColor());
            amount_text.setTextColor(appTheme.getTextColor());
            percentage_text.setTextColor(appTheme.getTextColor());

            View top_line = (View) itemLayout.findViewById(R.id.top_line);
            View bottom_line = (View) itemLayout.findViewById(R.id.bottom_line);
            if(Preferences.getIsDarkTheme(context)) {
                top_line.setBackgroundColor(appTheme.getHeaderLineColor());
                bottom_line.setBackgroundColor(appTheme.getHeaderLineColor());
            }
            top_line.setVisibility(View.GONE);
            // Only the last legend row loses its bottom divider.
            if(row==incomeData.size()-1){
                bottom_line.setVisibility(View.GONE);
            }else{
                bottom_line.setVisibility(View.VISIBLE);
            }


            incomeappliedColorsList.add(color);


            color_text.setBackgroundColor(color);
            name_text.setText(""+categoryName);
            amount_text.setText(""+Preferences.getFormattedCurrency(context,""+value));




            //  Percentage formatter
            DecimalFormat formatter = new DecimalFormat("##0.#");
            // The same one-decimal format is used, so a share of 0.125 shows as "12.5%".
            String countryName = formatter.format(percentage.floatValue()*100)+"%";
            percentage_text.setText(countryName);
            incomeStackedBarList.addView(itemLayout);
            row++;

        }


        // The draw logic matches the expense bar, reading incomeData and incomeappliedColorsList
        // at draw time.
        View stackedView =new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                Paint paint = new Paint();

                int i = 0;
                float startX = 0;
                float stopX = 0;
                float stopY = getHeight();
                int width = getWidth();
                Iterator<Map.Entry<Long, Double>> iterator = incomeData.entrySet().iterator();
                while (iterator.hasNext()) {

                    double amount=iterator.next().getValue();

                    // Relies on incomeData iterating in the same order as when the colors were
                    // appended.
                    int color = incomeappliedColorsList.get(i);
                    i++;

                    paint.setColor(color);
                    Double percentage=amount/incomeTotalAmount;
                    float percentile=percentage.floatValue();
                    // Each segment's width is its share of incomeTotalAmount times the view's
                    // current width.
                    float stack_width = percentile * width;
                    stopX = startX + stack_width;

                    //  comment below line to hide stacked color on the small bar
                    canvas.drawRect(Float.valueOf(startX), 0, Float.valueOf(stopX), Float.valueOf(stopY), paint);
                    startX += stack_width;
                }

                //create an object of paint
                Paint paint1 = new Paint();
                //make the path to be unfilled
                paint1.setStyle(Paint.Style.STROKE);

                //Sets the width of the paint’s pen.
                int strokeWidth=2;
                // A 2 dp border stroke, converted to pixels with the display metrics.
                paint1.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, getResources().getDisplayMetrics()));

                //Sets the color for the paint to draw
                paint1.setColor(Color.parseColor("#e5e5e5"));

                //Smooths the edges
                paint1.setAntiAlias(true);
                //draws the border rectangle
                canvas.drawRect(0, 0, Float.valueOf(width), Float.valueOf(stopY), paint1);

            }

        };
        // The new view is the only child of the income bar container, which was emptied at the
        // start of the method.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stackedView.setLayoutParams(ll);
        stackedBar.addView(stackedView);

    }



    /**
     * Offers two choices. Index 0 opens the six-month view and index 1 the current-year view, and
     * any other index does nothing.
     */
    protected void showForecastOptions() {
        CharSequence[] charsequence = {getString(R.string.last_six_months_forecast), getString(R.string.current_year_forecast)};
        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(context);
        alertdialogbuilder.setTitle("Trend");
        alertdialogbuilder.setItems(charsequence, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                if (paramAnonymousInt == 0) {
                    showLastSixMonthsForecast();
                } else if (paramAnonymousInt == 1) {
                    showCurrentYearForecast();
                }
            }
        });
        alertdialogbuilder.show();
    }

    /**
     * Collects monthly expense and income totals for the current month and the five before it, and
     * sends them to ForecastChart as two parallel string lists.
     */
    void showLastSixMonthsForecast() {
        ArrayList<String> expenseDetails = new ArrayList();
        ArrayList<String> incomeDetails = new ArrayList();
        DateSerializer d = new DateSerializer();
        int month = d.getMonth();
        int year = d.getYear();

        // Steps back six months, wrapping the year at month 0. Starting at month 2 of year Y, it
        // ends at month 8 of year Y−1.
        for(int i=0;i<6;i++){
            if(month==0){
                month=11;
                year=year-1;
            }else{
                month--;
            }
        }

        // Steps forward before each query, so from month 8 it visits 9, 10, 11, then 0, 1 and 2 of
        // year Y, ending on the starting month.
        for(int i=0;i<6;i++){
            if(month==11){
                month=0;
                year=year+1;
            }else{
                month++;
            }

            Calendar calendar;
            calendar = Calendar.getInstance();
            calendar.set(year, month, 1);
            // As in loadContent, the end bound uses the month's actual length, so each query
            // covers the full month.
            int maxDay = calendar.getActualMaximum(Calendar.DATE);

            DateSerializer startDate=new DateSerializer(year, month, 1,0,0);
            DateSerializer endDate=new DateSerializer(year,month,maxDay,23,59);


            double monthExpense= DBProvider.getTotalExpenditureFromDateToDate(context,startDate.getSerializedDate(),endDate.getSerializedDate());
            double monthIncome= DBProvider.getTotalRevenueFromDateToDate(context,startDate.getSerializedDate(),endDate.getSerializedDate());
            // Each entry is the month's short name, a newline, then the total's default double
            // string.
            expenseDetails.add(Utils.getMonthShortName(month,context)+"\n"+monthExpense);
            incomeDetails.add(Utils.getMonthShortName(month,context)+"\n"+monthIncome);

        }


        // Income goes into "bar_data" and expenses into "line_data", with matching titles and hex
        // color strings as extras.
        Intent intent = new Intent(context, ForecastChart.class);
        intent.putStringArrayListExtra("bar_data", (ArrayList<String>) incomeDetails);
        intent.putStringArrayListExtra("line_data", (ArrayList<String>) expenseDetails);

        intent.putExtra("bar_title", getString(R.string.incomes));
        intent.putExtra("line_title", getString(R.string.expenses));
        intent.putExtra("title", getString(R.string.last_six_months_forecast));
        intent.putExtra("bar_color", "#27AE60");
        intent.putExtra("line_color", "#E74C3C");
        startActivity(intent);

    }

    /**
     * Queries full-month totals for months 0 through 11 of the current year, so months still ahead
     * get whatever the same range query returns for them.
     */
    void showCurrentYearForecast() {
        ArrayList<String> expenseDetails = new ArrayList();
        ArrayList<String> incomeDetails = new ArrayList();
        DateSerializer d = new DateSerializer();
        int year = d.getYear();
        for(int i=0;i<12;i++){
            Calendar calendar;
            calendar = Calendar.getInstance();
            // calendar.set with index i, counting from 0, gives each month's actual day count for
            // the end bound.
            calendar.set(year, i, 1);
            int maxDay = calendar.getActualMaximum(Calendar.DATE);

            DateSerializer startDate=new DateSerializer(year, i, 1,0,0);
            DateSerializer endDate=new DateSerializer(year,i,maxDay,23,59);


            double monthExpense= DBProvider.getTotalExpenditureFromDateToDate(context,startDate.getSerializedDate(),endDate.getSerializedDate());
            double monthIncome= DBProvider.getTotalRevenueFromDateToDate(context,startDate.getSerializedDate(),endDate.getSerializedDate());
            expenseDetails.add(Utils.getMonthShortName(i,context)+"\n"+monthExpense);
            incomeDetails.add(Utils.getMonthShortName(i,context)+"\n"+monthIncome);

        }


        // Uses the same extra keys and colors as the six-month view; only the title and the data
        // differ.
        Intent intent = new Intent(context, ForecastChart.class);
        intent.putStringArrayListExtra("bar_data", (ArrayList<String>) incomeDetails);
        intent.putStringArrayListExtra("line_data", (ArrayList<String>) expenseDetails);
        intent.putExtra("bar_title", getString(R.string.incomes));
        intent.putExtra("line_title", getString(R.string.expenses));
        intent.putExtra("title", getString(R.string.current_year_forecast));
        intent.putExtra("bar_color", "#27AE60");
        intent.putExtra("line_color", "#E74C3C");
        startActivity(intent);

    }

    /**
     * The toolbar title view, assigned in loadContent; updateUI sets its color in dark theme.
     */
    TextView mTitle;
    @Override
    public void onResume(){
        super.onResume();
        loadContent();
    }
}
