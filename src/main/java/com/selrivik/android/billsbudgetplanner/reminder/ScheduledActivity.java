/*
 * Shows the themed reminder dialog for a message carried in the launching intent's "alert_message"
 * extra, with no database query of its own. onCreate finishes straight away when reminders are
 * off. Otherwise it styles the dialog from the AppTheme and, for a non-empty message, wires the
 * view, close and snooze buttons and alerts according to the ringer mode; an empty or missing
 * message also finishes. The isSnooze field carries the snooze choice into onPause, which runs
 * bill upkeep, refreshes widgets and re-arms the alarm.
 */
package com.selrivik.android.billsbudgetplanner.reminder;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

import com.selrivik.android.billsbudgetplanner.MainActivity;
import com.selrivik.android.billsbudgetplanner.Preferences;
import com.selrivik.android.billsbudgetplanner.R;
import com.selrivik.android.billsbudgetplanner.Utils;
import com.selrivik.android.billsbudgetplanner.WidgetProvider;
import com.selrivik.android.billsbudgetplanner.WidgetProviderAccountsBalance;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.db.Payment;
import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class ScheduledActivity extends Activity {
	/**
	 * Public so that other classes can use the same notification id; SnoozeActivity cancels the
	 * notification with it.
	 */
	public static final int NOTIFICATION_ID = 1348;

	Context context;
	/**
	 * Read in onPause; it becomes true only when the snooze button is pressed.
	 */
	boolean isSnooze = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Keeps the dialog open on outside touches: API 11 and up use setFinishOnTouchOutside, and
		// older releases clear the outside-touch watch flag.
		if (Build.VERSION.SDK_INT >= 11) {
			setFinishOnTouchOutside(false);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		}
		super.onCreate(savedInstanceState);
		// Applies the app language before the layout's strings are loaded.
		Utils.setLanguage(getBaseContext());

		context = this;

		setContentView(R.layout.dialog);

		// finish() only schedules the close, so return here to skip the setup below; onPause
		// still re-arms the alarm.
		if (!Preferences.getIsReminderOn(context)) {
			finish();
			return;
		}

		Intent intent = getIntent();
		if (intent.getData() == null) {
			intent.setData(Payment.CONTENT_URI);

		}
		// The text comes from whoever sent the intent; a null value becomes an empty string
		// further down.
		String m = intent.getStringExtra("alert_message");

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

		// The snooze button uses the main button's look.
		if (theme.isMainButtonImage()) {
			snoozeButton.setBackgroundResource(theme.getMainButtonImage());
		} else {
			snoozeButton.setBackgroundColor(theme.getMainButtonColor());
		}
		snoozeButton.setTextColor(theme.getMainButtonTextColor());

		message.setTextColor(theme.getTextColor());
		if(m == null){
			m = "";
		}
		// An empty message closes the dialog with no sound, vibration or listeners; onPause still
		// re-arms the alarms.
		if (m.length() > 0) {

			title.setText(R.string.app_name);
			message.setText(m);
			yesButton.setText(getResources().getString(R.string.view_app));
			noButton.setText(getResources().getString(R.string.Close));
			// Each button ends in finish. Snooze first sets isSnooze, so onPause schedules only
			// the snooze alarm.
			yesButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getBaseContext(), MainActivity.class));
					ScheduledActivity.this.finish();
				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ScheduledActivity.this.finish();
				}
			});

			snoozeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					isSnooze = true;
					ScheduledActivity.this.finish();
				}
			});

			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			// Silent mode gives no alert, vibrate mode a 300 ms vibration, and normal mode sound
			// on the alarm stream plus vibration.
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
	 * The sound falls back from the user's reminder sound to the default alarm URI and then to the
	 * default notification URI. The vibration runs after the try, so it happens whether playback
	 * succeeds, is skipped at zero alarm volume, or throws.
	 */
	void playSoundAndVibrate() {
		Uri ringtone = Preferences.getReminderSound(context);
		if (ringtone == null) {
			ringtone = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (ringtone == null) {
				ringtone = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		final MediaPlayer media = new MediaPlayer();
		try {
			media.setDataSource(context, ringtone);
			final AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			// At zero alarm volume the player is released without playing.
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
				// Playback does not loop, so the completion callback releases the player after one
				// play.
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
		OnlyVibrate();
	}

	/**
	 * Plays the reminder sound without vibrating; any failure releases the player and is otherwise
	 * ignored.
	 */
	void playOnlySound() {

		Uri ringtone = Preferences.getReminderSound(context);

		if (ringtone == null) {
			ringtone = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (ringtone == null) {
				ringtone = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		final MediaPlayer media = new MediaPlayer();
		try {
			media.setDataSource(context, ringtone);
			final AudioManager audio = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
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
	 * A single 300 ms vibration; exceptions from the vibrator service are ignored.
	 */
	void OnlyVibrate() {

		try {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(300);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		// Runs on every pause. Each upkeep step has its own try, so one failure does not block the
		// others or the alarm re-arming below.
		super.onPause();
		try {
			Utils.automaticallyMarkBillPaid(getBaseContext());
		} catch (Exception ex) {
		}
		try {
			Utils.addRecurrentTransaction(getBaseContext());
		} catch (Exception ex) {
		}
		try {
			updateWidget();
		} catch (Exception ex) {
		}
		if (isSnooze) {
			DateSerializer calendar = new DateSerializer();
			// For example, 5 snooze minutes become 5*60*1000 = 300000 ms past now. Only the hour
			// and minute of that moment go to SetAlarm with true.
			long snoozeMills = Preferences.getSnoozeMins(context) * 60 * 1000;
			DateSerializer alarmCalendar = new DateSerializer(
					calendar.getSerializedDate() + snoozeMills);
			AlarmScheduler.SetAlarm(context, true, alarmCalendar.getHours(),
					alarmCalendar.getMinutes());
		} else {
			int hours = Preferences.getAlarmHours(context);
			int minutes = Preferences.getAlarmMinutes(context);
			// With no snooze, the alarm is set with false and then with true, both at the stored
			// daily time.
			AlarmScheduler.SetAlarm(context, false, hours, minutes);
			AlarmScheduler.SetAlarm(context, true, hours, minutes);
		}
	}

	/**
	 * Refreshes all WidgetProvider instances. On API 11 and up it also notifies the balance
	 * widgets' list data and broadcasts their update.
	 */
	void updateWidget() {
		Intent intent = new Intent(ScheduledActivity.this,
				WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		int[] ids = AppWidgetManager.getInstance(getApplication())
				.getAppWidgetIds(
						new ComponentName(getApplication(),
								WidgetProvider.class));

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);

		if (Build.VERSION.SDK_INT >= 11) {// widget balances

			Intent intent2 = new Intent(ScheduledActivity.this,
					WidgetProviderAccountsBalance.class);
			intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getApplication());
			int[] ids2 = appWidgetManager.getAppWidgetIds(new ComponentName(
					getApplication(), WidgetProviderAccountsBalance.class));
			appWidgetManager.notifyAppWidgetViewDataChanged(ids2, R.id.lists);
			intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
			sendBroadcast(intent2);
		}
	}
}
