/*
 * Builds the More menu, a themed list of app sections that opens the matching screen when a row is
 * tapped. Sections already on the home screen tabs, read from Preferences, are left out of the
 * first five; the other five are always listed. Three parallel lists carry each row's title, icon
 * and colour resource ids to MoreListAdapter. The click handler maps a row back to its screen by
 * comparing the row id with those title ids.
 */
package com.selrivik.android.billsbudgetplanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.selrivik.android.billsbudgetplanner.adapter.MoreListAdapter;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.util.ArrayList;

public class MoreFragment extends Fragment {

    ListView listView;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // updateUI looks up the toolbar, header, header_line, add_to_list, mainLayout and android
        // list ids in this layout, so all of them must be present.
        return inflater.inflate(R.layout.listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so getView in updateUI returns the inflated layout.
        context = getActivity();
        updateUI();
    }

    private void updateUI() {
        View rootView = getView();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.more);

        // Index i of titles, srcImages and colors describes the same row, so each section adds to
        // all three together.
        ArrayList<Integer> titles = new ArrayList<>();
        ArrayList<Integer> srcImages = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        ArrayList<Integer> exTitles = new ArrayList<>();

        // The home tab setting is a comma-separated list of integers compared against string
        // resource ids. Each item is trimmed; a non-numeric item, including an empty one, makes
        // parseInt throw.
        String[] exTabs = Preferences.getHomeScreenTabs(context).split(",");
        for (int i = 0; i < exTabs.length; i++) {
            exTitles.add(Integer.parseInt(exTabs[i].trim()));
        }

        // For example, when the home tabs hold the accounts and budget ids, this list gets
        // incomes, expenses and overview, followed by the five fixed sections, for eight rows in
        // all.
        if (!exTitles.contains(R.string.accounts)) {
            titles.add(R.string.accounts);
            srcImages.add(R.drawable.accounts);
            colors.add(R.color.accounts);
        }

        if (!exTitles.contains(R.string.incomes)) {
            titles.add(R.string.incomes);
            srcImages.add(R.drawable.income);
            colors.add(R.color.income);
        }

        if (!exTitles.contains(R.string.expenses)) {
            titles.add(R.string.expenses);
            srcImages.add(R.drawable.expense);
            colors.add(R.color.expense);
        }

        if (!exTitles.contains(R.string.budget)) {
            titles.add(R.string.budget);
            srcImages.add(R.drawable.budget_icon);
            colors.add(R.color.budget);
        }

        if (!exTitles.contains(R.string.overview)) {
            titles.add(R.string.overview);
            srcImages.add(R.drawable.overview);
            colors.add(R.color.overview);
        }

        // These five sections are added whatever the home tabs hold.
        titles.add(R.string.bills);
        srcImages.add(R.drawable.bills_icon);
        colors.add(R.color.bills);

        titles.add(R.string.statistics);
        srcImages.add(R.drawable.reports);
        colors.add(R.color.statistics);

        titles.add(R.string.categories);
        srcImages.add(R.drawable.category);
        colors.add(R.color.category);

        titles.add(R.string.permission_contacts);
        srcImages.add(R.drawable.contacts_1);
        colors.add(R.color.contact);

        titles.add(R.string.settings);
        srcImages.add(R.drawable.settings);
        colors.add(R.color.settings);


        rootView.findViewById(R.id.header_line).setVisibility(View.GONE);
        rootView.findViewById(R.id.add_to_list).setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(new MoreListAdapter(context, titles, srcImages, colors));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The row id is compared against title resource ids; an id matching none of them
                // starts nothing. Incomes and expenses open the same screen and differ only in the
                // payment type, passed as a string.
                if (id == R.string.accounts)
                    startActivity(new Intent(context, AccountFragmentActivity.class));
                else if (id == R.string.incomes) {
                    Intent intent = new Intent(context, PaymentsListFragmentActivity.class);
                    intent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
                    startActivity(intent);
                } else if (id == R.string.expenses) {
                    Intent intent = new Intent(context, PaymentsListFragmentActivity.class);
                    intent.putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
                    startActivity(intent);
                } else if (id == R.string.budget) {
                    startActivity(new Intent(context, BudgetListFragmentActivity.class));
                } else if (id == R.string.bills) {
                    startActivity(new Intent(context, BillsList.class));
                } else if (id == R.string.statistics) {
                    startActivity(new Intent(context, Statistics.class));
                } else if (id == R.string.overview) {
                    startActivity(new Intent(context, OverviewFragmentActivity.class));
                } else if (id == R.string.categories) {
                    startActivity(new Intent(context, CategoryList.class));
                } else if (id == R.string.permission_contacts) {
                    startActivity(new Intent(context, ContactsList.class));
                } else if (id == R.string.settings) {
                    startActivity(new Intent(context, Preferences.class));
                }
            }
        });

        LinearLayout mainLayout = rootView.findViewById(R.id.mainLayout);
        RelativeLayout headerLayout = rootView.findViewById(R.id.header);

        AppTheme appTheme = Preferences.getAppTheme(context);
        // This is the default divider colour. A dark theme replaces it with the theme background,
        // along with the layout, toolbar and title colours.
        Drawable divider = new ColorDrawable(getResources().getColor(R.color.background_color));

        if (Preferences.getIsDarkTheme(context)) {
            mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
            headerLayout.setBackgroundColor(appTheme.getBackgroundColor());
            toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
            mTitle.setTextColor(appTheme.getTextColor());
            divider = new ColorDrawable(appTheme.getBackgroundColor());
        }
        listView.setDivider(divider);
        // The value 12 is converted through Utils.getDipsFromPixel to set the gap between rows.
        listView.setDividerHeight(Utils.getDipsFromPixel(12, context));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
