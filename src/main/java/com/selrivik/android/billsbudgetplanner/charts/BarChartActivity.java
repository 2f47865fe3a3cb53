/*
 * Shows a horizontal bar chart of amounts passed in the starting Intent. Each "chart_data" entry
 * is a "name\nvalue" string that becomes a CategoryData with a 1-based id. Each positive category
 * gets an inflated row whose BorderProgressView is filled in proportion to the largest value.
 * onCreate parses the entries, totals them and finds the maximum, then hands each row to
 * applyCategory for its label, formatted amount and bar.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;

public class BarChartActivity extends Activity {
	Context context;
	View categoryTitle;
	CategorySeries chartData;
	LinearLayout categoryContainer;
	TextView chartTitle;
	TextView chartDetails;
	TextView chartDescription;
	ArrayList<BorderProgressView> progressViewsWithValues;
	ListView listView;
	ChartView chart;
	/**
	 * Guards requestWindowFeature so it runs at most once per instance; the request has to come
	 * before setContentView, and any exception it throws is ignored.
	 */
	boolean isNoTitleCalled = false;
	AppTheme appTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views inflated below.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);

		if (!isNoTitleCalled) {
			try {
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {

			}
			isNoTitleCalled = true;
		}

		setContentView(R.layout.emanager_bar_chart);

		FrameLayout bgLayout = (FrameLayout) findViewById(R.id.mainLayout);

		appTheme = Preferences.getAppTheme(this.getBaseContext());

		categoryContainer = (LinearLayout) findViewById(R.id.container);
		categoryTitle = findViewById(R.id.fragment_home_category_selection);
		chartTitle = (TextView) findViewById(R.id.txt_title);
		chartTitle.setTextColor(appTheme.getTextColor());
		context = BarChartActivity.this;
		// Only in dark mode does the app theme's background color replace the layout's own.
		if (Preferences.getIsDarkTheme(this)) {
			bgLayout.setBackgroundColor(Preferences.getAppTheme(
					this.getBaseContext()).getBackgroundColor());
		}
		Intent intent = getIntent();
		String title = "", chartDataDetails = "";

		ArrayList<CategoryData> categoryData = new ArrayList<CategoryData>();

		double value = 0, sum = 0;
		double max = 0;

		if (intent.hasExtra("title")) {
			title = intent.getStringExtra("title");
			chartTitle.setText(title);
		}

		if (intent.hasExtra("chart_data")) {
			ArrayList<String> chartDataDetailsArrayList = intent
					.getStringArrayListExtra("chart_data");

			for (int i = 0; i < chartDataDetailsArrayList.size(); i++) {
				chartDataDetails = chartDataDetailsArrayList.get(i);

				// Each entry needs at least two lines, the name and then a number; a shorter entry
				// or a non-numeric value throws while parsing.
				String[] splitData = chartDataDetails.split("\n");
				// set the value of category data

				value = Double.parseDouble(splitData[1].trim());
				// Colors come from PieChartActivity.colorarray by position; once i passes that
				// array's last index, a random color is parsed instead.
				if (i > PieChartActivity.colorarray.length - 1) {
					categoryData.add(new CategoryData(i + 1, splitData[0],
							Color.parseColor(Utils.getRandomColor()), value));
				} else {
					categoryData.add(new CategoryData(i + 1, splitData[0],
							Color.parseColor(PieChartActivity.colorarray[i]),
							value));
				}
				sum += value;
				if (value > max) {
					max = value;
				}
			}
		} else {
			// finish() does not stop this method: with no data the sum stays 0, so the early
			// return below is taken.
			this.finish();
		}

		chartData = new CategorySeries(sum, categoryData);
		chartData.max = max;

		// A zero total, from no entries or from values that cancel out, replaces the title with
		// the not-found message and builds no rows.
		if (chartData.sum == 0) {
			chartTitle.setText(R.string.transactions_not_found);
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(context);

		categoryContainer.removeAllViews();
		progressViewsWithValues = new ArrayList<BorderProgressView>();
		// Zero and negative values get no row. The bar fraction is value / max, e.g. 25 against a
		// max of 100 gives 0.25; bars whose fraction is 0.01 or less are left out of
		// progressViewsWithValues.
		for (CategoryData category : chartData.items) {
			if (category.value > 0) {
				View categoryView = inflater.inflate(
						R.layout.emanager_bar_chart_item, null);
				float scaleValue = (float) (category.value / chartData.max);
				applyCategory(category, chartData.max, categoryView);
				BorderProgressView categoryColor = (BorderProgressView) categoryView
						.findViewById(R.id.category_color);

				if (scaleValue > 0.01f) {
					progressViewsWithValues.add(categoryColor);
				}

				LinearLayout.LayoutParams listHeaderLayoutParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				listHeaderLayoutParam.gravity = Gravity.CENTER_VERTICAL;
				categoryContainer.addView(categoryView, listHeaderLayoutParam);

			}
		}
		// max only rises above 0 for a positive value, so 0 here means no row was added even
		// though the sum was not zero; a centered message fills the container instead.
		if (max == 0) {
			TextView tv = new TextView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(layoutParams);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(22);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setText(R.string.transactions_not_found);
			categoryContainer.addView(tv);
		}

	}

	/**
	 * Binds one inflated row: the row's tag holds the category id and the bar's tag holds its
	 * color. A fraction above 0.01 draws the bar in the category color at that width. Smaller
	 * fractions show a 1% stub in a faint translucent black, so the row still has a visible bar.
	 */
	private void applyCategory(CategoryData category, double max, View v) {

		float scaleValue = (float) (category.value / max);
		int progressColor = Color.argb(20, 0, 0, 0);

		v.setTag(category.id);
		TextView categoryName = (TextView) v.findViewById(R.id.category_name);
		TextView categoryAmount = (TextView) v.findViewById(R.id.category_sum);

		BorderProgressView categoryColor = (BorderProgressView) v
				.findViewById(R.id.category_color);
		categoryColor.setTag(category.color);
		categoryAmount.setText(Preferences.getFormattedCurrency(context, ""
				+ category.value));
		categoryAmount.setTextColor(appTheme.getTextColor());

		categoryName.setText(category.name);

		categoryName.setTextColor(category.color);

		if (scaleValue > 0.01f) {
			categoryColor.setBackgroundColor(category.color);
			categoryColor.setProgress(scaleValue);
		} else {
			categoryColor.setBackgroundColor(progressColor);
			categoryColor.setProgress(0.01f);
		}
	}
}
