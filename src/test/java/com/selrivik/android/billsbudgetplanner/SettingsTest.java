/*
 * Robolectric tests that follow the settings screen the way a user reaches it, from MainActivity
 * through the tile home screen's menu. Each test checks that a setting changes the screens that
 * read it: the home layout and tabs, the currency and date formats, the default account and
 * category, the theme, the reminder alarm, the delete prompt, the amounts in lists and the rating
 * link. openHome and openSettings build that path, choose picks an entry from a list dialog, and
 * colour reads the colour span on a preference's text. Lists that fill after setup are read only
 * after a TestApp.waitFor on their row count.
 */
package com.selrivik.android.billsbudgetplanner;

import static com.selrivik.android.billsbudgetplanner.AccountsTest.account;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.list;
import static com.selrivik.android.billsbudgetplanner.AccountsTest.rowText;
import static com.selrivik.android.billsbudgetplanner.LanguageAndCurrencyTest.clickPreference;
import static com.selrivik.android.billsbudgetplanner.LanguageAndCurrencyTest.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Contact;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.reminder.AlarmReceiver;
import com.selrivik.android.billsbudgetplanner.reminder.AlarmScheduler;
import com.selrivik.android.billsbudgetplanner.themes.DarkTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** From the app's start: MainActivity, the tile home screen, its menu's Settings. */
    static Preferences openSettings(ActivityController<HomeSingleLayout> home) {
        // Pressing Settings only starts Preferences, so the test builds that activity from the
        // intent the home screen started.
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(Preferences.class, TestApp.started(home.get(), Preferences.class)).setup().get();
    }

    static ActivityController<HomeSingleLayout> openHome() {
        // Marking the first run done sends MainActivity to the home screen; a first start without
        // it opens the intro instead, as StartTest checks.
        TestApp.firstRunDone();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started for the tile home screen is kept, and the home screen is
        // built from it below.
        Intent next = TestApp.started(main, HomeSingleLayout.class);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the start asks for it again on resume
        return Robolectric.buildActivity(HomeSingleLayout.class, next).setup();
    }

    /**
     * Opens a list setting's dialog and taps the entry at index. The tap closes the dialog by a post to
     * its window that Robolectric leaves unrun, so the test closes it, which takes the same path.
     */
    static void choose(Preferences settings, int key, int index) {
        clickPreference(settings, key);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(index);
        d.dismiss();
        // Idling runs the work the tap and the dismissal posted, so a summary read right after
        // this shows the new value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeStyleAndTabsFromTheMenuShapeTheHomeScreenWhoseMoreTabLeadsBack() {
        ActivityController<HomeSingleLayout> home = openHome();
        Preferences settings = openSettings(home);
        // Entry 1 of the home screen style list is the tabbed layout, as its summary shows.
        choose(settings, R.string.preference_home_screen_style, 1);
        assertEquals("Tabs", summary(settings, R.string.preference_home_screen_style));

        clickPreference(settings, R.string.preference_home_tabs);
        Dialog tabs = ShadowDialog.getLatestDialog();
        // The four default tabs are ticked; four are refused, as are two.
        tabs.findViewById(R.id.bmessageDialogYes).performClick();
        // With all four default tabs ticked, Yes shows the home_tabs_message toast and leaves the
        // dialog open.
        assertEquals(settings.getString(R.string.home_tabs_message), ShadowToast.getTextOfLatestToast());
        assertTrue(tabs.isShowing());
        ((CheckBox) tabs.findViewById(R.id.tab_account)).setChecked(false);
        ((CheckBox) tabs.findViewById(R.id.tab_income)).setChecked(false);
        // Clearing the toasts means the next assert can only pass on a new toast from the two-tab
        // try, not on the one from the four-tab try.
        ShadowToast.reset();
        tabs.findViewById(R.id.bmessageDialogYes).performClick();
        assertEquals(settings.getString(R.string.home_tabs_message), ShadowToast.getTextOfLatestToast());
        assertTrue(tabs.isShowing());
        ((CheckBox) tabs.findViewById(R.id.tab_budget)).setChecked(true);
        // Three ticked tabs are accepted: the dialog closes and the summary lists them in bar
        // order.
        tabs.findViewById(R.id.bmessageDialogYes).performClick();
        assertFalse(tabs.isShowing());
        assertEquals("Overview, Expenses, Budget", summary(settings, R.string.preference_home_tabs));

        // Back on the tile screen, it hands over to the tabbed one.
        home.pause().resume();
        HomeTabsLayout tabbed = Robolectric.buildActivity(HomeTabsLayout.class,
                TestApp.started(home.get(), HomeTabsLayout.class)).setup().get();
        Menu menu = ((BottomNavigationView) tabbed.findViewById(R.id.bottom_navigation)).getMenu();
        // The bottom bar holds the three chosen tabs plus More, so it has four items.
        assertEquals(4, menu.size());
        String[] titles = { "Overview", "Expenses", "Budget", "More" };
        for (int i = 0; i < 4; i++) assertEquals(titles[i], menu.getItem(i).getTitle().toString());

        ((BottomNavigationView) tabbed.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.string.more);
        // The More fragment's view is created later, so the test waits for it before reading its
        // list.
        TestApp.waitFor(() -> tabbed.moreFragment.getView() != null);
        ListView more = tabbed.moreFragment.getView().findViewById(android.R.id.list);
        // Scans the More list for the row whose item id is the settings string id and clicks it;
        // that click must start Preferences.
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            if (more.getAdapter().getItemId(i) == R.string.settings) more.performItemClick(null, i, R.string.settings);
        }
        TestApp.started(tabbed, Preferences.class);
    }

    @Test
    public void currencyFormatSeparatorAndDateFormatShowInTheLists() {
        Preferences.setIsUpgraded(TestApp.context(), true);
        // An opening balance of 1234567.5 is large enough to show the thousands separator twice.
        long bank = account("Bank", "1234567.5");
        long cash = account("Cash", "0");
        // A weekly transfer of 1234.5 from Bank to Cash, running from 5 January 2098 to 31
        // December 2099; DateSerializer counts months from 0.
        RecurrentTransfersTest.recurrent(bank, cash, "1234.5", Utils.REPEAT_WEEKLY,
                new DateSerializer(2098, 0, 5, 0, 0).getSerializedDate(),
                new DateSerializer(2099, 11, 31, 0, 0).getSerializedDate());
        Preferences settings = openSettings(openHome());
        // Entry 3 of the currency format puts the symbol after the amount, entry 1 of the
        // separator groups digits with commas, and entry 3 of the date format is day/month/year,
        // as the summaries below show.
        choose(settings, R.string.preference_currency_format, 3);
        choose(settings, R.string.preference_currency_separator, 1);
        choose(settings, R.string.preference_date_format, 3);
        assertEquals("100 $", summary(settings, R.string.preference_currency_format));
        assertEquals("1,000,000", summary(settings, R.string.preference_currency_separator));
        assertEquals("31/12/2024", summary(settings, R.string.preference_date_format));
        // Titles and summaries take the theme's colours.
        Preference remind = settings.findPreference(settings.getString(R.string.preference_remind));
        // colour drops the alpha, so these asserts compare only the RGB of the default theme's
        // title and summary colours.
        assertEquals(0x555958, colour(remind.getTitle()));
        assertEquals(0x7e7f7f, colour(remind.getSummary()));

        ActivityController<AccountFragmentActivity> accounts = AccountsTest.openAccounts();
        ListView lv = list(accounts.get());
        // The opening balance 1234567.5 comes back as 1,234,567.5 $: comma groups of three, then
        // the symbol after a space.
        assertEquals("Opening balance : 1,234,567.5 $", rowText(lv, AccountsTest.rowOf(lv, "Bank"), R.id.payment_date));
        // The recurrent button starts RecurrentTransfersList, which is built from that started
        // intent.
        accounts.get().findViewById(R.id.recurrent).performClick();
        RecurrentTransfersList rl = Robolectric.buildActivity(RecurrentTransfersList.class,
                TestApp.started(accounts.get(), RecurrentTransfersList.class)).setup().get();
        ListView rows = list(rl);
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("1,234.5 $", rowText(rows, 0, R.id.amount));
        // Dates show as day/month/year without leading zeros, so (2098, 0, 5) reads 5/1/2098.
        assertEquals("5/1/2098 |  31/12/2099", rowText(rows, 0, R.id.description));
    }

    @Test
    public void defaultCategoryPickedInItsListPrefillsTheAddScreensWithTheDefaultAccount() {
        account("Cash", "0");
        long bank = account("Bank", "0");
        // Rent is inserted only so the category picker has two rows to choose from.
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        Preferences.setDefaultAccountId(TestApp.context(), bank); // as its picker leaves it (AccountsTest)
        Preferences.setDefaultAccountName(TestApp.context(), "Bank");
        Preferences settings = openSettings(openHome());
        assertEquals("Bank", summary(settings, R.string.preference_default_account));
        // With no default category set, the summary is the no-category entry label.
        assertEquals(settings.getString(R.string.entry_list_no_category), summary(settings, R.string.preference_default_category));

        clickPreference(settings, R.string.preference_default_category);
        // askedFor gives the request for a result that Preferences started; it is used both to
        // build the picker and to route the picker's result back.
        ShadowActivity.IntentForResult asked = LanguageAndCurrencyTest.askedFor(settings);
        assertEquals(CategoryList.class.getName(), asked.intent.getComponent().getClassName());
        CategoryList picker = Robolectric.buildActivity(CategoryList.class, new Intent(asked.intent)).setup().get();
        ListView lv = list(picker);
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 2);
        // Clicking the Food row, with Food's id as the item id, picks it, and the picker then
        // finishes with a result.
        lv.performItemClick(null, AccountsTest.rowOf(lv, "Food"), food);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to Preferences as if the picker had
        // returned, so Preferences stores Food's id and updates the summary.
        shadowOf(settings).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(food, Preferences.getDefaultCategroyId(settings));
        assertEquals("Food", summary(settings, R.string.preference_default_category));

        // The type goes in as DEBIT's value in string form, and this one intent opens both add
        // screens.
        Intent expense = new Intent(settings, AddPayment.class).putExtra(Utils.PAYMENT_TYPE_KEY, Utils.DEBIT + "");
        Activity[] adds = { Robolectric.buildActivity(AddPayment.class, expense).setup().get(),
                Robolectric.buildActivity(AddBill.class, expense).setup().get() };
        // Both the payment and the bill add screens prefill the default account and the default
        // category for a new expense.
        for (Activity add : adds) {
            assertEquals("Bank", RecurrentTransfersTest.text(add, R.id.account_name));
            assertEquals("Food", RecurrentTransfersTest.text(add, R.id.category_name));
        }
    }

    @Test
    public void darkThemeRestartsSettingsAndTheHomeScreenInDarkTheme() {
        ActivityController<HomeSingleLayout> home = openHome();
        Preferences settings = openSettings(home);
        // Ticking the dark theme box stores the setting and finishes Preferences, which then
        // starts itself again.
        clickPreference(settings, R.string.preference_is_dark_theme);
        assertTrue(Preferences.getIsDarkTheme(settings));
        assertTrue(settings.isFinishing());
        // The restarted Preferences must use the dark preference style and a toolbar coloured with
        // DarkTheme's header line colour.
        Preferences dark = Robolectric.buildActivity(Preferences.class, TestApp.started(settings, Preferences.class)).setup().get();
        assertEquals(R.style.PreferencesThemeDark, dark.getThemeResId());
        assertEquals(new DarkTheme().getHeaderLineColor(), ((ColorDrawable) dark.findViewById(R.id.toolbar).getBackground()).getColor());
        Preference remind = dark.findPreference(dark.getString(R.string.preference_remind));
        // Under the dark theme, the title and the summary share one RGB value.
        assertEquals(0xffffff, colour(remind.getTitle()));
        assertEquals(0xffffff, colour(remind.getSummary()));

        // Resuming the tile screen after the change starts a new HomeSingleLayout, which must take
        // the dark app theme.
        home.pause().resume();
        HomeSingleLayout again = Robolectric.buildActivity(HomeSingleLayout.class,
                TestApp.started(home.get(), HomeSingleLayout.class)).setup().get();
        assertEquals(R.style.AppThemeDark, again.getThemeResId());
    }

    @Test
    public void reminderTimeReArmsTheDailyAlarmAndTheSwitchSilencesIt() {
        // A bill due today, with its reminder also today and no days before, so the daily alarm
        // has something to remind of.
        TestApp.insert(Bill.CONTENT_URI, Bill.CONTACT_NAME, "Rent", Bill.AMOUNT, "50", Bill.TYPE, Utils.DEBIT,
                Bill.PAYMENT_DATE, RecurrentTransfersTest.dayStart(0), Bill.REMINDER_DATE, RecurrentTransfersTest.dayStart(0),
                Bill.REMIND_BEFORE, 0, Bill.STATUS, 2);
        Preferences settings = openSettings(openHome());
        // The default reminder time is 10:00 AM; choosing 19:05 in the picker shows in 12-hour
        // form as 7:05 PM.
        assertEquals("10:00 AM", summary(settings, R.string.preference_remind_time));
        clickPreference(settings, R.string.preference_remind_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("7:05 PM", summary(settings, R.string.preference_remind_time));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        // Preferences started AlarmScheduler for the new time; running it must arm exactly one
        // alarm.
        Robolectric.buildActivity(AlarmScheduler.class, TestApp.started(settings, AlarmScheduler.class)).setup();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        // The trigger time is read back in the local calendar, so hour 19 and minute 5 must match
        // the picked time, and the alarm repeats once a day.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // The alarm reminds of today's bill while the reminder is on, and not once it is off.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ShadowNotificationManager notes = shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE));
        new AlarmReceiver().onReceive(settings, fired);
        assertEquals(1, notes.size());
        ((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Clicking the remind switch turns the reminder off, and the same alarm intent then posts
        // no notification.
        clickPreference(settings, R.string.preference_remind);
        assertFalse(Preferences.getIsReminderOn(settings));
        new AlarmReceiver().onReceive(settings, fired);
        assertEquals(0, notes.size());
    }

    @Test
    public void deletePromptDecidesWhetherDeletingAnIncomeAsks() {
        long cash = account("Cash", "0");
        // Two incomes of 5 and 7 in Cash, both dated today, so the income list shows two rows.
        for (String amount : new String[] { "5", "7" })
            TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.CREDIT, Payment.ACCOUNT_ID, cash, Payment.AMOUNT, amount,
                    Payment.PAYMENT_DATE, RecurrentTransfersTest.dayStart(0));
        Intent incomes = new Intent(TestApp.context(), PaymentsListFragmentActivity.class)
                .putExtra(Utils.PAYMENT_TYPE_KEY, Utils.CREDIT + "");
        ListView lv = list(Robolectric.buildActivity(PaymentsListFragmentActivity.class, incomes).setup().get());
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 2);
        // contextItem picks Delete from a row's context menu; with the prompt off, the row goes at
        // once.
        AccountsTest.contextItem(lv, 0, R.id.context_delete);
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog); // only the menu, no question

        // Settings opens while the income list's activity stays alive, so the same ListView is
        // used after the switch.
        Preferences settings = openSettings(openHome());
        clickPreference(settings, R.string.preference_show_delete_prompt);
        assertTrue(Preferences.getIsShowDeletePrompt(settings));
        AccountsTest.contextItem(lv, 0, R.id.context_delete);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.LDeleteConfirm), ((TextView) ask.findViewById(R.id.title)).getText().toString());
        ask.findViewById(R.id.bmessageDialogNo).performClick();
        // One payment with is_deleted unset remains, so pressing No deleted nothing.
        assertEquals(1, AccountsTest.count(Payment.CONTENT_URI, "is_deleted IS NULL"));
        AccountsTest.contextItem(lv, 0, R.id.context_delete);
        // confirm answers yes to the prompt, and the list empties.
        AccountsTest.confirm();
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 0);
    }

    @Test
    public void amountsShowInTheCategoryAndContactListsOnlyWhenSet() {
        long cash = account("Cash", "0");
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        long shop = TestApp.insert(Contact.CONTENT_URI, Contact.CONTACT_NAME, "Shop");
        // An income of 20 in Food from Shop, then an expense of 12 in Food with no contact.
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.CREDIT, Payment.ACCOUNT_ID, cash, Payment.AMOUNT, "20",
                Payment.CATERGORY_ID, food, Payment.CONTACT_ID, shop);
        TestApp.insert(Payment.CONTENT_URI, Payment.TYPE, Utils.DEBIT, Payment.ACCOUNT_ID, cash, Payment.AMOUNT, "12",
                Payment.CATERGORY_ID, food);
        // With both amount settings off, the first row of each list shows an empty amount.
        assertEquals(Arrays.asList("", ""), listAmounts());

        Preferences settings = openSettings(openHome());
        clickPreference(settings, R.string.preference_amount_category_list);
        clickPreference(settings, R.string.preference_amount_contact_list);
        // Food nets 20 - 12 = 8 and Shop has only the income of 20, each shown with the symbol
        // before the amount.
        assertEquals(Arrays.asList("$ 8", "$ 20"), listAmounts());
    }

    /** The amount shown in the first row of the categories list and of the contacts list. */
    private static List<String> listAmounts() {
        List<String> amounts = new ArrayList<>();
        for (Class<? extends Activity> screen : Arrays.asList(CategoryList.class, ContactsList.class)) {
            ListView lv = list(Robolectric.buildActivity(screen).setup().get());
            // Each list fills after setup, so the wait holds until its single row, Food or Shop,
            // is there.
            TestApp.waitFor(() -> lv.getAdapter().getCount() == 1);
            amounts.add(rowText(lv, 0, R.id.amount));
        }
        return amounts;
    }

    @Test
    public void ratingOpensTheStorePage() {
        Preferences settings = openSettings(openHome());
        clickPreference(settings, R.string.preference_rating);
        // Rating starts a VIEW intent whose data is the store's details page for this app's
        // package.
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + settings.getPackageName(), store.getDataString());
    }

    /** The RGB of the colour a preference's text is drawn in. */
    private static int colour(CharSequence text) {
        // Exactly one colour span is expected over the whole text; masking with 0xffffff drops the
        // alpha so tests compare RGB only.
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getForegroundColor() & 0xffffff;
    }
}
