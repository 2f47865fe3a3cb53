/*
 * Snoozes the reminder without showing any UI: onCreate sets the alarm for now plus the stored
 * snooze minutes, cancels the reminder notification and finishes.
 */
package com.selrivik.android.billsbudgetplanner.reminder;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;

public class SnoozeActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		Log.i("TAG","SnoozeActivity SnoozeActivity");
			super.onCreate(savedInstanceState);
			Utils.setLanguage(getBaseContext());
			DateSerializer calendar = new DateSerializer();
			// Only the hour and minute reach the scheduler, so 14:55 plus 10 minutes gives 15:05.
			// A failure to cancel is printed and does not stop finish.
			long snoozeMills = Preferences.getSnoozeMins(getBaseContext())*60*1000;
			DateSerializer alarmCalendar = new DateSerializer(calendar.getSerializedDate() + snoozeMills);
			AlarmScheduler.SetAlarm(getBaseContext(), true, alarmCalendar.getHours(), alarmCalendar.getMinutes());
			
			try{
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(ScheduledActivity.NOTIFICATION_ID);
			}catch(Exception ex){ex.printStackTrace();}
			
			finish();
	}

}
