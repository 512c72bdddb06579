/*
 * Handles an NFC tag launch: it logs the intent extras and reads the first record of the first
 * NDEF message as text. The first 12 characters become a MAC address and the 13th becomes a gate
 * number. When a door name is stored for that MAC and gate, the matching key is flipped; an
 * unknown door gets a no-access toast instead. The activity shows no layout of its own and
 * finishes at the end of onCreate on every path.
 */
package io.nold.keychain;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import io.nold.ble.KeyId;
import io.nold.keychain.helpers.AppUtils;
import io.nold.log.LogHelper;

public class NFCScanActivity extends KeychainBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.logInfo(getClass(), "onCreate NFCScanActivity");

        // start MainActivity in legacy NFC mode unless notifications are hidden
        boolean nfcLegacy = createHelper().getBoolean("nfclegacy", false);
        boolean hideNotifications = createHelper().isHideNotifications();

        // With legacy mode on, MainActivity is opened as well, and the door toast further down is
        // skipped.
        if (nfcLegacy && !hideNotifications) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }

        // A null bundle skips all tag parsing, so an intent without extras only reaches the
        // logging and finish below.
        Bundle bundle = AppUtils.getExtras(getIntent());

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);

                if (value != null) {
                    LogHelper.logDebug(getClass(), " %s: %s (%s)", key, value.toString(), value.getClass());
                } else {
                    Log.e(getClass().getSimpleName(), key + ": value is null!");
                }
            }

            if (getIntent().hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
                Parcelable[] messages = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                if (messages.length > 0) {
                    NdefMessage message = (NdefMessage) messages[0];

                    if (message.getRecords().length > 0) {
                        // The payload bytes are decoded with the platform default charset and no
                        // leading bytes are skipped, so the MAC must start at the first payload
                        // byte.
                        String text = new String(message.getRecords()[0].getPayload());
                        LogHelper.logInfo(getClass(), "text: %s", text);

                        // Payload layout: 12 MAC characters, then an optional gate digit, then an
                        // optional antenna digit. For example, "AABBCCDDEEFF2" gives gate 2, while
                        // a 12-character payload, or one whose 13th character is no digit, keeps
                        // gate 1.
                        if (!TextUtils.isEmpty(text) && text.length() >= 12) {

                            // first 12 characters is mac
                            String macAddress = AppUtils.formatMacAddress(text.substring(0, 12));

                            // 13 is gate id
                            int gateId = 1;
                            // Only one digit is read, so gate numbers range from 0 to 9.
                            if (text.length() >= 13 && Character.isDigit(text.charAt(12))) {
                                gateId = Integer.parseInt(text.substring(12, 13));
                            }

                            // 14 is antenna id
                            if (text.length() >= 14 && Character.isDigit(text.charAt(13))) {
                                int antennaId = Integer.parseInt(text.substring(13, 14));
                            }

                            // A null name means no door is stored for this MAC and gate pair,
                            // which is treated as lack of access.
                            String doorName = createHelper().getDeviceName(macAddress, gateId, null);

                            // this door exists
                            if (doorName != null) {
                                if (!nfcLegacy) {
                                    Toast toast = Toast.makeText(this, String.format(App.getInstance().getString(R.string.nfc_notification_toast), doorName), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 10);
                                    toast.show();
                                }

                                try {
                                    // The key combines the formatted MAC, the active account and
                                    // the gate. Any exception from flipping or flagging is only
                                    // printed, so the activity still reaches finish.
                                    flipKey(new KeyId(macAddress, createHelper().getActiveAccountId(), gateId));

                                    // Reached only when flipKey returns without throwing.
                                    createHelper().setNotificationShown(macAddress, gateId, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(this, "You don't have access to this door", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }

            if (getIntent().hasExtra(NfcAdapter.EXTRA_ID)) {
                byte[] byteArrayExtra = getIntent().getByteArrayExtra(NfcAdapter.EXTRA_ID);
            }


            if (getIntent().hasExtra(NfcAdapter.EXTRA_TAG)) {
                Tag tagFromIntent = (Tag) getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
            }
        }

        if (getIntent() != null) {
            LogHelper.logInfo(getClass(), "getIntent().getData(): %s", getIntent().getData() != null ? getIntent().getData().toString() : "null");
            LogHelper.logInfo(getClass(), "getIntent().getDataString(): %s", getIntent().getDataString());
        }

        // Called on every path, including after a failed flip, so no path leaves this screen open.
        finish();
    }
}
