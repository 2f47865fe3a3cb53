/*
 * Draws the accounts-balance widget. Below API 11 it shows a themed "not supported" message.
 * Otherwise, for each widget id, it builds the list layout and binds the list to
 * WidgetAccountsService through an intent that carries that id. It also themes the header, sets a
 * tap on the background plus a template for row taps, asks the manager to refresh list data and
 * pushes the views. onReceive reruns onUpdate with all of this provider's ids after any broadcast.
 */
package com.selrivik.android.billsbudgetplanner;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.selrivik.android.billsbudgetplanner.themes.AppTheme;

public class WidgetProviderAccountsBalance extends AppWidgetProvider { 
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Utils.setLanguage(context);
		
		// Fallback path that shows only a themed message with a tap that opens MainActivity.
		if (Build.VERSION.SDK_INT < 11) {
			// Collection widgets are not available below API 11
			RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_not_supported);
			ComponentName thisWidget = new ComponentName(context,
					WidgetProviderAccountsBalance.class);

			AppTheme appTheme = Preferences.getAppTheme(context);
			if (appTheme.isBackGroundImage()) {
				try {
					updateViews.setInt(R.id.mainLayout, "setBackgroundResource",
							appTheme.getBackgroundImage());
				} catch (Exception e) {
				}
			} else {
				if (appTheme.getBackgroundColor() != 0){
					updateViews.setInt(R.id.mainLayout, "setBackgroundColor",
							appTheme.getBackgroundColor());
				}
			}
			updateViews.setInt(R.id.title, "setTextColor", appTheme.getTitleColor());
			updateViews.setInt(R.id.header_line, "setBackgroundColor",
					appTheme.getHeaderLineColor());
			updateViews.setInt(R.id.message, "setTextColor", appTheme.getTextColor());
			updateViews.setTextViewText(R.id.message,
					"" + context.getString(R.string.widget_not_supported));
			
			Intent intent = new Intent(context, MainActivity.class);
			updateViews.setOnClickPendingIntent(R.id.mainLayout, PendingIntent
					.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
			
			// Pushed by component name, so every instance gets the message.
			appWidgetManager.updateAppWidget(thisWidget, updateViews);
		} else {
			// An empty id array skips the loop and pushes nothing.
			final int N = appWidgetIds.length;

			// Perform this loop procedure for each App Widget that belongs to
			// this provider
			for (int i = 0; i < N; i++) {

				int appWidgetId = appWidgetIds[i];
				RemoteViews rv = new RemoteViews(context.getPackageName(),
						R.layout.widget_accounts);

				Intent svcIntent = new Intent(context,
						WidgetAccountsService.class);

				svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);

				// Putting the intent's own URI into its data makes intents that differ only in the
				// widget-id extra compare as unequal, so each widget gets its own factory instead
				// of a shared cached one.
				svcIntent.setData(Uri.parse(svcIntent
						.toUri(Intent.URI_INTENT_SCHEME)));

				// Binds R.id.lists for this widget id to the service, which creates
				// WidgetAccountsListProvider for the rows.
				rv.setRemoteAdapter(appWidgetId, R.id.lists, svcIntent);

				AppTheme appTheme = Preferences.getAppTheme(context);
				if (appTheme.isBackGroundImage()) {
					try {
						rv.setInt(R.id.mainLayout, "setBackgroundResource",
								appTheme.getBackgroundImage());
					} catch (Exception e) {
					}
				} else {
					if (appTheme.getBackgroundColor() != 0){
						rv.setInt(R.id.mainLayout, "setBackgroundColor",
								appTheme.getBackgroundColor());
					}
				}
				rv.setInt(R.id.header_line, "setBackgroundColor",
						appTheme.getHeaderLineColor());
				rv.setInt(R.id.title, "setTextColor", appTheme.getTitleColor());
				
				rv.setTextViewText(R.id.title,
						"" + context.getString(R.string.widget2_name));

				Intent intent = new Intent(context, MainActivity.class);
				rv.setOnClickPendingIntent(R.id.mainLayout, PendingIntent
						.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
				// The template the rows' fill-in intents complete; it must stay mutable for that.
				rv.setPendingIntentTemplate(R.id.lists, PendingIntent
						.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE));

				ComponentName thisWidget = new ComponentName(context,
						WidgetProviderAccountsBalance.class);
				// All ids are notified on every pass, which makes the bound factories run
				// onDataSetChanged and reload balances.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
						R.id.lists);
				// Pushed by widget id, so each instance keeps its own adapter.
				appWidgetManager.updateAppWidget(appWidgetId, rv);
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		super.onReceive(context, intent);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Same re-dispatch as the summary widget: the base class handles the broadcast first, then
		// every instance is rebuilt.
		onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass())) );
	}
}
