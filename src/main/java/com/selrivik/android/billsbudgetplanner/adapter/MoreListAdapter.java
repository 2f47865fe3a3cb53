/*
 * Fills a list of menu rows from three parallel lists that must share one index: a string resource
 * for the title, a drawable resource for the icon and a background resource behind the icon. The
 * theme, dark-mode flag and API level are read once in the constructor and applied to every row in
 * getView.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;

public class MoreListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	Context context;
	/**
	 * Holds string resource ids, which are passed to setText(int) and also returned by getItemId.
	 */
	ArrayList<Integer> names;
	ArrayList<Integer> images;
	ArrayList<Integer> colors;

	AppTheme appTheme;

	boolean isGreaterThanLollipop;
	boolean isDarkTheme;

	public MoreListAdapter(Context context, ArrayList<Integer> names,
			ArrayList<Integer> images, ArrayList<Integer> colors) {
		this.context = context;
		this.names = names;
		this.images = images;
		this.colors = colors;

		this.appTheme = Preferences.getAppTheme(context);
		if (Build.VERSION.SDK_INT >= 21) {
			isGreaterThanLollipop = true;
		}

		this.isDarkTheme = Preferences.getIsDarkTheme(this.context);
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return names.get(i);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View row = view;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.more_adapter_item, viewGroup,
					false);
		}

		TextView title = (TextView) row.findViewById(R.id.item_title);
		ImageView txtdesc = (ImageView) row.findViewById(R.id.priority_color);
		title.setText(names.get(i));
		// A text colour of 0 leaves the layout's own colour.
		if (appTheme.getTextColor() != 0) {
			title.setTextColor(appTheme.getTextColor());
		}
		try {
			// API 21 and later resolve the drawable against the application theme. A failed lookup
			// is printed, and the row is still returned without a new icon.
			if (isGreaterThanLollipop) {
				txtdesc.setImageDrawable(context.getResources().getDrawable(
						images.get(i), context.getApplicationContext().getTheme()));
			} else {
				txtdesc.setImageDrawable(context.getResources().getDrawable(
						images.get(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The icon background colour is applied only in the light theme.
		if (!isDarkTheme) {
			txtdesc.setBackgroundResource(colors.get(i));
		}
		row.setBackgroundResource(appTheme.getListDrawable());
		// These padding values are raw pixels, not dp.
		row.setPadding(12, 18, 12, 18);

		return row;
	}

}
