/*
 * Receives Firebase Cloud Messaging events. A new registration token is sent to the backend
 * through NoldApiClient. Incoming data messages are dispatched on their "action" field, compared
 * case-insensitively: device renames are written to settings and announced by a local broadcast,
 * remote connect, status and ping requests run over BLE only when the account preferences mark
 * this phone as a gateway, and guest key events become notifications with fixed ids. The BLE paths
 * share one pattern: initialize the App's controller if needed, issue the command, then print any
 * BleException.
 */
package io.nold.keychain.services;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.nold.ble.BleException;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.log.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * The cast throws ClassCastException unless the application object is an App.
     */
    private App getApp() {
        return (App) getApplication();
    }

    /**
     * A fresh AccountPreferences is built on every call, so each gateway check creates one.
     */
    public AccountPreferences getSettings() {
        return new AccountPreferences(getApplicationContext());
    }

    @Override
    public void onNewToken(String s) {
        saveToken(s);
    }

    /**
     * Both false flags are passed to setDeviceActivation as they are. Any exception, including a
     * network failure, is printed, and the token is not retried here.
     */
    private void saveToken(String token) {
        NoldApiClient apiClient = new NoldApiClient();
        try {
            apiClient.setDeviceActivation(token, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        LogHelper.logInfo(getClass(), "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            LogHelper.logInfo(getClass(), "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            LogHelper.logInfo(getClass(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Map<String, String> data = remoteMessage.getData();

        // Null when the payload has no "action" key; equalsIgnoreCase(null) is false for every
        // branch, so such messages are only logged.
        String action = data.get("action");

        if ("device_name_changed".equalsIgnoreCase(action)) {
            String deviceId = data.get("device_id");
            String relay = data.get("relay");
            String name = data.get("name");
            DeviceDatabaseHelper helper = new DeviceDatabaseHelper(getApplicationContext());
            // Maps the server device id to a serial, and the helper is closed before settings are
            // touched.
            String serial = helper.getSerialByDeviceId(deviceId);
            helper.close();
            // The relay must be a decimal string; a missing or non-numeric value throws
            // NumberFormatException out of onMessageReceived.
            final int relayInt = Integer.parseInt(relay);
            getApp().getSettingsHelper().setDeviceName(serial, relayInt, name);
            // The empty extras bundle tells in-process listeners that the device list changed.
            broadcastAction("io.nold.keychain.action_device_list_refreshed", new Bundle());
        } else if ("device_status_changed".equalsIgnoreCase(action)) {
            String deviceId = data.get("device_id");
        } else if ("remote_connect".equalsIgnoreCase(action)) {
            if (getSettings().isGateway()) {
                String time = data.get("time");
                try {
                    // Expects a UTC timestamp with a literal T and Z. A time that does not match
                    // raises ParseException, which is printed, and the request is dropped.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date parsedDate = dateFormat.parse(time);
                    Date date = new Date(System.currentTimeMillis());
                    // only requests at most 15 seconds old are handled
                    if (date.getTime() - parsedDate.getTime() <= 15 * 1000) {
                        // Notification id 11 is posted before the BLE command, so it appears even
                        // if the toggle fails.
                        getApp().postKeyNotification(11, "Gateway Connect Request", "", null);
                        String deviceId = data.get("device_id");
                        String relay = data.get("relay");
                        String signature = data.get("signature");
                        String sn = data.get("sn");
                        final int relayInt = Integer.parseInt(relay);
                        // The BLE key is built from the "sn" field, formatted as a MAC address by
                        // AppUtils.formatMacAddress, not from device_id.
                        String deviceAddress = AppUtils.formatMacAddress(sn);
                        String accountId = getApp().getSettingsHelper().getActiveAccountId();
                        NoldBleController controller = getApp().getDeviceManager();
                        Bundle bundle = new Bundle();
                        // The "remote" flag and the server-supplied signature reach toggleRelay
                        // through this options bundle.
                        bundle.putBoolean("remote", true);
                        bundle.putString("signature", signature);

                        // If initialize throws, the toggle is skipped and only the exception is
                        // printed.
                        if (!controller.isInitialized()) {
                            try {
                                controller.initialize(getApp());
                                controller.toggleRelay(new KeyId(deviceAddress, accountId, relayInt), bundle);
                            } catch (BleException e) {
                                e.printStackTrace();
                            }
                        } else {
                            controller.toggleRelay(new KeyId(deviceAddress, accountId, relayInt), bundle);
                        }
                    } else {
                        LogHelper.logDebug(getClass(), "gateway request received, but don't do anything, because its an old one");
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                LogHelper.logDebug(getClass(), "gateway mode is not enabled");
            }


        } else if ("remote_status".equalsIgnoreCase(action)) {
            if (getSettings().isGateway()) {
                // Like remote_connect but with notification id 12, an extra remote_status flag,
                // and no timestamp age check.
                getApp().postKeyNotification(12, "Gateway Status Request", "", null);
                String deviceId = data.get("device_id");
                String relay = data.get("relay");
                String signature = data.get("signature");
                String sn = data.get("sn");
                final int relayInt = Integer.parseInt(relay);
                String deviceAddress = AppUtils.formatMacAddress(sn);
                String accountId = getApp().getSettingsHelper().getActiveAccountId();
                NoldBleController controller = getApp().getDeviceManager();
                Bundle bundle = new Bundle();
                bundle.putBoolean("remote", true);
                bundle.putBoolean("remote_status", true);
                bundle.putString("signature", signature);

                if (!controller.isInitialized()) {
                    try {
                        controller.initialize(getApp());
                        controller.toggleRelay(new KeyId(deviceAddress, accountId, relayInt), bundle);
                    } catch (BleException e) {
                        e.printStackTrace();
                    }
                } else {
                    controller.toggleRelay(new KeyId(deviceAddress, accountId, relayInt), bundle);
                }
            } else {
                LogHelper.logDebug(getClass(), "gateway mode is not enabled");
            }
        } else if ("remote_ping".equalsIgnoreCase(action)) {
            if (getSettings().isGateway()) {
                // The health check posts notification id 13 before scanning.
                getApp().postKeyNotification(13, "Gateway Health Check", "", null);
                NoldBleController controller = getApp().getDeviceManager();
                Bundle bundle = new Bundle();
                bundle.putBoolean("remote", true);
                bundle.putBoolean("remote_status", true);
                bundle.putBoolean("remote_ping", true);
                bundle.putString("signature", "-");

                // A ping runs startScan with arguments 0, 2000 and null instead of toggling a
                // relay, and scan failures on either path are printed.
                if (!controller.isInitialized()) {
                    try {
                        controller.initialize(getApp());
                        controller.startScan(0, 2000, null);
                    } catch (BleException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        controller.startScan(0, 2000, null);
                    } catch (BleException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogHelper.logDebug(getClass(), "gateway mode is not enabled");
            }


        } else if ("guest_key_downloaded".equalsIgnoreCase(action)) {
            String title = data.get("title");
            String message = data.get("message");
            String avatar = data.get("avatar");
            // The avatar, device and guest values are copied straight from the payload; missing
            // keys become null entries in the bundle.
            Bundle extras = new Bundle();
            extras.putString("avatar", data.get("avatar"));
            extras.putString("device", data.get("device"));
            extras.putString("guest", data.get("guest"));
            // Guest key downloads use notification id 91 and guest connections use 92, each with
            // the same three extras.
            getApp().postKeyNotification(91, title, message, extras);
        } else if ("guest_key_connected".equalsIgnoreCase(action)) {
            Bundle extras = new Bundle();
            extras.putString("avatar", data.get("avatar"));
            extras.putString("device", data.get("device"));
            extras.putString("guest", data.get("guest"));
            String title = data.get("title");
            String message = data.get("message");
            getApp().postKeyNotification(92, title, message, extras);
        } else if ("guest_key_tried".equalsIgnoreCase(action)) {
            String title = data.get("title");
            String message = data.get("message");
            // Guest key attempts use notification id 9 and carry no extras.
            getApp().postKeyNotification(9, title, message, null);
        }
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered inside this app process get
     * it.
     */
    protected void broadcastAction(String action, Bundle extras) {
        Intent broadcast = new Intent(action);
        broadcast.putExtras(extras);
        LocalBroadcastManager
                .getInstance(getApplicationContext()).sendBroadcast(broadcast);
    }


}
