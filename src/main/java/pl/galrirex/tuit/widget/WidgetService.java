/*
 * Gives the widget's list adapter a new ListProvider on each request. The provider is built from
 * the application context and the incoming intent, which carries the widget id.
 */
package pl.galrirex.tuit.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		return (new ListProvider(this.getApplicationContext(), intent));
	}
}
