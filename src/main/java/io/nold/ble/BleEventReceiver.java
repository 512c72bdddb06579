/*
 * Turns broadcast Intents into BleEventListener calls. It handles actions in the io.nold.blelayer
 * namespace, Android Bluetooth adapter and device actions, and battery and power actions.
 * onReceive compares the action case-insensitively against each known string in turn. It then
 * unpacks that action's extras into typed arguments with defaults, logs them, and calls one
 * listener method. Unknown or null actions reach no branch and make no call. The ACL connected and
 * disconnect-requested actions are only logged.
 */
package io.nold.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import io.nold.log.LogHelper;

public class BleEventReceiver extends BroadcastReceiver {
    /**
     * Receives every dispatched event. When it is null, onReceive logs and drops each broadcast.
     */
    protected final BleEventListener callback;

    public BleEventReceiver(BleEventListener callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, and equalsIgnoreCase(null) is false for every branch
        // below.
        String action = (intent != null) ? intent.getAction() : null;
        // extras is never null, so the getString and getInt calls below work even on a broadcast
        // with no extras.
        Bundle extras = (intent != null) ? ((intent.getExtras() != null) ? intent.getExtras() : new Bundle() ) : new Bundle();
        LogHelper.logInfo(getClass(), "onReceive action: %s", action);

        if (callback == null) {
            LogHelper.logInfo(getClass(), "callback is null");
            return;
        }

        if ("io.nold.blelayer.action_initialized".equalsIgnoreCase(action)) {
            callback.onInitialized(extras);

        } else if ("io.nold.blelayer.action_scan_started".equalsIgnoreCase(action)) {
            callback.onScanStarted(extras);

        } else if ("io.nold.blelayer.action_scan_stopped".equalsIgnoreCase(action)) {
            callback.onScanStopped(extras);

        } else if ("io.nold.blelayer.action_scan_found".equalsIgnoreCase(action)) {
            String deviceAddress = extras.getString("device_address");
            // Missing numbers fall back to 0, while rssi_avg falls back to Integer.MIN_VALUE
            // rather than 0.
            int batchType = extras.getInt("batch_type", 0);
            String deviceName = extras.getString("device_name", "");
            int rssi = extras.getInt("rssi", 0);
            int rssi_avg = extras.getInt("rssi_avg", Integer.MIN_VALUE);
            callback.onDeviceFound(extras, deviceAddress, batchType, deviceName, rssi, rssi_avg);

        } else if ("io.nold.blelayer.action_command_done".equalsIgnoreCase(action)) {
            String deviceAddress = extras.getString("device_address");
            int batchType = extras.getInt("batch_type", 0);
            String deviceName = extras.getString("device_name", "");
            int commandType = extras.getInt("command_type", 0);
            // rssi defaults to Integer.MIN_VALUE here, unlike the 0 used for found devices.
            int rssi = extras.getInt("rssi", Integer.MIN_VALUE);

            LogHelper.logInfo(getClass(), "deviceAddress: %s, deviceName: %s, commandType: %s, rssi: %s", deviceAddress, deviceName, BleManager.commandTypeName(commandType), BleManager.rssiToString(rssi));
            callback.onCommandDone(extras, deviceAddress, batchType, deviceName, commandType, rssi);

        } else if ("io.nold.blelayer.action_initializing_failed".equalsIgnoreCase(action)) {
            String errorCode = extras.getString("error_code");
            callback.onInitializingFailed(extras, errorCode);

        } else if ("io.nold.blelayer.action_scanning_failed".equalsIgnoreCase(action)) {
            String errorCode = extras.getString("error_code");
            callback.onScanningFailed(extras, errorCode);

        } else if ("io.nold.blelayer.action_command_failed".equalsIgnoreCase(action)) {
            String deviceAddress = extras.getString("device_address");
            int batchType = extras.getInt("batch_type", 0);
            String deviceName = extras.getString("device_name", "");
            int commandType = extras.getInt("command_type", 0);
            int rssi = extras.getInt("rssi", Integer.MIN_VALUE);

            extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);

            LogHelper.logInfo(getClass(), "deviceAddress: %s, deviceName: %s, commandType: %s, rssi: %s", deviceAddress, deviceName, BleManager.commandTypeName(commandType), BleManager.rssiToString(rssi));
            // rssi is read only for the log line; onCommandFailed takes no rssi argument.
            callback.onCommandFailed(extras, deviceAddress, batchType, deviceName, commandType);

        } else if ("io.nold.blelayer.action_bluetooth_restarted".equalsIgnoreCase(action)) {
            callback.onBleRestarted();

        } else if ("io.nold.blelayer.action_bluetooth_state_changed".equalsIgnoreCase(action)) {
            // The layer's own state broadcast reads the same keys as the system
            // ACTION_STATE_CHANGED branch, and Bundle.getInt gives 0 for a missing key.
            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
            int prevState = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
            LogHelper.logInfo(getClass(), "state: %d\nprev_state: %d", state, prevState);
            callback.onBleStateChanged(extras, state, prevState);

        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
            int prevState = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
            LogHelper.logInfo(getClass(), "state: %d\nprev_state: %d", state, prevState);
            callback.onAdapterStateChanged(extras, state, prevState);

        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int state = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
            int prevState = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE);
            // getAddress is called on this device for the log before the listener sees it, so the
            // broadcast must carry EXTRA_DEVICE.
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            LogHelper.logInfo(getClass(), "conn_state: %d\nprev_conn_state: %d\ndevice address: %s", state, prevState, device.getAddress());
            callback.onConnectionStateChanged(extras, device, state, prevState);

        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equalsIgnoreCase(action)) {
            int mode = extras.getInt(BluetoothAdapter.EXTRA_SCAN_MODE);
            int prevMode = extras.getInt(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE);
            LogHelper.logInfo(getClass(), "scanMode: %d\nprevScanMode: %d", mode, prevMode);
            callback.onScanModeChanged(extras, mode, prevMode);

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            // Logged only; no listener method exists for ACL connect.
            LogHelper.logInfo(getClass(), "device address: %s", device.getAddress());

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action)) {
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            // Logged only, like ACL connect.
            LogHelper.logInfo(getClass(), "device address: %s", device.getAddress());

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            LogHelper.logInfo(getClass(), "device address: %s", device.getAddress());
            // Of the three ACL actions, only the disconnect reaches the listener.
            callback.onDeviceDisconnected(extras, device);

        } else if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(action)) {
            // Battery values come from the intent itself. intent is non-null here because a
            // matched action implies it, and each missing value reads as -1.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Percentage used only for the log line. For example, level 45 of scale 50 gives 4500
            // / 50 = 90, and integer division truncates, so level 1 of scale 3 gives 33.
            int charged = level * 100 / scale;
            LogHelper.logInfo(getClass(), "level: %d\nscale: %d\ncharged: %d", level, scale, charged);

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            callback.onBatteryChanged(extras, level, scale, status, plugged);

        } else if (Intent.ACTION_BATTERY_LOW.equalsIgnoreCase(action)) {
            callback.onBatteryLow(extras);

        } else if (Intent.ACTION_BATTERY_OKAY.equalsIgnoreCase(action)) {
            callback.onBatteryOkay(extras);

        } else if (Intent.ACTION_POWER_CONNECTED.equalsIgnoreCase(action)) {
            callback.onPowerConnected(extras);

        } else if (Intent.ACTION_POWER_DISCONNECTED.equalsIgnoreCase(action)) {
            callback.onPowerDisconnected(extras);
        }
    }
}
