package io.nold.ble;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Names one key: the device's MAC address ("AA:BB:CC:DD:EE:FF"), the account id (or a name) it
 * belongs to, and the relay (1 or 2). Immutable and equal by value, so it can key a HashMap and
 * travel in Bundles and Intents.
 */
public class KeyId implements Parcelable {
    private final String address;
    private final String name;
    private final int relay;

    public KeyId(String address) {
        this(address, null);
    }

    public KeyId(String address, String name) {
        this(address, name, 1);
    }

    public KeyId(String address, String name, int relay) {
        this.address = address;
        this.name = name;
        this.relay = relay;
    }

    protected KeyId(Parcel in) {
        this(in.readString(), in.readString(), in.readInt());
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceAddress() {
        return address;
    }

    public String getMacAddress() {
        return address;
    }

    /**
     * The address in the form the preferences use as their key.
     */
    public String getSerialNumber() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getAccountId() {
        return name;
    }

    public int getRelay() {
        return relay;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyId)) return false;
        KeyId other = (KeyId) o;
        return relay == other.relay && Objects.equals(address, other.address) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, name, relay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeInt(relay);
    }

    public static final Creator<KeyId> CREATOR = new Creator<KeyId>() {
        @Override
        public KeyId createFromParcel(Parcel in) {
            return new KeyId(in);
        }

        @Override
        public KeyId[] newArray(int size) {
            return new KeyId[size];
        }
    };
}
