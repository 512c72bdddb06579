/*
 * Callback contract for BLE-layer, Bluetooth adapter and device, and battery and power events.
 * BleEventReceiver calls at most one of these per broadcast and always passes a non-null extras
 * Bundle to the methods that take one.
 */
package io.nold.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

public interface BleEventListener {
    void onInitialized(Bundle extras);

    void onScanStarted(Bundle extras);

    void onScanStopped(Bundle extras);

    /**
     * rssiAvg is Integer.MIN_VALUE when the broadcast carried no average. Other missing ints
     * arrive as 0, and deviceName arrives as an empty string.
     */
    void onDeviceFound(Bundle extras, String deviceAddress, int batchType, String deviceName, int rssi, int rssiAvg);

    /**
     * rssi here is Integer.MIN_VALUE when absent, not 0.
     */
    void onCommandDone(Bundle extras, String deviceAddress, int batchType, String deviceName, int commandType, int rssi);

    void onInitializingFailed(Bundle extras, String errorCode);

    void onScanningFailed(Bundle extras, String errorCode);

    void onCommandFailed(Bundle extras, String deviceAddress, int batchType, String deviceName, int commandType);

    void onBleRestarted();

    void onBleStateChanged(Bundle extras, int state, int prevState);

    void onAdapterStateChanged(Bundle extras, int state, int prevState);

    void onConnectionStateChanged(Bundle extras, BluetoothDevice device, int state, int prevState);

    void onDeviceDisconnected(Bundle extras, BluetoothDevice device);

    void onScanModeChanged(Bundle extras, int scanMode, int prevMode);

    /**
     * Each battery value missing from the broadcast arrives as -1.
     */
    void onBatteryChanged(Bundle extras, int level, int scale, int status, int plugged);

    void onBatteryLow(Bundle extras);

    void onBatteryOkay(Bundle extras);

    void onPowerConnected(Bundle extras);

    void onPowerDisconnected(Bundle extras);
}
