/*
 * Checks under Robolectric that the daily alarm opens the TodayQuote screen at most once a day,
 * that it steps through the quotes by the saved index and wraps at the end, and that it stays
 * silent for a language other than "en" or with the quote setting off. alarm() fires the
 * AlarmReceiver and drains the main looper before reading the next started activity. shown()
 * checks that intent, builds the screen from it, reads the two text views and closes the screen.
 * Later steps in a test depend on preferences written by earlier ones, such as the last-shown
 * date.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.reminder.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyQuoteTest {
    private final Context context = TestApp.context();

    /** The daily alarm goes off; returns the screen it opened, if any. */
    private Intent alarm() {
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        // Idling the main looper delivers the broadcast that sendBroadcast only queued; without it
        // the receiver would not have run yet and no started activity would be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Null means the receiver opened nothing, which is how the tests assert that no quote was
        // shown.
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /** Opens the quote screen the alarm asked for and returns its quote and author. */
    private String shown(Intent started) {
        assertEquals(TodayQuote.class.getName(), started.getComponent().getClassName());
        // The activity is started from a receiver rather than from an activity, so the test
        // requires FLAG_ACTIVITY_NEW_TASK on the intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        TodayQuote screen = Robolectric.buildActivity(TodayQuote.class, started).setup().get();
        // Quote and author are joined with "|" so that one assertion covers both views; the
        // expected quotes end in two newlines before the separator.
        String text = ((TextView) screen.findViewById(R.id.quote)).getText() + "|" + ((TextView) screen.findViewById(R.id.author)).getText();
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
        return text;
    }

    @Test
    public void theAlarmOpensTodaysQuoteOnceADay() {
        // With no saved date or index the first alarm shows the first quote and records today, so
        // a second alarm on the same day starts nothing.
        assertEquals("Inflation is taxation without legislation\n\n|Milton Friedman", shown(alarm()));
        assertTrue(Utils.isSameDayForQuote(context));
        assertNull(alarm());
    }

    @Test
    public void aNewDayMovesToTheNextQuoteAndWrapsAtTheEnd() {
        // One day earlier in milliseconds, so the saved date is no longer today and the next alarm
        // moves on to another quote.
        DateSerializer yesterday = new DateSerializer(System.currentTimeMillis() - 86400000L);
        Preferences.setLastQuoteShownDate(context, yesterday.getSerializedDate());
        // With index 2 saved, the alarm shows the quote it moves on to from that index.
        Preferences.saveDailyQuoteIndex(context, 2);
        assertEquals("A budget is telling your money where to go instead of wondering where it went\n\n|Dave Ramsey", shown(alarm()));

        Preferences.setLastQuoteShownDate(context, yesterday.getSerializedDate());
        // An index far past the end of the list makes the alarm wrap to the first quote and store
        // 0, as the two assertions below show.
        Preferences.saveDailyQuoteIndex(context, 1000);
        assertEquals("Beware of little expenses. A small leak will sink a great ship\n\n|Benjamin Franklin", shown(alarm()));
        assertEquals(0, Preferences.getDailyQuoteIndex(context));
    }

    @Test
    public void noQuoteInOtherLanguagesOrWithTheSettingOff() {
        // The language is set back to "en" straight after, so the rest of the test checks only the
        // effect of the setting.
        Preferences.setLanguageCode(context, "fr");
        assertNull(alarm());
        Preferences.setLanguageCode(context, "en");
        // Switched off in the settings, reached from the app's start.
        Preferences settings = SettingsTest.openSettings(SettingsTest.openHome());
        LanguageAndCurrencyTest.clickPreference(settings, R.string.preference_quote);
        assertFalse(Preferences.getIsDailyQuoteOn(context));
        assertNull(alarm());
        // With the setting off the alarm shows nothing and records no date, which stays 0.
        assertEquals(0, Preferences.getLastQuoteShownDate(context));
    }
}
