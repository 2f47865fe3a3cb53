/*
 * Schedules the daily alarm that delivers broadcasts to AlarmReceiver. Opening this activity reads
 * the saved alarm hour and minute, cancels any registered alarm, sets a fresh repeating one and
 * finishes immediately. SetAlarm is static, so receivers such as CopyOfAlarmReceiver can
 * reschedule without the activity.
 */
package com.selrivik.android.billsbudgetplanner.reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selrivik.android.billsbudgetplanner.Preferences;

import java.util.Calendar;

public class AlarmScheduler extends Activity {
	public static final String AUTOMATIC_SCHEDULE_KEY = "scheduler";

	int AlarmHour;
	int AlarmMin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlarmHour = Preferences
				.getAlarmHours(getBaseContext());
		AlarmMin = Preferences
				.getAlarmMinutes(getBaseContext());

		// Cancelling first replaces any earlier registration, so a changed time takes effect.
		SetAlarm(this, false, AlarmHour, AlarmMin);

		SetAlarm(this,true,AlarmHour,AlarmMin);

		finish();
	}

	public static void SetAlarm(Context context, boolean isUpcoming, int alarmHour, int alarmMin)
	{
		Context c = context.getApplicationContext();

		if(isUpcoming){

			Intent myIntent = new Intent(c, AlarmReceiver.class);
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			// Both branches build the same intent with request code 0, so the PendingIntent
			// cancelled in the else branch matches the one registered here.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
			Calendar calendar = Calendar.getInstance();
			Calendar now = Calendar.getInstance();

			now.set(Calendar.SECOND, 00);
			now.set(Calendar.MILLISECOND, 00);
			calendar.set(Calendar.SECOND, 00);
			calendar.set(Calendar.MILLISECOND, 00);


			calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
			calendar.set(Calendar.MINUTE, alarmMin);


			// A time at or before now is moved to tomorrow. For example, at 21:00 an alarm of
			// 08:30 today has passed, so 24 hours are added, giving 08:30 tomorrow.
			if (calendar.getTimeInMillis() <= now.getTimeInMillis()) {
				calendar.add(Calendar.HOUR, 12 * 2);
			}

			// RTC_WAKEUP wakes the device, and INTERVAL_DAY repeats the alarm every day from the
			// first trigger.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);


		}else
		{
			Intent myIntent = new Intent(c, AlarmReceiver.class);
			AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

}
