/*
 * Builds one combined line-and-column chart from two string lists in the launching intent. Tapping
 * a point or column shows a toast with its label, series title and currency-formatted value.
 * onCreate sets up the ad area, toolbar and details text, then turns "line_data" into line points
 * and x-axis labels. It turns "bar_data" into one single-subcolumn column per entry and hands both
 * series to the chart view. Each entry has the form "label\namount". updateUI recolours the screen
 * for the dark theme, and onResume replays the chart animation.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.ComboLineColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

/**
 * Shows a line series and a column series passed in the intent on one combo chart.
 */
public class ForecastChart extends Activity {

	private ComboLineColumnChartView chart;
	private ComboLineColumnChartData data;

	private int numberOfLines = 1;
	private int maxNumberOfLines = 4;

	private int numberOfPoints = 12;

	float[][] randomNumbersTab = new float[maxNumberOfLines][numberOfPoints];

	/**
	 * Display flags copied onto the line and every column. hasLabelForSelected also switches on
	 * value selection in the chart.
	 */
	private boolean hasAxes = true;
	private boolean hasAxesNames = true;
	private boolean hasPoints = true;
	private boolean hasLines = true;
	private boolean isCubic = false;
	private boolean hasLabels = false;
	private ValueShape shape = ValueShape.CIRCLE;
	private boolean isFilled = false;
	private boolean hasLabelForSelected = true;

	Context context;
	TextView mTitle;
	Toolbar toolbar;
	/**
	 * Series titles from the intent, used in the details text and in every toast.
	 */
	String barTitle = "";
	String lineTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
		super.onCreate(savedInstanceState);
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}

		Utils.setLanguage(getBaseContext());
		setContentView(R.layout.fragment_combo_line_column_chart);
		// Any exception during ad setup is swallowed, so the chart is still built.
		try {
			final RelativeLayout ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
			// Ads appear only when the app is not upgraded and the trial has expired. Otherwise
			// the ad area is hidden.
			if (Preferences.getIsUpgraded(getBaseContext())
					|| !Utils.getIsTrailExpired(getBaseContext())) {
				ad_layout.setVisibility(View.GONE);
			} else {
				MobileAds.initialize(getBaseContext(), new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {

					}
				});
				ad_layout.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View addview = inflater.inflate(R.layout.ad_layout, null);
				ad_layout.addView(addview);
				final AdView mAdView = (AdView) addview.findViewById(R.id.adView);
				// The AdView starts hidden and is shown only once an ad loads, so a failed load
				// leaves no empty box.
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

				AdRequest adRequest = new AdRequest.Builder()

						.build();
				mAdView.loadAd(adRequest);
			}

		} catch (Exception e) {

		}

		Intent intent = getIntent();
		// With no data URI in the intent, the payments content URI is set on it.
		if (intent.getData() == null) {
			intent.setData(Payment.CONTENT_URI);
		}

		String title = intent.getStringExtra("title");
		String bar_color = intent.getStringExtra("bar_color");
		String line_color = intent.getStringExtra("line_color");
		// With neither series present, the screen closes.
		if (!intent.hasExtra("line_data") && !intent.hasExtra("bar_data")) {
			finish();
		}
		context = this;
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		barTitle = intent.getStringExtra("bar_title");
		lineTitle = intent.getStringExtra("line_title");

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(title);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.header_line).setVisibility(View.GONE);

		TextView details = (TextView) findViewById(R.id.layout_details);
		details.setText("Bar : " + barTitle + "\n" + "Line : " + lineTitle);
		details.setTextColor(appTheme.getTextColor());
		chart = (ComboLineColumnChartView) findViewById(R.id.chart);
		chart.setOnValueTouchListener(new ValueTouchListener());

		List<Line> lines = new ArrayList<Line>();

		List<PointValue> pointValues = new ArrayList<PointValue>();
		List<AxisValue> xaxisValues = new ArrayList<AxisValue>();
		// Each entry is split on its newline: part 0 is the label and part 1 the amount. For
		// "Jan\n120.5", this makes a point at x = index with y = 120.5, labelled "Jan". An entry
		// with no newline has no part 1, and the lookup throws.
		if (intent.hasExtra("line_data")) {
			ArrayList<String> data_list = intent.getStringArrayListExtra("line_data");
			for (int index = 0; index < data_list.size(); index++) {
				String[] list = data_list.get(index).split("\n");
				double amount = Double.parseDouble(list[1].trim());
				list[0] = list[0].replace("'", "'");
				// The double is turned into a float through its string form, so 120.5 becomes
				// "120.5" and then 120.5f.
				PointValue value = new PointValue(index, Float.parseFloat(amount + ""));
				value.setLabel(list[0]);
				pointValues.add(value);
				xaxisValues.add(new AxisValue(index).setLabel(list[0]));

			}
		} else {
			finish();
		}
		Line line = new Line(pointValues);
		// line_color must be a colour string that Color.parseColor accepts, such as "#rrggbb".
		// Anything else makes it throw.
		line.setColor(Color.parseColor(line_color));
		line.setShape(shape);

		line.setCubic(isCubic);
		line.setFilled(isFilled);
		line.setHasLabels(hasLabels);
		line.setHasLabelsOnlyForSelected(hasLabelForSelected);
		line.setHasLines(hasLines);

		line.setHasPoints(hasPoints);

		lines.add(line);
		LineChartData lineData = new LineChartData(lines);

		List<Column> columns = new ArrayList<Column>();

		List<AxisValue> axisValues = new ArrayList<AxisValue>();

		if (intent.hasExtra("bar_data")) {
			ArrayList<String> data_list = intent.getStringArrayListExtra("bar_data");
			// One column per entry, each holding a single subcolumn coloured bar_color. Column i
			// takes the label of entry i, so columns line up with line points that share the same
			// index.
			for (int index = 0; index < data_list.size(); index++) {
				String[] list = data_list.get(index).split("\n");
				double amount = Double.parseDouble(list[1].trim());
				list[0] = list[0].replace("'", "'");
				List<SubcolumnValue> values;

				values = new ArrayList<SubcolumnValue>();
				int color = 0;
				color = Color.parseColor(bar_color);
				SubcolumnValue value = new SubcolumnValue(Float.parseFloat(amount + ""), color);
				value.setLabel(list[0]);
				values.add(value);

				Column column = new Column(values);
				column.setHasLabels(hasLabels);
				column.setHasLabelsOnlyForSelected(hasLabelForSelected);
				columns.add(column);
				axisValues.add(new AxisValue(index).setLabel(list[0]));
			}
		} else {
			finish();
		}

		ColumnChartData columnData = new ColumnChartData(columns);

		data = new ComboLineColumnChartData(columnData, lineData);

		// The Y axis has no explicit values. setHasLines draws horizontal grid lines across the
		// chart.
		Axis axisY = new Axis().setHasLines(true);

		data.setAxisYLeft(axisY);

		// The bottom axis is built from xaxisValues, so its labels come from the line_data
		// entries. setMaxLabelChars(4) sizes the axis for labels of up to four characters.
		Axis axisX = new Axis(xaxisValues).setHasLines(true).setMaxLabelChars(4);

		data.setAxisXBottom(axisX);

		chart.setValueSelectionEnabled(hasLabelForSelected);
		chart.setComboLineColumnChartData(data);
		updateUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replays the data animation each time the screen returns. It relies on chart having been
		// set in onCreate.
		chart.startDataAnimation();
	}

	boolean isNoTitleCalled = false;

	/**
	 * Only the dark theme recolours the page, header, toolbar and title. Other themes keep the
	 * layout's colours.
	 */
	void updateUI() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		if (Preferences.getIsDarkTheme(context)) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());
			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());
		}
	}


	/**
	 * Shows a toast of label, series title and formatted amount for a tapped value. A column's
	 * amount comes from getValue and a point's from getY. Deselection does nothing.
	 */
	private class ValueTouchListener implements ComboLineColumnChartOnValueSelectListener {

		@Override
		public void onColumnValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {

			// The float is passed as a string to getFormattedCurrency, so 120.5f goes in as
			// "120.5".
			Toast.makeText(getBaseContext(),
					String.valueOf(value.getLabelAsChars()) + " " + barTitle + " "
							+ Preferences.getFormattedCurrency(getBaseContext(), value.getValue() + ""),
					Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onValueDeselected() {

		}

		@Override
		public void onPointValueSelected(int lineIndex, int pointIndex, PointValue value) {
			Toast.makeText(getBaseContext(),
					String.valueOf(value.getLabelAsChars()) + " " + lineTitle + " "
							+ Preferences.getFormattedCurrency(getBaseContext(), value.getY() + ""),
					Toast.LENGTH_SHORT).show();
		}

	}

}
