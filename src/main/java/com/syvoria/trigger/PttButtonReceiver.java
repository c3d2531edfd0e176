/*
 * Turns a hardware push-to-talk press into an alarm. On the PTT.down broadcast it vibrates for two
 * seconds and starts AppService with the hardware-button event. It does nothing while a call is
 * active or for any other action.
 */
package com.syvoria.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import com.syvoria.personaltracker.EventType;

import helper.IdCounter;

public class PttButtonReceiver extends BroadcastReceiver{
	private final static String className = PttButtonReceiver.class.getName();
	
	protected IdCounter helper;
	
	public PttButtonReceiver(){
		super();
		initHelper();
	}
 
	/**
	 * Called from the constructor, so an override runs before the subclass's own field
	 * initializers.
	 */
	protected void initHelper() {
		helper = new IdCounter();		
	}
 
	/**
	 * Only MODE_IN_CALL counts; other audio modes are not treated as a call.
	 */
	private boolean isInCall(Context context) {
	      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	      int mode = am.getMode();
	      if(mode == AudioManager.MODE_IN_CALL) return true;
	      return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(isInCall(context)) {
			return;
		}
		
		if(action != null){ 
		      if (action.equals("android.intent.action.PTT.down")) {
		    	 // Vibrate the mobile phone  
                 Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);  
                 if(vibrator != null){  
                     vibrator.vibrate(2000);  
                 }
		    	  
		    	 AppService.newServiceIntent(context).selectService(1).withEvent(EventType.HW_BUTTON.getCode()).start();
		      }
		 }
	}
	
}
