package com.syvoria.personaltracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syvoria.trigger.AppService;

public class PtWidgetProvider2x2 extends AppWidgetProvider{

	/**
	 * Same service, extra, request code 0 and flags 0 as the other sizes, so all sizes resolve to
	 * one shared PendingIntent.
	 */
	public static PendingIntent createPanicIntent(Context context){
		Intent intent=new Intent(context,AppService.class);
		intent.putExtra("alarm_event",EventType.ROBBERY);
		return PendingIntent.getService(context,0,intent,0);
	}

	/**
	 * Pushes the views to every 2x2 instance at once, keyed by provider class rather than by
	 * widget id.
	 */
	public static void pushWidgetUpdate(Context context,RemoteViews remoteViews){
		ComponentName watchWidget;
		watchWidget=new ComponentName(context,PtWidgetProvider2x2.class);
		AppWidgetManager.getInstance(context).updateAppWidget(watchWidget,remoteViews);
	}

	/**
	 * appWidgetIds are ignored; every 2x2 instance gets the same layout and panic button.
	 */
	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds){
		String packageName=context.getPackageName();
		RemoteViews updateViews=new RemoteViews(packageName,R.layout.widget_layout2x2);
		updateViews.setOnClickPendingIntent(R.id.panic_button2x2,createPanicIntent(context));
		pushWidgetUpdate(context,updateViews);
	}
}
