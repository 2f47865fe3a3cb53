/*
 * Drives the settings screen through Robolectric to check that picking a language or a currency
 * goes through the list activities and comes back as stored preference values and summaries. Each
 * step clicks a preference, builds the list activity from the intent that click started, clicks a
 * row, then hands the list's result back to settings by hand with receiveResult. The static
 * helpers askedFor, clickPreference and summary are also called from LocksTest, so changing how
 * they behave affects both files.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.db.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndCurrencyTest {

    @Test
    public void settingsChangeLanguageAndCurrency() {
        TestApp.firstRunDone();
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();

        clickPreference(settings, R.string.preference_lang);
        // Settings opens the list with startActivityForResult, so askedFor returns the intent
        // together with the request code checked next.
        ShadowActivity.IntentForResult asked = askedFor(settings);
        assertEquals(LanguageList.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1892, asked.requestCode);
        assertTrue(asked.intent.hasExtra("pref_call"));
        LanguageList langs = Robolectric.buildActivity(LanguageList.class, asked.intent).setup().get();
        // The row text is matched with its trailing space, while the summary check below trims it.
        FirstRunTest.clickRow(langs.getListView(), "Français ");
        assertEquals(1893, shadowOf(langs).getResultCode());
        assertTrue(langs.isFinishing());
        // Opened from settings, the language list must only finish with a result and start no
        // further screen.
        assertEquals(null, shadowOf(langs).getNextStartedActivity());
        // Robolectric does not pass results between activities, so the list's result code and
        // intent are delivered to settings here, which runs its onActivityResult as a device
        // would.
        shadowOf(settings).receiveResult(asked.intent, 1893, shadowOf(langs).getResultIntent());
        assertEquals("fr", Preferences.getLanguageCode(settings));
        assertEquals("Français", summary(settings, R.string.preference_lang).trim());

        clickPreference(settings, R.string.preference_currency);
        asked = askedFor(settings);
        assertEquals(CurrencyList.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(1892, asked.requestCode);
        CurrencyList currencies = Robolectric.buildActivity(CurrencyList.class, asked.intent).setup().get();
        FirstRunTest.clickRow(currencies.getListView(), "CHF");
        assertEquals(1893, shadowOf(currencies).getResultCode());
        assertEquals(null, shadowOf(currencies).getNextStartedActivity());
        shadowOf(settings).receiveResult(asked.intent, 1893, shadowOf(currencies).getResultIntent());
        // For a listed currency the summary is the bare code; for a custom one it becomes "CUSTOM
        // - " followed by the typed text, as the next test checks.
        assertEquals("CHF", summary(settings, R.string.preference_currency));
        // From settings nothing is seeded.
        assertEquals(0, FirstRunTest.count(Account.CONTENT_URI));
    }

    @Test
    public void customCurrencyAsksForItsSymbol() {
        // The pref_call extra is set as settings sets it, so the list behaves as if opened from
        // settings without building the settings screen.
        Intent fromSettings = new Intent(TestApp.context(), CurrencyList.class).putExtra("pref_call", true);
        CurrencyList list = Robolectric.buildActivity(CurrencyList.class, fromSettings).setup().get();
        FirstRunTest.clickRow(list.getListView(), "CUSTOM");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.BenutzerdefinierteWaehrung),
                ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // No only dismisses the dialog; the list stays open for another choice.
        dialog.findViewById(R.id.bmessageDialogNo).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(list.isFinishing());

        // An empty text saves nothing but still closes the list.
        FirstRunTest.clickRow(list.getListView(), "CUSTOM");
        // Yes is pressed with the text field left as the fresh dialog shows it.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        assertTrue(list.isFinishing());
        // With empty text the symbol keeps its default "$" and the stored custom text stays empty.
        assertEquals("$", Preferences.getCurrencySymbol(list));
        assertEquals("", Preferences.getCustomCurrency(list));

        // A new list is built because the previous one is already finishing.
        list = Robolectric.buildActivity(CurrencyList.class, fromSettings).setup().get();
        FirstRunTest.clickRow(list.getListView(), "CUSTOM");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.passwordtext)).setText("BTC");
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        assertEquals(1893, shadowOf(list).getResultCode());
        assertEquals("CUSTOM", Preferences.getCurrencySymbol(list));
        assertEquals("BTC", Preferences.getCustomCurrency(list));
        // A fresh settings screen is built so its summary is computed from the stored values.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        assertEquals("CUSTOM - BTC", summary(settings, R.string.preference_currency));

        // The text is offered again next time.
        list = Robolectric.buildActivity(CurrencyList.class, fromSettings).setup().get();
        FirstRunTest.clickRow(list.getListView(), "CUSTOM");
        // The dialog is prefilled with the text saved by the previous round.
        assertEquals("BTC", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.passwordtext)).getText().toString());
    }

    /**
     * startActivityForResult is recorded both in the plain started queue and in the for-result
     * queue; the plain entry is consumed first so later getNextStartedActivity checks on the same
     * activity do not pick it up.
     */
    static ShadowActivity.IntentForResult askedFor(Activity from) {
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    static void clickPreference(Preferences settings, int key) {
        // Idles the main looper so the preference list is built before its adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference wanted = settings.findPreference(settings.getString(key));
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity, as the adapter's items are the Preference objects themselves.
            if (adapter.getItem(i) == wanted) {
                // Clicks through the list view's item click path, the same one a tap on the row
                // takes.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Fails the test when the preference for that key is not among the shown rows.
        throw new AssertionError("no preference " + settings.getString(key));
    }

    static String summary(Preferences settings, int key) {
        return settings.findPreference(settings.getString(key)).getSummary().toString();
    }
}
