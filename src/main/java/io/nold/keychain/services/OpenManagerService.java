/*
 * Toggles the relay described by a KeyId parcelable in the intent's "key_id" extra, using the
 * App's shared BLE controller. The controller is fetched, and initialized if needed, once in
 * onCreate, before any intent reaches onHandleIntent on the worker thread.
 */
package io.nold.keychain.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import io.nold.ble.BleException;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.helpers.AppUtils;

public class OpenManagerService extends IntentService {
    /**
     * Set in onCreate and reused for every queued intent handled by this service instance.
     */
    private NoldBleController controller;

    public OpenManagerService() {
        super("OpenManagerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        controller = ((App) getApplication()).getDeviceManager();
        // Started while the app is not running: the BLE controller is initialized first.
        if (!controller.isInitialized()) {
            try {
                controller.initialize(getApplication());
            } catch (BleException e) {
                // After a BleException the service still handles intents, using the controller as
                // it is.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = AppUtils.getExtras(intent);
        // Defaults to null when the extra is missing, and that null goes straight to
        // toggleRelaySimple.
        KeyId relayKey = (KeyId) AppUtils.getParcelable(extras, "key_id", null);

        controller.toggleRelaySimple(relayKey);
    }
}
