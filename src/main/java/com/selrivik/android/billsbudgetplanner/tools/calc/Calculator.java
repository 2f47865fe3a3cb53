package com.selrivik.android.billsbudgetplanner.tools.calc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Pocket calculator for an amount field. It starts from the "amount" extra ('.' as decimal
 * point), works each operator as it is pressed, and OK returns the result as "value" with
 * Utils.CALC_RESPONSE.
 */
public class Calculator extends Activity {
    TextView display;
    BigDecimal total;
    String operator;
    String entry = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
        }
        Utils.setLanguage(getBaseContext());
        setContentView(R.layout.calculator);
        display = (TextView) findViewById(R.id.display);

        // An amount that is not a number starts the calculator at 0. Like a result, the amount
        // given is replaced by a number typed next and carried on by an operator.
        try {
            total = new BigDecimal(getIntent().getStringExtra(Payment.AMOUNT));
            show(total.toPlainString());
        } catch (Exception e) {
            show("");
        }

        AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
        ViewGroup layout = (ViewGroup) findViewById(R.id.mainLayout);
        layout.setBackgroundColor(appTheme.getCalcLayoutColor());
        themeButtons(layout, appTheme);
    }

    private void themeButtons(ViewGroup group, AppTheme appTheme) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                child.setBackgroundResource(appTheme.getCalcButtonsDrawable());
                ((Button) child).setTextColor(appTheme.getCalcButtonsTextColor());
            } else if (child instanceof ViewGroup) {
                themeButtons((ViewGroup) child, appTheme);
            }
        }
    }

    /** Every key of the pad calls this; the key's text says what it does. */
    public void onKey(View v) {
        String key = ((Button) v).getText().toString();
        try {
            if (key.equals("C")) {
                total = null;
                operator = null;
                entry = "";
                show("");
            } else if (key.equals("=")) {
                evaluate();
                operator = null;
            } else if ("+-×÷".contains(key)) {
                evaluate();
                operator = key;
            } else if (!(key.equals(".") && entry.contains("."))) {
                entry += key;
                show(entry);
            }
        } catch (ArithmeticException e) {
            total = null;
            operator = null;
            entry = "";
            display.setText(R.string.error_invalid_value);
        }
    }

    /** Applies the pending operator to the total and the number being typed. */
    private void evaluate() {
        BigDecimal value = entry.length() == 0 || entry.equals(".") ? null : new BigDecimal(entry);
        entry = "";
        if (value == null) {
            if (total == null) total = BigDecimal.ZERO;
        } else if (total == null || operator == null) {
            total = value;
        } else if (operator.equals("+")) {
            total = total.add(value);
        } else if (operator.equals("-")) {
            total = total.subtract(value);
        } else if (operator.equals("×")) {
            total = total.multiply(value);
        } else {
            total = total.divide(value, MathContext.DECIMAL64);
        }
        total = total.stripTrailingZeros();
        if (total.scale() < 0) total = total.setScale(0);
        show(total.toPlainString());
    }

    private void show(String text) {
        display.setText(text.length() == 0 ? "0" : text);
    }

    /** OK: finishes the sum and hands the result back to the amount field. */
    public void onDone(View v) {
        try {
            evaluate();
        } catch (ArithmeticException e) {
            total = BigDecimal.ZERO;
        }
        Intent data = new Intent();
        data.putExtra(Utils.CALC_VALUE, total.toPlainString());
        setResult(Utils.CALC_RESPONSE, data);
        finish();
    }
}
