/*
 * Drives a lock-pattern library to verify, create, change or remove the app's stored unlock
 * pattern, picking its action from the "pattern" string extra parsed into value. onCreate either
 * sends the user to a compare screen in check mode, to a create screen when no pattern is stored,
 * or to an edit/disable dialog. Every lock screen is started for a result, and onActivityResult
 * reads value to choose the next step. So value must be set before a compare screen returns, and
 * it is kept across recreation. A passed check reschedules alarms and opens the home screen.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.selrivik.android.billsbudgetplanner.reminder.AlarmScheduler;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;
import group.pals.android.lib.ui.lockpattern.prefs.SecurityPrefs;

public class PatternLock extends Activity {

	private static final int REQ_CREATE_PATTERN = 1;
	private static final int REQ_ENTER_PATTERN = 2;
	public static final String PATTERN_LOCK_FUNCTION = "pattern";
	public static final int CHANGE_PASSWORD =3;
	public static final int CREATE_PASSWORD= 4;
	public static final int DISABLE_PASSWORD=5;
	public static final int CHECK_PASSWORD=6;
	private static final String STATE_VALUE = "pattern_lock_value";
	Context context;
	/**
	 * Zero means no mode. It stays zero when the extra is missing or not a number, such as "abc",
	 * which leads to the create screen or the dialog.
	 */
	int value=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setLanguage(getBaseContext());
		context=this;
		// Set before any lock screen starts, because later steps read the stored pattern back
		// through SecurityPrefs.getPattern.
		SecurityPrefs.setAutoSavePattern(this, true);
		
		Intent intent = getIntent();
		if (intent.hasExtra(PATTERN_LOCK_FUNCTION)) {
			try {
				// A parse failure is swallowed, so value keeps its earlier value of zero.
				value = Integer.parseInt(intent
						.getStringExtra(PATTERN_LOCK_FUNCTION));
			} catch (Exception e) {
			}

		}
		final char[] pattern = SecurityPrefs.getPattern(context);
		if (savedInstanceState != null) {
			// A lock screen is already on top after recreation; keep waiting for its result.
			value = savedInstanceState.getInt(STATE_VALUE, value);
			// After recreation a nonzero mode or a missing pattern means a lock screen is already
			// waiting for its result, so launching again would stack a second one. With mode zero
			// and a stored pattern, the lost dialog is shown again.
			if (value != 0 || pattern == null) {
				return;
			}
		}
		if (value == CHECK_PASSWORD) {
			final Intent intentt = new Intent(
					LockPatternActivity.ACTION_COMPARE_PATTERN, null, context,
					LockPatternActivity.class);
			intentt.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
			startActivityForResult(intentt, REQ_ENTER_PATTERN);
		}else{
			// Any mode other than check, including zero, starts creation when nothing is stored
			// yet.
			if (pattern == null) {
			final Intent intentt = new Intent(
					LockPatternActivity.ACTION_CREATE_PATTERN, null, context,
					LockPatternActivity.class);
			startActivityForResult(intentt, REQ_CREATE_PATTERN);
			Toast.makeText(context, R.string.create_new_pattern,
					Toast.LENGTH_SHORT).show();
		} else {
			showDialog();
		}
		}

		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a recreated activity would lose the mode and onActivityResult would not
		// know what a passed check should do.
		outState.putInt(STATE_VALUE, value);
	}

	void showDialog(){

		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
		builderSingle.setTitle(getResources().getString(R.string.pattern_lock));
	
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
        		context,
                android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getResources().getString(R.string.edit));
        arrayAdapter.add(getResources().getString(R.string.disable));
        builderSingle.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        // Row 0 sets CHANGE_PASSWORD and row 1 sets DISABLE_PASSWORD before the compare screen
        // starts, so the result handler knows what the user picked.
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	Toast.makeText(
								context,
								getResources().getString(R.string.enter_present_pattern),
								Toast.LENGTH_SHORT)
								.show();
                    	if (which == 0){
                    		value = CHANGE_PASSWORD;
                    	}else if (which == 1){
                    		value = DISABLE_PASSWORD;
                    	}
                    	// Read again at click time rather than taken from onCreate.
                    	final char[] pattern = SecurityPrefs.getPattern(context);
                    	
                    	final Intent intent = new Intent(
                    			LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                    			context, LockPatternActivity.class);
                    	
                    	intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
                    	startActivityForResult(intent, REQ_ENTER_PATTERN);
                    }
                });
        builderSingle.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_CREATE_PATTERN: {
			// Result codes other than OK and CANCELED leave the activity open.
			if (resultCode == RESULT_OK) {
				Toast.makeText(context,
						R.string.pattern_lock_enabled, Toast.LENGTH_SHORT)
						.show();
				
				Log.i("TAG", "Created Pattern");
				// Once a pattern exists, the stored password and hint are cleared.
				Preferences.savePassword(context, null);
				Preferences.savePasswordHint(context, null);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				Log.i("TAG", "Cancelled Creating Pattern");
				finish();
			}

			break;
		}// REQ_CREATE_PATTERN
		case REQ_ENTER_PATTERN: {
			switch (resultCode) {
			case RESULT_OK:
				// A passed check in CHANGE_PASSWORD mode opens a create screen, whose result comes
				// back through REQ_CREATE_PATTERN and then finishes. DISABLE_PASSWORD removes the
				// stored pattern. With value zero nothing follows and the activity stays open.
				if (value == CHECK_PASSWORD){
					loadContent();
				}else if (value == CHANGE_PASSWORD){
					final Intent intentt = new Intent(
							LockPatternActivity.ACTION_CREATE_PATTERN, null, context,
							LockPatternActivity.class);
					startActivityForResult(intentt, REQ_CREATE_PATTERN);
					Toast.makeText(context, R.string.create_new_pattern,
							Toast.LENGTH_SHORT).show();
				}else if (value == DISABLE_PASSWORD){
					SecurityPrefs.setPattern(context, null);
					finish();
				}
				
				Log.i("TAG", "Check User passed security");
				break;
			// Every outcome other than RESULT_OK just closes the activity without touching stored
			// data.
			case RESULT_CANCELED:
				Log.i("TAG", "Check User cancelled security");
				finish();
				break;
			case LockPatternActivity.RESULT_FAILED:
				Log.i("TAG", "Check User failed security");
				finish();
				break;
			case 3: // user forgot the pattern
				Log.i("TAG", "Check User forgot security details");
				finish();
				break;
			}// switch

			break;
		}// REQ_ENTER_PATTERN
		}// switch

	}
	/**
	 * Reschedules both alarms, with flags false and true, from the saved hour and minute. It then
	 * opens the home screen, passing on any "message" extra, and finishes so that Back does not
	 * return to the lock.
	 */
	void loadContent() {
		Log.i("Tag","Loading Content....");
		int hours = Preferences.getAlarmHours(context);
		int minutes = Preferences.getAlarmMinutes(context);
		AlarmScheduler.SetAlarm(context, false, hours, minutes);
		AlarmScheduler.SetAlarm(context, true, hours, minutes);
		Intent mainIntent = new Intent(context, HomeSingleLayout.class);
		Intent intentt = getIntent();
		if (intentt.hasExtra("message")){
			String mess = intentt.getStringExtra("message");
			mainIntent.putExtra("message", mess);
		}
		startActivity(mainIntent);
		this.finish();
	}
	
}
