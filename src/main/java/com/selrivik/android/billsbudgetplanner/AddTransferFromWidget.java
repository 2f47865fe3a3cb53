/*
 * Starts AccountTransfer if Preferences report the splash screen shown and both a language and a
 * currency selected, and MainActivity otherwise, then finishes so only the started screen remains.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.selrivik.android.billsbudgetplanner.add.AccountTransfer;

public class AddTransferFromWidget extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Requested before any content view exists; any exception is swallowed so the routing
			// below still runs.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {

		}
		if (Preferences.getIsSplashScreenShown(getBaseContext())
				&& Preferences.getIsLanguageSelected(getBaseContext())
				&& Preferences.getIsCurrencySelected(getBaseContext())) {
			startActivity(new Intent(getBaseContext(), AccountTransfer.class));
			finish();
		} else {
			startActivity(new Intent(getBaseContext(), MainActivity.class));
			finish();
		}
	}
}
