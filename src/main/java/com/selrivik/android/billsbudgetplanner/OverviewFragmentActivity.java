/*
 * Opens the overview screen: applies the saved theme, hides the title bar, sets the language, then
 * fills the container with a new OverviewFragment; the home button closes it.
 */
package com.selrivik.android.billsbudgetplanner;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Hosts OverviewFragment in R.id.fragment_container.
 */
public class OverviewFragmentActivity extends AppCompatActivity {
    /**
     * Starts false in each new instance, so every created activity makes the no-title request
     * once.
     */
    boolean isNoTitleCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window is built with the chosen theme.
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
        setContentView(R.layout.fragment_activity);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace, not add, so a recreated activity ends up with one fresh OverviewFragment in the
        // container rather than a second one stacked on the restored fragment.
        ft.replace(R.id.fragment_container, new OverviewFragment());
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
