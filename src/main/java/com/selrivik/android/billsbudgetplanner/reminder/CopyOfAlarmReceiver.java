/*
 * Handles the alarm broadcast more simply than AlarmReceiver. It counts today's reminder bills
 * with the same filter, and opens ScheduledActivity, with no message extra, when reminders are on
 * and at least one bill matches. Otherwise it marks bills paid, adds recurring transactions and
 * re-registers the daily alarm through AlarmScheduler.SetAlarm.
 */
package com.selrivik.android.billsbudgetplanner.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selrivik.android.billsbudgetplanner.BillsList;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;

/*
 * Looks at bills with a reminder between today 12:00 AM and today 11:59 PM.
 */
public class CopyOfAlarmReceiver extends BroadcastReceiver {

	public static final String ALARM_ALERT_ACTION = "com.android.alarmclock.ALARM_ALERT";
	public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
	

	@Override
	public void onReceive(Context context, Intent intent) {
		DateSerializer todaysDate = new DateSerializer();
		 DateSerializer start=  new DateSerializer(todaysDate.getYear(), todaysDate.getMonth(), todaysDate.getDay(), 0, 0);
		 DateSerializer end =  new DateSerializer(todaysDate.getYear(), todaysDate.getMonth(), todaysDate.getDay(), 23, 59);
		
		String selection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )" +   "  AND " + Bill.REMINDER_DATE + " >= " +start.getSerializedDate() + " AND " + Bill.REMINDER_DATE + " <= "  + end.getSerializedDate() + " AND " + Bill.REMIND_BEFORE + " != 1 AND "+Bill.STATUS + " != 1" ;
		final Cursor cursor = context.getContentResolver().query(
				Bill.CONTENT_URI, BillsList.PROJECTION, selection, null,
				Bill.DEFAULT_SORT_ORDER);
		// The count is read before closing, since a closed cursor can no longer be queried.
		int count = cursor.getCount();
		if(cursor != null)
			cursor.close();
		
		if(Preferences.getIsReminderOn(context) && count > 0){
			
			//show popup activity 
			
			Intent alarmIntent = new Intent(context, ScheduledActivity.class);
			// NEW_TASK is required to start an activity from a receiver context.
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alarmIntent);
		}else{
			

		// Updating if any bill to be marked paid
		Utils.automaticallyMarkBillPaid(context);
		// Updating recurrent bills
		Utils.addRecurrentTransaction(context);
		
		// Reschedule the daily alarm
		int ahh = Preferences.getAlarmHours(context);
		
		int amm = Preferences.getAlarmMinutes(context);
		
		// Cancel then set re-registers the alarm with the currently saved time. None of these
		// steps has a try, so an exception in an earlier one stops the rest.
		AlarmScheduler.SetAlarm(context,false,ahh,amm);
		
		AlarmScheduler.SetAlarm(context,true,ahh,amm);
		}
	}


}
