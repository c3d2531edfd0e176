/*
 * Reacts to device power events: after boot it restarts AppService if the app is configured and
 * its settings ask for a restart at boot, and at shutdown or quick-boot power-off it calls
 * MainActivity.closeAll.
 */
package com.syvoria.personaltracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvoria.trigger.AppService;

import com.syvoria.personaltracker.NavigationState.Settings2;

public class SystemNotifyReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {

		
		Settings2 settings = new Settings2(context);
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && MainActivity.isConfigured(context, false) && settings.isMustRestartAtBoot()) 
		{

			AppService.newServiceIntent(context).start();

		}

		if (Intent.ACTION_SHUTDOWN.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())) {


			MainActivity.closeAll(context, false);

			


		}

	}

}
