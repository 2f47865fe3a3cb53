/*
 * Shows a titled stacked horizontal bar and a category list, built from a "chart_data" string-list
 * extra of name and amount entries. onCreate applies the saved theme and parses each entry into an
 * amount, a color and a CategoryData, adding each amount to a running total. The parallel
 * amountValues and colorsList fields and sum are then read by an anonymous View, whose onDraw
 * paints one segment per entry. The list adapter is given the same items and total. onResume
 * reapplies the theme's text color to the title.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;

public class StackChartActivity extends Activity {
    private CategoryStatsAdapter adapter;
    TextView chartDetails, chartDescription, chartTitle;
    CategorySeries chartData;
    ListView listView;
    /**
     * Total of all parsed amounts; each bar segment's width is its amount divided by this value.
     */
    double sum;
    /**
     * Parallel to amountValues: index i holds the color drawn for the i-th entry. Both lists are
     * filled in the same loop, so their sizes always match.
     */
    ArrayList<Integer> colorsList;
    ArrayList<Double> amountValues;
    /**
     * Guards the single requestWindowFeature call, which has to run before setContentView; that is
     * why it sits ahead of it in onCreate.
     */
    boolean isNoTitleCalled = false;
    public static String[] colorarray = {
            "#d17f9e",
            "#36454f",
            "#e4d00a",
            "#01a0a0",
            "#a9a9a9",
            "#03c03c",

            "#21abcd",
            "#e03c31",
            "#ffbf00",
            "#536895",
            "#0abab5",
            "#3488e1",

            "#f46e6e",
            "#a59c9c",
            "#b5f5dc",
            "#0096ff",
            "#B753F6",
            "#EE4CFA",

            "#03a8a8",
            "#ffc45e",
            "#ff7a59",
            "#5d8aa8",
            "#72c32a",
            "#8e7074",

            "#a65dea",
            "#8d8dc4",
            "#33FFCC",
            "#68ad9a",
            "#c13c52",
            "#a4c639",

            "#00cc99",
            "#9B9B9B",
            "#5285d5",
            "#ad6499",
            "#ff4c70",
            "#749293",

            "#43bb1e",
            "#b3bb09",
            "#bb1e8c",
            "#841ebb",
            "#1eb3bb",
            "#02aae2",
            "#C555C6",
            "#4ABE90",
            "#FF3030",
            "#C46328",
            "#718de9",
            "#02d2dd",
            "#a2add0",
            "#40826d",
            "#3cd070",
            "#19d4b3",
            "#1945d4",
            "#4eff00",
            "#89cff0",
            "#d219d4",
            "#C5A92B",
            "#C555C6",
            "#bb1e1e",
            "#8c98a5",
            "#bd446a",
            "#0488a5",
            "#56446a",
            "#536872",
            "#f67474",
            "#288ba4",
            "#C5A92B",

            "#3793fc",
            "#2ac392",
            "#b3c32a",
            "#d41919",

            "#FCE03C",
            "#87d419",
            "#F25AA1",
            "#7651F0",
            "#c32aa8",
            "#2a5cc3",
            "#2ac338",
            "#2aa4c3",
            "#4ABE90",
            "#86E62C",
            "#C46328"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);

        if (!isNoTitleCalled) {
            try {
                // Any failure to drop the title bar is ignored, and the layout is still shown.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }

        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.emanager_stack_chart);

        final Intent intent = getIntent();
        // Callers that pass no data URI get the payment content URI as a default.
        if (intent.getData() == null) {
            intent.setData(Payment.CONTENT_URI);
        }
        String title = intent.getStringExtra("title");
        // finish() does not return from onCreate, so the code below still runs. The later hasExtra
        // check is what skips parsing when the extra is absent.
        if (!intent.hasExtra("chart_data")) {
            finish();
        }

        // Only the dark theme overrides the root background with the theme's color; otherwise the
        // layout's own background stays.
        if (Preferences.getIsDarkTheme(getBaseContext())) {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
            mainLayout.setBackgroundColor(Preferences.getAppTheme(getBaseContext()).getBackgroundColor());
        }

        listView = (ListView) findViewById(R.id.listview);
        chartTitle = (TextView) findViewById(R.id.txt_heading);
        // Kept hidden until the adapter is attached further down.
        listView.setVisibility(View.INVISIBLE);
        chartDescription = (TextView) findViewById(R.id.chart_description);

        chartTitle.setText(title);
        chartDescription.setVisibility(View.GONE);

        LinearLayout stackedBarList = (LinearLayout) findViewById(R.id.stackedBarList);
        // Cleared so that the container holds only the bar view added at the end of onCreate.
        stackedBarList.removeAllViews();

        sum = (double) 0;
        colorsList = new ArrayList<Integer>();
        colorsList.clear();
        amountValues = new ArrayList<Double>();
        amountValues.clear();
        ArrayList<CategoryData> parts = new ArrayList<CategoryData>();

        if (intent.hasExtra("chart_data")) {
            ArrayList<String> tempChartData = intent.getStringArrayListExtra("chart_data");
            for (int i = 0; i < tempChartData.size(); i++) {
                // Each entry is "<name>\n<amount>"
                String values[] = tempChartData.get(i).split("\n");
                // Each entry needs a newline followed by a number. A missing second part throws
                // ArrayIndexOutOfBoundsException and a non-numeric one throws
                // NumberFormatException, either of which ends onCreate.
                double templong = Double.parseDouble(values[1].trim());
                values[0] = values[0].replace("'", "'");
                int color;
                // Entries past the end of the fixed palette take their color from
                // Utils.getRandomColor instead of from colorarray.
                if (i > colorarray.length - 1) {

                    final String colorStr = Utils.getRandomColor();
                    color = Color.parseColor(colorStr);

                } else {
                    color = Color.parseColor(colorarray[i]);
                }

                amountValues.add(templong);
                colorsList.add(color);
                // Category ids are 1-based, so the first entry gets id 1.
                parts.add(new CategoryData(i + 1, values[0], color, templong));
                sum += templong;
            }
        } else {
            finish();
        }
        chartData = new CategorySeries(sum, parts);


        // The adapter shows chartData.items and is given the same total that sizes the bar
        // segments.
        adapter = new CategoryStatsAdapter(StackChartActivity.this, 0, 0, chartData.items);
        adapter.setSum(chartData.sum);

        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        // When the adapter holds no items, the no_data view is shown in place of the list.
        listView.setEmptyView(findViewById(R.id.no_data));
        listView.setVisibility(View.VISIBLE);

        View chart = new View(this) {


            @Override
            protected void onDraw(Canvas canvas) {
                // One horizontal segment per amount, its width proportional to the amount's share of the sum
                Paint paint = new Paint();
                float height = getHeight();
                float width = getWidth();
                float left = 0.0F;
                for (int i = 0; i < amountValues.size(); i++) {
                    double amount = amountValues.get(i);
                    paint.setColor(colorsList.get(i));
                    // Example: amounts 30 and 70 with sum 100 and a width of 500 give segments
                    // from 0 to 150 and from 150 to 500. Each right edge becomes the next left
                    // edge, so the segments abut and fill the width.
                    float right = left + (float) (amount / sum) * width;
                    canvas.drawRect(left, 0.0F, right, height, paint);
                    left = right;
                }

                Paint borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
                // The 2dp border width is converted to pixels for the current screen density.
                borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F, getResources().getDisplayMetrics()));
                borderPaint.setColor(Color.parseColor("#e5e5e5"));
                borderPaint.setAntiAlias(true);
                // The border is drawn after the segments so that it stays on top of them.
                canvas.drawRect(0.0F, 0.0F, width, height, borderPaint);
            }
        };
        // The bar fills the container's width and is added as its only child.
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        stackedBarList.addView(chart);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a theme change made while away updates the title color on
        // return.
        updateUI();
    }

    private void updateUI() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

        chartTitle.setTextColor(appTheme.getTextColor());
    }

}
