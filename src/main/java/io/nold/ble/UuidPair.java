/*
 * Holds a service UUID and a characteristic UUID as strings; only the characteristic UUID has a
 * public getter.
 */
package io.nold.ble;

public class UuidPair {
    protected final String serviceUuid;
    protected final String characteristicUuid;

    public UuidPair(String serviceUuid, String characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }
}
