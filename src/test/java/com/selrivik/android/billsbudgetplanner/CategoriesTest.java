package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.selrivik.android.billsbudgetplanner.add.AddCategory;
import com.selrivik.android.billsbudgetplanner.colorchooser.HoloColorChooser;
import com.selrivik.android.billsbudgetplanner.db.Category;
import com.selrivik.android.billsbudgetplanner.db.Payment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    private final Context c = TestApp.context();

    @Before
    public void setUp() {
        TestApp.firstRunDone();
    }

    private static ListView list(CategoryList screen) {
        return screen.findViewById(android.R.id.list);
    }

    private static ActivityController<CategoryList> open(Intent intent, int rows) {
        ActivityController<CategoryList> ctl = Robolectric.buildActivity(CategoryList.class, intent).setup();
        ListView lv = list(ctl.get());
        TestApp.waitFor(() -> lv.getCount() == rows && lv.getChildCount() == rows);
        return ctl;
    }

    /** Taps a row; outside picker mode this opens the row's context menu, whose item is then chosen. */
    private static void menu(CategoryList screen, int row, int item) {
        ListView lv = list(screen);
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String title(ListView lv, int row) {
        return ((TextView) lv.getChildAt(row).findViewById(R.id.item_title)).getText().toString();
    }

    private AddCategory add(Intent intent, String name) {
        AddCategory screen = Robolectric.buildActivity(AddCategory.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.category_name)).setText(name);
        return screen;
    }

    private Cursor row(String where) {
        Cursor cur = c.getContentResolver().query(Category.CONTENT_URI,
                new String[]{Category.CATERGORY_NAME, Category.COLOR, Category.IS_DELETED}, where, null, null);
        cur.moveToFirst();
        return cur;
    }

    private static int buttonColour(AddCategory screen) {
        return ((ColorDrawable) screen.findViewById(R.id.category_color).getBackground()).getColor();
    }

    @Test
    public void addCategoryWithColourChosenInDialogFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class,
                TestApp.started(main, HomeSingleLayout.class)).setup().get();
        home.findViewById(R.id.menu_category).performClick();
        ActivityController<CategoryList> ctl = open(TestApp.started(home, CategoryList.class), 0);
        ctl.get().findViewById(R.id.add_to_list).performClick();

        AddCategory screen = add(TestApp.started(ctl.get(), AddCategory.class), "Food");
        assertEquals(Utils.DEFAULT_CATEGORY_COLOR, buttonColour(screen));
        screen.findViewById(R.id.category_color).performClick();
        HoloColorChooser chooser = (HoloColorChooser) ShadowDialog.getLatestDialog();
        ((ColorPicker) chooser.findViewById(R.id.picker)).setColor(0xFFCC2222);
        int chosen = chooser.getColor();
        assertNotEquals(Utils.DEFAULT_CATEGORY_COLOR, chosen);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> !chooser.isShowing());
        assertEquals(chosen, buttonColour(screen));
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());

        Cursor saved = row(null);
        assertEquals("Food", saved.getString(0));
        assertEquals(chosen, saved.getInt(1));
        saved.close();

        ctl.pause().resume();
        ListView lv = list(ctl.get());
        TestApp.waitFor(() -> lv.getChildCount() == 1);
        assertEquals("Food", title(lv, 0));
        TextView badge = lv.getChildAt(0).findViewById(R.id.priority_color);
        assertEquals("F", badge.getText().toString());
        assertEquals(chosen, ((ColorDrawable) badge.getBackground()).getColor());
        assertEquals("1", ((TextView) ctl.get().findViewById(R.id.total_amount)).getText().toString());
    }

    @Test
    public void editDeleteAndSearchThroughTheList() {
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food", Category.COLOR, 0xFF00AA00);
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Fuel");
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Mom's gifts");
        ActivityController<CategoryList> ctl = open(new Intent(c, CategoryList.class), 3);
        CategoryList screen = ctl.get();
        ListView lv = list(screen);

        SearchView search = screen.findViewById(R.id.searchView);
        search.setQuery("m's", false);
        TestApp.waitFor(() -> lv.getCount() == 1);
        search.setQuery("", false);
        TestApp.waitFor(() -> lv.getCount() == 3 && lv.getChildCount() == 3);

        menu(screen, 0, 0); // Edit "Food"
        AddCategory edit = add(TestApp.started(screen, AddCategory.class), "Groceries");
        assertEquals(0xFF00AA00, buttonColour(edit));
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        Cursor renamed = row("_id = 1");
        assertEquals("Groceries", renamed.getString(0));
        assertEquals(0xFF00AA00, renamed.getInt(1));
        renamed.close();

        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getString(R.string.preference_show_delete_prompt), true).commit();
        ctl.pause().resume();
        TestApp.waitFor(() -> lv.getChildCount() == 3 && title(lv, 0).equals("Fuel"));
        menu(screen, 0, 2); // Delete "Fuel", confirmed in the prompt
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.bmessageDialogYes).performClick();
        TestApp.waitFor(() -> lv.getCount() == 2);
        Cursor deleted = row("_id = 2");
        assertEquals(Utils.IS_DELETED, deleted.getInt(2));
        deleted.close();

        search.setQuery("u", false); // the deleted "Fuel" no longer matches
        TestApp.waitFor(() -> lv.getCount() == 0);
    }

    @Test
    public void pickerModesReturnTheTappedRowOrAll() {
        long id = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        CategoryList picker = open(new Intent(c, CategoryList.class).putExtra("cat_call", 1), 1).get();
        ListView lv = list(picker);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(picker.isFinishing());
        assertEquals(1891, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("" + id, result.getStringExtra("cat_id"));
        assertEquals("Rent", result.getStringExtra("cat_name"));

        CategoryList search = open(new Intent(c, CategoryList.class).putExtra("cat_search_call", 1), 1).get();
        TextView all = search.findViewById(R.id.add_to_list);
        assertEquals(c.getString(R.string.all), all.getText().toString());
        all.performClick();
        assertEquals(1891, shadowOf(search).getResultCode());
        assertEquals("-1", shadowOf(search).getResultIntent().getStringExtra("cat_id"));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void amountSettingShowsEachCategorysBalance() {
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, Utils.CREDIT, Payment.AMOUNT, 50.0, Payment.CATERGORY_ID, food);
        TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, Utils.DEBIT, Payment.AMOUNT, 80.0, Payment.CATERGORY_ID, food);
        long gone = TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1, Payment.TYPE, Utils.DEBIT, Payment.AMOUNT, 1000.0,
                Payment.CATERGORY_ID, food);
        c.getContentResolver().delete(android.content.ContentUris.withAppendedId(Payment.CONTENT_URI, gone), null, null);

        ListView hidden = list(open(new Intent(c, CategoryList.class), 1).get());
        assertEquals("", ((TextView) hidden.getChildAt(0).findViewById(R.id.amount)).getText().toString());

        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getString(R.string.preference_amount_category_list), true).commit();
        ListView lv = list(open(new Intent(c, CategoryList.class), 1).get());
        TextView amount = lv.getChildAt(0).findViewById(R.id.amount);
        assertEquals(Preferences.getFormattedCurrency(c, "30.0"), amount.getText().toString());
        assertEquals(Preferences.getAppTheme(c).getDebitAmountColor(), amount.getCurrentTextColor());
    }

    @Test
    public void saveRefusesEmptyAndDuplicateNamesButNotDeletedOnes() {
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        long old = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Travel");
        c.getContentResolver().delete(android.content.ContentUris.withAppendedId(Category.CONTENT_URI, old), null, null);
        Intent intent = new Intent(c, AddCategory.class);

        AddCategory blank = add(intent, "   ");
        blank.findViewById(R.id.save).performClick();
        assertEquals(c.getString(R.string.enter_name), ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());

        AddCategory twin = add(intent, " food ");
        twin.findViewById(R.id.save).performClick();
        assertEquals(c.getString(R.string.alert_duplicate_name_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(twin.isFinishing());

        AddCategory reused = add(intent, "Travel");
        reused.findViewById(R.id.save).performClick();
        assertTrue(reused.isFinishing());
        Cursor live = row("is_deleted != 1");
        assertEquals(2, live.getCount());
        live.close();
    }

    @Test
    public void updateKeepsItsOwnNameRefusesAnotherAndCancelKeepsColour() {
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food", Category.COLOR, 0xFF123456);
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        Intent edit = new Intent(c, AddCategory.class).putExtra("_id", "1");

        AddCategory clash = add(edit, "rent");
        clash.findViewById(R.id.save).performClick();
        assertEquals(c.getString(R.string.alert_duplicate_name_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(clash.isFinishing());

        AddCategory same = add(edit, "Food");
        same.findViewById(R.id.category_color).performClick();
        HoloColorChooser chooser = (HoloColorChooser) ShadowDialog.getLatestDialog();
        ((ColorPicker) chooser.findViewById(R.id.picker)).setColor(0xFF22CC22);
        chooser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestApp.waitFor(() -> !chooser.isShowing());
        assertEquals(0xFF123456, buttonColour(same));
        same.findViewById(R.id.save).performClick();
        assertTrue(same.isFinishing());
        Cursor kept = row("_id = 1");
        assertEquals(0xFF123456, kept.getInt(1));
        kept.close();
    }

    @Test
    public void deletingTheDefaultCategoryClearsTheDefault() {
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        long rent = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        Preferences.setDefaultCategoryId(c, rent);
        Preferences.setDefaultCategoryName(c, "Rent");
        CategoryList screen = open(new Intent(c, CategoryList.class), 2).get();

        menu(screen, 0, 2); // "Food" is not the default
        assertEquals(rent, Preferences.getDefaultCategroyId(c));
        ListView lv = list(screen);
        TestApp.waitFor(() -> lv.getChildCount() == 1);
        menu(screen, 0, 2);
        assertEquals(0L, Preferences.getDefaultCategroyId(c));
        assertEquals("", Preferences.getDefaultCategoryName(c));
    }
}
