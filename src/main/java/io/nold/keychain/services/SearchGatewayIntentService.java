/*
 * Registers a network gateway and links known keys to it. For the "action_search_gateway" intent
 * it fetches the gateway's status from ip and port through AppUtils.fetchRemoteContent and parses
 * it as JSON. It then stores the gateway in the device database and walks the MAC-keyed entries of
 * the first "BLE" object, connecting each MAC that matches a stored key id to this gateway. IO and
 * JSON errors are printed and end the request.
 */
package io.nold.keychain.services;

import android.app.IntentService;
import android.content.Intent;

import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.log.LogHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchGatewayIntentService extends IntentService {

    public SearchGatewayIntentService() {
        super("SearchGatewayIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("action_search_gateway".equals(action)) {
                String deviceAddress = intent.getStringExtra("device_address");
                String ip = intent.getStringExtra("ip");
                // The port defaults to 0, and the gateway id is read from the "deviceID" extra,
                // whose key uses a capital ID.
                int port = intent.getIntExtra("port", 0);
                String deviceId = intent.getStringExtra("deviceID");
                try {
                    scanGateway(deviceAddress, ip, port, deviceId);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void scanGateway(String deviceAddress, String ip, int port, String deviceID) throws IOException, JSONException {
        String response = AppUtils.fetchRemoteContent(ip, port);
        LogHelper.logInfo(getClass(), "response: %s", response != null ? response : "NULL");

        // Throws JSONException out of scanGateway when the fetched content is not a JSON object.
        JSONObject json = new JSONObject(response);

        DeviceDatabaseHelper databaseHelper = new DeviceDatabaseHelper(getApplicationContext());
        AccountPreferences settings = new AccountPreferences(getApplicationContext());
        // Key ids are read before the gateway insert. The match below uses List.contains against
        // upper-cased MACs, so a stored id must be upper case to be linked.
        List<String> deviceIds = databaseHelper.getKeyIds();

        // The gateway row is written before the BLE entries are parsed, so it is stored even when
        // no device matches.
        databaseHelper.insertGateway(deviceID, deviceAddress, ip, port);

        int peripherals = json.optInt("Peripherals", 0);

        JSONArray bleArray = json.optJSONArray("BLE");
        // The expected shape is {"BLE":[{"<mac>":[{"rssi":..,"name":..}]}]}; only the first
        // element of "BLE" and the first object per MAC are read.
        if (bleArray != null && bleArray.length() > 0) {
            JSONObject bleObject = bleArray.getJSONObject(0);
            Iterator<String> macIterator = bleObject.keys();
            while (macIterator.hasNext()) {
                // Each MAC has its own try. A MAC whose value is not an array makes optJSONArray
                // return null, so length() throws; the catch prints this and moves on to the next
                // MAC.
                try {
                    String macAddress = macIterator.next();
                    JSONArray macArray = bleObject.optJSONArray(macAddress);
                    // Upper-cased only after the lookup, because the lookup needs the key exactly
                    // as it appears in the JSON.
                    macAddress = macAddress.toUpperCase();
                    if (macArray.length() > 0) {
                        JSONObject macObject = macArray.getJSONObject(0);
                        int rssi = macObject.optInt("rssi");
                        String name = macObject.optString("name");
                        String mfg = macObject.optString("mfg");
                        int model = macObject.optInt("model");
                        String swVersion = macObject.optString("sw");
                        String hwVersion = macObject.optString("hw");
                        long lastSeen = macObject.optLong("last_seen", 0);
                        String state = macObject.optString("state");
                        // A MAC found among the stored key ids is linked to the gateway id passed
                        // in with the intent.
                        if (deviceIds.contains(macAddress)) {
                            databaseHelper.connectDeviceToGateway(macAddress, deviceID);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        databaseHelper.close();
    }
}
