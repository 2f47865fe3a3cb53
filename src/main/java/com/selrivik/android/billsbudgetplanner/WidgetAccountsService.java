/*
 * Gives each list binding a new WidgetAccountsListProvider, built from the application context and
 * the binding intent, which carries the widget id.
 */
package com.selrivik.android.billsbudgetplanner;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetAccountsService extends RemoteViewsService {
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		return new WidgetAccountsListProvider(this.getApplicationContext(),
				intent);
	}

}
