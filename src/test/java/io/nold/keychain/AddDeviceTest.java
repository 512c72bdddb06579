/*
 * Runs the add-device path end to end with BLE devices put in range by inRange, which also
 * registers their factory codes on the backend server. The successful cases check that the server
 * marks the device active with a new pin and puk that the device now holds, while the master code
 * stays as it was. The failure cases move the device out of range, drop the link as the codes are
 * written, or point the app at a host that cannot be reached. They then check the retry offered
 * and the server's state before and after that retry. toActivation carries every test but the
 * first from sign-in to the photo step.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;

import java.util.Map;

import standin.BleDevice;

/**
 * J17-J20, from device search to the first open: a device in range found and identified, a relay picked,
 * named, its photo taken, the device activated with new codes through the backend and BLE device
 * stand-ins; and the errors of the activation with their retries.
 */
public class AddDeviceTest extends AppTest {
    /**
     * Passed to BleStandIn.leaveOnWrite as the characteristic whose write makes the device leave
     * range.
     */
    private static final String NOLD_KEY = "4e6f0100-6c64-5365-634c-617965722020";

    @After
    public void online() {
        // One test points keychain.server at a host that cannot be reached; restoring it after
        // every test keeps the next test online, and that test also calls this directly before its
        // retry.
        System.setProperty("keychain.server", server.baseUrl());
    }

    @Test
    public void aNewUserAddsTheDeviceInRangeAndOpensItWithItsNewCodes() throws Exception {
        BleDevice door = inRange("AA:BB:CC:DD:EE:11");
        launch();
        tap(R.id.tvSetup);
        type(R.id.etFirstName, "Ann");
        type(R.id.etLastName, "Lee");
        type(R.id.etEmail, "ann.add@example.com");
        type(R.id.etPassword, "secret1");
        tap(R.id.tvCreate);
        tap(R.id.tvAlreadyConfirmed);
        assertEquals("Search devices", activity.getTitle());
        // The serial shows as # followed by the address without colons; once it appears, the
        // device has been found and identified.
        eventually(() -> assertEquals("#AABBCCDDEE11", text(R.id.tvSerialNumber)));
        // With the serial line removed, what remains is one row per relay of a device not yet
        // stored on the phone.
        assertEquals("First output\nSecond output\n", textOf(view(R.id.recyclerView)).replace("#AABBCCDDEE11\n", ""));

        tap(view(R.id.recyclerView), "First output");
        // The name field starts with the default name for relay 1; the second-relay test later
        // sees #2 for relay 2.
        assertEquals("Acme Door #1", text(R.id.etName));
        type(R.id.etName, "Front door");
        tap(R.id.tvNext);
        allow(activity); // the camera
        assertEquals("Take photo", text(R.id.tvNext));
        tap(R.id.tvNext);

        eventually(() -> assertEquals("Front door", text(R.id.tvKeyName)));
        // storedImage asserts, so eventually repeats it until the photo has been uploaded and its
        // URL stored.
        eventually(() -> storedImage("AABBCCDDEE11"));
        Map<String, Object> device = server.device("AABBCCDDEE11");
        assertEquals("active", device.get("status"));
        // The new codes must differ from the factory pin and puk, and the device must hold the
        // server's pin in slot 1 and puk in slot 2, while slot 3 keeps the factory master.
        assertNotEquals(PIN, device.get("pin"));
        assertNotEquals(PUK, device.get("puk"));
        assertEquals(device.get("pin"), door.code(1));
        assertEquals(device.get("puk"), door.code(2));
        assertEquals(MASTER, door.code(3));

        tap(R.id.cvKey); // the test key opens the door, then the keychain shows the key
        assertEquals(1, door.relayState(1));
        eventually(() -> assertEquals("Front door", ((TextView) key().findViewById(R.id.tvName)).getText().toString()));
        key().findViewById(R.id.cardView).performClick();
        settle(2000);
        // relayState reads 1 after the first open and 0 once the card has been tapped again and
        // two seconds have passed.
        assertEquals(0, door.relayState(1));
    }

    @Test
    public void theSecondRelayOfADeviceSetUpKeepsItsCodes() throws Exception {
        BleDevice door = inRange("AA:BB:CC:DD:EE:17");
        toActivation("ann.two@example.com", "AABBCCDDEE17");
        eventually(() -> assertEquals("Acme Door #1", text(R.id.tvKeyName)));
        // Read after relay 1 is activated, so the second activation can be compared with it.
        String pin = door.code(1);
        tap(R.id.tvSkip);
        tap(R.id.btnAddDevice);
        eventually(() -> assertEquals("#AABBCCDDEE17", text(R.id.tvSerialNumber)));
        // Relay 1 is now stored on the phone, so its row shows the stored name and Already added,
        // while relay 2 is still free.
        assertEquals("Acme Door #1\nAlready added\nSecond output\n",
                textOf(view(R.id.recyclerView)).replace("#AABBCCDDEE17\n", ""));

        tap(view(R.id.recyclerView), "Second output");
        tap(R.id.tvNext);
        tap(R.id.tvSkip);
        eventually(() -> assertEquals("Acme Door #2", text(R.id.tvKeyName)));
        assertEquals(pin, door.code(1));
        // Activating the second relay leaves the pin unchanged both on the device and on the
        // server.
        assertEquals(pin, server.device("AABBCCDDEE17").get("pin"));
        tap(R.id.cvKey);
        // The new key drives relay 2, not relay 1.
        assertEquals(1, door.relayState(2));
    }

    @Test
    public void aDeviceAnotherAccountOwnsShowsItsOwnerAndOffersToSwitchAccounts() throws Exception {
        inRange("AA:BB:CC:DD:EE:12");
        // Another account activates the same serial first, so this user's activation meets a
        // device that is already owned.
        owner("olga.other@example.com", "secret1", "AABBCCDDEE12", "Their door");
        toActivation("ann.mine@example.com", "AABBCCDDEE12");

        eventually(() -> assertEquals("olga.other@example.com", text(R.id.tvDetailRed)));
        assertEquals("Something's wrong", text(R.id.tvTitle));
        assertEquals("This device is already activated.", text(R.id.tvDetail));
        tap(R.id.vgIndicator);
        assertEquals("Do you really want to sign out?", text(android.R.id.message));
        // The failed attempt adds no relay, so the server still lists only the owner's relay.
        assertEquals("[{name=Their door, relay=1}]", server.device("AABBCCDDEE12").get("relays").toString());
    }

    @Test
    public void aDeviceOutOfRangeGetsARetryThatActivatesItBackInRange() throws Exception {
        BleDevice door = inRange("AA:BB:CC:DD:EE:13");
        // The device leaves range after the name step and before the photo is skipped, so
        // activation cannot reach it.
        toActivation("ann.range@example.com", "AABBCCDDEE13", () -> BleStandIn.leave(door));

        eventually(() -> assertEquals("I'm close, try again", text(R.id.vgIndicator)));
        assertEquals("Make sure you're in close range of the device.", text(R.id.tvDetail));
        // The failed attempt leaves the server's device in draft.
        assertEquals("draft", server.device("AABBCCDDEE13").get("status"));
        BleStandIn.add(door);
        tap(R.id.vgIndicator);

        eventually(() -> assertEquals("Acme Door #1", text(R.id.tvKeyName)));
        assertEquals("active", server.device("AABBCCDDEE13").get("status"));
        assertEquals(server.device("AABBCCDDEE13").get("pin"), door.code(1));
    }

    @Test
    public void aLinkLostDuringActivationIsActivatedByTheRetry() throws Exception {
        BleDevice door = inRange("AA:BB:CC:DD:EE:14");
        BleStandIn.leaveOnWrite(door, NOLD_KEY); // gone as the app writes the new codes
        toActivation("ann.lost@example.com", "AABBCCDDEE14");

        eventually(() -> assertEquals("I'm close, try again", text(R.id.vgIndicator)));
        // The link dropped before the new codes were written, so the device still holds the
        // factory pin.
        assertEquals(PIN, door.code(1));
        BleStandIn.add(door);
        tap(R.id.vgIndicator);

        eventually(() -> assertEquals("Acme Door #1", text(R.id.tvKeyName)));
        assertEquals("active", server.device("AABBCCDDEE14").get("status"));
        assertEquals(server.device("AABBCCDDEE14").get("pin"), door.code(1));
        assertEquals(server.device("AABBCCDDEE14").get("puk"), door.code(2));
    }

    @Test
    public void aKeyLeftInSetupIsActivatedByTappingItOnTheKeychain() throws Exception {
        BleDevice door = inRange("AA:BB:CC:DD:EE:16");
        BleStandIn.leaveOnWrite(door, NOLD_KEY);
        toActivation("ann.later@example.com", "AABBCCDDEE16");
        eventually(() -> assertEquals("I'm close, try again", text(R.id.vgIndicator)));
        tap(R.id.ivClose);
        // Closing the error screen keeps the key on the keychain, marked as waiting for a
        // connection.
        assertEquals("Connect to activate the recent changes", textOf(key().findViewById(R.id.tvType)).trim());
        BleStandIn.add(door);

        // Tapping the key reconnects and finishes the activation, which turns the server's status
        // to active.
        key().findViewById(R.id.cardView).performClick();
        eventually(() -> assertEquals("active", server.device("AABBCCDDEE16").get("status")));
        assertEquals(server.device("AABBCCDDEE16").get("pin"), door.code(1));
        settle(2000);
        key().findViewById(R.id.cardView).performClick();
        settle(2000);
        // Only the later tap opens relay 1; the first one activated the device.
        assertEquals(1, door.relayState(1));
    }

    @Test
    public void withoutNetworkTheActivationAsksToGoOnlineThenRetries() throws Exception {
        BleDevice door = inRange("AA:BB:CC:DD:EE:15");
        // The host is switched just before the photo is skipped, so the activation's backend call
        // fails.
        toActivation("ann.offline@example.com", "AABBCCDDEE15",
                () -> System.setProperty("keychain.server", "https://offline.invalid/"));

        eventually(() -> assertEquals("I'm online now, try again", text(R.id.vgIndicator)));
        assertEquals("You'll need to be connected to the internet.", text(R.id.tvDetail));
        // Unlike the out-of-range case, where the device stays draft, the server has no device at
        // all here.
        assertEquals(null, server.device("AABBCCDDEE15"));
        online();
        tap(R.id.vgIndicator);

        eventually(() -> assertEquals("Acme Door #1", text(R.id.tvKeyName)));
        assertEquals(server.device("AABBCCDDEE15").get("pin"), door.code(1));
    }

    private void toActivation(String email, String sn) throws Exception {
        toActivation(email, sn, () -> {
        });
    }

    /**
     * A signed-in user from the keychain's add button to activation: the device found, its first relay
     * picked, the name kept, then (meanwhile) beforeSkip, and the photo skipped.
     */
    private void toActivation(String email, String sn, Runnable beforeSkip) throws Exception {
        account(email, "secret1");
        logIn(email, "secret1");
        tap(R.id.btnAddDevice);
        assertEquals("Search devices", activity.getTitle());
        eventually(() -> assertEquals("#" + sn, text(R.id.tvSerialNumber)));
        tap(view(R.id.recyclerView), "First output");
        tap(R.id.tvNext);
        // view waits for the photo screen, so beforeSkip always runs after the relay and the name
        // have been chosen.
        view(R.id.tvSkip);
        beforeSkip.run();
        tap(R.id.tvSkip);
    }

    /** The first key on the keychain screen. */
    private View key() throws InterruptedException {
        // view waits until the keychain list is shown; child 0 is its first row.
        return ((RecyclerView) view(R.id.recyclerView)).getChildAt(0);
    }
}
