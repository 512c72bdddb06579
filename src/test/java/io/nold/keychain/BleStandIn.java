/*
 * All state lives in static maps that both shadows read: devices holds what advertises, links
 * holds which Gatt currently owns each address, and leaveOnWrite holds pending losses. setUp()
 * must run first in each test, because it creates the radio handler and clears state that
 * otherwise carries over between tests in the same JVM. GATT calls return at once and post their
 * callbacks, so nothing reaches the app until the main looper runs. The Manager shadow reads
 * links, so a device counts as connected exactly while its Gatt is the current link.
 */
package io.nold.keychain;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.BleDevice;

/**
 * Plays BleDevice stand-ins (stubs/standin) under Robolectric's Bluetooth: the adapter is on and the
 * app's Bluetooth and location permissions are granted, each device's advertisement (flags 0x06) is
 * in every scan, and its GATT connection runs through the two shadows below, which answer on the main
 * looper as a radio link would. A device that resets into its bootloader advertises there too.
 * Tests and the start shell name the shadows in their @Config.
 */
public final class BleStandIn {
    /**
     * This is the standard Client Characteristic Configuration descriptor UUID. Each discovered
     * characteristic gets one, so the app can switch notifications on through writeDescriptor.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * advertise() adds entries under advertised(), and only setUp() clears them. reset() checks
     * this map to decide whether a device needs a new advertisement.
     */
    private static final Map<String, BleDevice> devices = new HashMap<>(); // by advertised address
    /**
     * An entry exists from a successful connect until drop(). A later connection to the same
     * address replaces the earlier Gatt, which then stops counting as linked.
     */
    private static final Map<String, Gatt> links = new HashMap<>(); // connected devices by address
    /**
     * Holds at most one characteristic per address, as a lowercase UUID string. The first matching
     * write uses it up.
     */
    private static final Map<String, String> leaveOnWrite = new HashMap<>(); // address -> characteristic
    /**
     * Created in setUp(). Every GATT callback and device timer goes through it, so they run in the
     * order they were posted.
     */
    private static Handler radio;

    private BleStandIn() {
    }

    /** Bluetooth on and allowed, as a user who granted the app's requests; no devices yet. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both the newer scan and connect permissions and the location permissions, so
        // checks pass whichever ones the app asks for.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The maps are static, so clearing them here keeps devices and links from leaking out of
        // an earlier test.
        devices.clear();
        links.clear();
        leaveOnWrite.clear();
        radio = new Handler(Looper.getMainLooper());
    }

    /** Puts a device in range: it advertises and takes connections. */
    public static BleDevice add(BleDevice device) {
        advertise(device);
        return device;
    }

    /** The device advertises at its advertised() address and takes connections there. */
    private static void advertise(BleDevice device) {
        // The key is advertised(), not address(), so a device in its bootloader is found at the
        // address it advertises there.
        String address = device.advertised();
        devices.put(address, device);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remote = adapter.getRemoteDevice(address);
        // One AD structure: a length byte of 2 covers the type byte 0x01 (Flags) and the single
        // value byte.
        ScanRecord flags = ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06});
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(remote, flags, -60, SystemClock.elapsedRealtimeNanos()));
        // Every connectGatt to this remote is routed to the Gatt shadow with the address captured
        // now. The cast needs Gatt to be the active BluetoothGatt shadow in @Config.
        shadowOf(remote).setGattConnectionInterceptor(gatt -> ((Gatt) Shadow.extract(gatt)).connect(device, address));
    }

    /** Takes a device out of range: its advertisement stops, its link drops, connections to it go unanswered. */
    public static void leave(BleDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remote = adapter.getRemoteDevice(device.address());
        // Reads the scanner shadow's own scan result set and removes from it, so later scans no
        // longer report this device.
        Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        results.removeIf(r -> r.getDevice().equals(remote));
        // An empty interceptor means connection attempts get no callback at all.
        shadowOf(remote).setGattConnectionInterceptor(gatt -> {
        });
        Gatt link = links.get(device.address());
        // lost() posts its work, so the app hears of the drop only once the looper runs.
        if (link != null) link.lost();
    }

    /** The device goes out of range as the app next writes this characteristic (the write is lost). */
    public static void leaveOnWrite(BleDevice device, String uuid) {
        // A second call for the same device replaces the characteristic that was waiting.
        leaveOnWrite.put(device.address(), uuid);
    }

    /** A GATT client link to a stand-in device. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt implements BleDevice.Radio {
        /**
         * This real object is what every callback hands back to the app.
         */
        @RealObject
        private BluetoothGatt gatt;
        /**
         * device and address stay null until a posted connect succeeds.
         */
        private BleDevice device;
        private String address;
        private final List<BluetoothGattService> services = new ArrayList<>();
        /**
         * Holds the UUIDs whose descriptor was last written with the enable value. notify()
         * delivers only to these.
         */
        private final Set<UUID> notifying = new HashSet<>();

        /** Connects, unless the device no longer advertises there (it reset meanwhile). */
        void connect(BleDevice target, String at) {
            radio.post(() -> {
                // The check runs when the post runs, not when the call is made. If the device has
                // reset and moved its advertisement since, the attempt stays unanswered.
                if (!at.equals(target.advertised())) return;
                device = target;
                address = at;
                // The device learns of the link before links is updated and before the app's
                // callback runs.
                device.connect(this);
                links.put(address, this);
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            });
        }

        private boolean linked() {
            // Also requires this instance to be the current link, so a replaced Gatt counts as
            // unlinked.
            return device != null && links.get(address) == this;
        }

        /**
         * Returns true only the first time. However disconnect, lost, close and reset interleave,
         * each link yields at most one STATE_DISCONNECTED callback.
         */
        private boolean drop() {
            if (!linked()) return false;
            links.remove(address);
            device.disconnect();
            return true;
        }

        @Implementation
        protected void disconnect() {
            // If close() or a loss drops the link before this post runs, no callback is sent.
            radio.post(() -> {
                if (drop()) {
                    getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }

        /** The link is lost (GATT_CONN_TIMEOUT), as when the device goes out of range. */
        void lost() {
            radio.post(() -> {
                if (drop()) {
                    // Unlike disconnect(), this reports status 8 rather than GATT_SUCCESS.
                    getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }

        @Implementation
        protected void close() {
            // Drops the link at once and sends no callback.
            drop();
            super.close();
        }

        @Implementation
        protected boolean discoverServices() {
            radio.post(() -> {
                // Clearing first keeps a repeated discovery from adding the services twice.
                services.clear();
                // Each row of services() holds the service UUID in s[0] and its characteristic
                // UUIDs after it.
                for (String[] s : device.services()) {
                    BluetoothGattService service = new BluetoothGattService(UUID.fromString(s[0]),
                            BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    for (int i = 1; i < s.length; i++) {
                        // Every characteristic gets read, write and notify properties, whatever
                        // the device does with them.
                        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(s[i]),
                                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                        service.addCharacteristic(c);
                    }
                    services.add(service);
                }
                getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        protected List<BluetoothGattService> getServices() {
            // Returns a copy, so callers cannot change the discovered list.
            return new ArrayList<>(services);
        }

        @Implementation
        protected BluetoothGattService getService(UUID uuid) {
            for (BluetoothGattService s : services) {
                if (s.getUuid().equals(uuid)) return s;
            }
            return null;
        }

        @Implementation
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            // Accepts every call. Only the descriptor write decides whether notify() delivers.
            return true;
        }

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Any other value turns notifications off, including null or the indication value. The
            // set changes before the callback is posted.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            // Reports success even when there is no link.
            radio.post(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            // With no link, returns false and posts no callback.
            if (!linked()) return false;
            radio.post(() -> {
                // The device is asked for the value when the post runs, not when the read is
                // requested.
                byte[] value = device.read(characteristic.getUuid().toString());
                characteristic.setValue(value);
                getGattCallback().onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (!linked()) return false;
            // UUID.toString() gives lowercase, so only a lowercase uuid stored by leaveOnWrite
            // matches.
            if (characteristic.getUuid().toString().equals(leaveOnWrite.get(device.address()))) {
                leaveOnWrite.remove(device.address());
                // Returns true but never calls onCharacteristicWrite. The only callback the app
                // then gets is the posted disconnect from leave().
                leave(device);
                return true;
            }
            // Copies the value out now, so later changes to the characteristic do not alter what
            // the device receives.
            byte[] value = characteristic.getValue();
            radio.post(() -> {
                boolean taken = device.write(characteristic.getUuid().toString(), value);
                // A write the device refuses comes back as GATT_WRITE_NOT_PERMITTED.
                getGattCallback().onCharacteristicWrite(gatt, characteristic,
                        taken ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
            });
            return true;
        }

        @Implementation
        protected boolean readRemoteRssi() {
            // Always -60, the same as the advertised RSSI.
            radio.post(() -> getGattCallback().onReadRemoteRssi(gatt, -60, BluetoothGatt.GATT_SUCCESS));
            return true;
        }

        @Override
        public void notify(String uuid, byte[] value) {
            for (BluetoothGattService s : services) {
                BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
                // Delivers only after discovery and after the app has enabled notifications on
                // that characteristic. Otherwise the value is dropped.
                if (c != null && notifying.contains(c.getUuid())) {
                    radio.post(() -> {
                        c.setValue(value);
                        getGattCallback().onCharacteristicChanged(gatt, c, value);
                    });
                }
            }
        }

        @Override
        public void schedule(long millis, Runnable task) {
            // Device timers share the looper with GATT callbacks, so they interleave in order of
            // due time.
            radio.postDelayed(task, millis);
        }

        @Override
        public void reset() {
            radio.post(() -> {
                if (drop()) {
                    getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
                // Advertises again only at an address not yet in devices, such as the bootloader
                // address after a reset into it.
                if (!devices.containsKey(device.advertised())) advertise(device);
            });
        }
    }

    /** Reports the stand-in devices with a link as connected over GATT. */
    @Implements(BluetoothManager.class)
    public static class Manager extends ShadowBluetoothManager {
        @Implementation
        protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
            // Starts from the base shadow's answer and adds each linked address.
            List<BluetoothDevice> found = new ArrayList<>(super.getDevicesMatchingConnectionStates(profile, states));
            // Adds only for the GATT profile, and only when STATE_CONNECTED is among the requested
            // states.
            if (profile == BluetoothProfile.GATT && states != null
                    && Arrays.stream(states).anyMatch(s -> s == BluetoothProfile.STATE_CONNECTED)) {
                for (String address : links.keySet()) {
                    found.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
                }
            }
            return found;
        }
    }
}
