/*
 * Robolectric tests walk the first-run path from MainActivity through the intro pager, the
 * language list and the currency list to the single-layout home screen. Each next screen is built
 * from the intent that TestApp.started returns for the screen before it. The choices made on the
 * way are checked through Preferences, and the seeded categories and accounts are checked in their
 * list screens. A second test leaves the intro early by its skip text. The static helpers click
 * list rows or visible text views and count content rows.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunGoesThroughIntroLanguageAndCurrencyToHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntroScreen intro = Robolectric.buildActivity(IntroScreen.class, TestApp.started(main, IntroScreen.class)).setup().get();
        ViewPager pager = intro.findViewById(R.id.view_pager);
        View next = intro.findViewById(R.id.next);
        // Each of the three clicks moves the pager on by one item. After them it sits on item 3,
        // where the button shows the start text and a fourth click finishes the intro.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(intro.getString(R.string.start), ((TextView) next).getText().toString());
        next.performClick();
        assertTrue(intro.isFinishing());

        LanguageList langs = Robolectric.buildActivity(LanguageList.class, TestApp.started(intro, LanguageList.class)).setup().get();
        // The row is matched against the adapter item itself, including the trailing space, and
        // the stored language name keeps that space.
        clickRow(langs.getListView(), "Deutsch ");
        assertEquals("de", Preferences.getLanguageCode(langs));
        assertEquals("Deutsch ", Preferences.getLanguageName(langs));

        CurrencyList currencies = Robolectric.buildActivity(CurrencyList.class, TestApp.started(langs, CurrencyList.class)).setup().get();
        clickRow(currencies.getListView(), "€");
        assertEquals("€", Preferences.getCurrencySymbol(currencies));
        Robolectric.buildActivity(HomeSingleLayout.class, TestApp.started(currencies, HomeSingleLayout.class)).setup();

        CategoryList categories = Robolectric.buildActivity(CategoryList.class).setup().get();
        ListView catList = categories.findViewById(android.R.id.list);
        // The test waits until the category list holds ten rows before it looks up Salary by its
        // title.
        TestApp.waitFor(() -> catList.getAdapter().getCount() == 10);
        View salary = row(catList, "Salary");
        assertEquals(Color.parseColor("#a122a9"),
                ((ColorDrawable) salary.findViewById(R.id.priority_color).getBackground()).getColor());

        AccountFragmentActivity accounts = Robolectric.buildActivity(AccountFragmentActivity.class).setup().get();
        ListView acList = accounts.findViewById(android.R.id.list);
        // The adapter may not be set yet when waiting starts, so it is null-checked before the
        // three rows are counted; row fails the test if any expected title is missing.
        TestApp.waitFor(() -> acList.getAdapter() != null && acList.getAdapter().getCount() == 3);
        row(acList, "Cash");
        row(acList, "Bank");
        row(acList, "Credit card");

        // Done once: the next start goes straight to the home screen.
        TestApp.started(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeSingleLayout.class);
    }

    @Test
    public void skipLeavesTheIntroForGood() {
        IntroScreen intro = Robolectric.buildActivity(IntroScreen.class).setup().get();
        // The skip control is found by its visible text, not by its id.
        clickText(intro.getWindow().getDecorView(), intro.getString(R.string.home_intro_skip));
        TestApp.started(intro, LanguageList.class);
        assertTrue(intro.isFinishing());
        // Shown once: MainActivity now goes on to the language list.
        TestApp.started(Robolectric.buildActivity(MainActivity.class).setup().get(), LanguageList.class);
    }

    /**
     * Compares the text with each adapter item using equals, so it matches only adapters whose
     * items are the strings themselves. It clicks the first match with a freshly built row view
     * and its id, and fails the test if no item matches.
     */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Builds each row view afresh with no recycled view and returns the first one whose item_title
     * text equals the title. The view is not attached to the list, so it serves only to inspect
     * contents.
     */
    static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) v.findViewById(R.id.item_title)).getText().toString())) return v;
        }
        throw new AssertionError("no row " + title);
    }

    /** Clicks the shown view whose text is the given one. */
    static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view " + text);
        view.performClick();
    }

    /**
     * Searches depth-first in child order. A view that is not shown ends the search of its whole
     * subtree, a TextView with equal text is returned, and otherwise each child of a ViewGroup is
     * searched, with the first hit winning.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Queries every row of the URI with no projection or selection and returns the row count;
     * try-with-resources closes the cursor even if counting throws.
     */
    static int count(Uri uri) {
        try (Cursor c = TestApp.context().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
