/*
 * Callback receiving the category picked in a chart.
 */
package com.selrivik.android.billsbudgetplanner.charts;

public interface CategorySelectionListener {
	void onCategorySelected(CategoryData category);
}
