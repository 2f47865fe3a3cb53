/*
 * Gates the app behind the stored lock and then routes to the next screen. With no password and no
 * pattern it calls loadContent at once; with a pattern it hands over to PatternLock. With only a
 * password it builds a themed, non-cancelable dialog and reruns onCreate after each wrong entry,
 * so the dialog is rebuilt with an error message and the saved hint. loadContent runs the startup
 * bookkeeping, sets the alarms, and opens either the first setup screen still pending or the home
 * layout, then closes this activity. isPasswordDialogVisible keeps onResume and onNewIntent from
 * skipping past the dialog.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivik.android.billsbudgetplanner.reminder.AlarmScheduler;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class MainActivity extends Activity {
    Context context;
    AlertDialog.Builder builder;
    Dialog passwordDialog;
    EditText passwordText;
    /**
     * A wrong password sets this, so the next onCreate pass shows the incorrect-password message
     * and the hint toast.
     */
    boolean isIncorrectPassword = false;
    /**
     * This is true while the dialog is up. onResume and onNewIntent skip loadContent while it is
     * set.
     */
    boolean isPasswordDialogVisible = false;
    static final int REQ_ENTER_PATTERN = 2;
    /**
     * onCreate is called again after a wrong password, so this flag stops requestWindowFeature
     * from running a second time. Its exceptions are ignored.
     */
    boolean isNoTitleCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!isNoTitleCalled) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
            isNoTitleCalled = true;
        }
        setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());
        super.onCreate(savedInstanceState);
        Utils.setLanguage(getBaseContext());
        context = this;
        // A pattern takes priority over a password. The password dialog is built only when no
        // pattern is stored.
        if (Preferences.getPassword(getBaseContext()) == null && SecurityPrefs.getPattern(getBaseContext()) == null) {
            Log.i("Tag", "Loading content...");
            loadContent();
        } else if (SecurityPrefs.getPattern(getBaseContext()) != null) {
            Intent intent = new Intent(getBaseContext(), PatternLock.class);
            // Hands over to PatternLock with a pattern extra of "6" and closes this screen, so
            // unlocking continues there.
            intent.putExtra("pattern", "6");
            startActivity(intent);
            finish();
        } else if (!isPasswordDialogVisible) {
            passwordDialog = new Dialog(context, R.style.FullHeightDialog);
            passwordDialog.setContentView(R.layout.password_dialog);
            passwordDialog.setCancelable(false);

            TextView title = (TextView) passwordDialog.findViewById(R.id.title);
            title.setText(R.string.security);

            TextView message = (TextView) passwordDialog.findViewById(R.id.tvmessagedialogtext);
            passwordText = (EditText) passwordDialog.findViewById(R.id.passwordtext);
            Button yesButton = (Button) passwordDialog.findViewById(R.id.bmessageDialogYes);
            Button noButton = (Button) passwordDialog.findViewById(R.id.bmessageDialogNo);

            LinearLayout mainLayout = (LinearLayout) passwordDialog.findViewById(R.id.mainLayout);
            LinearLayout titleLayout = (LinearLayout) passwordDialog.findViewById(R.id.titleLayout);
            LinearLayout footerLayout = (LinearLayout) passwordDialog.findViewById(R.id.footer);
            TextView headerLineView = (TextView) passwordDialog.findViewById(R.id.header_line);

            AppTheme appTheme = Preferences.getAppTheme(getBaseContext());

            // A background image wins over a colour. Error is caught as well as Exception, because
            // loading a large image can fail with an error. Both cases show the same memory toast.
            if (appTheme.isBackGroundImage()) {
                try {
                    mainLayout.setBackgroundResource(appTheme.getBackgroundImage());
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
                } catch (Error e) {
                    Toast.makeText(getBaseContext(), R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (appTheme.getBackgroundColor() != 0) {
                mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
                footerLayout.setBackgroundColor(appTheme.getBackgroundColor());
                headerLineView.setBackgroundColor(appTheme.getBackgroundColor());
            }
            title.setTextColor(appTheme.getTitleColor());

            if (appTheme.isMainButtonImage()) {
                yesButton.setBackgroundResource(appTheme.getMainButtonImage());
            } else {
                yesButton.setBackgroundColor(appTheme.getMainButtonColor());
            }
            yesButton.setTextColor(appTheme.getMainButtonTextColor());

            if (appTheme.isOtherButtonImage()) {
                noButton.setBackgroundResource(appTheme.getOtherButtonImage());
            } else {
                noButton.setBackgroundColor(appTheme.getOtherButtonColor());
            }
            noButton.setTextColor(appTheme.getOtherButtonTexttColor());

            message.setTextColor(appTheme.getTextColor());


            if (appTheme.getEditTextDrawable() != 0) {
                passwordText.setBackgroundResource(appTheme.getEditTextDrawable());
            }

            if (appTheme.getEditTextFontColor() != 0) {
                passwordText.setTextColor(appTheme.getEditTextFontColor());
            }


            if (isIncorrectPassword) {
                message.setText(R.string.incorrect_password);
            } else {
                message.setText(R.string.enter_password);
            }

            // This runs after the earlier theme steps, so in a dark theme it overrides any
            // background image or colour set on the main layout.
            if (Preferences.getIsDarkTheme(context)) {
                mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
                titleLayout.setBackgroundColor(appTheme.getHeaderLineColor());
            }

            passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // The dialog is not cancelable, so the back key is handled here: it dismisses the
            // dialog if shown and closes the activity. Returning false leaves the event
            // unconsumed.
            passwordDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (isPasswordDialogVisible)
                            passwordDialog.dismiss();
                        finish();
                    }
                    return false;
                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordDialog.dismiss();
                    finish();
                }
            });
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry must match the stored password exactly as a string.
                    if (passwordText.getText().toString().equals(Preferences.getPassword(getBaseContext()))) {
                        passwordDialog.dismiss();
                        loadContent();
                        isIncorrectPassword = false;
                        isPasswordDialogVisible = false;
                    } else {
                        // On a wrong entry the flags are set before onCreate(null) reruns. The
                        // rebuilt dialog then shows the incorrect-password message, and the
                        // cleared visibility flag lets the dialog branch run again.
                        passwordDialog.dismiss();
                        isIncorrectPassword = true;
                        isPasswordDialogVisible = false;
                        onCreate(null);
                    }
                }
            });

            passwordDialog.show();
            // The flag is set only after show, so the checks in onResume and onNewIntent treat the
            // dialog as up.
            isPasswordDialogVisible = true;

            // The hint toast appears only after a failed attempt, and only when the stored hint is
            // non-empty.
            if (isIncorrectPassword) {
                String hint = Preferences.getPasswordHint(context);
                if (hint != null && hint.length() > 0)
                    Toast.makeText(context,
                            getResources().getString(R.string.hint) + " : " + hint, Toast.LENGTH_LONG).show();
            }
        }


    }

    /**
     * Runs the startup steps and then opens the next screen. Each bookkeeping call is wrapped on
     * its own, so a failure while marking bills paid does not stop recurrent transactions from
     * being added.
     */
    void loadContent() {
        try {
            Utils.automaticallyMarkBillPaid(this  );
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Utils.addRecurrentTransaction(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int hour = Preferences.getAlarmHours(context);
        int minute = Preferences.getAlarmMinutes(context);
        // The alarm is set twice at the stored hour and minute, once with each flag value.
        AlarmScheduler.SetAlarm(context, false, hour, minute);
        AlarmScheduler.SetAlarm(context, true, hour, minute);

        // Screens are checked in order: intro, then language, then currency. Only when all three
        // are done does the home layout open, tabbed or single by preference. Each branch finishes
        // this activity.
        if (!Preferences.getIsSplashScreenShown(context)) {
            Intent intent = new Intent(context, IntroScreen.class);
            startActivity(intent);
            finish();
        } else if (!Preferences.getIsLanguageSelected(context)) {
            Intent intent = new Intent(context, LanguageList.class);
            startActivity(intent);
            finish();
        } else if (!Preferences.getIsCurrencySelected(context)) {
            Intent intent = new Intent(context, CurrencyList.class);
            startActivity(intent);
            finish();
        } else if (Preferences.getisTabbedView(context)) {
            Intent intent = new Intent(context, HomeTabsLayout.class);
            // Forwards the message extra, if present, to the home screen.
            Intent currentIntent = getIntent();
            if (currentIntent.hasExtra("message"))
                intent.putExtra("message", currentIntent.getStringExtra("message"));
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(context, HomeSingleLayout.class);
            Intent currentIntent = getIntent();
            if (currentIntent.hasExtra("message"))
                intent.putExtra("message", currentIntent.getStringExtra("message"));
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception here resets the incorrect-password flag and reruns onCreate, which shows a
        // fresh prompt when a password is stored.
        try {
            if (!isPasswordDialogVisible && SecurityPrefs.getPattern(getBaseContext()) == null) {
                loadContent();
            }
        } catch (Exception e) {
            isIncorrectPassword = false;
            onCreate(null);
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one loadContent reads for the message extra.
        setIntent(intent);
        if (!isPasswordDialogVisible && SecurityPrefs.getPattern(getBaseContext()) == null) {
            loadContent();
        }
    }
}
