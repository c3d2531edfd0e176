package com.syvoria.personaltracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syvoria.trigger.AppService;

public class PtWidgetProvider4x4 extends AppWidgetProvider{

	/**
	 * Identical to the 1x1 and 2x2 intents. Request code 0 with flags 0 means they share one
	 * PendingIntent, whose ROBBERY extra is set when it is first created.
	 */
	public static PendingIntent createPanicIntent(Context context){
		Intent intent=new Intent(context,AppService.class);
		intent.putExtra("alarm_event",EventType.ROBBERY);
		return PendingIntent.getService(context,0,intent,0);
	}

	/**
	 * Replaces the views of all 4x4 instances, not only the ids passed in.
	 */
	public static void pushWidgetUpdate(Context context,RemoteViews remoteViews){
		ComponentName watchWidget;
		watchWidget=new ComponentName(context,PtWidgetProvider4x4.class);
		AppWidgetManager.getInstance(context).updateAppWidget(watchWidget,remoteViews);
	}

	/**
	 * appWidgetIds are unused; each update rebuilds the layout and panic intent.
	 */
	public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds){
		String packageName=context.getPackageName();
		RemoteViews updateViews=new RemoteViews(packageName,R.layout.widget_layout4x4);
		updateViews.setOnClickPendingIntent(R.id.panic_button4x4,createPanicIntent(context));
		pushWidgetUpdate(context,updateViews);
	}
}
