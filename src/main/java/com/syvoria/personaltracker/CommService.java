/*
 * Keeps one GATT connection to the button and turns its notifications into alarms or messages.
 * handleStartCommand opens the connection once. The callback then discovers services, subscribes
 * to notifications, and for each notification either starts an AppService alarm or opens
 * MainActivity with a toast extra. The gatt field is non-null exactly while a connection is held,
 * and the disconnect branch relies on it to tell a lost link from one closed by shutdown.
 */
package com.syvoria.personaltracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.syvoria.trigger.AppService;

import java.util.UUID;

/**
 * Sub-service 2 of AppService: the Bluetooth button at bt_button_address, over GATT.
 * The button notifies one characteristic, BUTTON_CHAR in service BUTTON_SERVICE; byte 0 of each
 * notification is 1 for a press, 2 for a fall, 3 for a low battery.
 */
public class CommService extends ServiceHolder {
    static final UUID BUTTON_SERVICE = UUID.fromString("6e7a0001-5d3c-4b8e-9a1f-2c7b0e5d4a10");
    static final UUID BUTTON_CHAR = UUID.fromString("6e7a0002-5d3c-4b8e-9a1f-2c7b0e5d4a10");
    /** The standard Client Characteristic Configuration descriptor. */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt gatt;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Notifications can only be set up once the services are known, which
                // onServicesDiscovered handles.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.syvoria.intent.action.BLUETOOTH_LOST_DIALOG"));
                showInMain("bt_disconnected");
                // autoConnect: the link comes back when the button is in range again.
                g.connect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService s = g.getService(BUTTON_SERVICE);
            // Without the button service or its characteristic, nothing is subscribed and no
            // button events ever arrive.
            BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(BUTTON_CHAR);
            if (c == null)
                return;
            // setCharacteristicNotification only enables delivery on the phone; writing
            // ENABLE_NOTIFICATION_VALUE into the CCCD asks the button itself to send
            // notifications.
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor d = c.getDescriptor(CCCD);
            if (d != null) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(d);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] v = c.getValue();
            if (!BUTTON_CHAR.equals(c.getUuid()) || v == null || v.length == 0)
                return;
            // Codes other than 1, 2 and 3 are ignored. A press always raises BT_BUTTON; a fall
            // raises BT_BUTTON_FALL_DETECTION only while event_bt_button_fall is on.
            switch (v[0]) {
                case 1:
                    AppService.newServiceIntent(context).prepareAlarmExtra(EventType.BT_BUTTON).start();
                    break;
                case 2:
                    if (new NavigationState.Settings2(context).getBool(Setting.event_bt_button_fall))
                        AppService.newServiceIntent(context).prepareAlarmExtra(EventType.BT_BUTTON_FALL_DETECTION).start();
                    break;
                case 3:
                    showInMain("bt_battery");
                    break;
            }
        }
    };

    /**
     * MainActivity shows a toast for these extras, in onNewIntent or at its start.
     */
    private void showInMain(String extra) {
        Intent in = new Intent(context, MainActivity.class);
        // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity; SINGLE_TOP hands
        // the intent to a MainActivity already on top instead of stacking another one.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        in.putExtra(extra, "1");
        context.startActivity(in);
    }

    @Override
    public void initLocation() {
    }

    /**
     * Connects to the button, unless already connected or connecting.
     */
    @Override
    public int handleStartCommand(Intent intent, int flags, int startId) {
        // checkBluetoothAddress accepts only upper-case hex digits, hence toUpperCase; a missing
        // address stays empty and fails the check.
        String address = PreferenceManager.getDefaultSharedPreferences(context).getString("bt_button_address", "").toUpperCase();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A null gatt means no connection is open, so repeated start commands never open a second
        // one. With Bluetooth off or no valid address nothing happens until a later start command.
        if (gatt == null && BluetoothAdapter.checkBluetoothAddress(address) && adapter != null && adapter.isEnabled())
            gatt = adapter.getRemoteDevice(address).connectGatt(context, true, callback);
        // 1 is the value of Service.START_STICKY.
        return 1;
    }

    @Override
    public void shutdown() {
        if (gatt != null) {
            BluetoothGatt g = gatt;
            // Cleared first, so the disconnection asked here shows no lost-link dialog.
            gatt = null;
            g.disconnect();
            g.close();
        }
    }
}
