/*
 * Persists account, device and widget settings in a private preferences file named "user", through
 * the get, put and remove helpers it inherits from PrefsStore. Most per-device values use a fixed
 * prefix followed by the serial, and per-relay values also append the relay number. For example,
 * the expired flag for serial "AB" and relay 1 is stored under "expiredAB1". saveDevices and
 * updateDevice unpack server bundles into these keys, and clearDevice removes many of them again.
 * saveAccount stores profile fields under the derived account id using the same suffix scheme.
 * Widget ids are kept in a two-way mapping, and setGatewayAndSync also starts a background
 * activation request.
 */
package io.nold.keychain.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import io.nold.ble.KeyId;
import io.nold.keychain.App;
import io.nold.log.LogHelper;
import io.nold.log.PrefsStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * No value is cached in fields here, so every getter reads the preferences again and every setter
 * goes straight to the PrefsStore helpers.
 */
public class AccountPreferences extends PrefsStore {
    public AccountPreferences(Context context) {
        // Account-level and device-level values share this one private file and are told apart
        // only by their key text.
        super(context, "user", Context.MODE_PRIVATE);
    }

    /**
     * Reads false until setNeedRefreshDevices has stored a value.
     */
    public boolean isNeedRefreshDevices() {
        return getBoolean("NeedRefreshDevices", false);
    }

    /**
     * Private, and called only from saveAccount, so the active account always matches the last
     * saved profile.
     */
    private void setActiveAccountId(String accountId) {
        putString("active_account_id", accountId);
    }

    /**
     * Lets addAppWidgetId group several writes into a single apply.
     */
    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    /**
     * The key comes first and the serial after it, so clearKeyWithSuffix("AB", "email") removes
     * "emailAB", the same key that setEmail("AB", ...) writes.
     */
    private void clearKeyWithSuffix(String serial, String key) {
        remove(key + serial);
    }

    /**
     * Keeps two entries in step. "single_key_widget" plus the widget id maps to the device
     * address, and "single_key_widget" plus the address holds that device's widget ids as a string
     * set. Both are written through one editor and one apply.
     */
    public void addAppWidgetId(String deviceAddress, int appWidgetId) {
        LogHelper.logInfo(getClass(), "addAppWidgetId deviceAddress: %s, appWidgetId: %d", deviceAddress, appWidgetId);
        Set<String> appWidgetIdsString = getStringSet("single_key_widget" + deviceAddress, new HashSet<>());
        SharedPreferences.Editor editor = getEditor();
        editor.putString("single_key_widget" + appWidgetId, deviceAddress);
        // The id set is only written back when the id is new; a repeat call with the same id only
        // rewrites the per-widget address entry.
        if (!appWidgetIdsString.contains(String.valueOf(appWidgetId))) {
            appWidgetIdsString.add(String.valueOf(appWidgetId));
            editor.putStringSet("single_key_widget" + deviceAddress, appWidgetIdsString);
        }
        editor.apply();
    }

    /**
     * Looks up the device through the per-widget entry first, because the id set is keyed by
     * address, and only then edits that set.
     */
    public void removeAppWidgetId(int appWidgetId) {
        String deviceAddress = getDeviceAddressByWidget(appWidgetId);
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> appWidgetIdsString = getStringSet("single_key_widget" + deviceAddress, new HashSet<>());
        appWidgetIdsString.remove(String.valueOf(appWidgetId));
        // Once the last id is gone the set key is deleted, so getAppWidgetIds falls back to its
        // empty default set for that address.
        if (appWidgetIdsString.size() > 0) {
            editor.putStringSet("single_key_widget" + deviceAddress, appWidgetIdsString);
        } else {
            editor.remove("single_key_widget" + deviceAddress);
        }
        // The per-widget entry is removed in the same apply as the set update.
        editor.remove("single_key_widget" + appWidgetId);
        editor.apply();
    }

    /**
     * Turns the stored string ids back into Integers. The order follows the set's iteration, not
     * the order in which ids were added.
     */
    public Integer[] getAppWidgetIds(String deviceAddress) {
        Set<String> appWidgetIdsString = getStringSet("single_key_widget" + deviceAddress, new HashSet<>());
        LogHelper.logInfo(getClass(), "getAppWidgetIds deviceAddress: %s, appWidgetIds: %s", deviceAddress, TextUtils.join(",", appWidgetIdsString));
        ArrayList<Integer> array = new ArrayList<>();
        for (String appWidgetIdString : appWidgetIdsString) {
            try {
                array.add(Integer.parseInt(appWidgetIdString));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array.toArray(new Integer[0]);
    }

    public String getDeviceAddressByWidget(int appWidgetId) {
        // Returns null for a widget id that was never registered through addAppWidgetId.
        String deviceAddress = getString("single_key_widget" + appWidgetId, null);
        LogHelper.logInfo(getClass(), "loadDeviceAddress appWidgetId: %d, deviceAddress: %s", appWidgetId, deviceAddress);
        return deviceAddress;
    }

    /**
     * Per-relay flag; saveDevices and clearDevice remove it, after which defValue is returned.
     */
    public boolean isExpired(String serial, int relay, boolean defValue) {
        return getBoolean("expired" + serial + relay, defValue);
    }

    public void setExpired(String serial, int relay, boolean expired) {
        putBoolean("expired" + serial + relay, expired);
    }

    public void clearExpired(String serial, int relay) {
        remove("expired" + serial + relay);
    }

    /**
     * updateDevice stores 0 here when the expiration text can't be parsed.
     */
    public long getExpirationDate(String serial, int relay, long defValue) {
        return getLong("expiration_date" + serial + relay, defValue);
    }

    public void setExpirationDate(String serial, int relay, long expirationDate) {
        putLong("expiration_date" + serial + relay, expirationDate);
    }

    public void clearExpirationDate(String serial, int relay) {
        remove("expiration_date" + serial + relay);
    }

    /**
     * Stored per serial or per account id. saveAccount writes 1 for verified, 0 for unverified and
     * -1 when no status object exists.
     */
    public int getVerified(String serial, int defValue) {
        return getInt("verified" + serial, defValue);
    }

    public void setVerified(String serial, int verified) {
        putInt("verified" + serial, verified);
    }

    /**
     * Removes the six profile keys for one suffix, which are the same ones saveAccount writes; the
     * active account id is kept.
     */
    public void clearUserData(String serial) {
        clearKeyWithSuffix(serial, "email");
        clearKeyWithSuffix(serial, "status");
        clearKeyWithSuffix(serial, "first_name");
        clearKeyWithSuffix(serial, "last_name");
        clearKeyWithSuffix(serial, "full_name");
        clearKeyWithSuffix(serial, "verified");
    }

    /**
     * Bundle.getInt returns 0 for a missing "verified" key, so a bundle without it records the
     * value as unverified. Status isn't written here, unlike in saveAccount.
     */
    public void saveUserInfo(String serial, Bundle bundle) {
        setEmail(serial, bundle.getString("email"));
        setFullName(serial, bundle.getString("full_name"));
        setFirstName(serial, bundle.getString("first_name"));
        setLastName(serial, bundle.getString("last_name"));
        setVerified(serial, bundle.getInt("verified"));
    }

    /**
     * getDeviceOrder reads this as entries separated by ";", each being a serial followed by a
     * relay number.
     */
    public void setDevicesOrder(String devicesOrder) {
        putString("devices_order", devicesOrder);
    }

    public String getDevicesOrder() {
        return getString("devices_order", "");
    }

    public boolean isOwnership(String serial, int relay, boolean defValue) {
        return getBoolean("ownership" + serial + relay, defValue);
    }

    public void setOwnership(String serial, int relay, boolean ownership) {
        putBoolean("ownership" + serial + relay, ownership);
    }

    /**
     * Stored per serial, not per relay, and read as "" when absent.
     */
    public String getPukCode(String serial) {
        return getString("puk_code" + serial, "");
    }

    public void setPukCode(String serial, String pukCode) {
        putString("puk_code" + serial, pukCode);
    }

    /**
     * Keyed by serial alone, so both relays of one serial share one status.
     */
    public String getStatus(String serial, String defValue) {
        return getString("status" + serial, defValue);
    }

    public void setStatus(String serial, String status) {
        putString("status" + serial, status);
    }

    public String getEmail(String serial, String defValue) {
        return getString("email" + serial, defValue);
    }

    public void setEmail(String serial, String email) {
        putString("email" + serial, email);
    }

    public String getFullName(String serial, String defValue) {
        return getString("full_name" + serial, defValue);
    }

    public void setFullName(String serial, String fullName) {
        putString("full_name" + serial, fullName);
    }

    public String getFirstName(String serial, String defValue) {
        return getString("first_name" + serial, defValue);
    }

    public void setFirstName(String serial, String firstName) {
        putString("first_name" + serial, firstName);
    }

    public String getLastName(String serial, String defValue) {
        return getString("last_name" + serial, defValue);
    }

    public void setLastName(String serial, String lastName) {
        putString("last_name" + serial, lastName);
    }

    public void clearType(String serial, int relay) {
        remove("type" + serial + relay);
    }

    public void setType(String serial, int relay, String type) {
        putString("type" + serial + relay, type);
    }

    /**
     * Returns null when no type has been stored for this relay.
     */
    public String getType(String serial, int relay) {
        return getString("type" + serial + relay, null);
    }

    public void setDeviceMode(String serial, int relay, int mode) {
        putInt("device_mode" + serial + relay, mode);
    }

    public int getDeviceMode(String serial, int relay, int defValue) {
        return getInt("device_mode" + serial + relay, defValue);
    }

    public int getFwid(String serial, int defValue) {
        return getInt("fwid" + serial, defValue);
    }

    public void setAutoConnect(String serial, int relay, boolean autoConnect) {
        putBoolean("auto_connect" + serial + relay, autoConnect);
    }

    public boolean isAutoConnect(String serial, int relay, boolean defValue) {
        return getBoolean("auto_connect" + serial + relay, defValue);
    }

    /**
     * 0 means not notified; hasAutoNotified treats any other stored value as notified.
     */
    public int getAutoNotified(String serial, int relay) {
        return getInt("auto_notified" + serial + relay, 0);
    }

    public boolean hasAutoNotified(String serial, int relay) {
        return getAutoNotified(serial, relay) != 0;
    }

    // 0 when both relays were notified, 1 or 2 for a single relay, -1 for none
    public int getPreferredRelay(String serial) {
        int preferred = -1;
        boolean auto1 = hasAutoNotified(serial, 1);
        boolean auto2 = hasAutoNotified(serial, 2);
        // Example: relay 1 stored 3 and relay 2 unset gives 1; both non-zero gives 0.
        if (auto1 && auto2) {
            preferred = 0;
        } else if (auto1) {
            preferred = 1;
        } else if (auto2) {
            preferred = 2;
        }
        return preferred;
    }

    public String getActiveAccountId() {
        // null until saveAccount has run.
        return getString("active_account_id", null);
    }

    public void setFg(boolean fg) {
        putBoolean("fg", fg);
    }

    public boolean isFg() {
        return getBoolean("fg", false);
    }

    /**
     * Serials are normalised by AppUtils.formatMacAddress before they become keys. PIN, PUK and
     * status are stored per serial, not per relay, so the last bundle for a serial wins for those.
     */
    public void saveDevices(Bundle... bundles) {
        // Each bundle describes one serial and relay pair; later bundles for the same pair
        // overwrite earlier ones.
        for (Bundle bundle : bundles) {
            // The normalised serial is used as the suffix for every key written in this iteration.
            String serialNumber = AppUtils.formatMacAddress(bundle.getString("serial_number"));
            int relay = bundle.getInt("relay");
            String name = bundle.getString("device_name");
            String pinCode = bundle.getString("pin_code");
            String pukCode = bundle.getString("puk_code");
            String status = bundle.getString("status");
            boolean isOwner = bundle.getBoolean("is_owner");
            String type = bundle.getString("type");
            String keyRestrictions = bundle.getString("restrictions");
            // Expiry state is dropped before the other writes, so a re-synced key does not keep an
            // expired flag or date from an earlier sync; updateDevice writes them afresh.
            clearExpired(serialNumber, relay);
            clearExpirationDate(serialNumber, relay);
            setOwnership(serialNumber, relay, isOwner);
            setStatus(serialNumber, status);
            setDeviceName(serialNumber, relay, name);
            setPinCode(serialNumber, pinCode);
            setPukCode(serialNumber, pukCode);
            setType(serialNumber, relay, type);
            setKeyRestrictions(serialNumber, relay, keyRestrictions);

            // Visual and brand are written only when non-empty, so a bundle without them keeps the
            // values stored earlier.
            String keyVisual = bundle.getString("visual");
            if(keyVisual != null && !keyVisual.isEmpty())
                setKeyVisual(serialNumber, relay, keyVisual);

            String keyBrand = bundle.getString("brand");
            if(keyBrand != null && !keyBrand.isEmpty())
                setKeyBrand(serialNumber, relay, keyBrand);
        }
    }

    /**
     * Uses "device_address" exactly as given, without the normalisation that saveDevices applies,
     * so its keys line up with saveDevices only when the caller passes the same form.
     */
    public void updateDevice(Bundle bundle) {
        String deviceAddress = bundle.getString("device_address");
        String pinCode = bundle.getString("pin_code");
        int relay = bundle.getInt("relay");
        String expiration = bundle.getString("expiration");
        String type = bundle.getString("type");
        boolean revoked = bundle.getBoolean("revoked");
        String keyRestrictions = bundle.getString("restrictions");
        // A revoked key is marked expired. A false "revoked" leaves any stored flag unchanged
        // rather than clearing it.
        if (revoked) {
            setExpired(deviceAddress, relay, true);
        }
        long expirationDate;
        // If the text can't be parsed, the stack trace is printed and 0 is stored as the
        // expiration date.
        try {
            expirationDate = AppUtils.parseDate(expiration);
        } catch (ParseException e) {
            e.printStackTrace();
            expirationDate = 0L;
        }
        // The PIN is only replaced when the bundle carries one; otherwise the stored value stays.
        if (pinCode != null) {
            setPinCode(deviceAddress, pinCode);
        }
        setExpirationDate(deviceAddress, relay, expirationDate);
        // Clears the per-serial local status by writing null.
        setLocalStatus(deviceAddress, null);
        setType(deviceAddress, relay, type);
        setKeyRestrictions(deviceAddress, relay, keyRestrictions);

        String keyVisual = bundle.getString("visual");
        if(keyVisual != null && !keyVisual.isEmpty())
            setKeyVisual(deviceAddress, relay, keyVisual);

        String keyBrand = bundle.getString("brand");
        if(keyBrand != null && !keyBrand.isEmpty())
            setKeyBrand(deviceAddress, relay, keyBrand);
    }

    /**
     * Returns the 1-based position of serial plus relay in the stored order, or 0 when absent.
     * With an order of "AB1;CD2", serial "CD" and relay 2 build "CD2", which is found at index 1,
     * so the result is 2. The loop doesn't stop at the first hit, so a later duplicate wins. The
     * raw "serial_number" is used here, not the formatted one.
     */
    public int getDeviceOrder(Bundle bundle) {
        // An empty order splits into one empty entry, which never matches because the relay digits
        // are always appended to the lookup text.
        String[] existRecords = getDevicesOrder().split(";");
        String serialAndRelay = bundle.getString("serial_number") + bundle.getInt("relay");
        int order = 0;
        for (int i = 0; i < existRecords.length; i++) {
            String existRecord = existRecords[i];
            LogHelper.logInfo(getClass(), "checkDeviceOrder: %s + %s (%s)", existRecord, serialAndRelay, i);
            if (existRecord.equals(serialAndRelay)) {
                order = i + 1;
            }
        }
        return order;
    }

    /**
     * Derives an account id, records the account in the database, marks it active and stores its
     * profile fields under that id. The derived id is returned.
     */
    public String saveAccount(com.stormpath.sdk.models.UserProfile account) {
        String accountId = account.getHref();
        com.stormpath.sdk.models.AccountStatus accountStatus = account.getAccountStatus();
        // A non-empty value from the status object takes the place of the value from account.getHref().
        if (!accountStatus.getAccountId().isEmpty()) {
            accountId = accountStatus.getAccountId();
        }

        // Keeps only the text after the last "/", so "accounts/abc" gives "abc". Without any "/"
        // the id becomes an empty string.
        int match = accountId.lastIndexOf("/");
        if (match >= 0)
            accountId = accountId.substring(match + 1);
        else
            accountId = "";

        // The database helper is built on the application instance and closed right after the
        // insert.
        DeviceDatabaseHelper databaseHelper = new DeviceDatabaseHelper(App.getInstance());
        databaseHelper.insertAccount(accountId, false, account.getEmail());
        databaseHelper.close();

        setActiveAccountId(accountId);
        setEmail(accountId, account.getEmail());
        setStatus(accountId, account.getStatus());
        setFirstName(accountId, account.getGivenName());
        setLastName(accountId, account.getSurname());
        setFullName(accountId, account.getFullName());
        // Three states: 1 verified, 0 not verified, -1 when the profile has no account status.
        setVerified(accountId, account.getAccountStatus() != null ? account.getAccountStatus().isVerified() ? 1 : 0 : -1);

        return accountId;
    }

    /**
     * True once 30 seconds or more have passed since setInRangeLastTime. With a last time of
     * 100000 and a current time of 125000, the gap is 25000, which is below 30000, so the result
     * is false. A relay never stamped reads 0 and so is always out of range.
     */
    public boolean isOutOfRange(String serial, int relay) {
        long lastTime = getInRangeLastTime(serial, relay);
        return System.currentTimeMillis() - lastTime >= 30 * 1000;
    }

    public void setInRangeLastTime(String serial, int relay) {
        // Stores wall-clock milliseconds, which isOutOfRange compares against
        // System.currentTimeMillis.
        putLong("in_range_last_time" + serial + relay, System.currentTimeMillis());
    }

    public long getInRangeLastTime(String serial, int relay) {
        return getLong("in_range_last_time" + serial + relay, 0L);
    }

    public boolean isVibration() {
        return getBoolean("vibration", false);
    }

    public void setVibration(boolean vibration) {
        putBoolean("vibration", vibration);
    }

    public boolean isUsedInGeofenceArea(String serial, int relay, boolean defValue) {
        return getBoolean("used_in_geofence_area" + serial + relay, defValue);
    }

    public void setUsedInGeofenceArea(String serial, int relay, boolean used) {
        putBoolean("used_in_geofence_area" + serial + relay, used);
    }

    public int getDetection(String serial, int relay, int defValue) {
        return getInt("detection" + serial + relay, defValue);
    }

    public void setDetection(String serial, int relay, int detection) {
        putInt("detection" + serial + relay, detection);
    }

    public int getFunction(String serial, int relay, int defValue) {
        return getInt("function" + serial + relay, defValue);
    }

    public void setFunction(String serial, int relay, int function) {
        putInt("function" + serial + relay, function);
    }

    public boolean isGateway() {
        return getBoolean("gateway", false);
    }

    /**
     * The flag is stored before the request starts, and the task's result isn't written back here.
     * AsyncTask.execute must be called from the main thread.
     */
    public void setGatewayAndSync(boolean gateway, String serialNumber) {
        putBoolean("gateway", gateway);
        if (gateway) {
            new GatewayOnTask().execute(serialNumber);
        } else {
            new GatewayOffTask().execute(serialNumber);
        }
    }

    public boolean isDebugServer() {
        return getBoolean("debug_server", false);
    }

    public void setDebugServer(boolean debugServer) {
        putBoolean("debug_server", debugServer);
    }

    /**
     * The argument acts as the fallback when nothing is stored, and the comparison ignores case.
     * So isActive("active") is true when no subscription is saved, and a stored "ACTIVE" also
     * counts.
     */
    public boolean isActive(String subscription) {
        return "active".equalsIgnoreCase(getSubscription(subscription));
    }

    public String getSubscription(String subscription) {
        return getString("subscription", subscription);
    }

    public void setSubscription(String subscription) {
        putString("subscription", subscription);
    }

    public boolean isMagicKey() {
        // Unlike the other switches here, this one defaults to true.
        return getBoolean("magickey", true);
    }

    public void setMagicKey(boolean magickey) {
        putBoolean("magickey", magickey);
    }

    /**
     * The key is the widget id followed by "_columns", for example "12_columns", and 4 is returned
     * when nothing is stored.
     */
    public int getColumns(int appWidgetID) {
        return getInt(appWidgetID + "_columns", 4);
    }

    public void setColumns(int appWidgetID, int columns) {
        putInt(appWidgetID + "_columns", columns);
    }

    public boolean isSound() {
        return getBoolean("sound", false);
    }

    public void setSound(boolean sound) {
        putBoolean("sound", sound);
    }

    public int getBackgroundOpen(String serial, int relay, int defValue) {
        return getInt("background_open" + serial + relay, defValue);
    }

    /**
     * deviceAddress plays the same suffix role as the serial in setDeviceName, so both must use
     * the same form to find each other's value.
     */
    public String getDeviceName(String deviceAddress, int relay, String defValue) {
        return getString("device_name" + deviceAddress + relay, defValue);
    }

    public void setDeviceName(String serial, int relay, String deviceName) {
        putString("device_name" + serial + relay, deviceName);
    }

    public int getAutoClose(String serial, int relay, int defValue) {
        return getInt("auto_close" + serial + relay, defValue);
    }

    public void setAutoClose(String serial, int relay, int autoClose) {
        putInt("auto_close" + serial + relay, autoClose);
    }

    public void setAutoCloseOfRecord(KeyId recordId, int autoClose) {
        // The ...OfRecord methods split a KeyId into serial and relay and delegate to the plain
        // per-relay setter or getter.
        this.setAutoClose(recordId.getSerialNumber(), recordId.getRelay(), autoClose);
    }

    public void setDetectionOfRecord(KeyId recordId, int detection) {
        this.setDetection(recordId.getSerialNumber(), recordId.getRelay(), detection);
    }

    public void setFunctionOfRecord(KeyId recordId, int function) {
        this.setFunction(recordId.getSerialNumber(), recordId.getRelay(), function);
    }

    public void setPulseDelayOfRecord(KeyId recordId, int pulseDelay) {
        this.setPulseDelay(recordId.getSerialNumber(), recordId.getRelay(), pulseDelay);
    }

    public int getFunctionOfRecord(KeyId recordId, int defValue) {
        return this.getFunction(recordId.getSerialNumber(), recordId.getRelay(), defValue);
    }

    public boolean isDeveloperMode() {
        return getBoolean("developer_mode", false);
    }

    public void setDeveloperMode(boolean developerMode) {
        putBoolean("developer_mode", developerMode);
    }

    public void setNeedRefreshDevices(boolean needRefreshDevices) {
        putBoolean("NeedRefreshDevices", needRefreshDevices);
    }

    public String getKeyRestrictions(String serial, int relay, String defValue) {
        return getString("key_restrictions" + serial + relay, defValue);
    }

    public void setKeyRestrictions(String serial, int relay, String keyRestrictions) {
        putString("key_restrictions" + serial + relay, keyRestrictions);
    }

    public String getPinCode(String serial) {
        // Stored per serial and read as "" when absent.
        return getString("pin_code" + serial, "");
    }

    public void setPinCode(String serial, String pinCode) {
        putString("pin_code" + serial, pinCode);
    }

    /**
     * Per-serial entries such as the PIN, PUK and status are removed too, which also affects the
     * other relay of the same serial. Some per-relay keys, such as brand, detection, function and
     * pulse delay, are not removed here.
     */
    public void clearDevice(String serial, int relay) {
        remove("ownership" + serial + relay);
        remove("pin_code" + serial);
        remove("puk_code" + serial);
        remove("status" + serial);

        remove("expired" + serial + relay);
        remove("expiration_date" + serial + relay);

        remove("device_name" + serial + relay);
        remove("key_restrictions" + serial + relay);
        remove("key_visual" + serial + relay);

        remove("auto_notified" + serial + relay);
        remove("background_open" + serial + relay);
        remove("auto_connect" + serial + relay);

        remove("scanning_time" + serial + relay);
        clearType(serial, relay);
    }

    public int getPulseDelay(String serial, int relay, int defValue) {
        return getInt("pulse_delay" + serial + relay, defValue);
    }

    public void setPulseDelay(String serial, int relay, int pulseDelay) {
        putInt("pulse_delay" + serial + relay, pulseDelay);
    }

    public String getKeychainVisual(String defValue) {
        return getString("keychain_visual", defValue);
    }

    public void setKeychainVisual(String keychainVisual) {
        putString("keychain_visual", keychainVisual);
    }

    public String getKeyVisual(String serial, int relay, String defValue) {
        return getString("key_visual" + serial + relay, defValue);
    }

    public void setKeyVisual(String serial, int relay, String keyVisual) {
        putString("key_visual" + serial + relay, keyVisual);
    }

    public String getKeyBrand(String serial, int relay, String defValue) {
        return getString("key_brand" + serial + relay, defValue);
    }

    public void setKeyBrand(String serial, int relay, String keyBrand) {
        putString("key_brand" + serial + relay, keyBrand);
    }

    public int getScanningTimeOrDefault(String serial, int relay) {
        // Falls back to 10 when no scanning time has been stored.
        return getScanningTime(serial, relay, 10);
    }

    public int getScanningTime(String serial, int relay, int defValue) {
        return getInt("scanning_time" + serial + relay, defValue);
    }

    public void setScanningTime(String serial, int relay, int scanningTime) {
        putInt("scanning_time" + serial + relay, scanningTime);
    }

    public void setZipsPaths(String serialNumber, String[] zipsPaths) {
        // Collecting into a set collapses duplicate paths and drops their order.
        Set<String> zipsPathsNeeded = new HashSet<>();
        for (String path : zipsPaths) {
            zipsPathsNeeded.add(path);
        }
        putStringSet("zips_path" + serialNumber, zipsPathsNeeded);
    }

    public String[] getZipsPaths(String serialNumber) {
        Set<String> zipsPathsNeeded = getStringSet("zips_path" + serialNumber, new HashSet<>());
        String[] zipsPaths = zipsPathsNeeded.toArray(new String[0]);
        // Sorting gives a stable order whatever the set's iteration, for example "b.zip", "a.zip"
        // becomes "a.zip", "b.zip".
        Arrays.sort(zipsPaths);
        return zipsPaths;
    }

    public String getScanningMode() {
        // Three states: "not_set" until setScanningMode runs, then "on" or "off".
        return getString("scanning_mode", "not_set");
    }

    public void setScanningMode(boolean isScanning) {
        putString("scanning_mode", isScanning ? "on" : "off");
    }

    public void setDeviceModeOfRecord(KeyId keyId, int mode) {
        setDeviceMode(keyId.getSerialNumber(), keyId.getRelay(), mode);
    }

    public boolean isKeycardToConnect(String serial, int relay) {
        return getBoolean("keycard_to_connect" + serial + relay, false);
    }

    public void setKeycardToConnect(String serial, int relay, boolean keycardToConnect) {
        putBoolean("keycard_to_connect" + serial + relay, keycardToConnect);
    }

    public void clearKeycardToConnect(String serial, int relay) {
        remove("keycard_to_connect" + serial + relay);
    }

    public String getWelcomeMessage() {
        // A non-empty custom brand takes precedence: the fixed attribution text is returned
        // instead of the cached message. Without a brand, the cached message is returned, or "" if
        // none is stored.
        if (getString("custom_app_brand", "") != null && !getString("custom_app_brand", "").isEmpty())
            return "Access powered by Brightgate Entry Solutions";
        else
            return getString("cached_welcome_message", "");
    }

    public void setCachedWelcomeMessage(String message) {
        putString("cached_welcome_message", message);
    }

    public void setCustomAppBrand(String custom_app_brand) {
        putString("custom_app_brand", custom_app_brand);
    }

    public String getCustomAppBrand() {
        return getString("custom_app_brand", "");
    }

    public void setGuestPolicyCheck() {
        putBoolean("guest_policy_check", true);
    }

    public boolean isGuestPolicyCheck() {
        return getBoolean("guest_policy_check", false);
    }

    public int getSettingsOpenCount() {
        return getInt("settings_open_count", 0);
    }

    public void incrementSettingsOpenCount() {
        int settings_open_count = getSettingsOpenCount();
        // The count stops at 5; later calls leave it unchanged.
        if (settings_open_count < 5) {
            settings_open_count++;
            putInt("settings_open_count", settings_open_count);
        }
    }

    /**
     * Stored per serial; updateDevice resets it with null.
     */
    public String getLocalStatus(String serial, String defValue) {
        return getString("local_status" + serial, defValue);
    }

    public void setLocalStatus(String serial, String localStatus) {
        putString("local_status" + serial, localStatus);
    }

    public void setIv(String serial, String iv) {
        putString("iv" + serial, iv);
    }

    public String getIv(String serial, String defValue) {
        return getString("iv" + serial, defValue);
    }

    public void setUserGatewayEnabled(Boolean user_gateway_enabled) {
        putBoolean("user_gateway_enabled", user_gateway_enabled);
    }

    public boolean isUserGatewayEnabled() {
        return getBoolean("user_gateway_enabled", false);
    }

    public boolean isWorking(String serial, int relay) {
        // Each check is logged, even though it only reads a flag.
        LogHelper.logInfo(getClass(), "isWorking");
        String key = "working" + serial + relay;
        return getBoolean(key, false);
    }

    public void removeWorking(String serial, int relay) {
        LogHelper.logInfo(getClass(), "removeWorking");
        String key = "working" + serial + relay;
        remove(key);
    }

    public boolean isDiagnostic(String fileName) {
        return getBoolean("diagnostic_" + fileName, false);
    }

    public void setDiagnosticOptions(String fileName, boolean hasPreviousVersion) {
        putBoolean("diagnostic_" + fileName, hasPreviousVersion);
        // The logged value joins the name and flag with no separator, for example "log.txttrue".
        LogHelper.logInfo(getClass(), "setDiagnosticOptions: %s", fileName + hasPreviousVersion);
    }

    /**
     * These three device-info values are keyed by serial only, not per relay.
     */
    public void setModelNumber(String serialNumber, String modelNumber) { putString("model_number" + serialNumber, modelNumber); }

    public void setHardwareRevision(String serialNumber, String hardwareRevision) { putString("hardware_revision" + serialNumber, hardwareRevision); }

    public void setFirmwareRevision(String serialNumber, String firmwareRevision) { putString("firmware_revision" + serialNumber, firmwareRevision); }

    public boolean isKeepConnected() {
        return getBoolean("keep_connected", false);
    }

    public boolean isHideNotifications() {
        return getBoolean("hide_notifications", false);
    }

    public boolean isOfflineMode() {
        return getBoolean("offline_mode", false);
    }

    public boolean isAutoSync() {
        return getBoolean("auto_sync", false);
    }

    public void setNotificationShown(String serial, int relay, boolean shown) {
        putBoolean("notification_shown" + serial + relay, shown);
    }

    public boolean isGatewayAvailable() {
        return getBoolean("gateway_available", false);
    }

    public void setGatewayAvailable(boolean available) {
        putBoolean("gateway_available", available);
    }

    public int getRelayState(String serial, int relay, int defValue) {
        return getInt("relay_state" + serial + relay, defValue);
    }

    public boolean isDebugMode() {
        return getBoolean("debug_mode", false);
    }

    public void setDebugMode(boolean debugMode) {
        putBoolean("debug_mode", debugMode);
    }

    /**
     * "not_set" until debug mode has been stored once.
     */
    public String getDebugSetting() {
        // Once stored, the result is the flag as "true" or "false".
        return prefs.contains("debug_mode") ? String.valueOf(isDebugMode()) : "not_set";
    }

    /**
     * Inner task that asks the API client, off the main thread, to change the device activation
     * for the serial passed to execute. It passes false as the third argument, while
     * GatewayOffTask passes true.
     */
    class GatewayOnTask extends AsyncTask<String, Void, Bundle> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The error is reset before each run so it doesn't carry over from an earlier run.
            error = null;
        }

        protected Bundle doInBackground(String... sn) {
            Bundle bundle = null;
            // Only the first serial passed to execute is used.
            String serialNumber = sn[0];
            NoldApiClient api = new NoldApiClient();
            try {
                // Any exception is caught and kept in error, and the task then returns a null
                // bundle.
                bundle = api.setDeviceActivation(serialNumber, true, false);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return bundle;
        }

        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            new Bundle();
        }
    }

    /**
     * Same request as GatewayOnTask except that the third argument to setDeviceActivation is true.
     */
    class GatewayOffTask extends AsyncTask<String, Void, Bundle> {
        private Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }

        protected Bundle doInBackground(String... sn) {
            Bundle bundle = null;
            String serialNumber = sn[0];
            NoldApiClient api = new NoldApiClient();
            try {
                bundle = api.setDeviceActivation(serialNumber, true, true);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return bundle;
        }

        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            new Bundle();
        }
    }
}
