/*
 * Groups the category list with its total, maximum and average; callers set max and avg after
 * construction.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {
	public List<CategoryData> items = new ArrayList<CategoryData>();
	public double max, avg, sum = 0;
	
	public CategorySeries() {
	}

	public CategorySeries(double sum, List<CategoryData> categoryData) {
		this.sum = sum;
		this.items = categoryData;
	}

}
