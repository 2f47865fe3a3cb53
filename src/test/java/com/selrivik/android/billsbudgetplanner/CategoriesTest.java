/*
 * Tests the category list and AddCategory screens, and holds the list-screen helpers that
 * BudgetsTest and ContactsTest import statically. The helpers open a screen and wait until its
 * ListView has loaded and laid out an exact row count, reopen it through pause and resume, reach
 * it from the home screen, and choose from a row's context menu. rows renders provider rows as one
 * string that can be compared whole. The tests cover adding with a colour dialog, editing,
 * deleting through the prompt, searching, picker mode, the per-category balance setting and name
 * checks.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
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

    // List-screen steps, shared with ContactsTest and BudgetsTest.

    static ListView list(Activity screen) {
        // List screens use the platform list id, so one lookup serves every list screen.
        return screen.findViewById(android.R.id.list);
    }

    /** Starts a list screen and waits until its list shows the given number of rows. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent, int rows) {
        // setup() runs create, start and resume before the rows are waited for.
        ActivityController<T> ctl = Robolectric.buildActivity(screen, intent).setup();
        shows(ctl.get(), rows);
        return ctl;
    }

    /** Waits until the screen's list has loaded and laid out the given number of rows. */
    static void shows(Activity screen, int rows) {
        var lv = list(screen);
        // The adapter count alone is not enough: getChildAt only works once the rows are laid out,
        // so the wait also needs the child count and a finished layout pass.
        TestApp.waitFor(() -> lv.getCount() == rows && lv.getChildCount() == rows && !lv.isLayoutRequested());
    }

    /** Back on a list screen, which reloads on resume. */
    static void back(ActivityController<?> ctl, int rows) {
        // Pause then resume mimics returning from another screen, which makes the list query
        // again.
        ctl.pause().resume();
        shows(ctl.get(), rows);
    }

    /** From the app's start to the home screen, then the home item: returns the intent it starts. */
    static Intent fromHome(int item, Class<?> expected) {
        // Goes through MainActivity and the home screen it starts, then taps the home item and
        // returns the intent it launched, so the test opens the screen with the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeSingleLayout home = Robolectric.buildActivity(HomeSingleLayout.class,
                TestApp.started(main, HomeSingleLayout.class)).setup().get();
        home.findViewById(item).performClick();
        return TestApp.started(home, expected);
    }

    /** Taps a row (outside picker mode this opens its context menu) and chooses the menu item. */
    static void menu(Activity screen, int row, int item) {
        var lv = list(screen);
        // A plain tap: outside picker mode it opens an alert dialog listing the row's actions, and
        // clickOnItem chooses one by position.
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searches the whole window, including views outside the content area such as a toolbar.
        return text(screen.getWindow().getDecorView(), id);
    }

    static void setting(int key) {
        Context c = TestApp.context();
        // commit writes synchronously, so the next screen opened reads the new value.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(c.getString(key), true).commit();
    }

    private static AddCategory add(Intent intent, String name) {
        var screen = Robolectric.buildActivity(AddCategory.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.category_name)).setText(name);
        return screen;
    }

    /** The columns of the rows of table matching where, by _id: columns joined by ",", rows by "|". */
    static String rows(Uri table, String where, String... columns) {
        // Rows come in _id order; for rows ("A",1) and ("B",2) the result is "A,1|B,2", a SQL null
        // shows as "null", and no match gives "".
        Cursor cur = TestApp.context().getContentResolver().query(table, columns, where, null, "_id");
        StringBuilder out = new StringBuilder();
        while (cur.moveToNext()) {
            for (int i = 0; i < columns.length; i++) out.append(i > 0 ? "," : out.length() > 0 ? "|" : "").append(cur.getString(i));
        }
        cur.close();
        return out.toString();
    }

    private static String rows(String where) {
        return rows(Category.CONTENT_URI, where, Category.CATERGORY_NAME, Category.COLOR, Category.IS_DELETED);
    }

    private static int colour(View view) {
        // Works only for views whose background is a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Opens the colour dialog, turns the wheel to argb and presses the given button; returns the dialog's colour. */
    private static int chooseColour(AddCategory screen, int argb, int button) {
        // Opens the chooser from the colour swatch, sets the wheel directly, presses the button,
        // then waits for the dialog to close before reading its colour.
        screen.findViewById(R.id.category_color).performClick();
        HoloColorChooser chooser = (HoloColorChooser) ShadowDialog.getLatestDialog();
        ((ColorPicker) chooser.findViewById(R.id.picker)).setColor(argb);
        chooser.getButton(button).performClick();
        TestApp.waitFor(() -> !chooser.isShowing());
        return chooser.getColor();
    }

    @Test
    public void addCategoryWithColourChosenInDialogFromHome() {
        // The list starts empty, opened the way a user gets there from the home screen.
        var ctl = open(CategoryList.class, fromHome(R.id.menu_category, CategoryList.class), 0);
        ctl.get().findViewById(R.id.add_to_list).performClick();

        var screen = add(TestApp.started(ctl.get(), AddCategory.class), "Food");
        // A new category starts with Utils.DEFAULT_CATEGORY_COLOR.
        assertEquals(Utils.DEFAULT_CATEGORY_COLOR, colour(screen.findViewById(R.id.category_color)));
        int chosen = chooseColour(screen, 0xFFCC2222, DialogInterface.BUTTON_POSITIVE);
        // Only a change from the default is checked, not that the wheel gives back exactly
        // 0xFFCC2222.
        assertNotEquals(Utils.DEFAULT_CATEGORY_COLOR, chosen);
        assertEquals(chosen, colour(screen.findViewById(R.id.category_color)));
        screen.findViewById(R.id.save).performClick();
        assertTrue(screen.isFinishing());
        // A new category is stored with deleted flag 0.
        assertEquals("Food," + chosen + ",0", rows(null));

        back(ctl, 1);
        var lv = list(ctl.get());
        assertEquals("Food", text(lv.getChildAt(0), R.id.item_title));
        // The colour badge shows the name's first letter.
        assertEquals("F", text(lv.getChildAt(0), R.id.priority_color));
        assertEquals(chosen, colour(lv.getChildAt(0).findViewById(R.id.priority_color)));
        // The count at the top fills in after the rows, hence the wait.
        TestApp.waitFor(() -> "1".equals(text(ctl.get(), R.id.total_amount)));
    }

    @Test
    public void editDeleteAndSearchThroughTheList() {
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food", Category.COLOR, 0xFF00AA00);
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Fuel");
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Mom's gifts");
        var ctl = open(CategoryList.class, null, 3);
        CategoryList screen = ctl.get();
        var lv = list(screen);
        SearchView search = screen.findViewById(R.id.searchView);
        // The search matches part of a name, apostrophe included.
        search.setQuery("m's", false);
        TestApp.waitFor(() -> lv.getCount() == 1);
        search.setQuery("", false);
        shows(screen, 3);

        // Row 0 is Food; item 0 of the row menu is Edit.
        menu(screen, 0, 0); // Edit "Food"
        var edit = add(TestApp.started(screen, AddCategory.class), "Groceries");
        assertEquals(0xFF00AA00, colour(edit.findViewById(R.id.category_color)));
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        // Renaming keeps the stored colour of row 1.
        assertEquals("Groceries," + 0xFF00AA00 + ",0", rows("_id = 1"));

        Preferences.setDefaultCategoryId(c, 2);
        Preferences.setDefaultCategoryName(c, "Fuel");
        // Fuel becomes the default category and deleting now asks first.
        setting(R.string.preference_show_delete_prompt);
        back(ctl, 3);
        // After the rename Fuel sorts first, ahead of Groceries and Mom's gifts, since the list is
        // ordered by name.
        assertEquals("Fuel", text(lv.getChildAt(0), R.id.item_title));
        // Item 2 of the row menu is Delete.
        menu(screen, 0, 2); // Delete "Fuel", confirmed in the prompt
        ShadowDialog.getLatestDialog().findViewById(R.id.bmessageDialogYes).performClick();
        TestApp.waitFor(() -> lv.getCount() == 2);
        // The row stays with its deleted flag set.
        assertEquals("Fuel,null," + Utils.IS_DELETED, rows("_id = 2"));
        // Deleting the default category resets the saved default to id 0 and an empty name.
        assertEquals(0L, Preferences.getDefaultCategroyId(c)); // it was the default
        assertEquals("", Preferences.getDefaultCategoryName(c));
        // Only the deleted Fuel contains a "u", so a search that skips deleted rows finds nothing.
        search.setQuery("u", false); // the deleted "Fuel" no longer matches
        TestApp.waitFor(() -> lv.getCount() == 0);
    }

    @Test
    public void pickerReturnsTheTappedRow() {
        long id = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        // cat_call 1 opens the list in picker mode, as AddBudget does when picking a category.
        var picker = open(CategoryList.class, new Intent(c, CategoryList.class).putExtra("cat_call", 1), 1).get();
        var lv = list(picker);
        lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no row menu in picker mode
        assertTrue(picker.isFinishing());
        // Picker mode returns 1891 with the id as a string plus the name.
        assertEquals(1891, shadowOf(picker).getResultCode());
        assertEquals("" + id, shadowOf(picker).getResultIntent().getStringExtra("cat_id"));
        assertEquals("Rent", shadowOf(picker).getResultIntent().getStringExtra("cat_name"));
    }

    @Test
    public void amountSettingShowsEachCategorysBalance() {
        long food = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food");
        // Balance from the first two payments: credit 50 minus debit 80 is -30.
        double[][] payments = {{Utils.CREDIT, 50}, {Utils.DEBIT, 80}, {Utils.DEBIT, 1000}};
        for (double[] p : payments) TestApp.insert(Payment.CONTENT_URI, Payment.ACCOUNT_ID, 1,
                Payment.TYPE, (int) p[0], Payment.AMOUNT, p[1], Payment.CATERGORY_ID, food);
        // Id 3 is the 1000 debit; once deleted it no longer counts.
        c.getContentResolver().delete(ContentUris.withAppendedId(Payment.CONTENT_URI, 3), null, null);

        setting(R.string.preference_amount_category_list);
        var lv = list(open(CategoryList.class, null, 1).get());
        TextView amount = lv.getChildAt(0).findViewById(R.id.amount);
        // The -30 balance shows as 30.0 in the debit colour.
        assertEquals(Preferences.getFormattedCurrency(c, "30.0"), amount.getText().toString());
        assertEquals(Preferences.getAppTheme(c).getDebitAmountColor(), amount.getCurrentTextColor());
    }

    @Test
    public void saveAndUpdateRefuseEmptyAndDuplicateNamesButNotDeletedOnes() {
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Food", Category.COLOR, 0xFF123456);
        TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Rent");
        long old = TestApp.insert(Category.CONTENT_URI, Category.CATERGORY_NAME, "Travel");
        // Travel is deleted, so its name can be used again below.
        c.getContentResolver().delete(ContentUris.withAppendedId(Category.CONTENT_URI, old), null, null);
        Intent create = new Intent(c, AddCategory.class), edit = new Intent(c, AddCategory.class).putExtra("_id", "1");
        // Each case is the intent, the typed name and the toast it must show: blank names are
        // refused, and so are duplicates, even with spaces around them or a different case, on
        // both create and edit.
        Object[][] refused = {{create, "   ", R.string.enter_name}, {create, " food ", R.string.alert_duplicate_name_msg},
                {edit, "", R.string.enter_name}, {edit, "rent", R.string.alert_duplicate_name_msg}};
        for (Object[] r : refused) {
            var screen = add((Intent) r[0], (String) r[1]);
            screen.findViewById(R.id.save).performClick();
            assertEquals(c.getString((Integer) r[2]), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
        // Editing row 1 and keeping its own name is not a duplicate.
        var same = add(edit, "Food");
        // The neutral button cancels, so the colour stays 0xFF123456.
        chooseColour(same, 0xFF22CC22, DialogInterface.BUTTON_NEUTRAL); // Cancel
        assertEquals(0xFF123456, colour(same.findViewById(R.id.category_color)));
        same.findViewById(R.id.save).performClick();
        var reused = add(create, "Travel");
        reused.findViewById(R.id.save).performClick();
        assertTrue(same.isFinishing() && reused.isFinishing());
        // Food kept its colour, and the deleted Travel stays flagged while a new Travel row gets
        // the default colour.
        assertEquals("Food," + 0xFF123456 + ",0|Rent,null,0|Travel,null,1|Travel," + Utils.DEFAULT_CATEGORY_COLOR + ",0",
                rows(null));
    }
}
