/*
 * Tests the key settings screen in its owner and guest forms, and how each row reaches the server,
 * the device or the keychain list. Most tests open the screen with ownerSettings: the owner's
 * keychain, then the Settings action on the key's card. Changes are then checked in three places:
 * the settings view, the server's record of the device, and the keychain after going back. The
 * guest test builds its key through the server's invite call, accepts it in the app and relaunches
 * it. The gateway test changes the server's gateway state between taps, so each tap shows that the
 * row asks the server again.
 */
package io.nold.keychain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.Checkable;
import android.widget.SeekBar;

import io.nold.keychain.fragments.KeySettingsFragment;
import io.nold.keychain.fragments.SetDevicePhotoFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import standin.BleDevice;

/** J14: the settings of one key, opened with the settings action on the key in the keychain. */
public class KeySettingsTest extends AppTest {

    /** The owner's keychain, then the key's settings. */
    private void ownerSettings(String email, String sn) throws Exception {
        launchOwner(email, sn, "Front gate");
        // The Settings action is looked up by its text inside the key's card container.
        tap(activity.findViewById(R.id.vgContainer), "Settings");
        assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof KeySettingsFragment);
    }

    @Test
    public void renamingAKeyRenamesItOnTheServerAndInTheKeychain() throws Exception {
        ownerSettings("rename@example.com", "C1C2C3C4C5C6");
        tap(R.id.vgDeviceName);
        type(R.id.etText, "Garage");
        // button1 is the dialog's positive button, which saves the new name.
        tap(android.R.id.button1);
        assertEquals("Garage", text(R.id.tvDeviceNameSubtitle));
        // The server stores the name on relay 0 of the device, and the request finishes later than
        // the view update.
        eventually(() -> assertEquals("Garage", relays("C1C2C3C4C5C6").get(0).get("name")));

        activity.onBackPressed();
        settle(1000);
        assertEquals("Garage", text(R.id.tvName));
    }

    @Test
    public void theOwnerDeletesAKeyFromTheKeychainAndTheServer() throws Exception {
        ownerSettings("delete@example.com", "C2C2C3C4C5C6");
        assertEquals("Delete key", text(R.id.tvDeleteKey));
        tap(R.id.tvDeleteKey);
        tap(android.R.id.button1);
        eventually(() -> assertNull(server.device("C2C2C3C4C5C6")));
        // With the only key gone, no card is left to find.
        assertNull(activity.findViewById(R.id.cardView)); // no key left in the keychain
    }

    @Test
    public void aGuestSeesTheKeysRestrictionAndRemovesTheKeyFromThisPhoneOnly() throws Exception {
        String token = owner("lender@example.com", "secret12", "C3C2C3C4C5C6", "Cabin");
        String id = (String) server.device("C3C2C3C4C5C6").get("_id");
        // A range restriction of one week; the guest's settings must show the mode and both ends.
        JSONObject restriction = new JSONObject().put("mode", "range")
                .put("start", "2030-05-01T08:00:00.000+0000").put("end", "2030-05-08T18:00:00.000+0000");
        JSONObject invite = serverCall("POST", "guests/invite/" + id + "/1", token, new JSONObject()
                .put("guests", new JSONArray().put(new JSONObject().put("email", "guest@example.com").put("name", "Gil")))
                .put("restriction", restriction)).getJSONArray("data").getJSONObject(0);
        // launch().get() is the running activity; accepting uses the guest id, invitation code and
        // key id from the invite's reply.
        launch().get().acceptKey(invite.getString("guestID"), invite.getString("invitationCode"), invite.getString("keyID"));
        settle(1000);
        launch();
        allow(activity);
        tap(activity.findViewById(R.id.vgContainer), "Settings");

        assertEquals("Date range", text(R.id.tvRestrictionMode));
        // local converts the server time to the screen's format. In a UTC default zone,
        // 2030-05-01T08:00:00.000+0000 reads 2030. 05. 01. 08:00.
        assertEquals(local("2030-05-01T08:00:00.000+0000"), text(R.id.tvRestrictionStart));
        assertEquals(local("2030-05-08T18:00:00.000+0000"), text(R.id.tvRestrictionEnd));
        assertTrue(text(R.id.tvSubtitle).contains("lender@example.com"));
        // A guest gets no advanced settings, and the delete row reads "Remove key" instead of
        // "Delete key".
        assertFalse(activity.findViewById(R.id.tvAdvancedSettings).isShown());
        assertEquals("Remove key", text(R.id.tvDeleteKey));
        tap(R.id.tvDeleteKey);
        tap(android.R.id.button1);
        assertNull(activity.findViewById(R.id.cardView)); // no key left in the keychain
        // Removing on the guest's phone leaves the invitation unrevoked on the server.
        assertFalse((Boolean) ((Map<?, ?>) ((List<?>) server.guests("C3C2C3C4C5C6").get(0).get("keys")).get(0)).get("revoked"));
    }

    @Test
    public void theScanningTimePickedForAKeyIsHowLongTheAppLooksForIt() throws Exception {
        developerMode();
        ownerSettings("scan@example.com", "C4C2C3C4C5C6"); // the device is not in range
        // 10 seconds is the default; seek bar position 0 is the shortest time, 5 seconds.
        assertEquals("10 sec", text(R.id.tvScanningTimeSubtitle));
        tap(R.id.vgScanningTime);
        ((SeekBar) view(R.id.skDelay)).setProgress(0);
        tap(android.R.id.button1);
        assertEquals("5 sec", text(R.id.tvScanningTimeSubtitle));

        activity.onBackPressed();
        settle(1000);
        tap(R.id.cardView);
        settle(3000);
        // After 3000 ms of a 5-second scan there must be no give-up toast yet; 2000 ms more reach
        // the 5 seconds and the toast appears.
        assertFalse("Can't find Front gate".equals(ShadowToast.getTextOfLatestToast()));
        settle(2000);
        assertEquals("Can't find Front gate", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKeySetToConnectOnLaunchConnectsWhenTheAppStarts() throws Exception {
        BleDevice door = launchOwnerNear("auto@example.com", "AABBCCC5C5C6", "Front gate");
        tap(activity.findViewById(R.id.vgContainer), "Settings");
        assertFalse(((Checkable) view(R.id.swAutoConnect)).isChecked());
        tap(R.id.swAutoConnect);
        assertTrue(((Checkable) view(R.id.swAutoConnect)).isChecked());
        closeActivity();
        // Closing the app drops the connection, so a connection after the relaunch must come from
        // the switch.
        assertFalse(connected(door));

        launch();
        eventually(() -> assertTrue(connected(door)));
        assertEquals(0, door.relayState(1)); // connected, not switched
    }

    @Test
    public void theGatewayRowsAskTheServerForTheGatewaysState() throws Exception {
        ownerSettings("gate@example.com", "C6C2C3C4C5C6");
        // The gateway rows stay hidden while the account has no gateway phone.
        assertFalse(activity.findViewById(R.id.vgConnectWithGateway).isShown()); // the account has no gateway
        String token = serverCall("POST", "oauth/token", null, new JSONObject().put("grant_type", "password")
                .put("username", "gate@example.com").put("password", "secret123")).getString("access_token");
        // a second phone becomes the account's gateway
        serverCall("POST", "gateway/activate", token, new JSONObject().put("deviceId", "gateway-phone"));
        activity.onBackPressed();
        settle(1000);
        tap(activity.findViewById(R.id.vgContainer), "Settings");

        // Before the server has a remote-connect record for relay 1, the connect row reports
        // failure.
        tap(R.id.vgConnectWithGatewayRow);
        assertEquals("Gateway not found or unable to connect", ShadowToast.getTextOfLatestToast());
        String id = (String) server.device("C6C2C3C4C5C6").get("_id");
        serverCall("POST", "gateway/remote_connect/" + id + "/1", token, new JSONObject());
        tap(R.id.vgConnectWithGatewayRow);
        assertEquals("Successfully connected", ShadowToast.getTextOfLatestToast());

        tap(R.id.vgStatusWithGatewayRow);
        assertEquals("Gateway not found or unable to connect", ShadowToast.getTextOfLatestToast());
        serverCall("POST", "gateway/remote_status/" + id + "/1", token, new JSONObject().put("status", 1));
        tap(R.id.vgStatusWithGatewayRow);
        // Status 1 shows the closed-door view and hides the open one.
        assertTrue(view(R.id.vgDoorStatusClosed).isShown());
        assertFalse(activity.findViewById(R.id.vgDoorStatusOpen).isShown());
        serverCall("POST", "gateway/remote_status/" + id + "/1", token, new JSONObject().put("status", 2));
        tap(R.id.vgStatusWithGatewayRow);
        // Status 2 answers with a toast and shows no door state.
        assertEquals("IN sensor not enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writingAnNfcTagNeedsAnNfcAdapter() throws Exception {
        ownerSettings("nfc@example.com", "C7C2C3C4C5C6");
        tap(R.id.tvWriteNfcTag);
        // The test environment has no NFC adapter, so the write stops at this toast.
        assertEquals("No NFC", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePhotoTakesANewPhotoThatReplacesTheKeysImage() throws Exception {
        ownerSettings("photo@example.com", "C8C2C3C4C5C6");
        tap(R.id.tvChangePhoto);
        assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof SetDevicePhotoFragment);
        // The photo screen first asks for the camera permission only; allow grants it before a
        // picture can be taken.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        allow(activity);
        assertEquals("Save", text(R.id.tvNext));
        tap(R.id.tvNext);
        eventually(() -> storedImage("C8C2C3C4C5C6"));
        String first = storedImage("C8C2C3C4C5C6");

        assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof KeySettingsFragment);
        tap(R.id.tvChangePhoto);
        tap(R.id.tvNext);
        // The second picture is stored as a different image, replacing the first.
        eventually(() -> assertNotEquals(first, storedImage("C8C2C3C4C5C6")));
    }

    private static List<Map<String, Object>> relays(String sn) {
        @SuppressWarnings("unchecked") List<Map<String, Object>> relays =
                (List<Map<String, Object>>) server.device(sn).get("relays");
        return relays;
    }

    /** A server time as the key settings show it. */
    private static String local(String ts) throws Exception {
        // SSSZ parses the millisecond and +0000 offset parts; the result is formatted in the JVM's
        // default zone, as the app shows it.
        return new SimpleDateFormat("yyyy. MM. dd. HH:mm").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(ts));
    }

    private static boolean connected(BleDevice device) {
        // The device counts as connected once the app has opened at least one GATT connection to
        // its address.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address())).getBluetoothGatts().isEmpty();
    }
}
