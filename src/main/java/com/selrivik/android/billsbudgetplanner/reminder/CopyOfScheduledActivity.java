/*
 * Shows a themed reminder dialog whose text comes from the bill database: a list of bills with a
 * reminder date of today, plus a count of overdue bills. onCreate styles the dialog from the
 * current AppTheme and runs both queries. If reminders are on and something is due, it wires the
 * view, close and snooze buttons and alerts by sound or vibration according to the ringer mode;
 * otherwise it finishes at once. The isSnooze field carries the snooze choice into onPause, which
 * runs bill upkeep, refreshes widgets and re-arms the alarm either for the snooze delay or for the
 * stored daily time.
 */
package com.selrivik.android.billsbudgetplanner.reminder;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivik.android.billsbudgetplanner.BillsList;
import com.selrivik.android.billsbudgetplanner.MainActivity;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class CopyOfScheduledActivity extends Activity {

	/**
	 * Set to this activity in onCreate and used for preferences, system services and alarm
	 * scheduling, including from onPause.
	 */
	Context context;
	/**
	 * Read in onPause to choose between a one-off snooze alarm and the regular daily alarms; only
	 * the snooze button sets it to true.
	 */
	boolean isSnooze = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// setFinishOnTouchOutside exists from API 11, so touches outside the dialog-styled window
		// do not close it there; older releases only get the outside-touch watch flag cleared.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.dialog);
		isSnooze = false;
		TextView title = (TextView) findViewById(R.id.title);
		Utils.setTitleFont(title, getBaseContext());
		TextView message = (TextView) findViewById(R.id.tvmessagedialogtext);

		Button yesButton = (Button) findViewById(R.id.bmessageDialogYes);
		Button noButton = (Button) findViewById(R.id.bmessageDialogNo);
		Button snoozeButton = (Button) findViewById(R.id.snooze);
		snoozeButton.setVisibility(View.VISIBLE);

		AppTheme theme = Preferences.getAppTheme(getBaseContext());

		LinearLayout mainLL = (LinearLayout) findViewById(R.id.mainLayout);
		LinearLayout titleLL = (LinearLayout) findViewById(R.id.titleLayout);
		if (Preferences.getIsDarkTheme(context)) {
			mainLL.setBackgroundColor(theme.getBackgroundColor());
			titleLL.setBackgroundColor(theme.getHeaderLineColor());
		}
		// A background image takes priority over a plain colour. A failure to load it, whether an
		// Exception or an Error such as OutOfMemoryError, is caught and shown as a toast, and any
		// dark-theme colour set above stays.
		if (theme.isBackGroundImage()) {
			try {
				mainLL.setBackgroundResource(theme.getBackgroundImage());
			} catch (Exception ex) {
				Toast.makeText(getBaseContext(), R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
			} catch (Error ex) {
				Toast.makeText(getBaseContext(), R.string.memory_problem_background, Toast.LENGTH_SHORT).show();
				ex.printStackTrace();
			}
		} else if (theme.getBackgroundColor() != 0) {
			mainLL.setBackgroundColor(theme.getBackgroundColor());
		}

		title.setTextColor(theme.getTitleColor());

		if (theme.isMainButtonImage()) {
			yesButton.setBackgroundResource(theme.getMainButtonImage());
		} else {
			yesButton.setBackgroundColor(theme.getMainButtonColor());
		}
		yesButton.setTextColor(theme.getMainButtonTextColor());

		if (theme.isOtherButtonImage()) {
			noButton.setBackgroundResource(theme.getOtherButtonImage());
		} else {
			noButton.setBackgroundColor(theme.getOtherButtonColor());
		}
		noButton.setTextColor(theme.getOtherButtonTexttColor());
		
		// The snooze button reuses the main button's styling.
		if (theme.isMainButtonImage()) {
			snoozeButton.setBackgroundResource(theme.getMainButtonImage());
		} else {
			snoozeButton.setBackgroundColor(theme.getMainButtonColor());
		}
		snoozeButton.setTextColor(theme.getMainButtonTextColor());

		message.setTextColor(theme.getTextColor());

		Intent intent = getIntent();
		// When the launching intent carried no data URI, the payments URI is put in its place.
		if (intent.getData() == null) {
			intent.setData(Payment.CONTENT_URI);
			
		}
		//check today and overdue transactions
		DateSerializer calendar = new DateSerializer();
		// Today's window runs from 00:00 to 23:59 at minute precision. The serialized values are
		// concatenated into the SQL unquoted, so they are compared as numbers.
		DateSerializer calendar_start = new DateSerializer(calendar.getYear(), calendar.getMonth(), calendar.getDay(), 0, 0);
		DateSerializer calendar_end = new DateSerializer(calendar.getYear(), calendar.getMonth(), calendar.getDay(), 23, 59);
		// Keeps bills not marked deleted whose reminder date falls in today's window, excluding
		// rows with remind_before or status equal to 1. The IS NULL clause is needed because a
		// NULL is_deleted would fail the != test in SQL.
		String where = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND " + Bill.REMINDER_DATE + " >= "
				+ (calendar_start.getSerializedDate()) + " AND " + Bill.REMINDER_DATE + " <= "
				+ (calendar_end.getSerializedDate()) + " AND " + Bill.REMIND_BEFORE + " != 1" + " AND "
				+ Bill.STATUS + " != 1";
		// managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
		Cursor cur = managedQuery(Bill.CONTENT_URI, BillsList.PROJECTION, where, null,
				Bill.DEFAULT_SORT_ORDER);
		
		String toDayString = "";
		// Each row adds one line. For example, a credit bill of 25.0 from a contact named Landlord
		// gives "Receive", the formatted currency and " from Landlord"; any other type gives a
		// "Pay ... to ..." line instead.
		if (cur.getCount() > 0) {
			cur.moveToFirst();
			toDayString = "Today Bills :\n";
			for (int i = 0; i < cur.getCount(); ++i) {
				String contactName = cur.getString(cur.getColumnIndex(Bill.CONTACT_NAME));
				double amount = cur.getDouble(cur.getColumnIndex(Bill.AMOUNT));
				// The amount is passed as its double string (25.0 becomes "25.0") for Preferences
				// to format.
				if(cur.getInt(cur.getColumnIndex(Bill.TYPE)) == Utils.CREDIT){
					toDayString += "Receive " + Preferences.getFormattedCurrency(context, amount+"") + " from " + contactName + "\n";					
				}else{
					toDayString += "Pay " + Preferences.getFormattedCurrency(context, amount+"") + " to " + contactName + "\n";					
				}
				cur.moveToNext();
			}
		}

		// A bill counts as overdue when its status is 2 and its payment date is before today's
		// 00:00; only the row count is shown.
		String where1 = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " ) " + " AND " + (Bill.PAYMENT_DATE) + " < "
				+ calendar_start.getSerializedDate() + " AND " + Bill.STATUS + " = 2";
		Cursor cur1 = managedQuery(Bill.CONTENT_URI, BillsList.PROJECTION, where1, null,
				Bill.DEFAULT_SORT_ORDER);
		String overdueString = "";
		if (cur1.getCount() > 0) {
			overdueString = "\nOverdue Bills: " + cur1.getCount() + "\n";			
		}
		// When both parts are empty, m is empty and the dialog finishes without alerting. It also
		// finishes when reminders are off, though both queries have already run.
		String m = toDayString + overdueString;
		if (Preferences.getIsReminderOn(getBaseContext()) && m.length() > 0) {

			title.setText(R.string.app_name);
			message.setText(m);
			yesButton.setText(getResources().getString(R.string.view_app));
			noButton.setText(getResources().getString(R.string.Close));
			// View opens the main screen. Each of the three buttons ends in finish, after which
			// onPause re-arms the alarm.
			yesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getBaseContext(), MainActivity.class));
					CopyOfScheduledActivity.this.finish();
				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CopyOfScheduledActivity.this.finish();
				}
			});

			snoozeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The flag must be set before finish so that onPause schedules the snooze
					// alarm instead of the daily ones.
					isSnooze = true;
					CopyOfScheduledActivity.this.finish();
				}
			});

			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Silent mode gives no alert, vibrate mode only vibrates, and normal mode plays the
			// sound and vibrates.
			switch (audioManager.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				OnlyVibrate();
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				playSoundAndVibrate();
				break;
			}
		} else {
			finish();
		}
	}

	/**
	 * The sound is the user's reminder sound, falling back to the default alarm URI and then to
	 * the default notification URI.
	 */
	void playSoundAndVibrate() {
		Uri ringtone = Preferences.getReminderSound(context);
		if (ringtone == null) {
			ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (ringtone == null) {
				ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		// The player is final so that the listeners can release it after playback.
		final MediaPlayer media = new MediaPlayer();
		try {
			media.setDataSource(context, ringtone);
			final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// With the alarm stream muted, nothing is played, but the vibration below still runs.
			// If setDataSource or prepare throws, the player is released and the vibration still runs.
			if (audio.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				media.setAudioStreamType(AudioManager.STREAM_ALARM);
				media.setLooping(false);
				media.prepare();
				media.start();
				media.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mediaPlayer) {
						media.stop();
					}
				});
				// Playback does not loop, so the completion callback frees the player after a
				// single play.
				media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						media.release();
					}
				});

			} else {
				media.release();
			}

			// Vibration starts right after the sound starts, so normal mode gives both.
			OnlyVibrate();
		} catch (Exception e) {
			e.printStackTrace();
			media.release();
			OnlyVibrate();
		}
	}

	/**
	 * Follows the same sound path as playSoundAndVibrate but does not vibrate; any exception only
	 * releases the player.
	 */
	void playOnlySound() {
		
		Uri ringtone = Preferences.getReminderSound(context);
		
		if (ringtone == null) {
			ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (ringtone == null) {
				ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		final MediaPlayer media = new MediaPlayer();
		try {
			media.setDataSource(context, ringtone);
			final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audio.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				media.setAudioStreamType(AudioManager.STREAM_ALARM);
				media.setLooping(false);
				media.prepare();
				media.start();
				media.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mediaPlayer) {
						media.stop();
					}
				});
				media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						media.release();
					}
				});
			} else {
				media.release();
			}
		} catch (Exception e) {
			media.release();
		}
	}

	/**
	 * Vibrates once for 300 ms. Any exception from the vibrator service is ignored.
	 */
	void OnlyVibrate() {

		try {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(300);
		} catch (Exception e) {
		
		}
	}

	
	/**
	 * Runs on every pause, not only on close. The three Utils and widget steps each have their own
	 * try, so a failure in one does not stop the others or the alarm re-arming that follows.
	 */
	@Override
	protected void onPause() {
		super.onPause();	
		try{
			Utils.automaticallyMarkBillPaid(getBaseContext());
		}catch(Exception ex){}
		try{
			Utils.addRecurrentTransaction(getBaseContext());
		}catch(Exception ex){}
		try{
			updateWidget();
		}catch(Exception ex){}
		if(isSnooze){
			DateSerializer calendar = new DateSerializer();
			// Snooze minutes are turned into milliseconds and added to the current serialized
			// time; 10 minutes gives 10*60*1000 = 600000. Only the hour and minute of the result
			// reach the scheduler.
			long snoozeMills = Preferences.getSnoozeMins(context)*60*1000;
			DateSerializer alarmCalendar = new DateSerializer(calendar.getSerializedDate() + snoozeMills);
			AlarmScheduler.SetAlarm(context, true, alarmCalendar.getHours(), alarmCalendar.getMinutes());
		}		
		else{
			// Without snooze, SetAlarm is called once with false and once with true, both at the
			// stored daily hour and minute.
			int hours = Preferences.getAlarmHours(context);
			int minutes = Preferences.getAlarmMinutes(context);
			AlarmScheduler.SetAlarm(context,false,hours,minutes);
			AlarmScheduler.SetAlarm(context,true,hours,minutes);			
		}
	}
	
	
	  
	/**
	 * Broadcasts an update to all WidgetProvider instances. On API 11 and up it also marks the
	 * balance widgets' list data as changed and broadcasts their update.
	 */
	void updateWidget(){			
		Intent intent = new Intent(CopyOfScheduledActivity.this, WidgetProvider.class);        	
    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

    	int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));

    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);   	
    	sendBroadcast(intent);
    	
    	if(Build.VERSION.SDK_INT >= 11){//widget balances
			
			Intent intent2 = new Intent(CopyOfScheduledActivity.this, WidgetProviderAccountsBalance.class);
	        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        
	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplication());
	        int[] ids2 = appWidgetManager.getAppWidgetIds(new ComponentName(getApplication(), WidgetProviderAccountsBalance.class));
	        // This notification tells the collection view to reload its rows, which the update
	        // broadcast alone does not do.
	        appWidgetManager.notifyAppWidgetViewDataChanged(ids2, R.id.lists);
	        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);   	
	        sendBroadcast(intent2);
		}
	}
}
