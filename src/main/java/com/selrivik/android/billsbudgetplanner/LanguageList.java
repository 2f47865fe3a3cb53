/*
 * Shows the entries of the languages string array as a themed list. Tapping one saves its code and
 * name in Preferences and marks the language as chosen. onCreate splits each entry into a display
 * name and a bracketed code, kept in two lists with matching indexes that onListItemClick reads by
 * position. When the screen was opened with a pref_call extra it returns a result to its caller;
 * otherwise it goes on to the currency list.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.adapter.CustomListAdapter;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;

public class LanguageList extends ListActivity {
    private ListView listView;
    /**
     * langs and langCode are filled in the same loop, so index i of both refers to the same entry.
     * The adapter shows langs, so a list position indexes both lists.
     */
    ArrayList<String> langs = new ArrayList<>();
    ArrayList<String> langCode = new ArrayList<>();
    /**
     * Guards requestWindowFeature, which has to run before setContentView. Any exception it throws
     * is ignored.
     */
    boolean isNoTitleCalled = false;
    Context context;
    boolean is_payment_call = false;
    Toolbar toolbar;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the activity's views are built with it.
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);

        if (!isNoTitleCalled) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.lang_listview);
        context = this;

        // Only the presence of the key matters; its value is never read.
        if (getIntent().hasExtra("pref_call")) {
            is_payment_call = true;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.language);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.header_line).setVisibility(View.GONE);

        getListView().setOnCreateContextMenuListener(this);

        String[] langsar = getResources().getStringArray(R.array.languages);
        for (int i = 0; i < langsar.length; i++) {
            String currency = langsar[i];
            // Each entry must hold a '[' before a ']'. For a sample entry "Name[xx]" the code is
            // "xx" and the shown name is "Name". Without brackets, indexOf gives -1 and substring
            // throws.
            String code = currency.substring(currency.indexOf('[') + 1, currency.indexOf(']'));
            // replace removes only the bracket text, so any spaces around it stay in the shown
            // name.
            langs.add(currency.replace("[" + code + "]", ""));
            langCode.add(code);
        }


        Log.i("TAG", "___________________________________________________");
        Log.i("TAG", langsar.length + "    " + langsar.toString());
        Log.i("TAG", "___________________________________________________");
        Log.i("TAG", langs.size() + "     " + langs.toString());

        CustomListAdapter adapter = new CustomListAdapter(this, langs);
        listView = this.getListView();
        setListAdapter(adapter);

        updateUI();
    }

    private void updateUI() {

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.header);

        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        // This is the default divider colour. A dark theme swaps it for the theme background, so
        // rows are parted by background-coloured gaps.
        Drawable dr = new ColorDrawable(getResources().getColor(R.color.background_color));

        if (Preferences.getIsDarkTheme(context)) {
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            headerLayout.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());

            dr = new ColorDrawable(appTheme.getBackgroundColor());
        }
        listView.setDivider(dr);
        // The value 12 is passed through Utils.getDipsFromPixel to size the gap between rows.
        listView.setDividerHeight(Utils.getDipsFromPixel(12, getBaseContext()));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes both lists, so the saved code and name always belong to the same
        // entry.
        Preferences.setLanguageCode(context, langCode.get(position));
        Preferences.setLanguageName(context, langs.get(position));
        finishActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void finishActivity() {
        Preferences.setIsLanguageSelected(context, true);

        // Result code 1893 goes back with an empty intent when this screen was opened from
        // preferences; otherwise CurrencyList opens next. Either way this screen then closes.
        if (is_payment_call) {
            setResult(1893, new Intent());
        } else {
            Intent intent = new Intent(context, CurrencyList.class);
            startActivity(intent);
        }
        finish();
    }

}
