/*
 * Fills list rows with a category's name in its own color, its formatted amount and its share of a
 * total given through setSum. Rows are reused through a ViewHolder kept in each view's tag, and
 * amount and percent take the app theme's text color.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.List;

public class CategoryStatsAdapter extends ArrayAdapter<CategoryData> {

	/**
	 * Caches a row's three TextViews so findViewById runs once per inflated view rather than on
	 * every bind.
	 */
	class ViewHolder {
		public TextView categoryName;
		public TextView categoryPercent;
		public TextView categoryAmount;

		public ViewHolder(View v) { 
			categoryName = (TextView) v.findViewById(R.id.category_name);
			categoryPercent = (TextView) v.findViewById(R.id.category_percent);
			categoryAmount = (TextView) v.findViewById(R.id.category_amount);
		}
	}
 
	Context context; 

	LayoutInflater inflater;
 
	double sum; 
	int selectedId = -1;
	
	AppTheme appTheme;

	public CategoryStatsAdapter(Context context, int resource,
			int listItemLayoutResId, List<CategoryData> data) {
		super(context, resource, listItemLayoutResId, data);
		this.context = context;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appTheme = Preferences.getAppTheme(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;

		// The row layout is fixed here; the resource ids passed to the constructor go only to the
		// ArrayAdapter superclass.
		if (item == null) {
			int resId = R.layout.emanager_list_item_pie_chart;
			item = inflater.inflate(resId, null);
			item.setTag(new ViewHolder(item));
		}

		ViewHolder viewHolder = (ViewHolder) item.getTag();

		CategoryData d = getItem(position);

		viewHolder.categoryName.setText(d.name);
		viewHolder.categoryName.setTextColor(d.color);
		viewHolder.categoryAmount.setText(Preferences.getFormattedCurrency(context,""+d.value));

		// The share uses the sum from setSum, which must be set before rows are shown; e.g. 25 of
		// 200 prints 12.5% with the default locale's decimal separator. Zero or negative amounts
		// print 0%.
		if (d.value > 0) {
			viewHolder.categoryPercent.setText(String.format("%.1f",
					(d.value / sum) * 100) + "%");
		} else {
			viewHolder.categoryPercent.setText("0%");
		} 

		viewHolder.categoryPercent.setTextColor(appTheme.getTextColor());
		viewHolder.categoryAmount.setTextColor(appTheme.getTextColor());
		
		item.setBackgroundResource(android.R.color.transparent);
		return item;
	}

	public void setSelectedItem(int categoryId) {
		selectedId = categoryId;
		notifyDataSetChanged();
	}

	public void setSum(double sum) {
		this.sum = sum; 
	}
}
