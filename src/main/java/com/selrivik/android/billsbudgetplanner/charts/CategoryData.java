/*
 * Holds one chart category (id, label, color, amount) and orders categories by amount, largest
 * first, then by name.
 */
package com.selrivik.android.billsbudgetplanner.charts;

public class CategoryData implements Comparable<CategoryData> {

	public int id;
	public String name;
	public int color  ;
	public double value; 
	public double[] values;
	
	public CategoryData(int id, String name, int color, double value) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.value = value;
	}

	/**
	 * The larger value sorts first; equal values are ordered by name.
	 */
	@Override
	public int compareTo(CategoryData another) {
		int multiplier = -1;
		
		if (value == another.value) {
			multiplier = 1;
		} else {
			multiplier = value > another.value ? -1 : 1;
		}
		
		// Equal amounts fall through to name order, e.g. two 50.0 entries sort alphabetically; a
		// null name throws at that point.
		if (value != another.value)
			return multiplier;
		
		return name.compareTo(another.name);
	}
	
}
