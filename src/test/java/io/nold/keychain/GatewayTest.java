/*
 * Tests the gateway role of a phone: the server's push requests to switch a relay, read a door
 * sensor or ping, and the search that registers a LAN gateway box. Each request is sent through
 * remote, which formats the push with a UTC time, the server's device id, relay 1, a signature and
 * the serial. gatewayFor must run first for a phone to answer at all. Each request that is handled
 * leaves a notification with its own id, which title reads back, and a record on the server for
 * the device's relay 1.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.nold.ble.BleManager;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.services.SearchGatewayIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import standin.BleDevice;
import standin.GatewayBox;

/**
 * J30's gateway requests: the server asks a gateway phone by push to open a door or read its sensor, or pings it.
 * J29d: the search for a LAN gateway box stores the box and joins it to the stored keys it sees.
 */
public class GatewayTest extends AppTest {

    @Test
    public void remoteConnectOpensTheDoorAndConfirmsWithTheSignature() throws Exception {
        BleDevice door = gatewayFor("gw.open@example.com", "AABBCCDDEE41");

        remote("remote_connect", "AABBCCDDEE41", "sig-open-1", now());

        // The confirmation carries the same signature the push carried, which is how the server
        // matches the answer to its request.
        eventually(() -> assertEquals("sig-open-1", server.gateway("AABBCCDDEE41", 1).get("signature")));
        assertEquals(1, door.relayState(1));
        assertEquals("Gateway connected", title(11));
    }

    @Test
    public void remoteStatusReportsTheDoorSensor() throws Exception {
        // sensor(1, 1) sets the device's sensor input, so the status report has a value to send.
        BleDevice door = gatewayFor("gw.status@example.com", "AABBCCDDEE42").sensor(1, 1);

        remote("remote_status", "AABBCCDDEE42", "sig-status-1", now());

        eventually(() -> assertEquals(1, server.gateway("AABBCCDDEE42", 1).get("status")));
        // A status request only reads: relay 1 stays off and no signature is recorded.
        assertEquals(0, door.relayState(1));
        assertNull(server.gateway("AABBCCDDEE42", 1).get("signature"));
        assertEquals("Gateway status", title(12));
    }

    @Test
    public void remotePingScans() throws Exception {
        gatewayFor("gw.ping@example.com", "AABBCCDDEE43");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No BLE scan is registered before the ping, so a scan afterwards can only come from the
        // ping.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        push("action", "remote_ping");

        eventually(() -> assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        assertEquals("Gateway health", title(13));
    }

    @Test
    public void aPhoneThatIsNoGatewayIgnoresRemoteRequests() throws Exception {
        // The same owner setup as gatewayFor, but without gateway mode switched on.
        BleDevice door = launchOwnerNear("gw.none@example.com", "AABBCCDDEE44", "Side door").sensor(1, 1);

        remote("remote_connect", "AABBCCDDEE44", "sig-none-1", now());
        remote("remote_status", "AABBCCDDEE44", "sig-none-2", now());
        push("action", "remote_ping");
        settle(3000);

        assertEquals(0, door.relayState(1));
        assertTrue(server.gateway("AABBCCDDEE44", 1).isEmpty());
        // None of the three requests leaves a notification.
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void aRemoteConnectOlderThan15SecondsIsIgnored() throws Exception {
        BleDevice door = gatewayFor("gw.late@example.com", "AABBCCDDEE45");

        // Sent 16000 ms ago, one second beyond the 15-second limit, so the request is dropped.
        remote("remote_connect", "AABBCCDDEE45", "sig-late-1", new Date(System.currentTimeMillis() - 16000));
        settle(3000);

        assertEquals(0, door.relayState(1));
        assertTrue(server.gateway("AABBCCDDEE45", 1).isEmpty());
    }

    @Test
    public void theGatewaySearchStoresTheBoxAndJoinsTheKeysItSees() throws Exception {
        GatewayBox box = GatewayBox.start("admin", "<password>");
        box.sees(new BleDevice("AA:BB:CC:DD:EE:46", MASTER, PUK, PIN), -60);
        SQLiteDatabase db = new DeviceDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues key = new ContentValues();
        // Keys are stored by their BLE address as a number, so the box's sighting of that address
        // can be matched to this row.
        key.put("_key_id", BleManager.addressToLong("AA:BB:CC:DD:EE:46"));
        key.put("_account_id", 0);
        long keyRow = db.insert("_keys", null, key);
        // The gateway row takes its MAC address from device_address, its address and port from ip
        // and port, and its _id from deviceID: "1a" read as hexadecimal is 26.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchGatewayIntentService.class)
                .setAction("action_search_gateway").putExtra("device_address", "11:22:33:44:55:66")
                .putExtra("ip", box.ip()).putExtra("port", box.port()).putExtra("deviceID", "1a");

        // Builds the service, handles this one intent, then destroys it, so the search has
        // finished before the box stops.
        Robolectric.buildIntentService(SearchGatewayIntentService.class, search).create().handleIntent().destroy();
        box.stop();

        try (Cursor gateway = db.rawQuery("SELECT _wifi_mac_address, _address, _port FROM _gateways WHERE _id = ?", new String[]{"26"});
             Cursor joined = db.rawQuery("SELECT _gateway_id FROM _key_gateway_con WHERE _key_id = ?", new String[]{String.valueOf(keyRow)})) {
            assertTrue(gateway.moveToFirst());
            assertEquals("11:22:33:44:55:66", gateway.getString(0));
            assertEquals(box.ip(), gateway.getString(1));
            assertEquals(box.port(), gateway.getInt(2));
            assertTrue(joined.moveToFirst());
            assertEquals(26, joined.getLong(0));
        }
    }

    /** The owner's phone with the door in range, gateway mode switched on as the settings switch does. */
    private BleDevice gatewayFor(String email, String sn) throws Exception {
        BleDevice door = launchOwnerNear(email, sn, "Side door");
        // The token is unique per serial, so the server's gateway list can be checked for this
        // phone's entry in particular.
        App.getInstance().getSettingsHelper().setGatewayAndSync(true, "fcm-" + sn);
        eventually(() -> assertTrue(server.account(email).get("gateways").toString().contains("fcm-" + sn)));
        return door;
    }

    /** A remote request of the server for relay 1 of the device, sent at time. */
    private static void remote(String action, String sn, String signature, Date time) throws Exception {
        // Sets the zone to UTC so the literal Z is true; in the local zone the request's age would
        // be off by the zone offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // device_id is the server's _id for the serial, not the serial itself, which is sent
        // separately as sn.
        push("action", action, "time", format.format(time), "device_id", server.device(sn).get("_id").toString(),
                "relay", "1", "signature", signature, "sn", sn);
    }

    private static Date now() {
        return new Date();
    }

    private static String title(int id) {
        Notification n = shadowOf(notifications()).getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
