/*
 * Exercises the app's two locks, a text password kept through Preferences and a drawn pattern kept
 * through SecurityPrefs, from setting them up to being asked for them when MainActivity starts.
 * Password tests type into AddPassword's fields, press save or cancel, then read the latest toast
 * and the stored values; at start the password is typed into the latest dialog. Pattern tests go
 * through PatternLock, which starts LockPatternActivity for a result; answer() plays that screen
 * and returns its result by hand, so one answer() call is needed for each pattern screen
 * PatternLock opens. Every test begins with the first run marked done.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AddPassword;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocksTest {

    /**
     * Runs before each test so every start from MainActivity is past the first run and reaches the
     * lock checks.
     */
    @Before
    public void firstRunDone() {
        TestApp.firstRunDone();
    }

    /** Settings, then Security (upgraded), then its row with the given title. */
    private Activity openFromSecurity(int row, Class<?> expected) {
        // The upgraded flag is set before settings are built, as the path through Security is
        // taken with it on.
        Preferences.setIsUpgraded(TestApp.context(), true);
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        LanguageAndCurrencyTest.clickPreference(settings, R.string.preference_security);
        // Each screen is built from the intent its predecessor started, so extras passed along the
        // chain reach the next activity.
        Security security = Robolectric.buildActivity(Security.class, TestApp.started(settings, Security.class)).setup().get();
        FirstRunTest.clickRow(security.getListView(), security.getString(row));
        // asSubclass lets one helper build either AddPassword or PatternLock from the class it is
        // given.
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), TestApp.started(security, expected)).setup().get();
    }

    private static void fillPassword(AddPassword screen, String old, String password, String again, String hint) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password_again)).setText(again);
        ((EditText) screen.findViewById(R.id.hint)).setText(hint);
    }

    /**
     * Types into the dialog shown last and presses its Yes button.
     */
    private static void enterPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwordtext)).setText(password);
        dialog.findViewById(R.id.bmessageDialogYes).performClick();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvmessagedialogtext)).getText().toString();
    }

    @Test
    public void passwordSetFromSecurityIsAskedAtStart() {
        AddPassword add = (AddPassword) openFromSecurity(R.string.password_title, AddPassword.class);
        // With no password saved the old-password row is hidden, as there is nothing to confirm.
        assertEquals(View.GONE, add.findViewById(R.id.old_password_row).getVisibility());
        fillPassword(add, "", "secret1", "secret1", "my cat");
        add.findViewById(R.id.save).performClick();
        assertTrue(add.isFinishing());
        // Stored as typed; the start-up check below accepts the same value.
        assertEquals("secret1", Preferences.getPassword(add));
        assertEquals("my cat", Preferences.getPasswordHint(add));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the password is pending, start opens no screen and shows the password dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.enter_password), dialogMessage());
        enterPassword("secret1");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Only after the correct password does start open the single-layout home.
        TestApp.started(main, HomeSingleLayout.class);
    }

    @Test
    public void newPasswordNeedsFiveCharactersTypedTwice() {
        // Three invalid saves in a row, each with its own toast: empty fields, a password that is
        // too short, and two entries that differ.
        AddPassword add = Robolectric.buildActivity(AddPassword.class).setup().get();
        fillPassword(add, "", "", "", "");
        add.findViewById(R.id.save).performClick();
        assertEquals(add.getString(R.string.empty_newpassword), ShadowToast.getTextOfLatestToast());
        // "abcd" has four characters, one short of the five the test name requires.
        fillPassword(add, "", "abcd", "abcd", "");
        add.findViewById(R.id.save).performClick();
        assertEquals(add.getString(R.string.newpassword_length), ShadowToast.getTextOfLatestToast());
        fillPassword(add, "", "abcde", "abcdf", "");
        add.findViewById(R.id.save).performClick();
        assertEquals(add.getString(R.string.password_notmatch), ShadowToast.getTextOfLatestToast());
        // None of the failed saves stored a password, and the screen stays open for another try.
        assertNull(Preferences.getPassword(add));
        assertFalse(add.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheMessageAndHintThenNoAndBackClose() {
        Preferences.savePassword(TestApp.context(), "secret1");
        Preferences.savePasswordHint(TestApp.context(), "my cat");
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = start.get();
        // "secret" differs from the saved "secret1" by its last character.
        enterPassword("secret");
        assertEquals(main.getString(R.string.incorrect_password), dialogMessage());
        // A wrong entry also shows the saved hint in a toast, as the hint label followed by " : "
        // and the hint.
        assertEquals(main.getString(R.string.hint) + " : my cat", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A notification reaching the screen behind the dialog does not open the home screen.
        start.newIntent(new Intent().putExtra("message", "Bills due"));
        // Even with the new intent, nothing is started until the right password is given.
        assertNull(shadowOf(main).getNextStartedActivity());
        enterPassword("secret1");
        TestApp.started(main, HomeSingleLayout.class);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No on the password dialog closes the start screen without opening anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogNo).performClick();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A Back key sent to the dialog has the same effect as No.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void changingOrDisablingThePasswordNeedsTheOldOne() {
        Preferences.savePassword(TestApp.context(), "secret1");
        AddPassword change = Robolectric.buildActivity(AddPassword.class).setup().get();
        assertEquals(View.VISIBLE, change.findViewById(R.id.old_password_row).getVisibility());
        // A wrong old password blocks the change and leaves the saved one in place.
        fillPassword(change, "wrong1", "newpass", "newpass", "");
        change.findViewById(R.id.save).performClick();
        assertEquals(change.getString(R.string.incorrect_passwd), ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", Preferences.getPassword(change));
        fillPassword(change, "secret1", "newpass", "newpass", "");
        change.findViewById(R.id.save).performClick();
        assertEquals("newpass", Preferences.getPassword(change));
        assertTrue(change.isFinishing());

        AddPassword disable = Robolectric.buildActivity(AddPassword.class).setup().get();
        // Cancel with empty new fields disables the password, but only when the old one matches;
        // the first try uses the outdated "secret1".
        fillPassword(disable, "secret1", "", "", "");
        disable.findViewById(R.id.cancel).performClick();
        assertEquals(disable.getString(R.string.incorrect_passwd), ShadowToast.getTextOfLatestToast());
        fillPassword(disable, "newpass", "", "", "");
        disable.findViewById(R.id.cancel).performClick();
        assertEquals(disable.getString(R.string.disabled), ShadowToast.getTextOfLatestToast());
        assertNull(Preferences.getPassword(disable));
        // With no password left, start goes straight to home.
        TestApp.started(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeSingleLayout.class);
    }

    // ---- pattern lock ----

    /**
     * Runs the pattern screen PatternLock asked for, taps the cells (1-9) and OK once per pattern
     * (no pattern: Back), and hands its result back.
     */
    private static void answer(PatternLock lock, String... patterns) {
        // PatternLock asks for the pattern with startActivityForResult, so askedFor yields that
        // intent.
        ShadowActivity.IntentForResult asked = LanguageAndCurrencyTest.askedFor(lock);
        assertEquals(LockPatternActivity.class.getName(), asked.intent.getComponent().getClassName());
        LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, asked.intent).setup().get();
        // An empty pattern list means leaving the screen with Back instead of drawing.
        if (patterns.length == 0) screen.onBackPressed();
        for (String pattern : patterns) {
            // Each digit is tapped as the cell with that label, so "1235" taps cells 1, 2, 3 and 5
            // in that order.
            for (char cell : pattern.toCharArray()) FirstRunTest.clickText(screen.getWindow().getDecorView(), "" + cell);
            // OK is pressed after each pattern, so creating a pattern takes two entries, one to
            // draw it and one to confirm it.
            FirstRunTest.clickText(screen.getWindow().getDecorView(), screen.getString(android.R.string.ok));
        }
        assertTrue(screen.isFinishing());
        // Whatever result and data the pattern screen set is passed back, so PatternLock decides
        // what follows.
        shadowOf(lock).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * With a pattern saved, start opens PatternLock, which is built from the intent start used.
     */
    private static PatternLock lockFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = TestApp.started(main, PatternLock.class);
        return Robolectric.buildActivity(PatternLock.class, next).setup().get();
    }

    @Test
    public void patternCreatedFromSecurityIsAskedAtStart() {
        Preferences.savePassword(TestApp.context(), "secret1");
        PatternLock create = (PatternLock) openFromSecurity(R.string.pattern_lock, PatternLock.class);
        // Drawn twice: once to choose the pattern and once to confirm it.
        answer(create, "1235", "1235");
        assertEquals(create.getString(R.string.pattern_lock_enabled), ShadowToast.getTextOfLatestToast());
        assertTrue(create.isFinishing());
        assertNotNull(SecurityPrefs.getPattern(create));
        // Creating the pattern removed the password saved before it.
        assertNull(Preferences.getPassword(create));

        PatternLock check = lockFromMain();
        answer(check, "1235");
        // The right pattern lets the check go on to home.
        TestApp.started(check, HomeSingleLayout.class);
    }

    @Test
    public void wrongPatternOrBackNeverReachesHome() {
        // Creates the pattern directly, without going through Security.
        answer(Robolectric.buildActivity(PatternLock.class).setup().get(), "1235", "1235");
        PatternLock check = lockFromMain();
        // After the fifth wrong try the pattern screen finishes, as answer asserts, and the check
        // finishes without opening home.
        answer(check, "1236", "1236", "1236", "1236", "1236");
        assertTrue(check.isFinishing());
        assertNull(shadowOf(check).getNextStartedActivity());

        check = lockFromMain();
        // No pattern given, so the pattern screen is left with Back.
        answer(check);
        assertTrue(check.isFinishing());
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void patternIsEditedAndDisabledAfterTheCurrentOne() {
        PatternLock create = Robolectric.buildActivity(PatternLock.class).setup().get();
        answer(create, "1235", "1235");
        char[] first = SecurityPrefs.getPattern(create);

        // With a pattern saved, PatternLock opens a menu dialog first; its negative button closes
        // the lock screen.
        PatternLock cancelled = Robolectric.buildActivity(PatternLock.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the looper so the work queued by the click runs before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        PatternLock edit = Robolectric.buildActivity(PatternLock.class).setup().get();
        // Item 0 is Edit: the current pattern is drawn first, then the new one twice.
        chooseFromMenu(edit, 0);
        answer(edit, "1235");
        answer(edit, "9876", "9876");
        // The stored pattern changed, and start now accepts the new one.
        assertFalse(Arrays.equals(first, SecurityPrefs.getPattern(edit)));
        answer(lockFromMain(), "9876");

        // A saved password makes AddPassword show the old-password row, which is filled with it
        // below.
        Preferences.savePassword(TestApp.context(), "secret1");
        AddPassword add = Robolectric.buildActivity(AddPassword.class).setup().get();
        fillPassword(add, "secret1", "secret2", "secret2", "");
        add.findViewById(R.id.save).performClick();
        // Setting a password clears the pattern.
        assertNull(SecurityPrefs.getPattern(add));

        // Clears the password so the next pattern is created with no password in place.
        Preferences.savePassword(TestApp.context(), null);
        create = Robolectric.buildActivity(PatternLock.class).setup().get();
        answer(create, "1235", "1235");
        PatternLock disable = Robolectric.buildActivity(PatternLock.class).setup().get();
        // Item 1 is Disable: once the current pattern is confirmed, the stored pattern is removed
        // and the lock screen closes.
        chooseFromMenu(disable, 1);
        answer(disable, "1235");
        assertNull(SecurityPrefs.getPattern(disable));
        assertTrue(disable.isFinishing());
        TestApp.started(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeSingleLayout.class);
    }

    /**
     * Checks the label at the given position before clicking it, so the index and its meaning stay
     * in step, then checks for the toast asking for the current pattern.
     */
    private static void chooseFromMenu(PatternLock lock, int which) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lock.getString(which == 0 ? R.string.edit : R.string.disable), menu.getListView().getAdapter().getItem(which));
        shadowOf(menu).clickOnItem(which);
        assertEquals(lock.getString(R.string.enter_present_pattern), ShadowToast.getTextOfLatestToast());
    }
}
