/*
 * Reports whether the device has an active network that is connected or connecting, asking the
 * ConnectivityManager afresh on each call.
 */
package com.selrivik.android.billsbudgetplanner.db.gdrive.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online.
 */
public class ConnectionDetector {
	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null and counts as offline; a network that is still connecting
		// already counts as online.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
}
