/*
 * Drives the calculator screen both on its own and as launched from every add screen's amount
 * field. key finds a button by its label anywhere in the layout, and press taps one key per
 * character of each space-separated token, treating OK as one token, then returns the display.
 * result checks that OK finished the screen with code 1889 and reads its "value" extra. The tests
 * pin down left-to-right evaluation, how typed digits replace a shown value, and the error on
 * division by zero.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.add.AccountTransfer;
import com.selrivik.android.billsbudgetplanner.add.AddAccount;
import com.selrivik.android.billsbudgetplanner.add.AddBill;
import com.selrivik.android.billsbudgetplanner.add.AddBudget;
import com.selrivik.android.billsbudgetplanner.add.AddPayment;
import com.selrivik.android.billsbudgetplanner.add.AddRecurrentBill;
import com.selrivik.android.billsbudgetplanner.add.AddRecurrentPayment;
import com.selrivik.android.billsbudgetplanner.add.AddRecurrentTransfers;
import com.selrivik.android.billsbudgetplanner.tools.calc.Calculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * Depth-first search of the view tree for a button whose label equals text; returns the first
     * match in child order, or null if none.
     */
    static Button key(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button b = key(((ViewGroup) root).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /** Presses the calculator's keys, one character (or "OK") per key. */
    static String press(Calculator calc, String keys) {
        View root = calc.findViewById(R.id.mainLayout);
        for (String k : keys.split(" ")) {
            for (char ch : (k.equals("OK") ? "" : k).toCharArray()) key(root, "" + ch).performClick();
            if (k.equals("OK")) key(root, calc.getString(R.string.ok)).performClick();
        }
        return ((TextView) calc.findViewById(R.id.display)).getText().toString();
    }

    static Calculator calculator(String amount) {
        // calc_call 1 is the marker every add screen sends too (checked in the first test).
        Intent i = new Intent(TestApp.context(), Calculator.class).putExtra("calc_call", 1);
        if (amount != null) i.putExtra("amount", amount);
        return Robolectric.buildActivity(Calculator.class, i).setup().get();
    }

    static String result(Calculator calc) {
        assertTrue(calc.isFinishing());
        // 1889 is the result code the add screens expect from the calculator.
        assertEquals(1889, shadowOf(calc).getResultCode());
        return (String) shadowOf(calc).getResultIntent().getExtras().get("value");
    }

    @Test
    public void everyAddScreenSendsItsAmountInAndTakesTheResultBack() {
        TestApp.firstRunDone();
        Preferences.setIsUpgraded(TestApp.context(), true);
        // Each screen with the id of the field that opens the calculator; AddAccount uses its
        // opening balance.
        Object[][] screens = {
                { AddAccount.class, R.id.opening_balance }, { AccountTransfer.class, R.id.amount },
                { AddRecurrentTransfers.class, R.id.amount }, { AddPayment.class, R.id.amount },
                { AddRecurrentPayment.class, R.id.amount }, { AddBill.class, R.id.amount },
                { AddRecurrentBill.class, R.id.amount }, { AddBudget.class, R.id.amount },
        };
        for (Object[] s : screens) {
            Class<? extends Activity> type = (Class<? extends Activity>) s[0];
            // Every screen gets the debit payment type extra as well.
            Intent open = new Intent(TestApp.context(), type).putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT);
            Activity screen = Robolectric.buildActivity(type, open).setup().get();
            EditText amount = screen.findViewById((Integer) s[1]);
            amount.setText("12.5");
            amount.performClick();
            Intent call = TestApp.started(screen, Calculator.class);
            assertEquals(type.getSimpleName(), 1, call.getIntExtra("calc_call", 0));
            Calculator calc = Robolectric.buildActivity(Calculator.class, call).setup().get();
            // The calculator opens showing the amount the field held.
            assertEquals("12.5", press(calc, ""));
            press(calc, "+ 7.5 OK");
            // The calculator's own result is handed back, so the field must turn 12.5 + 7.5 into
            // "20", with no decimal part.
            shadowOf(screen).receiveResult(call, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
            assertEquals(type.getSimpleName(), "20", amount.getText().toString());

            // Leaving the calculator with Back changes nothing.
            amount.performClick();
            call = TestApp.started(screen, Calculator.class);
            calc = Robolectric.buildActivity(Calculator.class, call).setup().get();
            // Back sets no "value", and the field keeps its last number.
            calc.onBackPressed();
            shadowOf(screen).receiveResult(call, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
            assertEquals(type.getSimpleName(), "20", amount.getText().toString());
        }
    }

    @Test
    public void keysWorkLeftToRightFromTheAmountGiven() {
        assertEquals("0", press(calculator(null), ""));
        // An amount that is not a number starts the calculator at 0.
        assertEquals("0", result(pressed(calculator("abc"), "OK")));
        // A typed number replaces the amount given, and the next one replaces a result.
        assertEquals("5", press(calculator("0"), "5"));
        Calculator c = calculator("12.5");
        assertEquals("8", press(c, "8"));
        // Keys work left to right: 8 + 3 = 11, then × 2 = 22, not 8 + 6 = 14.
        assertEquals("22", press(c, "+ 3 × 2 ="));
        // A digit typed after = starts a new number in place of 22.
        assertEquals("4", press(c, "4"));
        // 4 ÷ 8 = 0.5, then × 5 = 2.5.
        assertEquals("2.5", press(c, "÷ 8 × 5 ="));
        assertEquals("2.5", result(pressed(c, "OK")));

        c = calculator("10");
        // The result shows full double precision, here 15 threes after the point.
        assertEquals("3.333333333333333", press(c, "÷ 3 ="));
        // C clears, and the second decimal point in "1..5" is ignored.
        assertEquals("1.5", press(c, "C 1..5"));
        // 1.5 - 3.5 = -2, a whole result shown without a fraction.
        assertEquals("-2", press(c, "- 3.5 ="));
        assertEquals("-2", result(pressed(c, "OK")));

        // A pending operator is finished by OK; a repeated operator only replaces the last one.
        assertEquals("99999990000000", result(pressed(calculator("9999999"), "+ × 10000000 OK")));
    }

    @Test
    public void divisionByZeroShowsAnErrorAndStartsOver() {
        Calculator c = calculator("7");
        // Division by zero shows the invalid-value string instead of a number.
        assertEquals(c.getString(R.string.error_invalid_value), press(c, "÷ 0 ="));
        // The next digit starts a fresh number after the error.
        assertEquals("3", press(c, "3"));
        // Ending with OK after dividing by zero hands back 0.
        assertEquals("0", result(pressed(calculator("7"), "÷ 0 OK")));
    }

    /**
     * Returns the same calculator so a key sequence can go straight into result.
     */
    static Calculator pressed(Calculator c, String keys) {
        press(c, keys);
        return c;
    }
}
