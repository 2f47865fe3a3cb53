/*
 * Views implementing this receive series data and a selection listener.
 */
package com.selrivik.android.billsbudgetplanner.charts;

public interface CategorSeriesRenderer {
	void setChartData(CategorySeries chartData);

	void setCategorySelectionListener(CategorySelectionListener selectionListener); 
}
