/*
 * Drives a two-relay BLE device on top of BleEventHandler. Each public request method queues a
 * batch that starts with a wait command. Every GATT callback (connect, service discovery,
 * characteristic event, scan hit, timeout, disconnect) then feeds executeStep, which picks the
 * next batch by its numeric batch type until the flow disconnects. Shared state between steps
 * lives in per-connection extras: the waiting/notified rendezvous flags, the connecting and
 * discovery flags, the random challenge pair, the session key, the write counter, the latest
 * subkey and the cached relay settings. Protected writes are AES-encrypted with a session key
 * built from the random exchange and a stored PIN or PUK, and decoded values are saved through
 * AccountPreferences and announced as broadcasts. Scan results can also trigger an automatic open
 * or a nearby notification per relay.
 */
package io.nold.ble2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import io.nold.ble.BleCommand;
import io.nold.ble.BleEventHandler;
import io.nold.ble.BleException;
import io.nold.ble.BleManager;
import io.nold.ble.KeyId;
import io.nold.ble.UuidPair;
import io.nold.keychain.App;
import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.receivers.UniversalBroadcastReceiver;
import io.nold.keychain.services.TaskIntentService;
import io.nold.log.LogHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manejador de BLE para Nold Ibsec.
 */

public class NoldBleController extends BleEventHandler {

    // UUIDs necesarios internamente.
    public static final String GENERIC_ACCESS_SERVICE = toBaseUuid(0x1800);
    /**
     * Standard 16-bit assigned numbers (Device Information 0x180A, Current Time 0x1805) are
     * expanded to full UUID strings by toBaseUuid. getServiceName compares incoming UUIDs against
     * these strings ignoring case.
     */
    public static final String DEVICE_INFO_SERVICE = toBaseUuid(0x180A);
    public static final String CURRENT_TIME_SERVICE = toBaseUuid(0x1805);

    /**
     * Standard characteristic numbers, each paired with its service in the constructor's map and
     * labelled by getCharacteristicName. The batches below read model number, device name and the
     * two revisions; a serial number is decoded when an event for it arrives.
     */
    public static final String DEVICE_NAME_CHARACTERISTIC = toBaseUuid(0x2A00);
    public static final String MODEL_NUMBER_CHARACTERISTIC = toBaseUuid(0x2A24);
    public static final String FIRMWARE_REVISION_CHARACTERISTIC = toBaseUuid(0x2A26);
    public static final String HARDWARE_REVISION_CHARACTERISTIC = toBaseUuid(0x2A27);
    public static final String MANUFACTURER_NAME_CHARACTERISTIC = toBaseUuid(0x2A29);
    public static final String SERIAL_NUMBER_CHARACTERISTIC = toBaseUuid(0x2A25);

    public static final String CURRENT_TIME_CHARACTERISTIC = toBaseUuid(0x2A08);
    public static final String LOCAL_TIME_CHARACTERISTIC = toBaseUuid(0x2A09);

    static int nextRequestId = 1;
    /**
     * Holds at most one wait timeout per device. onWait registers it and executeStep removes it
     * from the handler once the awaited event arrives. The map is created lazily on first
     * registration, so code reading it must allow for null.
     */
    protected HashMap<KeyId, Runnable> pendingTimeouts;
    /**
     * Counts device-info requests per address so that requestDeviceInfo stops after three. The
     * short startScan overload sets it to null, which restarts every count, and requestDeviceInfo
     * recreates it on demand.
     */
    private HashMap<String, Integer> nameRequestCounts;

    /**
     * Initializes a new instance of the NoldBleController class.
     *
     */
    public NoldBleController() {
        // Fills the base class cache with characteristic-to-service pairs. Every characteristic
        // that the batch builders below pass with a null service UUID appears here next to its
        // service.
        cache.put(DEVICE_NAME_CHARACTERISTIC, GENERIC_ACCESS_SERVICE);
        cache.put(MODEL_NUMBER_CHARACTERISTIC, DEVICE_INFO_SERVICE);
        cache.put(FIRMWARE_REVISION_CHARACTERISTIC, DEVICE_INFO_SERVICE);
        cache.put(HARDWARE_REVISION_CHARACTERISTIC, DEVICE_INFO_SERVICE);
        cache.put(SERIAL_NUMBER_CHARACTERISTIC, DEVICE_INFO_SERVICE);
        cache.put(MANUFACTURER_NAME_CHARACTERISTIC, DEVICE_INFO_SERVICE);

        cache.put(CURRENT_TIME_CHARACTERISTIC, CURRENT_TIME_SERVICE);
        cache.put(LOCAL_TIME_CHARACTERISTIC, CURRENT_TIME_SERVICE);

        // These are the characteristics of the first custom service. getCharacteristicName labels
        // them as channel select, relay 1 and 2 state, relay 1 and 2 closed, open, mode, delay,
        // auto close, closed detection and special function.
        String SERVICE_UUID1 = "4e6f0000-6c64-4f70-656e-446576696365";
        cache.put("4e6f0100-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0101-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0102-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0103-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0104-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0110-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0111-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0112-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0113-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0114-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        cache.put("4e6f0115-6c64-4f70-656e-446576696365", SERVICE_UUID1);
        String SERVICE_UUID2 = "4e6f0000-6c64-5365-634c-617965722020";

        // These are the characteristics of the second custom service. The authentication steps use
        // its key write (0100), result (0101), access level (0102) and random exchange (0103).
        cache.put("4e6f0100-6c64-5365-634c-617965722020", SERVICE_UUID2);
        cache.put("4e6f0101-6c64-5365-634c-617965722020", SERVICE_UUID2);
        cache.put("4e6f0102-6c64-5365-634c-617965722020", SERVICE_UUID2);
        cache.put("4e6f0103-6c64-5365-634c-617965722020", SERVICE_UUID2);
        cache.put("4e6f0104-6c64-5365-634c-617965722020", SERVICE_UUID2);

        // Third service group. Its 1531 characteristic receives the DFU finish command and the IV
        // write, and events from it are only logged.
        String SERVICE_UUID3 = "00001530-1212-efde-1523-785feabcd123";
        cache.put("00001532-1212-efde-1523-785feabcd123", SERVICE_UUID3);
        cache.put("00001531-1212-efde-1523-785feabcd123", SERVICE_UUID3);
        cache.put("00001534-1212-efde-1523-785feabcd123", SERVICE_UUID3);
    }

    /**
     * Persists the decoded mode to the per-relay record. Any store exception is printed and
     * swallowed, so a storage problem does not abort the GATT callback that called it; the other
     * save helpers follow the same pattern.
     */
    private void saveMode(KeyId device, int mode) {
        try {
            getDeviceStore().setDeviceModeOfRecord(device, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports that an awaited event happened (completed=true) for the given batch. This releases
     * the rendezvous in executeStep and cancels the wait timeout; executeStep does not branch on
     * commandType, which is passed only for symmetry with the callers.
     */
    private void continueCommand(KeyId device, BleManager.DeviceConnection connection, int batchType, int commandType, Bundle b) {
        executeStep(device, connection, batchType, commandType, b, true);
    }

    /**
     * Stores the timeout so executeStep can later remove it from the handler. A second
     * registration for the same device replaces the map entry.
     */
    private void registerTimeout(KeyId device, Runnable timeout) {
        if (pendingTimeouts == null) {
            pendingTimeouts = new HashMap<>();
        }
        pendingTimeouts.put(device, timeout);
    }

    /**
     * Model number is stored per address, while mode, delay, auto close, detection and function
     * use the relay-specific KeyId record.
     */
    private void saveModelNumber(KeyId device, String modelNumber) {
        try {
            getDeviceStore().setModelNumber(device.getAddress(), modelNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a tap-to-open notification for one relay. Tapping the notification opens MainActivity
     * with its parent back stack. The Open action broadcasts
     * io.nold.keychain.action_open_from_notification to UniversalBroadcastReceiver with the
     * address and relay as extras.
     */
    private void showNearbyNotification(String deviceAddress, int relay) {
        Intent intent = new Intent(App.getInstance(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getInstance());
        stackBuilder.addNextIntentWithParentStack(intent);
        // From Android 12 (API 31) every PendingIntent must state FLAG_MUTABLE or FLAG_IMMUTABLE,
        // so that branch adds one. Older versions keep only FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                : stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), "nold_activity_channel");
        // The name defaults to an empty string. The text reads as name, space, #address, dash,
        // relay; for example "Gate #<address>-2", or " #<address>-2" when no name is stored.
        String deviceName = getDeviceStore().getDeviceName(deviceAddress, relay, "");
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(App.getInstance().getResources(), R.mipmap.ic_launcher))
                .setContentTitle("Device in nearby")
                .setContentText(deviceName + " #" + deviceAddress + "-" + relay)
                .setContentIntent(contentIntent);
        Intent openIntent = new Intent(getApp(), UniversalBroadcastReceiver.class);
        openIntent.putExtra("device_address", deviceAddress);
        openIntent.putExtra("relay", relay);
        openIntent.setAction("io.nold.keychain.action_open_from_notification");
        // The request code mixes address and relay so that each relay gets its own PendingIntent.
        // If addressToLong gives 10, relay 1 yields 21 and relay 2 yields 22, and
        // FLAG_UPDATE_CURRENT then refreshes extras only within the same relay. The modulo keeps
        // non-negative values inside int range.
        builder.addAction(R.mipmap.ic_launcher, "Open", PendingIntent.getBroadcast(getApp(), (int) ((addressToLong(deviceAddress) * 2 + relay) % 2147483647L), openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // setAutoCancel dismisses the notification when tapped. The notification id below uses
        // only the address, so a nearby notice for the other relay of the same device replaces
        // this one instead of stacking.
        builder.setAutoCancel(true);
        ((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .notify((int) (addressToLong(deviceAddress) % 2147483647L), builder.build());
    }

    /**
     * Returns true and broadcasts key_expired when the key can't be used. That happens when it is
     * flagged expired and is not an ownership key, or when a positive expiration time lies in the
     * past; in the second case the expired flag is also written back. An expiration of 0 means
     * none, and the time check applies to ownership keys too.
     */
    private boolean checkKeyExpired(KeyId device) {
        AccountPreferences deviceStore = getDeviceStore();
        boolean unlimited = deviceStore.isOwnership(device.getAddress(), device.getRelay(), false);
        boolean expired = deviceStore.isExpired(device.getAddress(), device.getRelay(), false);
        long expirationTime = deviceStore.getExpirationDate(device.getAddress(), device.getRelay(), 0L);
        if (!unlimited && expired) {
            sendKeyExpired(device);
            return true;
        }
        if (expirationTime > 0L && expirationTime < System.currentTimeMillis()) {
            deviceStore.setExpired(device.getAddress(), device.getRelay(), true);
            sendKeyExpired(device);
            return true;
        }
        return false;
    }

    /**
     * Only the KeyId is sent, and receivers take address and relay from it.
     */
    private void sendKeyExpired(KeyId device) {
        Bundle d = new Bundle();
        d.putParcelable("key_id", device);
        sendBroadcast("io.nold.keychain.action_key_expired", d);
    }

    /**
     * Runs the next step of a batch. A step only runs once its waiting/notified flags allow it;
     * otherwise the missing flag is recorded and the step is resumed later.
     */
    private boolean executeStep(KeyId device, BleManager.DeviceConnection connection, int batchType, int commandType, Bundle b, boolean completed) {
        // The flags are stored per batch type on the connection, and -1 means the batch never set
        // them. Helpers that set both to 1 let the step run on the first event. Helpers that set
        // both to 0 make it wait for both onWait and a completion.
        int waiting = connection.getInt("waiting" + String.valueOf(batchType), -1);
        int notified = connection.getInt("notified" + String.valueOf(batchType), -1);
        // A completion means the awaited event came in. The 8 s fallback that onWait posted for
        // this device is therefore cancelled before it can drop the current command.
        if (completed) {
            HashMap<KeyId, Runnable> timeouts = pendingTimeouts;
            if (timeouts != null) {
                Runnable timeout = timeouts.get(device);
                handler.removeCallbacks(timeout);
                pendingTimeouts.remove(device);
            }
        }

        // The step proceeds only when the other half of the rendezvous is already recorded. Trace
        // with flags 0/0: onWait arrives (completed=false), notified is 0, so waiting becomes 1
        // and false is returned; the later completion then sees waiting==1 and runs the step. In
        // the reverse order the completion sets notified=1 and the later onWait runs it. With
        // flags 1/1 the third clause lets either event through at once.
        if (!(notified == 1 && !completed || waiting == 1 && completed || waiting == 1 && notified == 1)) {
            if (!completed) {
                connection.setInt("waiting" + String.valueOf(batchType), 1);
                return false;
            }
            connection.setInt("notified" + String.valueOf(batchType), 1);
            return true;
        }

        // Batch 0 is the device-info probe queued by requestDeviceInfo. Once the connection is up
        // it discovers services and continues as batch 1.
        if (batchType == 0) {
            commandDiscoverServices(device, connection, b, 1);
            return true;
        }

        // Decides whether the device is supported from the discovered services: both custom
        // services must be present. A supported device gets batch 2, which reads model number,
        // name and both revisions plus RSSI. Any other device is flagged is_not_supported (which
        // makes requestDeviceInfo skip it from then on), announced as unknown and disconnected
        // under batch 9.
        if (batchType == 1) {
            String address = device.getAddress();
            // The service list comes from the GATT stored on the connection. UUID.toString yields
            // lower-case hex, which matches the lower-case literals compared below.
            List<BluetoothGattService> services = getOrCreateConnection(address).getGatt().getServices();
            List<String> serviceUuids = new ArrayList<>();
            for (BluetoothGattService service : services) {
                serviceUuids.add(service.getUuid().toString());
            }
            if (serviceUuids.contains("4e6f0000-6c64-4f70-656e-446576696365")
                    && serviceUuids.contains("4e6f0000-6c64-5365-634c-617965722020")) {
                LogHelper.logInfo(getClass(), "IT IS NOLD OPEN DEVICE");
                BleManager.BatchBuilder builder = new BleManager.BatchBuilder(2, device);
                Bundle d = new Bundle();
                builder.readCharacteristic(null, MODEL_NUMBER_CHARACTERISTIC)
                        .readCharacteristic(null, DEVICE_NAME_CHARACTERISTIC)
                        .readCharacteristic(null, HARDWARE_REVISION_CHARACTERISTIC)
                        .readCharacteristic(null, FIRMWARE_REVISION_CHARACTERISTIC)
                        .readRssi()
                        .waitFor(d);
                // Both flags are set so batch 2 runs as soon as its wait command is reached,
                // without waiting for another completion.
                connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
                connection.setInt("notified" + String.valueOf(builder.getBatchType()), 1);
                insertBatchCommands(builder.build());
            } else {
                LogHelper.logInfo(getClass(), "IT IS NOT NOLD DEVICE");
                getOrCreateConnection(address).setBoolean("is_not_supported", true);
                Bundle d = new Bundle();
                d.putString("device_address", device.getAddress());
                sendBroadcast("io.nold.keychain.action_unknown_device_found", d);
                BleManager.BatchBuilder builder = new BleManager.BatchBuilder(9, device);
                builder.disconnect().sleep(100L);
                insertBatchCommands(builder.build());
            }
            // Finishes the current command (the one whose event led here) and lets the queue run
            // the batch just inserted.
            connection.pollCommand();
            connection.processCommandQueue();
            return true;
        }

        // The result is reported only if the link is still up. Values come from extras filled by
        // dispatchCharacteristicEvent during batch 2's reads; a read that did not arrive leaves 0
        // or the fallback name.
        if (batchType == 2) {
            if (getConnectionState(device.getAddress()) == BluetoothProfile.STATE_CONNECTED) {
                Bundle d = new Bundle();
                d.putString("device_address", device.getAddress());
                int modelNumberCode = connection.getInt("model_number_code", 0);
                int rssi = connection.getInt("rssi", 0);
                String deviceName = connection.getString("device_name", "Nold Opennn");
                d.putInt("model_number", modelNumberCode);
                d.putInt("rssi", rssi);
                d.putString("device_name", deviceName);
                sendBroadcast("io.nold.keychain.action_nold_device_found", d);
                BleManager.BatchBuilder builder = new BleManager.BatchBuilder(9, device);
                builder.disconnect().sleep(100L);
                insertBatchCommands(builder.build());
            }
            connection.pollCommand();
            connection.processCommandQueue();
            return true;
        }

        // Batch 3 has no follow-up here; it returns true and leaves the current command in place.
        if (batchType == 3) {
            return true;
        }

        // Every case either returns or breaks to finish the current command.
        switch (batchType) {
            // Settings flow, entered from requestDeviceSettings. Each entry step skips stages
            // already done on this connection, so a connected link with PIN-level access (1 or
            // more) goes straight to readSettings. Otherwise the chain runs scan (21), connect
            // (22), discover (23), random exchange (24) and PIN login (25).
            case 20:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 21);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 23);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 24);
                } else if (connection.getInt("access_level", 0) >= 1) {
                    readSettings(device, connection, b);
                }
                return true;
            // After the scan wait, appeared is true only if cancelPendingCallback saw the device.
            // On a scan timeout it is false, and the break finishes the batch without connecting.
            case 21:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 22);
                    return true;
                }
                break;
            // The xx02 steps follow a connect event handled in onConnectionStateChanged. They
            // start service discovery, whose completion re-enters at xx03.
            case 22:
                commandDiscoverServices(device, connection, b, 23);
                return true;
            case 23:
                commandGetRandom(device, connection, b, 24);
                return true;
            // The PIN login is sent only once the random exchange has produced random_old. Without
            // it the step only logs and leaves the current command for a later event or the wait
            // timeout.
            case 24:
                if (connection.getByteArray("random_old") != null) {
                    commandGetPinAccess(device, connection, b, 25);
                } else {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                }
                return true;
            // Continuations here come from access-level and result events. Access 1 or more means
            // the PIN was accepted, a result of 128 is handled as a wrong PIN, and anything else
            // waits for the next event.
            case 25: {
                int accessLevel = connection.getInt("access_level", 0);
                int result = connection.getInt("result", 0);
                if (accessLevel >= 1) {
                    readSettings(device, connection, b);
                } else if (result == 128) {
                    handleWrongPin(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                }
                return true;
            }
            // readSettings inserts its batch as type 26, so events during that batch land here and
            // leave the queue untouched.
            case 26:
                return true;

            // PUK-setting flow from setPuk. The connected shortcut needs access level 3 or more
            // here, whereas the settings flow at 20 accepts 1.
            case 1000:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 1001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 1003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 1004);
                } else if (connection.getInt("access_level", 0) >= 3) {
                    readSettings(device, connection, b);
                }
                return true;
            case 1001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 1002);
                    return true;
                }
                break;
            case 1002:
                commandDiscoverServices(device, connection, b, 1003);
                return true;
            // The get_random marker records that this random request came from the 1003 step. Step
            // 1004 consumes and removes it, so a second arrival at 1004 for the same exchange only
            // logs.
            case 1003:
                connection.setInt("get_random" + String.valueOf(1003), 1);
                commandGetRandom(device, connection, b, 1004);
                return true;
            // Passes the random pair to the background service to fetch a new PUK. The flow
            // resumes only when setPukContinue gains master-PUK access as batch 1005.
            case 1004: {
                int getRandom = connection.getInt("get_random" + String.valueOf(1003), 0);
                connection.removeExtra("get_random" + String.valueOf(1003));
                if (getRandom == 1) {
                    sendSetPuk(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "Get random again!");
                }
                return true;
            }
            // Step 1005 writes the new PUK as raw bytes and 1006 writes the new PIN the same way.
            // Step 1007 tells the service that the PUK was stored and disconnects under 1008.
            case 1005:
                commandSetPukAccessByEncoded(device, connection, b, 1006);
                return true;
            case 1006:
                commandSetPinAccess(device, connection, b, 1007);
                return true;
            case 1007:
                TaskIntentService.patchPuk(App.getInstance(), device);
                uninit(device, connection, 1008);
                return true;

            // Relay toggle flow from toggleRelay and openAndDisconnect. The expiry rules are the
            // same as checkKeyExpired's, written out inline.
            case 2000: {
                AccountPreferences deviceStore = getDeviceStore();
                AppUtils.getBoolean(b, "without_scan", false);
                boolean unlimited = deviceStore.isOwnership(device.getAddress(), device.getRelay(), false);
                boolean expired = deviceStore.isExpired(device.getAddress(), device.getRelay(), false);
                long expirationTime = deviceStore.getExpirationDate(device.getAddress(), device.getRelay(), 0L);
                boolean directMode = deviceStore.getBoolean("direct_mode", false);
                if (!unlimited && expired) {
                    sendKeyExpired(device);
                    return true;
                }
                if (expirationTime > 0L && expirationTime < System.currentTimeMillis()) {
                    deviceStore.setExpired(device.getAddress(), device.getRelay(), true);
                    sendKeyExpired(device);
                    return true;
                }
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    // With direct_mode in the store, a disconnected device is connected at once
                    // (2002) instead of first waiting for it to appear in a scan (2001).
                    if (directMode) {
                        commandConnect(device, connection, b, 2002);
                    } else {
                        queueScanCommand(device, connection, b, 2001);
                    }
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 2003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 2004);
                } else if (connection.getInt("access_level", 0) >= 1) {
                    // With access already granted, setRelay runs as batch 2005. That step then
                    // sees access 1 or more and runs setRelay again as 2006, which in turn writes
                    // the open state.
                    setRelay(device, connection, b, 2005);
                }
                return true;
            }
            case 2001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 2002);
                    return true;
                }
                break;
            case 2002:
                commandDiscoverServices(device, connection, b, 2003);
                return true;
            case 2003:
                connection.setInt("get_random" + String.valueOf(2003), 1);
                commandGetRandom(device, connection, b, 2004);
                return true;
            // Online keys (the online flag in the request, or a stored key type of "online" in any
            // case) skip the stored PIN. Their random pair goes to the service, which later calls
            // continueGetPinForOnlineKey to log in as batch 2005. Offline keys log in with the
            // stored PIN straight away.
            case 2004: {
                int getRandom = connection.getInt("get_random" + String.valueOf(2003), 0);
                connection.removeExtra("get_random" + String.valueOf(2003));
                if (getRandom != 1) {
                    LogHelper.logDebug(getClass(), "Get random again!");
                    return true;
                }
                if (connection.getByteArray("random_old") == null) {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                    return true;
                }
                boolean online = AppUtils.getBoolean(b, "online", false);
                String keyType = getDeviceStore().getType(device.getAddress(), device.getRelay());
                if (!online && !"online".equalsIgnoreCase(keyType)) {
                    commandGetPinAccess(device, connection, b, 2005);
                } else {
                    sendResetPukRetry(device, connection, b);
                }
                return true;
            }
            // PIN accepted: select the relay and read any missing settings before opening. A
            // result of 128 is a wrong PIN; otherwise the step waits for the next access or result
            // event.
            case 2005: {
                int accessLevel = connection.getInt("access_level", 0);
                int result = connection.getInt("result", 0);
                if (accessLevel >= 1) {
                    setRelay(device, connection, b, 2006);
                } else if (result == 128) {
                    handleWrongPin(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                }
                return true;
            }
            // function is the special-function value read for this relay. A value of 1 diverts to
            // notifyPoolMode instead of opening, unless the caller passed without_pool_not.
            case 2006: {
                int accessLevel = connection.getInt("access_level", 0);
                int result = connection.getInt("result", 0);
                int function = connection.getInt("function" + String.valueOf(device.getRelay()), 0);
                boolean withoutPoolNotification = AppUtils.getBoolean(b, "without_pool_not", false);
                if (accessLevel >= 1) {
                    if (function == 1 && !withoutPoolNotification) {
                        notifyPoolMode(device, connection, b);
                    } else {
                        commandSetOpenState(device, connection, b, 2007);
                    }
                } else if (result == 128) {
                    handleWrongPin(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                }
                return true;
            }
            // Background requests re-broadcast their params. With both set and relay 1, setRelay
            // runs for relay 2 as 2006, so 2007 is reached again for relay 2, where the both
            // branch no longer applies. For example, openAndDisconnect with a relay-1 KeyId and
            // two relay arguments opens relay 1, then relay 2, then disconnects unless
            // keep-connected is on.
            case 2007: {
                if (AppUtils.getBoolean(b, "bg", false)) {
                    sendBroadcast("io.nold.keychain.action_background_open", b);
                }
                boolean both = AppUtils.getBoolean(b, "both", false);
                boolean disconnect = AppUtils.getBoolean(b, "disconnect", false);
                if (both && device.getRelay() == 1) {
                    setRelay(new KeyId(device.getAddress(), device.getName(), 2), connection, b, 2006);
                    return true;
                }
                // The disconnect batch reuses the current batch type. The break then finishes the
                // current command so that the inserted sleep/disconnect can run.
                if (disconnect && !getDeviceStore().isKeepConnected()) {
                    BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
                    builder.sleep(100L);
                    builder.disconnect();
                    builder.sleep(100L);
                    insertBatchCommands(builder.build());
                }
                break;
            }

            // Same staging as 2000 but without a relay-select stage: once authenticated it writes
            // the open state directly as 2106. The expiry check goes through checkKeyExpired.
            case 2100:
                if (checkKeyExpired(device)) {
                    return true;
                }
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 2101);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 2103);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 2104);
                } else if (connection.getInt("access_level", 0) >= 1) {
                    commandSetOpenState(device, connection, b, 2106);
                }
                return true;
            case 2101:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 2102);
                    return true;
                }
                break;
            case 2102:
                commandDiscoverServices(device, connection, b, 2103);
                return true;
            case 2103:
                connection.setInt("get_random" + String.valueOf(2103), 1);
                commandGetRandom(device, connection, b, 2104);
                return true;
            // Step 2104 always hands the random pair to sendResetPukRetry, the online-key path,
            // once random_old is present.
            case 2104: {
                int getRandom = connection.getInt("get_random" + String.valueOf(2103), 0);
                connection.removeExtra("get_random" + String.valueOf(2103));
                if (getRandom == 1) {
                    if (connection.getByteArray("random_old") != null) {
                        sendResetPukRetry(device, connection, b);
                    } else {
                        LogHelper.logDebug(getClass(), "waiting for notify...");
                    }
                } else {
                    LogHelper.logDebug(getClass(), "Get random again!");
                }
                return true;
            }
            case 2105: {
                int accessLevel = connection.getInt("access_level", 0);
                int result = connection.getInt("result", 0);
                if (accessLevel >= 1) {
                    commandSetOpenState(device, connection, b, 2106);
                } else if (result == 128) {
                    handleWrongPin(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                }
                return true;
            }
            case 2106:
                return true;

            // Connects directly without a scan. After the open-state write at 2206, it queues its
            // own disconnect as 2207.
            case 2200:
                if (checkKeyExpired(device)) {
                    return true;
                }
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    commandConnect(device, connection, b, 2202);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 2203);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 2204);
                } else if (connection.getInt("access_level", 0) >= 1) {
                    commandSetOpenState(device, connection, b, 2206);
                }
                return true;
            case 2202:
                commandDiscoverServices(device, connection, b, 2203);
                return true;
            case 2203:
                connection.setInt("get_random" + String.valueOf(2203), 1);
                commandGetRandom(device, connection, b, 2204);
                return true;
            case 2204: {
                int getRandom = connection.getInt("get_random" + String.valueOf(2203), 0);
                connection.removeExtra("get_random" + String.valueOf(2203));
                if (getRandom == 1) {
                    if (connection.getByteArray("random_old") != null) {
                        commandGetPinAccess(device, connection, b, 2205);
                    } else {
                        LogHelper.logDebug(getClass(), "waiting for notify...");
                    }
                } else {
                    LogHelper.logDebug(getClass(), "Get random again!");
                }
                return true;
            }
            case 2205: {
                int accessLevel = connection.getInt("access_level", 0);
                int result = connection.getInt("result", 0);
                if (accessLevel >= 1) {
                    commandSetOpenState(device, connection, b, 2206);
                } else if (result == 128) {
                    handleWrongPin(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                }
                return true;
            }
            case 2206:
                commandDisconnect(device, connection, b, 2207);
                return true;

            // Proceeds only on an existing connection; otherwise the break finishes the batch. Its
            // later stages reuse batch types 2003, 2004 and 2005, so the flow continues in the
            // 2000 toggle chain from there.
            case 2300:
                if (checkKeyExpired(device)) {
                    return true;
                }
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    break;
                }
                if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 2003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 2004);
                } else if (connection.getInt("access_level", 0) >= 1) {
                    setRelay(device, connection, b, 2005);
                }
                return true;

            // DFU flow from startDfu. A connected link with access 3 or more skips straight to the
            // finish write.
            case 3000:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 3001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 3003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 3004);
                } else if (connection.getInt("access_level", 0) >= 3) {
                    sendDfuFinish(device, connection, b);
                }
                return true;
            case 3001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 3002);
                    return true;
                }
                break;
            case 3002:
                commandDiscoverServices(device, connection, b, 3003);
                return true;
            case 3003:
                commandGetRandom(device, connection, b, 3004);
                return true;
            // The random pair goes to the service's DFU start. continueDfu later gains master-PUK
            // access as 3005, whose step sends the finish write and disconnects.
            case 3004:
                sendDfu(device, connection, b);
                return true;
            case 3005:
                sendDfuFinish(device, connection, b);
                return true;

            // IV flow from setIv, run against the incremented address. It needs no authentication,
            // only discovered services.
            case 4000:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 4001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 4003);
                } else {
                    setIvSocket(device, connection, b, 4004);
                }
                return true;
            case 4001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 4002);
                    return true;
                }
                break;
            case 4002:
                commandDiscoverServices(device, connection, b, 4003);
                return true;
            case 4003:
                setIvSocket(device, connection, b, 4004);
                return true;

            // PIN-setting flow. Step 5004 logs in with the stored PUK, and 5005 continues only at
            // access level exactly 2, writing the PIN under the PUK. Step 5006 reports success and
            // disconnects when the result is 1.
            case 5000:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 5001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 5003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 5004);
                } else if (connection.getInt("access_level", 0) >= 2) {
                    readSettings(device, connection, b);
                }
                return true;
            // This scan step returns true whether or not the device appeared, so when it did not,
            // the current command stays at the head of the queue.
            case 5001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 5002);
                }
                return true;
            case 5002:
                commandDiscoverServices(device, connection, b, 5003);
                return true;
            case 5003:
                commandGetRandom(device, connection, b, 5004);
                return true;
            case 5004:
                commandGetPukAccess(device, connection, b, 5005);
                return true;
            case 5005:
                if (connection.getInt("access_level", 0) == 2) {
                    setPinAccessWithPuk(device, connection, b, 5006);
                }
                return true;
            case 5006:
                if (connection.getInt("result", 0) == 1) {
                    TaskIntentService.patchPin(App.getInstance(), device);
                    uninit(device, connection, 5007);
                    return true;
                }
                break;
            // Reached through setPinContinue after PUK login with raw bytes. It writes the raw PIN
            // and rejoins the result check at 5006.
            case 5009:
                commandSetPinAccess(device, connection, b, 5006);
                return true;

            // Settings-write flow from setDeviceMode, needing PUK-level access (2 or more). Step
            // 6004 logs in with the stored PUK, and 6005 writes the settings without re-checking
            // the resulting level.
            case 6000:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 6001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 6003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 6004);
                } else if (connection.getInt("access_level", 0) >= 2) {
                    commandSetDeviceMode(device, connection, b, 6006);
                }
                return true;
            case 6001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 6002);
                    return true;
                }
                break;
            case 6002:
                commandDiscoverServices(device, connection, b, 6003);
                return true;
            case 6003:
                commandGetRandom(device, connection, b, 6004);
                return true;
            case 6004:
                commandGetPukAccess(device, connection, b, 6005);
                return true;
            case 6005:
                commandSetDeviceMode(device, connection, b, 6006);
                return true;

            // Firmware-info flow. It reads only standard characteristics and needs no
            // authentication.
            case 8000:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 8001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 8003);
                } else {
                    commandFirmwareInfo(device, connection, b, 8004);
                }
                return true;
            case 8001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 8002);
                    return true;
                }
                break;
            case 8002:
                commandDiscoverServices(device, connection, b, 8003);
                return true;
            case 8003:
                commandFirmwareInfo(device, connection, b, 8004);
                return true;
            // The values come from the revision and model reads that commandFirmwareInfo put ahead
            // of its wait command, so they are in the extras when the wait releases. A failed read
            // leaves null. The disconnect is queued before the service is told.
            case 8004: {
                String hardwareRevision = connection.getString("hardware_revision", null);
                String modelNumber = connection.getString("model_number", null);
                String firmwareRevision = connection.getString("firmware_revision", null);
                BleManager.BatchBuilder builder = new BleManager.BatchBuilder(8005, device);
                builder.disconnect().sleep(100L);
                insertBatchCommands(builder.build());
                connection.pollCommand();
                connection.processCommandQueue();
                TaskIntentService.sendFirmwareInfo(App.getInstance(), device, modelNumber, hardwareRevision, firmwareRevision);
                return true;
            }

            // PUK-reset flow from resetPuk. The connected shortcut with access 3 or more only
            // reads settings.
            case 9000:
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 9001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 9003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 9004);
                } else if (connection.getInt("access_level", 0) >= 3) {
                    readSettings(device, connection, b);
                }
                return true;
            case 9001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 9002);
                    return true;
                }
                break;
            case 9002:
                commandDiscoverServices(device, connection, b, 9003);
                return true;
            case 9003:
                connection.setInt("get_random" + String.valueOf(9003), 1);
                commandGetRandom(device, connection, b, 9004);
                return true;
            case 9004: {
                int getRandom = connection.getInt("get_random" + String.valueOf(9003), 0);
                connection.removeExtra("get_random" + String.valueOf(9003));
                if (getRandom == 1) {
                    sendResetPuk(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "Get random again!");
                }
                return true;
            }
            // get_result markers chain 9005 to 9006 to 9007 the same way get_random does. Each
            // stage acts once per write, and a repeated arrival only logs.
            case 9005:
                connection.setInt("get_result" + String.valueOf(9005), 1);
                commandSetPukAccessByEncoded(device, connection, b, 9006);
                return true;
            case 9006: {
                int getResult = connection.getInt("get_result" + String.valueOf(9005), 0);
                connection.removeExtra("get_result" + String.valueOf(9005));
                if (getResult == 1) {
                    connection.setInt("get_result" + String.valueOf(9006), 1);
                    commandSetPinAccess(device, connection, b, 9007);
                } else {
                    LogHelper.logDebug(getClass(), "Get result again!");
                }
                return true;
            }
            // Both writes succeeded: announce puk_writed with the flow's params, tell the service,
            // and disconnect under 9008.
            case 9007: {
                int getResult = connection.getInt("get_result" + String.valueOf(9006), 0);
                connection.removeExtra("get_result" + String.valueOf(9006));
                if (getResult == 1) {
                    sendBroadcast("io.nold.keychain.action_puk_writed", b);
                    TaskIntentService.patchPuk(App.getInstance(), device);
                    uninit(device, connection, 9008);
                } else {
                    LogHelper.logDebug(getClass(), "Get result again!");
                }
                return true;
            }

            // Scan-based open without relay selection. It logs in with the stored PIN at 10005 and
            // writes the open state as 10006, which has no further step.
            case 10000:
                if (checkKeyExpired(device)) {
                    return true;
                }
                if (getConnectionState(device.getAddress()) != BluetoothProfile.STATE_CONNECTED) {
                    queueScanCommand(device, connection, b, 10001);
                } else if (!connection.getBoolean("services_discovered", false)) {
                    commandDiscoverServices(device, connection, b, 10003);
                } else if (connection.getInt("access_level", 0) <= 0) {
                    commandGetRandom(device, connection, b, 10004);
                } else if (connection.getInt("access_level", 0) >= 1) {
                    commandSetOpenState(device, connection, b, 10006);
                }
                return true;
            case 10001:
                if (connection.getBoolean("appeared", false)) {
                    commandConnect(device, connection, b, 10002);
                    return true;
                }
                break;
            case 10002:
                commandDiscoverServices(device, connection, b, 10003);
                return true;
            case 10003:
                connection.setInt("get_random" + String.valueOf(10003), 1);
                commandGetRandom(device, connection, b, 10004);
                return true;
            case 10004: {
                int getRandom = connection.getInt("get_random" + String.valueOf(10003), 0);
                connection.removeExtra("get_random" + String.valueOf(10003));
                if (getRandom == 1) {
                    if (connection.getByteArray("random_old") != null) {
                        commandGetPinAccess(device, connection, b, 10005);
                    } else {
                        LogHelper.logDebug(getClass(), "waiting for notify...");
                    }
                } else {
                    LogHelper.logDebug(getClass(), "Get random again!");
                }
                return true;
            }
            case 10005: {
                int accessLevel = connection.getInt("access_level", 0);
                int result = connection.getInt("result", 0);
                if (accessLevel >= 1) {
                    commandSetOpenState(device, connection, b, 10006);
                    return true;
                }
                if (result == 128) {
                    handleWrongPin(device, connection, b);
                } else {
                    LogHelper.logDebug(getClass(), "waiting for notify...");
                }
                return true;
            }
            case 10006:
                return true;

            // Unknown batch types return false and leave the current command where it is.
            default:
                return false;
        }

        // Reached only through a break: the current command is finished and the queue moves on.
        connection.pollCommand();
        connection.processCommandQueue();
        return true;
    }

    /**
     * Lays out the 16-byte plaintext for a protected write: value little-endian in bytes 0–3,
     * counter little-endian in bytes 8–11, zeros elsewhere. Example: counter 2 and value 5 give 05
     * 00 00 00 00 00 00 00 02 00 00 00 00 00 00 00.
     */
    private byte[] buildDataBlock(int counter, int value) {
        byte[] counterBytes = intToBytes(counter);
        byte[] valueBytes = intToBytes(value);
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) {
            block[i] = 0;
        }
        for (int i = 0; i < valueBytes.length; i++) {
            block[i] = valueBytes[i];
        }
        for (int i = 0; i < counterBytes.length; i++) {
            block[i + 8] = counterBytes[i];
        }
        return block;
    }

    /**
     * Produces the per-write subkey as AES-ECB of counterBlock(counter) under the session key. For
     * example, counter 1 encrypts 01 00 00 00 followed by twelve zeros. The session key from
     * deriveSessionKey is 16 bytes, which is AES-128.
     */
    private byte[] encryptBlock(int counter, byte[] key) {
        byte[] encrypted = null;
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            cipher = null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            cipher = null;
        }
        byte[] block = counterBlock(counter);
        SecretKeySpec spec = new SecretKeySpec(key, "AES/ECB/NoPadding");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            encrypted = cipher.doFinal(block);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * XORs the first 16 bytes of each array. Both inputs need at least 16 bytes, otherwise an
     * ArrayIndexOutOfBoundsException is thrown, and extra bytes are ignored. Example: 0x0F ^ 0xFF
     * gives 0xF0.
     */
    public static byte[] xorBlocks(byte[] first, byte[] second) {
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (byte) (first[i] ^ second[i]);
        }
        return result;
    }

    /**
     * Interleaves the first 8 bytes of each random, new first: n0,o0,n1,o1,…,n7,o7. That block is
     * then mixed with the PIN or PUK through doubleEncrypt to give the session key. Both randoms
     * need at least 8 bytes.
     */
    public static byte[] deriveSessionKey(byte[] randomNew, byte[] randomOld, byte[] keyData) {
        byte[] interleaved = new byte[16];
        for (int i = 0; i < 8; i++) {
            int index = i * 2;
            interleaved[index] = randomNew[i];
            interleaved[index + 1] = randomOld[i];
        }
        return doubleEncrypt(interleaved, keyData);
    }

    /**
     * Stores the raw number, while the connection extras keep only whether it equals 1.
     */
    private void saveAutoClose(KeyId device, int autoClose) {
        try {
            getDeviceStore().setAutoCloseOfRecord(device, autoClose);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveHardwareRevision(KeyId device, String hardwareRevision) {
        try {
            getDeviceStore().setHardwareRevision(device.getAddress(), hardwareRevision);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two AES-ECB rounds. The first key is data XOR key, which encrypts key to give a second key;
     * that second key then encrypts data to give the result. With NoPadding, both inputs must be
     * 16 bytes here: key is the second AES plaintext, and data is both the XOR input and the final
     * plaintext.
     */
    public static byte[] doubleEncrypt(byte[] data, byte[] key) {
        byte[] firstKey = xorBlocks(data, key);
        byte[] result = null;
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            cipher = null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            cipher = null;
        }
        SecretKeySpec spec = new SecretKeySpec(firstKey, "AES/ECB/NoPadding");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, spec);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] secondKey;
        try {
            secondKey = cipher.doFinal(key);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            secondKey = null;
        } catch (BadPaddingException e) {
            e.printStackTrace();
            secondKey = null;
        }
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKeySpec spec2 = new SecretKeySpec(secondKey, "AES/ECB/NoPadding");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, spec2);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            result = cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a decoded 16-byte block as a little-endian int from its first 4 bytes. bytesToInt
     * ignores bytes 4–7 of the copy. Example: 2C 01 00 00 … gives 300.
     */
    private int decodeCharacteristicValue(byte[] data) {
        byte[] head = new byte[8];
        System.arraycopy(data, 0, head, 0, 8);
        return bytesToInt(head);
    }

    private void saveDetection(KeyId device, int detection) {
        try {
            getDeviceStore().setDetectionOfRecord(device, detection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveFirmwareRevision(KeyId device, String firmwareRevision) {
        try {
            getDeviceStore().setFirmwareRevision(device.getAddress(), firmwareRevision);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void savePulseDelay(KeyId device, int pulseDelay) {
        try {
            getDeviceStore().setPulseDelayOfRecord(device, pulseDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveFunction(KeyId device, int function) {
        try {
            getDeviceStore().setFunctionOfRecord(device, function);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a characteristic UUID to a readable label, comparing without regard to case. Any other
     * UUID returns a text that contains it.
     */
    public static String getCharacteristicName(String uuid) {
        if (DEVICE_NAME_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
            return "DeviceName";
        }
        if (MODEL_NUMBER_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
            return "ModelNumber";
        }
        if (FIRMWARE_REVISION_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
            return "FirmwareRevision";
        }
        if (HARDWARE_REVISION_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
            return "HardwareRevision";
        }
        if (MANUFACTURER_NAME_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
            return "ManufacturerName";
        }
        if ("4e6f0100-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldChSelect";
        }
        if ("4e6f0101-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldCh1State";
        }
        if ("4e6f0102-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldCh2State";
        }
        if ("4e6f0103-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldCh1Closed";
        }
        if ("4e6f0104-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldCh2Closed";
        }
        if ("4e6f0110-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldOpen";
        }
        if ("4e6f0111-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldMode";
        }
        if ("4e6f0112-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldDelay";
        }
        if ("4e6f0113-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldAutoClose";
        }
        if ("4e6f0114-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldEnableClosedDet";
        }
        if ("4e6f0115-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldSpecialFunction";
        }
        if ("4e6f0100-6c64-5365-634c-617965722020".equalsIgnoreCase(uuid)) {
            return "NoldKey";
        }
        if ("4e6f0101-6c64-5365-634c-617965722020".equalsIgnoreCase(uuid)) {
            return "NoldResult";
        }
        if ("4e6f0102-6c64-5365-634c-617965722020".equalsIgnoreCase(uuid)) {
            return "NoldAccessLevel";
        }
        if ("4e6f0103-6c64-5365-634c-617965722020".equalsIgnoreCase(uuid)) {
            return "NoldRandomExchange";
        }
        if ("4e6f0104-6c64-5365-634c-617965722020".equalsIgnoreCase(uuid)) {
            return "NoldDFM";
        }
        if (SERIAL_NUMBER_CHARACTERISTIC.equalsIgnoreCase(uuid)) {
            return "SerialNumber";
        }
        return "Unknown characteristicUuid: " + uuid;
    }

    /**
     * Marks the address with local status wrong_pin, which a later access-level event above 0
     * clears. It adds key and address to the caller's bundle before broadcasting. It then queues a
     * disconnect batch of type 0 and finishes the current command so the disconnect runs.
     */
    private void handleWrongPin(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        LogHelper.logWarning(getClass(), "wrongPin");
        b.putParcelable("key_id", device);
        b.putString("device_address", device.getAddress());
        getDeviceStore().setLocalStatus(device.getAddress(), "wrong_pin");
        sendBroadcast("io.nold.keychain.action_wrong_pin", b);
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(0, device);
        builder.disconnect().sleep(100L);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Maps a service UUID to a readable label, ignoring case. Any other UUID returns a text that
     * contains it.
     */
    public static String getServiceName(String uuid) {
        if (GENERIC_ACCESS_SERVICE.equalsIgnoreCase(uuid)) {
            return "GenericAccessProfileService";
        }
        if (DEVICE_INFO_SERVICE.equalsIgnoreCase(uuid)) {
            return "DeviceInformationProfileService";
        }
        if (CURRENT_TIME_SERVICE.equalsIgnoreCase(uuid)) {
            return "CurrentTimeService";
        }
        if ("69426c75-6520-7072-6f64-756374731000".equalsIgnoreCase(uuid)) {
            return "IbsecService";
        }
        if ("4e6f0000-6c64-4f70-656e-446576696365".equalsIgnoreCase(uuid)) {
            return "NoldOpenService";
        }
        if ("4e6f0000-6c64-5365-634c-617965722020".equalsIgnoreCase(uuid)) {
            return "NoldAuthService";
        }
        return "Unknown serviceUuid: " + uuid;
    }

    /**
     * Finishes the current command without opening. The relay's closed reading, or -1 if none was
     * read on this connection, is broadcast under the battery_low key.
     */
    private void notifyPoolMode(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        int closed = connection.getInt("closed" + device.getRelay(), -1);
        connection.pollCommand();
        connection.processCommandQueue();
        Bundle d = new Bundle();
        d.putParcelable("key_id", device);
        d.putInt("battery_low", closed);
        sendBroadcast("io.nold.keychain.action_pool_mode", d);
    }

    /**
     * setIv targets the address one above the given one, and setIvSocket reads the IV stored under
     * decrementHexId of that target. Both go through addressToLong and longToMacAddress.
     */
    public static String incrementHexId(String address) {
        return longToMacAddress(addressToLong(address) + 1L);
    }

    public static String decrementHexId(String address) {
        return longToMacAddress(addressToLong(address) - 1L);
    }

    /**
     * A 16-byte block holding only the counter, little-endian in bytes 0–3; it is the plaintext
     * that encryptBlock turns into a subkey.
     */
    private byte[] counterBlock(int counter) {
        byte[] counterBytes = intToBytes(counter);
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) {
            block[i] = 0;
        }
        for (int i = 0; i < counterBytes.length; i++) {
            block[i] = counterBytes[i];
        }
        return block;
    }

    /**
     * A new AccountPreferences wrapper is built on every call, and the controller keeps no
     * reference to it.
     */
    private AccountPreferences getDeviceStore() {
        return new AccountPreferences(getApp());
    }

    /**
     * Maneja inicio de scan.
     */
    public synchronized void startScan(int request, int duration, UuidPair... filters) throws BleException {
        // Restarts the per-address device-info counts, so each new scan again allows three
        // requests per address. It then delegates with no command and type 0.
        LogHelper.logInfo(getClass(), "startScan duration: %d", duration);
        nameRequestCounts = null;
        LogHelper.logInfo(getClass(), "does this work? startScan1");
        super.startScan(request, duration, null, 0, filters);
    }

    /**
     * Handles a new scan.
     */
    @Override
    public synchronized void startScan(int request, long duration, BleCommand command, int type, UuidPair... filters) throws BleException {
        // When a command starts the scan, its device is marked connecting. getDeviceState then
        // reports 1 for it while the link is still down.
        super.startScan(request, duration, command, type, filters);
        LogHelper.logInfo(getClass(), "does this work? startScan4");
        if (command != null) {
            BleManager.DeviceConnection connection = this.getOrCreateConnection(command.getDeviceAddress());
            connection.setBoolean("connecting", true);
        }
    }

    @Override
    protected synchronized void putCommand(int location, BleCommand command, boolean tryConfirm) {
        // After the base class queues the command, its type and the current link state set the
        // connecting or disconnecting flag read by getDeviceState.
        super.putCommand(location, command, tryConfirm);
        updateConnectingFlags(command);
    }

    /**
     * Maneja un encontrado de dispositivo.
     */
    @Override
    protected synchronized void onDeviceFound(BluetoothDevice device, int type) {
        // Geofence handling runs only while scanMode is above 0. The preferred relay from the
        // store decides the scope: 0 checks both relays, 1 or 2 checks one, and a negative value
        // checks none.
        super.onDeviceFound(device, type);
        if (device != null) {
            try {
                if (this.scanMode > 0) {
                    String deviceAddress = device.getAddress();
                    AccountPreferences deviceStore = getDeviceStore();
                    int relayNumber = deviceStore.getPreferredRelay(deviceAddress);

                    if (relayNumber >= 0) {
                        // The background-open setting is read per relay: 1 opens and disconnects
                        // automatically, while any other value shows a nearby notification
                        // instead.
                        int relay1 = deviceStore.getBackgroundOpen(deviceAddress, 1, 0);
                        int relay2 = deviceStore.getBackgroundOpen(deviceAddress, 2, 0);

                        if (relayNumber == 0) {
                            // Out-of-range state is read before this sighting is recorded, so it
                            // reflects the time before the device was seen again. That is what
                            // makes re-entry detectable.
                            boolean wasOutOfRangeZone1 = deviceStore.isOutOfRange(deviceAddress, 1);
                            deviceStore.setInRangeLastTime(deviceAddress, 1);

                            if (wasOutOfRangeZone1) {
                                if (relay1 == 1) {
                                    this.openAndDisconnect(new KeyId(deviceAddress, null, 1), 1);
                                } else {
                                    this.showNearbyNotification(deviceAddress, 1);
                                    deviceStore.setUsedInGeofenceArea(deviceAddress, 1, true);
                                }
                            }

                            boolean wasOutOfRangeZone2 = deviceStore.isOutOfRange(deviceAddress, 2);
                            deviceStore.setInRangeLastTime(deviceAddress, 2);

                            if (wasOutOfRangeZone2) {
                                if (relay2 == 1) {
                                    this.openAndDisconnect(new KeyId(deviceAddress, null, 2), 2);
                                } else {
                                    this.showNearbyNotification(deviceAddress, 2);
                                    deviceStore.setUsedInGeofenceArea(deviceAddress, 2, true);
                                }
                            }
                        } else if (relayNumber == 1) {
                            // autoNotified decides when relay 1 acts. With 1 it acts on re-entry
                            // after being out of range. With 2 it acts while the used-in-geofence
                            // flag is false, and showing the notification sets that flag. Example:
                            // mode 2, flag false and background open 0 show a notification and set
                            // the flag, so the next sighting does nothing.
                            int autoNotified = deviceStore.getAutoNotified(deviceAddress, 1);
                            boolean isUsedInGeofenceArea = deviceStore.isUsedInGeofenceArea(deviceAddress, 1, false);

                            boolean wasOutOfRangeZone1 = deviceStore.isOutOfRange(deviceAddress, relayNumber);
                            deviceStore.setInRangeLastTime(deviceAddress, relayNumber);

                            if ((autoNotified == 1 && wasOutOfRangeZone1) || (autoNotified == 2 && !isUsedInGeofenceArea)) {
                                if (relay1 == 1) {
                                    this.openAndDisconnect(new KeyId(deviceAddress, null, 1), 1);
                                } else {
                                    this.showNearbyNotification(deviceAddress, 1);
                                    deviceStore.setUsedInGeofenceArea(deviceAddress, 1, true);
                                }
                            }
                        } else if (relayNumber == 2) {
                            boolean wasOutOfRangeZone2 = deviceStore.isOutOfRange(deviceAddress, relayNumber);
                            deviceStore.setInRangeLastTime(deviceAddress, relayNumber);

                            if (wasOutOfRangeZone2) {
                                if (relay2 == 1) {
                                    this.openAndDisconnect(new KeyId(deviceAddress, null, 2), 2);
                                } else {
                                    this.showNearbyNotification(deviceAddress, 2);
                                    deviceStore.setUsedInGeofenceArea(deviceAddress, 2, true);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Store or notification errors are printed and swallowed, so the base class's scan
                // handling carries on.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void cancelPendingCallback(BluetoothDevice device, int type, BleManager.DeviceConnection connection, BleCommand command) {
        // Stops the scan unless another device's current command is still a type-51 command. That
        // keeps one device's appearance from ending another device's pending scan wait.
        super.cancelPendingCallback(device, type, connection, command);
        try {
            boolean shouldStopScan = true;

            for (BleManager.DeviceConnection c : this.connections) {
                BleCommand current = c.peekCommand();
                if (current != null && current.getCommandType() == 51 && !current.getDeviceAddress().equals(device.getAddress())) {
                    shouldStopScan = false;
                }
            }

            if (shouldStopScan) {
                this.stopScan();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting appeared tells the xx01 step to connect. Continuing with the command's batch
        // type and params resumes the flow that queued the scan wait.
        connection.setBoolean("appeared", true);
        if (command != null) {
            continueCommand(command.getDevice(), connection, command.getBatchType(), 51, command.getParams());
        }
    }

    @Override
    protected void onCommandTimeout(BleCommand command) {
        // A type-51 command timing out while the link is down means the device did not appear. The
        // flags are cleared, scan_timeout is broadcast, and the flow continues so its xx01 step
        // sees appeared=false and finishes the batch.
        if (command != null) {
            int connectionState = this.getConnectionState(command.getDeviceAddress());
            boolean isConnectionStateCorrect = (connectionState == BluetoothProfile.STATE_DISCONNECTED);

            if (isConnectionStateCorrect && command.isCommandType(51)) {
                BleManager.DeviceConnection connection = this.getOrCreateConnection(command.getDeviceAddress());
                connection.setBoolean("appeared", false);
                connection.setBoolean("connecting", false);

                Bundle b = new Bundle();
                b.putParcelable("key_id", command != null ? command.getDevice() : null);
                this.sendBroadcast("io.nold.keychain.action_scan_timeout", b);
                continueCommand(command.getDevice(), connection, command.getBatchType(), 51, command.getParams());
            }

            // For any timed-out command, the keycard-to-connect marker for the key's relay is
            // cleared. A failure there is printed and ignored.
            try {
                String deviceAddress = command.getDeviceAddress();
                int relay = command.getDevice().getRelay();
                AccountPreferences deviceStore = getDeviceStore();
                deviceStore.clearKeycardToConnect(deviceAddress, relay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onConnectionCommand(BleManager.DeviceConnection connection, BleCommand command) {
        super.onConnectionCommand(connection, command);

        if (command != null) {
            this.getConnectionState(command.getDeviceAddress());
            command.isBatchType(12);
        }
    }

    @Override
    protected void onConnectFailed(KeyId device, int batchType, BleManager.DeviceConnection connection, Bundle b) {
            // Central failure path for command errors and for GATT events with a non-success
            // status. It trims the queue according to error_code, broadcasts command_failed with
            // the current link state, clears stale flags if the link was down, restarts the queue,
            // and clears the working markers for both relays.
            String deviceAddress = device.getAddress();
            String errorCode = b.getString("error_code", "null");
            LogHelper.logInfo(getClass(), "onCommandFailed deviceAddress: %s, errorCode: %s", deviceAddress, errorCode);
            BleCommand currentCommand = connection.peekCommand();
            LogHelper.logInfo(getClass(), "onCommandFailed deviceAddress: %s, command: %s", deviceAddress, currentCommand != null ? currentCommand.toString() : "null");
            int previousState = this.getConnectionState(deviceAddress);

            // Removes the pending connect-stop runnable, then drains commands up to and including
            // the first one of the failing batch type. Example: queue [A(2005), B(2005), C(99)]
            // with batch type 2005 removes only A. If nothing matches, the whole queue is drained.
            if (errorCode.equals("wrong_command_handler")) {
                this.handler.removeCallbacks(connection.getStopConnectRunnable());

                if (currentCommand != null) {
                    BleCommand polled;
                    do {
                        polled = connection.pollCommand();
                    } while (polled != null && !polled.isBatchType(batchType));
                }
            } else if (errorCode.equals("stop_connect")) {
                // If the head command is type 1, which updateConnectingFlags marks as connecting,
                // everything up to and including the next type-3 command is removed. command_done
                // is then broadcast for type 3 so listeners see the pair as finished.
                this.handler.removeCallbacks(connection.getStopConnectRunnable());

                if (currentCommand != null && currentCommand.isCommandType(1)) {
                    BleCommand polled;
                    do {
                        polled = connection.pollCommand();
                    } while (polled != null && !polled.isCommandType(3));

                    Bundle d = new Bundle();
                    d.putString("device_address", deviceAddress);
                    d.putInt("command_type", 3);

                    this.sendBroadcast("io.nold.blelayer.action_command_done", d);
                }
            } else if (errorCode.equals("writing_characteristic_failed") || errorCode.equals("reading_characteristic_failed")) {
                // A failed read or write of the open characteristic is dropped rather than
                // retried. For any other failed read or write, a 1 s sleep of the same batch goes
                // in via putCommandFirst, and the failed command is not polled, so it stays
                // queued.
                if (currentCommand != null && "4e6f0110-6c64-4f70-656e-446576696365".equals(currentCommand.getCharacteristicUuid())) {
                    connection.pollCommand();
                } else if (currentCommand != null) {
                    BleCommand sleepCommand = BleCommand.createSleep(device, currentCommand.getBatchType(), 1000L);
                    this.putCommandFirst(sleepCommand, true);
                }
            } else {
                // Any other error code drops only the head command.
                connection.pollCommand();
            }

            b.putString("device_address", deviceAddress);
            // The broadcast carries the link state as read after the handling above, not the state
            // saved at entry.
            b.putInt(BluetoothAdapter.EXTRA_CONNECTION_STATE, this.getConnectionState(deviceAddress));
            this.sendBroadcast("io.nold.blelayer.action_command_failed", b);

            // If the link was already down when the failure came in, progress flags are removed so
            // getDeviceState and the entry steps start from a clean connection.
            if (previousState == BluetoothProfile.STATE_DISCONNECTED && connection != null) {
                connection.removeExtra("services_discovered");
                connection.removeExtra("disconnecting");
                connection.removeExtra("connecting");
            }

            // Restarts queue processing after whatever was removed or inserted above.
            connection.processCommandQueue();

            AccountPreferences deviceStore = getDeviceStore();
            deviceStore.removeWorking(deviceAddress, 1);
            deviceStore.removeWorking(deviceAddress, 2);
    }

    /**
     * Maneja cambio de estado de un dispositivo.
     *
     * @param device    The device
     * @param b         The command parameters
     */
    public void toggleRelay(KeyId device, Bundle b) {
        // Starts the 2000 toggle flow. A per-key scanning time in seconds overrides the scan wait:
        // 15 becomes max_scanning_duration 15000 ms in the caller's bundle, replacing
        // queueScanCommand's 10000 ms default, and 0 keeps the default.
        LogHelper.logInfo(getClass(), "flip %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(2000, device);

        try {
            int scanningTimeSetting = this.getDeviceStore().getScanningTime(device.getAddress(), device.getRelay(), 0);
            if (scanningTimeSetting > 0) {
                b.putInt("max_scanning_duration", scanningTimeSetting * 1000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Flags 1/1 let executeStep run the 2000 step as soon as the wait command is reached.
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    @Override
    protected synchronized void dispatchCharacteristicEvent(KeyId deviceKeyId, BleManager.DeviceConnection deviceConnection, int batchType, int operationType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String serviceUuid, String characteristicUuid, int operationState) {
        // command is the head of the queue. The second command decides whether this event ends the
        // batch: it does when there is no second command, or when its batch type differs.
        BleCommand command = deviceConnection.peekCommand();
        String deviceAddress = deviceKeyId.getAddress();
        int relay = deviceKeyId.getRelay();
        // The GATT from this event is stored on the connection. Later steps, such as batch 1's
        // service check, read it from there.
        deviceConnection.setGatt(gatt);
        BleCommand nextCommand = deviceConnection.peekSecondCommand();
        boolean isLastOperation = nextCommand != null ? !nextCommand.isBatchType(batchType) : true;
        Bundle b = new Bundle();
        b.putString("characteristic_uuid", characteristicUuid);
        b.putInt("batch_type", batchType);
        b.putBoolean("batch_done", isLastOperation);
        b.putString("device_address", deviceAddress);
        b.putInt("command_type", operationType);
        b.putString("device_address", deviceAddress);
        b.putInt("relay", relay);
        LogHelper.logDebug(this.getClass(), "onCommandDone status: %s", gattStatusName(operationState));

        if (operationState == BluetoothGatt.GATT_SUCCESS) {
            LogHelper.logInfo(this.getClass(), "onCommandDone commandType %s", commandTypeName(operationType));
            byte[] value = characteristic.getValue();

            // Type 12, which the failure mapping below treats as a write, carries the 8 bytes
            // generated in writeCharacteristic and stores them as random_new. Type 13 carries the
            // device's reply, stored as random_old, and only that type continues the waiting step.
            if ("4e6f0103-6c64-5365-634c-617965722020".equalsIgnoreCase(characteristicUuid)) {
                if (operationType == 12) {

                    b.putByteArray("random_new", value);
                    deviceConnection.setByteArray("random_new", value);
                    LogHelper.logDebug(this.getClass(), "randomNew: %s", bytesToHex(value));
                } else if (operationType == 13) {
                    b.putByteArray("random_old", value);
                    deviceConnection.setByteArray("random_old", value);
                    LogHelper.logDebug(this.getClass(), "randomOld: %s", bytesToHex(value));
                    // If the queue is empty, the event's own bundle is used as the params.
                    Bundle params = command != null ? command.getParams() : b;
                    this.continueCommand(deviceKeyId, deviceConnection, batchType, operationType, params);
                }
            } else {
                if ("4e6f0102-6c64-5365-634c-617965722020".equalsIgnoreCase(characteristicUuid)) {
                    // The level is stored for every event type, but only type-13 events continue
                    // the step. A level above 0 also clears the local status that handleWrongPin
                    // or onDisconnected set.
                    int accessLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    LogHelper.logDebug(this.getClass(), "accessLevel: %d", accessLevel);
                    deviceConnection.getInt("access_level", -1);
                    deviceConnection.setInt("access_level", accessLevel);

                    if (operationType == 13) {
                        if (accessLevel > 0) {
                            AccountPreferences deviceStore = this.getDeviceStore();
                            deviceStore.setLocalStatus(deviceAddress, null);
                        }

                        Bundle params = command.getParams();
                        this.continueCommand(deviceKeyId, deviceConnection, batchType, operationType, params);
                    }
                } else if (SERIAL_NUMBER_CHARACTERISTIC.equalsIgnoreCase(characteristicUuid)) {
                    String serialNumber = characteristic.getStringValue(0);
                    b.putString("serial_number", serialNumber);
                    deviceConnection.setString("serial_number", serialNumber);
                    LogHelper.logDebug(this.getClass(), "serialNumber: %s", serialNumber);
                } else if ("4e6f0100-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int channel;

                    // Type-13 events carry the channel as a plain byte. Other events are decoded
                    // with the subkey from the latest protected write. The value is only logged.
                    if (operationType == 13) {
                        channel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    } else {
                        byte[] xored = this.xorBlocks(value, deviceConnection.getByteArray("subkey"));
                        channel = this.decodeCharacteristicValue(xored);
                    }

                    LogHelper.logDebug(this.getClass(), "chSelect: %d", channel);
                } else if ("4e6f0111-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    // Decoded with the subkey that the preceding channel-select write stored,
                    // because readSettings and setRelay read right after that write. The value is
                    // saved both generically and per relay (mode1/mode2), and the per-relay key is
                    // what the open write consults.
                    byte[] xored = this.xorBlocks(value, deviceConnection.getByteArray("subkey"));
                    int mode = this.decodeCharacteristicValue(xored);
                    LogHelper.logDebug(this.getClass(), "mode: %d", mode);
                    b.putInt("mode", mode);
                    deviceConnection.setInt("mode", mode);
                    b.putInt("mode" + String.valueOf(deviceKeyId.getRelay()), mode);
                    deviceConnection.setInt("mode" + String.valueOf(deviceKeyId.getRelay()), mode);
                    this.saveMode(deviceKeyId, mode);
                } else if ("4e6f0112-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int pulseDelay;

                    if (operationType == 13) {
                        pulseDelay = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    } else {
                        byte[] xored = this.xorBlocks(value, deviceConnection.getByteArray("subkey"));
                        LogHelper.logInfo(this.getClass(), "delay: %s", bytesToHex(xored));
                        pulseDelay = this.decodeCharacteristicValue(xored);
                    }

                    // The device works in tenths of this value: a decoded 150 becomes 1500. This
                    // is the inverse of the division by 10 in writeCharacteristic.
                    pulseDelay *= 10;
                    b.putInt("pulse_delay", pulseDelay);
                    deviceConnection.setInt("pulse_delay", pulseDelay);
                    b.putInt("pulse_delay" + String.valueOf(deviceKeyId.getRelay()), pulseDelay);
                    deviceConnection.setInt("pulse_delay" + String.valueOf(deviceKeyId.getRelay()), pulseDelay);
                    this.savePulseDelay(deviceKeyId, pulseDelay);
                    LogHelper.logDebug(this.getClass(), "delay: %d", pulseDelay);
                } else if ("4e6f0113-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int autoClose;

                    if (operationType == 13) {
                        autoClose = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    } else {
                        byte[] xored = this.xorBlocks(value, deviceConnection.getByteArray("subkey"));
                        autoClose = this.decodeCharacteristicValue(xored);
                    }

                    // Only 1 counts as enabled in the extras; the store receives the raw number.
                    b.putBoolean("auto_close", autoClose == 1);
                    deviceConnection.setBoolean("auto_close", autoClose == 1);
                    b.putBoolean("auto_close" + String.valueOf(deviceKeyId.getRelay()), autoClose == 1);
                    deviceConnection.setBoolean("auto_close" + String.valueOf(deviceKeyId.getRelay()), autoClose == 1);
                    this.saveAutoClose(deviceKeyId, autoClose);
                    LogHelper.logDebug(this.getClass(), "autoClose: %d", autoClose);
                } else if ("4e6f0114-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int detection;

                    if (operationType == 13) {
                        detection = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    } else {
                        byte[] xored = this.xorBlocks(value, deviceConnection.getByteArray("subkey"));
                        detection = this.decodeCharacteristicValue(xored);
                    }

                    // The per-relay key detection1/detection2 is what setRelay checks to decide
                    // whether this read can be skipped.
                    b.putInt("detection", detection);
                    deviceConnection.setInt("detection", detection);
                    b.putInt("detection" + String.valueOf(deviceKeyId.getRelay()), detection);
                    deviceConnection.setInt("detection" + String.valueOf(deviceKeyId.getRelay()), detection);
                    this.saveDetection(deviceKeyId, detection);
                    LogHelper.logDebug(this.getClass(), "enableClosedDet: %d", detection);
                } else if ("4e6f0115-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    byte[] xored = this.xorBlocks(value, deviceConnection.getByteArray("subkey"));
                    int function = this.decodeCharacteristicValue(xored);
                    LogHelper.logDebug(this.getClass(), "function: %d", function);
                    b.putInt("function", function);
                    deviceConnection.setInt("function", function);
                    b.putInt("function" + String.valueOf(deviceKeyId.getRelay()), function);
                    deviceConnection.setInt("function" + String.valueOf(deviceKeyId.getRelay()), function);
                    this.saveFunction(deviceKeyId, function);
                } else if ("4e6f0101-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    LogHelper.logDebug(this.getClass(), "ch1 state: %d", state);
                    deviceConnection.setInt("state1", state);
                    b.putInt("state", state);
                    boolean remoteValue = deviceConnection.getBoolean("remote", false);
                    deviceConnection.removeExtra("remote");
                    b.putBoolean("remote", remoteValue);
                    if (remoteValue) {
                        String signPayloadValue = deviceConnection.getString("signature", null);
                        b.putString("signature", signPayloadValue);
                    }

                    if (state == 0) {
                        AccountPreferences deviceStore = this.getDeviceStore();
                        deviceStore.removeWorking(deviceAddress, 1);
                    }
                } else if ("4e6f0102-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    // Relay 2 state, handled like relay 1. The per-relay state2 key is what
                    // setRelay and the open write consult.
                    int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    deviceConnection.setInt("state2", state);
                    b.putInt("state", state);
                    LogHelper.logDebug(this.getClass(), "ch2 state: %d", state);
                    boolean remoteValue = deviceConnection.getBoolean("remote", false);
                    b.putBoolean("remote", remoteValue);
                    if (remoteValue) {
                        String signPayloadValue = deviceConnection.getString("signature", null);
                        b.putString("signature", signPayloadValue);
                    }

                    if (state == 0) {
                        AccountPreferences deviceStore = this.getDeviceStore();
                        deviceStore.removeWorking(deviceAddress, 2);
                    }
                } else if ("4e6f0103-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    // Closed reading for relay 1, kept as closed1. notifyPoolMode sends it on for
                    // relay 1.
                    int closed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    LogHelper.logDebug(this.getClass(), "ch1 closed: %d", closed);
                    deviceConnection.setInt("closed1", closed);
                    b.putInt("closed", closed);
                } else if ("4e6f0104-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int closed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    LogHelper.logDebug(this.getClass(), "ch2 closed: %d", closed);
                    deviceConnection.setInt("closed2", closed);
                    b.putInt("closed", closed);
                } else if ("4e6f0101-6c64-5365-634c-617965722020".equalsIgnoreCase(characteristicUuid)) {
                    // Every result event continues the step. The xx05 steps treat 128 as a wrong
                    // PIN, and 5006 treats 1 as success.
                    int result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    LogHelper.logDebug(this.getClass(), "result: %d", result);
                    deviceConnection.setInt("result", result);

                    Bundle params = command.getParams();
                    this.continueCommand(deviceKeyId, deviceConnection, batchType, operationType, params);
                } else if (MODEL_NUMBER_CHARACTERISTIC.equalsIgnoreCase(characteristicUuid)) {
                    String modelNumber = characteristic.getStringValue(0);
                    LogHelper.logInfo(this.getClass(), " MODEL NUMBER: %s", modelNumber);

                    // A model number that is not a plain integer leaves the code at 0: "12" gives
                    // 12, while "A1" gives 0 and prints the parse exception.
                    int modelNumberCode = 0;
                    try {
                        modelNumberCode = Integer.parseInt(modelNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LogHelper.logInfo(this.getClass(), " MODEL NUMBER CODE: %d", modelNumberCode);

                    b.putString("model_number", modelNumber);
                    b.putInt("model_number_code", modelNumberCode);
                    deviceConnection.setString("model_number", modelNumber);
                    deviceConnection.setInt("model_number_code", modelNumberCode);
                    this.saveModelNumber(deviceKeyId, modelNumber);
                } else if (HARDWARE_REVISION_CHARACTERISTIC.equalsIgnoreCase(characteristicUuid)) {
                    String hardwareRevision = characteristic.getStringValue(0);
                    LogHelper.logInfo(this.getClass(), " HARDWARE REVISION: %s", hardwareRevision);
                    // The code is taken from the text before the first dash, or after a leading
                    // dash, with dots removed. Examples: "1.2-b" gives "1.2" and code 12; "-1.2"
                    // gives 12; "abc" fails to parse and gives 0. The firmware revision below uses
                    // the same rule.
                    int index = hardwareRevision.indexOf("-");
                    String hardwareRevisionNumber;
                    if (index < 0) {
                        hardwareRevisionNumber = hardwareRevision;
                    } else if (index == 0) {
                        hardwareRevisionNumber = hardwareRevision.substring(1);
                    } else {
                        hardwareRevisionNumber = hardwareRevision.substring(0, index);
                    }

                    int hardwareRevisionCode = 0;

                    try {
                        hardwareRevisionNumber = hardwareRevisionNumber.replaceAll("\\.", "");
                        hardwareRevisionCode = Integer.parseInt(hardwareRevisionNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LogHelper.logInfo(this.getClass(), " HARDWARE REVISION CODE: %d", hardwareRevisionCode);
                    b.putString("hardware_revision", hardwareRevision);
                    b.putInt("hardware_revision_code", hardwareRevisionCode);
                    deviceConnection.setString("hardware_revision", hardwareRevision);
                    deviceConnection.setInt("hardware_revision_code", hardwareRevisionCode);
                    this.saveHardwareRevision(deviceKeyId, hardwareRevision);
                } else if (FIRMWARE_REVISION_CHARACTERISTIC.equalsIgnoreCase(characteristicUuid)) {
                    String firmwareRevision = characteristic.getStringValue(0);
                    LogHelper.logInfo(this.getClass(), " FIRMWARE REVISION: %s", firmwareRevision);
                    int index = firmwareRevision.indexOf("-");
                    String firmwareRevisionNumber;
                    if (index < 0) {
                        firmwareRevisionNumber = firmwareRevision;
                    } else if (index == 0) {
                        firmwareRevisionNumber = firmwareRevision.substring(1);
                    } else {
                        firmwareRevisionNumber = firmwareRevision.substring(0, index);
                    }

                    int firmwareRevisionCode = 0;

                    try {
                        firmwareRevisionNumber = firmwareRevisionNumber.replaceAll("\\.", "");
                        firmwareRevisionCode = Integer.parseInt(firmwareRevisionNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LogHelper.logInfo(this.getClass(), " FIRMWARE REVISION CODE: %d", firmwareRevisionCode);
                    b.putString("firmware_revision", firmwareRevision);
                    b.putInt("firmware_revision_code", firmwareRevisionCode);
                    deviceConnection.setString("firmware_revision", firmwareRevision);
                    deviceConnection.setInt("firmware_revision_code", firmwareRevisionCode);
                    this.saveFirmwareRevision(deviceKeyId, firmwareRevision);
                } else if ("00001531-1212-efde-1523-785feabcd123".equalsIgnoreCase(characteristicUuid)) {
                    LogHelper.logInfo(this.getClass(), " point value: %s", bytesToHex(value));
                } else if (DEVICE_NAME_CHARACTERISTIC.equalsIgnoreCase(characteristicUuid)) {
                    LogHelper.logInfo(this.getClass(), " NAME HEX: %s", bytesToHex(value));
                    // The name is read with a limit of 20 and a fallback name, and the result is
                    // what batch 2 reports as device_name.
                    String name = this.readNullTerminatedString(value, 20, "Nold Openn");
                    LogHelper.logInfo(this.getClass(), " NAME: %s", name);
                    b.putString("device_name", name);
                    deviceConnection.setString("device_name", name);
                }
            }

            boolean batchDone;

            // The failure mapping below pairs type 11 with reads and 12 with writes. For those two
            // types this handler finishes the command and restarts the queue itself; other types
            // only broadcast here.
            if (operationType != 11 && operationType != 12) {
                this.sendBroadcast("io.nold.blelayer.action_command_done", b);
                if (isLastOperation) {
                    this.sendBroadcast("io.nold.blelayer.action_batch_done", b);
                }
            } else {
                // The second command is looked up before pollCommand shifts the queue, so it still
                // refers to the command after this one.
                BleCommand secondCommand = deviceConnection.peekSecondCommand();
                batchDone = true;

                if (secondCommand != null) {
                    batchDone = !secondCommand.isBatchType(batchType);
                }

                b.putBoolean("batch_done", batchDone);
                deviceConnection.pollCommand();
                this.sendBroadcast("io.nold.blelayer.action_command_done", b);
                if (batchDone) {
                    this.sendBroadcast("io.nold.blelayer.action_batch_done", b);
                }

                deviceConnection.processCommandQueue();
            }
        } else {
            // The GATT status is kept in the bundle, and the operation type picks the error code
            // that onConnectFailed branches on.
            b.putInt("gatt_status", operationState);
            String tempErrorCode;
            if (operationType == 11) {
                tempErrorCode = "reading_characteristic_failed";
            } else if (operationType == 12) {
                tempErrorCode = "writing_characteristic_failed";
            } else {
                tempErrorCode = "general";
            }

            b.putString("error_code", tempErrorCode);
            // The batch type comes from the base class's view of the address, not from this
            // event's batchType argument.
            this.onConnectFailed(deviceKeyId, getBatchType(deviceAddress), deviceConnection, b);
        }
    }

    @Override
    protected void onWait(KeyId device, BleManager.DeviceConnection connection, int batchType, Bundle b) {
        // A wait command has been reached, so its half of the rendezvous is reported with
        // completed=false. If the notified flag was not already 1, an 8 s fallback is armed that
        // finishes the wait command and moves the queue on when the awaited event never arrives.
        // executeStep cancels it on completion.
        super.onWait(device, connection, batchType, b);
        connection.getInt("waiting" + String.valueOf(batchType), -1);
        int isNotified = connection.getInt("notified" + String.valueOf(batchType), -1);
        this.executeStep(device, connection, batchType, 42, b, false);
        if (isNotified != 1) {
            Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.pollCommand();
                        connection.processCommandQueue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            this.registerTimeout(device, timeout);
            handler.postDelayed(timeout, 8000L);
        }
    }

    @Override
    protected synchronized void handleServicesDiscovered(KeyId device, BleManager.DeviceConnection connection, int batchType, Bundle b, BluetoothGatt gatt, int status) {
        // Marks discovery done, which the entry steps and isServicesDiscovered check. It then
        // continues with the params of the head command; the head command is dereferenced without
        // a null check.
        super.handleServicesDiscovered(device, connection, batchType, b, gatt, status);
        connection.setBoolean("services_discovered", true);
        Bundle d = connection.peekCommand().getParams();
        this.continueCommand(device, connection, batchType, 2, d);
    }

    @Override
    protected synchronized void onConnectionStateChanged(KeyId device, BleManager.DeviceConnection connection, int batchType, Bundle b, BluetoothGatt gatt, int status, int newState) {
        // Clears connecting. If the head command is type 1, or the queue is empty, services are
        // marked undiscovered for the new link and the flow continues. Any other head command only
        // logs a warning.
        super.onConnectionStateChanged(device, connection, batchType, b, gatt, status, newState);
        connection.setBoolean("connecting", false);
        BleCommand command = connection.peekCommand();
        boolean result = (command != null) ? command.isCommandType(1) : true;
        if (result) {
            connection.setBoolean("services_discovered", false);
            Bundle d = command != null ? command.getParams() : null;
            this.continueCommand(device, connection, batchType, 1, d);
        } else {
            LogHelper.logWarning(this.getClass(), "Already connected!");
        }
    }

    /**
     * Selects the relay with an encrypted channel write, then reads the five settings
     * characteristics, which are decoded with that write's subkey, and disconnects. The encrypted
     * write needs the session key set by a PIN or PUK login earlier on this connection.
     */
    protected void readSettings(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        LogHelper.logInfo(getClass(), "getDeviceSettingsInfo_get %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(26, device);
        Bundle d = new Bundle();
        d.putInt("relay", device.getRelay());

        builder.writeCharacteristic(null, "4e6f0100-6c64-4f70-656e-446576696365", d);
        builder.readCharacteristic(null, "4e6f0111-6c64-4f70-656e-446576696365")
                .readCharacteristic(null, "4e6f0112-6c64-4f70-656e-446576696365")
                .readCharacteristic(null, "4e6f0113-6c64-4f70-656e-446576696365")
                .readCharacteristic(null, "4e6f0114-6c64-4f70-656e-446576696365")
                .readCharacteristic(null, "4e6f0115-6c64-4f70-656e-446576696365");
        builder.disconnect().sleep(100);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Queues a wait-for-device-to-appear batch. It uses max_scanning_duration from the bundle, or
     * 10000 ms by default, and sets flags 1/1 so the xx01 step runs as soon as the scan ends
     * either way.
     */
    protected void queueScanCommand(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandScan %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        int duration = AppUtils.getInt(b, "max_scanning_duration", 10000);
        builder.waitToAppear(device.getAddress(), duration, b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * The firmware length is stored as fwid, which sendDfu later reads from the same bundle.
     */
    public void startDfu(KeyId device, String zipPath, int fwlength) {
        LogHelper.logInfo(this.getClass(), "dfu %s", device.getAddress());
        Bundle b = new Bundle();
        b.putString("zip_path", zipPath);
        b.putInt("fwid", fwlength);

        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(3000, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Queues the 4000 flow for the device whose address is one above the given one, keeping the
     * name and relay. setIvSocket later looks up the IV under the given address.
     */
    public void setIv(KeyId device, String targetDeviceAddress, String zipPath) {
        LogHelper.logInfo(this.getClass(), "setIv %s", device.getAddress());
        String nextAddress = incrementHexId(device.getAddress());
        KeyId nextDevice = new KeyId(nextAddress, device.getName(), device.getRelay());
        Bundle b = new Bundle();
        b.putString("zip_path", zipPath);

        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(4000, nextDevice);
        builder.waitFor(b);
        this.getOrCreateConnection(nextDevice.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(nextDevice.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        this.putBatchCommands(builder.build());
    }

    /**
     * Two relay arguments set both, which makes the 2007 step repeat for relay 2. disconnect is
     * always set, so the link drops after opening unless keep-connected is on. The relay values
     * are only counted, so the KeyId's own relay is the one opened first.
     */
    public void openAndDisconnect(KeyId device, int... relays) {
        LogHelper.logInfo(this.getClass(), "openDisconnect %s", device.getAddress());
        Bundle b = new Bundle();
        if (relays != null && relays.length == 2) {
            b.putBoolean("both", true);
        }
        b.putBoolean("disconnect", true);
        b.putBoolean("without_scan", true);
        b.putBoolean("geofence", true);

        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(2000, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * pins holds three hex strings in this order: master PUK, PUK, PIN. Master-PUK login is sent
     * as batch 9005, whose step writes the PUK.
     */
    public void continueResetPuk(KeyId device, String[] pins) {
        LogHelper.logInfo(this.getClass(), "resetPukContinue %s", device.getAddress());
        Bundle data = new Bundle();
        data.putByteArray("masterpuk", hexToBytes(pins[0]));
        data.putByteArray("puk", hexToBytes(pins[1]));
        data.putByteArray("pin", hexToBytes(pins[2]));
        this.commandGetMasterPukAccessByEncoded(device, this.getOrCreateConnection(device.getAddress()), data, 9005);
    }

    @Override
    protected synchronized void writeCharacteristic(String deviceAddress, String serviceUuid, String characteristicUuid, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Bundle parms) {
        BleManager.DeviceConnection connection = this.getOrCreateConnection(deviceAddress);
        BleCommand command = connection.peekCommand();
        KeyId device = command != null ? command.getDevice() : new KeyId(deviceAddress, "");
        byte[] data;
        // A fresh 8-byte challenge. Removing random_old makes the steps that check it wait for the
        // device's reply to this challenge.
        if ("4e6f0103-6c64-5365-634c-617965722020".equalsIgnoreCase(characteristicUuid)) {
            data = new byte[8];
            new SecureRandom().nextBytes(data);
            LogHelper.logInfo(this.getClass(), "randomNew: %s", bytesToHex(data));
            characteristic.setValue(data);
            connection.removeExtra("random_old");
        } else {
            int counter;
            // Raw bytes from the continue methods (master PUK, PUK or PIN) are sent as they are.
            // Otherwise the 17-byte frame is the access level followed by doubleEncrypt(session
            // key, data key). The session key comes from both randoms and key_data; data_key
            // defaults to key_data. Example: setPinAccessWithPuk uses the PUK as key_data and the
            // PIN as data_key.
            if ("4e6f0100-6c64-5365-634c-617965722020".equalsIgnoreCase(characteristicUuid)) {
                byte[] rawDataKey = parms.getByteArray("data_key_raw");
                if (rawDataKey != null) {
                    data = rawDataKey;
                } else {
                    int accessLevel = parms.getInt("access_level");
                    byte[] randomNew = connection.getByteArray("random_new");
                    byte[] randomOld = connection.getByteArray("random_old");

                    byte[] keyData = parms.getByteArray("key_data");

                    byte[] dataKey = parms.containsKey("data_key") ? parms.getByteArray("data_key") : keyData;
                    byte[] encryptor = deriveSessionKey(randomNew, randomOld, keyData);
                    byte[] encryptedData = doubleEncrypt(encryptor, dataKey);
                    data = new byte[17];
                    data[0] = (byte) accessLevel;

                    for (int i = 0; i < 16; ++i) {
                        data[i + 1] = encryptedData[i];
                    }

                    // The session key is kept for the counter-based writes and decoded reads that
                    // follow on this connection.
                    connection.setByteArray("encryptor", encryptor);
                    LogHelper.logDebug(this.getClass(), "encryptedData: %s", bytesToHex(encryptedData));
                }

                // Every key write restarts the counter, so the first protected write after a login
                // uses counter 1.
                connection.setInt("counter", 0);
                LogHelper.logInfo(this.getClass(), "new counter: %d", 0);
                characteristic.setValue(data);
            } else {
                byte[] subkey;
                // Each protected write follows the same pattern. The counter goes up by one,
                // subkey = AES(session key, counter block), and the device receives the value
                // block XOR subkey; the subkey is kept to decode the reads that follow. Example:
                // selecting relay 2 right after login uses counter 1, and the plaintext is 02 00
                // 00 00, four zeros, 01 00 00 00, then four zeros.
                if ("4e6f0100-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int operationId = parms.getInt("relay");
                    LogHelper.logDebug(this.getClass(), "ch select: %d", operationId);
                    counter = connection.getInt("counter", 0) + 1;
                    connection.setInt("counter", counter);
                    LogHelper.logInfo(this.getClass(), "new counter: %d", counter);
                    subkey = this.encryptBlock(counter, connection.getByteArray("encryptor"));
                    data = this.xorBlocks(this.buildDataBlock(counter, operationId), subkey);
                    connection.setByteArray("subkey", subkey);
                    characteristic.setValue(data);
                } else if ("4e6f0111-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int operationId = parms.getInt("mode");
                    counter = connection.getInt("counter", 0) + 1;
                    connection.setInt("counter", counter);
                    LogHelper.logInfo(this.getClass(), "new counter: %d", counter);
                    LogHelper.logDebug(this.getClass(), "counter: %d", counter);
                    subkey = this.encryptBlock(counter, connection.getByteArray("encryptor"));
                    data = this.xorBlocks(this.buildDataBlock(counter, operationId), subkey);
                    connection.setByteArray("subkey", subkey);
                    characteristic.setValue(data);
                } else if ("4e6f0115-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int operationId = parms.getInt("function");
                    counter = connection.getInt("counter", 0) + 1;
                    connection.setInt("counter", counter);
                    LogHelper.logInfo(this.getClass(), "new counter: %d", counter);
                    LogHelper.logDebug(this.getClass(), "counter: %d", counter);
                    subkey = this.encryptBlock(counter, connection.getByteArray("encryptor"));
                    data = this.xorBlocks(this.buildDataBlock(counter, operationId), subkey);
                    connection.setByteArray("subkey", subkey);
                    characteristic.setValue(data);
                } else if ("4e6f0112-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    // The delay is sent in tenths by integer division: 1500 sends 150, and 1505
                    // also sends 150.
                    int operationId = parms.getInt("pulse_delay");
                    operationId /= 10;
                    counter = connection.getInt("counter", 0) + 1;
                    connection.setInt("counter", counter);
                    LogHelper.logInfo(this.getClass(), "new counter: %d", counter);
                    subkey = this.encryptBlock(counter, connection.getByteArray("encryptor"));
                    data = this.xorBlocks(this.buildDataBlock(counter, operationId), subkey);
                    connection.setByteArray("subkey", subkey);
                    characteristic.setValue(data);
                } else if ("4e6f0113-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    // true is sent as 1 and false as 0.
                    boolean operationId = parms.getBoolean("auto_close");
                    counter = connection.getInt("counter", 0) + 1;
                    connection.setInt("counter", counter);
                    LogHelper.logInfo(this.getClass(), "new counter: %d", counter);
                    subkey = this.encryptBlock(counter, connection.getByteArray("encryptor"));
                    data = this.xorBlocks(this.buildDataBlock(counter, operationId ? 1 : 0), subkey);
                    connection.setByteArray("subkey", subkey);
                    characteristic.setValue(data);
                } else if ("4e6f0114-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    // Closed detection defaults to 1 when the bundle has no value.
                    int operationId = parms.getInt("detection", 1);
                    counter = connection.getInt("counter", 0) + 1;
                    connection.setInt("counter", counter);
                    LogHelper.logInfo(this.getClass(), "new counter: %d", counter);
                    subkey = this.encryptBlock(counter, connection.getByteArray("encryptor"));
                    data = this.xorBlocks(this.buildDataBlock(counter, operationId), subkey);
                    connection.setByteArray("subkey", subkey);
                    characteristic.setValue(data);
                } else if ("4e6f0110-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                    int operationId = parms.getInt("new_state");

                    boolean remote = AppUtils.getBoolean(parms, "remote", false);
                    connection.setBoolean("remote", remote);

                    if (remote) {
                        String signPayloadValue = AppUtils.getString(parms, "signature", null);
                        connection.setString("signature", signPayloadValue);
                    }
                    int relayState = connection.getInt("state" + String.valueOf(device.getRelay()), -1);
                    int mode = connection.getInt("mode" + String.valueOf(device.getRelay()), 0);
                    connection.getBoolean("auto_close" + String.valueOf(device.getRelay()), false);
                    connection.getInt("open_detection" + String.valueOf(device.getRelay()), 0);

                    if (mode == 2) {
                        if (relayState == 1) {
                            operationId = 0;
                        } else {
                            operationId = 1;
                        }
                    }

                    counter = connection.getInt("counter", 0) + 1;
                    connection.setInt("counter", counter);
                    LogHelper.logInfo(this.getClass(), "new state: %d", operationId);
                    LogHelper.logInfo(this.getClass(), "new counter: %d", counter);
                    subkey = this.encryptBlock(counter, connection.getByteArray("encryptor"));
                    data = this.xorBlocks(this.buildDataBlock(counter, operationId), subkey);
                    connection.setByteArray("subkey", subkey);
                    characteristic.setValue(data);
                } else if ("00001531-1212-efde-1523-785feabcd123".equalsIgnoreCase(characteristicUuid)) {
                    if (parms.containsKey("iv")) {
                        String iv = parms.getString("iv");
                        LogHelper.logDebug(this.getClass(), "iv: %s", iv);
                        characteristic.setValue(this.hexToBytes("12" + iv));
                    } else {
                        characteristic.setValue(new byte[]{1, 4});
                    }
                }

            }
        }

        // Android returns false when it could not start the write, and then no callback follows.
        // The failure therefore goes through onConnectFailed directly with the write error code.
        if (!gatt.writeCharacteristic(characteristic)) {
            LogHelper.logInfo(this.getClass(), "writeCharacteristic was unsuccessful");
            parms.putString("error_code", "writing_characteristic_failed");
            this.onConnectFailed(device, getBatchType(deviceAddress), connection, parms);
        }

    }

    /**
     * Reads 4 bytes as a little-endian int, the inverse of intToBytes. Example: 2C 01 00 00 gives
     * 300, and FF FF FF FF gives -1.
     */
    int bytesToInt(byte[] bytes) {
        int high = (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) << 8;
        return bytes[0] & 0xff | high;
    }

    /**
     * A type-1 command queued while the link is down sets connecting, and a type-3 command queued
     * while it is up sets disconnecting. getDeviceState reads both flags.
     */
    protected void updateConnectingFlags(BleCommand command) {
        if (this.getConnectionState(command.getDeviceAddress()) == BluetoothProfile.STATE_DISCONNECTED && command.isCommandType(1)) {
            this.getOrCreateConnection(command.getDeviceAddress()).setBoolean("connecting", true);
        }

        if (this.getConnectionState(command.getDeviceAddress()) == BluetoothProfile.STATE_CONNECTED && command.isCommandType(3)) {
            this.getOrCreateConnection(command.getDeviceAddress()).setBoolean("disconnecting", true);
        }

    }

    /**
     * Queues the 8000 firmware-info flow with flags 1/1 so it starts when its wait is reached.
     */
    public void requestFirmwareInfo(KeyId device) {
        LogHelper.logInfo(this.getClass(), "getFirmwareInfo %s", device.getAddress());
        Bundle b = new Bundle();
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(8000, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Starts the 2300 flow, which acts only on an already connected device. The scanning-time
     * override still goes into the bundle.
     */
    public void toggleRelayWithScan(KeyId device, Bundle b) {
        LogHelper.logInfo(this.getClass(), "flip %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(2300, device);
        try {
            int scanningTimeSetting = this.getDeviceStore().getScanningTime(device.getAddress(), device.getRelay(), 0);
            if (scanningTimeSetting > 0) {
                b.putInt("max_scanning_duration", scanningTimeSetting * 1000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Finishes the current command and queues sleep 100 ms, disconnect and sleep 500 ms under the
     * given batch type.
     */
    protected void uninit(KeyId device, BleManager.DeviceConnection connection, int batchType) {
        LogHelper.logInfo(this.getClass(), "uninit %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        builder.sleep(100);
        builder.disconnect();
        builder.sleep(500);
        this.insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    @Override
    protected synchronized void onDescriptorWritten(KeyId device, BleManager.DeviceConnection connection, int batchType, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // 0x2902 is the standard Client Characteristic Configuration descriptor. A successful
        // write marks indications as on for its characteristic, so later batches skip re-enabling
        // them on this connection.
        super.onDescriptorWritten(device, connection, batchType, gatt, descriptor, status);
        if ("00002902-0000-1000-8000-00805f9b34fb".equals(descriptor.getUuid().toString())) {
            connection.setBoolean("indicator" + descriptor.getCharacteristic().getUuid().toString(), true);
        }
    }

    @Override
    protected synchronized void onDisconnected(KeyId device, BleManager.DeviceConnection connection, int batchType, Bundle b, BluetoothGatt gatt, int status, int newState) {
        // A disconnect during PIN login (2005) is handled as a wrong PIN, and one during PUK login
        // (5005) marks the address wrong_puk.
        super.onDisconnected(device, connection, batchType, b, gatt, status, newState);
        switch (batchType) {
            case 2005:
                this.handleWrongPin(device, connection, b);
                break;
            case 5005:
                LogHelper.logDebug(this.getClass(), "wrong pin");
                AccountPreferences deviceStore = getDeviceStore();
                deviceStore.setLocalStatus(device.getAddress(), "wrong_puk");
                break;
        }

        // Drops everything cached for the link: the discovery and progress flags, and the
        // indicator flags, so the next session re-enables indications. It also clears relay states
        // and settings and, in the store, the keycard and working markers for every relay.
        connection.setBoolean("services_discovered", false);
        connection.setBoolean("disconnecting", false);
        connection.setBoolean("connecting", false);
        connection.removeExtra("indicator4e6f0101-6c64-4f70-656e-446576696365");
        connection.removeExtra("indicator4e6f0103-6c64-4f70-656e-446576696365");
        connection.removeExtra("indicator4e6f0102-6c64-4f70-656e-446576696365");
        connection.removeExtra("indicator4e6f0104-6c64-4f70-656e-446576696365");
        connection.removeExtra("indicator4e6f0101-6c64-5365-634c-617965722020");
        connection.removeExtra("indicator4e6f0102-6c64-5365-634c-617965722020");
        connection.removeExtra("indicator4e6f0103-6c64-5365-634c-617965722020");
        connection.removeExtra("indicator00001531-1212-efde-1523-785feabcd123");
        connection.removeExtra("state");
        connection.removeExtra("state1");
        connection.removeExtra("state2");
        connection.removeExtra("mode");
        connection.removeExtra("mode1");
        connection.removeExtra("mode2");
        connection.removeExtra("auto_close");
        connection.removeExtra("auto_close1");
        connection.removeExtra("auto_close2");
        connection.removeExtra("open_detection");
        connection.removeExtra("open_detection1");
        connection.removeExtra("open_detection2");
        connection.removeExtra("function");
        connection.removeExtra("function1");
        connection.removeExtra("function2");
        connection.removeExtra("pulse_delay");
        connection.removeExtra("pulse_delay1");
        connection.removeExtra("pulse_delay2");
        AccountPreferences deviceStore = getDeviceStore();
        deviceStore.clearKeycardToConnect(device.getAddress(), 0);
        deviceStore.clearKeycardToConnect(device.getAddress(), 1);
        deviceStore.clearKeycardToConnect(device.getAddress(), 2);
        deviceStore.removeWorking(device.getAddress(), 1);
        deviceStore.removeWorking(device.getAddress(), 2);

        Bundle d = new Bundle();
        d.putParcelable("key_id", device);
        d.putString("device_address", device.getAddress());
        this.sendBroadcast("io.nold.keychain.action_disconnected", d);
    }

    /**
     * Hands the random pair as hex to the service for a PUK reset. The flow resumes in
     * continueResetPuk as batch 9005.
     */
    protected void sendResetPuk(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        LogHelper.logInfo(getClass(), "resetPuk1 %s", device.getAddress());
        b.putParcelable("key_id", device);
        b.putString("device_address", device.getAddress());
        b.putInt("relay", device.getRelay());
        TaskIntentService.resetPuk(App.getInstance(), device, bytesToHex(connection.getByteArray("random_new")), bytesToHex(connection.getByteArray("random_old")));
    }

    /**
     * Waits 100 ms, then connects with a 25000 ms timeout. Flags 1/1 let the xx03 step run on the
     * connect event.
     */
    protected void commandConnect(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandConnect %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        builder.sleep(100);
        builder.connect(b, 25000, false);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * pins holds master PUK, PUK and PIN as hex, in that order. Master-PUK login is sent as batch
     * 1005, whose step writes the new PUK.
     */
    public void setPukContinue(KeyId device, String[] pins) {
        LogHelper.logInfo(this.getClass(), "setPukContinue %s", device.getAddress());
        Bundle data = new Bundle();
        data.putByteArray("masterpuk", hexToBytes(pins[0]));
        data.putByteArray("puk", hexToBytes(pins[1]));
        data.putByteArray("pin", hexToBytes(pins[2]));

        this.commandGetMasterPukAccessByEncoded(device, this.getOrCreateConnection(device.getAddress()), data, 1005);
    }

    /**
     * Queues the 20 settings-read flow with flags 1/1.
     */
    public void requestDeviceSettings(KeyId device) {
        LogHelper.logInfo(this.getClass(), "getDeviceSettingsInfo %s", device.getAddress());
        Bundle b = new Bundle();
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(20, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        this.putBatchCommands(builder.build());
    }

    /**
     * The caller's bundle travels to commandSetDeviceMode, which writes only the keys present:
     * device_mode, auto_close, pulse_delay, function, detection.
     */
    public void setDeviceMode(KeyId device, Bundle b) {
        LogHelper.logInfo(this.getClass(), "setDeviceMode %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(6000, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Hands the random pair as hex to the service to download a new PUK. The flow resumes in
     * setPukContinue.
     */
    protected void sendSetPuk(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        LogHelper.logInfo(getClass(), "setPuk1 %s", device.getAddress());
        b.putParcelable("key_id", device);
        b.putString("device_address", device.getAddress());
        b.putInt("relay", device.getRelay());
        TaskIntentService.downloadNewPuk(App.getInstance(), device, bytesToHex(connection.getByteArray("random_new")), bytesToHex(connection.getByteArray("random_old")));
    }

    /**
     * Disconnects, then sleeps 100 ms under the given batch type, with flags 1/1.
     */
    protected void commandDisconnect(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandDisconnect %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        builder.disconnect();
        builder.sleep(100);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * pins holds PUK then PIN as hex. PUK login with raw bytes is sent as batch 5009, whose step
     * writes the PIN.
     */
    public void setPinContinue(KeyId device, String[] pins) {
        LogHelper.logInfo(this.getClass(), "setPinContinue %s", device.getAddress());
        Bundle data = new Bundle();
        data.putByteArray("puk", hexToBytes(pins[0]));
        data.putByteArray("pin", hexToBytes(pins[1]));

        this.commandGetPukAccessByEncoded(device, this.getOrCreateConnection(device.getAddress()), data, 5009);
    }

    /**
     * Starts a device-info probe unless one of these holds: a probe was started for this address
     * in the last 20 s, the device is marked unsupported, this address already has a batch 0/1/2
     * queued, or any connection has one.
     */
    public void requestDeviceInfo(KeyId device) {
        LogHelper.logInfo(this.getClass(), "getDeviceInfo %s 2", device.getAddress());
        String address = device.getAddress();
        BleManager.DeviceConnection connection = this.getOrCreateConnection(address);
        long requestTime = connection.getLong("request_name_time", 0L);
        if (System.currentTimeMillis() - requestTime < 20000L) {
            LogHelper.logDebug(this.getClass(), "requestNameFromDevice intercept (time)");
            return;
        }
        if (connection.getBoolean("is_not_supported", false)) {
            LogHelper.logDebug(this.getClass(), "requestNameFromDevice intercept (not supported)");
            return;
        }

        for (BleCommand queued : connection.getCommandQueue()) {
            if (queued.isBatchType(0) || queued.isBatchType(1) || queued.isBatchType(2)) {
                LogHelper.logDebug(this.getClass(), "requestNameFromDevice intercept (already queued)");
                return;
            }
        }

        // At most one probe is queued across all connections. The loop returns at the first
        // connection that holds a batch 0, 1 or 2.
        int batchCount = 0;
        for (BleManager.DeviceConnection otherConnection : this.connections) {
            for (BleCommand queued : otherConnection.getCommandQueue()) {
                if (queued.isBatchType(0) || queued.isBatchType(1) || queued.isBatchType(2)) {
                    batchCount++;
                    break;
                }
            }
            if (batchCount >= 1) {
                return;
            }
        }

        try {
            if (this.nameRequestCounts == null) {
                this.nameRequestCounts = new HashMap<>();
            }

            // Per-address attempts: the first request stores 1, the second 2 and the third 3. A
            // fourth computes 4 and returns without queuing or storing.
            int count;
            if (this.nameRequestCounts.containsKey(address)) {
                count = this.nameRequestCounts.get(address) + 1;
                if (count >= 4) {
                    return;
                }
            } else {
                count = 1;
            }

            this.nameRequestCounts.put(address, count);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The timestamp is set only when the probe is actually queued. stopScan removes it, which
        // lifts the 20 s limit.
        connection.setLong("request_name_time", System.currentTimeMillis());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(0, device);
        // A longer 60000 ms connect timeout than commandConnect's 25000 ms.
        builder.connect(new Bundle(), 60000L, false);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Online-key path: the random pair goes to the service to obtain a PIN. The flow resumes in
     * continueGetPinForOnlineKey as batch 2005.
     */
    protected void sendResetPukRetry(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        LogHelper.logInfo(getClass(), "resetPuk1 %s", device.getAddress());
        b.putParcelable("key_id", device);
        b.putString("device_address", device.getAddress());
        b.putInt("relay", device.getRelay());
        TaskIntentService.requestPinForOnlineKey(App.getInstance(), device, bytesToHex(connection.getByteArray("random_new")), bytesToHex(connection.getByteArray("random_old")));
    }

    /**
     * Queues service discovery with flags 1/1, so the next step runs when handleServicesDiscovered
     * continues.
     */
    protected void commandDiscoverServices(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandDiscoverServices %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        builder.discoverServices(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * pins[0] is the PIN as hex. It is sent through the plain login as batch 2005, whose step
     * selects the relay once access is 1 or more.
     */
    public void continueGetPinForOnlineKey(KeyId device, String[] pins) {
        LogHelper.logInfo(this.getClass(), "getPinForOnlineKeyContinue %s", device.getAddress());
        Bundle data = new Bundle();
        data.putByteArray("pin", hexToBytes(pins[0]));

        this.commandGetPinAccessPlain(device, this.getOrCreateConnection(device.getAddress()), data, 2005);
    }

    @Override
    public synchronized void stopScan() {
        super.stopScan();
        LogHelper.logInfo(this.getClass(), "stopScan");

        if (this.scanMode != 0) {
            this.getApp().showDeviceNotification(12, "stop background scanning");
        }

        this.scanMode = 0;

        try {
            if (this.connections != null) {
                for (BleManager.DeviceConnection connection : this.connections) {
                    if (connection != null) {
                        connection.removeExtra("request_name_time");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues the 5000 PIN-setting flow with flags 1/1.
     */
    public void setPin(KeyId device) {
        LogHelper.logInfo(this.getClass(), "setPin %s", device.getAddress());
        Bundle b = new Bundle();
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(5000, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Reads fwid from the flow's bundle and passes it, with the random pair as hex, to the
     * service's DFU start.
     */
    protected void sendDfu(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        LogHelper.logInfo(getClass(), "dfu1 %s", device.getAddress());
        int fwlength = b.getInt("fwid");
        TaskIntentService.startDfu(App.getInstance(), device, fwlength, bytesToHex(connection.getByteArray("random_new")), bytesToHex(connection.getByteArray("random_old")));
    }

    /**
     * Reads access level and both relay states, turns on indications for the random exchange once
     * per connection, then writes a new challenge and waits. Flags 0/0 make the next step wait for
     * both onWait and the type-13 random reply.
     */
    protected void commandGetRandom(KeyId dev, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandGetRandom %s", dev.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, dev);
        builder.readCharacteristic(null, "4e6f0102-6c64-5365-634c-617965722020")
                .readCharacteristic(null, "4e6f0101-6c64-4f70-656e-446576696365")
                .readCharacteristic(null, "4e6f0102-6c64-4f70-656e-446576696365");

        if (!connection.getBoolean("indicator4e6f0103-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0103-6c64-5365-634c-617965722020", true);
        }

        builder.writeCharacteristic(null, "4e6f0103-6c64-5365-634c-617965722020", new Bundle());
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * pins[0] is the master PUK as hex. Its login is sent as batch 3005, whose step sends the DFU
     * finish write.
     */
    public void continueDfu(KeyId device, String[] pins) {
        LogHelper.logInfo(this.getClass(), "dfuContinue %s", device.getAddress());
        Bundle data = new Bundle();
        data.putByteArray("masterpuk", hexToBytes(pins[0]));

        this.commandGetMasterPukAccessByEncoded(device, this.getOrCreateConnection(device.getAddress()), data, 3005);
    }

    /**
     * Queues the 9000 PUK-reset flow with flags 1/1.
     */
    public void resetPuk(KeyId device) {
        LogHelper.logInfo(this.getClass(), "resetPuk %s", device.getAddress());
        Bundle b = new Bundle();
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(9000, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Writes 1, 4 to the 1531 characteristic, since the bundle has no iv. It turns on indications
     * for it when needed, waits 200 ms and disconnects under batch 3006.
     */
    public void sendDfuFinish(KeyId device, BleManager.DeviceConnection connection, Bundle b) {
        LogHelper.logInfo(this.getClass(), "dfu2 %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(3006, device);
        Bundle data = new Bundle();

        if (!connection.getBoolean("indicator00001531-1212-efde-1523-785feabcd123", false)) {
            builder.setIndicator(null, "00001531-1212-efde-1523-785feabcd123", true);
        }

        builder.writeCharacteristic(null, "00001531-1212-efde-1523-785feabcd123", data);
        builder.sleep(200);
        builder.disconnect();
        builder.sleep(100);
        this.insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Logs in at access level 1 with the stored PIN as hex. Indications on access level and result
     * make their changes arrive as events that continue the next step, and flags 0/0 require both
     * those and onWait.
     */
    protected void commandGetPinAccess(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandGetPinAccess %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);

        if (!connection.getBoolean("indicator4e6f0102-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0102-6c64-5365-634c-617965722020", true);
        }

        if (!connection.getBoolean("indicator4e6f0101-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0101-6c64-5365-634c-617965722020", true);
        }

        AccountPreferences deviceStore = new AccountPreferences(App.getInstance());
        String pinText = deviceStore.getPinCode(device.getAddress());
        byte[] pin = hexToBytes(pinText);
        Bundle bd = new Bundle();
        bd.putInt("access_level", 1);
        bd.putByteArray("key_data", pin);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Queues the 1000 PUK-setting flow with flags 1/1.
     */
    public void setPuk(KeyId device) {
        LogHelper.logInfo(this.getClass(), "setPuk %s", device.getAddress());
        Bundle b = new Bundle();
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(1000, device);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);

        this.putBatchCommands(builder.build());
    }

    /**
     * Same as commandGetPinAccess, but the PIN comes from the bundle as bytes instead of from the
     * store.
     */
    protected void commandGetPinAccessPlain(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandGetPinAccess %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);

        if (!connection.getBoolean("indicator4e6f0102-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0102-6c64-5365-634c-617965722020", true);
        }

        if (!connection.getBoolean("indicator4e6f0101-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0101-6c64-5365-634c-617965722020", true);
        }

        byte[] pin = b.getByteArray("pin");
        Bundle bd = new Bundle();
        bd.putInt("access_level", 1);
        bd.putByteArray("key_data", pin);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Toggle with an empty bundle. Neither open nor close is set, so commandSetOpenState asks for
     * state 1.
     */
    public void toggleRelaySimple(KeyId device) {
        toggleRelay(device, new Bundle());
    }

    /**
     * Logs in at access level 2 with the stored PUK as hex, with the same indications and 0/0
     * flags as the PIN login.
     */
    protected void commandGetPukAccess(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandGetPukAccess %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);

        if (!connection.getBoolean("indicator4e6f0102-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0102-6c64-5365-634c-617965722020", true);
        }

        if (!connection.getBoolean("indicator4e6f0101-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0101-6c64-5365-634c-617965722020", true);
        }

        AccountPreferences deviceStore = new AccountPreferences(App.getInstance());
        String pukText = deviceStore.getPukCode(device.getAddress());
        byte[] puk = hexToBytes(pukText);
        Bundle bd = new Bundle();
        bd.putInt("access_level", 2);
        bd.putByteArray("key_data", puk);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Finishes whatever command is current, such as a pending wait, and queues a disconnect under
     * batch 99.
     */
    public void stopWaitingAndDisconnect(KeyId device) {
        LogHelper.logInfo(this.getClass(), "stopWaitingAndDisconnect %s", device.getAddress());
        BleManager.DeviceConnection connection = this.getOrCreateConnection(device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(99, device);
        builder.disconnect().sleep(100);
        this.insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Logs in at access level 1 using the PUK as key_data and the PIN as data_key, so the device
     * receives the PIN encrypted under a PUK-derived session key.
     */
    protected void setPinAccessWithPuk(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandSetPinAccessWithPuk %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        AccountPreferences deviceStore = getDeviceStore();
        String pinText = deviceStore.getPinCode(device.getAddress());
        String pukText = deviceStore.getPukCode(device.getAddress());
        byte[] pin = hexToBytes(pinText);
        byte[] puk = hexToBytes(pukText);
        Bundle bd = new Bundle();
        bd.putInt("access_level", 1);
        bd.putByteArray("key_data", puk);
        bd.putByteArray("data_key", pin);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Little-endian 4-byte form: 300 becomes 2C 01 00 00.
     */
    byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((value >> 24) & 0xFF);  // Most significant byte
        bytes[2] = (byte) ((value >> 16) & 0xFF);
        bytes[1] = (byte) ((value >> 8) & 0xFF);
        bytes[0] = (byte) (value & 0xFF);           // Least significant byte

        return bytes;
    }

    /**
     * Writes the PUK bytes from the bundle unchanged as the login frame, after turning on the
     * access-level and result indications when needed.
     */
    protected void commandGetPukAccessByEncoded(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandGetPukAccessByEncoded %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);

        if (!connection.getBoolean("indicator4e6f0102-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0102-6c64-5365-634c-617965722020", true);
        }

        if (!connection.getBoolean("indicator4e6f0101-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0101-6c64-5365-634c-617965722020", true);
        }

        Bundle bd = new Bundle();
        byte[] puk = b.getByteArray("puk");
        bd.putByteArray("data_key_raw", puk);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Writes the PIN bytes unchanged. It enables no indications itself; it runs after a login that
     * has enabled them on this connection.
     */
    protected void commandSetPinAccess(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandSetPinAccessByEncoded %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);

        Bundle bd = new Bundle();
        byte[] pin = b.getByteArray("pin");
        bd.putByteArray("data_key_raw", pin);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Builds a KeyId with an empty name for the address and queues the firmware-info flow.
     */
    public void requestFirmwareInfoByAddress(String address) {
        LogHelper.logInfo(this.getClass(), "getFirmwareInfo %s", address);
        this.requestFirmwareInfo(new KeyId(address, ""));
    }

    /**
     * Writes the PUK bytes unchanged, with no indication setup of its own. Flags 0/0 make the next
     * step wait for both the result event and onWait.
     */
    protected void commandSetPukAccessByEncoded(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandSetPukAccessByEncoded %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);

        Bundle bd = new Bundle();
        byte[] puk = b.getByteArray("puk");
        bd.putByteArray("data_key_raw", puk);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Builds a KeyId with an empty name and runs the throttled device-info probe.
     */
    public void requestDeviceInfoByAddress(String address) {
        LogHelper.logInfo(this.getClass(), "getDeviceInfo %s 1", address);
        this.requestDeviceInfo(new KeyId(address, ""));
    }

    /**
     * Queues a disconnect for each known connection. An exception for one connection is printed,
     * and the loop moves on to the next.
     */
    public void disconnectAll() {
        for (BleManager.DeviceConnection connection : this.connections) {
            try {
                disconnect(connection.getDeviceAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the master-PUK bytes unchanged as the login frame, turning on the access-level and
     * result indications when needed.
     */
    protected void commandGetMasterPukAccessByEncoded(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "commandGetMasterPukAccessByEncoded %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);

        if (!connection.getBoolean("indicator4e6f0102-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0102-6c64-5365-634c-617965722020", true);
        }

        if (!connection.getBoolean("indicator4e6f0101-6c64-5365-634c-617965722020", false)) {
            builder.setIndicator(null, "4e6f0101-6c64-5365-634c-617965722020", true);
        }

        Bundle bd = new Bundle();
        byte[] masterPuk = b.getByteArray("masterpuk");
        bd.putByteArray("data_key_raw", masterPuk);

        builder.writeCharacteristic(null, "4e6f0100-6c64-5365-634c-617965722020", bd);
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 0);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 0);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Queues a disconnect and a 500 ms sleep under batch 99 through putBatchCommands, without
     * touching the current command.
     */
    public void disconnect(String address) {
        LogHelper.logInfo(getClass(), "disconnect %s", address);
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(99, address);
        builder.disconnect().sleep(500);
        this.putBatchCommands(builder.build());
    }

    /**
     * Returns BluetoothProfile-style values adjusted by local flags. A down link that is
     * connecting gives 1. An up link gives 2 once services are discovered and 1 before that, and 3
     * while disconnecting. Other states pass through unchanged.
     */
    public int getDeviceState(String address) {
        int state = this.getConnectionState(address);
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                if (this.isConnecting(address)) {
                    state = 1;
                }
                break;
            case BluetoothProfile.STATE_CONNECTED:
                if (this.isServicesDiscovered(address)) {
                    state = 2;
                } else {
                    state = 1;
                }

                if (this.isDisconnecting(address)) {
                    state = 3;
                }
        }

        return state;
    }

    /**
     * Like getOrCreateConnection, but an address without a connection gives null.
     */
    public BleManager.DeviceConnection getConnection(String address) {
        for (BleManager.DeviceConnection connection : this.connections) {
            if (connection.getDeviceAddress().equals(address)) {
                return connection;
            }
        }
        return null;
    }

    /**
     * Selects the relay with an encrypted channel write and reads only the settings not yet cached
     * on this connection for that relay, plus the relay's state. Both closed flags are read every
     * time. Flags 1/1 let the next step run when the wait is reached.
     */
    protected void setRelay(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "setRelay %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        Bundle bd = new Bundle();
        int relay = device.getRelay();
        bd.putInt("relay", relay);

        builder.writeCharacteristic(null, "4e6f0100-6c64-4f70-656e-446576696365", bd);
        if (!connection.hasExtra("mode" + String.valueOf(relay))) {
            builder.readCharacteristic(null, "4e6f0111-6c64-4f70-656e-446576696365");
        }

        if (!connection.hasExtra("pulse_delay" + String.valueOf(relay))) {
            builder.readCharacteristic(null, "4e6f0112-6c64-4f70-656e-446576696365");
        }

        if (!connection.hasExtra("auto_close" + String.valueOf(relay))) {
            builder.readCharacteristic(null, "4e6f0113-6c64-4f70-656e-446576696365");
        }

        if (!connection.hasExtra("detection" + String.valueOf(relay))) {
            builder.readCharacteristic(null, "4e6f0114-6c64-4f70-656e-446576696365");
        }

        if (!connection.hasExtra("function" + String.valueOf(relay))) {
            builder.readCharacteristic(null, "4e6f0115-6c64-4f70-656e-446576696365");
        }

        if (!connection.hasExtra("state" + String.valueOf(relay))) {
            builder.readCharacteristic(null, relay == 1 ? "4e6f0101-6c64-4f70-656e-446576696365" : "4e6f0102-6c64-4f70-656e-446576696365");
        }

        builder.readCharacteristic(null, "4e6f0103-6c64-4f70-656e-446576696365")
                .readCharacteristic(null, "4e6f0104-6c64-4f70-656e-446576696365");
        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }


    /**
     * Turns on state and closed indications for the relay, then writes the requested open state.
     * open gives 1 and close gives 0. flip gives 1 when mode is 0 or the cached state is 0, and 0
     * otherwise; no flag at all gives 1.
     */
    protected void commandSetOpenState(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(getClass(), "open_setState %s", device.getAddress());
        boolean open = AppUtils.getBoolean(b, "open", false);
        boolean close = AppUtils.getBoolean(b, "close", false);
        boolean flip = AppUtils.getBoolean(b, "flip", false);
        boolean remoteStatus = AppUtils.getBoolean(b, "remote_status", false);
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        int relay = device.getRelay();

        if (relay == 1) {
            if (!connection.getBoolean("indicator4e6f0101-6c64-4f70-656e-446576696365", false)) {
                builder.setIndicator(null, "4e6f0101-6c64-4f70-656e-446576696365", true);
            }

            if (!connection.getBoolean("indicator4e6f0103-6c64-4f70-656e-446576696365", false)) {
                builder.setIndicator(null, "4e6f0103-6c64-4f70-656e-446576696365", true);
            }
        } else {
            if (!connection.getBoolean("indicator4e6f0102-6c64-4f70-656e-446576696365", false)) {
                builder.setIndicator(null, "4e6f0102-6c64-4f70-656e-446576696365", true);
            }

            if (!connection.getBoolean("indicator4e6f0104-6c64-4f70-656e-446576696365", false)) {
                builder.setIndicator(null, "4e6f0104-6c64-4f70-656e-446576696365", true);
            }
        }

        // With remote_status, nothing is written; the batch only enables indications and waits.
        if (!remoteStatus) {
            int state;
            if (open) {
                state = 1;
            } else if (close) {
                state = 0;
            } else if (flip) {
                int relayState = connection.getInt("state" + String.valueOf(relay), 0);
                int mode = connection.getInt("mode" + String.valueOf(relay), -1);
                state = mode == 0 || relayState == 0 ? 1 : 0;
            } else {
                state = 1;
            }

            b.putInt("new_state", state);
            builder.writeCharacteristic(null, "4e6f0110-6c64-4f70-656e-446576696365", b);
        }

        builder.waitFor(b);
        connection.setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        connection.setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Goes through getOrCreateConnection, so asking about an unknown address creates an entry for
     * it.
     */
    public boolean isConnecting(String address) {
        BleManager.DeviceConnection connection = this.getOrCreateConnection(address);
        return connection.getBoolean("connecting", false);
    }

    /**
     * Looks up the IV stored under the address one below this device's and writes it to the 1531
     * characteristic. It then waits 200 ms and disconnects; it requires discovered services but no
     * login.
     */
    public void setIvSocket(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(this.getClass(), "setIv socket %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        if (!connection.getBoolean("indicator00001531-1212-efde-1523-785feabcd123", false)) {
            builder.setIndicator(null, "00001531-1212-efde-1523-785feabcd123", true);
        }

        Bundle bd = new Bundle();
        String iv = this.getDeviceStore().getIv(decrementHexId(device.getAddress()), null);
        bd.putString("iv", iv);
        builder.writeCharacteristic(null, "00001531-1212-efde-1523-785feabcd123", bd);
        builder.sleep(200);
        builder.disconnect();
        builder.sleep(100);
        this.insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    public boolean isDisconnecting(String address) {
        BleManager.DeviceConnection connection = this.getOrCreateConnection(address);
        return connection.getBoolean("disconnecting", false);
    }

    /**
     * Selects the relay, then writes only the settings present in the bundle, and disconnects.
     * device_mode maps as follows: pulse_inverse sends 1, bistabil 2, bistabil_inverse 3, while
     * pulse and any unknown name both send 0.
     */
    protected void commandSetDeviceMode(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(this.getClass(), "commandSetDeviceMode %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        Bundle bd = new Bundle();
        bd.putInt("relay", device.getRelay());
        builder.writeCharacteristic(null, "4e6f0100-6c64-4f70-656e-446576696365", bd).sleep(100);
        Bundle bd2;
        if (b.containsKey("device_mode")) {
            String mode = b.getString("device_mode");
            byte _mode;
            switch (mode) {
                case "device_mode_pulse_inverse":
                    _mode = 0;
                    break;
                case "device_mode_bistabil":
                    _mode = 1;
                    break;
                case "device_mode_bistabil_inverse":
                    _mode = 2;
                    break;
                case "device_mode_pulse":
                    _mode = 4;
                    break;
                default:
                    _mode = -1;
            }

            byte m;
            switch (_mode) {
                case 0:
                    m = 1;
                    break;
                case 1:
                    m = 2;
                    break;
                case 2:
                    m = 3;
                    break;
                default:
                    m = 0;
            }

            bd2 = new Bundle();
            bd2.putInt("mode", m);
            builder.writeCharacteristic(null, "4e6f0111-6c64-4f70-656e-446576696365", bd2);
        }

        if (b.containsKey("auto_close")) {
            boolean autoClose = b.getBoolean("auto_close");
            bd2 = new Bundle();
            bd2.putBoolean("auto_close", autoClose);
            builder.writeCharacteristic(null, "4e6f0113-6c64-4f70-656e-446576696365", bd2);
        }

        if (b.containsKey("pulse_delay")) {
            int pulseDelay = b.getInt("pulse_delay");
            bd2 = new Bundle();
            bd2.putInt("pulse_delay", pulseDelay);
            builder.writeCharacteristic(null, "4e6f0112-6c64-4f70-656e-446576696365", bd2);
        }

        if (b.containsKey("function")) {
            int function = b.getInt("function");
            bd2 = new Bundle();
            bd2.putInt("function", function);
            builder.writeCharacteristic(null, "4e6f0115-6c64-4f70-656e-446576696365", bd2);
        }

        if (b.containsKey("detection")) {
            int detection = b.getInt("detection");
            bd2 = new Bundle();
            bd2.putInt("detection", detection);
            builder.writeCharacteristic(null, "4e6f0114-6c64-4f70-656e-446576696365", bd2);
        }

        builder.sleep(100);
        builder.disconnect();
        builder.sleep(500);
        this.insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

    /**
     * Goes through getOrCreateConnection, so an unknown address gets an entry and reports false.
     */
    public boolean isServicesDiscovered(String address) {
        BleManager.DeviceConnection connection = this.getOrCreateConnection(address);
        return connection.getBoolean("services_discovered", false);
    }

    /**
     * Reads hardware revision, firmware revision and model number, then waits. Flags 1/1 let step
     * 8004 run once the wait is reached after those reads.
     */
    protected void commandFirmwareInfo(KeyId device, BleManager.DeviceConnection connection, Bundle b, int batchType) {
        LogHelper.logInfo(this.getClass(), "commandFirmwareInfo %s", device.getAddress());
        BleManager.BatchBuilder builder = new BleManager.BatchBuilder(batchType, device);
        builder.readCharacteristic(null, NoldBleController.HARDWARE_REVISION_CHARACTERISTIC)
                .readCharacteristic(null, FIRMWARE_REVISION_CHARACTERISTIC)
                .readCharacteristic(null, MODEL_NUMBER_CHARACTERISTIC);
        builder.waitFor(b);
        this.getOrCreateConnection(device.getAddress()).setInt("waiting" + String.valueOf(builder.getBatchType()), 1);
        this.getOrCreateConnection(device.getAddress()).setInt("notified" + String.valueOf(builder.getBatchType()), 1);
        this.insertBatchCommands(builder.build());
        connection.pollCommand();
        connection.processCommandQueue();
    }

}
