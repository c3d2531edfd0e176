/*
 * Main screen of the tracker. It hosts the navigation drawer and swaps content fragments into one
 * container. One local broadcast receiver turns service updates into connection status,
 * home-switch state and dialogs. On a position request it builds a Google Play Services location
 * client and reads one last-known fix. That fix goes to AppService together with an enter-service
 * command chosen by the request code. The activity binds to AppService from onStart to onStop and
 * exposes static helpers that read and write shared-preference flags. Leaving the home page needs
 * the app PIN or a second back press within five seconds, and it ends in closeAll.
 */
package com.syvoria.personaltracker;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.syvoria.navcore.NavnetCoreService;
import com.syvoria.trigger.AppService;

import app.data.AboutFragment;
import app.data.BaseActivity;
import app.data.EulaDialog;
import app.data.LogDatabase;
import app.data.LogFilterFragment;
import app.data.Section;
import app.data.TrackPoint;
import app.data.TrackingMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Main activity hosting the navigation drawer and the content fragments.
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnHomeListener, MapFragment.AddressListener, NavigationDrawerFragment.NavigationDrawerCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment navigationDrawer;
    /**
     * Assigned only through setCurrentPage and in onBackPressed, which reads it to decide whether
     * back returns to a parent page, exits, or jumps to the first drawer item.
     */
    private Section currentPage;
	/**
	 * Int status taken from the COMMSERVICE_UPDATE extra. Value 5 makes exitApp pass forced=true
	 * to closeAll even for a non-forced exit, and value 8 switches the home toggle off.
	 */
	private int commMessageStatus;
	private String commStatusText;
	/**
	 * Filled either by a COMMSERVICE_UPDATE broadcast or in onStart from the NavnetCoreService
	 * link flags, and read by fragments through getCommIcon.
	 */
	private int commIcon;
	private BroadcastReceiver commReceiver;
    private NavigationState.Settings2 config;
	/**
	 * Request code for the system overlay-permission screen; onActivityResult matches it to finish
	 * the activity when the permission is still missing.
	 */
	public static int overlayRequestCode = 2323;
	/**
	 * Taken from the "get_position" extra, where -1 means the broadcast asked for nothing. It
	 * stays set until the next request, because refreshTrackingState reads it only after the
	 * location client connects or fails.
	 */
	private int positionRequestCode;
	/**
	 * Replaced on every position request and disconnected by updateLocation once a fix has been
	 * read, so each client serves a single read.
	 */
	private GoogleApiClient apiClient;
	private HomeFragment homeFragment;
	/**
	 * Set when the user cancels the enable-Bluetooth request (request code 1). From then on
	 * onResume stops asking for as long as this activity instance lives.
	 */
	private boolean bluetoothDeclined;
	/**
	 * Static so the static showTrackingTimeoutDialog can store the dialog it shows; it is
	 * overwritten on each call.
	 */
	public static AlertDialog timeoutDialog;
	/**
	 * Non-null while a Bluetooth-lost dialog is on screen; showBluetoothLostDialog uses it to
	 * avoid stacking duplicates.
	 */
	public static AlertDialog bluetoothLostDialog;
	/**
	 * Either 0 or 1. It becomes 1 after the first back press on the home page and returns to 0
	 * through resetBackPressTask after five seconds, or in onResume.
	 */
	private int backPressCount;
	private Handler handler=new Handler();
	private Toast exitToast;
	/**
	 * Null until serviceConnection receives the binder, so callers must handle that case;
	 * getCountDownValue returns 0 then.
	 */
	private AppService appService;

	/**
	 * Posted with a 5000 ms delay by the first back press, which ends the window in which a second
	 * press exits the app.
	 */
	private Runnable resetBackPressTask=new Runnable() {
		@Override
		public void run() {
			backPressCount=0;
			handler.removeCallbacks(resetBackPressTask);
		}
	};

	/**
	 * Asks the user to grant the overlay permission
	 */
	private void showOverlayPermissionDialog() {
		// The positive button opens the system overlay settings for this package. The answer
		// returns in onActivityResult under overlayRequestCode.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.overlay_permission_need)
				.setMessage(R.string.overlay_permission_need2);
		builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok),
                new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, overlayRequestCode);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Asks the user to grant the location permission
	 */
	private void showLocationPermissionDialog() {
		// The button requests fine location with request code 4. A grant is handled in
		// onRequestPermissionsResult, which then starts AppService with selectService(3).
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_permission_need).setMessage(
				R.string.location_permission_need2);
		builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok),
                new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityCompat.requestPermissions(MainActivity.this,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 4);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Check if play services are available
	 */
	private boolean checkPlayServices() {
		// Returns true only when Play Services reports SUCCESS. A user-resolvable error shows the
		// library's error dialog with request code 11, and any other error toasts and finishes the
		// activity. The caller builds the location client only on true.
		GoogleApiAvailability helper=GoogleApiAvailability.getInstance();
		int status=helper.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			if (helper.isUserResolvableError(status)) {
				helper.getErrorDialog(MainActivity.this, status, 11).show();
			}else{
				Toast.makeText(getApplicationContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Try to close other services when close the app
	 */
	public static void closeAll(Context context, boolean forced){
		// The steps run in order. A tracking alarm is cleared first, which also stops the tracking
		// timer through setTrackingInAlarm, and a GPS_OFF event is sent. Presence timers come
		// next, and stopAll(forced) is sent last, after the earlier intents.
		if(isTrackingInAlarm(context)){
			setTrackingInAlarm(context, false);
			AppService.newServiceIntent(context).selectService(1).withEvent(EventType.GPS_OFF.getCode()).start();
		}
		// Writes true, so on the next onStart isCommServiceRunning reports true and AppService is
		// started again with selectService(1).
		setCommServiceStatus(context, true);
		NavigationState.Settings2 config=new NavigationState.Settings2(context);
		if(config.getPresenceCheck()>0) {
			AppService.newServiceIntent(context).presenceToTimerStop().start();
			AppService.newServiceIntent(context).selectService(1).withNextTx(0).start();
		}
		AppService.newServiceIntent(context).stopAll(forced).start();
	}

	/**
	 * Uses commit, so the flag is on disk before the method returns. setTrackingInAlarm uses the
	 * asynchronous apply.
	 */
	public static void setCommServiceStatus(Context context, boolean status) {
		Editor prefedit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefedit.putBoolean("comm_service_status", status);
		prefedit.commit();
	}

	/**
	 * A missing key counts as running, so a fresh install starts the service in onStart.
	 */
	public static boolean isCommServiceRunning(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("comm_service_status", true);
	}
	
	public static boolean isTrackingInAlarm(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("tracking_in_alarm", false);
	}
	
	/**
	 * Sends the timer start or stop to AppService before storing the flag. The apply call makes
	 * the new value visible in memory at once, even though the disk write happens later.
	 */
	public static void setTrackingInAlarm(Context context, boolean val){
		AppService.ServiceIntentBuilder b = AppService.newServiceIntent(context).selectService(3);
		(val ? b.trackingTimerStart() : b.trackingTimerStop()).start();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editPref = prefs.edit();
		editPref.putBoolean("tracking_in_alarm", val);
		editPref.apply();
	}
	
	/**
	 * With locPermitted true and the permission granted, it reads the last fused fix or falls back
	 * to the default location, then runs refreshTrackingState and disconnects the client. With
	 * locPermitted true but the permission not granted, it does nothing. With false, it uses the
	 * default location and refreshes straight away.
	 */
	private void updateLocation(boolean locPermitted){
		if(locPermitted){
			if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED){
				// Needs a connected client. It is reached from onConnected or from request code 10
				// after a grant, and it can return null when no fix is cached.
				Location loc=LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if(loc==null){
                    setDefaultLocation();
                }else{
                    TrackingService.lastLocation = loc;
                }
                refreshTrackingState();
				if(apiClient.isConnected())
					apiClient.disconnect();
			}
		}else{
			setDefaultLocation();
			refreshTrackingState();
		}
	}

	/**
	 * Returns whether a device id has been stored; optionally tells the user to run the setup.
	 */
	public static boolean isConfigured(Context context,boolean force){
		// "???" is the default returned when no "udid" is stored, so any stored value, even an
		// empty one, counts as configured. With force, the setup toast is shown before returning
		// false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String udid=prefs.getString("udid", "???");
		String token=udid;
		if(token.equals("???")){
			if(force){
				Toast.makeText(context, R.string.main_setup, Toast.LENGTH_SHORT).show();
			}
			return false;
		}else return true;
	}
	
	
	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	/**
	 * Builds and stores one log row. Hardware and Bluetooth button events are stored under the
	 * ROBBERY code; for example, BT_BUTTON_FAST becomes ROBBERY.getCode(). Any other code is
	 * stored unchanged.
	 */
	public static void saveEvent(Context context, int event) {

		TrackPoint log = new TrackPoint();
		if (event == EventType.HW_BUTTON.getCode() || event == EventType.HW_BUTTON.getCode()
				|| event == EventType.BT_BUTTON.getCode() || event == EventType.BT_BUTTON_FAST.getCode()) {
			log.eventCode = EventType.ROBBERY.getCode();
		} else
			log.eventCode = event;
		Location lastLoc=TrackingService.lastLocation;
		if(lastLoc!=null){
			log.latitude = lastLoc.getLatitude();
			log.longitude = TrackingService.lastLocation.getLongitude();
		}
		// Time is stored in whole seconds since the epoch; for example, 1,700,000,123,456 ms
		// becomes 1,700,000,123.
		log.time=System.currentTimeMillis()/1000;
		LogDatabase logdb = new LogDatabase(context);
		if (logdb.insertLog(log) == -1) {
			Toast.makeText(context, "Error saving data to db", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Always sends newLocation first, then acts on positionRequestCode. Codes 0, 2 and 3 enter
	 * service 0 and code 1 enters service 1. Code 2 also exits the app without forcing, and code 3
	 * also stops service 1. Any other value sends only the location.
	 */
	private void refreshTrackingState(){
        AppService.newServiceIntent(this).selectService(1).newLocation().start();
		switch (positionRequestCode) {
			case 0:
				AppService.newServiceIntent(MainActivity.this).selectService(1).enterService(0).start();
				break;
			case 1:
				AppService.newServiceIntent(MainActivity.this).selectService(1).enterService(1).start();
				break;
			case 2:
				AppService.newServiceIntent(MainActivity.this).selectService(1).enterService(0).start();
				exitApp(false);
				break;
			case 3:
				AppService.newServiceIntent(MainActivity.this).selectService(1).enterService(0).start();
				AppService.newServiceIntent(MainActivity.this).stopServiceFor(1).start();
				break;
		}
    }

	/**
	 * Accepts a null action bar for callers without one. It replaces the standard title with the
	 * inflated titleview and paints the bar with action_bar_color.
	 */
	public static void setupActionBar(Context context, ActionBar actionBar) {
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(context);
		View customView = inflater.inflate(R.layout.titleview, null);
		TextView titleText = (TextView) customView.findViewById(R.id.title);
		titleText.setText(R.string.app_short_name);
		actionBar.setCustomView(customView);
		actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.action_bar_color)));
	}

    /**
     * Placeholder fix at latitude 0, longitude 0 with time 0, stored so later readers of
     * TrackingService.lastLocation get an object instead of null.
     */
    private void setDefaultLocation() {
		Location loc=new Location("");
		loc.setLatitude(0.0);
		loc.setLongitude(0.0);
		loc.setTime(0);
		TrackingService.lastLocation=loc;
    }

	public int getCommIcon() {
		return commIcon;
	}

	public String getCommStatusText() {
		return commStatusText;
	}

	/**
	 * The drawer position indexes Section.values(), so drawer item order must match the enum's
	 * declaration order. One pop is queued per back-stack entry before the new page is shown.
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Section section = Section.values()[position];
		FragmentManager mgr = getSupportFragmentManager();
		for (int i = 0; i < mgr.getBackStackEntryCount(); i++) {
			mgr.popBackStack();
		}

		showPage(section);
	}

	/**
	 * Asks for fine location with request code 10 when it is missing; case 10 of
	 * onRequestPermissionsResult then calls updateLocation(true). When the permission is already
	 * granted, the fix is read at once.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(MainActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
		} else updateLocation(true);
	}

    /**
     * Forwards to the bound AppService and returns 0 while no binding exists yet.
     */
    @Override
    public int getCountDownValue() {
		if(appService!=null){
			return appService.getCountDownValue();
		}else
			return 0;
    }

    public void setCurrentPage(Section page) {
        currentPage=page;
    }

    /**
     * Shows the error code, then continues with the default location so that refreshTrackingState
     * still runs for the pending request.
     */
    @Override
	public void onConnectionFailed(ConnectionResult result) {
		Toast.makeText(this, getString(R.string.err_google_play)+" :"+result.getErrorCode(), Toast.LENGTH_LONG).show();
		updateLocation(false);
	}

	/**
	 * Every case replaces the single container without adding to the back stack, so back
	 * navigation is handled by onBackPressed. Only the home fragment is kept, for broadcast
	 * updates. MAP and MAP_LOG share MapFragment, which receives the section. A section with no
	 * case, such as MAP_SAVE_POS, commits an empty transaction.
	 */
	void showPage(Section page) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment f = null;
		switch (page) {
		case HOME:
			homeFragment = HomeFragment.newInstance(page);
			f = homeFragment;
			ft.replace(R.id.container, f);
			break;
		case SETTINGS:
			f = SettingsFragment.newInstance(page);
			ft.replace(R.id.container, f);
			break;
		case LOG:
			f = EventLogFragment.newInstance(page);
			ft.replace(R.id.container, f);
			break;
		case MAP:
		case MAP_LOG:
			f = MapFragment.newInstance(page);
			ft.replace(R.id.container, f);
			break;
		case ABOUT:
			f = AboutFragment.newInstance(page);
			ft.replace(R.id.container, f);
			break;
		case LOG_FILTER:
			f = LogFilterFragment.newInstance(page);
			ft.replace(R.id.container, f);
			break;
		}

		ft.commit();
	}

	/**
	 * Used from mapfragment
	 */
	@Override
	public void onAddressResult(String address) {
		Toast.makeText(MainActivity.this, address, Toast.LENGTH_LONG).show();
	}

	private AppService.LocalBinder appServiceBinder;
	/**
	 * Bound in onStart and unbound in onStop. On disconnect appService keeps its last value.
	 */
	private ServiceConnection serviceConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			appServiceBinder=(AppService.LocalBinder)service;
			appService = appServiceBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	/**
	 * Not cancelable, so the user must press OK, which does nothing more. The message is centred
	 * after show() because the message view exists only once the dialog is displayed.
	 */
	public void showPresenceEnabledDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.presence_enabled));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogtel, int which) {

			}
		});

		AlertDialog alert = builder.show();
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * OK asks AppService for a position with code 2 instead of exiting at once. Cancel leaves the
	 * app running.
	 */
	public void showPresenceTurnOffDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.presence_turnoff));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogtel, int which) {
				AppService.requestPosition(MainActivity.this, 2);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogphone, int which) {
			}
		});

		AlertDialog alert = builder.show();
		TextView textView = (TextView) alert.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
	}

	/**
	 * Static so it can run with any Context. Stop clears the alarm and sends GPS_OFF, then either
	 * starts service 3 (standby mode) or stops it (alarm-only mode). Continue restarts the
	 * tracking timer. The pending flag is cleared before showing so onResume will not show the
	 * dialog again.
	 */
	public static void showTrackingTimeoutDialog(final Context context){

		final NavigationState.Settings2 settings = new NavigationState.Settings2(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getResources().getString(R.string.tit_tracking_timeout));
		builder.setPositiveButton(context.getResources().getString(R.string.tracking_timeout_stop),
                new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				setTrackingInAlarm(context, false);
				AppService.newServiceIntent(context).selectService(1).withEvent(EventType.GPS_OFF.getCode()).start();
                if(settings.getTrackingMode()==TrackingMode.TR_STANDBY)
                    AppService.newServiceIntent(context).selectService(3).start();
                if(settings.getTrackingMode()==TrackingMode.TR_ONLY_ALARM)
					AppService.newServiceIntent(context).stopServiceFor(3).start();
			}
		});
		builder.setNegativeButton(context.getString(R.string.tracking_timeout_cont),
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				AppService.newServiceIntent(context).selectService(3).trackingTimerStart().start();
			}
		});

		TrackingService.timeoutShown =false;
		timeoutDialog = builder.show();
		timeoutDialog.setCanceledOnTouchOutside(true);
	}

	public static void showBluetoothLostDialog(final Context context){
		// Only one Bluetooth-lost dialog at a time. The field is cleared from the OK button and
		// when the dialog is cancelled, as with back.
		if(bluetoothLostDialog==null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getResources().getString(R.string.bt_button_disconnected));
			builder.setPositiveButton("OK", new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
			    bluetoothLostDialog=null;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					bluetoothLostDialog=null;
				}
			});
			bluetoothLostDialog = builder.show();
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity.
	 * CountDownActivity reads the "event" and "cnt" extras.
	 */
	public static void startCountDown(final Context context, int event, int cnt){
		Intent in=new Intent(context, CountDownActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.putExtra("event", event);
		in.putExtra("cnt", cnt);
		context.startActivity(in);
	}

	/**
	 * Registers this activity for both connect and failure callbacks. The receiver calls connect()
	 * right after building.
	 */
	protected synchronized void buildApiClient() {
        apiClient=new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * Cancels a pending "press again" toast. It closes services with forced=true when asked to, or
	 * when the last comm status was 5. It then calls the superclass back handling directly, which
	 * skips this class's override.
	 */
	public void exitApp(boolean forced){
		if(exitToast!=null) exitToast.cancel();
		if(forced || commMessageStatus==5){
			closeAll(MainActivity.this, true);
		}else{
			closeAll(MainActivity.this, false);
		}
		super.onBackPressed();

	}

	/**
	 * Request code 1 is the Bluetooth-enable prompt: cancel sets bluetoothDeclined, and OK starts
	 * AppService with selectService(2). Both return early. An overlay result without the
	 * permission on API 23+ finishes the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_CANCELED) {
			bluetoothDeclined = true;
			return;
		}
		if (requestCode == 1 && resultCode == RESULT_OK) {
			AppService.newServiceIntent(this).selectService(2).start();
			return;
		}
		if (requestCode == overlayRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !Settings.canDrawOverlays(this)) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks for the PIN, or for a second back press, before exiting from the home page
	 */
	@Override
	public void onBackPressed() {
        // Sub-pages map back to their parent page (LOG_FILTER and MAP_LOG to LOG, MAP_SAVE_POS to
        // SETTINGS), and only they fall through to the superclass back handling. The home page
        // leads to the exit flow. Any other page selects drawer item 0 and returns.
        if(currentPage==Section.LOG_FILTER || currentPage==Section.MAP_LOG){
            currentPage=Section.LOG;
        }else
		if(currentPage==Section.MAP_SAVE_POS){
			currentPage=Section.SETTINGS;
		} else {
			if (currentPage==Section.HOME) {
				// A non-empty stored PIN means the exit needs the PIN instead of a double press.
				if (config.getAppPin().length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.tit_pin);
					final EditText pinInput = new EditText(this);
					// Numeric input with masked digits.
					pinInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
					FrameLayout container = new FrameLayout(this);
					container.setPaddingRelative(60, 15, 60, 0);
					container.addView(pinInput);
					builder.setView(container);
					builder.setPositiveButton(R.string.new_config_ok_ok, new OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// A wrong PIN only shows a toast, and the dialog closes when its
							// button is pressed, so the user must press back again to retry.
							if (pinInput.getText().toString().equals(config.getAppPin())) {
								// While presence checks are on and the uploader runs, the user is
								// sent to the presence turn-off dialog instead of exiting
								// directly.
								if (config.getPresenceCheck() > 0 && NavnetCoreService.uploaderRunning) {
									showPresenceTurnOffDialog();
								} else {
									exitApp(true);
								}
							} else {
								Toast.makeText(MainActivity.this, R.string.util_not_ok_pin, Toast.LENGTH_LONG).show();
							}
						}
					});

					builder.setNeutralButton(R.string.cancel, null);

					Dialog dlg = builder.create();
					dlg.setCanceledOnTouchOutside(false);
					dlg.show();

				} else if(backPressCount==0){
					// The first press opens a five-second window. For example, a press at t=0
					// shows the toast and a second press at t=3 s exits. If the second press comes
					// at t=6 s, the count has already reset, so the toast appears again.
					handler.postDelayed(resetBackPressTask, 5000);
					backPressCount=1;
					exitToast=Toast.makeText(this, R.string.main_cancel, Toast.LENGTH_SHORT);
					exitToast.show();

				} else if(backPressCount==1){
					// Second press within the window, checked the same way as after a correct PIN.
					if (config.getPresenceCheck() > 0 && NavnetCoreService.uploaderRunning) {
						showPresenceTurnOffDialog();
					} else {
						exitApp(true);
					}
				}
			} else {
				// Pages other than home do not exit; back asks the drawer to select its first
				// item.
				navigationDrawer.selectItem(0);
			}
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String udid = prefs.getString("udid", "");

		// An unconfigured device is sent to SetupMailActivity with showOptions, and this activity
		// finishes.
		if (!isConfigured(this,false)) {
			Intent intent = new Intent(this, SetupMailActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showOptions", true);
			startActivity(intent);
			finish();
		}

		setupActionBar(this, getActionBar());

		// Set up the drawer.
		navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Binds the drawer to its layout; drawer selections return through
        // onNavigationDrawerItemSelected.
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Created after the drawer. The receiver and onBackPressed read it, so both rely on
		// onCreate having run.
		config=new NavigationState.Settings2(this);

		// One receiver serves all six registered actions. Each action is compared on its own and
		// ignores a null action.
		commReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction() != null && intent.getAction().equals("com.syvoria.intent.action.COMMSERVICE_UPDATE")) {
					// Stored before the home fragment check so that getCommStatusText and exitApp
					// see the latest status even when the home page is not shown.
					commMessageStatus = intent.getIntExtra("comm_text_string", 0);
					commStatusText = NavigationState.getErrorMessage(MainActivity.this, commMessageStatus);
					commIcon = intent.getIntExtra("comm_icon_value", 0); // 0: connected
																	// 1: connecting
																	// 2: disconnected
					if (homeFragment != null && !homeFragment.isDetached()) {
						homeFragment.updateConnStatus();
						if(commIcon==1){
                            homeFragment.updateSwitch(true);
                        }
						// Status 8 turns the switch off and makes it clickable again, after
						// commIcon 1 may have turned it on.
						if(commMessageStatus==8) {
                            homeFragment.updateSwitch(false);
                            homeFragment.setSwitchClickable();
                        }
						// The extra keeps its spelling "toogle_visible". The default -1 leaves the
						// menu item alone, 0 hides it and any positive value shows it.
						int toggleVisible=intent.getIntExtra("toogle_visible", -1);
						if(toggleVisible>=0){
							if(toggleVisible==0){
                                homeFragment.setMenuItemVisible(false);
                            }else{
								homeFragment.setMenuItemVisible(true);
							}
						}
					}
				}
				if (intent.getAction() != null && intent.getAction().equals("com.syvoria.intent.action.GET_POSITION_ACTION")) {
					// Only non-negative codes start a location read; the code is kept for
					// refreshTrackingState.
					positionRequestCode = intent.getIntExtra("get_position", -1);
					if (positionRequestCode >= 0) {
						// When positions are not sent with presence, no location client is used
						// and the default location is passed on at once.
						if(config.isPresenceSendPosition()) {
							if (checkPlayServices()) {
								// A new client is built for every position request; the previous one
								// is disconnected first.
								if (apiClient != null)
									apiClient.disconnect();
								buildApiClient();
								apiClient.connect();
							}
						}else{
							updateLocation(false);
						}
					}
				}
				if (intent.getAction() != null && intent.getAction().equals("com.syvoria.intent.action.COMM_TRACKING_TIMEOUT_DIALOG")) {
					showTrackingTimeoutDialog(MainActivity.this);
				}
				if (intent.getAction() != null && intent.getAction().equals("com.syvoria.intent.action.BLUETOOTH_LOST_DIALOG")) {
					showBluetoothLostDialog(MainActivity.this);
				}
				if (intent.getAction() != null && intent.getAction().equals("com.syvoria.intent.action.CLOSE_MAIN_ACTIVITY")) {
					finish();
				}
				if (intent.getAction() != null && intent.getAction().equals("com.syvoria.intent.action.APPSERVICE_UPDATE")) {
					// The location-permission dialog is shown only once, on first install; the
					// flag is committed right after it is shown.
					if(intent.getBooleanExtra("req_loc_permission", false)){
						//location permission first time
						if(prefs.getBoolean("is_first_install", true)){
							showLocationPermissionDialog();
							Editor edit=prefs.edit();
							edit.putBoolean("is_first_install", false);
							edit.commit();
						}
					}
					if(intent.getBooleanExtra("show_presence_dialog", false)){
						showPresenceEnabledDialog();
					}
				}
			}
		};

        // Informational only; setup continues offline.
        if(!NetworkUtils.isOnline(this)){
            Toast.makeText(this, R.string.network_not_avail, Toast.LENGTH_LONG).show();
        }

        // The GPS check runs only in standby or alarm-only tracking mode, and only when the user
        // keeps the check enabled.
        if(config.getTrackingMode()==TrackingMode.TR_STANDBY || config.getTrackingMode()==TrackingMode.TR_ONLY_ALARM){
            if(config.isCheckGpsSetting()) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (lm != null) {
                    boolean gpsEnabled = false;
                    boolean networkEnabled = false;
                    // Any exception from the provider query leaves that provider counted as
                    // disabled.
                    try {
                        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }
                    try {
                        networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }

                    // The dialog appears when either GPS or network location is off. Cancel closes
                    // it without further action.
                    if (!gpsEnabled || !networkEnabled) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources()
                                .getString(R.string.gps_network_not_enabled));
                        builder.setPositiveButton(getResources().getString(R.string.open_location_settings), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                Intent myIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(myIntent);
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cdown_cancel), new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            }
                        });
                        builder.show();
                    }
                }
            }
        }

		// The receiver is registered once per action; a single unregisterReceiver in onDestroy
		// removes every registration.
		LocalBroadcastManager.getInstance(this).registerReceiver(commReceiver, new IntentFilter("com.syvoria.intent.action.COMMSERVICE_UPDATE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(commReceiver, new IntentFilter("com.syvoria.intent.action.GET_POSITION_ACTION"));
		LocalBroadcastManager.getInstance(this).registerReceiver(commReceiver, new IntentFilter("com.syvoria.intent.action.APPSERVICE_UPDATE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(commReceiver, new IntentFilter("com.syvoria.intent.action.COMM_TRACKING_TIMEOUT_DIALOG"));
		LocalBroadcastManager.getInstance(this).registerReceiver(commReceiver, new IntentFilter("com.syvoria.intent.action.BLUETOOTH_LOST_DIALOG"));
		LocalBroadcastManager.getInstance(this).registerReceiver(commReceiver, new IntentFilter("com.syvoria.intent.action.CLOSE_MAIN_ACTIVITY"));

        // AppService is started only when it is not running and a device id is stored.
        if(!AppUtils.isServiceRunning(AppService.class, this) && !udid.isEmpty()) {
			AppService.newServiceIntent(this).start();
        }

		// The EULA is offered only to configured devices, so an unconfigured launch goes straight
		// to setup.
		if (isConfigured(this, false)){
			final EulaDialog eulaDialog=new EulaDialog(this);
			eulaDialog.showEula();
		}
	}
	
	/**
	 * Unregisters the receiver so no broadcast reaches a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if(commReceiver!=null) {
            LocalBroadcastManager localBroadcaster=LocalBroadcastManager.getInstance(this);
            if(localBroadcaster!=null){
                localBroadcaster.unregisterReceiver(commReceiver);
            }
        }
		super.onDestroy();
	}

	/**
	 * Reads the new intent's extras directly, because getIntent() in onStart keeps returning the
	 * launch intent. Each non-empty extra shows its own toast.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
            if (isConfigured(this,true)){
                String batt = intent.getStringExtra("bt_battery");
                if (batt != null && !batt.isEmpty()) {
                    Toast.makeText(this, R.string.bt_level_low, Toast.LENGTH_SHORT).show();
                }
                String disc=intent.getStringExtra("bt_disconnected");
                if (disc != null && !disc.isEmpty()) {
                    Toast.makeText(this, R.string.bt_disconnected, Toast.LENGTH_SHORT).show();
                }
                String toast=intent.getStringExtra("show_toast_string");
                if(toast!=null && !toast.isEmpty()){
                    Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
                }
			}
	}

	@Override
	public void onPause(){
		super.onPause();
		
        // Passing force=true shows the setup toast before an unconfigured activity finishes.
        if(!isConfigured(MainActivity.this,true)) finish();
	}
	
	/**
	 * Request code 4 comes from showLocationPermissionDialog and 10 from onConnected. Code 12
	 * requires every permission: any denial shows a dialog whose OK finishes the activity and
	 * skips the overlay check.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode) {
		case 4:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppService.newServiceIntent(this).selectService(3).start();
			}
			break;
		case 10:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				updateLocation(true);
			}
			break;
			case 12:
				for(int value : grantResults){
					if (value != PackageManager.PERMISSION_GRANTED) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.all_permission_need).setMessage(
								R.string.all_permission_need2);
						builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok),
                                new OnClickListener() {

							@Override
							public void onClick(DialogInterface paramDialogInterface,
									int paramInt) {
                                finish();
                            }
						});

						AlertDialog dialog = builder.create();
						dialog.show();
						return;
					}
				}

                // The overlay permission is asked for only after all others are granted, and only
                // on API 23 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(this)) {
						showOverlayPermissionDialog();
					}
				}

		    break;
		}
	}

	@Override
	public void onResume() {
        // Reset before anything else so a back press from before the pause cannot count as the
        // second press.
        backPressCount=0;
        super.onResume();

		/*Show the pending tracking timeout dialog*/
		if(TrackingService.timeoutShown){
			// Set when a timeout fired while the dialog could not be shown;
			// showTrackingTimeoutDialog clears it.
			showTrackingTimeoutDialog(this);
		}
		
		// Asks to enable Bluetooth only for a configured device with a saved button address, and
		// only while the adapter is off.
		if(!bluetoothDeclined){
			if(MainActivity.isConfigured(this, true) && !PreferenceManager.getDefaultSharedPreferences(this).getString("bt_button_address", "").isEmpty()){
				BluetoothManager btMgr=(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
				if(!btMgr.getAdapter().isEnabled()){
					Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBT, 1);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		Intent bindIntent = new Intent(this, AppService.class);
		// BIND_AUTO_CREATE creates the service for the binding if it is not running, so appService
		// becomes available asynchronously.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// A pending stop request shows a toast and finishes this activity.
		if(NavigationState.stopRequested){
			Toast.makeText(this, R.string.app_stopping, Toast.LENGTH_LONG).show();
			finish();
		}
		// With the default of true, service 1 is started on every onStart unless the flag was set
		// to false.
		boolean is=isCommServiceRunning(MainActivity.this);
		if (is) {
            AppService.newServiceIntent(this).selectService(1).start();
		}
		
		// Sets the status from the service flags at once, without waiting for a broadcast. A live
		// link wins over a running uploader, which means connecting; otherwise the status is
		// disconnected.
		if(NavnetCoreService.linkUp){
			commStatusText = getString(R.string.err_connected);
			commIcon = 0;
			if(homeFragment!=null) {
                homeFragment.updateSwitch(true);
            }
		} else {
			if(NavnetCoreService.uploaderRunning){
				commIcon = 1;
				commStatusText = getString(R.string.connecting);
			}else{
				commStatusText = getString(R.string.err_disconnected);
				commIcon = 2; // disconnected
			}
		}
		
		
		if (homeFragment!=null && !homeFragment.isDetached()) {
			homeFragment.updateConnStatus();
		}

		// Resets the log filter on every start. Run on day D, it stores "from" as D-7 at 00:00:00
		// and "to" as D at 23:59:59.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor edit = prefs.edit();

		cal.add(Calendar.DAY_OF_YEAR, -7);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		edit.putString("filter_from", sdf.format(cal.getTime()));

		cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);

		edit.putString("filter_to", sdf.format(cal.getTime()));
		// Type "0" is the filter type restored on every start, together with the date range, and
		// the edits are committed synchronously.
		edit.putString("filter_type", "0");

		edit.commit();

        // Same extras as onNewIntent, read from the launch intent; force=true shows the setup
        // toast when the device is not configured.
        if (isConfigured(this,true)){
            String batt = getIntent().getStringExtra("bt_battery");
            if(batt!=null && !batt.isEmpty()){
                Toast.makeText(this, R.string.bt_level_low, Toast.LENGTH_SHORT).show();
            }
            String disc=getIntent().getStringExtra("bt_disconnected");
            if (disc != null && !disc.isEmpty()) {
                Toast.makeText(this, R.string.bt_disconnected, Toast.LENGTH_SHORT).show();
            }
            String toast=getIntent().getStringExtra("show_toast_string");
            if(toast!=null && !toast.isEmpty()){
                Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            }
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
        // The binding made in onStart is released whether or not the service is connected.
        unbindService(serviceConnection);
    }
}
