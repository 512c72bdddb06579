/*
 * Handles two broadcast actions. For the open-from-notification action it reads the device address
 * and relay from the intent extras, makes sure the App singleton's shared BLE controller is
 * initialized, then asks it to open that relay and disconnect, keyed by the active account. On
 * boot completion it loads every stored device from the device database and checks the account
 * preferences for any address/relay pair with auto-notify set, logging when at least one has it.
 * Exceptions are caught and printed, so onReceive does not throw back to the system.
 */
package io.nold.keychain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.log.LogHelper;

public class UniversalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Builds a new AccountPreferences on every call, and the boot loop calls it once per stored
     * device.
     */
    public AccountPreferences getSettings(Context context) {
        return new AccountPreferences(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.logDebug(getClass(), "onReceive");
        // Stays null when the intent or its action is null, so neither branch matches and only the
        // log line runs.
        String action = null;
        try {
            if (intent != null && intent.getAction() != null) {
                action = intent.getAction();
            }
            LogHelper.logDebug(getClass(), "onReceive action: %s", action != null ? action : "null");
            if ("io.nold.keychain.action_open_from_notification".equals(action)) {
                Bundle extras = AppUtils.getExtras(intent);
                // Missing extras fall back to "" and relay 0, and these values go into the KeyId
                // unchanged.
                String deviceAddress = AppUtils.getString(extras, "device_address", "");

                int relay = AppUtils.getInt(extras, "relay", 0);
                NoldBleController controller = App.getInstance().getDeviceManager();
                // The controller must be initialized before openAndDisconnect; if initialize
                // throws, the open is skipped and the exception is only printed.
                if (!controller.isInitialized()) {
                    try {
                        controller.initialize(App.getInstance());
                        controller.openAndDisconnect(new KeyId(deviceAddress, App.getInstance().getSettingsHelper().getActiveAccountId(), relay));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    controller.openAndDisconnect(new KeyId(deviceAddress, App.getInstance().getSettingsHelper().getActiveAccountId(), relay));
                }
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                try {
                    DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(context);
                    Bundle[] devices = dbHelper.getAllDevices();
                    // The helper is closed before the loop because the loop only reads the bundles
                    // it returned.
                    dbHelper.close();
                    // Becomes true if any device has auto-notify set, and the loop still visits
                    // every device.
                    boolean hasDevices = false;
                    for (Bundle device : devices) {
                        String deviceAddress = AppUtils.getString(device, "device_address", "");
                        int relay = AppUtils.getInt(device, "relay", 0);
                        boolean autoNotify = getSettings(context).hasAutoNotified(deviceAddress, relay);
                        if (autoNotify) {
                            hasDevices = true;
                        }
                    }

                    if (hasDevices) {
                        LogHelper.logWarning(getClass(), "buildGoogleApiCliented");
                        LogHelper.logWarning(getClass(), "mGoogleApiClient.connected");
                    }
                } catch (Exception e) {
                    // The failure is also shown as a long toast, using the context passed to
                    // onReceive.
                    e.printStackTrace();
                    Toast.makeText(context, "exception google api", Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
