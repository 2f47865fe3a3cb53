/*
 * Robolectric tests for the daily reminder: arming the alarm from MainActivity, from settings, at
 * boot and from snooze, and the notification the alarm produces. Bills are inserted straight into
 * the provider with bill() at times relative to now. alarm()/alarmAt() assert that exactly one
 * daily RTC wake-up alarm targets AlarmReceiver. fire() sends its PendingIntent and idles the main
 * looper, so the receiver has run before the notifications or bill statuses are checked. The later
 * tests also cover which bills count as due today or overdue, turning reminders off, and auto-pay.
 */
package com.selrivik.android.billsbudgetplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.selrivik.android.billsbudgetplanner.db.Bill;
import com.selrivik.android.billsbudgetplanner.db.DateSerializer;
import com.selrivik.android.billsbudgetplanner.reminder.AlarmReceiver;
import com.selrivik.android.billsbudgetplanner.reminder.AlarmScheduler;
import com.selrivik.android.billsbudgetplanner.reminder.SnoozeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * AlarmManager's one-day interval, used both as the expected repeat and as the upper bound on
     * how soon the alarm fires.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private final Context context = TestApp.context();
    private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Captured once per test; at() builds every bill time from it.
     */
    private final DateSerializer now = new DateSerializer();

    /** A time of today, days later (negative: earlier). */
    private long at(int days, int hour) {
        return new DateSerializer(now.getYear(), now.getMonth(), now.getDay() + days, hour, 0).getSerializedDate();
    }

    /**
     * A debit bill's amount is "9" and a credit bill's is "100.5"; the reminder date equals the
     * payment date. Extra column/value pairs are appended after the fixed ones.
     */
    private long bill(String name, int type, long paymentDate, int remindBefore, int status, Object... more) {
        Object[] values = {Bill.CONTACT_NAME, name, Bill.AMOUNT, type == Utils.CREDIT ? "100.5" : "9", Bill.TYPE, type,
                Bill.PAYMENT_DATE, paymentDate, Bill.REMINDER_DATE, paymentDate, Bill.REMIND_BEFORE, remindBefore, Bill.STATUS, status};
        // copyOf sizes the array for both lists, and arraycopy puts the extra pairs after the
        // fixed ones.
        Object[] all = java.util.Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return TestApp.insert(Bill.CONTENT_URI, all);
    }

    /** The one alarm, checked to be a daily wake-up alarm for AlarmReceiver. */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        List<ShadowAlarmManager.ScheduledAlarm> all = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, all.size());
        ShadowAlarmManager.ScheduledAlarm alarm = all.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A daily repeat interval is expected whichever path armed the alarm.
        assertEquals(DAY, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    /** The daily alarm, checked to fire next at hour:minute. */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(int hour, int minute) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        DateSerializer when = new DateSerializer(alarm.triggerAtTime);
        assertEquals(hour + ":" + minute, when.getHours() + ":" + when.getMinutes());
        // The lead time must lie between 0 and one day, so the alarm targets the next occurrence
        // of that time, not a past one.
        long lead = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue("fires within a day", lead > 0 && lead <= DAY);
        return alarm;
    }

    /** The system fires the scheduled alarm. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers the broadcast; idling the looper lets AlarmReceiver
        // run before any checks.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    /**
     * Reads a bill's stored status, here used to see whether auto-pay marked it paid.
     */
    private int status(long bill) {
        try (Cursor c = context.getContentResolver().query(Bill.CONTENT_URI, new String[] {Bill.STATUS}, "_id = ?",
                new String[] {"" + bill}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void mainActivityArmsTheAlarmThatPostsTodaysAndOverdueBills() throws Exception {
        // Without the first-run flag, MainActivity's start could take a different path; with it,
        // the start arms the alarm.
        TestApp.firstRunDone();
        bill("rent", Utils.DEBIT, at(0, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID);
        bill("salary", Utils.CREDIT, at(0, 8), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID);
        // Unpaid and dated yesterday, so it counts as overdue rather than due today.
        bill("water", Utils.DEBIT, at(-1, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID);
        Robolectric.buildActivity(MainActivity.class).setup();

        // No time was saved, so MainActivity arms the alarm for 10:00.
        fire(alarmAt(10, 0));

        // The reminder is posted under notification id 1348.
        Notification reminder = shadowOf(notifications).getNotification(1348);
        assertEquals(context.getString(R.string.app_name), reminder.extras.getString(Notification.EXTRA_TITLE));
        // Today's bills are listed as "Expense $ amount <- name" or "Income $ amount -> name",
        // rent before salary, followed by a blank line and the overdue count (1, for water).
        assertEquals("Today Bills :\nExpense $ 9 <- rent\nIncome $ 100.5 -> salary\n\nOverdue Bills : 1\n",
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens MainActivity, and its first action is snooze.
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(context.getString(R.string.snooze), reminder.actions[0].title.toString());
    }

    @Test
    public void snoozeReArmsTheAlarmAndRemovesTheReminder() throws Exception {
        bill("rent", Utils.DEBIT, at(0, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID);
        // Arms the alarm directly at 10:00 instead of going through MainActivity.
        AlarmScheduler.SetAlarm(context, true, 10, 0);
        fire(alarmAt(10, 0));
        Notification reminder = posted().get(0);

        // Pressing snooze starts SnoozeActivity; the test builds it from that started intent.
        reminder.actions[0].actionIntent.send();
        Intent snooze = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(SnoozeActivity.class.getName(), snooze.getComponent().getClassName());
        long before = System.currentTimeMillis();
        // SnoozeActivity finishes right after re-arming.
        assertTrue(Robolectric.buildActivity(SnoozeActivity.class, snooze).setup().get().isFinishing());

        // The default 15 minutes from now, cut to the minute.
        long trigger = alarm().triggerAtTime;
        // The new trigger is cut to the whole minute, so it falls in the window just above 14
        // minutes and up to 15 minutes after the snooze.
        assertTrue(trigger > before + 14 * 60000 && trigger <= System.currentTimeMillis() + 15 * 60000);
        // Snoozing also removes the posted reminder.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void reminderTimeSetInSettingsArmsTheAlarm() {
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // Tapping the remind-time preference opens a time picker.
        LanguageAndCurrencyTest.clickPreference(settings, R.string.preference_remind_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the picker's callback saves the time and updates the summary.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7, Preferences.getAlarmHours(context));
        assertEquals(30, Preferences.getAlarmMinutes(context));
        // The summary shows the new time formatted by Utils.buildTimeString.
        assertEquals(Utils.buildTimeString(7, 30), LanguageAndCurrencyTest.summary(settings, R.string.preference_remind_time));
        // Settings re-arms by starting AlarmScheduler, which arms the alarm at the saved time and
        // finishes.
        Intent scheduler = TestApp.started(settings, AlarmScheduler.class);
        assertTrue(Robolectric.buildActivity(AlarmScheduler.class, scheduler).setup().get().isFinishing());
        alarmAt(7, 30);
    }

    @Test
    public void bootReArmsTheAlarmAtTheSavedTime() {
        // The time is saved beforehand; the boot broadcast then re-arms the alarm from these
        // preferences.
        Preferences.saveAlarmHours(context, 6);
        Preferences.saveAlarmMinutes(context, 45);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        alarmAt(6, 45);
    }

    @Test
    public void onlyBillsRemindedTodayAndUnpaidPastBillsAreInTheReminder() throws Exception {
        // Paid, no-reminder and deleted bills for today are all left out of the today section.
        bill("paid", Utils.DEBIT, at(0, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_PAID);
        bill("no reminder", Utils.DEBIT, at(0, 9), Utils.REMINDER_BEFORE_NO_REMINDER, Utils.TASK_STATE_UNPAID);
        bill("deleted", Utils.DEBIT, at(0, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID, Bill.IS_DELETED, 1);
        // Due tomorrow, so it is neither today's nor overdue.
        bill("tomorrow", Utils.DEBIT, at(1, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID);
        bill("paid late", Utils.DEBIT, at(-3, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_PAID);
        bill("deleted late", Utils.DEBIT, at(-3, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID, Bill.IS_DELETED, 1);
        // Only "late" and "later" count as overdue. "later" (23:00 yesterday) counts too, so every
        // earlier day qualifies regardless of the hour.
        bill("late", Utils.DEBIT, at(-3, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID);
        bill("later", Utils.DEBIT, at(-1, 23), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID);
        // Sends the broadcast straight to AlarmReceiver; no alarm is needed.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing due today, the text starts with the empty today section's newline, followed
        // by the overdue count of 2.
        assertEquals("\nOverdue Bills : 2\n", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsPostedWithRemindersOffOrNothingDueButAutoPayBillsArePaid() throws Exception {
        // An auto-pay bill due today, unpaid, with a same-day reminder.
        long autoPay = bill("rent", Utils.DEBIT, at(0, 9), Utils.REMINDER_BEFORE_SAME_DAY, Utils.TASK_STATE_UNPAID,
                Bill.IS_AUTO_PAY, Utils.AUTO_PAY_YES);
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // Clicking the remind preference switches reminders off; the next line checks this.
        LanguageAndCurrencyTest.clickPreference(settings, R.string.preference_remind);
        assertEquals(false, Preferences.getIsReminderOn(context));
        AlarmScheduler.SetAlarm(context, true, 10, 0);

        // With reminders off, firing posts no notification, but the auto-pay bill is still marked
        // paid.
        fire(alarmAt(10, 0));
        assertTrue(posted().isEmpty());
        assertEquals(Utils.TASK_STATE_PAID, status(autoPay));
        // The daily alarm stays scheduled after it fires.
        alarmAt(10, 0);

        // Switching reminders back on still posts nothing, because the only bill is now paid and
        // nothing else is due.
        LanguageAndCurrencyTest.clickPreference(settings, R.string.preference_remind);
        assertTrue(Preferences.getIsReminderOn(context));
        fire(alarmAt(10, 0));
        assertTrue(posted().isEmpty());
    }
}
