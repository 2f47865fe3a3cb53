/*
 * Checks three stored setup flags (splash shown, language selected, currency selected) and opens
 * the AddBill screen only when all are set, otherwise MainActivity. Either way this activity
 * finishes at once, so it never stays on the back stack.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.selrivik.android.billsbudgetplanner.add.AddBill;

public class AddBillFromWidget extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}

		if (Preferences.getIsSplashScreenShown(getBaseContext())
				&& Preferences.getIsLanguageSelected(getBaseContext())
				&& Preferences.getIsCurrencySelected(getBaseContext())) {
			startActivity(new Intent(getBaseContext(), AddBill.class));
			finish();
		} else {
			startActivity(new Intent(getBaseContext(), MainActivity.class));
			finish();
		}
	}
}
