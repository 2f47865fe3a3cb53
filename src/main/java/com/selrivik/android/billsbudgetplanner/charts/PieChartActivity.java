/*
 * Displays category totals as a pie chart above a legend list, taking its data from the launching
 * intent's "chart_data" extra, where each entry holds a description and an amount separated by a
 * newline. onCreate parses those entries once into two outputs. Non-zero amounts become
 * hellocharts slices. Every entry becomes a CategoryData row for CategoryStatsAdapter, and a row
 * shares its slice's colour. onResume restarts the chart animation and re-themes two buttons,
 * which open the bar and stacked chart screens with the same extras. The remaining private methods
 * rebuild the chart from random values according to the label and layout flags.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;

public class PieChartActivity extends Activity {
    private lecho.lib.hellocharts.view.PieChartView chart;
    private CategoryStatsAdapter adapter;
    TextView chartTitle, chartDescription, chartDetails;
    private PieChartData data;
    /**
     * The following flags are read whenever PieChartData is configured; the toggle methods below
     * keep them consistent with each other and with the chart's selection mode.
     */
    private boolean hasLabels = false;
    private boolean hasLabelsOutside = false;
    private boolean hasCenterCircle = true;
    private boolean hasCenterText1 = false;
    private boolean hasCenterText2 = false;
    private boolean isExploded = false;
    private boolean hasLabelForSelected = true;
    ListView listView;
    /**
     * Instance field, so it only prevents a repeat request within the same activity object.
     */
    boolean isNoTitleCalled = false;
    /**
     * Holds the grand total and the per-category rows shown in the legend list.
     */
    CategorySeries chartData;


    public PieChartActivity() {
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate and before setContentView so the inflated layout
    	// picks it up.
    	setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        if (!isNoTitleCalled) {
            try {
                // Android only accepts a window feature before content is set, so this has to come
                // before setContentView below; any exception is swallowed and the title bar simply
                // stays.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {}
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.emanager_piechart);
        String title = null;
        Intent intent = getIntent();
        // Callers that give no data URI get the payments content URI as the default.
        if(intent.getData() == null) {
            intent.setData(Payment.CONTENT_URI);
        }
        title = intent.getStringExtra("title");
        if(!intent.hasExtra("chart_data")) {
            finish();
        }
        if(Preferences.getIsDarkTheme(getBaseContext())) {
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
			mainLayout.setBackgroundColor(Preferences.getAppTheme(getBaseContext()).getBackgroundColor());
		} 
        listView = (ListView)findViewById(R.id.listview);
        chartTitle = (TextView)findViewById(R.id.txt_heading);
        // The list stays hidden until its adapter is attached further down.
        listView.setVisibility(View.INVISIBLE);
        chartDescription = (TextView)findViewById(R.id.chart_description);
        chartTitle.setText(title);
        chartDescription.setVisibility(View.GONE);
        chart = (lecho.lib.hellocharts.view.PieChartView)findViewById(R.id.chart);
        chart.setOnValueTouchListener(new ValueTouchListener());
        ArrayList<CategoryData> categories = new ArrayList<CategoryData>();
        // colorCounter picks from colorarray in entry order; once it runs past the last index,
        // colours come from Utils.getRandomColor instead.
        int colorCounter = 0;
        double sum = 0.0;
        List<SliceValue> values = new ArrayList<SliceValue>();
        if (intent.hasExtra("chart_data")){
            ArrayList<String> data = intent.getStringArrayListExtra("chart_data");
            for(int i=0; i<data.size(); i++) {
                // Part 0 is the description and part 1 the amount; an entry with no newline throws
                // ArrayIndexOutOfBoundsException, and a non-numeric amount throws
                // NumberFormatException, either of which aborts onCreate.
                String[] sArray = data.get(i).split("\n");
                int color = 0;
                double val = Double.parseDouble(sArray[1].trim());
                String catDesc = sArray[0].replace("'", "'");
                if(colorCounter>colorarray.length-1) {
                    color = Color.parseColor(Utils.getRandomColor());
                }else {
                    color = Color.parseColor(colorarray[colorCounter]);
                }
                // Zero amounts get no slice but still get a legend row and still use up a colour,
                // so later rows keep the same colours as their slices.
                if (val != 0) {
                    // The double is converted to a float by going through its string form.
                    SliceValue value = new SliceValue(Float.parseFloat(val + ""), color);
                    value.setLabel(catDesc);
                    values.add(value);
                }
                colorCounter++;
                // The counter is incremented first, so the rows are numbered from 1; the third
                // entry gets 3.
                CategoryData dt = new CategoryData(colorCounter, catDesc, color , val);
                categories.add(dt);
                // The total covers every entry; with amounts 20, 0 and 30 it is 50.
                sum+= val;
            }
        }else {
            finish();
        }
        chartData = new CategorySeries(sum, categories);
        adapter = new CategoryStatsAdapter(this, 0, 0, chartData.items);
        adapter.setSum(chartData.sum);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        // The no_data view replaces the list when there are no rows.
        listView.setEmptyView(findViewById(R.id.no_data));
        listView.setVisibility(View.VISIBLE);
        data = new PieChartData(values);
        data.setHasLabels(hasLabels);
        // With the default flags, labels appear only on the slice the user selects.
        data.setHasLabelsOnlyForSelected(hasLabelForSelected);
        data.setHasLabelsOutside(hasLabelsOutside);
        data.setHasCenterCircle(hasCenterCircle);

        if (isExploded) {

            data.setSlicesSpacing(24);

        }

        if (hasCenterText1) {
        	
            // The centre-text blocks only run when their flags are true, and both default to
            // false.
            data.setCenterText1("Hello!");

            // Get roboto-italic font.
            try {
            	// If the font asset is missing or fails to load, the exception is ignored and the
            	// library's default typeface is used.
            	Typeface tf = Typeface.createFromAsset(getBaseContext().getAssets(), "Roboto-Italic.ttf");
            	data.setCenterText1Typeface(tf);
            }catch (Exception e) {}

            // Get font size from dimens.xml and convert it to sp(library uses sp values).
            data.setCenterText1FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
                    (int) getResources().getDimension(R.dimen.pie_chart_text1_size)));

        }

        if (hasCenterText2) {

            data.setCenterText2("Charts (Roboto Italic)");

            try {
            	Typeface tf = Typeface.createFromAsset(getBaseContext().getAssets(), "Roboto-Italic.ttf");
            	data.setCenterText2Typeface(tf);
            }catch (Exception e) {}

            data.setCenterText2FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
                    (int) getResources().getDimension(R.dimen.pie_chart_text2_size)));
        }

        // Selection is switched on exactly when labels are shown only for the selected slice, so a
        // touched slice stays highlighted and labelled.
        chart.setValueSelectionEnabled(hasLabelForSelected);
        chart.setPieChartData(data);
    }


    /**
     * Clears every flag, including hasCenterCircle, which starts out true, and restores a
     * full-size circle.
     */
    private void reset() {
        chart.setCircleFillRatio(1.0f);
        hasLabels = false;
        hasLabelsOutside = false;
        hasCenterCircle = false;
        hasCenterText1 = false;
        hasCenterText2 = false;
        isExploded = false;
        hasLabelForSelected = false;
    }

    /**
     * Replaces the category slices with six random ones, each in the range 15 up to just under 45,
     * coloured by ChartUtils.pickColor and unlabelled; the flag handling matches onCreate.
     */
    private void generateData() {
        int numValues = 6;

        List<SliceValue> values = new ArrayList<SliceValue>();
        for (int i = 0; i < numValues; ++i) {
            SliceValue sliceValue = new SliceValue((float) Math.random() * 30 + 15, ChartUtils.pickColor());
            values.add(sliceValue);
        }

        data = new PieChartData(values);
        data.setHasLabels(hasLabels);
        data.setHasLabelsOnlyForSelected(hasLabelForSelected);
        data.setHasLabelsOutside(hasLabelsOutside);
        data.setHasCenterCircle(hasCenterCircle);

        if (isExploded) {
            data.setSlicesSpacing(24);
        }

        if (hasCenterText1) {
            data.setCenterText1("Hello!");

            // Get roboto-italic font.
            try {
            	Typeface tf = Typeface.createFromAsset(getBaseContext().getAssets(), "Roboto-Italic.ttf");
            	data.setCenterText1Typeface(tf);
            }catch (Exception e) {}

            // Get font size from dimens.xml and convert it to sp(library uses sp values).
            data.setCenterText1FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
                    (int) getResources().getDimension(R.dimen.pie_chart_text1_size)));

        }

        if (hasCenterText2) {
            data.setCenterText2("Charts (Roboto Italic)");

            try {
            	Typeface tf = Typeface.createFromAsset(getBaseContext().getAssets(), "Roboto-Italic.ttf");
            	data.setCenterText2Typeface(tf);
            }catch (Exception e) {}

            data.setCenterText2FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
                    (int) getResources().getDimension(R.dimen.pie_chart_text2_size)));
        }

        chart.setPieChartData(data);
    }

    /**
     * Toggles the 24-unit slice spacing and rebuilds the data so the change shows.
     */
    private void explodeChart() {
        isExploded = !isExploded;
        generateData();
    }

    
    /**
     * Outside labels force all labels on and selection off; a 0.7 fill ratio shrinks the circle to
     * leave room for the labels, and 1.0 restores it.
     */
    private void toggleLabelsOutside() {
        hasLabelsOutside = !hasLabelsOutside;
        if (hasLabelsOutside) {
            hasLabels = true;
            hasLabelForSelected = false;
            chart.setValueSelectionEnabled(hasLabelForSelected);
        }
        if (hasLabelsOutside) {
            chart.setCircleFillRatio(0.7f);
        } else {
            chart.setCircleFillRatio(1.0f);
        }
        generateData();
    }


    /**
     * Turning labels on turns off label-for-selected; turning them off leaves the other flags
     * untouched.
     */
    private void toggleLabels() {
        hasLabels = !hasLabels;
        if (hasLabels) {
            hasLabelForSelected = false;
            chart.setValueSelectionEnabled(hasLabelForSelected);
            if (hasLabelsOutside) {
                chart.setCircleFillRatio(0.7f);
            } else {
                chart.setCircleFillRatio(1.0f);
            }
        }
        generateData();
    }

    /**
     * Turning this on clears both other label modes, because selection labels and permanent labels
     * are not combined.
     */
    private void toggleLabelForSelected() {
        hasLabelForSelected = !hasLabelForSelected;
        chart.setValueSelectionEnabled(hasLabelForSelected);
        if (hasLabelForSelected) {
            hasLabels = false;
            hasLabelsOutside = false;
            chart.setCircleFillRatio(1.0f);
        }
        generateData();
    }

  

    /**
     * Gives each current slice a random target in the range 15 up to just under 45; the chart
     * moves toward these targets when a data animation runs.
     */
    private void prepareDataAnimation() {
        for (SliceValue value : data.getValues()) {
            value.setTarget((float) Math.random() * 30 + 15);
        }
    }

    

    @Override
    public void onResume() {
        super.onResume();
        // Animates the current slices toward their target values.
        chart.startDataAnimation();
        // Run on every resume, so a theme changed on another screen is applied when the user
        // returns; the listeners are re-registered each time.
        updateUI();
    }
    
    private void updateUI() {
    	LinearLayout layout = (LinearLayout)findViewById(R.id.mainLayout);
    
    	ImageView bar_chart = (ImageView)findViewById(R.id.bar_chart);
    	ImageView stack_chart = (ImageView)findViewById(R.id.stack_chart);
    	
    	AppTheme theme = Preferences.getAppTheme(getBaseContext());
    	chartTitle.setTextColor(theme.getTextColor());
    	
    	// A theme supplies either a background image or a solid colour for the main buttons.
    	if(theme.isMainButtonImage()) {
    		bar_chart.setBackgroundResource(theme.getMainButtonImage());
    		stack_chart.setBackgroundResource(theme.getMainButtonImage());
    	}else {
    		bar_chart.setBackgroundColor(theme.getMainButtonColor());
    		stack_chart.setBackgroundColor(theme.getMainButtonColor());
    	}
    	
    	bar_chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), BarChartActivity.class);
                // The original extras are passed on unchanged so the other chart screens parse the
                // same data.
                intent.putStringArrayListExtra("chart_data", getIntent().getStringArrayListExtra("chart_data"));
                intent.putExtra("title", getIntent().getStringExtra("title"));
                startActivity(intent);
            }
        });
    	stack_chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), StackChartActivity.class);
                intent.putStringArrayListExtra("chart_data", getIntent().getStringArrayListExtra("chart_data"));
                intent.putExtra("title", getIntent().getStringExtra("title"));
                startActivity(intent);	
            }
        });
    
    	// bring-to-front is applied to bar_chart last, so that button ends up above stack_chart.
    	stack_chart.bringToFront();
    	bar_chart.bringToFront();
    }
    

    /**
     * Touching a slice shows its label and amount, formatted as currency; the slice's float value
     * is passed to the formatter as a string.
     */
    private class ValueTouchListener implements PieChartOnValueSelectListener {

        @Override
        public void onValueSelected(int arcIndex, SliceValue value) {
            Toast.makeText(getBaseContext(), String.valueOf(value.getLabelAsChars()) + ": " + Preferences.getFormattedCurrency(getBaseContext(), value.getValue()+"")
            		, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onValueDeselected() {
        }

    }
    
    /**
     * Categories take colours in order from this palette; each entry goes through
     * Color.parseColor, so it must use a format that method accepts.
     */
    public static String[] colorarray = {"#36454f","#e4d00a","#01a0a0","#a9a9a9","#c32aa8","#2a5cc3","#03c03c",
    	"#a2add0","#21abcd","#e03c31","#ffbf00","#a65dea","#00cc99","#9B9B9B","#5285d5","#ad6499","#ff4c70","#749293","#a59c9c","#b5f5dc",
    	"#0096ff","#B753F6","#EE4CFA","#19d4b3","#03a8a8","#ffc45e","#ff7a59","#5d8aa8","#72c32a","#8e7074","#4ABE90","#FF3030",
    	"#C46328","#718de9","#02d2dd","#f46e6e","#8d8dc4","#33FFCC","#68ad9a","#c13c52","#a4c639","#d17f9e","#40826d","#3cd070",
    	"#536895","#0abab5","#3488e1","#43bb1e","#b3bb09","#bb1e8c","#841ebb","#1eb3bb","#02aae2","#C555C6","#1945d4","#4eff00",
    	"#89cff0","#d219d4","#C5A92B","#C555C6","#bb1e1e","#8c98a5","#bd446a","#0488a5","#56446a","#536872",
    	"#f67474","#288ba4","#C5A92B","#3793fc","#2ac392","#2aa4c3","#b3c32a","#d41919","#FCE03C","#87d419",
    	"#F25AA1","#7651F0","#2ac338","#4ABE90","#86E62C",
    	"#C46328"};
}
