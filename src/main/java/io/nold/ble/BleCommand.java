/*
 * Describes one queued BLE operation as a target device key, a batch type, a numeric command type
 * and a Bundle of named parameters. Each static factory fixes the command type and puts in the
 * keys that operation needs, such as service_uuid, characteristic_uuid or a duration. Consumers
 * read the keys back through getString, getLong and the UUID getters, and match on the type with
 * isCommandType and isBatchType. toString renders the command for logs, naming the command type
 * through BleManager and the UUIDs through NoldBleController.
 */
package io.nold.ble;

import android.os.Bundle;
import io.nold.ble2.NoldBleController;

public class BleCommand {
    KeyId device;
    int batchType;
    int commandType;
    /**
     * Keyed parameter bag. Several factories store the caller's extras Bundle itself here, so
     * later writes through either reference are seen by both.
     */
    Bundle params;

    public BleCommand(KeyId device, int batchType, int commandType, Bundle params) {
        this.device = device;
        this.batchType = batchType;
        this.commandType = commandType;
        this.params = params;
    }

    public static BleCommand createDisconnect(KeyId device, int batchType) {
        Bundle params = new Bundle();
        return new BleCommand(device, batchType, 3, params);
    }

    public static BleCommand createSleep(KeyId device, int batchType, long sleep) {
        Bundle params = new Bundle();
        params.putLong("sleep", sleep);
        return new BleCommand(device, batchType, 41, params);
    }

    public static BleCommand createDiscoverServices(KeyId device, int batchType, Bundle extras) {
        // A null extras gets a fresh Bundle; otherwise the caller's Bundle becomes the params
        // object without a copy.
        Bundle params = extras == null ? new Bundle() : extras;
        return new BleCommand(device, batchType, 2, params);
    }

    public static BleCommand createConnect(KeyId device, int batchType, Bundle extras, long maxConnectionWaitTime, boolean autoConnect) {
        Bundle params = extras == null ? new Bundle() : extras;
        // When extras was passed, the caller's own Bundle gains max_connecting_duration and
        // auto_connect.
        params.putLong("max_connecting_duration", maxConnectionWaitTime);
        params.putBoolean("auto_connect", autoConnect);
        return new BleCommand(device, batchType, 1, params);
    }

    public static BleCommand createWaitToAppear(KeyId device, int batchType, String deviceAddress, long maxScanningDuration, Bundle extras) {
        Bundle params = extras == null ? new Bundle() : extras;
        // As in createConnect, these keys are written into the caller's extras when one is given.
        params.putLong("max_scanning_duration", maxScanningDuration);
        params.putString("ble_address", deviceAddress);
        return new BleCommand(device, batchType, 51, params);
    }

    public static BleCommand createRead(KeyId device, int batchType, String serviceUuid, String characteristicUuid) {
        Bundle params = new Bundle();
        params.putString("service_uuid", serviceUuid);
        params.putString("characteristic_uuid", characteristicUuid);
        return new BleCommand(device, batchType, 11, params);
    }

    public static BleCommand createWrite(KeyId device, int batchType, String serviceUuid, String characteristicUuid, Bundle extras) {
        // Unlike the other factories, extras is used as is with no null fallback, so it must be
        // non-null, and the caller's Bundle receives the UUID keys.
        Bundle params = extras;
        params.putString("service_uuid", serviceUuid);
        params.putString("characteristic_uuid", characteristicUuid);
        return new BleCommand(device, batchType, 12, params);
    }

    public static BleCommand createWriteDescriptor(KeyId device, int batchType, String serviceUuid, String characteristicUuid, String descriptorUuid, Bundle extras) {
        // Same rule as createWrite: extras must be non-null and is written into directly.
        Bundle params = extras;
        params.putString("service_uuid", serviceUuid);
        params.putString("characteristic_uuid", characteristicUuid);
        params.putString("descriptor_uuid", descriptorUuid);
        return new BleCommand(device, batchType, 32, params);
    }

    public static BleCommand createSetNotify(KeyId device, int batchType, String serviceUuid, String characteristicUuid, boolean enable) {
        Bundle params = new Bundle();
        params.putBoolean("enable", enable);
        params.putString("service_uuid", serviceUuid);
        params.putString("characteristic_uuid", characteristicUuid);
        return new BleCommand(device, batchType, 13, params);
    }

    public static BleCommand createReadRssi(KeyId device, int batchType) {
        Bundle params = new Bundle();
        return new BleCommand(device, batchType, 21, params);
    }

    /**
     * No keys are added, so any values the consumer reads for this type must already be in params.
     */
    public static BleCommand createWait(KeyId device, int batchType, Bundle params) {
        return new BleCommand(device, batchType, 42, params);
    }

    /**
     * Overwrites service_uuid after construction; because params may be the caller's Bundle, the
     * change is visible there too.
     */
    public void setServiceUuid(String serviceUuid) {
        params.putString("service_uuid", serviceUuid);
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }

    public boolean isCommandType(int type) {
        return this.commandType == type;
    }

    public KeyId getDevice() {
        return device;
    }

    /**
     * Bundle.getString returns null when the key is absent, for example descriptor_uuid on a read
     * command.
     */
    public String getString(String key) {
        return params.getString(key);
    }

    public boolean isBatchType(int type) {
        return this.batchType == type;
    }

    public int getCommandType() {
        return commandType;
    }

    /**
     * Bundle.getLong returns 0 for a missing key, so a missing sleep or duration reads as 0.
     */
    public long getLong(String key) {
        return params.getLong(key);
    }

    public String getServiceUuid() {
        return params.getString("service_uuid");
    }

    public String getCharacteristicUuid() {
        return params.getString("characteristic_uuid");
    }

    public String getDescriptorUuid() {
        return params.getString("descriptor_uuid");
    }

    public Bundle getParams() {
        return params;
    }

    public int getBatchType() {
        return batchType;
    }

    @Override
    public String toString() {
        String address = device.getAddress();
        switch (commandType) {
            case 1:
            case 2:
            case 3:
                return String.format("BleCommand [deviceAddress: %s, %s]", address, BleManager.commandTypeName(commandType));
            case 41:
                return String.format("BleCommand [deviceAddress: %s, %s]", address, BleManager.commandTypeName(commandType));
            case 11:
            case 12:
            case 13:
            case 31:
            case 32:
                // Only types 11, 12, 13, 31 and 32 add the service and characteristic names
                // resolved from the stored UUIDs. Types 1–3 and 41, like any other type, print the
                // same two-field form as the fallback below.
                return String.format("BleCommand [deviceAddress: %s, %s, %s, %s]",
                        address,
                        BleManager.commandTypeName(commandType),
                        NoldBleController.getServiceName(getServiceUuid()),
                        NoldBleController.getCharacteristicName(getCharacteristicUuid()));
        }

        return String.format("BleCommand [deviceAddress: %s, %s]", address, BleManager.commandTypeName(commandType));
    }
}
