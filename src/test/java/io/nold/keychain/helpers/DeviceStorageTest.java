/*
 * Runs under plain Robolectric without AppTest's server and uses only AppTest.ownedDevice to build
 * device records. One test covers DeviceDatabaseHelper, where a sync replaces an account's rows;
 * the other covers AccountPreferences, where values are kept per address and relay.
 */
package io.nold.keychain.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import io.nold.ble.KeyId;
import io.nold.keychain.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Devices as the app stores them after a sync: rows in the database, settings per device and relay
 * in the preferences, both keyed so the keychain finds them by the device's MAC address.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStorageTest {

    @Test
    public void aSyncReplacesTheAccountsDevicesAndFindsThemByAddress() {
        DeviceDatabaseHelper db = new DeviceDatabaseHelper(RuntimeEnvironment.getApplication());
        // Two records share device d1 and its serial but differ in relay, so they become two rows
        // and the total is 3.
        db.replaceDevicesForAccount("acc1", "", AppTest.ownedDevice("d1", "A1B2C3D4E5F6", "Gate", 1),
                AppTest.ownedDevice("d1", "A1B2C3D4E5F6", "Garage", 2), AppTest.ownedDevice("d2", "0A0B0C0D0E0F", "Door", 1));
        assertEquals(3, db.getAllDevices().length);
        // The lookup key uses the colon form of the address, while the records were saved with the
        // bare serial.
        Bundle garage = db.getDeviceBundleByKey(new KeyId("A1:B2:C3:D4:E5:F6", "acc1", 2));
        assertEquals("Garage", garage.getString("device_name"));
        // The bare serial maps back to the device id.
        assertEquals("d1", db.getDeviceIdBySerial("A1B2C3D4E5F6"));

        // The replace drops every row of the account that is missing from the new list; it does
        // not merge.
        db.replaceDevicesForAccount("acc1", "", AppTest.ownedDevice("d2", "0A0B0C0D0E0F", "Door", 1));
        assertEquals(1, db.getAllDevices().length);
        // A serial with no row gives null.
        assertNull(db.getDeviceIdBySerial("A1B2C3D4E5F6"));
    }

    @Test
    public void settingsAreKeptPerDeviceAndRelay() {
        AccountPreferences prefs = new AccountPreferences(RuntimeEnvironment.getApplication());
        prefs.saveDevices(AppTest.ownedDevice("d1", "A1B2C3D4E5F6", "Gate", 1), AppTest.ownedDevice("d1", "A1B2C3D4E5F6", "Garage", 2));
        assertEquals("Gate", prefs.getDeviceName("A1:B2:C3:D4:E5:F6", 1, null));
        assertEquals("Garage", prefs.getDeviceName("A1:B2:C3:D4:E5:F6", 2, null));
        // The PIN code is read by address alone, not by relay, and comes from the ownedDevice
        // record.
        assertEquals("22222222222222222222222222222222", prefs.getPinCode("A1:B2:C3:D4:E5:F6"));
        // The default passed is false, so true proves that ownership was saved.
        assertEquals(true, prefs.isOwnership("A1:B2:C3:D4:E5:F6", 2, false));

        prefs.setScanningTime("A1:B2:C3:D4:E5:F6", 2, 30);
        assertEquals(30, prefs.getScanningTimeOrDefault("A1:B2:C3:D4:E5:F6", 2));
        // A relay with no saved time gets the same default as an unknown device.
        assertEquals(prefs.getScanningTimeOrDefault("0A:0B:0C:0D:0E:0F", 1),
                prefs.getScanningTimeOrDefault("A1:B2:C3:D4:E5:F6", 1));
    }
}
