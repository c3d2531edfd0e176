package com.syvoria.personaltracker;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

/**
 * Calls the configured centre number and turns on the speakerphone once the line goes off-hook.
 */
public class CallHelper {

	TelephonyManager telephony;
	CallStateListener callListener;
	Context context;
	public boolean callAwaited = false;
	boolean callConnected = false;

	public void startCall(Context context) {
		this.context = context;
		callListener = new CallStateListener(this.context);
		telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		NavigationState.Settings2 appConfig = new NavigationState.Settings2(this.context);
		String number = appConfig.getRecCentrePhone();
		// A blank number or "-" only shows an error toast; no listener is registered.
		if (number.length() <= 0 || number.equals("-")) {
			Toast.makeText(this.context, R.string.err_phone_number, Toast.LENGTH_LONG).show();
		}
		else {
			// The listener is registered before the call starts so it sees the first off-hook
			// state.
			telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
			callAwaited = true;
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			try {
				App appContext = (App) this.context.getApplicationContext();
				// With no current activity no call is placed, and the listener is removed again.
				if (!appContext.hasCurrentActivity()) {
					telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
					callAwaited = false;
					return;
				}
				appContext.getCurrentActivity().startActivity(callIntent);
			} catch (SecurityException ex) {
				telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
				callAwaited = false;
				Toast.makeText(this.context, this.context.getString(R.string.all_permission_need) + ": "
						+ this.context.getString(R.string.perm_phone), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class CallStateListener extends PhoneStateListener {
		Context context;

		public CallStateListener(Context context) {
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				// Only the first off-hook after startCall counts, because callAwaited is cleared
				// right after it.
				if (!callAwaited)
					break;
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(true);
				Toast.makeText(context, R.string.call_start, Toast.LENGTH_LONG).show();
				callAwaited = false;
				callConnected = true;
				break;
			}
			case TelephonyManager.CALL_STATE_IDLE: {
				// The listener is removed at the first idle state after a connected call.
				if (!callConnected)
					break;
				callConnected = false;
				telephony.listen(callListener, PhoneStateListener.LISTEN_NONE);
				break;
			}
			}
		}
	}
}
