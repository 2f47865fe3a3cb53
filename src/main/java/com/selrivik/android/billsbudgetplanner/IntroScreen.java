/*
 * Runs a four-page swipeable intro before the language list. A ViewPager shows one inflated layout
 * per page, a row of text markers tracks the current page, and the Next button advances or, past
 * the last page, ends the intro. Once the intro has been completed or skipped, a preference makes
 * later launches go straight to the language list.
 */
package com.selrivik.android.billsbudgetplanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class IntroScreen extends AppCompatActivity {

    ViewPager vp;
    MyViewPagerAdapter myvpAdapter;
    LinearLayout Layout_bars;
    TextView bottomBars[];
    int[] screens;
    Button Next;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_main_screen);

        vp = (ViewPager) findViewById(R.id.view_pager);
        Layout_bars = (LinearLayout) findViewById(R.id.layoutBars);
        Next = (Button) findViewById(R.id.next);


        // Page order follows this array; the adapter count, the marker count and the last-page
        // check all come from its length.
        screens = new int[]{
                R.layout.intro_screen1,
                R.layout.intro_screen2,
                R.layout.intro_screen3,
                R.layout.intro_screen4
        };

        myvpAdapter = new MyViewPagerAdapter();
        vp.setAdapter(myvpAdapter);
        vp.addOnPageChangeListener(viewPagerPageChangeListener);

        // Already seen, so the intro is skipped; launchLangList also finishes this activity.
        if (Preferences.getIsSplashScreenShown(getBaseContext())){
            launchLangList();
            finish();
        }
        ColoredBars(0);
    }

    public void next(View v) {
        // getItem(+1) is the index after the current page: on page 2 it gives 3, which is below 4,
        // so the pager moves; on page 3 it gives 4 and the intro ends.
        int current = getItem(+1);
        if (current < screens.length) {
            vp.setCurrentItem(current);
        } else {
            launchLangList();
        }
    }

    public void skip(View v) {
        launchLangList();
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            ColoredBars(i);
            // On the last page the button reads Start instead of Next.
            if (i == screens.length - 1) {
                Next.setText(R.string.start);
            } else {
                Next.setText(getString(R.string.next));
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };


    /**
     * Rebuilds the marker row on every page change: one TextView per screen, all in the inactive
     * color for this position, then the current one gets a different glyph and the active color.
     * Both color arrays are indexed by page position, so each needs at least one entry per screen.
     */
    private void ColoredBars(int position) {
        int[] colorarray = getResources().getIntArray(R.array.dot_on_page_not_active);
        int[] colorsActive = getResources().getIntArray(R.array.dot_on_page_active);
        bottomBars = new TextView[screens.length];
        Layout_bars.removeAllViews();
        for (int i = 0; i < bottomBars.length; i++) {
            bottomBars[i] = new TextView(this);
            bottomBars[i].setTextSize(25);
            bottomBars[i].setText(Html.fromHtml("&#8728;") + "  ");
            Layout_bars.addView(bottomBars[i]);
            bottomBars[i].setTextColor(colorarray[position]);
        }
        if (bottomBars.length > 0) {
            bottomBars[position].setText(Html.fromHtml("&#10687") + "  ");
        }
        bottomBars[position].setTextColor(colorsActive[position]);

    }

    private int getItem(int i) {
        return vp.getCurrentItem() + i;
    }

    private void launchLangList() {
        // Saving the flag first makes the next launch skip the intro in onCreate.
        Preferences.setIsSplashScreenShown(IntroScreen.this, true);
        startActivity(new Intent(IntroScreen.this, LanguageList.class));
        finish();
    }


    /**
     * Each page view is inflated from screens[position] and added to the container;
     * instantiateItem returns the view itself, which is why isViewFromObject compares identity and
     * destroyItem removes that same object.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(screens[position], container, false);
            container.addView(v);
            return v;

        }

        @Override
        public int getCount() {
            return screens.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {

            View v = (View) obj;
            container.removeView(v);
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v == obj;
        }
    }
}
