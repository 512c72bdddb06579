package io.nold.keychain.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.nold.ble.BleException;
import io.nold.ble.KeyId;
import io.nold.ble.UuidPair;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.log.LogHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Each static starter packs an action name and its arguments into a Bundle and starts this
 * service. IntentService then handles the intents one at a time on a worker thread, so the
 * network, database and BLE calls below block that thread and never the UI thread.
 */
public class TaskIntentService extends IntentService {
    public TaskIntentService() {
        super("TaskIntentService");
    }

    /**
     * Start scanning for BLE devices
     *
     * @param context  The application context
     * @param interval The scan interval
     * @param duration The maximum scanning duration
     */
    public static void startScan(Context context, final int interval, final long duration) {
        final String action = "start_scan";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putInt("interval", interval);
        bundle.putLong("max_scanning_duration", duration);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Start a DFU operation
     *
     * @param context    The application context
     * @param keyId      The key id info
     * @param fwid       The Id of the firmware to be uploaded
     * @param randomHex1 First hex part combined into the random value
     * @param randomHex2 Second hex part combined into the random value
     */
    public static void startDfu(final Context context, final KeyId keyId, final int fwid, final String randomHex1, final String randomHex2) {
        final String action = "dfu";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        // The device address and relay are copied out of keyId as plain extras. The handler reads
        // these in preference to the parcelled keyId.
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        bundle.putInt("fwid", fwid);
        // The two hex parts are combined into the single "random" extra. The handler never sees
        // them separately.
        bundle.putString("random", AppUtils.hashKeys(randomHex1, randomHex2));
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Patch the puk for a given key
     *
     * @param context      The application context
     * @param keyId        The identifier implemented by {@link KeyId} that will hold the key id info
     */
    public static void patchPuk(Context context, KeyId keyId) {
        final String action = "patch_puk";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Patch the pin for a given key
     *
     * @param context      The application context
     * @param keyId        The identifier implemented by {@link KeyId} that will hold the key id info
     */
    public static void patchPin(Context context, KeyId keyId) {
        final String action = "patch_pin";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Register a device
     *
     * @param context       The application context
     * @param keyId         The identifier implemented by {@link KeyId} that will hold the key id info
     * @param deviceName    The name to be used for the new device
     * @param deviceImage   The file path of the device image
     */
    public static void registerDevice(Context context, KeyId keyId, String deviceName, String deviceImage) {
        final String action = "register_device";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        bundle.putString("device_name", deviceName);
        bundle.putString("device_image_path", deviceImage);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Send the firmware info read from a device
     *
     * @param context          The application context
     * @param keyId            The key id info
     * @param modelNumber      The model number of the current device
     * @param hardwareRevision The hardware revision of the current device
     * @param firmwareRevision The firmware revision of the current device
     */
    public static void sendFirmwareInfo(Context context, KeyId keyId, String modelNumber, String hardwareRevision, String firmwareRevision) {
        final String action = "firmware_info_downloaded";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        bundle.putString("model_number", modelNumber);
        bundle.putString("hardware_revision", hardwareRevision);
        bundle.putString("firmware_revision", firmwareRevision);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Request logging of the activity for a device
     *
     * @param context        The application context
     * @param deviceAddress  The device Bluetooth address
     * @param relay          The relay number
     */
    public static void requestActivityLog(Context context, String deviceAddress, int relay) {
        // This starter sends no key_id, so the handler works only from the address and relay given
        // here.
        final String action = "activity_log";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("device_address", deviceAddress);
        bundle.putInt("relay", relay);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Reset the puk for a given key
     *
     * @param context      The application context
     * @param keyId        The identifier implemented by {@link KeyId} that will hold the key id info
     * @param pinHex       First hex part combined into the random value
     * @param randomHex    Second hex part combined into the random value
     */
    public static void resetPuk(Context context, final KeyId keyId, final String pinHex, final String randomHex) {
        final String action = "reset_puk";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        bundle.putString("random", AppUtils.hashKeys(pinHex, randomHex));
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Download new puk
     *
     * @param context      The application context
     * @param keyId        The identifier implemented by {@link KeyId} that will hold the key id info
     * @param pukHex       First hex part combined into the random value
     * @param randomHex    Second hex part combined into the random value
     */
    public static void downloadNewPuk(Context context, final KeyId keyId, final String pukHex, final String randomHex) {
        final String action = "download_new_puk";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        bundle.putString("random", AppUtils.hashKeys(pukHex, randomHex));
        intent.putExtras(bundle);
        context.startService(intent);
    }


    /**
     * Get the Pin-code for a given key, via Server options
     *
     * @param context    The application context
     * @param keyId      The key id info
     * @param puk1Hex    First hex part combined into the random value
     * @param puk2Hex    Second hex part combined into the random value
     */
    public static void requestPinForOnlineKey(Context context, final KeyId keyId, final String puk1Hex, final String puk2Hex) {
        final String action = "get_pin_for_online_key";
        final Intent intent = new Intent(context, TaskIntentService.class);
        final Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putParcelable("key_id", keyId);
        bundle.putString("device_address", keyId.getDeviceAddress());
        bundle.putInt("relay", keyId.getRelay());
        bundle.putString("random", AppUtils.hashKeys(puk1Hex, puk2Hex));
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Listeners receive the message and the exception's own extras, nested under "extras".
     */
    private void broadcastException(BleException bleException) {
        Bundle extras = new Bundle();
        extras.putString("message", bleException.getMessage());
        extras.putBundle("extras", bleException.getExtras());
        broadcast("io.nold.keychain.action_ble_manager_exception", extras);
    }

    /**
     * Request the encoded puk for the firmware update and continue the DFU on the device
     */
    private void runDfu(KeyId keyId, String deviceAddress, int relay, int fwid, String random) {
        DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApplicationContext());
        String deviceId = sqlHelper.getDeviceIdBySerial(deviceAddress);
        sqlHelper.close();
        NoldApiClient noldApiClient = new NoldApiClient();
        Bundle bundle = new Bundle();
        try {
            bundle = noldApiClient.requestRelayPuk(deviceId, fwid, random);
        } catch (Exception e) {
            e.printStackTrace();
            // Without the server's puk2 the update cannot go on: the device session is ended.
            getApp().getDeviceManager().stopWaitingAndDisconnect(new KeyId(deviceAddress));
            return;
        }
        // The device expects only puk2, tagged 03, to continue the firmware update.
        String puk2 = "03" + bundle.getString("encodedPUK2");
        // A fresh KeyId is built from the address alone rather than reusing the passed keyId.
        getApp().getDeviceManager().continueDfu(new KeyId(deviceAddress), new String[]{puk2});
    }

    /**
     * A null uuid still gives a one-element array, not an empty one.
     */
    public BleException startScanNow(final int interval, final int maxScanDuration, final UuidPair uuid) throws Exception {
        return runWhenReady(new Callable<Boolean>() {
            @Override
            public Boolean call() throws BleException {
                getApp().getDeviceManager().startScan(interval, maxScanDuration, new UuidPair[]{uuid});
                return true;
            }
        });
    }

    /**
     * Reset all puk and pin codes for a given key
     *
     * @param keyId        The identifier implemented by {@link KeyId} that will hold the key id info
     */
    private void patchPukAll(KeyId keyId, String deviceAddress, int relay, String randomHex) {
        try {
            DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApp());
            final String deviceId = sqlHelper.getDeviceIdBySerial(deviceAddress);
            sqlHelper.close();
            final Bundle bundle = new NoldApiClient().updateDeviceCodes(deviceId, randomHex);
            // Every code sent to the device carries a two-digit tag: 01 for the pin, 02 for puk1,
            // 03 for puk2. For example, an encodedPUK2 of "9F3C" is sent as "039F3C". The array
            // order puk2, puk1, pin is what continueResetPuk receives.
            final String puk2 = "03" + bundle.getString("encodedPUK2");
            final String puk1 = "02" + bundle.getString("encodedPUK1");
            final String pin = "01" + bundle.getString("encodedPIN");
            getApp().getDeviceManager().continueResetPuk(keyId, new String[]{puk2, puk1, pin});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm updating the puk
     *
     * @param keyId        The identifier implemented by {@link KeyId} that will hold the key id info
     */
    private void confirmNewPuk(KeyId keyId, String deviceAddress, int relay) {
        try {
            DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApp());
            final String deviceId = sqlHelper.getDeviceIdByKey(keyId);
            sqlHelper.close();
            NoldApiClient client = new NoldApiClient();
            // The relay status is refreshed from the server and saved before the confirmation goes
            // out. Any failure is only logged and sends no broadcast.
            Bundle[] bundles = client.fetchRelayStatus(deviceId, relay);
            getApp().getSettingsHelper().saveDevices(bundles);
            Intent intent = new Intent("io.nold.keychain.action_new_puk_confirmed");
            LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Report a connection to the server for keys not owned by the user
     * with an online, range or recurring type
     *
     * @param deviceAddress  The device Bluetooth address
     * @param relay          The relay number
     */
    private void reportConnected(String deviceAddress, int relay) {
        DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApplicationContext());
        Bundle device = sqlHelper.getDevice(deviceAddress, relay);
        sqlHelper.close();
        String currentType = getDeviceStore().getType(deviceAddress, relay);
        // A missing record or flag counts as owner, so nothing is reported for devices not in the
        // local database.
        boolean isOwner = AppUtils.getBoolean(device, "is_owner", true);
        // Only non-owned keys whose type matches online, range or recurring, ignoring case, are
        // reported. A null type is never reported.
        if (!isOwner && currentType != null && (currentType.equalsIgnoreCase("online") || currentType.equalsIgnoreCase("range") || currentType.equalsIgnoreCase("recurring"))) {
            String accountId = AppUtils.getString(device, "account_id", null);
            String deviceId = AppUtils.getString(device, "device_id", null);
            String code = AppUtils.getString(device, "code", null);
            NoldApiClient apiClient = new NoldApiClient();
            try {
                // A failed report is only logged. The caller gets no signal.
                apiClient.logActivity(accountId, deviceId, code, "connected");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleFirmwareInfo(KeyId keyId, String deviceAddress, int relay, String modelNumber, String hardwareRevision, String firmwareRevision) {
        DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApplicationContext());
        String deviceId = sqlHelper.getDeviceIdBySerial(deviceAddress);
        sqlHelper.close();
        NoldApiClient noldApiClient = new NoldApiClient();
        Bundle firmwareInfoBundle = null;
        try {
            firmwareInfoBundle = noldApiClient.checkFirmwareForModel(deviceId, modelNumber, hardwareRevision, firmwareRevision);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed or empty firmware check yields fwid 0, which skips the download. The broadcast
        // below is still sent, so listeners receive fwid 0 in that case.
        final int fwid = AppUtils.getInt(firmwareInfoBundle, "fwid", 0);
        if (fwid > 0) {
            try {
                Bundle resultBundle = noldApiClient.downloadFirmware(deviceId, deviceAddress, fwid);
                String iv = AppUtils.getString(resultBundle, "iv", null);
                getDeviceStore().setIv(deviceAddress, iv);
                // The paths default to an empty array when the download returned no bundle. A
                // bundle that lacks the key still gives null from getStringArray.
                String[] zipsPaths = new String[0];
                if (resultBundle != null) {
                    zipsPaths = resultBundle.getStringArray("zips_path");
                }
                // The iv and the zip paths are stored under the device address, not the device id.
                getDeviceStore().setZipsPaths(deviceAddress, zipsPaths);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The broadcast is sent whether or not the download succeeded.
        Bundle extras = new Bundle();
        extras.putInt("fwid", fwid);
        broadcast("io.nold.keychain.action_new_firmware_downloaded", extras);
    }

    /**
     * Register a device on this Android Device
     *
     * @param deviceAddress  The device Bluetooth address
     * @param relay          The relay number
     * @param deviceName     The name to be used for the new device
     * @param deviceImage    The file path of the device image
     */
    private void registerDeviceLocal(String deviceAddress, int relay, String deviceName, String deviceImage) {
        // The value is 0 while the server registration is pending and 1 once addDevice has
        // returned. The error broadcast carries it, so listeners can tell whether the server
        // already holds the device.
        int lastState = 0;
        try {
            String mac = AppUtils.normalizeMac(deviceAddress);
            NoldApiClient noldApiClient = new NoldApiClient();
            Bundle[] devices = noldApiClient.addDevice(mac, deviceName, relay);
            // Only the first returned record is used later, as the source of the device_id for the
            // image upload. All records are still saved.
            Bundle device = devices[0];
            lastState++;
            AccountPreferences deviceStore = new AccountPreferences(getApp());
            String accountId = deviceStore.getActiveAccountId();
            DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApp());
            sqlHelper.saveDevicesForAccount(accountId, "", devices);
            sqlHelper.close();
            deviceStore.saveDevices(devices);
            // Registration is announced before setPuk and the image upload. A later failure in
            // setPuk still triggers the error broadcast, with lastState 1.
            Intent intent = new Intent("io.nold.keychain.action_device_registered");
            intent.putExtra("device_address", deviceAddress);
            intent.putExtra("relay", relay);
            LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
            KeyId keyId = new KeyId(deviceAddress, accountId, relay);
            getApp().getDeviceManager().setPuk(keyId);
            // Image upload failures are caught in the inner block, so they never produce the setup
            // error broadcast. The device stays registered without the new image.
            if (deviceImage != null) {
                try {
                    String deviceId = AppUtils.getString(device, "device_id", null);
                    File file = new File(deviceImage);
                    // The file length is narrowed to int and read with a single read call into a
                    // buffer of that size.
                    int size = (int) file.length();
                    byte[] bytes = new byte[size];
                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                        buf.read(bytes, 0, size);
                        buf.close();
                    } catch (IOException e) {
                        // An unread photo is not uploaded as blank data.
                        throw e;
                    }
                    String base64Image = Base64.encodeToString(bytes, Base64.DEFAULT);
                    Bundle result = noldApiClient.uploadDeviceImage(deviceId, relay, base64Image);
                    String newImage = result.getString("image");
                    DeviceDatabaseHelper deviceHelper = new DeviceDatabaseHelper(getApp());
                    deviceHelper.updateDeviceImage(deviceId, relay, newImage);
                    deviceHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent("io.nold.keychain.action_error_setup");
            intent.putExtra("lastState", lastState);
            if (e instanceof NoldApiClient.ApiException) {
                NoldApiClient.ApiException apiException = (NoldApiClient.ApiException) e;
                intent.putExtra("code", apiException.getStatusCode());
                intent.putExtra("response_code", apiException.getResponseCode());
                intent.putExtra("message", apiException.getErrorMessage());
                intent.putExtra("email", apiException.getEmail());
                intent.putExtra("status", apiException.getStatus());
            }
            LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
        }
    }

    /**
     * Download new Pin Code
     *
     * @param keyId     The key id that needs the new pin code
     * @param randomHex The random value sent to the server
     */
    private void downloadNewPin(KeyId keyId, String deviceAddress, int relay, String randomHex) {
        try {
            final NoldApiClient apiClient = new NoldApiClient();
            DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApp());
            final String deviceId = sqlHelper.getDeviceIdBySerial(deviceAddress);
            sqlHelper.close();
            final Bundle bundle = apiClient.updateDeviceCodes(deviceId, randomHex);
            // Only puk1 and the pin are renewed here, in that order. puk2 is left out, unlike the
            // reset and draft paths.
            final String puk1 = "02" + bundle.getString("encodedPUK1");
            final String pin = "01" + bundle.getString("encodedPIN");
            getApp().getDeviceManager().setPinContinue(keyId, new String[]{puk1, pin});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the Pin Code for a online key
     *
     * @param keyId     The key id asking for the pin
     * @param randomHex The random value sent to the server
     */
    private void getPinForOnlineKey(KeyId keyId, String deviceAddress, int relay, String randomHex) {
        try {
            DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApp());
            Bundle device = sqlHelper.getDeviceBundleByKey(keyId);
            String deviceId = device.getString("device_id");
            String accountId = AppUtils.getString(device, "account_id", null);
            String code = AppUtils.getString(device, "code", null);
            sqlHelper.close();
            Bundle bundle = new NoldApiClient().refreshGuestKey(deviceId, accountId, code, randomHex);
            String pinCode = bundle.getString("pin_code");
            getApp().getDeviceManager().continueGetPinForOnlineKey(keyId, new String[]{pinCode});
        } catch (Exception e) {
            // On failure the device session is closed and listeners are told with error=true. The
            // success path sends no broadcast from here, because the pin goes straight to the
            // device manager.
            e.printStackTrace();
            getApp().getDeviceManager().stopWaitingAndDisconnect(keyId);
            String message = NoldApiClient.describeError(e);
            Bundle extras = new Bundle();
            extras.putParcelable("key_id", keyId);
            extras.putString("message", message);
            extras.putBoolean("error", true);
            broadcast("io.nold.keychain.action_get_pin_for_online_key", extras);
        }
    }

    private void confirmNewPin(KeyId keyId, String deviceAddress, int relay) {
        try {
            DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApp());
            final String deviceId = sqlHelper.getDeviceIdByKey(keyId);
            sqlHelper.close();
            NoldApiClient client = new NoldApiClient();
            // The relay status is refreshed and saved first, as in confirmNewPuk. Errors are only
            // logged and send no confirmation.
            Bundle[] bundles = client.fetchRelayStatus(deviceId, relay);
            getApp().getSettingsHelper().saveDevices(bundles);
            Intent intent = new Intent("io.nold.keychain.action_new_pin_confirmed");
            LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The device's stored status decides how the new codes are produced. "draft" fetches puk2,
     * puk1 and the pin from the server, "pending" derives puk1 and the pin on the phone, and any
     * other status, including the empty default, ends the session and reports the puk as
     * confirmed.
     */
    private void downloadNewPukLocal(KeyId keyId, String deviceAddress, int relay, String randomHex) {
        try {
            final NoldApiClient apiClient = new NoldApiClient();
            AccountPreferences deviceStore = new AccountPreferences(getApp());
            final String status = deviceStore.getStatus(deviceAddress, "");
            Bundle resultBundle = null;
            Intent intent = new Intent("io.nold.keychain.action_new_puk_downloaded");
            // This broadcast is sent before the database lookup and the server call, so listeners
            // receive it even if the later steps fail.
            LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
            DeviceDatabaseHelper sqlHelper = new DeviceDatabaseHelper(getApp());
            final String deviceId = sqlHelper.getDeviceIdBySerial(deviceAddress);
            sqlHelper.close();
            if ("draft".equals(status)) {
                resultBundle = apiClient.updateDeviceCodes(deviceId, randomHex);
                String puk2 = "03" + resultBundle.getString("encodedPUK2");
                String puk1 = "02" + resultBundle.getString("encodedPUK1");
                String pin = "01" + resultBundle.getString("encodedPIN");
                getApp().getDeviceManager().setPukContinue(keyId, new String[]{puk2, puk1, pin});
            } else if ("pending".equals(status)) {
                String puk1Hex = deviceStore.getPukCode(deviceAddress);
                String pinHex = deviceStore.getPinCode(deviceAddress);
                byte[] puk1 = NoldBleController.hexToBytes(puk1Hex);
                byte[] pin = NoldBleController.hexToBytes(pinHex);
                byte[] random = NoldBleController.hexToBytes(randomHex);
                // The same temp block masks both codes. It is derived once from the random value
                // and the stored puk1, then XORed separately with puk1 and with the pin.
                byte[] temp = NoldBleController.doubleEncrypt(random, puk1);
                byte[] puk1Encoded = NoldBleController.xorBlocks(temp, puk1);
                // The tag is prepended after hex conversion, so hex "AB12" becomes "02AB12". The
                // tag is not part of the XORed bytes.
                String taggedPuk1 = "02" + NoldBleController.bytesToHex(puk1Encoded);
                byte[] pinEncoded = NoldBleController.xorBlocks(temp, pin);
                String taggedPin = "01" + NoldBleController.bytesToHex(pinEncoded);
                getApp().getDeviceManager().setPinContinue(keyId, new String[]{taggedPuk1, taggedPin});
            } else {
                getApp().getDeviceManager().stopWaitingAndDisconnect(keyId);
                intent = new Intent("io.nold.keychain.action_new_puk_confirmed");
                LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent("io.nold.keychain.action_error_setup");
            // lastState is always 1 here, unlike registration, where it can also be 0.
            intent.putExtra("lastState", 1);
            if (e instanceof NoldApiClient.ApiException) {
                NoldApiClient.ApiException apiException = (NoldApiClient.ApiException) e;
                intent.putExtra("code", apiException.getStatusCode());
                intent.putExtra("response_code", apiException.getResponseCode());
                intent.putExtra("message", apiException.getErrorMessage());
                intent.putExtra("email", apiException.getEmail());
                intent.putExtra("status", apiException.getStatus());
            }
            LocalBroadcastManager.getInstance(getApp()).sendBroadcast(intent);
        }
    }

    /**
     * Runs the task only if the BLE controller is usable. If it is initialized, the task runs at
     * once. If it is still initializing, only a toast is shown, the task is skipped and null is
     * returned. Otherwise the controller is initialized on this thread and the task runs right
     * after. A BleException is broadcast and also returned. Any other exception propagates to the
     * caller.
     */
    public BleException runWhenReady(Callable<Boolean> task) throws Exception {
        BleException error = null;
        NoldBleController deviceManager = getApp().getDeviceManager();
        boolean isReady = deviceManager.isInitialized();
        boolean isInitializing = deviceManager.isInitializing();
        if (isReady) {
            try {
                task.call();
            } catch (BleException bleException) {
                error = bleException;
            }
        } else if (isInitializing) {
            Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();
        } else {
            try {
                deviceManager.initialize(this);
                task.call();
            } catch (BleException bleException) {
                error = bleException;
            }
        }
        if (error != null) {
            error.printStackTrace();
            broadcastException(error);
        }
        return error;
    }

    protected App getApp() {
        return (App) getApplication();
    }

    protected void broadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        manager.sendBroadcast(intent);
    }

    /**
     * A new AccountPreferences is created on every call.
     */
    protected AccountPreferences getDeviceStore() {
        return new AccountPreferences(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogHelper.logInfo(getClass(), "onHandleIntent");
        Bundle extras = AppUtils.getExtras(intent);
        String action = AppUtils.getString(extras, "action", null);
        KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);

        String address = null;
        int relay = 0;
        if (keyId != null) {
            address = keyId.getDeviceAddress();
            relay = keyId.getRelay();
        }

        // Extras override the values taken from key_id, which act only as defaults. activity_log
        // sends no key_id, so its address and relay come solely from extras, and relay falls back
        // to 0.
        address = AppUtils.getString(extras, "device_address", address);
        relay = AppUtils.getInt(extras, "relay", relay);

        // Each case string must match the action set by the matching static starter above. Note
        // that reset_puk is handled by patchPukAll and patch_puk by confirmNewPuk.
        switch (action) {
            case "start_scan":
                int interval = AppUtils.getInt(extras, "interval", 0);
                // The duration is written as a long by startScan and narrowed to int here.
                int maxScanDuration = (int) AppUtils.getLong(extras, "max_scanning_duration", 0L);
                try {
                    BleException bleException = startScanNow(interval, maxScanDuration, null);
                    if (bleException != null) {
                        broadcastException(bleException);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "dfu":
                String dfuRandomHex = AppUtils.getString(extras, "random", null);
                // An fwid in the extras wins. Otherwise the fwid stored for this address is used,
                // with 0 as the final default.
                int fwid = AppUtils.getInt(extras, "fwid", getDeviceStore().getFwid(address, 0));
                runDfu(keyId, address, relay, fwid, dfuRandomHex);
                break;
            case "reset_puk":
                String randomHex = AppUtils.getString(extras, "random", null);
                patchPukAll(keyId, address, relay, randomHex);
                break;
            case "register_device":
                String deviceName = AppUtils.getString(extras, "device_name", null);
                String deviceImage = AppUtils.getString(extras, "device_image_path", null);
                registerDeviceLocal(address, relay, deviceName, deviceImage);
                break;
            case "download_new_puk":
                String newPukRandom = AppUtils.getString(extras, "random", null);
                downloadNewPukLocal(keyId, address, relay, newPukRandom);
                break;
            case "patch_puk":
                confirmNewPuk(keyId, address, relay);
                break;
            case "download_new_pin":
                String newPinRandom = AppUtils.getString(extras, "random", null);
                downloadNewPin(keyId, address, relay, newPinRandom);
                break;
            case "patch_pin":
                confirmNewPin(keyId, address, relay);
                break;
            case "get_pin_for_online_key":
                String onlineKeyRandom = AppUtils.getString(extras, "random", null);
                getPinForOnlineKey(keyId, address, relay, onlineKeyRandom);
                break;
            case "activity_log":
                reportConnected(address, relay);
                break;
            case "firmware_info_downloaded":
                String modelNumber = AppUtils.getString(extras, "model_number", null);
                String hardwareRevision = AppUtils.getString(extras, "hardware_revision", null);
                String firmwareRevision = AppUtils.getString(extras, "firmware_revision", null);
                handleFirmwareInfo(keyId, address, relay, modelNumber, hardwareRevision, firmwareRevision);
                break;
        }
    }
}
