/*
 * Builds a scrolling list of color swatches in code, one row per entry of
 * PieChartActivity.colorarray, after applying the app language. Each row is filled with that color
 * and labelled with its index and the color string, so row 0 starts with "0 ".
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.charts.PieChartActivity;

public class GraphColors extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setLanguage(getBaseContext());
		ScrollView view = new ScrollView(this);
		LinearLayout main = new LinearLayout(this);
		main.setGravity(Gravity.CENTER);
		main.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The height is in raw pixels, so every swatch row is 50 px tall whatever the screen
		// density.
		lp.height = 50;
		for (int i = 0; i < PieChartActivity.colorarray.length; i++){
		TextView tv = new TextView(this);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so every
		// array entry must be a valid color string.
		tv.setBackgroundColor(Color.parseColor(PieChartActivity.colorarray[i]));
		tv.setText(i+" "+PieChartActivity.colorarray[i]);
		tv.setTextColor(Color.BLACK);
		main.addView(tv,lp);}
		view.addView(main);
		setContentView(view);
	}

}
