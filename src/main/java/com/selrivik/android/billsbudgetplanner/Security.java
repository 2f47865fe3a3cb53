/*
 * Shows a two-entry menu of lock options, one opening the password screen and one opening the
 * pattern lock screen. It reuses the generic list layout, hiding its add button and header line,
 * and recolours the screen for dark mode.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.adapter.CustomListAdapter;
import com.selrivik.android.billsbudgetplanner.add.AddPassword;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;

/**
 * As a ListActivity, it needs the list layout to contain a list view with the platform list id for
 * getListView to work.
 */
public class Security extends ListActivity {
    ListView listView;
    AppTheme appTheme;
    TextView mTitle;
    Toolbar toolbar;
    boolean isNoTitleCalled=false;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; a failure is ignored and the screen
        // carries on.
        if (isNoTitleCalled == false) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {

            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.listview);
        // Stored once here because updateUI reads the theme from this field.
        appTheme=Preferences.getAppTheme(getBaseContext());
        toolbar= (Toolbar) findViewById(R.id.toolbar);
        mTitle=(TextView)toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.security);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Hidden here, so this screen shows no header line in either theme.
        findViewById(R.id.header_line).setVisibility(View.GONE);
        listView = getListView();
        // Order matters: the click handler picks the target screen by index, so index 0 is the
        // password entry and index 1 is the pattern lock entry.
        ArrayList<String> listItems=new ArrayList<String>();
        listItems.add(this.getResources().getString(R.string.password_title));
        listItems.add(this.getResources().getString(R.string.pattern_lock));
        listView.setAdapter(new CustomListAdapter(this,listItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions other than 0 and 1 do nothing; only two entries exist.
                if(position==0){
                    startActivity(new Intent(getBaseContext(), AddPassword.class));
                }else if(position==1){
                    startActivity(new Intent(getBaseContext(), PatternLock.class));
                }
            }
        });
        updateUI();
    }
    private void updateUI() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout header=(RelativeLayout)findViewById(R.id.header);
        ColorDrawable color=new ColorDrawable(getResources().getColor(R.color.background_color));
        ((Button)findViewById(R.id.add_to_list)).setVisibility(View.GONE);
        if (Preferences.getIsDarkTheme(getBaseContext())) {
            layout.setBackgroundColor(appTheme.getBackgroundColor());
            header.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            // In dark mode dividers take the background colour; otherwise they use the resource
            // background colour.
            color=new ColorDrawable(appTheme.getBackgroundColor());
        }
        listView.setDivider(color);
        listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));
    }
}
