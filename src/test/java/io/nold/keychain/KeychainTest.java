/*
 * Exercises the keychain screen against the test server and simulated Bluetooth doors. inRange()
 * puts a door near the phone. owner() creates an account from serial and name pairs and returns
 * the token that serverCall() uses. After each tap, settle() gives the app time to act before the
 * test checks views, toasts, local storage and the door's relay states. guest() builds shared keys
 * by inviting through the server and handing the invitation to the running activity, while key()
 * and logo() read the first keychain card and the logo's source drawable.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import io.nold.keychain.fragments.SettingsFragment;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.DeviceDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BleDevice;

/**
 * J13, the keychain screen: online guest keys, the magic key, removing a key, the logo,
 * the Bluetooth permission button, the welcome line and the empty keychain.
 */
public class KeychainTest extends AppTest {

    @Test
    public void anOnlineGuestKeyOpensWithTheCodeTheServerGives() throws Exception {
        // The door is known by its MAC with colons; the account stores the same serial without
        // them.
        BleDevice door = inRange("AB:12:CD:34:EF:31");
        String token = owner("olga.online@example.com", "secret1", "AB12CD34EF31", "Lobby");
        // The online restriction ties opening to the server, so revoking such a key makes the open
        // fail.
        guest(token, "AB12CD34EF31", new JSONObject().put("mode", "online"));

        key().findViewById(R.id.cardView).performClick();
        // Three seconds covers the server round trip and the Bluetooth exchange; relay 1 going
        // from 0 to 1 shows the command reached the door.
        settle(3000);
        assertEquals(1, door.relayState(1));
        assertEquals("open", textOf(key().findViewById(R.id.tvSubline2)).trim());
    }

    @Test
    public void aRevokedOnlineKeyIsRefused() throws Exception {
        BleDevice door = inRange("AB:12:CD:34:EF:32");
        String token = owner("olga.revoked@example.com", "secret1", "AB12CD34EF32", "Lobby");
        JSONObject invitation = guest(token, "AB12CD34EF32", new JSONObject().put("mode", "online"));
        // The key is deleted on the server after the guest stored it, leaving the phone holding a
        // key the server no longer accepts.
        serverCall("DELETE", "key/" + invitation.getString("guestID") + "/" + invitation.getString("keyID"), token, null);

        View key = key();
        key.findViewById(R.id.cardView).performClick();
        settle(3000);
        assertEquals("Something went wrong", text(android.R.id.message));
        // The relay stays at 0 and the card still reads Not connected after the refusal.
        assertEquals(0, door.relayState(1));
        assertEquals("Not connected", textOf(key.findViewById(R.id.tvSubline1)).trim());
    }

    @Test
    public void theMagicKeyFindsTheDoorInRangeAndOpensTheChosenRelay() throws Exception {
        BleDevice door = inRange("AB:12:CD:34:EF:33");
        // the door in range is not the first stored one
        String token = owner("olga.magic@example.com", "secret1", "AB12CD34EF34", "Shed", "AB12CD34EF33", "Gate",
                "AB12CD34EF35", "Barn");
        // Posting the same serial again with relay 2 names the second relay Garage, so the popup
        // lists Gate for relay 1 and Garage for relay 2.
        String id = serverCall("POST", "device", token, new JSONObject().put("sn", "AB12CD34EF33")
                .put("name", "Garage").put("relay", 2)).getJSONObject("data").getString("_id");
        // Sends relay 2 as the status of the device whose _id the previous call returned.
        serverCall("POST", "device/status/" + id, token, new JSONObject().put("relay", 2));
        logIn("olga.magic@example.com", "secret1");
        assertEquals("Magic key", text(R.id.tvMagicKeyTitle));

        tap(R.id.vgMagicKey);
        settle(2000);
        assertEquals("Multiple\nGate\nGarage\nBoth\n", textOf(view(R.id.vgMagicKeyPopup)));
        // No relay has moved yet: with two relays the magic key waits for a choice instead of
        // opening.
        assertEquals(0, door.relayState(1) + door.relayState(2));
        tap(R.id.vgMagicKeyPopupRelayTwo);
        settle(2000);
        assertEquals(0, door.relayState(1));
        assertEquals(1, door.relayState(2));
        // Both flips each relay, so relay 1 goes from 0 to 1 while relay 2 goes back from 1 to 0;
        // the door toggles rather than sets.
        tap(R.id.vgMagicKeyPopupRelayBoth);
        settle(2000);
        assertEquals(1, door.relayState(1));
        assertEquals(0, door.relayState(2));
    }

    @Test
    public void theMagicKeySaysNoDoorIsNearWhenNoneAnswersInTenSeconds() throws Exception {
        // Four stored doors and no inRange() call, so no scan can find a door.
        owner("olga.nodoor@example.com", "secret1", "AB12CD34EF41", "Gate", "AB12CD34EF42", "Shed",
                "AB12CD34EF43", "Barn", "AB12CD34EF44", "Loft");
        logIn("olga.nodoor@example.com", "secret1");

        tap(R.id.vgMagicKey);
        // At 8 seconds the spinner still shows and no toast has appeared; by 10 seconds the toast
        // has shown and the spinner is gone, which places the timeout between the two.
        settle(8000);
        assertTrue(activity.findViewById(R.id.ivMagicKeyConnecting).isShown());
        assertFalse(ShadowToast.showedToast("No nearby doors found"));
        settle(2000);
        assertTrue(ShadowToast.showedToast("No nearby doors found"));
        assertFalse(activity.findViewById(R.id.ivMagicKeyConnecting).isShown());
    }

    @Test
    public void aRevokedKeyIsRemovedFromTheKeychainAndThePhone() throws Exception {
        String token = owner("olga.remove@example.com", "secret1", "AB12CD34EF36", "Lobby");
        // The key is revoked before the refresh, so the app learns of the revocation through
        // ivRefresh.
        JSONObject invitation = guest(token, "AB12CD34EF36", new JSONObject());
        serverCall("DELETE", "key/" + invitation.getString("guestID") + "/" + invitation.getString("keyID"), token, null);
        tap(R.id.ivRefresh);

        // Chooses Delete inside the list; button1 is the dialog's positive button.
        tap(view(R.id.recyclerView), "Delete");
        assertEquals("Do you really want to remove this key from your keychain?", text(android.R.id.message));
        tap(android.R.id.button1);
        assertEquals("Key removed", ShadowToast.getTextOfLatestToast());
        assertFalse(textOf(activity.findViewById(R.id.vgContainer)).contains("Lobby"));
        // Both stores are cleared: the device table is empty, and the name lookup for the MAC and
        // relay 1 returns the null default.
        assertEquals(0, new DeviceDatabaseHelper(activity).getAllDevices().length);
        assertNull(new AccountPreferences(activity).getDeviceName("AB:12:CD:34:EF:36", 1, null));
    }

    @Test
    public void theLogoOpensTheAppSettingsAndIsTheAppLogoAfterFiveVisits() throws Exception {
        launchOwner("olga.logo@example.com", "AB12CD34EF52", "Gate");
        // The settings icon shows before each of the first five taps; the logo switches only after
        // the fifth return.
        for (int visit = 0; visit < 5; visit++) {
            assertEquals(R.drawable.ic_icon_key_settings, logo());
            tap(R.id.keychainLogo);
            assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof SettingsFragment);
            // Back returns to the keychain, and the settle lets it redraw the logo before the next
            // check.
            activity.onBackPressed();
            settle(1000);
        }
        assertEquals(R.drawable.ic_icon_app_logo, logo());
    }

    @Test
    public void theBluetoothButtonAsksAgainAndTheAllowedKeychainShowsItsKeys() throws Exception {
        owner("olga.bluetooth@example.com", "secret1", "AB12CD34EF61", "Gate");
        // Denied before login, so the keychain opens without Bluetooth access.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        logIn("olga.bluetooth@example.com", "secret1");
        // A refused request hides the keys and the add button and shows the permission button.
        deny(activity);
        assertTrue(activity.findViewById(R.id.btnGetBluetoothPermission).isShown());
        assertFalse(activity.findViewById(R.id.btnAddDevice).isShown());
        assertFalse(textOf(activity.findViewById(R.id.vgContainer)).contains("Gate"));

        tap(R.id.btnGetBluetoothPermission);
        // Once the re-request is granted, the button hides and the stored Gate key appears in the
        // list.
        allow(activity);
        assertFalse(activity.findViewById(R.id.btnGetBluetoothPermission).isShown());
        assertTrue(textOf(view(R.id.recyclerView)).contains("Gate"));
    }

    @Test
    public void theWelcomeLineComesFromTheServer() throws Exception {
        launchOwner("olga.welcome@example.com", "AB12CD34EF71", "Gate");
        // The subtitle arrives from the server some time after launch, so the assertion is retried
        // until it holds.
        eventually(() -> assertEquals("Olga's keychain", text(R.id.tvSubtitle)));
    }

    @Test
    public void anEmptyKeychainSaysSo() throws Exception {
        signUp("olga.empty@example.com");
        launch();
        settle(1000);
        assertEquals("Your keychain is empty.", text(R.id.tvSubtitle));
        assertFalse(activity.findViewById(R.id.recyclerView).isShown());
    }

    /**
     * The owner (token) invites a guest to relay 1 of the device with this restriction; the guest's app takes the
     * key, then the guest starts it again. The invitation.
     */
    private JSONObject guest(String token, String sn, JSONObject restriction) throws Exception {
        // The path ends in /1 for relay 1; data holds one entry per invited guest, so index 0 is
        // Gus.
        JSONObject invitation = serverCall("POST", "guests/invite/" + server.device(sn).get("_id") + "/1", token,
                new JSONObject().put("guests", new JSONArray().put(new JSONObject().put("name", "Gus")
                        .put("email", "gus@example.com"))).put("restriction", restriction))
                .getJSONArray("data").getJSONObject(0);
        // The guest id, invitation code and key id go straight to the activity rather than through
        // a link.
        launch().get().acceptKey(invitation.getString("guestID"), invitation.getString("invitationCode"),
                invitation.getString("keyID"));
        settle(1000);
        // A fresh launch makes the keychain list the accepted key.
        launch();
        return invitation;
    }

    /** The first key on the keychain screen. */
    private View key() throws InterruptedException {
        // The first attached card, or null when the list has no children.
        return ((RecyclerView) view(R.id.recyclerView)).getChildAt(0);
    }

    private int logo() throws InterruptedException {
        // getCreatedFromResId gives the resource the drawable was inflated from, so the result
        // compares directly with R.drawable ids.
        return shadowOf(((ImageView) view(R.id.keychainLogo)).getDrawable()).getCreatedFromResId();
    }
}
