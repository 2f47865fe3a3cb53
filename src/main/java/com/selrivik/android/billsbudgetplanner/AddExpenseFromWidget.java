/*
 * Opens AddPayment with the payment-type extra set to Utils.DEBIT when the splash, language and
 * currency flags are all set in Preferences, and MainActivity otherwise. The activity finishes
 * right after starting either one.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.selrivik.android.billsbudgetplanner.add.AddPayment;

public class AddExpenseFromWidget extends Activity {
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
			Intent paymentIntent = new Intent(getBaseContext(),
					AddPayment.class);
			// Concatenating with "" makes the extra a String whatever type DEBIT has, so it has to
			// be read back as a string extra.
			paymentIntent.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.DEBIT);
			startActivity(paymentIntent);
			finish();
		} else {
			Intent mainIntent = new Intent(getBaseContext(),
					MainActivity.class);
			startActivity(mainIntent);
			finish();
		}
	}
}
