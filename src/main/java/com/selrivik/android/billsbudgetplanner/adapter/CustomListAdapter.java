/*
 * Adapts a list of strings to rows of R.layout.list_item, each showing one string in the theme's
 * text color over the theme's list drawable. The theme is read once, in the constructor, so a
 * later theme change needs a new adapter.
 */
package com.selrivik.android.billsbudgetplanner.adapter;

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

public class CustomListAdapter extends ArrayAdapter<String> {
    Context context;
    List<String> items;
    AppTheme appTheme;

    public CustomListAdapter(Context context, List<String> objects) {
        // The resource and text view ids are 0 because getView is overridden and inflates its own
        // layout.
        super(context, 0, 0, objects);
        this.context = context;
        this.items = objects;
        this.appTheme = Preferences.getAppTheme(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }
        // A recycled row keeps its old text and background, so both are set again on every call.
        TextView item_text = (TextView) convertView.findViewById(R.id.item_title);
        item_text.setText(items.get(position));
        item_text.setTextColor(appTheme.getTextColor());
        convertView.setBackgroundResource(appTheme.getListDrawable());
        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
