/*
 * Drives the app's firmware-update screens end to end against a simulated door device and backend.
 * The first test runs the whole path: server firmware, the download screen, the device rebooting
 * into its bootloader, the IV and package loads, the device running the application again, and the
 * settings reading the device afterwards. The other tests cover the notification's tap target, a
 * lost network before installing, and which package loads count. Every flow starts the same way:
 * add firmware to the server, switch on developer mode, open the owner's keychain near the device,
 * then ask for the download.
 */
package io.nold.keychain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.nold.dfu.NotificationActivity;
import io.nold.keychain.fragments.DfuFragment;
import io.nold.keychain.fragments.DeviceSettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.Random;

import standin.BleDevice;
import standin.Crypto;

/** J16 firmware update (DFU), J31 the DFU service: from the device settings' firmware row to the new image on the device. */
public class DfuTest extends AppTest {
    /**
     * Hex text the server stores with the firmware; after the set-IV menu action the device must
     * hold exactly these bytes.
     */
    private static final String IV = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";

    @Test
    public void aNewerFirmwareIsDownloadedAndInstalledThroughTheBootloader() throws Exception {
        // The image is 1000 bytes, random from a fixed seed so every run sends the same bytes.
        byte[] image = new byte[1000]; // the stand-in's application image: its version, 0, its code
        new Random(1).nextBytes(image);
        // Overwrites bytes 0 to 5 with the version text and a zero byte, so the installed image
        // reports 1.3.0; that is why the second download later finds nothing newer.
        System.arraycopy("1.3.0\0".getBytes(), 0, image, 0, 6);
        server.addFirmware("1", "1.0", 7, "1.3.0", IV, Map.of("application.bin", image));
        developerMode();
        BleDevice door = launchOwnerNear("dfu@example.com", "AABBCCE10001", "Front gate");
        advancedSettings();
        downloadFirmware();
        eventually(() -> assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof DfuFragment));

        tap(R.id.tvDownloadAndInstall);
        // Serial AABBCCE10001 runs its application at AA:BB:CC:E1:00:01; after the install starts,
        // the device advertises the next address, ending 00:02, as its bootloader.
        eventually(() -> assertEquals("AA:BB:CC:E1:00:02", door.advertised())); // its bootloader
        menu(R.id.action_set_iv);
        eventually(() -> assertArrayEquals(Crypto.unhex(IV), door.iv()));
        menu(R.id.action_load_zip_1); // the server sent one package: there is no second to load
        assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof DfuFragment);
        menu(R.id.action_load_zip_0);
        // Notification 283 is the update's progress notification; its tap must lead to
        // NotificationActivity.
        eventually(() -> assertEquals(NotificationActivity.class.getName(), shadowOf(shadowOf(
                shadowOf(notifications()).getNotification(283).contentIntent).getSavedIntent()).getIntentClass().getName()));
        eventually(() -> assertArrayEquals(image, door.firmware()));
        // Once the image is written, the device is back on its application address.
        assertEquals("AA:BB:CC:E1:00:01", door.advertised()); // the application runs again
        eventually(() -> assertTrue(ShadowToast.showedToast("Firmware updated")));

        // then the app resets the device's codes with the server's, back on the device settings, which read with them
        eventually(() -> assertEquals("Puk writed", ShadowToast.getTextOfLatestToast()));
        eventually(() -> assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof DeviceSettingsFragment));
        activity.onBackPressed();
        settle(1000);
        tap(R.id.tvAdvancedSettings);
        // The subtitle shows that the settings reach the device again with the codes the server
        // reset.
        eventually(() -> assertEquals("Connected to Front gate", text(R.id.tvSubtitle)));
        downloadFirmware(); // the device now runs 1.3.0
        eventually(() -> assertEquals("Firmware is up to date", ShadowToast.getTextOfLatestToast()));
    }

    /**
     * NotificationActivity only forwards: it finishes at once and starts MainActivity.
     */
    @Test
    public void theUpdateNotificationOpensTheApp() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUpdateTheServerCannotAuthorizeStopsAndLetsTheDeviceGo() throws Exception {
        server.addFirmware("1", "1.0", 7, "1.3.0", IV, Map.of("application.bin", "1.3.0\0".getBytes()));
        developerMode();
        BleDevice door = launchOwnerNear("dfu.offline@example.com", "AABBCCE10011", "Front gate");
        advancedSettings();
        downloadFirmware();
        eventually(() -> assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof DfuFragment));

        // An .invalid host never resolves, so the authorization request fails before anything is
        // sent to the device.
        System.setProperty("keychain.server", "https://offline.invalid/"); // the network drops meanwhile
        tap(R.id.tvDownloadAndInstall);
        settle(2000);
        System.setProperty("keychain.server", server.baseUrl());
        activity.onBackPressed(); // the device settings reach the device again
        eventually(() -> assertEquals("Connected to Front gate", text(R.id.tvSubtitle)));
        // After the failed start the device still advertises its application address, not a
        // bootloader one.
        assertEquals("AA:BB:CC:E1:00:11", door.advertised());
    }

    @Test
    public void loadingTheFirstPackageAgainDoesNotCountTheSecondAsLoaded() throws Exception {
        loadTwiceThenTheOther("dfu.first@example.com", "AABBCCE10003", R.id.action_load_zip_0, R.id.action_load_zip_1);
    }

    @Test
    public void loadingTheSecondPackageDoesNotCountTheFirstAsLoaded() throws Exception {
        loadTwiceThenTheOther("dfu.second@example.com", "AABBCCE10005", R.id.action_load_zip_1, R.id.action_load_zip_0);
    }

    /** A firmware of two packages; one load action twice, the update not finished; then the other one finishes it. */
    private void loadTwiceThenTheOther(String email, String sn, int twice, int other) throws Exception {
        // Each package is 12 bytes, the 6-byte version header plus 6 bytes of code, a whole number
        // of 4-byte words.
        byte[] first = "1.3.0\0code-1".getBytes(), second = "1.3.0\0code-2".getBytes(); // words of 4 bytes
        server.addFirmware("1", "1.0", 8, "1.3.0", IV, Map.of("application.bin", first), Map.of("application.bin", second));
        developerMode();
        BleDevice door = launchOwnerNear(email, sn, "Front gate");
        advancedSettings();
        downloadFirmware();
        eventually(() -> assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof DfuFragment));
        tap(R.id.tvDownloadAndInstall);
        // The bootloader's address depends on the serial, so the test keeps whatever address the
        // device moved to.
        eventually(() -> assertNotEquals(door.address(), door.advertised()));
        String bootloader = door.advertised();
        menu(R.id.action_set_iv);
        for (int n = 0; n < 2; n++) {
            byte[] before = door.firmware();
            menu(twice);
            // assertNotSame compares identity: the device holds a new array once a package has
            // been written.
            eventually(() -> assertNotSame(before, door.firmware())); // the device took the package
            eventually(() -> assertEquals(bootloader, door.advertised())); // and is reset for the next one
        }
        // Two loads of the same package leave the other one unloaded, so the update must not be
        // reported as done.
        assertFalse(ShadowToast.showedToast("Firmware updated"));
        menu(other);
        eventually(() -> assertTrue(ShadowToast.showedToast("Firmware updated")));
        // The image the device ends with is the one loaded last: when zip 0 was loaded twice, zip
        // 1 comes last and the result is second; otherwise it is first.
        assertArrayEquals(twice == R.id.action_load_zip_0 ? second : first, door.firmware());
    }

    private void menu(int id) throws InterruptedException {
        // clickMenuItem returns false when the options menu has no item with this id, which fails
        // the test at once.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        settle(1000);
    }
}
