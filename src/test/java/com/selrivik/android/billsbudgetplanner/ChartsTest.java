/*
 * Robolectric tests for the chart screens: the pie, bar and stacked-bar activities built from a
 * "chart_data" extra of "name\namount" strings, the palette screen, and the forecast chart reached
 * through the overview's trend dialog. Where one screen opens another, each test builds the next
 * activity from the intent that TestApp.started reports, so the extras passed between screens are
 * checked as well. The tests then read chart models, list rows, drawn rectangles and toasts.
 * Amounts are compared through the app's currency formatter, so the expected texts follow whatever
 * currency preference is set.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.charts.BarChartActivity;
import com.selrivik.android.billsbudgetplanner.charts.BorderProgressView;
import com.selrivik.android.billsbudgetplanner.charts.PieChartActivity;
import com.selrivik.android.billsbudgetplanner.charts.StackChartActivity;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;
import lecho.lib.hellocharts.view.PieChartView;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /**
     * Each entry is a label and an amount joined by a newline. The same intent is also handed to
     * buildActivity for the bar and stack screens. With no entries the extra is an empty list, not
     * a missing one.
     */
    static Intent chartIntent(String... entries) {
        Intent i = new Intent(TestApp.context(), PieChartActivity.class);
        i.putStringArrayListExtra("chart_data", new ArrayList<>(Arrays.asList(entries)));
        i.putExtra("title", "Spending");
        return i;
    }

    /** Name, share and amount of each row the list shows. */
    static List<String> rows(ListView list) {
        // populateItems makes the shadowed ListView create its row views without a real layout
        // pass; without it getChildCount can be zero and the loop reads nothing.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins the three row fields with single spaces, e.g. "Rent 75.0% " followed by the
            // formatted 300.0.
            rows.add(((TextView) row.findViewById(R.id.category_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.category_percent)).getText() + " "
                    + ((TextView) row.findViewById(R.id.category_amount)).getText());
        }
        return rows;
    }

    /**
     * Formats the amount as the screens do, so the expected texts do not depend on the configured
     * currency.
     */
    static String money(String amount) {
        return Preferences.getFormattedCurrency(TestApp.context(), amount);
    }

    @Test
    public void pieBarAndStackShowTheSameEntries() {
        // The amounts total 400, so the shares are 300/400 = 75.0% and 100/400 = 25.0%.
        Intent in = chartIntent("Rent\n300.0", "Food\n100.0");
        PieChartActivity pie = Robolectric.buildActivity(PieChartActivity.class, in).setup().get();
        assertEquals("Spending", ((TextView) pie.findViewById(R.id.txt_heading)).getText().toString());
        PieChartView chart = pie.findViewById(R.id.chart);
        List<SliceValue> slices = chart.getPieChartData().getValues();
        assertEquals(2, slices.size());
        assertEquals("Rent", new String(slices.get(0).getLabelAsChars()));
        assertEquals(300f, slices.get(0).getValue(), 0.001);
        assertEquals(Arrays.asList("Rent 75.0% " + money("300.0"), "Food 25.0% " + money("100.0")),
                rows(pie.findViewById(R.id.listview)));

        // The bar screen is built only from the intent the pie screen started, so its title and
        // rows must arrive through extras.
        pie.findViewById(R.id.bar_chart).performClick();
        Intent barIntent = TestApp.started(pie, BarChartActivity.class);
        BarChartActivity bar = Robolectric.buildActivity(BarChartActivity.class, barIntent).setup().get();
        assertEquals("Spending", ((TextView) bar.findViewById(R.id.txt_title)).getText().toString());
        LinearLayout bars = bar.findViewById(R.id.container);
        // One row per entry, in input order, which puts Food at child 1.
        assertEquals(2, bars.getChildCount());
        assertEquals("Food", ((TextView) bars.getChildAt(1).findViewById(R.id.category_name)).getText().toString());
        assertEquals(money("100.0"), ((TextView) bars.getChildAt(1).findViewById(R.id.category_sum)).getText().toString());

        pie.findViewById(R.id.stack_chart).performClick();
        Intent stackIntent = TestApp.started(pie, StackChartActivity.class);
        StackChartActivity stack = Robolectric.buildActivity(StackChartActivity.class, stackIntent).setup().get();
        assertEquals(Arrays.asList("Rent 75.0% " + money("300.0"), "Food 25.0% " + money("100.0")),
                rows(stack.findViewById(R.id.listview)));
        // Both entries share a single stacked bar, not one bar each.
        assertEquals(1, ((LinearLayout) stack.findViewById(R.id.stackedBarList)).getChildCount());
    }

    @Test
    public void graphColorsListsThePalette() {
        GraphColors colors = Robolectric.buildActivity(GraphColors.class).setup().get();
        // The palette list has no view id, so it is reached through the content root, then its
        // ScrollView, then the LinearLayout inside.
        ScrollView scroll = (ScrollView) ((ViewGroup) colors.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout list = (LinearLayout) scroll.getChildAt(0);
        // One text row per palette entry; each row reads as its index followed by that entry's
        // colour string.
        assertEquals(PieChartActivity.colorarray.length, list.getChildCount());
        assertEquals("2 #01a0a0", ((TextView) list.getChildAt(2)).getText().toString());
    }

    /**
     * Marks the first run as done before opening home, then taps the overview menu item and builds
     * the overview from the intent home started.
     */
    static OverviewFragmentActivity openOverview() {
        TestApp.firstRunDone();
        HomeSingleLayout home = StatisticsTest.openHome();
        home.findViewById(R.id.menu_overview).performClick();
        return Robolectric.buildActivity(OverviewFragmentActivity.class, TestApp.started(home, OverviewFragmentActivity.class)).setup().get();
    }

    @Test
    public void trendButtonOpensTheForecastWithIncomeColumnsAndExpenseLine() {
        // Calendar.MONTH is zero-based, so month indexes the twelve monthly points directly.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // A debit of 60 dated this month and a credit of 80 dated January of this year. They
        // should show up as the expense-line point at month and the income column at index 0.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, 1, Payment.AMOUNT, 60.0,
                Payment.PAYMENT_DATE, new DateSerializer(year, month, 1, 9, 0).getSerializedDate());
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.CREDIT, Payment.ACCOUNT_ID, 1, Payment.AMOUNT, 80.0,
                Payment.PAYMENT_DATE, new DateSerializer(year, 0, 1, 9, 0).getSerializedDate());
        OverviewFragmentActivity overview = openOverview();
        overview.findViewById(R.id.trend).performClick();
        // Item 1 of the trend dialog gives the current-year chart, as the toolbar title check
        // confirms; item 0 gives the six-month one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        Intent in = TestApp.started(overview, ForecastChart.class);
        ForecastChart forecast = Robolectric.buildActivity(ForecastChart.class, in).setup().get();
        assertEquals(forecast.getString(R.string.current_year_forecast),
                ((TextView) forecast.findViewById(R.id.toolbar_title)).getText().toString());
        ComboLineColumnChartData data = ((ComboLineColumnChartView) forecast.findViewById(R.id.chart)).getComboLineColumnChartData();
        List<PointValue> line = data.getLineChartData().getLines().get(0).getValues();
        assertEquals(12, line.size());
        assertEquals(60f, line.get(month).getY(), 0.001);
        assertEquals(Color.parseColor("#E74C3C"), data.getLineChartData().getLines().get(0).getColor());
        List<Column> columns = data.getColumnChartData().getColumns();
        assertEquals(12, columns.size());
        assertEquals(80f, columns.get(0).getValues().get(0).getValue(), 0.001);
        // Each month's column value and its bottom-axis value are both labelled with the month's
        // short name.
        assertEquals(Utils.getMonthShortName(0, forecast), new String(columns.get(0).getValues().get(0).getLabelAsChars()));
        assertEquals(Utils.getMonthShortName(0, forecast), new String(data.getAxisXBottom().getValues().get(0).getLabelAsChars()));
    }

    @Test
    public void sixMonthTrendEndsThisMonthAndTouchedValuesToastTheirAmount() {
        OverviewFragmentActivity overview = openOverview();
        overview.findViewById(R.id.trend).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent in = TestApp.started(overview, ForecastChart.class);
        // The forecast's line data travels as "month\namount" strings, oldest first.
        List<String> line = in.getStringArrayListExtra("line_data");
        int month = Calendar.getInstance().get(Calendar.MONTH);
        assertEquals(6, line.size());
        assertEquals(Utils.getMonthShortName(month, overview) + "\n0.0", line.get(5));
        // The first of six months ending at month is month-5, written as (month+7)%12 so it stays
        // non-negative. For example, month 2 (March) gives 9 (October).
        assertEquals(Utils.getMonthShortName((month + 7) % 12, overview) + "\n0.0", line.get(0));

        ForecastChart forecast = Robolectric.buildActivity(ForecastChart.class, in).setup().get();
        ComboLineColumnChartView chart = forecast.findViewById(R.id.chart);
        chart.selectValue(new SelectedValue(0, 5, SelectedValue.SelectedValueType.LINE));
        assertEquals(Utils.getMonthShortName(month, overview) + " " + forecast.getString(R.string.expenses) + " " + money("0.0"),
                ShadowToast.getTextOfLatestToast());
        // Selecting column 1 should toast text that includes the incomes label.
        chart.selectValue(new SelectedValue(1, 0, SelectedValue.SelectedValueType.COLUMN));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(forecast.getString(R.string.incomes)));
    }

    @Test
    public void pieLeavesZeroEntriesOutOfTheChartButListsThem() {
        // A zero amount gets no slice, so Rent alone takes 100.0%, while Gym is still listed with
        // "0%".
        PieChartActivity pie = Robolectric.buildActivity(PieChartActivity.class, chartIntent("Rent\n50", "Gym\n0")).setup().get();
        PieChartView chart = pie.findViewById(R.id.chart);
        assertEquals(1, chart.getPieChartData().getValues().size());
        assertEquals(Color.parseColor(PieChartActivity.colorarray[0]), chart.getPieChartData().getValues().get(0).getColor());
        ListView list = pie.findViewById(R.id.listview);
        assertEquals(Arrays.asList("Rent 100.0% " + money("50.0"), "Gym 0% " + money("0.0")), rows(list));
        // Gym is the second list row and takes colorarray[1], so list colours follow list
        // position, not slice position.
        assertEquals(Color.parseColor(PieChartActivity.colorarray[1]),
                ((TextView) list.getChildAt(1).findViewById(R.id.category_name)).getCurrentTextColor());
        // Touching slice 0 toasts "label: amount".
        chart.selectValue(new SelectedValue(0, 0, SelectedValue.SelectedValueType.NONE));
        assertEquals("Rent: " + money("50.0"), ShadowToast.getTextOfLatestToast());

        Intent noData = chartIntent();
        // The extra is removed entirely rather than left empty. With no extra the screen both
        // finishes and shows its no-data view.
        noData.removeExtra("chart_data");
        PieChartActivity empty = Robolectric.buildActivity(PieChartActivity.class, noData).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void barsScaleToTheLargestAmountAndSkipEmptyOnes() {
        // The largest amount, 200, fills a bar completely. Food is 50/200 = 0.25, Gym's zero gets
        // no row, and Tea's 1/200 = 0.005 is expected as 0.01.
        BarChartActivity bar = Robolectric.buildActivity(BarChartActivity.class,
                chartIntent("Rent\n200", "Gym\n0", "Tea\n1", "Food\n50")).setup().get();
        LinearLayout bars = bar.findViewById(R.id.container);
        assertEquals(3, bars.getChildCount());
        BorderProgressView rent = bars.getChildAt(0).findViewById(R.id.category_color);
        BorderProgressView tea = bars.getChildAt(1).findViewById(R.id.category_color);
        BorderProgressView food = bars.getChildAt(2).findViewById(R.id.category_color);
        assertEquals(1f, rent.getProgress(), 0.0001);
        assertEquals(Color.parseColor(PieChartActivity.colorarray[0]), rent.getBackgroundColor());
        assertEquals(0.25f, food.getProgress(), 0.0001);
        // Food is the third row yet takes colorarray[3], its position in the input, because the
        // skipped Gym entry still counts.
        assertEquals(Color.parseColor(PieChartActivity.colorarray[3]), food.getBackgroundColor());
        assertEquals(0.01f, tea.getProgress(), 0.0001);
        // Tea's bar is expected to have this translucent black background instead of a palette
        // colour.
        assertEquals(Color.argb(20, 0, 0, 0), tea.getBackgroundColor());

        // When every amount is zero, the title shows the no-transactions text and no rows are
        // added.
        BarChartActivity none = Robolectric.buildActivity(BarChartActivity.class, chartIntent("Gym\n0")).setup().get();
        assertEquals(none.getString(R.string.transactions_not_found), ((TextView) none.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(0, ((LinearLayout) none.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void stackBarGivesEachEntryItsShareInItsPositionsColour() {
        // Rent 30 and Food 70 make the list rows, and list colours follow
        // StackChartActivity.colorarray by position.
        StackChartActivity stack = Robolectric.buildActivity(StackChartActivity.class, chartIntent("Rent\n30", "Food\n70")).setup().get();
        ListView list = stack.findViewById(R.id.listview);
        shadowOf(list).populateItems();
        assertEquals(Color.parseColor(StackChartActivity.colorarray[1]),
                ((TextView) list.getChildAt(1).findViewById(R.id.category_name)).getCurrentTextColor());

        View bar = ((LinearLayout) stack.findViewById(R.id.stackedBarList)).getChildAt(0);
        // The bar is laid out 200 px wide before drawing, so its segment widths are based on a
        // real width.
        bar.layout(0, 0, 200, 40);
        Canvas canvas = new Canvas();
        bar.draw(canvas);
        // Rectangle 1 is the second one drawn, Food after Rent. It starts at 30% of 200 = 60 and
        // runs to the full width of 200.
        ShadowCanvas.RectPaintHistoryEvent food = shadowOf(canvas).getDrawnRect(1);
        assertEquals(60f, food.left, 0.001);
        assertEquals(200f, food.right, 0.001);
        assertEquals(Color.parseColor(StackChartActivity.colorarray[1]), food.paint.getColor());
    }
}
