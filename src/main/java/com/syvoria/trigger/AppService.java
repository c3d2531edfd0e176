/*
 * Runs as a foreground Android service that hosts the app's sub-services (navigation state,
 * communication, tracking, immobility) and drives the alarm countdown and the periodic presence
 * check. Other components reach it with start intents built by ServiceIntentBuilder.
 * onStartCommand does one of three things: it hands the intent to the sub-service named by
 * select_service, stops one named by stop_service, or runs each boolean action extra the intent
 * carries, in a fixed order. An alarm goes prepareAlarm, then initTimer, then CountDownTimer, then
 * sendAndSaveEvent. The presence check cycles schedulePresenceCheck, runPresenceCheck,
 * sendPresenceAndRestart, with shared fields linking the steps.
 */
package com.syvoria.trigger;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.personaltracker.AlarmSentActivity;
import com.syvoria.personaltracker.App;
import com.syvoria.personaltracker.CallHelper;
import com.syvoria.personaltracker.CommService;
import com.syvoria.personaltracker.CountDownActivity;
import com.syvoria.personaltracker.EventType;
import com.syvoria.personaltracker.ImmobilityService;
import com.syvoria.personaltracker.MainActivity;
import com.syvoria.personaltracker.NavigationState;
import com.syvoria.personaltracker.NetworkUtils;
import com.syvoria.personaltracker.R;
import com.syvoria.personaltracker.TrackingService;

import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;

import app.data.TonePlayer;
import app.data.TrackingMode;

public class AppService extends Service {

    /**
     * Builder for the foreground notification that onCreate posts with id 4.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Sub-service 1 of select_service and stop_service; null until the first intent selects it,
     * and set back to null when it is stopped.
     */
    private NavigationState navigationState;
    /**
     * Sub-service 3; created on first selection and set back to null by stop_service.
     */
    private TrackingService locationService;
    /**
     * Sub-service 2; created on first selection and set back to null by stop_service.
     */
    private CommService bluetoothService;
    /**
     * Sub-service 6; created on first selection and set back to null by stop_service.
     */
    private ImmobilityService immobilityService;
	private AlarmManager alarmManager;
    /**
     * Presence timeout alarm set by runPresenceCheck; kept in a field so cancelAllAlarms can
     * cancel it once presence is answered.
     */
    PendingIntent presenceToIntent;
    /**
     * Alarm that triggers runPresenceCheck after the check interval; set by schedulePresenceCheck.
     */
    PendingIntent presenceCheckIntent;
    /**
     * Alarm that replays the ringtone shortly before the presence timeout; set by
     * runPresenceCheck.
     */
    PendingIntent secondRingIntent;
    /**
     * Set by the restart extra just before stopSelf; onDestroy reads it and starts the service
     * again.
     */
    private boolean restartRequested;
    /**
     * Returned to bound clients in the same process; getService gives them this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    private String appChannelId = "pt_channel_app";
    private String countDownChannelId = "pt_channel_count_down";
    private String presenceChannelId = "pt_channel_presence";
    /**
     * Id for the countdown notification posted in prepareAlarm, kept apart from the foreground id
     * 4 and the presence id 5.
     */
    private int notificationId = 24756;
    /**
     * Only one countdown runs at a time: startCountDownTimer cancels the previous one, and every
     * path that ends a countdown sets this back to null.
     */
    private CountDownTimer countDownTimer;
    /**
     * EventType code of the countdown in progress; onFinish decides what to send from it, and the
     * cancel path uses it to tell presence and immobility countdowns apart.
     */
    private int currentEvent;
    /**
     * Remaining countdown in seconds; zero means no countdown, and initTimer treats zero as free
     * to overwrite.
     */
    private int countDownValue;
    /**
     * Created with the service on the main thread; it runs the ring stop and, below KitKat, stands
     * in for AlarmManager.
     */
    private Handler handler = new Handler();
    private TonePlayer presenceNotifier;
    /**
     * Decides whether each countdown tick beeps through presenceNotifier; initTimer sets it from
     * the beep setting of the event.
     */
    boolean useSecondRing;
    private NavigationState.Settings2 settings;
    /**
     * Held while a presence ring plays and, in the background, during an alarm countdown;
     * ringStopRunnable or cancelAllAlarms releases it.
     */
    private PowerManager.WakeLock wakeLock;
    private Ringtone ringtone;
    /**
     * Registered in onCreate for screen on/off and PTT down/up broadcasts, and unregistered in
     * onDestroy.
     */
    private PttButtonReceiver screenReceiver;

    /**
     * Below KitKat schedulePresenceCheck posts this on handler instead of setting an alarm.
     */
    private Runnable presenceCheckRunnable = new Runnable() {
        @Override 
        public void run() {
            runPresenceCheck();
        }
    };
    
    /**
     * Below KitKat this stands in for the presence timeout alarm: it sends PRESENCE_FAIL and
     * schedules the next check.
     */
    private Runnable presenceFailRunnable = new Runnable() {
        @Override
        public void run() {
            sendPresenceAndRestart(EventType.PRESENCE_FAIL);
        }
    };

    /**
     * Ends the first presence ring after getPresenceSound seconds; on every API level it runs
     * through handler, not AlarmManager.
     */
    private Runnable ringStopRunnable = new Runnable() {
        @Override
        public void run() {
            if(wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            ringtone.stop();
        }
    };

    /**
     * Below KitKat this stands in for the second-ring alarm.
     */
    private Runnable secondRingRunnable = new Runnable() {
        @Override 
        public void run() {
            triggerSecondRing();
        }
    };

	// ============ handling della comunicazione con le altre activity ===========
	public static ServiceIntentBuilder newServiceIntent(Context ctx) {
		// Each call returns a fresh builder, so extras never carry over from one intent to the
		// next.
		return new ServiceIntentBuilder(ctx);
	}

	/**
	 * Builds an intent for AppService. Each method sets one extra, read either in onStartCommand
	 * or by the sub-service. Nothing is sent until start or stopService.
	 */
	public static class ServiceIntentBuilder {
		private Intent intent;
		private Context context;

		/**
		 * Package-private; callers elsewhere get a builder through newServiceIntent.
		 */
		ServiceIntentBuilder(Context ctx) {
			context = ctx;
			intent = new Intent(ctx, AppService.class);
		}

		public ServiceIntentBuilder restart() {
			intent.putExtra("restart", true);
			return this;
		}

		public ServiceIntentBuilder onClickCancel() {
			intent.putExtra("on_click_annulla", true);
			return this;
		}

		public ServiceIntentBuilder onClickPlus5() {
			intent.putExtra("on_click_piu_5", true);
			return this;
		}

		public ServiceIntentBuilder sendNowFast() {
			intent.putExtra("send_now_fast", true);
			return this;
		}

		public ServiceIntentBuilder presenceCheckTimerStart() {
			intent.putExtra("presence_check_timer_start", true);
			return this;
		}

		public ServiceIntentBuilder presenceToTimerStop() {
			intent.putExtra("presence_to_timer_stop", true);
			return this;
		}

		public ServiceIntentBuilder sendNowDown() {
			intent.putExtra("send_now_down", true);
			return this;
		}

		public ServiceIntentBuilder sendNowUp() {
			intent.putExtra("send_now_up", true);
			return this;
		}

        public ServiceIntentBuilder disableStopAll() {
            intent.putExtra("disable_stop_all", true);
            return this;
        }

		/**
		 * The event is stored as a Serializable, which onStartCommand reads with
		 * getSerializableExtra. withEvent writes the same key as an int, so the two cannot be
		 * combined on one intent.
		 */
		public ServiceIntentBuilder prepareAlarmExtra(EventType ev) {
			intent.putExtra("prepare_alarm", true);
			intent.putExtra("event", ev);
			return this;
		}

		public ServiceIntentBuilder trackingTimerStart() {
			intent.putExtra("tracking_timer_start", true);
			return this;
		}

		public ServiceIntentBuilder trackingTimerStop() {
			intent.putExtra("tracking_timer_stop", true);
			return this;
		}

		/**
		 * forced_stop rides along; onStartCommand passes the whole intent to sub-service 1 only
		 * when that one takes over the stop.
		 */
		public ServiceIntentBuilder stopAll(boolean forced) {
			intent.putExtra("stop_all", true);
			intent.putExtra("forced_stop", forced);			
			return this;
		}

		/**
		 * Ids match selectService (1, 2, 3 and 6). onStartCommand ignores any other positive id,
		 * but that id still ends processing of the intent.
		 */
		public ServiceIntentBuilder stopServiceFor(int s) {
			intent.putExtra("stop_service", s);
			return this;
		}

        /**
         * Makes onStartCommand call startCommService.
         */
        public ServiceIntentBuilder initCommService() {
            intent.putExtra("init_comm_service",true);
            return this;
        }
		/**
		 * 1 is navigation state, 2 the communication service, 3 tracking and 6 immobility. With a
		 * positive id the whole intent goes to that sub-service, and AppService reads none of the
		 * action extras below.
		 */
		public ServiceIntentBuilder selectService(int s) {
			intent.putExtra("select_service", s);			
			return this;
		}


        /**
         * onStartCommand here reads only n, as a string resource id for the foreground
         * notification text.
         */
        public ServiceIntentBuilder showNotificationMessage(int n,int backCountDown,int backEvent) {
            intent.putExtra("show_notification_message", n);
            intent.putExtra("back_count_down",backCountDown);
            intent.putExtra("back_event",backEvent);
            return this;
        }


        /**
         * Stops the whole AppService whatever extras were set, which runs onDestroy.
         */
        void stopService() {
			context.stopService(intent);
		}

		/**
		 * Read by sub-service 1 together with selectService(1); startCommService and
		 * sendPresenceAndRestart pass the check interval plus the timeout, both in minutes.
		 */
		public ServiceIntentBuilder withNextTx(int s) {
			intent.putExtra("nexttx", s);
			return this;
		}

		// il parametro è da EventType
		public ServiceIntentBuilder withEvent(int s) {
			intent.putExtra("event", s);
			return this;
		}

		public ServiceIntentBuilder newLocation() {
			intent.putExtra("new_loc", true);
			return this;
		}

		public ServiceIntentBuilder findMe() {
			intent.putExtra("find_me", true);
			return this;
		}

		public ServiceIntentBuilder setFallDetect() {
			intent.putExtra("set_fall_detect", true);
			return this;
		}

		public ServiceIntentBuilder getGpsTimerStart() {
			intent.putExtra("get_gps_timer_start", true);
			return this;
		}

        public ServiceIntentBuilder disconnectRemove() {
            intent.putExtra("disconnect_remove",true);
            return this;
        }

        public ServiceIntentBuilder withFileProgress(int p) {
            intent.putExtra("fileprog", p);
            return this;
        }

        public ServiceIntentBuilder enterService(int p) {
            intent.putExtra("enter_service",p);
            return this;
        }
        public ServiceIntentBuilder withType(int p) {
            intent.putExtra("tipo", p);
            return this;
        }
        public ServiceIntentBuilder withCode(int p) {
            intent.putExtra("codice", p);
            return this;
        }
		/**
		 * Every intent goes through here, including the stop requests from stopAllServices, so on
		 * O and above each one counts as a foreground start.
		 */
		public void start() {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Returns the running instance itself, so bound callers reach methods such as prepareAlarm and
	 * getCountDownValue directly.
	 */
	public class LocalBinder extends Binder {
		public AppService getService() {
			return AppService.this;
		}
	}

    /**
     * delay is in minutes; for example 15 gives 15*60*1000 = 900000 ms from now, with RTC_WAKEUP
     * so the device wakes. All alarm PendingIntents here use request code 0, and PendingIntent
     * matching ignores extras. The distinct actions presence_timer1/2/3 keep them apart, so
     * setting or cancelling one does not touch another.
     */
    private void schedulePresenceCheck(int delay) {
        Intent presenceCheckIntent1 = new Intent(this, AppService.class);
        presenceCheckIntent1.putExtra("runnable_presence_check_action", true);
        presenceCheckIntent1.setAction("presence_timer3");
        presenceCheckIntent = PendingIntent.getService(this, 0, presenceCheckIntent1, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle also fires in Doze; from KitKat, setExact keeps the time
            // exact.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+delay*60*1000,presenceCheckIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+delay*60*1000,presenceCheckIntent);
        } else {
            handler.postDelayed(presenceCheckRunnable,
                    delay * 60 * 1000);
        }
    }

    /**
     * Tears down a presence round: it removes the presence notification (id 5), cancels all three
     * alarms and all handler callbacks, and stops the ringtone and the wake lock. The null checks
     * let it run before any alarm has ever been set.
     */
    private void cancelAllAlarms() {
        NotificationManagerCompat.from(this).cancel(5);
        if(presenceToIntent!=null) {
            alarmManager.cancel(presenceToIntent);
        }
        if(secondRingIntent!=null) {
            alarmManager.cancel(secondRingIntent);
        }
        if(presenceCheckIntent!=null) {
            alarmManager.cancel(presenceCheckIntent);
        }
        if(presenceCheckRunnable!=null){
            handler.removeCallbacks(presenceCheckRunnable);
        }
        if(presenceCheckRunnable!=null){
            handler.removeCallbacks(presenceFailRunnable);
        }
        if(ringStopRunnable!=null) {
            handler.removeCallbacks(ringStopRunnable);
        }
        if(secondRingRunnable!=null) {
            handler.removeCallbacks(secondRingRunnable);
        }

        if(ringtone!=null) {
            ringtone.stop();
        }
        if(wakeLock!=null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

	/**
	 * Stops sub-services 2, 3 and 6 through start intents and then stops the whole AppService;
	 * sub-service 1 gets no stop request here.
	 */
	public static void stopAllServices(Context ctx) {
		newServiceIntent(ctx).stopServiceFor(2).start();
		newServiceIntent(ctx).stopServiceFor(3).start();
		newServiceIntent(ctx).stopServiceFor(6).start();
		newServiceIntent(ctx).stopService();
	}

    /**
     * The full-screen intent opens CountDownActivity and a tap opens MainActivity. The
     * notification is built on the high-importance count-down channel with high priority, the
     * alarm category and secret lock-screen visibility.
     */
    private Notification createCountDownNotification() {
        final NotificationCompat.Builder notificationBuilder;
        Intent mainIntent = new Intent(this, MainActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,mainIntent, 0);
        final Intent countDownIntent = new Intent(this, CountDownActivity.class);
        final PendingIntent pendingIntentCD = PendingIntent.getActivity(this, 0,countDownIntent, 0);
        notificationBuilder = new NotificationCompat.Builder(this, countDownChannelId).setContentTitle("titolo notifica cowunt down");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        notificationBuilder.setContentText("context text count down");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setFullScreenIntent(pendingIntentCD,true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification countDownNotification = notificationBuilder.build();
        return countDownNotification;
    }

    /**
     * An empty stored address means no button has been saved, so nothing starts; with an address,
     * sub-service 2 starts only while the adapter is enabled.
     */
    private void checkBluetoothAndStart() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String btAddress=sharedPreferences.getString("bt_button_address","");
        if (!btAddress.isEmpty()) {
            BluetoothManager btManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            if(btAdapter.isEnabled()) {
                AppService.newServiceIntent(this).selectService(2).start();
            }
        }
    }
    /**
     * Does nothing while NavnetCoreService reports its uploader running. Sub-service 1 is started
     * twice, the second time with disable_stop_all. A presence check of zero skips the presence
     * set-up. Otherwise the UI is asked to show the presence dialog, a position is requested,
     * sub-service 1 gets the next-transmission delay, and the first check is scheduled through an
     * intent back to this service.
     */
    private void startCommService() {
        int presenceCheck = settings.getPresenceCheck();
        int presenceTo = settings.getPresenceTo();

        if(!NavnetCoreService.uploaderRunning) {
            AppService.newServiceIntent(this).selectService(1).start();
            AppService.newServiceIntent(this).selectService(1).disableStopAll().start();
            // avviso la main activity di mostare il dialog
            if (presenceCheck > 0) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syvoria.intent.action.APPSERVICE_UPDATE")
                        .putExtra("show_presence_dialog", true));
                int whichTracking = 1;
                AppService.requestPosition(this,whichTracking);
                AppService.newServiceIntent(this).selectService(1).withNextTx(presenceCheck+presenceTo).start();
                AppService.newServiceIntent(this).presenceCheckTimerStart().start();
            }
        }
    }

    /**
     * Needs settings, because startCommService reads it; onCreate builds settings first. Without
     * fine location the UI is asked for the permission and tracking is not started; immobility
     * monitoring starts either way.
     */
    private void startStartupChecks() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syvoria.intent.action.APPSERVICE_UPDATE").putExtra("req_loc_permission",true));
        } else {
            AppService.newServiceIntent(this).selectService(3).start();
        }

        AppService.newServiceIntent(this).selectService(6).start();
        final boolean commRunning= MainActivity.isCommServiceRunning(this);
        if (commRunning) {
            startCommService();
        }
        checkBluetoothAndStart();
    }

	//tempo in secondi
	private void extendCountDown() {
		// The result is the first multiple of 300 s above countDownValue + 180. For example 100 s
		// gives (280/300+1)*300 = 300, 120 s gives (300/300+1)*300 = 600, and 400 s gives
		// (580/300+1)*300 = 600. Each press adds more than three minutes.
		countDownValue=((countDownValue+(5*60-120))/(5*60)+1)*(5*60);
		// Capped at one hour, 3600 s.
		if(countDownValue > 3600) {
			countDownValue=3600;
		}
		startCountDownTimer();
	}
	/**
	 * param is passed through as get_position; startCommService sends 1.
	 */
	public static void requestPosition(Context ctx, int param) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.syvoria.intent.action.GET_POSITION_ACTION").putExtra("get_position", param));
	}
	private void refreshCountDown() {
		if(useSecondRing) {
			presenceNotifier.playBeep();
		}
		// Reports the current seconds and currentEvent, with -1 as the label.
		sendCountDownUpdate(countDownValue,currentEvent,-1);
	}

	private void startCountDownTimer() {
		if(countDownTimer!=null) {
			countDownTimer.cancel();
		}
		// The extra 200 ms keeps the first tick from truncating: for 30 s the timer runs 30200 ms,
		// so the first onTick sees 30200/1000 = 30 rather than 29.
		countDownTimer = new CountDownTimer(countDownValue*1000 + 200,1000) {
				@Override
				public void onFinish() {
					// A final update with 0 goes out before the event is sent.
					countDownValue=0;
					countDownTimer=null;
					refreshCountDown();
					// A presence countdown sends nothing here, because its timeout alarm leads to
					// sendPresenceAndRestart. Hardware-button and shake countdowns go out as
					// ROBBERY.
					if(currentEvent!=EventType.PRESENCE_FAIL.getCode()) {
						int ev=currentEvent;
						if(currentEvent==EventType.HW_BUTTON.getCode() || currentEvent==EventType.SHAKE.getCode()) {
							ev=EventType.ROBBERY.getCode();
						}
						sendAndSaveEvent(ev);
						// The UI then gets event -1 with the transmitted label.
						sendCountDownUpdate(countDownValue,-1, R.string.cd_trasmitted);
					}
					// Sent on every finish, presence included, so listeners learn the countdown
					// ended.
					LocalBroadcastManager.getInstance(AppService.this).sendBroadcast(new Intent().setAction("com.syvoria.intent.action.CANCEL_COUNTDOWN"));
				}

				@Override
				public void onTick(long millisUntilFinished) {
					// Integer division floors, so 29999 ms shows as 29.
					countDownValue = (int) (millisUntilFinished / 1000);
					refreshCountDown();
				}
			}.start();
	}

    /**
     * Runs when the check interval ends. It shows the presence notification only with the app in
     * the background, wakes the screen, rings, and starts a countdown of getPresenceTo minutes (-1
     * falls to the default). Two alarms follow: the timeout after getPresenceTo minutes sends
     * PRESENCE_FAIL, and the second ring starts getPresenceSound seconds earlier. For example, 2
     * minutes and 10 seconds put them at +120 s and +110 s.
     */
    private void runPresenceCheck() {
        if(!((App) this.getApplicationContext()).isInForeground()) {
            showPresenceNotification();
        }
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "personlatracker:wakeLocktemoTAG");
        // Acquired with no timeout; ringStopRunnable or cancelAllAlarms releases it.
        wakeLock.acquire();
        EventType ev = EventType.PRESENCE_FAIL;
        initTimer(ev.getCode(),-1);
        ringtone.play();
        // The first ring lasts getPresenceSound seconds.
        handler.postDelayed(ringStopRunnable,settings.getPresenceSound()*1000);
        int presenceTo = settings.getPresenceTo();
        Intent presenceToIntent1 = new Intent(this,AppService.class);
        presenceToIntent1.putExtra("send_presence_and_restart",true);
        presenceToIntent1.putExtra("event",ev.getCode());
        presenceToIntent1.setAction("presence_timer1");

        // Stored in the field so cancelAllAlarms can cancel it when presence is confirmed before
        // the timeout.
        presenceToIntent = PendingIntent.getService(this, 0, presenceToIntent1, 0);

        Intent secondRingIntent1 = new Intent(this,AppService.class);
        secondRingIntent1.putExtra("set_timer_second_ring_action",true);
        secondRingIntent1.setAction("presence_timer2");

        secondRingIntent = PendingIntent.getService(this, 0, secondRingIntent1, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+presenceTo*60*1000,presenceToIntent);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(presenceTo*60-settings.getPresenceSound())*1000,secondRingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+presenceTo*60*1000,presenceToIntent);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+(presenceTo*60-settings.getPresenceSound())*1000,secondRingIntent);
        } else {
            handler.postDelayed(presenceFailRunnable,
                    presenceTo * 60 * 1000);
            handler.postDelayed(secondRingRunnable,
                    (presenceTo * 60 - settings.getPresenceSound()) * 1000);
        }
    }
    /**
     * Ends a presence round and starts the next. cancelAllAlarms runs first, so no pending timeout
     * or ring fires after the answer. A running countdown is cancelled and its onFinish called
     * directly, which sends currentEvent unless that is PRESENCE_FAIL. PRESENCE_FAIL goes through
     * prepareAlarm in the foreground, so its link checks and toasts apply, or straight to
     * sendAndSaveEvent in the background. Other events such as PRESENCE_OK go to sub-service 1.
     */
    private void sendPresenceAndRestart(EventType ev) {
        cancelAllAlarms();
        if(countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer.onFinish();
            countDownTimer = null;
        }
        if(ev==EventType.PRESENCE_FAIL) {
            if(((App) getApplicationContext()).isInForeground()) {
                prepareAlarm(ev);
            } else {
                sendAndSaveEvent(ev.getCode());
            }
        } else {
            AppService.newServiceIntent(this).selectService(1).withEvent(ev.getCode()).start();
        }
        NotificationManagerCompat.from(this).cancel(5);
        int presenceCheck = settings.getPresenceCheck();
        int presenceTo = settings.getPresenceTo();
        // Sub-service 1 learns when the next transmission is due, then the next check is set
        // getPresenceCheck minutes ahead.
        AppService.newServiceIntent(this).selectService(1).withNextTx(presenceCheck+presenceTo).start();
        schedulePresenceCheck(presenceCheck);
    }

    /**
     * Reuses the wake lock from runPresenceCheck, which ringStopRunnable has released; nothing
     * here schedules a stop, so cancelAllAlarms ends this ring at the timeout or the answer.
     */
    private void triggerSecondRing() {
        if(wakeLock!=null) {
            wakeLock.acquire();
        }
        ringtone.play();
        showPresenceNotification();
    }

    /**
     * On API 26+, start uses startForegroundService, which requires startForeground soon after
     * start. That is why the foreground notification, id 4, is posted here before the startup
     * work. On 26+ the channels must exist before any notification uses them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        presenceNotifier = new TonePlayer(this);
        // No tick beeps until initTimer reads a setting.
        useSecondRing = false;
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);

        // Channels are created on each onCreate; creating one that already exists keeps the
        // importance the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.getString(R.string.not_app_opening);
            NotificationChannel channel = new NotificationChannel(this.appChannelId,channelName,NotificationManager.IMPORTANCE_LOW);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            channelName = this.getString(R.string.not_presence);
            NotificationChannel presenceChannel = new NotificationChannel(this.presenceChannelId,channelName,NotificationManager.IMPORTANCE_HIGH);
            presenceChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(presenceChannel);
            String cdChannelId = this.countDownChannelId;
            String cdChannelName1 = "Count Down Channel";
            NotificationChannel countDownChannel = new NotificationChannel(cdChannelId,cdChannelName1,NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The countdown channel is public on the lock screen.
            countDownChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            countDownChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(countDownChannel);
        }
        createCountDownNotification();

        // Foreground notification on the low-importance channel, hidden on the lock screen and not
        // auto-cancelled.
        notificationBuilder = new NotificationCompat.Builder(this, this.appChannelId).setContentTitle(this.getString(R.string.not_app_opening));
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        notificationBuilder.setContentText(this.getString(R.string.app_running));
        notificationBuilder.setAutoCancel(false);

        Intent intent = new Intent(this, MainActivity.class);
        // The action "4" keeps this PendingIntent distinct from the other request-code-0 ones, and
        // FLAG_UPDATE_CURRENT updates it in place.
        intent.setAction(Integer.toString(4));
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pi);
        Notification notification = notificationBuilder.build();
        startForeground(4, notification);
        // Built before startStartupChecks, whose startCommService reads it.
        settings = new NavigationState.Settings2(this);
        startStartupChecks();
        // registra la ricezione dei messaggi ptt
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("android.intent.action.PTT.down");
        filter.addAction("android.intent.action.PTT.up");
        screenReceiver = new PttButtonReceiver();
        registerReceiver(screenReceiver, filter);
        // Default ringtone used for both presence rings.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(screenReceiver);
        if(countDownTimer!=null) {
            countDownTimer.cancel();
            countDownTimer=null;
        }
        cancelAllAlarms();
        // A start intent with no extras recreates the service, so onCreate runs again.
        if (restartRequested) {
            restartRequested = false;
            AppService.newServiceIntent(this).start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the process was killed delivers a null intent, and there is
        // nothing to act on.
        if (intent==null) {
            return START_STICKY;
        }

        // The chosen sub-service is created and started on first use, then given the intent; ids
        // other than 1, 2, 3 and 6 are dropped.
        int s = intent.getIntExtra("select_service", -1);
		if (s >0) {
			switch (s) {
			case 1:
				if (navigationState == null) {
					navigationState = new NavigationState();
                    navigationState.attach(this);
					navigationState.start();
				}
				navigationState.handleIntent(intent, flags, startId);
				break;
			case 2:
				if (bluetoothService == null) {
					bluetoothService = new CommService();
					bluetoothService.attach(this);
					bluetoothService.start();
				}
				bluetoothService.handleIntent(intent, flags, startId);
				break;
			case 3:
				if (locationService == null) {
					locationService = new TrackingService();
					locationService.attach(this);
					locationService.init();
				}
				locationService.onStartCommand(intent, flags, startId);
				break;

			case 6:
				if (immobilityService == null) {
					immobilityService = new ImmobilityService();
					immobilityService.attach(this);
					immobilityService.onDestroy();
				}
				immobilityService.onStartCommand(intent, flags, startId);
				break;
			}			
			return START_STICKY;
		}

		// Stopping sets the field to null, so a later select_service builds a fresh instance.
		s = intent.getIntExtra("stop_service", -1);
		if (s > 0) {
			switch (s) {
			case 1:
				if (navigationState != null) {					
					navigationState.stop();
					navigationState = null;
				}
				break;
			case 2:
				if (bluetoothService != null) {
					bluetoothService.stop();
					bluetoothService=null;
				}
				break;
			case 3:
				if (locationService != null) {
					locationService.stopTracking();
					locationService = null;
				}
				break;
			case 6:
				if (immobilityService != null) {
					immobilityService.stopMonitoring();
					immobilityService = null;
				}
				break;
			}
			return START_STICKY;
		}

        // Only sub-service 1 has a hard stop, which calls stopService instead of stop.
        s = intent.getIntExtra("hard_stop_service", -1);
        if (s > 0) {
            switch (s) {
                case 1:
                    if (navigationState != null) {
                        navigationState.stopService();
                        navigationState=null;
                    }
                    break;
            }
            return START_STICKY;
        }


        // From here each action flag present is handled in this order, so one intent can carry
        // several.
        boolean c;
        // Delivered by the presence-check alarm from schedulePresenceCheck.
        c = intent.getBooleanExtra("runnable_presence_check_action", false);
        if (c) {
            runPresenceCheck();
        }

        c = intent.getBooleanExtra("presence_check_timer_start", false);
        // Any round in progress is cleared before scheduling, so only one check is pending.
        if (c) {
            cancelAllAlarms();
            int presenceCheck = settings.getPresenceCheck();
            schedulePresenceCheck(presenceCheck);
        }

        c = intent.getBooleanExtra("presence_to_timer_stop", false);
        if (c) {
            cancelAllAlarms();
        }

        // Delivered by the second-ring alarm.
        c = intent.getBooleanExtra("set_timer_second_ring_action", false);
        if (c) {
            triggerSecondRing();
        }

        c = intent.getBooleanExtra("init_timer", false);
        if (c) {
            int event = intent.getIntExtra("event",-1);
            // Zero means the configured prealarm is used.
            initTimer(event,0);
        }

        c = intent.getBooleanExtra("prepare_alarm", false);
        if (c) {
            EventType event = (EventType) intent.getSerializableExtra("event");
            prepareAlarm(event);
        }

        // Same as prepare_alarm under another key; ALL is skipped here as in prepareAlarm.
        EventType alarmEvent = (EventType)intent.getSerializableExtra("alarm_event");
        if(alarmEvent!=null && alarmEvent!=EventType.ALL) {
            prepareAlarm(alarmEvent);
        }

        c = intent.getBooleanExtra("init_comm_service", false);
        if (c) {
            startCommService();
        }
        // The foreground notification (id 4) is replaced with a stopping message. If sub-service 1
        // exists and the uploader runs, the stop is left to it; otherwise the sub-services and
        // then this service stop.
        c = intent.getBooleanExtra("stop_all", false);
        if (c) {
            NotificationCompat.Builder builder;
            Notification notification;
            PendingIntent pi;
            Intent mainIntent;
            builder = new NotificationCompat.Builder(this,appChannelId).setContentTitle(this.getString(R.string.app_name)).setSmallIcon(R.drawable.ic_stat_name);
            builder.setContentText(this.getString(R.string.app_stopping));
            builder.setAutoCancel(false);
            mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setAction(Integer.toString(4));
            pi = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
            notification = builder.build();
            NotificationManagerCompat.from(this).notify(4, notification);
            if(navigationState!=null && NavnetCoreService.uploaderRunning){
                navigationState.handleIntent(intent,flags,startId);}
            else {
                stopAllServices(this);
            }
        }

        // Used as a string resource id for the foreground notification text; -1 or any other
        // non-positive value skips this.
        s = intent.getIntExtra("show_notification_message",-1);
		if (s > 0) {
            NotificationCompat.Builder builder;
            Notification notification;
            PendingIntent pi;
            Intent mainIntent;
            builder = new NotificationCompat.Builder(this,appChannelId).setContentTitle(this.getString(R.string.not_app_opening)).setSmallIcon(R.drawable.ic_stat_name);
            builder.setContentText(this.getString(s));
            builder.setAutoCancel(false);
            mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setAction(Integer.toString(4));
            pi = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
            notification = builder.build();
            NotificationManagerCompat.from(this).notify(4, notification);
		}

		// stopSelf leads to onDestroy, which sees restartRequested and starts the service again.
		c = intent.getBooleanExtra("restart", false);
		if (c) {
			restartRequested = true;
			stopSelf();
		}

		c = intent.getBooleanExtra("send_presence_and_restart", false);
		if (c) {
			// The presence notification and the timeout alarm both arrive here, carrying
			// PRESENCE_OK or PRESENCE_FAIL as the event code.
			sendPresenceAndRestart(EventType.fromCode(intent.getIntExtra("event", 0)));
		}

        // With one second left the timer finishes after 1200 ms, and onFinish sends currentEvent
        // unless it is a presence countdown.
        c = intent.getBooleanExtra("send_now_fast", false);
        if (c) {
            countDownValue = 1;
            startCountDownTimer();
        }
        // Same short countdown, with the press label shown first.
        c = intent.getBooleanExtra("send_now_down", false);
        if(c) {
            countDownValue=1;
            sendCountDownUpdate(1,-1,R.string.cd_press);
            startCountDownTimer();
        }

        // Restarts a 10-second countdown; an immobility countdown also resets the immobility
        // timer.
        c = intent.getBooleanExtra("send_now_up", false);
        if(c) {
            countDownValue=10;
            sendCountDownUpdate(10,-1,R.string.cd_empty);
            startCountDownTimer();
            if(currentEvent == EventType.IMMOBILITY.getCode()) {
                this.immobilityService.resetImmobilityTimer();
            }
        }

        // Acts only while a countdown runs. A presence countdown counts as confirmed presence and
        // an immobility countdown resets the immobility timer; nothing is sent for other events.
        c = intent.getBooleanExtra("on_click_annulla", false);
        if (c) {
            countDownValue=0;
            if(countDownTimer!=null) {
                countDownTimer.cancel();
                countDownTimer=null;
                if(currentEvent==EventType.PRESENCE_FAIL.getCode()) {
                    sendPresenceAndRestart(EventType.PRESENCE_OK);
                }
                if(currentEvent == EventType.IMMOBILITY.getCode()) {
                    this.immobilityService.resetImmobilityTimer();
                }

            }
        }
        c = intent.getBooleanExtra("on_click_piu_5", false);
        if (c) {
            extendCountDown();
        }
        return START_STICKY;
    }

    /**
     * Sets currentEvent, picks the length in seconds and restarts the timer. For man-down,
     * immobility and Bluetooth button, a startTimePar above zero beats the setting; robbery and
     * fall detection always use the setting. Except for presence, the length resets only when
     * nothing runs or the running countdown is longer than the prealarm. With a man-down prealarm
     * of 30, 12 s left stays 12 and 45 s drops to 30. Other codes keep the current value.
     */
    void initTimer(int eventPar,int startTimePar){
        currentEvent = eventPar;
        useSecondRing = false;
        if(currentEvent == EventType.MAN_DOWN.getCode()) {
            if((countDownValue >settings.getMandownPrealarm())
                    || (countDownValue ==0)) {
                if(startTimePar>0) {
                    countDownValue = startTimePar;
                } else {
                    countDownValue = settings.getMandownPrealarm();
                }
                useSecondRing = settings.isMandownBeep();
            }
        } else if(currentEvent == EventType.IMMOBILITY.getCode()) {
            if((countDownValue>settings.getImmobilityPrealarm())||(countDownValue==0)) {
                if(startTimePar>0) {
                    countDownValue = startTimePar;
                } else {
                    countDownValue = settings.getImmobilityPrealarm();
                }
                useSecondRing = settings.isImmobilityBeep();
            }
        } else if (currentEvent == EventType.ROBBERY.getCode()) {
            if((countDownValue>settings.getArobberyPrealarm())||(countDownValue==0)) {
                countDownValue = settings.getArobberyPrealarm();
                useSecondRing = settings.isArobberyBeep();
            }
        } else if (currentEvent == EventType.BT_BUTTON.getCode()) {
            if((countDownValue>settings.getBtButtonPrealarm())||(countDownValue==0)) {
                if(startTimePar>0) {
                    countDownValue = startTimePar;
                } else {
                    countDownValue = settings.getBtButtonPrealarm();
                }
                useSecondRing = settings.isBtButtonBeep();
            }
        } else if (currentEvent == EventType.BT_BUTTON_FALL_DETECTION.getCode()) {
            if((countDownValue>settings.getBtButtonPrealarm()) || (countDownValue==0)) {
                countDownValue = settings.getBtButtonPrealarm();
                useSecondRing = settings.isBtButtonBeep();
            }
        } else if (currentEvent == EventType.PRESENCE_FAIL.getCode()) {
            useSecondRing = false;
            if(startTimePar>0) {
                countDownValue = startTimePar;
            } else {
                countDownValue = settings.getPresenceTo()*60;
            }
        }

        startCountDownTimer();
    }
    /**
     * Tapping and dismissing both send PRESENCE_OK through send_presence_and_restart, so swiping
     * the notification away also confirms presence. The action "5" keeps its PendingIntent apart
     * from the other request-code-0 ones, and id 5 is the one cancelAllAlarms removes.
     */
    public void showPresenceNotification() {

        Intent presenceIntent = new Intent(this, AppService.class);
        presenceIntent.putExtra("send_presence_and_restart",true);
        presenceIntent.putExtra("event", EventType.PRESENCE_OK.getCode());
        presenceIntent.setAction(Integer.toString(5));
        PendingIntent pi = PendingIntent.getService(this, 0, presenceIntent,0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this,this.presenceChannelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(this.getString(R.string.presence_detect))
                .setContentText(this.getString(R.string.presence_confirm))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .setDeleteIntent(pi)
                .setAutoCancel(true);
        NotificationManagerCompat.from(this).notify(5,b.build());
    }

    /**
     * Local broadcast to the countdown listeners; callers pass -1 for an event or label they leave
     * out.
     */
    void sendCountDownUpdate(int countDown,int event,int labelMsg) {
        LocalBroadcastManager broadcaster1 = LocalBroadcastManager.getInstance(this);
        Intent intent1 = new Intent();
        intent1.setAction("com.syvoria.intent.action.UPDATE_COUNTDOWN");
        intent1.putExtra("event",event);
        intent1.putExtra("cnt",countDown);
        intent1.putExtra("label_msg", labelMsg);
        broadcaster1.sendBroadcast(intent1);
    }

	/**
	 * Stops the countdown without sending any event and without presence or immobility handling;
	 * listeners still get CANCEL_COUNTDOWN.
	 */
	public void cancelCountDown()
	{
		countDownValue=0;
		if(countDownTimer!=null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		LocalBroadcastManager broadcaster1 = LocalBroadcastManager.getInstance(this);
		Intent intent1 = new Intent();
		intent1.setAction("com.syvoria.intent.action.CANCEL_COUNTDOWN");
		broadcaster1.sendBroadcast(intent1);
	}


    /**
     * Normalises the event, starts sub-service 1, tells the user, and then saves and transmits
     * according to the tracking mode.
     */
    public void sendAndSaveEvent(int event)
    {
        // The call starts before normalising, so only these two codes trigger it.
        if((event==EventType.ROBBERY.getCode() || event==EventType.ROBBERY_FAST.getCode())) {
            if (settings.isArobberyStartCall()) {
                CallHelper ch = new CallHelper();
                ch.startCall(this);
            }
        }
        int finalEvent = event;
        // SHAKE, BT_BUTTON, BT_BUTTON_FAST and ROBBERY_FAST all go out as ROBBERY, and IMMOBILITY
        // as MAN_DOWN.
        if(finalEvent==EventType.SHAKE.getCode()
                || finalEvent==EventType.BT_BUTTON.getCode()
                || finalEvent==EventType.BT_BUTTON_FAST.getCode()
                || finalEvent==EventType.ROBBERY_FAST.getCode()) {
            finalEvent = EventType.ROBBERY.getCode();
        }

        if(finalEvent==EventType.IMMOBILITY.getCode()) {
            finalEvent = EventType.MAN_DOWN.getCode();
        }
        AppService.newServiceIntent(this).selectService(1).start();
        AppService.newServiceIntent(this).selectService(1).disableStopAll().start();

        App app = (App) getApplicationContext();
        // In the foreground the confirmation screen opens only over CountDownActivity, and nothing
        // is shown over any other activity. In the background the foreground notification shows
        // alarm_sent.
        if (app.isInForeground()) {
            Activity currAct = app.getCurrentActivity();
            if(currAct!=null) {
                if(currAct.getClass() == CountDownActivity.class) {
                    Intent alarmSent = new Intent(currAct, AlarmSentActivity.class);
                    alarmSent.putExtra("type_alarm", finalEvent);
                    alarmSent.putExtra("type_send", R.string.alarm_sent);
                    currAct.startActivity(alarmSent);
                }
            }
        } else {
            AppService.newServiceIntent(this).showNotificationMessage(R.string.alarm_sent,0,finalEvent).start();
        }
        NavigationState.lastStatus = finalEvent;
        // In standby or alarm-only mode the event waits for a GPS fix when both providers are on
        // and alarm tracking is not yet active: tracking and its GPS timer start, and GPS_ON is
        // sent. The thrown exceptions, like any exception from the calls inside the try, jump to
        // the fallback, which saves and sends the event at once.
        if (settings.getTrackingMode() == TrackingMode.TR_STANDBY
                || settings.getTrackingMode() == TrackingMode.TR_ONLY_ALARM) {
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // vedo se il gps è disponibile
                if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    throw new Exception();
                }
                // con il tracciamento in allarme già attivo l'evento viene salvato e trasmesso subito
                if(MainActivity.isTrackingInAlarm(this)) {
                    throw new Exception();
                }
                AppService.newServiceIntent(this).selectService(3).getGpsTimerStart().start();
                MainActivity.setTrackingInAlarm(this,true);
                AppService.newServiceIntent(this).selectService(1).withEvent(EventType.GPS_ON.getCode()).start();
                AppService.newServiceIntent(this).selectService(3).start();
            } catch (Exception ex) {

                // devo forzare la sincronizzazione in quanto non ha il gps attivo.
                MainActivity.saveEvent(this,finalEvent);
                // trasmette l'evento
                AppService.newServiceIntent(this).selectService(1).withEvent(finalEvent).start();
            }
        }
        // Modes without live tracking save and send at once; a mode outside these four neither
        // saves nor sends here.
        if (settings.getTrackingMode() == TrackingMode.TR_NEVER
                || settings.getTrackingMode() == TrackingMode.TR_DEF_POSITION) {
            MainActivity.saveEvent(this,finalEvent);
            AppService.newServiceIntent(this).selectService(1).withEvent(finalEvent).start();
        }
    }

    /**
     * Remaining seconds of the current countdown, for bound clients.
     */
    public int getCountDownValue() {
        return countDownValue;
    }

    // EventType.ALL viene ignorato
    public void prepareAlarm(EventType parEvent) {
        if(parEvent == EventType.ALL) {
            return ;
        }

        // info rete
        App app = (App)this.getApplicationContext();
        // This local shadows the field: it holds the prealarm for the choice below, while
        // initTimer sets the field.
        int countDownValue = 0;
        // A suspended link stops the alarm with a toast; being offline only warns and goes on.
        if(NavnetCoreService.linkSuspended) {
                Toast.makeText(this, R.string.cd_not_auth, Toast.LENGTH_LONG).show();
                return;
        } else {
                if (!NetworkUtils.isOnline(this)) {
                    Toast.makeText(this, R.string.network_not_avail, Toast.LENGTH_LONG).show();
                }
        }
        EventType eventdef = EventType.ROBBERY;
        // in modalità posizione di default usa la posizione salvata
        if(settings.getTrackingMode() == TrackingMode.TR_DEF_POSITION) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            double defaultLatitude,defaultLongitude;
            // Coordinates are stored as the raw long bits of the double; 0 bits decode to 0.0, so
            // both zero counts as not set.
            defaultLatitude = Double.longBitsToDouble(sharedPref.getLong("def_pos_latitude",0));
            defaultLongitude = Double.longBitsToDouble(sharedPref.getLong("def_pos_longitude",0));
            if(defaultLatitude==0 && defaultLongitude==0) {
                Toast.makeText(this, R.string.default_pos_not_set, Toast.LENGTH_LONG).show();
            } else {
                Location l = new Location("");
                l.setLatitude(defaultLatitude);
                l.setLongitude(defaultLongitude);
                l.setTime(System.currentTimeMillis());
                // The saved point, stamped with the current time, replaces the last fix, and
                // sub-service 1 is told there is a new location.
                TrackingService.lastLocation = l;
                AppService.newServiceIntent(this).selectService(1).newLocation().start();
            }
        }
        // Picks the prealarm seconds and the event to send; PRESENCE_FAIL and unlisted events get
        // no countdown, and unlisted events go out as ROBBERY.
        switch(parEvent) {
            case MAN_DOWN:
                countDownValue = settings.getMandownPrealarm();
                eventdef = EventType.MAN_DOWN;
                break;
            case IMMOBILITY:
                countDownValue = settings.getImmobilityPrealarm();
                eventdef = EventType.IMMOBILITY;
                break;
            case BT_BUTTON:
                countDownValue = settings.getBtButtonPrealarm();
                eventdef = EventType.BT_BUTTON;
                break;
            case BT_BUTTON_FALL_DETECTION:
                countDownValue = settings.getBtButtonPrealarm();
                eventdef = EventType.BT_BUTTON_FALL_DETECTION;
                break;
            case ROBBERY:
                countDownValue = settings.getArobberyPrealarm();
                eventdef = EventType.ROBBERY;
                break;
            case PRESENCE_FAIL:
                countDownValue = 0;
                eventdef = EventType.PRESENCE_FAIL;
                break;
            default:
                countDownValue = 0;
                eventdef = EventType.ROBBERY;
                break;
        }
        // A prealarm of zero sends at once, so a man-down prealarm set to 0 skips the countdown.
        if(countDownValue>0) {
            initTimer(parEvent.getCode(),0);
            if(app.isInForeground()) {
                // The activity only shows the countdown; the timer already runs in this service.
                MainActivity.startCountDown(this, eventdef.getCode(), countDownValue);
            } else {
                // In the background the screen is woken, for the countdown's length at most, and
                // the countdown notification is posted.
                PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                // A lock left over from a presence ring is released first, so only one is held.
                if(wakeLock!=null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "personlatracker:wakeLocktemoTAG");
                wakeLock.acquire(this.countDownValue * 1000L);
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, createCountDownNotification());
                notificationManager.cancel(notificationId);
            }
        } else {
            // Uses eventdef, not parEvent, so unlisted events go out as ROBBERY.
            sendAndSaveEvent(eventdef.getCode());
        }
    }

}
