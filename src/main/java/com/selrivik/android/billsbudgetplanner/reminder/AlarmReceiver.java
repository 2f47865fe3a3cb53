/*
 * Handles the daily alarm broadcast that AlarmScheduler registers. Before the reminder logic, it
 * may open the daily quote screen for English users. It then builds a reminder text from today's
 * reminder bills and the count of overdue bills. Depending on the saved reminder type, the text is
 * either posted as a notification, with sound or vibration matching the ringer mode, or passed to
 * ScheduledActivity as a popup. Whenever the popup is not shown, updateAlarmAndData marks bills
 * paid, adds recurring transactions and refreshes both home-screen widgets. onReceive stores the
 * context in a field that every later helper reads, so it must be assigned before they run.
 */
package com.selrivik.android.billsbudgetplanner.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.selrivik.android.billsbudgetplanner.BillsList;
import com.selrivik.android.billsbudgetplanner.MainActivity;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.TodayQuote;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String ALARM_ALERT_ACTION = "com.android.alarmclock.ALARM_ALERT";
	public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";
	/**
	 * Assigned in onReceive and read by updateAlarmAndData, updateWidget, showNotification and the
	 * sound and vibration helpers; it is null until onReceive has set it.
	 */
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Called before any string resource is read, so the quote check, message and notification
		// all follow the language it applies.
		Utils.setLanguage(context);

		boolean isReminderON = Preferences.getIsReminderOn(context);

		String languageCode = Preferences.getLanguageCode(context);

		// The quote screen is considered only when the saved language code equals "en" in any
		// letter case.
		if (languageCode.equalsIgnoreCase("en")) {
			boolean isDailyQuote = Preferences.getIsDailyQuoteOn(context);
			if (isDailyQuote) {
				// The quote opens only while Utils.isSameDayForQuote returns false.
				// FLAG_ACTIVITY_NEW_TASK is needed because a receiver context has no activity task
				// of its own.
				if (!Utils.isSameDayForQuote(context))
					context.startActivity(new Intent(context, TodayQuote.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}

		// Must come before either branch below, because the helpers they call use this field
		// rather than the parameter.
		this.context = context;

		// With reminders off, no message is built; only bill data and widgets are updated.
		if (!isReminderON) {

			updateAlarmAndData();

		} else {

			String alertMessage = null;
			// Any exception from the queries or formatting is swallowed and leaves alertMessage
			// null. The check below treats null like an empty message, so a failed query falls
			// through to the data update.
			try {
				alertMessage = getAlertMessage(context);
			} catch (Exception e) {
			}

			if (alertMessage != null && alertMessage.length() > 0) {

				int reminderType = Preferences.getReminderType(context);

				// 2 = notification reminder, otherwise a popup activity is shown
				if (reminderType == 2) {
					// A NoSuchMethodError from the notification APIs is only printed; the data
					// update below still runs.
					try {
						showNotification(
								context.getString(R.string.app_name),
								alertMessage
						);
					} catch (NoSuchMethodError e) {
						e.printStackTrace();
					}
					updateAlarmAndData();

				} else {
					// show popup activity
					Intent alarmIntent = new Intent(context, ScheduledActivity.class);
					// NO_HISTORY drops the popup from the back stack once the user leaves it.
					// NEW_TASK together with CLEAR_TASK starts it in a fresh task. This branch
					// does not call updateAlarmAndData.
					alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// ScheduledActivity receives the text under the key "alert_message".
					alarmIntent.putExtra("alert_message", alertMessage);

					context.startActivity(alarmIntent);
				}
			} else {
				// nothing to remind about today, still update bills and widgets
				updateAlarmAndData();
			}

		}

	}

	/**
	 * Each step has its own try, so a failure in one still lets the later ones run. Widgets are
	 * refreshed last so they reflect the bills changed by the first two steps.
	 */
	void updateAlarmAndData() {
		// Updating if any bill to be marked paid
		try {
			Utils.automaticallyMarkBillPaid(context);
		} catch (Exception e) {
		}
		// Updating recurrent bills
		try {
			Utils.addRecurrentTransaction(context);
		} catch (Exception e) {
		}
		// update widget
		try {
			updateWidget();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns an empty string when neither query finds a row. Otherwise it returns a header line
	 * followed by one line per bill, for example an expense of 50 payable to Rent gives "Expense
	 * <formatted 50> <- Rent". That may be followed by a blank line and an overdue count line.
	 */
	private String getAlertMessage(Context context){
		
		DateSerializer todaysDate = new DateSerializer();
		 // start and end bound today from 00:00 to 23:59 and are compared in SQL as serialized
		 // DateSerializer values.
		 DateSerializer start=  new DateSerializer(todaysDate.getYear(), todaysDate.getMonth(), todaysDate.getDay(), 0, 0);
		 DateSerializer end =  new DateSerializer(todaysDate.getYear(), todaysDate.getMonth(), todaysDate.getDay(), 23, 59);
		
		// Keeps rows whose is_deleted is null or differs from Utils.IS_DELETED, whose reminder
		// date falls within today, and whose REMIND_BEFORE and STATUS columns are both not 1.
		String selection = "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )" +   "  AND " + Bill.REMINDER_DATE + " >= " +start.getSerializedDate() + " AND " + Bill.REMINDER_DATE + " <= "  + end.getSerializedDate() + " AND " + Bill.REMIND_BEFORE + " != 1 AND "+Bill.STATUS + " != 1" ;
		final Cursor cursor = context.getContentResolver().query(
				Bill.CONTENT_URI, BillsList.PROJECTION, selection, null,
				Bill.DEFAULT_SORT_ORDER);
		int count = cursor.getCount();
		String message = ""; 
		
		if(count > 0){
			message += context.getString(R.string.today) + " "+context.getString(R.string.bills)+" :" +"\n";
			cursor.moveToFirst();
			// moveToFirst above and moveToNext at the end of each pass step through every row
			// exactly once.
			for (int i = 0; i < cursor.getCount(); i++) {
				String contactName = cursor.getString(cursor.getColumnIndex(Bill.CONTACT_NAME));
				double amount = cursor.getDouble(cursor.getColumnIndex(Bill.AMOUNT)); 
				int bill_type = cursor.getInt(cursor.getColumnIndex(Bill.TYPE));
				// Rows typed Utils.CREDIT are labelled income with "->"; every other type is
				// labelled expense with "<-".
				if(bill_type == Utils.CREDIT){
					message += context.getString(R.string.income) + " " + Preferences.getFormattedCurrency(context, amount+"")+ ""+ " -> "+contactName+"\n";
				}
				else{
					message += context.getString(R.string.expense) + " " + Preferences.getFormattedCurrency(context, amount+"")+ ""+ " <- "+contactName+"\n";
				}
				cursor.moveToNext();
			}
		}
		
		
		 DateSerializer todayStart=  new DateSerializer(todaysDate.getYear(), todaysDate.getMonth(), todaysDate.getDay(), 0, 0);
		  // Overdue means the payment date is before today's midnight and STATUS equals 2. Only
		  // the number of such rows goes into the message, not their details.
		  String selectionOverDue =  "( is_deleted IS NULL  OR is_deleted != " + Utils.IS_DELETED + " )"  +  "  AND " + Bill.PAYMENT_DATE + " < " + todayStart.getSerializedDate() + " AND "+Bill.STATUS + " = 2";
			final Cursor cursorOverdue = context.getContentResolver().query(
					Bill.CONTENT_URI, BillsList.PROJECTION, selectionOverDue, null,
					Bill.DEFAULT_SORT_ORDER);
			if(cursorOverdue.getCount() > 0){
				message += "\n" + context.getString(R.string.overdue)+" "+context.getString(R.string.bills)+" : "+cursorOverdue.getCount()+"\n";
			}
		
		
		// Both cursors are closed only after all reading is done, and any error from close is
		// ignored.
		if(cursor != null)
			try{
			cursor.close();
			}catch(Exception e){}
		if(cursorOverdue != null)
			try{
			cursorOverdue.close();
			}catch(Exception e){}
		return message;
	}

	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE to each provider, carrying all of that provider's widget
	 * ids, so every placed instance redraws.
	 */
	void updateWidget(){
		// update normal widget
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager man = AppWidgetManager.getInstance(context);
		int ids[] = man.getAppWidgetIds(new ComponentName(context,
				WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);

		//update accounts balance widget

		if(Build.VERSION.SDK_INT >= 11){

			Intent intent1 = new Intent(context, WidgetProviderAccountsBalance.class);
			intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			AppWidgetManager man1 = AppWidgetManager.getInstance(context);

			int ids1[] = man1.getAppWidgetIds(new ComponentName(context,
					WidgetProviderAccountsBalance.class));
			man1.notifyAppWidgetViewDataChanged(ids1, R.id.lists);
			intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids1);
			context.sendBroadcast(intent1);

		}

	}

	/**
	 * Tapping the notification opens MainActivity, and its snooze action opens SnoozeActivity.
	 * Jelly Bean and later use the platform Notification.Builder, older releases use
	 * NotificationCompat. Afterwards the ringer mode decides between sound plus vibration,
	 * vibration only, or nothing.
	 */
	private void showNotification(String title, String msg) {
		Log.i("Tag","ShowNotification: TESTTTT");
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The request code is the current time cast to int. FLAG_UPDATE_CURRENT replaces the
		// extras of any matching PendingIntent that already exists.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		Intent snoozeIntent = new Intent(context, SnoozeActivity.class);
		PendingIntent pendingSnoozeIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification ;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification.Builder notificationBuilder ;
			Log.i("Tag","Greater or equal to 14 : "+ Build.VERSION.SDK_INT);
			// From Android O a notification needs a channel. Lights and the vibration pattern take
			// effect only when "Channel One" is first created; later calls with the same id keep
			// the settings it already has.
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
				NotificationChannel notificationChannel=new NotificationChannel("Channel One","Notification Channel One",4);
				
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.BLUE);
				notificationChannel.enableVibration(true);
				// The pattern alternates off and on durations in milliseconds, starting with a 100
				// ms wait.
				long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
				notificationChannel.setVibrationPattern(pattern);
				notificationManager.createNotificationChannel(notificationChannel);
				notificationBuilder = new Notification.Builder(context, "Channel One");
				
			} else {
				notificationBuilder = new Notification.Builder(context);
			}
			
			notificationBuilder
					.setSmallIcon(R.drawable.icon)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setContentTitle(title)
					.setContentText(msg)
					.setStyle(new Notification.BigTextStyle().bigText(msg))
					.setAutoCancel(true)
			;
			notificationBuilder.addAction(R.drawable.ic_action_alarms
					, context.getString(R.string.snooze)
					, pendingSnoozeIntent);
			notification = notificationBuilder.build();
			// Visibility and the large icon are set on the built Notification's fields only on
			// Lollipop and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// lock screen visibility and large icon
				notification.visibility = Notification.VISIBILITY_PRIVATE;
				notification.largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
			}
			// A fixed id means a new reminder replaces the previous one instead of adding a second
			// notification.
			notificationManager.notify(1348, notification);
		} else {
			Log.i("Tag","ShowNotification: TESTTTT");
			NotificationCompat.WearableExtender wearableExtender;
			NotificationCompat.CarExtender carExtender;
			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(context);
			// Inside the pre-Jelly-Bean branch, this block only runs on Ice Cream Sandwich. It
			// adds the wear and car extenders, maximum priority, the snooze action and blue
			// lights.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// upgraded notification - extension for Android Wear and more
				wearableExtender = new NotificationCompat.WearableExtender()
						.setHintHideIcon(true)
						.setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.title_gradient_bg));
				carExtender = new NotificationCompat.CarExtender();
				notificationBuilder
						.extend(wearableExtender)
                        .extend(carExtender)
				;
				notificationBuilder
						.setSmallIcon(R.drawable.icon)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
						.setPriority(NotificationCompat.PRIORITY_MAX)
				;
				notificationBuilder.addAction(R.drawable.ic_action_alarms
						, context.getString(R.string.snooze)
						, pendingSnoozeIntent)
				;
				notificationBuilder.setLights(Color.BLUE, 100, 300);

			}
			// The second setStyle replaces the first, so the expanded view shows msg rather than
			// title.
			notificationBuilder
					.setSmallIcon(R.drawable.icon)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setContentTitle(title)
					.setContentText(msg)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(title))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setAutoCancel(true)
			;
			notification = notificationBuilder.build();
			notificationManager.notify(1348, notification);
		}
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Silent mode falls into a case that does nothing. Modes not listed are left without sound
		// or vibration.
		switch (audio.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				OnlyVibrate();
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				playSoundAndVibrate();
				break;
		}
	}

	/**
	 * Uses the saved sound or, failing that, the default alarm tone, then the default notification
	 * tone. The sound plays once on the alarm stream, and only if that stream's volume is not
	 * zero. A 300 ms vibration follows either way.
	 */
	void playSoundAndVibrate() {
		Uri notification = Preferences.getReminderSound(context);
		if (notification == null) {
			// fall back to the default alarm tone, then the default notification tone
			notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (notification == null) {
				notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}

		final MediaPlayer mplayer = new MediaPlayer();
		boolean started = false;
		try {
			mplayer.setDataSource(this.context, notification);

			final AudioManager audioManager = (AudioManager)this.context.getSystemService(
					Context.AUDIO_SERVICE);

			// At zero alarm volume the player is released without playing, but the vibration below
			// still runs.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mplayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mplayer.setLooping(false);
				mplayer.prepare();
				mplayer.start();
				started = true;

				mplayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer player) {
						mplayer.stop();
					}
				});
				// The player is a local object, so it is released here once playback finishes.
				mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mplayer.release();
					}
				});
			} else {
				mplayer.release();
			}
			Vibrator vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		} catch (Exception e) {
			// The fallback to vibration only happens when the failure came before playback
			// started; if sound is already playing, nothing more is done.
			if (!started) {
				mplayer.release();
				OnlyVibrate();
			}
		}
	}

	/**
	 * Uses the same sound choice and volume check as playSoundAndVibrate but never vibrates. Any
	 * exception just releases the player.
	 */
	void playOnlySound() {
		Uri notification = Preferences.getReminderSound(context);
		if (notification == null) {
			// fall back to the default alarm tone, then the default notification tone
			notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (notification == null) {
				notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}

		final MediaPlayer mplayer = new MediaPlayer();
		try {
			mplayer.setDataSource(this.context, notification);

			final AudioManager audioManager = (AudioManager)this.context.getSystemService(
					Context.AUDIO_SERVICE);

			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mplayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mplayer.setLooping(false);
				mplayer.prepare();
				mplayer.start();

				mplayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer player) {
						mplayer.stop();
					}
				});
				mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						mplayer.release();
					}
				});
			} else {
				mplayer.release();
			}

		} catch (Exception e) {
			mplayer.release();
		}
	}

	/**
	 * Vibrates for 300 ms and ignores any exception.
	 */
	void OnlyVibrate() {
		try {
			Vibrator vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
		} catch (Exception e) {
		}
	}

	void showNotificationOld(String title, String msg) {
	}

}
