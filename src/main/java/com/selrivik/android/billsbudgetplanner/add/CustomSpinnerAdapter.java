/*
 * Spinner adapter that shows string items in the app's AppTheme colours. The closed spinner uses
 * the platform simple_spinner_item at 18 dip, and the drop-down list uses the app's spinner_item
 * layout. Each constructor fills the items array, which both view methods index by position, and
 * reads the theme once.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
	
	Context context;	
	/**
	 * Default empty array; each constructor replaces it with the real items.
	 */
	String[] items = new String[] {};
	AppTheme appTheme;
	boolean isDarkTheme;
	private int textSize = 40;
	
	public CustomSpinnerAdapter(final Context context, final int textViewResourceId, final String[] objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
		appTheme = Preferences.getAppTheme(context);
	}
	
	public CustomSpinnerAdapter(final Context context, final int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects.toArray(new String[objects.size()]);
		this.context = context;
		appTheme = Preferences.getAppTheme(context);
		// Only this constructor reads the dark-theme flag; the other two leave isDarkTheme false,
		// so their drop-down text always takes the edit-text colour.
		isDarkTheme = Preferences.getIsDarkTheme(context);
	}
	
	public CustomSpinnerAdapter(final Context context, final int textViewResourceId, int selector) {
		super(context, textViewResourceId, selector);
		// The same id is passed to the superclass as its layout resource and is read here as a
		// string-array resource that supplies the items.
		this.items = context.getResources().getStringArray(textViewResourceId);
		appTheme = Preferences.getAppTheme(context);
	}

	/**
	 * Builds the closed-spinner view; a new view is inflated only when there is no recycled
	 * convertView to reuse.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		}

		TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
		tv.setText(items[position]);
		// A zero edit-text colour means "not set", so the layout's default text colour is kept.
		if (appTheme.getEditTextFontColor() != 0)
			tv.setTextColor(appTheme.getEditTextFontColor());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		return convertView;
	}

	/**
	 * Builds each row of the open drop-down list from the app's spinner_item layout, reusing
	 * convertView when one is given.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.spinner_item, parent, false);
		}
		
		TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
		tv.setText(items[position]);		
		// Text is recoloured only when the theme has a non-zero edit-text colour. In dark theme
		// the row text then takes the theme's background colour instead of the edit-text colour.
		if (appTheme.getEditTextFontColor() != 0) {
			
			if (isDarkTheme)
				tv.setTextColor(appTheme.getBackgroundColor());
			else
				tv.setTextColor(appTheme.getEditTextFontColor());
		}
		return convertView;

	}
	
	
	
	/**
	 * Get the size of spinner text
	 *
	 * @return textSize
	 */
	public int getSpinnerTextSize() {
		return textSize;
	}

	/**
	 * Set the size of spinner text
	 *
	 * @param size of spinner text
	 */
	public void setSpinnerTextSize(int size) {
		this.textSize = size;
	}


}
