/*
 * Opens AddPayment with the payment-type extra set to the string form of Utils.CREDIT once the
 * splash, language and currency flags are all set; before that setup is complete it sends the user
 * to MainActivity instead. It finishes right after starting either screen, so none of its own UI
 * remains.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.selrivik.android.billsbudgetplanner.add.AddPayment;

public class AddRevenueFromWidget extends Activity {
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
			Intent paymentIntent = new Intent(getBaseContext(), AddPayment.class);
			paymentIntent.putExtra(Utils.PAYMENT_TYPE_KEY, "" + Utils.CREDIT);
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
