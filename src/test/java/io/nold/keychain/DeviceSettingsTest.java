/*
 * Drives the advanced settings screen against a relay device and checks both directions. Values
 * the device holds must appear on screen, and taps, typed lengths and switches must land in relay
 * 1's settings array. Checks on device state wait with eventually, because writes reach the device
 * through posted GATT callbacks. Checks that expect nothing to change wait with settle. The
 * firmware row tests compare the toast with the version the server offers.
 */
package io.nold.keychain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.SeekBar;

import io.nold.keychain.fragments.DeviceSettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.BleDevice;

/** J15: a relay's settings, read from the device and written to it from the key's advanced settings. */
public class DeviceSettingsTest extends AppTest {
    @Test
    public void theScreenShowsTheSettingsReadFromTheDevice() throws Exception {
        // A stored pulse of 150 shows as 1500ms, so the device keeps the length in tens of
        // milliseconds: 150 × 10 = 1500.
        launchOwnerNear("read@example.com", "AABBCCD10001", "Front gate").relay(1, 1, 150, 0);
        advancedSettings();
        assertEquals("1500ms", text(R.id.tvPulseDelaySubtitle));
        // The same 150 puts the bar at step 6.
        assertEquals(6, ((SeekBar) view(R.id.sbImpulseLength)).getProgress());
        assertFalse(activity.findViewById(R.id.vgAutoclose).isShown()); // impulse mode has no auto-close
        assertFalse(((Checkable) view(R.id.swOpenDetection)).isChecked());
    }

    @Test
    public void changesOnTheScreenAreWrittenToTheDevice() throws Exception {
        BleDevice door = launchOwnerNear("write@example.com", "AABBCCD10002", "Front gate");
        advancedSettings();
        // Index 0 of relay 1's settings is the mode: 0 impulse, 1 impulse normally closed, 2
        // on/off.
        assertEquals(2, door.settings(1)[0]); // on/off out of the box

        tap(R.id.vgDeviceModeImpulse);
        eventually(() -> assertEquals(0, door.settings(1)[0]));
        tap(R.id.vgRelayModeNC); // normally closed, still impulse
        eventually(() -> assertEquals(1, door.settings(1)[0]));
        tap(R.id.tvPulseDelaySubtitle);
        type(R.id.impulseLength, "2500");
        tap(R.id.save);
        // The typed 2500 ms is stored as 250 at index 1, the same factor of ten.
        eventually(() -> assertEquals(250, door.settings(1)[1]));
        tap(R.id.swOpenDetection);
        // Index 3 holds open detection and index 2 holds auto-close.
        eventually(() -> assertEquals(1, door.settings(1)[3]));

        tap(R.id.vgDeviceModeOnOff);
        eventually(() -> assertEquals(2, door.settings(1)[0]));
        tap(R.id.swAutoclose);
        eventually(() -> assertEquals(1, door.settings(1)[2]));
        // Writing settings leaves the relay's own state at 0.
        assertEquals(0, door.relayState(1)); // set, not switched
    }

    @Test
    public void aPulseLengthOutside10To10000MsIsNotSent() throws Exception {
        BleDevice door = launchOwnerNear("pulse@example.com", "AABBCCD10003", "Front gate").relay(1, 0, 100, 0);
        advancedSettings();
        tap(R.id.tvPulseDelaySubtitle);
        type(R.id.impulseLength, "20000");
        tap(R.id.save);
        // 20000 is above the 10000 ms limit, so the dialog stays open. Then 9 is below 10.
        assertTrue(view(R.id.impulseLength).isShown()); // the dialog stays
        type(R.id.impulseLength, "9");
        tap(R.id.save);
        // A fixed wait, because the check is that nothing changes: index 1 keeps its 100.
        settle(3000);
        assertEquals(100, door.settings(1)[1]);
    }

    @Test
    public void poolModeInDeveloperModeSetsTheWholePoolSetup() throws Exception {
        developerMode();
        BleDevice pool = launchOwnerNear("pool-mode@example.com", "AABBCCD10004", "Front gate").relay(1, 0, 100, 0);
        advancedSettings();
        tap(R.id.swPoolMode);
        // One switch writes all five values: mode 2, pulse 100, then 1 at indexes 2, 3 and 4.
        eventually(() -> assertArrayEquals(new int[]{2, 100, 1, 1, 1}, pool.settings(1)));
    }

    @Test
    public void theFirmwareRowSaysUpToDateWhenTheServerHasNoNewerFirmware() throws Exception {
        developerMode();
        // The server offers 1.2.3, the version the device reports, so nothing is newer.
        server.addFirmware("1", "1.0", 5, "1.2.3", "00000000000000000000000000000000", Map.of("application.bin", new byte[16]));
        launchOwnerNear("uptodate@example.com", "AABBCCD10005", "Front gate"); // runs 1.2.3
        advancedSettings();
        downloadFirmware();
        eventually(() -> assertEquals("Firmware is up to date", ShadowToast.getTextOfLatestToast()));
        // The check leaves the app on the settings screen.
        assertTrue(activity.getPageNavigator().getCurrentFragment() instanceof DeviceSettingsFragment);
    }

    @Test
    public void theFirmwareRowChecksAVersionWithLetters() throws Exception {
        developerMode();
        server.addFirmware("1", "1.0", 5, "1.2", "00000000000000000000000000000000", Map.of("application.bin", new byte[16]));
        BleDevice door = launchOwnerNear("letters@example.com", "AABBCCD10006", "Front gate");
        // Overwrites the first five bytes of the firmware buffer with "1.2b" and a terminating
        // zero byte. The server's "1.2" must not count as newer.
        System.arraycopy("1.2b\0".getBytes(), 0, door.firmware(), 0, 5); // it runs 1.2b
        advancedSettings();
        downloadFirmware();
        eventually(() -> assertEquals("Firmware is up to date", ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTouchOnThePulseLengthBarThatMovesNothingSendsNothing() throws Exception {
        BleDevice door = launchOwnerNear("pulse.touch@example.com", "AABBCCD10007", "Front gate").relay(1, 0, 150, 0);
        advancedSettings();
        SeekBar bar = view(R.id.sbImpulseLength);
        // a finger on the thumb, at step 6 of the bar, lifted where it was put
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 6f / bar.getMax();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // Down and up land at the same x, 100 ms apart, with no move in between.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        settle(3000);
        assertEquals(6, bar.getProgress());
        assertEquals("1500ms", text(R.id.tvPulseDelaySubtitle));
        // No write was sent, so index 1 still holds 150.
        assertEquals(150, door.settings(1)[1]);
    }
}
