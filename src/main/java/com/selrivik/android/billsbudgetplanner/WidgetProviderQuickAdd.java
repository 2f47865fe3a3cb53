/*
 * Places four buttons on the quick-add widget, each starting its own activity for adding income,
 * an expense, a bill or a transfer. The same views are pushed to every instance by component name.
 * onReceive reruns onUpdate after the base class handles any broadcast.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WidgetProviderQuickAdd extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		SimpleDateFormat
				.getTimeInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_quick_add);
		ComponentName thisWidget = new ComponentName(context,
				WidgetProviderQuickAdd.class);

		Intent revenue = new Intent(context, AddRevenueFromWidget.class);
		// All four PendingIntents use request code 0, yet they stay distinct because their intents
		// target different activity classes.
		updateViews.setOnClickPendingIntent(R.id.add_income,
				PendingIntent.getActivity(context, 0, revenue,
						PendingIntent.FLAG_IMMUTABLE));
		

		Intent expense = new Intent(context, AddExpenseFromWidget.class);
		updateViews.setOnClickPendingIntent(R.id.add_expense,
				PendingIntent.getActivity(context, 0, expense,
						PendingIntent.FLAG_IMMUTABLE));
		
		Intent bill = new Intent(context, AddBillFromWidget.class);
		updateViews.setOnClickPendingIntent(R.id.add_bill,
				PendingIntent.getActivity(context, 0, bill,
						PendingIntent.FLAG_IMMUTABLE));
		
		Intent transfer = new Intent(context, AddTransferFromWidget.class);
		updateViews.setOnClickPendingIntent(R.id.add_transfer,
				PendingIntent.getActivity(context, 0, transfer,
						PendingIntent.FLAG_IMMUTABLE));

		// Updating by component name covers every instance regardless of appWidgetIds.
		appWidgetManager.updateAppWidget(thisWidget, updateViews);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class calls onUpdate itself for update broadcasts, so those cases build the
		// buttons twice.
		super.onReceive(context, intent);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		onUpdate(context, appWidgetManager, appWidgetManager
				.getAppWidgetIds(new ComponentName(context, this.getClass())));
	}
}
