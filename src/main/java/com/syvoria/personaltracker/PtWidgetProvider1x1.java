package com.syvoria.personaltracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syvoria.trigger.AppService;

public class PtWidgetProvider1x1 extends AppWidgetProvider{

	/**
	 * Starts AppService with a ROBBERY alarm_event. Request code 0 and flags 0 on the same
	 * component give every widget size one shared PendingIntent, since extras do not distinguish
	 * PendingIntents.
	 */
	public static PendingIntent createPanicIntent(Context context){
		Intent intent=new Intent(context,AppService.class);
		intent.putExtra("alarm_event",EventType.ROBBERY);
		return PendingIntent.getService(context,0,intent,0);
	}

	/**
	 * Updates every instance of this provider, whatever ids the caller has in mind.
	 */
	public static void pushWidgetUpdate(Context context,RemoteViews remoteViews){
		ComponentName watchWidget;
		watchWidget=new ComponentName(context,PtWidgetProvider1x1.class);
		AppWidgetManager.getInstance(context).updateAppWidget(watchWidget,remoteViews);
	}

	/**
	 * appWidgetIds are ignored; every 1x1 instance gets the same layout and panic intent.
	 */
	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds){
		String packageName=context.getPackageName();
		RemoteViews updateViews=new RemoteViews(packageName,R.layout.widget_layout1x1);
		updateViews.setOnClickPendingIntent(R.id.panic_button1x1,createPanicIntent(context));
		pushWidgetUpdate(context,updateViews);
	}
}
