/*
 * Drives Bluetooth LE for the app: initialize checks permissions, the adapter and location access,
 * startScan and stopScan run a scan whose hits are averaged per device and announced, and
 * per-address DeviceConnection queues execute GATT commands one at a time. Every outcome leaves
 * either as a LocalBroadcastManager broadcast using the actions from getBleActions or as a call
 * into the abstract handlers a subclass supplies. Commands enter through putCommand,
 * putBatchCommands or insertBatchCommands, usually built by BatchBuilder, and processCommandQueue
 * dispatches the head command by its numeric type. The shared gattCallback maps each system
 * callback back to its connection by device address and passes the batch type of the command still
 * at the head. Timeouts for scans, connects and commands are runnables posted on the one handler
 * field.
 */
package io.nold.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.nold.keychain.App;
import io.nold.keychain.helpers.AppUtils;
import io.nold.log.LogHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public abstract class BleManager {

    /**
     * Shared generator for DeviceConnection ids; those ids are what DeviceConnection.equals
     * compares, so two connections built for the same address are still unequal.
     */
    protected final static Random random = new Random();

    /**
     * Set true when startScan begins a scan and cleared by stopScan or onScanFailed; while true, a
     * new startScan call widens and re-arms the running scan instead of starting a second one.
     */
    protected volatile boolean scanning;
    /**
     * Set at the end of a successful initialize and cleared when the adapter reports turning off
     * or off; startScan fails without it and stopScan does nothing without it.
     */
    protected volatile boolean initialized;
    /**
     * True while initialize runs; each failing check after it has been set clears it before
     * throwing, and stopScan does nothing while it is set.
     */
    protected volatile boolean initializing;
    /**
     * Reset at every fresh scan and set by any scan callback, including one with a null result;
     * here it is read only by the log line in stopScanRunnable.
     */
    protected volatile boolean foundSomething;
    /**
     * When true and the adapter reports STATE_OFF, onBluetoothStateChanged posts restartRunnable
     * four seconds later, and that runnable clears this flag.
     */
    protected volatile boolean waitingForOff;
    /**
     * Set by restartRunnable just before enabling the adapter; the next STATE_ON in
     * onBluetoothStateChanged clears it and adds the action_bluetooth_restarted broadcast. The
     * adapter restart inside onScanFailed does not set it.
     */
    protected volatile boolean restartingBluetooth;
    /**
     * Holds the mode argument of the last scan started from idle; re-arming a running scan leaves
     * it unchanged.
     */
    protected volatile int scanMode;
    /**
     * One DeviceConnection per device address, added by getOrCreateConnection and searched
     * linearly by address.
     */
    protected volatile List<DeviceConnection> connections;
    /**
     * Built with the no-argument Handler constructor, which binds to the looper of the
     * constructing thread, so the manager must be created on a thread that has a Looper; every
     * posted timeout and deferred command runs there.
     */
    protected volatile Handler handler;
    protected volatile List<BluetoothDevice> foundDevices;
    protected Context context;
    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Scan callback used below Lollipop with BluetoothAdapter.startLeScan; scanCallback serves the
     * Nordic compat scanner on later versions.
     */
    protected BluetoothAdapter.LeScanCallback leScanCallback;
    protected ScanCallback scanCallback;
    /**
     * Filters and settings of the running compat scan, kept so that startScan can stop and restart
     * it with extra filters from addScanFilters.
     */
    private List<ScanFilter> scanFilters;
    private ScanSettings scanSettings;
    /**
     * Maps a device address to its pending command-timeout runnable, so a newer timeout for that
     * address cancels the older one.
     */
    protected HashMap<String, Runnable> pendingActions;


    /**
     * Only sets defaults; context, manager and adapter stay null until initialize or the lazy
     * getters fill them.
     */
    public BleManager() {
        LogHelper.logInfo(getClass(), "BleManager constructor called");
        scanning = false;
        initialized = false;
        initializing = false;
        foundSomething = false;
        waitingForOff = false;
        restartingBluetooth = false;
        scanMode = 0;
        connections = new LinkedList<>();
        handler = new Handler();
        foundDevices = new ArrayList<>();
    }

    /**
     * Expands a 16- or 32-bit assigned number into the Bluetooth base UUID in lower-case hex;
     * 0x180F gives "0000180f-0000-1000-8000-00805f9b34fb".
     */
    public static final String toBaseUuid(int shortUuid) {
        return String.format("%08x-0000-1000-8000-00805f9b34fb", shortUuid);
    }

    /**
     * Example: 0x1A2B3C4D5E6FL gives hex "1A2B3C4D5E6F" and then "1A:2B:3C:4D:5E:6F"; 0x1L is
     * first padded to "000000000001". The inverse is addressToLong. Values wider than 48 bits
     * produce more than 12 digits and do not take this shape.
     */
    public static String longToMacAddress(long address) {
        // 1. convert to 12 digit hex string
        String hex = String.format("%12s", Long.toHexString(address)).replace(' ', '0').toUpperCase();
        // 2. insert the ":" char in the right positions
        StringBuilder mac = new StringBuilder(hex);
        // Inserting from the right end first keeps the positions still to be used unchanged; going
        // left to right would shift every later offset by the colon just added.
        for (int index = 10; index >= 2; index -= 2) {
            mac.insert(index, ":");
        }
        // 3. return the resulting string
        return mac.toString();
    }

    /**
     * Two upper-case digits per byte, in array order: {0x0A, (byte) 0xFF} gives "0AFF". Null and
     * empty input both give "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before the shifts, so
            // both nibble indexes stay within 0..15.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toUpperCase();
    }

    /**
     * Takes at most maxLength bytes, drops only trailing zero bytes and decodes the rest as UTF-8;
     * zeros in the middle are kept. Example: {0x41, 0x42, 0, 0} with maxLength 10 gives "AB", and
     * an all-zero array gives "". maxLength must not be negative, since copyOfRange rejects a
     * negative end. defaultValue is returned only when the charset lookup throws.
     */
    public static String readNullTerminatedString(byte[] data, int maxLength, String defaultValue) {
        int inclLen = maxLength;
        if (inclLen > data.length) inclLen = data.length;
        // Walks back from the last included byte, shrinking inclLen by one per zero until the
        // first non-zero byte stops it.
        for (int i = inclLen - 1; i >= 0; i--) if (data[i] != 0) break; else inclLen--;
        try {
            String asciiString = new String(Arrays.copyOfRange(data, 0, inclLen), "UTF-8");
            return asciiString;
        } catch (UnsupportedEncodingException e) {
            return defaultValue;
        }
    }

    /**
     * Shows the system prompt to turn Bluetooth on; the user's answer comes back to the activity's
     * onActivityResult under requestCode.
     */
    public static void requestEnableBluetooth(Activity activity, int requestCode) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, requestCode);
    }

    /**
     * The map is created on first use. A later action for the same address replaces the stored
     * one, which no longer runs.
     */
    private void putPendingAction(String deviceAddress, Runnable action) {
        if (pendingActions == null) {
            pendingActions = new HashMap<>();
        }
        handler.removeCallbacks(pendingActions.get(deviceAddress));
        // Keyed by address, so timeouts for commands of different devices run side by side.
        pendingActions.put(deviceAddress, action);
    }

    /**
     * Action names of every broadcast this manager sends; a new array is built on each call.
     */
    public static String[] getBleActions() {
        return new String[]{
                "io.nold.blelayer.action_bluetooth_state_changed",
                "io.nold.blelayer.action_initialized",
                "io.nold.blelayer.action_scan_started",
                "io.nold.blelayer.action_scan_stopped",
                "io.nold.blelayer.action_scan_found",
                "io.nold.blelayer.action_command_done",
                "io.nold.blelayer.action_batch_done",
                "io.nold.blelayer.action_bluetooth_restarted",
                "io.nold.blelayer.action_command_failed",
                "io.nold.blelayer.action_scanning_failed",
                "io.nold.blelayer.action_initializing_failed"
        };
    }

    /**
     * Matches the broadcasts from sendBroadcast, which go through LocalBroadcastManager, so the
     * receiver using this filter has to be registered with LocalBroadcastManager as well.
     */
    public static IntentFilter createBleIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : getBleActions()) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * Readable names of the numeric command types that processCommandQueue switches on, used in
     * logs; any other number, say 7, gives "UNKNOWN COMMAND TYPE: 7".
     */
    public static String commandTypeName(int commandType) {
        switch (commandType) {
            case 41:
                return "COMMAND_SLEEP";
            case 1:
                return "COMMAND_CONNECT";
            case 2:
                return "COMMAND_DISCOVER_SERVICES";
            case 3:
                return "COMMAND_DISCONNECT";
            case 21:
                return "COMMAND_READ_RSSI";
            case 42:
                return "COMMAND_WAIT";
            case 51:
                return "COMMAND_WAIT_TO_APPEAR";
            case 11:
                return "COMMAND_READ_CHARACTERISTIC";
            case 31:
                return "COMMAND_READ_DESCRIPTOR";
            case 43:
                return "COMMAND_SEND_DATA";
            case 13:
                return "COMMAND_SET_INDICATOR";
            case 12:
                return "COMMAND_WRITE_CHARACTERISTIC";
            case 32:
                return "COMMAND_WRITE_DESCRIPTOR";
        }
        return String.format("UNKNOWN COMMAND TYPE: %d", commandType);
    }

    /**
     * Log name of a BluetoothAdapter state; an unmatched value such as 99 gives "UNKNOWN BLUETOOTH
     * STATE: 99".
     */
    public static String bluetoothStateName(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
        }
        return "UNKNOWN BLUETOOTH STATE: " + String.valueOf(state);
    }

    /**
     * System broadcasts about the adapter, ACL links, battery and power; unlike getBleActions
     * these come from the platform, so createSystemIntentFilter is meant for a receiver registered
     * on a Context.
     */
    public static String[] getSystemBroadcastActions() {
        return new String[]{
                BluetoothAdapter.ACTION_STATE_CHANGED,
                BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED,
                BluetoothAdapter.ACTION_SCAN_MODE_CHANGED,
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED,
                Intent.ACTION_BATTERY_CHANGED,
                Intent.ACTION_BATTERY_LOW,
                Intent.ACTION_BATTERY_OKAY,
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED

        };
    }

    /**
     * Inverse of longToMacAddress: "1A:2B:3C:4D:5E:6F" becomes 0x1A2B3C4D5E6FL. Null or empty
     * gives 0, and characters other than hex digits and colons make Long.parseLong throw
     * NumberFormatException.
     */
    public static long addressToLong(String address) {
        if (TextUtils.isEmpty(address)) {
            return 0L;
        }
        address = address.replace(":", "");
        return Long.parseLong(address, 16);
    }

    /**
     * One filter holding every action from getSystemBroadcastActions.
     */
    public static IntentFilter createSystemIntentFilter() {
        IntentFilter filter = new IntentFilter();
        String[] actions = getSystemBroadcastActions();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * Log name of a GATT connection state; other values are reported with their number.
     */
    public static String connectionStateName(int connectionState) {
        switch (connectionState) {
            case BluetoothGatt.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothGatt.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothGatt.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothGatt.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
        }
        return "UNKNOWN BLUETOOTH CONNECTION STATE: " + String.valueOf(connectionState);
    }

    /**
     * Log name of the adapter's classic scan mode, not of the LE scan mode chosen in startScan.
     */
    public static String scanModeName(int scanMode) {
        switch (scanMode) {
            case BluetoothAdapter.SCAN_MODE_NONE:
                return "SCAN_MODE_NONE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                return "SCAN_MODE_CONNECTABLE";
            case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                return "SCAN_MODE_CONNECTABLE_DISCOVERABLE";
        }
        return "UNKNOWN SCAN MODE: " + String.valueOf(scanMode);
    }

    /**
     * Parses two hex digits per byte, most significant first; an odd-length string gets a leading
     * "0", so "ABC" is read as "0ABC" and gives {0x0A, (byte) 0xBC}. An empty string gives an
     * empty array.
     */
    public static byte[] hexToBytes(String hexBytes) {
        int len = hexBytes.length();
        if (len % 2 != 0) {
            hexBytes = "0" + hexBytes;
            len++;
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexBytes.charAt(i), 16) << 4)
                    + Character.digit(hexBytes.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Names for the codes passed to ScanCallback.onScanFailed; 1 to 4 match that callback's
     * SCAN_FAILED constants, two of which trigger the adapter restart in startScan.
     */
    public static String scanErrorName(int errorCode) {
        switch (errorCode) {
            case 1:
                return "SCAN_FAILED_ALREADY_STARTED";
            case 2:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case 3:
                return "SCAN_FAILED_INTERNAL_ERROR";
            case 4:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
        }
        return "UNKNOWN SCAN FAILED ERRORCODE: " + String.valueOf(errorCode);
    }

    /**
     * Log name of a BluetoothGatt status; codes outside the listed constants are printed with
     * their number after "UNKNOWN GATT STATUS: ".
     */
    public static String gattStatusName(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
        }
        return "UNKNOWN GATT STATUS: " + String.valueOf(status);
    }

    /**
     * Integer.MIN_VALUE is treated as no reading; any other value is printed with a dB suffix, -67
     * giving "-67dB".
     */
    public static String rssiToString(int rssi) {
        if (rssi != Integer.MIN_VALUE) {
            return String.format("%ddB", rssi);
        }
        return "INVALID RSSI VALUE";
    }

    /**
     * Batch type of the command at the head of the device's queue, or 0 when there is none.
     */
    protected int getBatchTypeFor(KeyId device) {
        return getBatchType(device.getAddress());
    }

    /**
     * Opens a GATT client connection whose callbacks all go to gattCallback and returns the handle
     * that the connect command stores as the connection's gatt. The KeyId passed to
     * onConnectFailed comes from the head command of the queue, falling back to the bare address.
     * Requires a non-empty address, since getOrCreateConnection returns null otherwise.
     */
    protected BluetoothGatt connectDevice(final String deviceAddress, boolean autoConnect, long connectMaxDuration) {
        LogHelper.logInfo(getClass(), "connect to %s is started", deviceAddress);
        DeviceConnection socket = getOrCreateConnection(deviceAddress);
        KeyId device = socket.getDeviceInfo(deviceAddress);


        final BluetoothDevice bluetoothDevice = getBluetoothAdapter().getRemoteDevice(deviceAddress);
        if (bluetoothDevice == null) {
            Log.w(getClass().getSimpleName(), "Device not found.  Unable to connect.");
            Bundle errorBundle = new Bundle();
            errorBundle.putString("error_code", "connecting_failed");
            onConnectFailed(device, getBatchType(deviceAddress), socket, errorBundle);
            return null;
        }

        BluetoothGatt possiblyGatt = null;
        // From Marshmallow the transport is forced to LE so a dual-mode device is not reached over
        // classic Bluetooth; older versions have no transport parameter.
        if (AppUtils.isAtLeastMarshmallow()) {
            possiblyGatt = bluetoothDevice.connectGatt(getContext(), autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            possiblyGatt = bluetoothDevice.connectGatt(getContext(), autoConnect, gattCallback);
        }

        // A positive connectMaxDuration arms stopConnectRunnable, which closes the stored gatt and
        // reports stop_connect; it stays posted after this method returns, and
        // handler.removeCallbacks(socket.getStopConnectRunnable()) withdraws it. With 0 no limit
        // is set.
        if (connectMaxDuration > 0) {
            handler.postDelayed(socket.getStopConnectRunnable(), connectMaxDuration);
        }

        LogHelper.logInfo(getClass(), "connect to %s is ended", deviceAddress);

        return possiblyGatt;
    }

    /**
     * Returns the cached connection whose address equals deviceAddress exactly, else appends and
     * returns a new one; the match is case-sensitive, so upper- and lower-case forms of one
     * address get separate connections. Null or empty input returns null without creating
     * anything.
     */
    public DeviceConnection getOrCreateConnection(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress)) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < connections.size(); i++) {
            DeviceConnection cached = connections.get(i);
            if (deviceAddress.equals(cached.getDeviceAddress())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            return connections.get(index);
        }

        DeviceConnection created = new DeviceConnection(deviceAddress);
        connections.add(created);
        return created;
    }

    /**
     * Starts an LE scan, or widens one that is running. A positive timeout stops the scan after
     * that many milliseconds and, together with a non-null command, also schedules
     * onCommandTimeout for it. Each non-null UuidPair contributes a device-address filter built
     * from its getCharacteristicUuid value, and sightings go to onDeviceFound.
     */
    public void startScan(final int commandType, long timeout, final BleCommand command, int mode, UuidPair... uuids) throws BleException {
        LogHelper.logInfo(getClass(), "startScan called");

        // With fatal true, failWithError broadcasts action_scanning_failed and then throws
        // BleException, so nothing below runs.
        if (!initialized) {
            failWithError("io.nold.blelayer.action_scanning_failed", "not_initialized", true);
        }

        if (scanning) {
            // A device the running scan does not look for yet is added to its filters and the
            // scan restarted, so that one scan finds every device waiting to appear.
            if (addScanFilters(uuids)) {
                BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
                BluetoothLeScannerCompat.getScanner().startScan(scanFilters, scanSettings, scanCallback);
            }
            // The stop timer restarts from now: a 10 s scan asked for again after 4 s with timeout
            // 10000 stops 14 s after it began, and a repeat call with timeout 0 leaves it running
            // until stopScan.
            handler.removeCallbacks(stopScanRunnable);

            if (timeout > 0) {
                handler.postDelayed(stopScanRunnable, timeout);
            }

            // Same command timeout as at the end of the method, which the early return here skips.
            if (command != null && timeout > 0) {
                final Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        onCommandTimeout(command);
                    }
                };
                putPendingAction(command.getDeviceAddress(), action);
                handler.postDelayed(action, timeout);

                return;
            }
            return;
        }
        // Set before the platform scan starts so a second startScan arriving meanwhile takes the
        // running-scan branch; the startLeScan failure path resets it.
        scanning = true;
        scanMode = mode;
        foundSomething = false;

        Runnable action;

        // Below Lollipop every sighting is forwarded to onDeviceFound with no advertising-flag
        // check and no address filters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    foundSomething = true;
                    LogHelper.logInfo(BleManager.class, "onLeScan: %s", device.getAddress());
                    LogHelper.logInfo(BleManager.class, "scanRecord: %s", bytesToHex(scanRecord));

                    onDeviceFound(device, rssi);
                }
            };

            // startLeScan returns false when the scan cannot start; the flag is reset before
            // failWithError throws.
            if (!getBluetoothAdapter().startLeScan(leScanCallback)) {
                scanning = false;
                failWithError("io.nold.blelayer.action_scanning_failed", "scanning_failed", true);
                return;
            }

            sendBroadcast("io.nold.blelayer.action_scan_started", null);

            if (timeout > 0) {
                handler.postDelayed(stopScanRunnable, timeout);
            }

        } else {
            scanCallback = new ScanCallback() {
                // Clears scanning and broadcasts action_scanning_failed, with the library's code
                // under extra_error_code, before the restart attempt below.
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    LogHelper.logInfo(getClass(), "onScanFailed: %s", scanErrorName(errorCode));

                    Bundle data = new Bundle();
                    data.putInt("extra_error_code", errorCode);
                    data.putString("error_code", "scanning_failed");
                    scanning = false;
                    sendBroadcast("io.nold.blelayer.action_scanning_failed", data);


                    // registration failure or internal error: restart the adapter
                    if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED ||
                        errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                        LogHelper.logInfo(getClass(), "Bluetooth seems to behave strange");
                        // disable() returning false means the adapter did not begin turning off,
                        // so no restart is tried. Otherwise a separate thread polls the state
                        // every 500 ms, keeping the sleeps off the callback thread, and calls
                        // enable() once STATE_OFF is seen; an interrupt ends the polling without
                        // enabling.
                        if (getBluetoothAdapter() != null) {
                            if (!getBluetoothAdapter().disable()) {
                                return;
                            }

                            // The adapter going off also clears initialized when
                            // onBluetoothStateChanged receives that state, so initialize has to
                            // run again before the next startScan.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    int state;
                                    do {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            return;
                                        }
                                        state = getBluetoothAdapter().getState();
                                    } while (state != BluetoothAdapter.STATE_OFF);

                                    getBluetoothAdapter().enable();
                                }
                            }).start();
                        }
                    }
                }


                // foundSomething is set before the null check, so a null result still counts as
                // activity for the log in stopScanRunnable.
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    foundSomething = true;
                    if (result == null) {
                        return;
                    }
                    LogHelper.logInfo(BleManager.class, "onScanResultOK: %s", result.getDevice().getAddress());
                    LogHelper.logInfo(BleManager.class, "scanRecordOKSingle: %s", result.getDevice().getAddress() + " - " + String.valueOf(result.getScanRecord()));

                    // Only results whose scan record getAdvertiseFlags() returns 6 are forwarded to onDeviceFound;
                    // the rest are just logged.
                    if (result.getScanRecord().getAdvertiseFlags() == 6) {
                        LogHelper.logInfo(BleManager.class, "foundDeviceOK: %s", result.getDevice().getAddress());
                        onDeviceFound(result.getDevice(), result.getRssi());
                    }
                }

                // With setReportDelay(0) below, results normally arrive through onScanResult one
                // at a time; batches get the same per-result flag check.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    foundSomething = true;
                    LogHelper.logInfo(BleManager.class, "does this work onBatchScanResults: %s", results);
                    if (results != null) {
                        for (ScanResult aresult : results) {
                            if (aresult == null) {
                                continue;
                            }
                            LogHelper.logInfo(BleManager.class, "onBatchScanResultsOK: %s", aresult.getDevice().getAddress());
                            LogHelper.logInfo(BleManager.class, "scanRecordOK: %s", aresult.getDevice().getAddress() + " - " + String.valueOf(aresult.getScanRecord()));
                            if (aresult.getScanRecord().getAdvertiseFlags() == 6) {
                                LogHelper.logInfo(BleManager.class, "foundDeviceOK: %s", aresult.getDevice().getAddress());
                                onDeviceFound(aresult.getDevice(), aresult.getRssi());
                            }
                        }
                    }
                }
            };
            // An empty list, as when uuids is null or holds only nulls, puts no restriction on the
            // scan, and addScanFilters later declines to add to it.
            List<ScanFilter> filters = new ArrayList<>();
            ParcelUuid serviceId = ParcelUuid.fromString("4E6F6C64-2042-6561-636F-6E2000000000");
            new ScanFilter.Builder().setServiceUuid(serviceId).build();
            if (uuids != null) {
                for (UuidPair defaultUuid : uuids) {
                    if (defaultUuid == null) {
                        continue;
                    }
                    ScanFilter uuidFilter = new ScanFilter.Builder().setDeviceAddress(defaultUuid.getCharacteristicUuid()).build();
                    filters.add(uuidFilter);
                }
            }

            App.getInstance().getSettingsHelper().getBoolean("legacy_mode", false);
            // Low latency with report delay 0 delivers each advertisement as it is seen; hardware
            // batching and filtering are used only where the chip supports them.
            ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).setUseHardwareBatchingIfSupported(true).setUseHardwareFilteringIfSupported(true);
            // Kept so the running-scan branch can add filters to this same list and restart with
            // it.
            scanFilters = filters;
            scanSettings = builder.build();
            BluetoothLeScannerCompat.getScanner().startScan(filters, builder.build(), scanCallback);
            sendBroadcast("io.nold.blelayer.action_scan_started", null);

            if (timeout > 0) {
                handler.postDelayed(stopScanRunnable, timeout);
            }
        }
        // The command timeout is independent of the scan: stopScan removes only stopScanRunnable,
        // so onCommandTimeout still fires later unless a newer putPendingAction for the same
        // address replaces it.
        if (command != null && timeout > 0) {
            action = new Runnable() {
                @Override
                public void run() {
                    onCommandTimeout(command);
                }
            };
            putPendingAction(command.getDeviceAddress(), action);
            handler.postDelayed(action, timeout);
        }
    }

    /**
     * location 1 puts the command first, 2 right after the head and 3 at the tail, as
     * enqueueCommand applies them; with tryConfirm true an idle queue starts processing at once.
     */
    protected void putCommand(int location, BleCommand command, boolean tryConfirm) {
        String deviceAddress = command.getDeviceAddress();

        LogHelper.logInfo(getClass(), "putCommand deviceAddress: %s, commandType: %s is started",
                deviceAddress, commandTypeName(command.getCommandType()));


        DeviceConnection socket = getOrCreateConnection(deviceAddress);
        socket.enqueueCommand(location, command, tryConfirm);


        LogHelper.logInfo(getClass(), "putCommand deviceAddress: %s, commandType: %s is ended",
                deviceAddress, commandTypeName(command.getCommandType()));

    }

    /**
     * Adds the address filters of uuids that the running filtered scan lacks, and tells whether
     * any was added. A scan without filters already reports every device.
     */
    private boolean addScanFilters(UuidPair... uuids) {
        boolean added = false;
        if (scanFilters == null || scanFilters.isEmpty() || uuids == null) {
            return false;
        }
        for (UuidPair uuid : uuids) {
            // A filter is added only when no equal one is present, which also skips repeats inside
            // uuids itself, since each added filter is then contained.
            ScanFilter filter = uuid == null ? null : new ScanFilter.Builder().setDeviceAddress(uuid.getCharacteristicUuid()).build();
            if (filter != null && !scanFilters.contains(filter)) {
                scanFilters.add(filter);
                added = true;
            }
        }
        return added;
    }

    /**
     * Broadcasts action_scan_found for each sighting with the raw RSSI and time stamps, and keeps
     * per-device RSSI statistics in 1500 ms frames. Each reading is added to its frame's sum and
     * count, stored in the connection extras. On the first reading after a frame ends, that
     * frame's average goes out once as rssi_avg, with rssi_incremented or rssi_decremented when it
     * and the two newest older frames rise or fall monotonically.
     */
    protected void onDeviceFound(BluetoothDevice device, int rssi) {
        if (device == null) {
            LogHelper.logInfo(getClass(), "foundDevice which is NULL");
            return;
        }
        String addressString = device.getAddress();
        LogHelper.logInfo(getClass(), "foundDevice1: %s", addressString);
        if ("DA:2E:05:F0:A5:30".equals(addressString)) {
            LogHelper.logInfo(getClass(), "ezanold");
        }
        long timestamp = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        Bundle data = new Bundle();
        data.putString("device_address", addressString);
        data.putString("device_name", device.getName());
        data.putInt("rssi", rssi);
        data.putLong("timestamp", timestamp);
        data.putLong("elapsed_reatime", elapsedRealtime);
        data.putLong("elapsed_reatime_nanos", elapsedRealtimeNanos);

        // Example: readings at 30000 ms and 31499 ms fall in frame 20, one at 31500 ms in frame
        // 21; the wall clock from System.currentTimeMillis sets the frames.
        int timeResolution = 1500;

        DeviceConnection connection = getOrCreateConnection(addressString);
        connection.setInt("rssi", rssi);
        long timeFrame = timestamp / timeResolution;
        HashMap<Long, Integer> sumData = (HashMap<Long, Integer>) connection.getSerializableOrDefault("rssi_ac_map", new HashMap<Long, Integer>());
        HashMap<Long, Integer> countData = (HashMap<Long, Integer>) connection.getSerializableOrDefault("rssi_count_map", new HashMap<Long, Integer>());
        // Frames more than 10 behind the current one are dropped, so at frame 21 keys 11 to 21
        // remain; the extra removed under the frame's number is its already-calculated flag.
        Iterator it = sumData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Integer> pair = (Map.Entry<Long, Integer>) it.next();
            if (timeFrame - pair.getKey() > 10) {
                connection.removeExtra(String.valueOf(pair.getKey()));
                it.remove();
            }
        }
        // Pruned separately by the same rule, so both maps keep the same keys.
        it = countData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Integer> pair = (Map.Entry<Long, Integer>) it.next();
            if (timeFrame - pair.getKey() > 10) {
                connection.removeExtra(String.valueOf(pair.getKey()));
                it.remove();
            }
        }
        long aCurrentSum = 0;
        if (sumData.containsKey(timeFrame)) {
            aCurrentSum = sumData.get(timeFrame);
        }
        long newSum = aCurrentSum + rssi;
        // The long arithmetic only holds the intermediate value; the new sum is narrowed back to
        // int for the map.
        sumData.put(timeFrame, (int) newSum);

        int aCurrentCount = 0;
        if (countData.containsKey(timeFrame)) {
            aCurrentCount = countData.get(timeFrame);
        }
        int newCount = aCurrentCount + 1;
        countData.put(timeFrame, newCount);


        // Largest key other than the current frame, which is the newest earlier frame still kept;
        // 0 means none, and the prevKey > 0 test below treats it as absent.
        long prevKey = 0;
        for (long key : sumData.keySet()) {
            if (key > prevKey && key != timeFrame) {
                prevKey = key;
            }
        }
        String prevKeyStr = String.valueOf(prevKey);
        // The flag is stored in extras under the frame number as text, so each finished frame is
        // averaged once, on the first reading of a later frame; further readings in that later
        // frame skip this block.
        boolean alreadyCalculated = connection.getBoolean(prevKeyStr, false);
        if (!alreadyCalculated && prevKey > 0 && sumData.containsKey(prevKey) && countData.containsKey(prevKey)) {
            connection.setBoolean(prevKeyStr, true);

            long prevSum = sumData.get(prevKey);
            int prevCount = countData.get(prevKey);

            // Integer division truncates toward zero: a sum of -131 over 2 readings gives -65.
            int rssiAvg = (int) (prevSum / prevCount);

            LogHelper.logInfo(getClass(), "rssiAvg: %d", rssiAvg);
            LogHelper.logInfo(getClass(), "prevKey: %d", prevKey);
            LogHelper.logInfo(getClass(), "count: %d", countData.get(prevKey));

            data.putInt("rssi_avg", rssiAvg);

            // Second and third newest earlier frames; frames without readings have no key, so
            // these need not be adjacent to prevKey.
            long prevprevKey = 0;
            for (long key : sumData.keySet()) {
                if (key > prevprevKey && key != timeFrame && key != prevKey) {
                    prevprevKey = key;
                }
            }

            long prevprevprevKey = 0;
            for (long key : sumData.keySet()) {
                if (key > prevprevprevKey && key != timeFrame && key != prevKey && key != prevprevKey) {
                    prevprevprevKey = key;
                }
            }

            boolean increment = false;
            boolean decrement = false;

            // The trend needs three finished frames; with fewer, both flags are sent as false.
            // Example: averages -70, -65, -60 from oldest to newest pass the first test and set
            // rssi_incremented, -60, -65, -70 set rssi_decremented, and equal values count as
            // rising.
            if (prevprevKey != 0 && prevprevprevKey != 0) {
                long prevprevSum = sumData.get(prevprevKey);
                int prevprevCount = countData.get(prevprevKey);
                int prevprevRssiAvg = (int) (prevprevSum / prevprevCount);

                LogHelper.logInfo(getClass(), "rssiAvg: %d", prevprevRssiAvg);
                LogHelper.logInfo(getClass(), "prevprevKey: %d", prevprevKey);
                LogHelper.logInfo(getClass(), "count: %d", countData.get(prevprevKey));

                long prevprevprevSum = sumData.get(prevprevprevKey);
                int prevprevprevCount = countData.get(prevprevprevKey);
                int prevprevprevRssiAvg = (int) (prevprevprevSum / prevprevprevCount);

                LogHelper.logInfo(getClass(), "rssiAvg: %d", prevprevprevRssiAvg);
                LogHelper.logInfo(getClass(), "prevprevprevKey: %d", prevprevprevKey);
                LogHelper.logInfo(getClass(), "count: %d", countData.get(prevprevprevKey));


                if (rssiAvg >= prevprevRssiAvg && prevprevRssiAvg >= prevprevprevRssiAvg) {
                    increment = true;
                }
                else if (rssiAvg < prevprevRssiAvg && prevprevRssiAvg < prevprevprevRssiAvg) {
                    decrement = true;
                }
            }

            LogHelper.logInfo(getClass(), "increment: %b", increment);

            data.putBoolean("rssi_incremented", increment);
            data.putBoolean("rssi_decremented", decrement);
        }

        // The updated maps are stored back under their keys before the broadcast, which goes out
        // for every sighting whether or not rssi_avg was added.
        connection.setSerializable("rssi_ac_map", sumData);
        connection.setSerializable("rssi_count_map", countData);
        sendBroadcast("io.nold.blelayer.action_scan_found", data);
    }

    /**
     * Prepares the manager for scanning and connecting; every failing check broadcasts
     * action_initializing_failed with its error_code and throws BleException, so the first failure
     * ends the call. The context is stored before the checks and stays set even when one fails. A
     * second call fails while one is running or after success, until the adapter turning off
     * clears initialized.
     */
    public void initialize(Context context) throws BleException {
        LogHelper.logInfo(getClass(), "initialize called");
        this.context = context;
        if (initializing) {
            failWithError("io.nold.blelayer.action_initializing_failed", "initializing_already_run", true);
        }
        if (initialized) {
            failWithError("io.nold.blelayer.action_initializing_failed", "already_initialized", true);
        }
        initializing = true;
        PackageManager pm = context.getPackageManager();
        // Up to Android 11 the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions are checked; from
        // Android 12 the runtime permissions BLUETOOTH_CONNECT and BLUETOOTH_SCAN take their
        // place.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (pm.checkPermission(Manifest.permission.BLUETOOTH, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                initializing = false;
                failWithError("io.nold.blelayer.action_initializing_failed", "bluetooth_permission_not_granted", true);
            }
            if (pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                initializing = false;
                failWithError("io.nold.blelayer.action_initializing_failed", "bluetooth_admin_permission_not_granted", true);
            }
        } else {
            if (pm.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                initializing = false;
                failWithError("io.nold.blelayer.action_initializing_failed", "bluetooth_connect_permission_not_granted", true);
            }
            if (pm.checkPermission(Manifest.permission.BLUETOOTH_SCAN, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                initializing = false;
                failWithError("io.nold.blelayer.action_initializing_failed", "bluetooth_scan_permission_not_granted", true);
            }
            LogHelper.logInfo(getClass(), "does this work too?");
        }
        // The assignment also fills the field that getBluetoothManager otherwise loads lazily.
        if ((bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)) == null) {
            initializing = false;
            failWithError("io.nold.blelayer.action_initializing_failed", "bluetooth_manager_not_available", true);
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            initializing = false;
            failWithError("io.nold.blelayer.action_initializing_failed", "ble_feature_not_found", true);
        }
        if ((bluetoothAdapter = bluetoothManager.getAdapter()) == null) {
            initializing = false;
            failWithError("io.nold.blelayer.action_initializing_failed", "unable_to_obtain_bluetooth_adapter", true);
        }
        // A disabled adapter fails initialization; requestEnableBluetooth can ask the user to turn
        // it on before a retry.
        if (!bluetoothAdapter.isEnabled()) {
            initializing = false;
            failWithError("io.nold.blelayer.action_initializing_failed", "bluetooth_is_disabled", true);
        }
        // Can throw as well; it clears initializing itself before doing so.
        checkLocationPermission(context);
        // initialized becomes true only after every check has passed, and only then is
        // action_initialized sent.
        initializing = false;
        initialized = true;
        sendBroadcast("io.nold.blelayer.action_initialized", null);
    }

    /**
     * Only logs; subclasses can override.
     */
    public void onBatteryLow(Bundle data) {
        LogHelper.logInfo(getClass(), "onBatteryLow");
    }

    /**
     * Reacts to adapter state changes and forwards them as action_bluetooth_state_changed with the
     * platform's state extras.
     */
    public void onBluetoothStateChanged(Bundle data, int state, int prevState) {
        LogHelper.logInfo(getClass(), "onBluetoothStateChanged state: %s, prevState: %s",
                bluetoothStateName(state), bluetoothStateName(prevState));

        // The four-second delay comes before restartRunnable enables the adapter again.
        if (waitingForOff && state == BluetoothAdapter.STATE_OFF) {
            handler.postDelayed(restartRunnable, 4000);
        }
        if ((state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF)) {
            // stopScan does nothing unless initialized is true, so the scan is stopped before the
            // flag is cleared below.
            if (isScanning()) {
                stopScan();
            }
            initialized = false;
        }
        Bundle dataToSend = new Bundle();
        dataToSend.putInt(BluetoothAdapter.EXTRA_STATE, state);
        dataToSend.putInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE, prevState);
        sendBroadcast("io.nold.blelayer.action_bluetooth_state_changed", dataToSend);
        // Clearing restartingBluetooth here means only the first STATE_ON after a restart produces
        // the extra broadcast, which carries the same state extras.
        if (state == BluetoothAdapter.STATE_ON && restartingBluetooth) {
            restartingBluetooth = false;
            sendBroadcast("io.nold.blelayer.action_bluetooth_restarted", dataToSend);
        }
    }

    /**
     * Only logs; device must be non-null because its address is read.
     */
    public void onBluetoothConnectionStateChanged(Bundle data, BluetoothDevice device, int connState, int prevConnState) {

        LogHelper.logInfo(getClass(), "onBluetoothConnectionStateChanged " +
                        "deviceAddress: %s, connState: %s, prevConnState: %s",
                device.getAddress(), connectionStateName(connState), connectionStateName(prevConnState));
    }

    /**
     * Runs on the handler when the timeout that startScan posted for this command expires without
     * being replaced.
     */
    protected abstract void onCommandTimeout(BleCommand command);


    /**
     * Puts the command before the current head; processing starts only when the queue is idle and
     * tryConfirm is true.
     */
    protected void putCommandFirst(BleCommand command, boolean tryConfirm) {
        putCommand(1, command, tryConfirm);
    }

    /**
     * Only logs the address, or "null" for a null connection.
     */
    protected void onScanTimeout(DeviceConnection connection) {
        String deviceAddress = connection != null ? connection.getDeviceAddress() : "null";
        LogHelper.logInfo(getClass(), "removeBleSocket deviceAddress: %s", deviceAddress);
    }

    /**
     * Hook called at the start of every processCommandQueue with the head command, which is null
     * on an empty queue.
     */
    protected void onConnectionCommand(DeviceConnection connection, BleCommand lastCommand) {
    }

    /**
     * Receives each failure raised in this class as a bundle whose error_code is one of
     * connecting_failed, gatt_is_null, reading_rssi_failed, stop_connect,
     * discovering_services_failed or wrong_connection_state.
     */
    protected abstract void onConnectFailed(KeyId device, int batchId, DeviceConnection connection, Bundle data);

    /**
     * Called by the sleep command once its delay has run; advancing the queue is left to the
     * implementation.
     */
    protected abstract void onCommandCompleted(KeyId device, DeviceConnection socket, int batchId);

    protected abstract void handleReliableWriteCompleted(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, int status);

    protected abstract void handleMtuChanged(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, int mtu, int status);

    protected abstract void handleReadRemoteRssi(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, int rssi, long timestamp, long elapsedRealtime, long elapsedRealtimeNanos, int status);

    protected abstract void handleCharacteristicChanged(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void handleCharacteristicRead(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void handleDescriptorRead(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    protected abstract void onWait(KeyId device, DeviceConnection socket, int batchId, Bundle data);

    protected abstract void handleServicesDiscovered(KeyId device, DeviceConnection socket, int batchId, Bundle data, BluetoothGatt gatt, int status);

    /**
     * Called from gattCallback only when the new state is STATE_CONNECTED; disconnects go to
     * onDisconnected.
     */
    protected abstract void onConnectionStateChanged(KeyId device, DeviceConnection socket, int batchId, Bundle data, BluetoothGatt gatt, int status, int newState);

    /**
     * One shared instance, so handler.removeCallbacks in startScan and stopScan can cancel the
     * stop that an earlier startScan posted.
     */
    protected Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.logInfo(getClass(), "stopScanRunnable run. foundSomething: %b", foundSomething);
            stopScan();
        }
    };

    /**
     * Starts an asynchronous disconnect whose completion arrives as onConnectionStateChange and
     * then onDisconnected. A null gatt is reported to onConnectFailed with gatt_is_null.
     */
    protected void disconnectDevice(String deviceAddress, BluetoothGatt gatt) {
        DeviceConnection socket = getOrCreateConnection(deviceAddress);
        KeyId device = socket.getDeviceInfo(deviceAddress);

        LogHelper.logInfo(getClass(), "disconnect to %s is started (1)", deviceAddress);

        if (gatt != null) {
            gatt.disconnect();
        } else {
            LogHelper.logDebug(getClass(), "gatt is null");
            Bundle errorBundle = new Bundle();
            errorBundle.putString("error_code", "gatt_is_null");
            onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);

        }

        LogHelper.logInfo(getClass(), "disconnect to %s is ended (1)", deviceAddress);
    }

    /**
     * Delivered through LocalBroadcastManager, so only receivers in this process registered with
     * it see the intent; the bundle becomes the intent's extras.
     */
    protected void sendBroadcast(String action, Bundle data) {
        LogHelper.logInfo(getClass(), "sendBroadcast about %s", action);
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Sends the broadcast first, so listeners learn of the error even when fatal then throws. The
     * broadcast carries error_code merged with data; the exception gets errorCode and data
     * separately.
     */
    protected void broadcastError(String action, String errorCode, Bundle data, boolean fatal) throws BleException {
        Bundle errorBundle = new Bundle();
        errorBundle.putString("error_code", errorCode);
        if (data != null) {
            errorBundle.putAll(data);
        }
        sendBroadcast(action, errorBundle);
        if (fatal) {
            throw new BleException(errorCode, data);
        }
    }

    protected abstract void readCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void writeCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Bundle data);

    protected abstract void readDescriptor(String deviceAddress, String serviceUuid, String characteristicUuid, String descriptorUuid, BluetoothGatt gatt, BluetoothGattDescriptor descriptor);

    protected abstract void writeDescriptor(String deviceAddress, String serviceUuid, String characteristicUuid, String descriptorUuid, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, Bundle data);

    /**
     * Error broadcast without extra data.
     */
    protected void failWithError(String action, String errorCode, boolean fatal) throws BleException {
        broadcastError(action, errorCode, null, fatal);
    }

    /**
     * Appends the batch at the tail in order; only the last element passes tryConfirm true, so
     * with three commands the flags are false, false, true and an idle queue starts only after the
     * whole batch is in.
     */
    protected void putBatchCommands(BleCommand[] batch) {
        for (int i = 0; i < batch.length; i++) {
            BleCommand command = batch[i];
            putCommand(3, command, i < batch.length - 1 ? false : true);
        }
    }

    /**
     * Each call may create the connection as a side effect. The gatt callbacks read this before
     * the head command is polled, so it reflects the command being answered.
     */
    protected int getBatchType(String deviceAddress) {
        int batchType = 0;
        if (TextUtils.isEmpty(deviceAddress)) {
            LogHelper.logDebug(getClass(), "getBatchType is %d (deviceAddress is empty) deviceAddress: %s", batchType, deviceAddress);
            return batchType;
        }
        DeviceConnection socket = getOrCreateConnection(deviceAddress);
        if (socket == null) {
            LogHelper.logDebug(getClass(), "getBatchType is %d (socket is null) deviceAddress: %s", batchType, deviceAddress);
            return batchType;
        }
        BleCommand command = socket.peekCommand();
        if (command == null) {
            LogHelper.logDebug(getClass(), "getBatchType is %d (command is null) deviceAddress: %s", batchType, deviceAddress);
            return batchType;
        }
        return command.getBatchType();
    }

    /**
     * From Marshmallow, BLE scanning needs a location permission; this picks the one the manifest
     * requests and fails initialization through broadcastError, with the permission under
     * "permission", when it is not granted. Below Marshmallow nothing is checked.
     */
    protected void checkLocationPermission(Context context) throws BleException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = context.getPackageManager();
            boolean hasFineLocation = false;
            boolean hasCoarseLocation = false;

            String permission = null;

            try {
                // If the app's own package cannot be looked up, both flags stay false.
                PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                List<String> reqPermissions = Arrays.asList(packInfo.requestedPermissions);
                hasFineLocation = reqPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION);
                hasCoarseLocation = reqPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // the requested location permission, fine preferred over coarse
            if (hasFineLocation) {
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
            } else if (hasCoarseLocation) {
                permission = Manifest.permission.ACCESS_COARSE_LOCATION;
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                initializing = false;
                Bundle data = new Bundle();
                data.putString("permission", permission);
                broadcastError("io.nold.blelayer.action_initializing_failed", "location_permission_denied", data, true);
            }
        }
    }

    /**
     * Posted four seconds after STATE_OFF while waitingForOff; clears that flag so later off
     * events do not restart again, and marks the restart so onBluetoothStateChanged adds
     * action_bluetooth_restarted at the next STATE_ON.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            LogHelper.logInfo(BleManager.class, "restartBluetooth is enabling from callback");
            waitingForOff = false;
            restartingBluetooth = true;
            getBluetoothAdapter().enable();
        }
    };

    /**
     * Only logs.
     */
    public void onBatteryOkay(Bundle data) {
        LogHelper.logInfo(getClass(), "onBatteryOkay");
    }

    /**
     * Only logs the classic scan mode change.
     */
    public void onBluetoothScanModeChanged(Bundle data, int scanMode, int prevScanMode) {
        LogHelper.logInfo(getClass(), "onBluetoothScanModeChanged " +
                "scanMode: %s, prevScanMode: %s", scanModeName(scanMode), scanModeName(prevScanMode));
    }

    /**
     * Called on the handler for a wait-to-appear command while the device is disconnected or
     * disconnecting, with the command's params.
     */
    protected abstract void onWaitForAppear(KeyId device, DeviceConnection connection, int batchType, Bundle params);

    /**
     * Called from gattCallback when the new state is STATE_DISCONNECTED, with the status the
     * platform reported.
     */
    protected abstract void onDisconnected(KeyId device, DeviceConnection socket, int batchType, Bundle data, BluetoothGatt gatt, int status, int newState);

    /**
     * gatt must be non-null. A true return only means the request was sent; the value arrives in
     * onReadRemoteRssi and then handleReadRemoteRssi. false is reported as reading_rssi_failed.
     */
    protected void readRemoteRssi(String deviceAddress, BluetoothGatt gatt) {
        if (!gatt.readRemoteRssi()) {
            LogHelper.logInfo(getClass(), "readRemoteRssi was unsuccessfully");
            Bundle errorBundle = new Bundle();
            errorBundle.putString("error_code", "reading_rssi_failed");
            DeviceConnection socket = getOrCreateConnection(deviceAddress);
            onConnectFailed(socket.getDeviceInfo(deviceAddress), getBatchType(deviceAddress), socket, errorBundle);
        }
    }

    protected abstract void setIndicator(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Bundle data);

    /**
     * Walks the batch backwards, inserting each element at location 2, right after the head, so on
     * a queue [H, X] the batch [A, B] gives [H, B, X] and then [H, A, B, X]. Processing is not
     * started here.
     */
    protected void insertBatchCommands(BleCommand[] batch) {
        for (int i = batch.length - 1; i >= 0; i--) {
            putCommand(2, batch[i], false);
        }
    }

    protected abstract void onCharacteristicWritten(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void onDescriptorWritten(KeyId device, DeviceConnection socket, int batchId, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);


    /**
     * One callback object serves every connection; each method looks the connection up by the
     * device address, resolves the KeyId from the head command and passes the head's batch type to
     * the matching handler. The platform calls it on a Binder thread, not on handler.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogHelper.logInfo(BleManager.class, "onCharacteristicChanged");
            String deviceAddress = gatt.getDevice().getAddress();
            DeviceConnection socket = getOrCreateConnection(deviceAddress);
            KeyId device = socket.getDeviceInfo(deviceAddress);
            handleCharacteristicChanged(device, socket, getBatchType(deviceAddress), gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String deviceAddress = gatt.getDevice().getAddress();
            LogHelper.logInfo(BleManager.class, "onCharacteristicRead %s status: %s", deviceAddress, BleManager.gattStatusName(status));

            DeviceConnection socket = getOrCreateConnection(deviceAddress);
            KeyId device = socket.getDeviceInfo(deviceAddress);
            handleCharacteristicRead(device, socket, getBatchType(deviceAddress), gatt, characteristic, status);


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogHelper.logInfo(BleManager.class, "onCharacteristicWrite status: %s", gattStatusName(status));
            String address = gatt.getDevice().getAddress();
            DeviceConnection socket = getOrCreateConnection(address);
            KeyId device = socket.getDeviceInfo(address);
            onCharacteristicWritten(device, socket, getBatchType(address), gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String deviceAddress = gatt.getDevice().getAddress();
            LogHelper.logInfo(BleManager.class, "onConnectionStateChange %s status: %s, newState: %s", deviceAddress, BleManager.gattStatusName(status), BleManager.connectionStateName(newState));

            Bundle data = new Bundle();
            data.putString("device_address", deviceAddress);
            // getName can throw SecurityException on newer Android without BLUETOOTH_CONNECT;
            // catching it keeps the state change forwarded without a name.
            try {
                data.putString("device_name", gatt.getDevice().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            DeviceConnection socket = getOrCreateConnection(deviceAddress);
            KeyId device = socket.resolveDevice(new KeyId(deviceAddress, ""));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                onConnectionStateChanged(device, socket, getBatchType(deviceAddress), data, gatt, status, newState);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(device, socket, getBatchType(deviceAddress), data, gatt, status, newState);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            LogHelper.logInfo(BleManager.class, "onDescriptorRead status: %s", gattStatusName(status));
            String address = gatt.getDevice().getAddress();
            DeviceConnection socket = getOrCreateConnection(address);
            KeyId device = socket.getDeviceInfo(address);
            handleDescriptorRead(device, socket, getBatchType(address), gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogHelper.logInfo(BleManager.class, "onDescriptorWrite status: %s", gattStatusName(status));
            String address = gatt.getDevice().getAddress();
            DeviceConnection socket = getOrCreateConnection(address);
            KeyId device = socket.getDeviceInfo(address);
            onDescriptorWritten(device, socket, getBatchType(address), gatt, descriptor, status);


        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogHelper.logInfo(BleManager.class, "onMtuChanged mtu: %d, status: %s", mtu, gattStatusName(status));
            String address = gatt.getDevice().getAddress();
            DeviceConnection socket = getOrCreateConnection(address);
            KeyId device = socket.getDeviceInfo(address);
            Bundle data = new Bundle();
            data.putInt("mtu", mtu);
            handleMtuChanged(device, socket, getBatchType(address), gatt, mtu, status);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogHelper.logInfo(BleManager.class, "onReadRemoteRssi rssi: %d, status: %s", rssi, gattStatusName(status));
            String address = gatt.getDevice().getAddress();
            DeviceConnection socket = getOrCreateConnection(address);
            KeyId device = socket.getDeviceInfo(address);
            // The three clocks are read when the callback arrives, the same set onDeviceFound
            // stamps on scan sightings.
            long timestamp = System.currentTimeMillis();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();

            handleReadRemoteRssi(device, socket, getBatchType(address), gatt, rssi, timestamp, elapsedRealtime, elapsedRealtimeNanos, status);

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            LogHelper.logInfo(BleManager.class, "onReliableWriteCompleted status: %s", gattStatusName(status));

            String address = gatt.getDevice().getAddress();
            DeviceConnection socket = getOrCreateConnection(address);
            KeyId device = socket.getDeviceInfo(address);
            handleReliableWriteCompleted(device, socket, getBatchType(address), gatt, status);


        }

        // The bundle carries address and name for handleServicesDiscovered; the discovered
        // services themselves are read from gatt.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String deviceAddress = gatt.getDevice().getAddress();
            LogHelper.logInfo(BleManager.class, "onServicesDiscovered %s, status: %s", deviceAddress, gattStatusName(status));

            String deviceName = gatt.getDevice().getName();
            Bundle data = new Bundle();
            data.putString("device_address", deviceAddress);
            data.putString("device_name", deviceName);

            DeviceConnection socket = getOrCreateConnection(deviceAddress);
            KeyId device = socket.getDeviceInfo(deviceAddress);
            handleServicesDiscovered(device, socket, getBatchType(deviceAddress), data, gatt, status);


        }
    };

    /**
     * Returns the platform's GATT connection state for the address, or STATE_DISCONNECTED when the
     * address is empty, there is no adapter, or no device can be asked about.
     */
    public int getConnectionState(String deviceAddress) {
        if (TextUtils.isEmpty(deviceAddress) || getBluetoothAdapter() == null) {
            int connStateCode = BluetoothGatt.STATE_DISCONNECTED;
            LogHelper.logDebug(getClass(), "getConnectionState deviceAddress is null");
            return connStateCode;
        }
        LogHelper.logDebug(getClass(), "getConnectionState (1) deviceAddress: %s", deviceAddress);

        BluetoothDevice device = null;
        // checkBluetoothAddress accepts only upper-case "XX:XX:XX:XX:XX:XX", so a lower-case
        // address skips to the stored gatt below.
        if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            device = getBluetoothAdapter().getRemoteDevice(deviceAddress);
        }

        if (device != null) {
            int connStateCode = getBluetoothManager().getConnectionState(device, BluetoothProfile.GATT);
            String connStateName = connectionStateName(connStateCode);
            LogHelper.logDebug(getClass(), "deviceAddress: %s, connState: %s (1)", deviceAddress, connStateName);
            return connStateCode;
        }

        LogHelper.logDebug(getClass(), "getConnectionState (2) deviceAddress: %s", deviceAddress);

        // Fallback for addresses the adapter rejects: ask about the device behind the connection's
        // stored gatt; this also creates the connection entry if none existed.
        DeviceConnection socket = getOrCreateConnection(deviceAddress);
        if (socket != null) {
            BluetoothGatt gatt = socket.getGatt();
            if (socket.getGatt() != null) {
                int connStateCode = getBluetoothManager().getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                String connStateName = connectionStateName(connStateCode);
                LogHelper.logDebug(getClass(), "deviceAddress: %s, connState: %s (2)", deviceAddress, connStateName);
                return connStateCode;
            }
        }

        int connStateCode = BluetoothGatt.STATE_DISCONNECTED;
        String connStateName = connectionStateName(connStateCode);
        LogHelper.logDebug(getClass(), "deviceAddress: %s, connState: %s (3)", deviceAddress, connStateName);
        return connStateCode;

    }

    public void onPowerConnected(Bundle data) {
        LogHelper.logInfo(getClass(), "onPowerConnected");
    }


    /**
     * Called on the handler for a send-data command, whatever the connection state.
     */
    protected abstract void onSendData(KeyId device, DeviceConnection socket, int batchId, Bundle data);

    public void onPowerDisconnected(Bundle data) {
        LogHelper.logInfo(getClass(), "onPowerDisonnected");
    }

    /**
     * Does nothing unless initialized and not initializing. The stop timer is removed before the
     * scanning check, so a pending stop is cancelled even when no scan runs. Errors from the
     * platform stop are printed and swallowed; the stopped broadcast is still sent and scanning
     * cleared.
     */
    public void stopScan() {
        LogHelper.logInfo(getClass(), "stopScan called");

        if (initialized && !initializing) {
            if (handler != null && stopScanRunnable != null) {
                handler.removeCallbacks(stopScanRunnable);
            }
            if (!scanning) {
                return;
            }

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    getBluetoothAdapter().stopLeScan(leScanCallback);
                } else {
                    LogHelper.logInfo(getClass(), "does this work? BluetoothLeScannerCompat2");
                    BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendBroadcast("io.nold.blelayer.action_scan_stopped", null);
            scanning = false;
        }
    }

    protected App getApp() {
        return App.getInstance();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Falls back to the application context when initialize has not stored one.
     */
    protected Context getContext() {
        if (this.context == null) {
            this.context = App.getInstance().getApplicationContext();
        }
        return this.context;
    }

    /**
     * initialize fills the field itself; otherwise it is fetched on first use.
     */
    protected BluetoothManager getBluetoothManager() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return this.bluetoothManager;
    }

    /**
     * Null on hardware without Bluetooth, which initialize reports as
     * unable_to_obtain_bluetooth_adapter.
     */
    protected BluetoothAdapter getBluetoothAdapter() {
        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = getBluetoothManager().getAdapter();
        }
        return this.bluetoothAdapter;
    }

    /**
     * Per-device state: a command queue whose head is the command in progress, the processing
     * flag, the GATT handle and a Bundle of arbitrary per-device values. As an inner class it uses
     * the outer handler, getConnectionState and abstract handlers directly.
     */
    public class DeviceConnection {

        protected final String deviceAddress;
        /**
         * Random identity used by equals; the address takes no part in equality.
         */
        protected final long id;
        /**
         * The head stays in the queue while its operation runs; handlers remove it with
         * pollCommand when done.
         */
        protected volatile LinkedList<BleCommand> commandQueue;
        protected final Bundle extras;
        /**
         * Set on entering processCommandQueue and, in this class, cleared only when that finds the
         * queue empty, so enqueueCommand starts processing only on an idle queue.
         */
        protected volatile boolean processing;

        /**
         * Filled by the connect command or setGatt; most GATT commands use it directly and need it
         * set.
         */
        protected BluetoothGatt gatt;

        public DeviceConnection(String deviceAddress) {
            this.deviceAddress = deviceAddress;
            this.id = random.nextLong();
            commandQueue = new LinkedList<>();
            extras = new Bundle();
            this.processing = false;
            this.gatt = null;
        }

        /**
         * The KeyId of the head command, or fallbackDevice on an empty queue.
         */
        public KeyId resolveDevice(KeyId fallbackDevice) {
            BleCommand lastCommand = peekCommand();
            if (lastCommand != null) {
                return lastCommand.getDevice();
            }
            return fallbackDevice;
        }

        public KeyId getDeviceInfo(String defaultAddress) {
            return resolveDevice(new KeyId(defaultAddress, ""));
        }

        /**
         * A missing key and a stored null both yield defaultValue.
         */
        public Serializable getSerializableOrDefault(String key, Serializable defaultValue) {
            Serializable extra = this.extras.getSerializable(key);
            if (extra == null) {
                return defaultValue;
            }
            return extra;
        }

        /**
         * Starts the head command without removing it. Connect, sleep, wait, send-data and
         * wait-to-appear work is posted to the handler; GATT reads, writes, discovery, RSSI and
         * disconnect start here directly. The queue advances only when a handler polls the head
         * and calls this again, as the already-connected and skip paths below do. Commands that
         * need STATE_CONNECTED report wrong_connection_state to onConnectFailed otherwise.
         */
        public void processCommandQueue() {
            // Called before the empty check, so the hook sees null when nothing is queued.
            onConnectionCommand(this, commandQueue.peekFirst());
            this.processing = true;
            LogHelper.logInfo(getClass(), "processCommand called");

            LogHelper.logInfo(getClass(), " commandQuene size: %d", commandQueue != null ? commandQueue.size() : -1);
            LogHelper.logInfo(getClass(), " commandQuene: \n -" + TextUtils.join(";\n -", commandQueue));

            final BleCommand command = commandQueue.peekFirst();
            if (command == null) {
                this.processing = false;
                return;
            }
            LogHelper.logInfo(getClass(), "process: %s", command.toString());

            int connectionState = getConnectionState(this.deviceAddress);
            BluetoothGattService bluetoothGatt = null;
            // A command with a service UUID asks for high connection priority unless both
            // diagnostic and priority settings are true, then looks the service up; diagnostic
            // true with priority false still requests it. Both calls use gatt, so such a command
            // needs it set.
            if (command.getServiceUuid() != null) {
                if (!App.getInstance().getSettingsHelper().getBoolean("diagnostic", false) || !App.getInstance().getSettingsHelper().getBoolean("priority", false)) {
                    gatt.requestConnectionPriority(android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                bluetoothGatt = gatt.getService(UUID.fromString(command.getServiceUuid()));
            }
            // Null when the command names no characteristic, the service is missing, or the
            // service lacks it.
            BluetoothGattCharacteristic characteristic = command.getCharacteristicUuid() == null || bluetoothGatt == null ? null
                    : bluetoothGatt.getCharacteristic(UUID.fromString(command.getCharacteristicUuid()));

            LogHelper.logInfo(getClass(), "process states: " +
                            "connState: %s, bluetoothGatt: %s, serviceGatt: %s, characteristic: %s,",
                    connectionStateName(connectionState),
                    gatt == null ? "none" : "has",
                    bluetoothGatt == null ? "none" : "has",
                    characteristic == null ? "none" : "has");

            final KeyId device = command.getDevice();
            int commandType = command.getCommandType();

            // Case numbers match commandTypeName; a type not listed starts nothing and the head
            // stays queued.
            switch (commandType) {
                case 41: // sleep
                    // Delay in ms from the "sleep" param; zero or absent still defers completion
                    // through handler.post instead of completing inside this call.
                    final long sleep = command.getParams().getLong("sleep", 0);
                    if (sleep > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onCommandCompleted(device, DeviceConnection.this, getBatchType(deviceAddress));
                            }
                        }, sleep);
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onCommandCompleted(device, DeviceConnection.this, getBatchType(deviceAddress));
                            }
                        });
                    }
                    break;
                case 1: // connect
                    // Connect is issued only from STATE_DISCONNECTED, and the gatt field is set
                    // when the posted runnable runs. max_connecting_duration read without a
                    // default gives 0, meaning no connect time limit.
                    if (connectionState == BluetoothGatt.STATE_DISCONNECTED) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                gatt = connectDevice(deviceAddress, command.getParams().getBoolean("auto_connect", false),
                                        command.getParams().getLong("max_connecting_duration"));
                            }
                        });
                    } else if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                        // Already connected: the connect command is dropped and the next one
                        // processed, on the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DeviceConnection socket = getOrCreateConnection(deviceAddress);
                                Bundle extras = new Bundle();
                                socket.pollCommand();
                                socket.processCommandQueue();
                            }
                        });
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), this, errorBundle);
                    }
                    break;
                case 51: // wait to appear
                    final Bundle params = command.getParams();
                    // While the device is not connected, the waiting is handed to onWaitForAppear;
                    // if it is connected or connecting the command is dropped at once and the next
                    // processed in this same call.
                    if (connectionState == BluetoothGatt.STATE_DISCONNECTED || connectionState == BluetoothGatt.STATE_DISCONNECTING) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onWaitForAppear(device, DeviceConnection.this, getBatchType(deviceAddress), params);
                            }
                        });
                    } else {
                        pollCommand();
                        processCommandQueue();
                    }
                    break;
                case 2: // discover services

                    // The result arrives in onServicesDiscovered; a false return means the request
                    // was not sent.
                    if (connectionState == BluetoothGatt.STATE_CONNECTED) {

                        if (!App.getInstance().getSettingsHelper().getBoolean("diagnostic", false) || !App.getInstance().getSettingsHelper().getBoolean("priority", false)) {
                           gatt.requestConnectionPriority(android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        }

                        if (!gatt.discoverServices()) {
                            LogHelper.logInfo(getClass(), "discoverServices was unsuccessful");
                            Bundle errorBundle = new Bundle();
                            errorBundle.putString("error_code", "discovering_services_failed");
                            onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                        }
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                    }
                    break;
                case 3: // disconnect
                    // Disconnecting an already disconnected device moves straight on to the next
                    // command.
                    if (connectionState == BluetoothGatt.STATE_DISCONNECTED) {
                        pollCommand();
                        processCommandQueue();
                    } else {
                        disconnectDevice(deviceAddress, gatt);
                    }
                    break;
                case 32: // write descriptor
                    if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                        // characteristic must be non-null here; the descriptor is looked up by the
                        // command's descriptor UUID and is null if the characteristic has none
                        // with it.
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(command.getDescriptorUuid()));
                        writeDescriptor(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), command.getDescriptorUuid(), gatt, descriptor, command.getParams());
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                    }
                    break;
                case 11: // read characteristic
                    if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                        // A null characteristic is only logged; readCharacteristic receives it as
                        // is.
                        if (characteristic == null) {
                            LogHelper.logDebug(getClass(), "characteristic is null");
                        }
                        readCharacteristic(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), gatt, characteristic);
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                    }
                    break;
                case 31: // read descriptor
                    if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(command.getDescriptorUuid()));
                        readDescriptor(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), command.getDescriptorUuid(), gatt, descriptor);
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                    }
                    break;
                case 12: // write characteristic
                    if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                        writeCharacteristic(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), gatt, characteristic, command.getParams());
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                    }
                    break;
                case 43: // send data
                    // Sent regardless of connection state; onSendData decides what to do with it.
                    final Bundle params3 = command.getParams();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSendData(device, DeviceConnection.this, getBatchType(deviceAddress), params3);
                        }
                    });
                    break;
                case 21: // read rssi
                    if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                        readRemoteRssi(deviceAddress, gatt);
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                    }
                    break;
                case 13: // set indicator
                    if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                        setIndicator(deviceAddress, command.getServiceUuid(), command.getCharacteristicUuid(), gatt, characteristic, command.getParams());
                    } else {
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_code", "wrong_connection_state");
                        onConnectFailed(device, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), errorBundle);
                    }
                    break;
                // Passed to onWait without checking the connection.
                case 42: // wait
                    final Bundle params2 = command.getParams();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onWait(device, DeviceConnection.this, getBatchType(deviceAddress), params2);
                        }
                    });
                    break;
            }

        }

        /**
         * location 1 adds at the front, 2 after the head and 3 at the tail; other values add
         * nothing. Example for 2: [H, X] becomes [H, C, X], and an empty queue becomes [C].
         */
        protected void enqueueCommand(int location, BleCommand command, boolean tryConfirm) {
            LogHelper.logInfo(getClass(), "putCommand deviceAddress: %s, commandType: %s", deviceAddress, commandTypeName(command.getCommandType()));

            switch (location) {
                case 1:
                    commandQueue.addFirst(command);
                    break;
                case 2:
                    // right after the command currently at the head
                    int insert = 0;
                    if (commandQueue.size() > 0) {
                        insert = 1;
                    }
                    LogHelper.logInfo(getClass(), "putCommand location: %d", insert);
                    commandQueue.add(insert, command);
                    break;
                case 3:
                    commandQueue.addLast(command);
                    break;
            }
            // The processing flag stops a second start while the head command is in flight;
            // tryConfirm false only queues.
            if (!processing && tryConfirm) {

                processCommandQueue();


            }

        }

        public void setGatt(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        /**
         * One Bundle holds all keys; onDeviceFound uses "rssi", "rssi_ac_map", "rssi_count_map"
         * and frame numbers as text, so other values need different keys.
         */
        public void setInt(String key, int value) {
            this.extras.putInt(key, value);
        }

        public void setLong(String key, long value) {
            this.extras.putLong(key, value);
        }

        public void setString(String key, String value) {
            this.extras.putString(key, value);
        }

        public void setBoolean(String key, boolean value) {
            this.extras.putBoolean(key, value);
        }

        public void setByteArray(String key, byte[] value) {
            this.extras.putByteArray(key, value);
        }

        public int getInt(String key, int defaultValue) {
            return this.extras.getInt(key, defaultValue);
        }

        public long getLong(String key, long defaultValue) {
            return this.extras.getLong(key, defaultValue);
        }

        public String getDeviceAddress() {
            return this.deviceAddress;
        }

        public String getString(String key, String defaultValue) {
            return this.extras.getString(key, defaultValue);
        }

        public void setSerializable(String key, Serializable value) {
            this.extras.putSerializable(key, value);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            return this.extras.getBoolean(key, defaultValue);
        }

        public byte[] getByteArray(String key) {
            return this.extras.getByteArray(key);
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public Serializable getSerializable(String key) {
            return this.extras.getSerializable(key);
        }

        /**
         * Removes and returns the head, or null on an empty queue; it neither clears processing
         * nor starts the next command.
         */
        public BleCommand pollCommand() {
            LogHelper.logInfo(getClass(), "confirmCommand %s", deviceAddress);

            BleCommand result = commandQueue.pollFirst();

            LogHelper.logInfo(getClass(), "confirmCommand deviceAddress: %s, commandType: %s",
                    result != null ? result.getDeviceAddress() : "null",
                    result != null ? commandTypeName(result.getCommandType()) : "null");

            return result;
        }

        /**
         * Unchecked cast: a stored value that is not a LinkedList throws ClassCastException here,
         * while a missing one returns null.
         */
        public <E> LinkedList<E> getSerializableList(String key) {
            Serializable y = getSerializable(key);
            if (y == null) {
                return null;
            }
            return (LinkedList<E>) y;
        }

        /**
         * Head without removal; getBatchType calls this on every gatt callback.
         */
        public BleCommand peekCommand() {
            LogHelper.logInfo(getClass(), "getLastCommand %s", deviceAddress);

            BleCommand result = commandQueue.peekFirst();

            LogHelper.logInfo(getClass(), "getLastCommand deviceAddress: %s, commandType: %s",
                    result != null ? result.getDeviceAddress() : "null",
                    result != null ? commandTypeName(result.getCommandType()) : "null");

            return result;
        }

        public void removeExtra(String key) {
            this.extras.remove(key);
        }

        /**
         * Two connections are equal only when their random ids match.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof DeviceConnection) {
                return ((DeviceConnection) o).getId() == getId();
            }
            return super.equals(o);
        }

        /**
         * The command that will run after the current head, or null with fewer than two queued.
         */
        public BleCommand peekSecondCommand() {
            if (commandQueue.size() >= 2) {
                return commandQueue.get(1);
            }

            return null;
        }

        public boolean hasExtra(String key) {
            return extras.containsKey(key);
        }

        public long getId() {
            return id;
        }

        /**
         * Same instance each time, so the runnable posted in connectDevice can be removed with
         * handler.removeCallbacks.
         */
        public Runnable getStopConnectRunnable() {
            return stopConnectRunnable;
        }


        /**
         * On expiry, closes the stored gatt and reports stop_connect; with no gatt stored it only
         * logs. The gatt field keeps the closed handle.
         */
        private final Runnable stopConnectRunnable = new Runnable() {
            @Override
            public void run() {
                LogHelper.logDebug(DeviceConnection.class, "stopConnectRunnable deviceAddress: %s", deviceAddress);

                if (gatt != null) {
                    gatt.close();
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("error_code", "stop_connect");
                    KeyId device = getDeviceInfo(deviceAddress);
                    onConnectFailed(device, getBatchType(deviceAddress), DeviceConnection.this, errorBundle);
                } else {
                    LogHelper.logDebug(DeviceConnection.class, "cant close bluetoothGatt deviceAddress: %s", deviceAddress);
                }
            }
        };

        /**
         * The live queue itself; changes made through it affect processing.
         */
        public List<BleCommand> getCommandQueue() {
            return commandQueue;
        }
    }

    /**
     * Collects commands for one device and batch type in order, each tagged with both; build()
     * yields the array for putBatchCommands or insertBatchCommands. Every public method appends at
     * the tail and returns the builder for chaining.
     */
    public class BatchBuilder {

        protected final int batchType;
        protected final KeyId device;
        protected final LinkedList<BleCommand> commands;

        public BatchBuilder(int batchType, KeyId device) {
            this.batchType = batchType;
            this.device = device;
            this.commands = new LinkedList<>();
        }

        /**
         * The address is wrapped in a KeyId with an empty second value, the same fallback
         * DeviceConnection.getDeviceInfo uses.
         */
        public BatchBuilder(int batchType, String deviceAddress) {
            this(batchType, new KeyId(deviceAddress, ""));
        }

        public int getBatchType() {
            return batchType;
        }

        public BatchBuilder sleep(long timeout) {

            addCommand(3, BleCommand.createSleep(device, batchType, timeout));
            return this;
        }

        public BatchBuilder waitFor(Bundle params) {
            addCommand(3, BleCommand.createWait(device, batchType, params));
            return this;
        }


        public BatchBuilder connect(Bundle params, long maxConnectingDuration, boolean autoConnect) {
            addCommand(3, BleCommand.createConnect(device, batchType, params, maxConnectingDuration, autoConnect));
            return this;
        }

        /**
         * deviceAddress is passed alongside the builder's own device.
         */
        public BatchBuilder waitToAppear(String deviceAddress, long maxScanningDuration, Bundle params) {
            addCommand(3, BleCommand.createWaitToAppear(device, batchType, deviceAddress, maxScanningDuration, params));
            return this;
        }


        public BatchBuilder readCharacteristic(String serviceUuid, String characteristicUuid) {
            addCommand(3, BleCommand.createRead(device, batchType, serviceUuid, characteristicUuid));
            return this;
        }


        public BatchBuilder writeCharacteristic(String serviceUuid, String characteristicUuid, Bundle params) {
            addCommand(3, BleCommand.createWrite(device, batchType, serviceUuid, characteristicUuid, params));
            return this;
        }

        public BatchBuilder setIndicator(String serviceUuid, String characteristicUuid, boolean enabled) {
            addCommand(3, BleCommand.createSetNotify(device, batchType, serviceUuid, characteristicUuid, enabled));
            return this;
        }

        /**
         * Same placement rules as DeviceConnection.enqueueCommand, applied to the builder's own
         * list.
         */
        protected void addCommand(int location, BleCommand command) {
            switch (location) {
                case 1:
                    commands.addFirst(command);
                    break;
                case 2:
                    // right after the command currently at the head
                    int insert = 0;
                    if (commands.size() > 0) {
                        insert = 1;
                    }
                    LogHelper.logInfo(getClass(), "putCommand location: %d", insert);
                    commands.add(insert, command);
                    break;
                case 3:
                    commands.addLast(command);
                    break;
            }
        }


        public BatchBuilder disconnect() {
            addCommand(3, BleCommand.createDisconnect(device, batchType));
            return this;
        }


        public BatchBuilder discoverServices(Bundle params) {
            addCommand(3, BleCommand.createDiscoverServices(device, batchType, params));
            return this;
        }


        /**
         * The zero-length array only fixes the element type; toArray allocates one of the right
         * size. The builder keeps its commands, so a later build returns them again with any added
         * since.
         */
        public BleCommand[] build() {
            BleCommand[] array = new BleCommand[0];

            return commands.toArray(array);
        }


        public BatchBuilder readRssi() {
            addCommand(3, BleCommand.createReadRssi(device, batchType));
            return this;
        }
    }
}
