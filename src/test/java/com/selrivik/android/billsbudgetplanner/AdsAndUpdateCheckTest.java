/*
 * Robolectric tests for ads and the Play update check on the two home screens, each reached the
 * way the app reaches it: MainActivity is launched, the home activity it started is captured, and
 * that activity is built from the captured intent. The upgraded flag set through
 * Preferences.setIsUpgraded decides whether ad areas are filled and whether leaving the home
 * starts AdActivity. So each test checks the not-upgraded case first, then sets the flag and
 * launches a fresh home to check the upgraded case.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The consent request, banner and exit ads (stand-ins) and the Play update check on the home screens. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndUpdateCheckTest {
    private final Context c = TestApp.context();

    @Before
    public void setUp() {
        // Runs before every test, ahead of any activity launch, so MainActivity always starts with
        // the first run marked done by TestApp.
        TestApp.firstRunDone();
    }

    /**
     * Returns a home activity built from the intent MainActivity actually started, so it gets the
     * same extras; clearing MainActivity's queue of started activities keeps that intent from
     * being found again by later checks.
     */
    private <T extends Activity> T home(Class<T> expected) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = TestApp.started(main, expected);
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void tabbedHomeGetsConsentAndOneBannerOnlyWhenNotUpgraded() {
        // Storing "2" as the home screen style is what makes MainActivity start HomeTabsLayout
        // here, the class home() expects.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putString(c.getString(R.string.preference_home_screen_style), "2").commit();
        HomeTabsLayout home = home(HomeTabsLayout.class);
        // The activity's own ad area; the pages hold ad areas of their own under the same id.
        ViewGroup ads = home.adLayout;
        assertEquals(View.VISIBLE, ads.getVisibility());
        // Consent and the earlier-consent check both reach the SDK start; it runs once.
        assertEquals(1, ads.getChildCount());
        AdView banner = ads.findViewById(R.id.adView);
        // The banner view is added to the ad area but is expected to stay hidden in this test.
        assertEquals(View.GONE, banner.getVisibility());

        // After upgrading, a new home is launched; its ad area is collapsed to zero height and
        // gets no banner at all.
        Preferences.setIsUpgraded(c, true);
        home = home(HomeTabsLayout.class);
        ads = home.adLayout;
        assertEquals(0, ads.getLayoutParams().height);
        assertEquals(0, ads.getChildCount());
    }

    @Test
    public void leavingTheSingleHomeShowsTheExitAdOnlyWhenNotUpgraded() {
        HomeSingleLayout home = home(HomeSingleLayout.class);
        assertTrue(home.findViewById(R.id.menu_income).isShown());
        // Not upgraded: pressing back both finishes the home and starts AdActivity for the exit
        // ad.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        Intent exitAd = TestApp.started(home, AdActivity.class);
        // No interstitial is served, so the ad screen closes at once.
        assertTrue(Robolectric.buildActivity(AdActivity.class, exitAd).setup().get().isFinishing());

        Preferences.setIsUpgraded(c, true);
        home = home(HomeSingleLayout.class);
        home.onBackPressed();
        assertTrue(home.isFinishing());
        // Upgraded: back still finishes the home but starts nothing else.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void updateCheckWithoutThePlayStoreFailsQuietly() {
        Preferences.setIsUpgraded(c, true);
        HomeSingleLayout home = home(HomeSingleLayout.class);
        // TestApp.waitFor is given a condition that is already true; the assertions below then
        // expect the update check to be marked done.
        TestApp.waitFor(() -> true);
        assertTrue(home.isCheckUpdateDone);
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
        // Without the Play Store the check ends without error: no update version is recorded as
        // shown, nothing is started, and the home menu stays visible.
        assertEquals(0, Preferences.getLastUpdateVersionShown(c));
        assertTrue(home.findViewById(R.id.menu_quick_view).isShown());
    }
}
