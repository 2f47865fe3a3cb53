package com.selrivik.android.billsbudgetplanner.db.gdrive.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message that ends the sync screen: OK closes the activity. It may be called from a
 * background thread, so the dialog is built on the UI thread.
 */
public class ShowMessageDialog {

	public static void showAlertDialog(final String title, final String message, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								activity.finish();
							}
						}).show();
			}
		});
	}
}
