/*
 * Opens relays from NFC tags or from explicit open intents on the IntentService worker thread.
 * Each intent first makes sure the App's BLE controller is initialized. An explicit open action
 * carries address and relay extras. Otherwise the first record of the first NDEF message is read
 * as text: its first 12 characters are a serial number converted to a MAC address, optionally
 * followed by a relay digit and a mode digit. Both routes end in toggleRelaySimple with a KeyId.
 */
package io.nold.keychain.services;

import android.app.IntentService;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.text.TextUtils;

import io.nold.ble.BleException;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.log.LogHelper;

public class NfcHandlerIntentService extends IntentService {

    public NfcHandlerIntentService() {
        super("NfcHandlerIntentService");
    }

    private App getApp() {
        return (App) getApplication();
    }

    /**
     * Passes a KeyId with a null account id, unlike the tag path, which uses the active account.
     */
    private void connectDevice(String deviceAddress, int relay, int action) {
        NoldBleController deviceManager = getApp().getDeviceManager();
        deviceManager.toggleRelaySimple(new KeyId(deviceAddress, null, relay));
    }

    /**
     * Handle action Baz in the provided background thread with the provided
     * parameters.
     */
    private void handlePlaceholder(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogHelper.logInfo(getClass(), "onHandleIntent");
        // Started while the app is not running: the BLE controller is initialized first.
        NoldBleController controller = getApp().getDeviceManager();
        // A BleException from initialize is printed, and handling of the intent continues anyway.
        if (!controller.isInitialized()) {
            try {
                controller.initialize(getApp());
            } catch (BleException e) {
                e.printStackTrace();
            }
        }
        if (intent != null) {
            final String action = intent.getAction();
            if ("io.nold.keychain.services.action_open".equals(action)) {
                final String deviceAddress = intent.getStringExtra("device_address");
                // The relay defaults to 1 and the action to 0 when the extras are absent.
                final int relay = intent.getIntExtra("relay", 1);
                final int toggleAction = intent.getIntExtra("action", 0);
                connectDevice(deviceAddress, relay, toggleAction);
            } else if ("io.nold.keychain.services.action.BAZ".equals(action)) {
                final String param1 = intent.getStringExtra("io.nold.keychain.services.extra.PARAM1");
                final String param2 = intent.getStringExtra("io.nold.keychain.services.extra.PARAM2");
                handlePlaceholder(param1, param2);
            } else if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
                Parcelable[] extra = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                // Only the first message and its first record are read; empty arrays leave the
                // intent with no effect.
                if (extra.length > 0) {
                    NdefMessage message = (NdefMessage) extra[0];
                    if (message.getRecords().length > 0) {
                        NdefRecord record = message.getRecords()[0];
                        // The payload bytes are decoded with the platform default charset.
                        String content = new String(record.getPayload());
                        LogHelper.logInfo(getClass(), "text: %s", content);
                        // payload: 12 chars serial number, optional relay digit, optional mode digit
                        if (!TextUtils.isEmpty(content) && content.length() >= 12) {
                            String serialNumber = content.substring(0, 12);
                            String deviceAddress = AppUtils.formatMacAddress(serialNumber);
                            int relay = 1;
                            int toggleMode = 1;
                            // Only one character is read, so a relay can be encoded as 0 to 9
                            // only.
                            if (content.length() >= 13 && Character.isDigit(content.charAt(12))) {
                                // check for relay number
                                relay = Integer.parseInt(content.substring(12, 13));

                            }
                            if (content.length() >= 14 && Character.isDigit(content.charAt(13))) {
                                toggleMode = Integer.parseInt(content.substring(13, 14));
                            }
                            try {
                                // Reads the active account from a new AccountPreferences;
                                // exceptions from the preferences or the toggle are printed.
                                AccountPreferences preferences = new AccountPreferences(getApplicationContext());
                                String accountId = preferences.getActiveAccountId();
                                NoldBleController deviceManager = getApp().getDeviceManager();
                                deviceManager.toggleRelaySimple(new KeyId(deviceAddress, accountId, relay));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

}
