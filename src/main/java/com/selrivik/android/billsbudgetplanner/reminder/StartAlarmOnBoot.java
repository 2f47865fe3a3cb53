/*
 * Re-arms both reminder alarms at the stored daily hour and minute whenever this receiver gets a
 * broadcast; it reads nothing from the intent.
 */
package com.selrivik.android.billsbudgetplanner.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrivik.android.billsbudgetplanner.Preferences;

public class StartAlarmOnBoot extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  	int hours = Preferences.getAlarmHours(context);
			int minutes = Preferences.getAlarmMinutes(context);
			AlarmScheduler.SetAlarm(context,false,hours,minutes);
			AlarmScheduler.SetAlarm(context,true,hours,minutes);			
	  }
	}
