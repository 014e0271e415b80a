package pl.galrirex.tuit.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import pl.galrirex.tuit.PopUpActivity;
import pl.galrirex.tuit.R;

public class TUITWidget extends AppWidgetProvider {
	private static final String SHOW_POPUP_DIALOG_ACTION = "pl.galrirex.tuit.widget.showpopupdialog";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		ComponentName thisWidget = new ComponentName(context, TUITWidget.class);
		// Updates every instance of this provider, not only the ids passed in.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = updateWidgetListView(context,widgetId);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private RemoteViews updateWidgetListView(Context context,int appWidgetId) {

		//which layout to show on widget
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout_new);

		//RemoteViews Service needed to provide adapter for ListView
		Intent svcIntent = new Intent(context,WidgetService.class);

		//passing app widget id to that RemoteViews Service
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		//setting a unique Uri to the intent
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME )));
		//setting adapter to listview of the widget
		remoteViews.setRemoteAdapter(appWidgetId, R.id.listView1,
				svcIntent);
		// The Broadcast sent when the user clicks on the button
		Intent showDialogIntent = new Intent(context, TUITWidget.class);
		// The custom action lets onReceive tell item clicks apart from the system's widget
		// broadcasts.
		showDialogIntent.setAction(SHOW_POPUP_DIALOG_ACTION);
		// Request code 0 is shared by all widgets, so FLAG_UPDATE_CURRENT leaves one PendingIntent
		// carrying the id of the widget updated last.
		showDialogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Create the pending intent as a template, this pending intent will act
		// as a template for the individual items in the list
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, showDialogIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setPendingIntentTemplate(R.id.listView1, pi);		
		return remoteViews;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(SHOW_POPUP_DIALOG_ACTION)) {            
			Intent popup = new Intent(context, PopUpActivity.class);
			// NEW_TASK is required to start an activity from a receiver context; CLEAR_TASK drops
			// any existing task first.
			popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Falls back to button 1 when the fill-in extra is missing.
			int number = intent.getExtras().getInt("button_number", 1);
			Log.v("MOJE", "Number: "+number);
			popup.putExtra("button_number", number);
			context.startActivity(popup);
		}
		// super dispatches the standard widget broadcasts, including the one that calls onUpdate.
		super.onReceive(context, intent);
	}



}
