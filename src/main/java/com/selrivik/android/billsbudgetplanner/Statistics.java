/*
 * Shows a statistics screen where the user picks one chart type from a radio group, a start and
 * end date or a single year, and presses Go to build that chart. onCreate wires the views and
 * seeds the range to the first of the current month through today and the year to the current
 * year. Unless the app is upgraded, it also locks five of the chart types. The date picker
 * listeners and year arrows change the shared start, end and year fields, which showGraphs reads
 * when Go is pressed to query DBProvider and the content resolver. Results go as lists of
 * "label\nvalue" strings to PieChartActivity, or to ForecastChart for the monthly income versus
 * expense comparison.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.charts.PieChartActivity;
import com.selrivik.android.billsbudgetplanner.db.Budget;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.DBProvider;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class Statistics extends Activity{
	/**
	 * Set to this activity in onCreate and used as the Context for dialogs, preferences, queries
	 * and toasts; it is null until onCreate runs.
	 */
	Context context;
	
	/**
	 * Only its checked id decides which chart showGraphs builds; the button fields below are used
	 * just for enabling, locking and theming.
	 */
	RadioGroup radioGroup;
	RadioButton income_vs_expense;
	RadioButton monthly_expense;
	RadioButton monthly_revenue;
	RadioButton income_category;
	RadioButton expense_category;
	RadioButton income_contact;
	RadioButton expense_contact;
	RadioButton expense_budget;
	RadioButton income_expense_budget;
	RadioButton monthly_revenue_expense;
	
	TextView startDateTextView;
	TextView endDateTextView;
	TextView yearTextView;
	EditText startDate;
	EditText endDate;
	EditText yearView;
	ImageView prevYear;
	ImageView nextYear;
	
	/**
	 * Start of the range used by the date-range charts, held as separate ints. The month is
	 * zero-based like Calendar.MONTH, so January is 0 and the displayed text adds 1. The zero
	 * initial values are replaced in onCreate with the first day of the current month.
	 */
	int startYear = 0;
	int startMonth = 0;
	int startDay = 0;
	/**
	 * End of the range, seeded to today in onCreate; queries end it at 23:59, so the end day
	 * itself is included.
	 */
	int endYear;
	int endMonth;
	int endDay;
	
	boolean isCustom = false;
	/**
	 * Year for the month-by-month charts, changed only by the arrow buttons and shown in yearView;
	 * no bounds are applied.
	 */
	int year;
	
	Button go;
	Toolbar toolbar;
	TextView mTitle;
	
	/**
	 * Stores the picked date in the start fields before refreshing the text, so the next Go press
	 * uses the new start.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				startYear = year;
				startMonth = month;
				startDay = day;
				updateStartDate();
			}
	};
	/**
	 * Mirror of the start listener, writing the end fields and then refreshing the endDate text.
	 */
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				endYear = year;
				endMonth = month;
				endDay = day;
				updateEndDate();
			}
	};

	/**
	 * Builds the screen in a fixed order: the theme before super.onCreate, the no-title feature
	 * before setContentView because Android rejects window features once content is set, and the
	 * language call before the layout is inflated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getAppTheme(this.getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		
		// isNoTitleCalled guards the feature request; any exception from the request is swallowed
		// and the flag is set either way.
		if(!isNoTitleCalled)
		{
			try
			{
			requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			}
			catch(Exception e)
			{}
			isNoTitleCalled = true;
		}
		Utils.setLanguage(this.getBaseContext());
		setContentView(R.layout.statistics);

		// Ads appear only when the app is not upgraded and the trial has expired; otherwise the ad
		// container is collapsed. Any failure in this block is swallowed so the statistics screen
		// still loads.
		try {
			RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
			if (Preferences.getIsUpgraded(this.getBaseContext()) || !Utils.getIsTrailExpired(this.getBaseContext())) {
				adLayout.setVisibility(View.GONE);
			} else {
				MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
				adLayout.setVisibility(View.VISIBLE);
				LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View inflatedLayout = vi.inflate(R.layout.ad_layout, null);
				adLayout.addView(inflatedLayout);
				// The banner stays hidden until an ad actually loads, and a failed load hides it
				// again, so no empty gap is left.
				final AdView mAdView = (AdView) inflatedLayout.findViewById(R.id.adView);
				mAdView.setVisibility(View.GONE);
				mAdView.setAdListener(new AdListener(){
					@Override
					public void onAdLoaded() {
						mAdView.setVisibility(View.VISIBLE);
					}
					public void onAdFailedToLoad(int errorCode) {
						mAdView.setVisibility(View.GONE);
					}
				});
				AdRequest adRequest1 = new AdRequest.Builder().build();
	            mAdView.loadAd(adRequest1);    
			}
		} catch (Exception e) {
		}
		
		context = this;

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.statistics);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		View headerLine = findViewById(R.id.header_line);
		headerLine.setVisibility(View.GONE);
		
		startDateTextView = (TextView) findViewById(R.id.startDateTextView);
		endDateTextView = (TextView) findViewById(R.id.endDateTextView);
		yearTextView = (TextView) findViewById(R.id.year_title);
		startDate = (EditText) findViewById(R.id.start_date);
		endDate = (EditText) findViewById(R.id.end_date);
		yearView = (EditText) findViewById(R.id.year);
		prevYear = (ImageView) findViewById(R.id.prev_year);
		nextYear = (ImageView) findViewById(R.id.next_year);
		go = (Button) findViewById(R.id.go);
		startDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showStartDate();
			}
		});
		
		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showEndDate();				
			}
		});
		
		prevYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goPrevYear();				
			}
		});
		nextYear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goNextYear();			
			}
		});
    	
		// Default range is the first of the current month through today; for example, on 18 March
		// it runs from 1 March to 18 March. The chart year starts at the current year.
		Calendar c = Calendar.getInstance();
		endYear = c.get(Calendar.YEAR);
    	endMonth = c.get(Calendar.MONTH);
    	endDay = c.get(Calendar.DAY_OF_MONTH);
    	startYear = endYear;
    	startMonth = endMonth;
    	startDay = 1;
    	year = endYear;
    	
    	radioGroup = (RadioGroup) findViewById(R.id.radio_group);
    	income_vs_expense = (RadioButton) findViewById(R.id.income_expense);
    	monthly_expense = (RadioButton) findViewById(R.id.monthly_expense);
    	monthly_revenue = (RadioButton) findViewById(R.id.monthly_revenue);
    	income_category = (RadioButton) findViewById(R.id.income_category);
    	expense_category = (RadioButton) findViewById(R.id.expense_category);
    	income_contact = (RadioButton) findViewById(R.id.income_contact);
    	expense_contact = (RadioButton) findViewById(R.id.expense_contact);
    	expense_budget = (RadioButton) findViewById(R.id.expense_budget);
        income_expense_budget = (RadioButton) findViewById(R.id.income_expense_budget);
        monthly_revenue_expense = (RadioButton) findViewById(R.id.monthly_revenue_vs_expense);
    	
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showGraphs();
			}
		});
		
		yearView.setText(year + "");
		
		// Without the upgrade, the monthly expense, monthly revenue, both budget charts and the
		// monthly comparison are disabled and unclickable, and their labels get an appended HTML
		// character reference as a marker; the other five options stay usable.
		if (Preferences.getIsUpgraded(context)) {
	 		monthly_expense.setEnabled(true);
	 		monthly_revenue.setEnabled(true);
	 		expense_budget.setEnabled(true);
	 		income_expense_budget.setEnabled(true);
	 		monthly_revenue_expense.setEnabled(true);
	        monthly_expense.setClickable (true);
	 		monthly_revenue.setClickable (true);
	 		expense_budget.setClickable (true);
	 		income_expense_budget.setClickable (true);
	 		monthly_revenue_expense.setClickable (true);
		} else {
			monthly_expense.setEnabled(false);
	 		monthly_revenue.setEnabled(false);
	 		expense_budget.setEnabled(false);
	 		income_expense_budget.setEnabled(false);
	 		monthly_revenue_expense.setEnabled(false);
	        monthly_expense.setClickable (false);
	 		monthly_revenue.setClickable (false);
	 		expense_budget.setClickable (false);
	 		income_expense_budget.setClickable (false);
	 		monthly_revenue_expense.setClickable (false);
	 		monthly_expense.setText(Html.fromHtml(monthly_expense.getText() + " &#128274;"));
			monthly_revenue.setText(Html.fromHtml(monthly_revenue.getText() + " &#128274;"));
			expense_budget.setText(Html.fromHtml(expense_budget.getText() + " &#128274;"));
			income_expense_budget.setText(Html.fromHtml(income_expense_budget.getText() + " &#128274;"));
			monthly_revenue_expense.setText(Html.fromHtml(monthly_revenue_expense.getText() + " &#128274;"));
		}
		
		// Fills the date fields from the seeded values and applies theme colours only after every
		// view field is assigned, since updateUI dereferences them.
		updateStartDate();
		updateEndDate();
		updateUI();
	}
	
	/**
	 * Applies the current AppTheme to this screen. A theme colour of 0 is treated as unset and
	 * leaves the layout's own colour. The Go button takes an image background when the theme
	 * provides one, otherwise a plain colour. The dark-theme changes run only when the dark-theme
	 * preference is on.
	 */
	private void updateUI() {
		LinearLayout llContainer = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		
		if(appTheme.getEditTextFontColor()!=0)
		{
			startDate.setTextColor(appTheme.getEditTextFontColor());
			endDate.setTextColor(appTheme.getEditTextFontColor());
		}
		
		if(appTheme.getTextColor()!=0)
		{
			income_vs_expense.setTextColor(appTheme.getTextColor());
			monthly_expense.setTextColor(appTheme.getTextColor());
			monthly_revenue.setTextColor(appTheme.getTextColor());
			income_category.setTextColor(appTheme.getTextColor());
			expense_category.setTextColor(appTheme.getTextColor());
			income_contact.setTextColor(appTheme.getTextColor());
			expense_contact.setTextColor(appTheme.getTextColor());
			expense_budget.setTextColor(appTheme.getTextColor());
			income_expense_budget.setTextColor(appTheme.getTextColor());
			monthly_revenue_expense.setTextColor(appTheme.getTextColor());
			yearView.setTextColor(appTheme.getTextColor());
			startDateTextView.setTextColor(appTheme.getTextColor());
			endDateTextView.setTextColor(appTheme.getTextColor());
			yearTextView.setTextColor(appTheme.getTextColor());
		}
		if (appTheme.isMainButtonImage())
			go.setBackgroundResource(appTheme.getMainButtonImage());
		else
			go.setBackgroundColor(appTheme.getMainButtonColor());
		
		go.setTextColor(appTheme.getMainButtonTextColor());
		
		if (Preferences.getIsDarkTheme(context)) {
			llContainer.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
			
			TableRow startDateRow = (TableRow) findViewById(R.id.start_date_row);
			startDateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			TableRow endDateRow = (TableRow) findViewById(R.id.end_date_row);
			endDateRow.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			RelativeLayout yearLayout = (RelativeLayout) findViewById(R.id.year_layout);
			yearLayout.setBackgroundResource(R.drawable.list_gradient_dark_bg);
			
			// Tints the arrow icons white so they stay visible on the dark row backgrounds.
			prevYear.setColorFilter(Color.WHITE);
			nextYear.setColorFilter(Color.WHITE);
		}
	}
	
	/**
	 * Steps the chart year by one and refreshes its text; only the month-by-month charts read
	 * year, so the date range is untouched.
	 */
	private void goPrevYear() {
		year--;
		yearView.setText(year + "");
	}

	private void goNextYear() {
		year++;
		yearView.setText(year + "");
	}
	
	/**
	 * Opens the picker on the current start date, falling back to the end date when startYear is
	 * 0.
	 */
	private void showStartDate() {
		if(startYear == 0)
		   new DatePickerDialog(context, startDateSetListener, endYear, endMonth, endDay).show();
		else
		   new DatePickerDialog(context, startDateSetListener, startYear, startMonth, startDay).show();
	}
	
	private void showEndDate() {
		new DatePickerDialog(context, endDateSetListener, endYear, endMonth, endDay).show();
	}
	
	/**
	 * Passes month + 1 because the fields hold zero-based Calendar months; for example, startMonth
	 * 2 is formatted as month 3.
	 */
	private void updateStartDate() {
		String sDate = Preferences.getFormattedDate(context, startYear, startMonth + 1, startDay);
		startDate.setText(sDate);
	}

	private void updateEndDate() {
		String sDate = Preferences.getFormattedDate(context, endYear, endMonth + 1, endDay);
		endDate.setText(sDate);
	}
	
	/**
	 * Declared here but read in onCreate; its initializer runs at construction, before onCreate is
	 * called.
	 */
	boolean isNoTitleCalled = false;
	
	
    /**
     * Turns the checked option into chart data and launches the chart screen. Each entry is a
     * label, a newline and a double, for example "Jan\n1250.0". Date-range options query from the
     * start day at 00:00 to the end day at 23:59, so both end days are included. The monthly
     * options use the twelve months of year. An empty list shows a toast instead of opening a
     * chart.
     */
    void showGraphs() {
		ArrayList<String> chartData = new ArrayList<String>();
		int checkedRadioId = radioGroup.getCheckedRadioButtonId();
		
		// -1 is RadioGroup's id for no checked button, so Go does nothing until a chart type is
		// chosen.
		if(checkedRadioId == -1)
			return;
		
		String titleText = "";
		
		if(checkedRadioId == R.id.income_expense) {
			DateSerializer ds1 = new DateSerializer(startYear, startMonth, startDay, 0, 0);
			DateSerializer ds2 = new DateSerializer(endYear, endMonth, endDay, 23, 59);
			
			double income = 0.0;
			double expense = 0.0;
			income = DBProvider.getTotalRevenueFromDateToDate(context, ds1.getSerializedDate(), ds2.getSerializedDate());
			expense = DBProvider.getTotalExpenditureFromDateToDate(context, ds1.getSerializedDate(), ds2.getSerializedDate());
			
			// Both slices are skipped when both totals are zero, which leaves chartData empty and
			// triggers the not-found toast below.
			if(income!=0.0||expense!=0.0) {
				chartData.add(getString(R.string.income) + "\n" + income);
				chartData.add(getString(R.string.expense) + "\n" + expense);
		    }
			titleText = getResources().getString(R.string.income_vs_expense) ;
		} else if(checkedRadioId == R.id.monthly_expense) {
			// Always adds twelve entries, including months with zero totals, so this option never
			// reaches the empty-data toast.
			DateSerializer monthStart = new DateSerializer();
			for(int i=0;i<=11;i++) {
				Calendar c = Calendar.getInstance();
				// getActualMaximum gives the real length of each month in year, for example 29 for
				// February 2024 and 28 for February 2023, so the range ends on the last day.
				c.set(year, i, 1);
				int endDate = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				DateSerializer ds1 = new DateSerializer(year, i, 1, 0, 0);
				DateSerializer ds2 = new DateSerializer(year, i, endDate, 23, 59);
				double expense = 0.0;
				expense = DBProvider.getTotalExpenditureFromDateToDate(context, ds1.getSerializedDate(), ds2.getSerializedDate());
				chartData.add(Utils.getMonthShortName(i, context) + "\n" + expense);
			}
			titleText = getResources().getString(R.string.monthwise_expense);
		} else if(checkedRadioId == R.id.monthly_revenue) {
			DateSerializer monthStart = new DateSerializer();
			for(int i=0;i<=11;i++) {
				Calendar c = Calendar.getInstance();
				c.set(year, i, 1);
				int endDate = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				DateSerializer ds1 = new DateSerializer(year, i, 1, 0, 0);
				DateSerializer ds2 = new DateSerializer(year, i, endDate, 23, 59);
				double income = 0.0;
				income = DBProvider.getTotalRevenueFromDateToDate(context, ds1.getSerializedDate(), ds2.getSerializedDate());
				chartData.add(Utils.getMonthShortName(i, context) + "\n" + income);
			}
			titleText = getResources().getString(R.string.monthwise_income);
		} else if(checkedRadioId == R.id.income_category) {
			DateSerializer ds1 = new DateSerializer(startYear, startMonth, startDay, 0, 0);
			DateSerializer ds2 = new DateSerializer(endYear, endMonth, endDay, 23, 59);
			
			// Totals come keyed by category id and names are looked up separately. Names come only
			// from categories not marked deleted, so a total whose category is deleted or absent
			// gets the no-category label.
			HashMap<Long, Double> catList = DBProvider.getTotalPaymentOfAllCategories(context, ds1.getSerializedDate(), ds2.getSerializedDate(), Utils.CREDIT);
			String selection = "( " + Category.IS_DELETED + " IS NULL "  + " OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
			
			HashMap<Long, String> catMap = new HashMap<Long, String>();
			Cursor cursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, selection, null, Category.DEFAULT_SORT_ORDER);
			// Reads every row into catMap, moving the cursor once per pass; an empty cursor leaves
			// the map empty, and every total then falls back to the no-category label.
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
				catMap.put(id, name);
				cursor.moveToNext();
			}
			
			if (cursor != null)
				cursor.close();
			
			// Entry order follows HashMap iteration, not the category sort order used in the
			// query.
			Iterator<Entry<Long, Double>> it = catList.entrySet().iterator();
			while (it.hasNext()) {
				Entry<Long, Double> pairs = (Entry<Long, Double>)it.next();
				long categoryId = pairs.getKey();				
				double ct = pairs.getValue();
				String name = catMap.get(categoryId);
				if(name==null) {
					name = context.getResources().getString(R.string.entry_list_no_category);
				}
				chartData.add(name + "\n" + ct);
			}
			titleText = getResources().getString(R.string.income_category_chart);
		} else if(checkedRadioId == R.id.expense_category) {
			DateSerializer ds1 = new DateSerializer(startYear, startMonth, startDay, 0, 0);
			DateSerializer ds2 = new DateSerializer(endYear, endMonth, endDay, 23, 59);
			
			HashMap<Long, Double> catList = DBProvider.getTotalPaymentOfAllCategories(context, ds1.getSerializedDate(), ds2.getSerializedDate(), Utils.DEBIT);
			String selection = "( " + Category.IS_DELETED + " IS NULL "  + " OR " + Category.IS_DELETED + " != " + Utils.IS_DELETED + " ) ";
			
			HashMap<Long, String> catMap = new HashMap<Long, String>();
			Cursor cursor = context.getContentResolver().query(Category.CONTENT_URI, CategoryList.PROJECTION, selection, null, Category.DEFAULT_SORT_ORDER);
			cursor.moveToFirst();
			for(int i=0;i<cursor.getCount();i++){
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex(Category.CATERGORY_NAME));
				catMap.put(id, name);
				cursor.moveToNext();
			}
			
			if (cursor != null)
				cursor.close();
			
			Iterator<Entry<Long, Double>> it = catList.entrySet().iterator();
			while (it.hasNext()) {
				Entry<Long, Double> pairs = (Entry<Long, Double>)it.next();
				long categoryId = pairs.getKey();				
				double ct = pairs.getValue();
				String name = catMap.get(categoryId);
				if(name==null) {
					name = context.getResources().getString(R.string.entry_list_no_category);
				}
				chartData.add(name + "\n" + ct);
			}
			titleText = getResources().getString(R.string.expense_category_chart);
		} else if(checkedRadioId == R.id.income_contact) {
			DateSerializer ds1 = new DateSerializer(startYear, startMonth, startDay, 0, 0);
			DateSerializer ds2 = new DateSerializer(endYear, endMonth, endDay, 23, 59);
			
			// Contact totals are already keyed by a display string, so no name lookup is needed.
			HashMap<String, Double> conList = DBProvider.getTotalPaymentOfAllContacts(context, ds1.getSerializedDate(), ds2.getSerializedDate(), Utils.CREDIT);
			
			Iterator<Entry<String, Double>> it = conList.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Double> pairs = (Entry<String, Double>)it.next();
				String contact = pairs.getKey();				
				double ct = pairs.getValue();
				chartData.add(contact + "\n" + ct);
			}
			titleText = getResources().getString(R.string.revenue_contact);
		} else if(checkedRadioId == R.id.expense_contact) {
			DateSerializer ds1 = new DateSerializer(startYear, startMonth, startDay, 0, 0);
			DateSerializer ds2 = new DateSerializer(endYear, endMonth, endDay, 23, 59);
			
			HashMap<String, Double> conList = DBProvider.getTotalPaymentOfAllContacts(context, ds1.getSerializedDate(), ds2.getSerializedDate(), Utils.DEBIT);
			
			Iterator<Entry<String, Double>> it = conList.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Double> pairs = (Entry<String, Double>)it.next();
				String contact = pairs.getKey();				
				double ct = pairs.getValue();
				chartData.add(contact + "\n" + ct);
			}
			titleText = getResources().getString(R.string.expenditure_contact);
		} else if(checkedRadioId == R.id.expense_budget || checkedRadioId == R.id.income_expense_budget) {
			// Keeps only budgets not marked deleted and whose Budget.DURATION column equals 3; the
			// proration below then treats each amount as a per-month figure.
			String selection = "( " + "is_deleted" + " IS NULL "  + " OR " + "is_deleted" + " != " + Utils.IS_DELETED + " ) "
				+ " AND " + Budget.DURATION + " = " + 3;
			Cursor cursor = getContentResolver().query(Budget.CONTENT_URI, BudgetListFragmentActivity.PROJECTION,
					selection, null, Budget.DEFAULT_SORT_ORDER);
			
			double budget = 0.0;
			double total = 0.0;
			double revenue = 0.0;
			
			for(int i=0;i<cursor.getCount();i++) {
				
				cursor.moveToPosition(i);
				double amount = cursor.getDouble(cursor.getColumnIndex(Budget.AMOUNT));
					
				// Within one month the share is the number of selected days times the amount per
				// day; for example, amount 300 in a 30-day month from day 1 to day 15 gives 15 ×
				// 10 = 150.
				if(startMonth == endMonth && startYear == endYear) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(startYear, startMonth, 1);
					int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					budget += (((double) (endDay - startDay + 1)) * (amount / (double)days));
				} else {
					// Across months of one year, the first month counts from startDay, the last
					// month up to endDay, and middle months count in full. For example, amount 310
					// from 20 January to 10 March 2023 gives 12 × 10 + 310 + 10 × 10 = 530.
					if(startYear == endYear) {
						for(int m = startMonth; m<=endMonth; m++) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(startYear, m, 1);
							int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
							double perDayAmount = amount / (double) (days);
							double daysCount = days;
							if(m == startMonth) {
								daysCount = days - startDay + 1;
							} else if(m==endMonth) {
								daysCount = endDay;
							}
							budget += (daysCount * perDayAmount);
						}					
					} else {
						// Across years, the start year runs from startMonth to December, the end
						// year from January to endMonth, and any year between covers all twelve
						// months. The partial-day rules apply only to the very first and very last
						// month.
						for(int y = startYear; y<= endYear; y++) {
							int min = 0, max = 11;
							if(y == startYear) {
								min = startMonth;
							} else if (y == endYear) {
								max = endMonth;
							}

							for(int m = min; m<=max; m++) {
								Calendar calendar = Calendar.getInstance();
								calendar.set(y, m, 1);
								int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
								double perDayAmount = amount / (double) (days);
								double daysCount = days;
								if(y == startYear && m == startMonth) {
									daysCount = days - startDay + 1;
								} else if(y == endYear && m==endMonth) {
									daysCount = endDay;
								}
 								budget += (daysCount * perDayAmount);
							}
						}
					}				
				}
				
				// Expenditure is summed per budget row, using its TYPE_ID as the category, over
				// the same inclusive day range as the other date-range charts.
				long categoryId = cursor.getLong(cursor.getColumnIndex(Budget.TYPE_ID));
				DateSerializer ds1 = new DateSerializer(startYear, startMonth, startDay, 0, 0);
				DateSerializer ds2 = new DateSerializer(endYear, endMonth, endDay, 23, 59);
				
				total += DBProvider.getCategoryTotalExpenditureFromDateToDate(context,
						ds1.getSerializedDate(), ds2.getSerializedDate(), categoryId);
				if(checkedRadioId == R.id.income_expense_budget)
				{
					revenue += DBProvider.getCategoryTotalRevenueFromDateToDate(context,
								ds1.getSerializedDate(), ds2.getSerializedDate(), categoryId);
				}
			}
				// Slices are added only when at least one total is non-zero; otherwise the toast
				// below is shown. The income variant adds three slices and the expense variant
				// adds two.
				if(checkedRadioId == R.id.income_expense_budget) 
				{
					if(budget!=0.0||total!=0.0||revenue!=0.0) 
					{
						chartData.add(getString(R.string.income) + "\n" + revenue);
						chartData.add(getString(R.string.budget) + "\n" + budget);
						chartData.add(getString(R.string.expense) + "\n" + total);
				    }
			    }
			    else
			    {
			    	if(budget!=0.0||total!=0.0) 
					{
						chartData.add(getString(R.string.budget) + "\n" + budget);
						chartData.add(getString(R.string.expense) + "\n" + total);
				    }
			    }
				// A failure on close is ignored so the chart still opens.
				try {
					cursor.close();
				} catch (Exception e) {
				}
			
		} else if(checkedRadioId == R.id.monthly_revenue_vs_expense) {
			// Returns early because this option launches ForecastChart itself instead of the pie
			// chart.
			showYearIncomeVsExpense();
			return;
		}
		
		if(chartData.size()==0) {
			Toast.makeText(context, R.string.transactions_not_found, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Passes the list and title under the chart_data and title extra keys.
		Intent i = new Intent(context, PieChartActivity.class);
		i.putStringArrayListExtra("chart_data", chartData);
		i.putExtra("title", titleText);
		startActivity(i);
    }

    /**
     * Builds twelve monthly entries for year, putting expenses in lineData and incomes in barData
     * in the same label-newline-value format. It then opens ForecastChart with both lists, a title
     * for each series, an overall title and a colour string for each series. Months with no
     * transactions still get a 0.0 entry.
     */
    void showYearIncomeVsExpense() {
    	ArrayList<String> lineData = new ArrayList<String>();
		ArrayList<String> barData = new ArrayList<String>();
		
		// Each month spans day 1 at 00:00 to its actual last day at 23:59, as in the monthly pie
		// charts.
		for(int i=0;i<12;i++) {			
			Calendar c = Calendar.getInstance();
			c.set(year, i, 1);
			int endDate = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			DateSerializer ds1 = new DateSerializer(year, i, 1, 0, 0);
			DateSerializer ds2 = new DateSerializer(year, i, endDate, 23, 59);
					
			double expense = 0.0;
			double income = 0.0;

			expense = DBProvider.getTotalExpenditureFromDateToDate(getBaseContext(), ds1.getSerializedDate(), ds2.getSerializedDate());
			income = DBProvider.getTotalRevenueFromDateToDate(getBaseContext(), ds1.getSerializedDate(), ds2.getSerializedDate());
			
			lineData.add(Utils.getMonthShortName(i, context) + "\n" + expense);
			barData.add(Utils.getMonthShortName(i, context) + "\n" + income);
		}
		
		Intent i = new Intent(getBaseContext(), ForecastChart.class);
		i.putStringArrayListExtra("bar_data", barData);
		i.putStringArrayListExtra("line_data", lineData);
		i.putExtra("bar_title", getString(R.string.incomes));
		i.putExtra("line_title", getString(R.string.expenses));
		i.putExtra("title", getString(R.string.monthly_compare_chart));
		i.putExtra("bar_color", "#27AE60");
		i.putExtra("line_color", "#E74C3C");
		startActivity(i);
    }

}
