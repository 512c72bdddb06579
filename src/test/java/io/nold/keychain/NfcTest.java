/*
 * Tests three paths: opening doors from NFC tags, writing door tags from the app, and an intent
 * service that opens a door on request. NfcTag objects accept or refuse writes the way a real tag
 * would. The reading tests use scanned() to build the NDEF_DISCOVERED intent Android sends for a
 * tag the app wrote, then feed it to NFCScanActivity or the service. The writing tests open a
 * write prompt, and hold() replays the foreground dispatch PendingIntent with a tag filled in and
 * delivers the result to the running MainActivity. The BleDevice relay states show what was
 * opened.
 */
package io.nold.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;

import io.nold.keychain.services.NfcHandlerIntentService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.BleDevice;

/** J4 a tag tapped opens its door, J25 writing tags (key settings, NFC reader setup), J28 the NFC intent service. */
@Config(shadows = NfcTag.Technology.class)
public class NfcTest extends AppTest {

    /** A phone with NFC, switched on. */
    @Before
    public void nfcOn() {
        // The adapter's hardware flag and the system feature are both set, so the phone reports
        // NFC present.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void aTagOfADoorTheUserHoldsOpensIt() throws Exception {
        BleDevice door = launchOwnerNear("nfc.open@example.com", "AABBCCDDEE21", "Front door");

        // The payload is the door's serial plus the two characters the app writes after it, the
        // same form keySettingsWriteTheDoorToATag reads back.
        Activity scan = Robolectric.buildActivity(NFCScanActivity.class, scanned("AABBCCDDEE2110")).setup().get();
        settle(2000);

        assertEquals("Opening Front door", ShadowToast.getTextOfLatestToast());
        assertEquals(1, door.relayState(1));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aTagOfAnUnknownDoorSaysSo() throws Exception {
        BleDevice door = launchOwnerNear("nfc.unknown@example.com", "AABBCCDDEE22", "Front door");

        // This payload's serial belongs to no door of the account.
        Robolectric.buildActivity(NFCScanActivity.class, scanned("AABBCCDDEE9910")).setup();
        settle(2000);

        assertEquals("You don't have access to this door", ShadowToast.getTextOfLatestToast());
        assertEquals(0, door.relayState(1));
        // Besides the toast, no GATT connection was ever made to the unknown door's MAC.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:99"))
                .getBluetoothGatts().isEmpty());
    }

    @Test
    public void keySettingsWriteTheDoorToATag() throws Exception {
        launchOwnerNear("nfc.write@example.com", "AABBCCDDEE23", "Garage");
        writeNfcTag("Garage");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The PendingIntent handed to foreground dispatch when the write prompt opened.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        assertTrue("the NFC service fills in the tag", (shadowOf(dispatch).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

        NfcTag tag = new NfcTag(true);
        // hold() delivers the tag to MainActivity, which writes through the platform Ndef into
        // tag.message.
        hold(tag);

        // There are two records: the app's external type carrying the serial payload, then a MIME
        // record for the app.
        NdefRecord[] records = tag.message.getRecords();
        assertEquals(2, records.length);
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[0].getTnf());
        assertEquals("io.nold.keychain:nold", new String(records[0].getType()));
        assertEquals("AABBCCDDEE2310", new String(records[0].getPayload()));
        assertEquals("application/io.nold.keychain", records[1].toMimeType());
    }

    @Test
    public void aReadOnlyTagIsNotWritten() throws Exception {
        launchOwnerNear("nfc.readonly@example.com", "AABBCCDDEE24", "Garage");
        writeNfcTag("Garage");

        NfcTag tag = new NfcTag(false);
        hold(tag);

        assertEquals("Tag is read-only.", ShadowToast.getTextOfLatestToast());
        // The write is refused, so the message stays null and a toast explains why.
        assertNull(tag.message);
    }

    @Test
    public void nfcReaderSetupWritesTheChosenDoorAndShowsTheResult() throws Exception {
        launchOwnerNear("nfc.reader@example.com", "AABBCCDDEE25", "Gate");
        nfcReaderSetup();
        // The chosen door's name shows on the setup page before any tag is held.
        assertTrue(textOf(activity.findViewById(R.id.vgContainer)).contains(" Gate"));

        NfcTag tag = new NfcTag(true);
        hold(tag);
        assertEquals("AABBCCDDEE2510", new String(tag.message.getRecords()[0].getPayload()));
        assertEquals(View.VISIBLE, view(R.id.ivNFCSetupSuccess).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivNFCSetupFail).getVisibility());

        // A second tag is still taken after a success, and the read-only one switches the result
        // to failure.
        hold(new NfcTag(false)); // armed again for the next tag, a read-only one
        assertEquals(View.VISIBLE, view(R.id.ivNFCSetupFail).getVisibility());
    }

    @Test
    public void theNfcServiceOpensTheDoorItIsGiven() throws Exception {
        BleDevice door = launchOwnerNear("nfc.service@example.com", "AABBCCDDEE26", "Back door");

        // Opening by action: the device_address extra carries the door's MAC with colons.
        handle(new Intent("io.nold.keychain.services.action_open").putExtra("device_address", "AA:BB:CC:DD:EE:26"));
        assertEquals(1, door.relayState(1));

        // Relay 1 toggles, so the same door's tag sends it from 1 back to 0.
        handle(scanned("AABBCCDDEE2610")); // a tag's message for the same door flips it back
        assertEquals(0, door.relayState(1));

        // A line break in place of the app's two trailing characters still selects relay 1.
        handle(scanned("AABBCCDDEE26\n")); // a tag written elsewhere, a line break after the serial: relay 1
        assertEquals(1, door.relayState(1));
    }

    @Test
    public void aTagWithATrailingNewlineOpensItsDoor() throws Exception {
        BleDevice door = launchOwnerNear("nfc.newline@example.com", "AABBCCDDEE27", "Side door");

        // Here the line break follows the serial plus one character, and relay 1 still opens.
        Activity scan = Robolectric.buildActivity(NFCScanActivity.class, scanned("AABBCCDDEE271\n")).setup().get();
        settle(2000);

        assertEquals(1, door.relayState(1));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aTagTooSmallForTheDoorShowsTheFailure() throws Exception {
        launchOwnerNear("nfc.small@example.com", "AABBCCDDEE28", "Gate");
        nfcReaderSetup();

        // NfcTag refuses a message longer than its size, so nothing is stored and the fail icon
        // shows.
        NfcTag tag = new NfcTag(true, 46); // a MIFARE Ultralight's 46 bytes
        hold(tag);
        assertNull(tag.message);
        assertEquals(View.VISIBLE, view(R.id.ivNFCSetupFail).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivNFCSetupSuccess).getVisibility());
    }

    @Test
    public void cancellingTheWritePromptStopsTakingTags() throws Exception {
        launchOwnerNear("nfc.cancel@example.com", "AABBCCDDEE29", "Garage");
        writeNfcTag("Garage");
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        // While the prompt is open, foreground dispatch stays enabled and no activity is recorded
        // as disabled.
        assertNull(nfc.getDisabledActivity());

        ShadowDialog.getLatestDialog().onBackPressed();
        settle(200);
        // Dismissing the prompt with back disables foreground dispatch for the activity.
        assertEquals(activity, nfc.getDisabledActivity());
    }

    /** App settings, "Set up an NFC reader". */
    private void nfcReaderSetup() throws Exception {
        // The logo opens app settings; the settle lets that page appear before its text is tapped.
        activity.findViewById(R.id.keychainLogo).performClick();
        settle(1000);
        tap(activity.findViewById(R.id.vgContainer), "Set up an NFC reader");
    }

    /** App settings, the key's settings, "Write NFC tag". */
    private void writeNfcTag(String name) throws Exception {
        activity.findViewById(R.id.keychainLogo).performClick();
        settle(1000);
        tap(activity.findViewById(R.id.vgContainer), name);
        tap(activity.findViewById(R.id.vgContainer), "Write NFC tag");
    }

    /**
     * The user holds the tag to the phone: the NFC service sends the foreground dispatch's PendingIntent with the
     * tag filled in, and Android hands the intent to the running MainActivity.
     */
    private void hold(NfcTag tag) throws Exception {
        // The PendingIntent the app last gave to foreground dispatch; send() fills in the tag and
        // its id as the NFC service does.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        dispatch.send(activity, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag.tag).putExtra(NfcAdapter.EXTRA_ID, tag.tag.getId()));
        // The intent must target MainActivity before newIntent() delivers it to the running
        // activity.
        Intent delivered = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), delivered.getComponent().getClassName());
        newIntent(delivered);
    }

    /** What Android sends for a tag written by the app (NDEF_DISCOVERED, the external type of its first record). */
    private static Intent scanned(String payload) {
        // The message is set on the tag directly, skipping the write checks, and is repeated in
        // EXTRA_NDEF_MESSAGES as Android includes it.
        NfcTag tag = new NfcTag(true);
        tag.message = new NdefMessage(NdefRecord.createExternal("io.nold.keychain", "nold", payload.getBytes()),
                NdefRecord.createMime("application/io.nold.keychain", null));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("vnd.android.nfc://ext/io.nold.keychain:nold"))
                .putExtra(NfcAdapter.EXTRA_TAG, tag.tag).putExtra(NfcAdapter.EXTRA_ID, tag.tag.getId())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{tag.message});
    }

    private static void handle(Intent intent) throws InterruptedException {
        // handleIntent runs the service's work for this intent on the test thread; the settle then
        // lets the Bluetooth exchange finish.
        Robolectric.buildIntentService(NfcHandlerIntentService.class, intent).create().handleIntent().destroy();
        settle(2000);
    }
}
