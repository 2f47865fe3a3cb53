/*
 * Lets the user set, change or remove the app's text password and its optional hint, both stored
 * through Preferences. onCreate checks once whether a password exists and keeps the answer in
 * isPasswordProtected. That flag picks the layout, with the old-password row shown or hidden, and
 * what each button does: Save goes to updatePassword or savePassword, and Cancel goes to
 * removePassword or just closes. updatePassword and removePassword first compare the typed old
 * password with the stored one; updatePassword then hands off to savePassword's checks on the new
 * value. updateUI recolours the views from the current AppTheme.
 */
package com.selrivik.android.billsbudgetplanner.add;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class AddPassword extends Activity {

	Button save, cancel;
	EditText oldPassword, newPassword, newPasswordAgain, hint;
	private Resources resources;
	/**
	 * Set once in onCreate and read by both button listeners; every successful save or removal
	 * finishes the activity, so the value never has to change while the screen is open.
	 */
	boolean isPasswordProtected = false;

	TextView mTitle;
	Toolbar toolbar;
	boolean isNoTitleCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView, so views inflated afterwards
		// take its styles.
		setTheme(Preferences.getAppTheme(getBaseContext()).getSherlockTheme());

		super.onCreate(savedInstanceState);
		// Makes sure the no-title feature is requested only once per instance;
		// requestWindowFeature has to run before setContentView, and any exception it throws is
		// ignored.
		if (!isNoTitleCalled) {
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Exception e) {
			}
			isNoTitleCalled = true;
		}

		Utils.setLanguage(getBaseContext());

		setContentView(R.layout.add_password);

		resources = getResources();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		mTitle = toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText(R.string.LPassword);
		toolbar.setNavigationIcon(R.drawable.ic_action_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.header_line).setVisibility(View.GONE);


		oldPassword = (EditText) findViewById(R.id.old_password);
		newPassword = (EditText) findViewById(R.id.new_password);
		newPasswordAgain = (EditText) findViewById(R.id.new_password_again);
		hint = (EditText) findViewById(R.id.hint);
		hint.setHint(R.string.optional);

		// oldPasswordRow is the field declared after onCreate; updateUI looks the same row up
		// again by id.
		oldPasswordRow = (TableRow) findViewById(R.id.old_password_row);

		save = (Button) findViewById(R.id.save);
		cancel = (Button) findViewById(R.id.cancel);
		// Only a null stored password counts as "none set"; any non-null value, even an empty
		// string, switches the screen into update/disable mode.
		if (Preferences.getPassword(getBaseContext()) == null) {
			isPasswordProtected = false;
		} else {
			isPasswordProtected = true;
		}
		if (isPasswordProtected) {
			newPassword.setHint(R.string.new_password);
			newPasswordAgain.setHint(R.string.reenterpasswd);
			oldPassword.setHint(R.string.LPassword);

			save.setText(R.string.update);
			// In protected mode the Cancel button becomes "disable" and leads to removePassword,
			// which still requires the current password.
			cancel.setText(R.string.disable);
		} else {

			// With no existing password there is nothing to check, so the old-password row is
			// hidden and Cancel only closes the screen.
			oldPasswordRow.setVisibility(View.GONE);
			newPassword.setHint(R.string.new_password);
			newPasswordAgain.setHint(R.string.reenterpasswd);
			save.setText(R.string.LSetPass);
			cancel.setText(R.string.cancel);
		}

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (isPasswordProtected) {
					updatePassword();
				} else {
					savePassword();
				}

			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (isPasswordProtected) {
					removePassword();
				} else {
					finish();
				}

			}
		});
		// Fills in the saved hint so an update keeps it unless the user edits it; savePassword
		// stores whatever is in this field, so clearing it stores an empty hint.
		String hint1 = Preferences.getPasswordHint(getBaseContext());
		if (hint1 != null) {
			hint.setText(hint1);
		}
		// Must run after every view field above is assigned, because updateUI reads save, cancel,
		// toolbar and mTitle.
		updateUI();
	}

	TableRow oldPasswordRow;

	/**
	 * Applies AppTheme colours to the fields, labels, buttons and, in dark theme, the background
	 * and rows. Nothing here resets colours, so in light theme the layout's own backgrounds stay
	 * as they are.
	 */
	void updateUI() {

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.header);

		AppTheme appTheme = Preferences.getAppTheme(getBaseContext());
		TextView old_passwordView = (TextView) findViewById(R.id.old_passwordView);
		TextView new_passwordView = (TextView) findViewById(R.id.new_passwordView);
		TextView new_passwordAgainView = (TextView) findViewById(R.id.new_passwordAgainView);
		TextView hintView = (TextView) findViewById(R.id.hintView);


		// A colour of 0 is treated as "not set" and leaves the layout's default text colour; the
		// same rule applies to the label colours below.
		if (appTheme.getEditTextFontColor() != 0) {
			oldPassword.setTextColor(appTheme.getEditTextFontColor());
			newPassword.setTextColor(appTheme.getEditTextFontColor());
			newPasswordAgain.setTextColor(appTheme.getEditTextFontColor());
			hint.setTextColor(appTheme.getEditTextFontColor());
		}

		if (appTheme.getTextColor() != 0) {

			old_passwordView.setTextColor(appTheme.getTextColor());
			new_passwordView.setTextColor(appTheme.getTextColor());
			new_passwordAgainView.setTextColor(appTheme.getTextColor());
			hintView.setTextColor(appTheme.getTextColor());
		}

		// Each button takes an image background when the theme says so, and otherwise a flat
		// colour.
		if (appTheme.isMainButtonImage()) {
			save.setBackgroundResource(appTheme.getMainButtonImage());
		} else {
			save.setBackgroundColor(appTheme.getMainButtonColor());
		}

		if (appTheme.isOtherButtonImage()) {
			cancel.setBackgroundResource(appTheme.getOtherButtonImage());
		} else {
			cancel.setBackgroundColor(appTheme.getOtherButtonColor());
		}

		save.setTextColor(appTheme.getMainButtonTextColor());
		cancel.setTextColor(appTheme.getOtherButtonTexttColor());

		boolean isDarkTheme = Preferences.getIsDarkTheme(getBaseContext());

		// Dark-theme-only styling: the page and header take the theme background, the toolbar
		// takes the header-line colour, and all four rows, including the hidden old-password row,
		// get the dark gradient.
		if (isDarkTheme == true) {
			mainLayout.setBackgroundColor(appTheme.getBackgroundColor());
			header.setBackgroundColor(appTheme.getBackgroundColor());

			toolbar.setBackgroundColor(appTheme.getHeaderLineColor());
			mTitle.setTextColor(appTheme.getTextColor());

			((TableRow) findViewById(R.id.old_password_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.new_password_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.new_password_again_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
			((TableRow) findViewById(R.id.hint_row)).setBackgroundResource(R.drawable.list_gradient_dark_bg);
		}
	}

	/**
	 * Checks the new password in order: not empty, at least 5 characters, and equal to the retyped
	 * copy. The first check that fails shows a toast and returns without saving. For example,
	 * "abcd" typed twice fails the length check, and "abcde" with "abcdE" fails the match check.
	 */
	protected void savePassword() {
		String new_tax = newPassword.getText().toString();
		String new_tax1 = newPasswordAgain.getText().toString();

		if (new_tax.length() == 0) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.empty_newpassword), Toast.LENGTH_LONG).show();
			return;
		}
		if (new_tax.length() < 5) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.newpassword_length), Toast.LENGTH_LONG).show();
			return;
		}
		if (!new_tax.equals(new_tax1)) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.password_notmatch), Toast.LENGTH_LONG).show();
			return;
		}
		// Reached only when all checks pass: the password and hint are written, any stored lock
		// pattern is cleared, and the activity finishes.
		String hint1 = hint.getText().toString();
		Preferences.savePassword(getBaseContext(), new_tax);
		Preferences.savePasswordHint(getBaseContext(), hint1);
		if (isPasswordProtected) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.enabled), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getBaseContext(), resources.getString(R.string.enabled), Toast.LENGTH_LONG).show();
		}
		// Setting a text password also sets the SecurityPrefs lock pattern to null.
		SecurityPrefs.setPattern(getBaseContext(), null);
		finish();
	}

	/**
	 * Requires the current password to be typed and equal to the stored one, compared
	 * case-sensitively with String.equals. Only then does it call savePassword, which validates
	 * the new entries and stores them. This is only reached in protected mode, where the stored
	 * value was non-null when the screen opened.
	 */
	protected void updatePassword() {
		String old_tax = oldPassword.getText().toString();
		if (old_tax.length() == 0) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.enter_password), Toast.LENGTH_LONG).show();
			return;
		}

		String old = Preferences.getPassword(getBaseContext());
		if (!old.equals(old_tax)) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.incorrect_passwd), Toast.LENGTH_LONG).show();
			return;
		}
		savePassword();
	}

	/**
	 * Uses the same old-password check as updatePassword, then writes null for both password and
	 * hint; the next onCreate reads that null as "no password set".
	 */
	protected void removePassword() {
		String old_tax = oldPassword.getText().toString();
		if (old_tax.length() == 0) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.enter_password), Toast.LENGTH_LONG).show();
			return;
		}

		String old = Preferences.getPassword(getBaseContext());
		if (!old.equals(old_tax)) {
			Toast.makeText(getBaseContext(), resources.getString(R.string.incorrect_passwd), Toast.LENGTH_LONG).show();
			return;
		}

		Preferences.savePassword(getBaseContext(), null);
		Preferences.savePasswordHint(getBaseContext(), null);

		Toast.makeText(getBaseContext(), resources.getString(R.string.disabled), Toast.LENGTH_LONG).show();

		finish();
	}
}
