package io.nold.keychain.model;

/**
 * What POST key/refresh needs to refresh one guest key: the key id, the guest id and the
 * invitation code.
 */
public class DeviceCredentials {
    private final String deviceId;
    private final String accountId;
    private final String code;

    public DeviceCredentials(String deviceId, String accountId, String code) {
        this.deviceId = deviceId;
        this.accountId = accountId;
        this.code = code;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCode() {
        return code;
    }
}
