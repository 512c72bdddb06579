/*
 * Handles one open request per intent on the IntentService worker thread. The "device_address"
 * extra carries "address|relay", which is split, combined with the active account into a KeyId,
 * and passed to the shared BLE controller's toggleRelay with the "flip" option. After the toggle
 * call it records that address and relay as a keycard to connect in the settings helper.
 */
package io.nold.keychain.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import io.nold.ble.BleException;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.log.LogHelper;

public class InstantOpenIntentService extends IntentService {
    public InstantOpenIntentService() {
        super("FastOpenIntentService");
    }

    /**
     * Flips the relay encoded in deviceAddress as "address|relay".
     */
    private void handleOpenRequest(int appWidgetId, String deviceAddress) {
        LogHelper.logInfo(getClass(), "handle appWidgetId: %d, deviceAddress: %s", appWidgetId, deviceAddress);
        // The pipe is escaped because split takes a regex. For example, "AA:BB|2" gives address
        // "AA:BB" and relay 2. A value without "|" makes split[1] throw, and a non-numeric relay
        // throws NumberFormatException.
        String[] split = deviceAddress.split("\\|");
        String realDeviceAddress = split[0];
        int relay = Integer.parseInt(split[1]);
        String accountId = getApp().getSettingsHelper().getActiveAccountId();
        NoldBleController controller = getApp().getDeviceManager();
        Bundle options = new Bundle();
        options.putBoolean("flip", true);
        // On the uninitialized path, a BleException from initialize skips both the toggle and
        // setKeycardToConnect.
        if (!controller.isInitialized()) {
            try {
                controller.initialize(getApp());
                controller.toggleRelay(new KeyId(realDeviceAddress, accountId, relay), options);
                getApp().getSettingsHelper().setKeycardToConnect(realDeviceAddress, relay, true);
            } catch (BleException e) {
                e.printStackTrace();
            }
        } else {
            controller.toggleRelay(new KeyId(realDeviceAddress, accountId, relay), options);
            getApp().getSettingsHelper().setKeycardToConnect(realDeviceAddress, relay, true);
        }
    }

    protected App getApp() {
        return (App) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Defaults to 0 and is only used in the log line.
        int appWidgetId = intent.getIntExtra("appWidgetId", 0);
        String deviceAddress = intent.getStringExtra("device_address");
        handleOpenRequest(appWidgetId, deviceAddress);
    }
}
