/*
 * Holds a person's identity (name, email, avatar, phone) together with the details of one key: its
 * id, type, code, loaded and revoked flags, relay and restriction. The JSON constructor fills the
 * key details from the entry of the keys array that matches a given device address and relay.
 * writeToParcel and the Parcel constructor carry every field across a Parcel in one fixed order,
 * and CREATOR rebuilds instances from it. Equality depends on name and email alone.
 */
package io.nold.keychain.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Parcelable {
    /**
     * Every field except keyId is package-private, so other classes in the model package can read
     * and set them directly.
     */
    String uid;
    String name;
    String email;
    String code;
    String type;
    long time;
    long expiration;
    boolean loaded;
    boolean revoked;
    int relay;
    String restriction;
    private String keyId;
    String avatar;
    String phone;

    /**
     * keyId is not a parameter and stays null; code, type, avatar and phone may be null.
     */
    protected Contact(String uid, String name, String email, @Nullable String code, long time, long expiration, boolean isLoaded, boolean isRevoked, int relay, @Nullable String type, @Nullable String avatar, @Nullable String phone) {
        this.uid = uid;
        this.name = name;
        this.email = email;
        this.code = code;
        this.time = time;
        this.expiration = expiration;
        this.loaded = isLoaded;
        this.revoked = isRevoked;
        this.relay = relay;
        this.type = type;
        this.restriction = restriction;
        this.avatar = avatar;
        this.phone = phone;
    }

    /**
     * Builds a contact with only name and email; the rest are null, 0 or false. Because equals
     * compares just those two values, such an instance equals any fully loaded contact with the
     * same name and email.
     */
    public Contact(String name, String email) {
        this(null, name, email, null, 0, 0, false, false, 0, null, null, null);
    }

    /**
     * Reads identity fields from the top level, where optString turns a missing value into an
     * empty string and relay defaults to 0. The relay argument only selects a key; the stored
     * relay comes from the JSON. A missing keys array throws JSONException.
     */
    public Contact(JSONObject keyJson, String deviceAddress, int relay) throws JSONException {
        this.uid = keyJson.optString("_id");
        this.name = keyJson.optString("name", "");
        this.email = keyJson.optString("email", "");
        this.relay = keyJson.optInt("relay", 0);
        this.avatar = keyJson.optString("avatar", "");
        this.phone = keyJson.optString("phone", "");

        final JSONArray keysJson = keyJson.getJSONArray("keys");
        final int size = keysJson.length();
        for (int y = 0; y < size; y++) {
            JSONObject ekey = keysJson.getJSONObject(y);
            final String address = ekey.optString("device_id", "");
            final int keyRelay = ekey.optInt("relay", 0);
            // A key matches when its device_id equals deviceAddress ignoring case and its relay
            // equals the relay argument. With several matches the last one wins; with none, keyId,
            // type, code and restriction remain null.
            if (deviceAddress != null && deviceAddress.equalsIgnoreCase(address) && relay == keyRelay) {
                this.keyId = ekey.optString("_id", "");
                this.type = ekey.optString("type", "");
                this.code = ekey.optString("code", "");
                ekey.optString("time", "");
                this.time = 0;
                this.loaded = ekey.optBoolean("loaded", false);
                this.revoked = ekey.optBoolean("revoked", false);
                ekey.optString("expiration", "");
                this.expiration = 0;
                // A matching key without a restriction object throws JSONException; the object is
                // stored as its JSON text.
                this.restriction = ekey.getJSONObject("restriction").toString();
            }
        }
    }


    public String getName() {
        return name;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    public String getEmail() {
        return this.email;
    }

    @Nullable
    public String getPhone() {
        return this.phone;
    }

    @Nullable
    public String getAvatar() {
        return this.avatar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object other) {
        // Names count as equal when both are null or are equal strings, and the same holds for
        // emails. A non-Contact falls back to Object.equals, which is identity.
        if (other instanceof Contact) {
            final Contact oc = (Contact) other;
            return (this.name != null && this.name.equals(oc.name) ||
                    (this.name == null && oc.name == null)) &&
                    (this.email != null && this.email.equals(oc.email) ||
                            (this.email == null && oc.email == null));
        }

        return super.equals(other);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getRestriction() {
        return restriction;
    }

    public String getKeyId() {
        return keyId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Contact(Parcel) exactly. Booleans are stored
        // as 1 or 0.
        dest.writeString(this.uid);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.code);
        dest.writeLong(this.time);
        dest.writeLong(this.expiration);
        dest.writeInt(this.loaded ? 1 : 0);
        dest.writeInt(this.revoked ? 1 : 0);
        dest.writeInt(this.relay);
        dest.writeString(this.restriction);
        dest.writeString(this.avatar);
        dest.writeString(this.phone);
        dest.writeString(this.keyId);
        dest.writeString(this.type);
    }

    /**
     * Reads the fourteen values in the order writeToParcel wrote them; any non-zero int becomes
     * true.
     */
    protected Contact(Parcel in) {
        this.uid = in.readString();
        this.name = in.readString();
        this.email = in.readString();
        this.code = in.readString();
        this.time = in.readLong();
        this.expiration = in.readLong();
        this.loaded = in.readInt() != 0;
        this.revoked = in.readInt() != 0;
        this.relay = in.readInt();
        this.restriction = in.readString();
        this.avatar = in.readString();
        this.phone = in.readString();
        this.keyId = in.readString();
        this.type = in.readString();
    }

    /**
     * Parcelable needs this public static field named CREATOR; createFromParcel and newArray just
     * delegate to the two helper methods.
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact readContact(Parcel _source) {
            return new Contact(_source);
        }

        public Contact[] newContactArray(int _size) {
            return new Contact[_size];
        }

        @Override
        public Contact createFromParcel(Parcel _source) {
            return readContact(_source);
        }

        @Override
        public Contact[] newArray(int _size) {
            return newContactArray(_size);
        }
    };
}
