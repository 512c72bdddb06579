/*
 * Stores the app's device list, accounts, keys and gateways in one SQLite database. Each public
 * method opens the database through the helper and closes it again before returning. Device rows
 * are written from Bundles whose "serial_number", "relay", "device_id", "device_name", "image" and
 * "owner_id" entries map onto columns. Device reads turn rows back into Bundles with the same
 * keys, plus derived "device_address" and "is_owner" entries. Multi-row writes run inside one
 * transaction. A failure there is only printed, and the whole batch is rolled back. Gateways are
 * keyed by a hex id parsed to a long, and the link table pairs a key row id with a gateway id.
 */
package io.nold.keychain.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import io.nold.ble.BleManager;
import io.nold.ble.KeyId;
import io.nold.keychain.App;
import io.nold.log.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "nold";
    /**
     * Raising this number makes the framework call onUpgrade on an existing install, which
     * recreates the device and account tables and loses their rows.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_DEVICES = "_devices";
    private static final String TABLE_ACCOUNTS = "_accounts";

    private static final String KEY_ID = "_id";
    private static final String KEY_DEVICE_ID = "_device_id";
    private static final String KEY_NAME = "_name";
    private static final String KEY_SN = "_sn";
    private static final String KEY_IMAGE = "_image";
    /**
     * In device rows this column receives the ownerId argument of the save methods, not the
     * bundle's "owner_id".
     */
    private static final String KEY_ACCOUNT_ID = "_account_id";
    /**
     * Receives the bundle's "owner_id"; a row counts as owned when this equals _account_id.
     */
    private static final String KEY_OWNER_ID = "_owner_id";
    private static final String KEY_POSITION = "_position";
    private static final String KEY_RELAY = "_relay";
    /**
     * Receives the accountId argument of the save methods, and is read back as "code".
     */
    private static final String KEY_CODE = "_code";
    private static final String KEY_IS_GUEST = "_is_guest";
    private static final String KEY_EMAIL = "_email";
    private static final String KEY_KEY_ID = "_key_id";

    private static final String TABLE_KEYS = "_keys";
    private static final String TABLE_KEY_GATEWAY_CON = "_key_gateway_con";
    private static final String KEY_GATEWAY_ID = "_gateway_id";
    private static final String KEY_ADDRESS = "_address";
    private static final String KEY_PORT = "_port";
    private static final String TABLE_GATEWAYS = "_gateways";
    private static final String KEY_WIFI_MAC_ADDRESS = "_wifi_mac_address";

    public DeviceDatabaseHelper(Context context) {
        // Passing a null factory makes the platform use its default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        AppUtils.logDebug(getClass(), "constructor");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppUtils.logDebug(getClass(), "onCreate");
        try {
            createTables(db);
            AppUtils.logDebug(getClass(), "onCreate done");
        } catch (Exception e) {
            // A failure while creating tables is only printed, so the helper still opens, possibly
            // with tables missing.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppUtils.logDebug(DeviceDatabaseHelper.class, "onUpgrade");
        // Only _devices and _accounts are dropped; onCreate then uses CREATE TABLE IF NOT EXISTS,
        // so _keys, _gateways and the link table keep their rows.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
            onCreate(db);
        }
    }

    private void createTables(SQLiteDatabase db) {
        // Account ids are text primary keys, so inserting an existing id with CONFLICT_REPLACE
        // swaps out the whole row.
        String accountTableString =
                "CREATE TABLE IF NOT EXISTS " +
                        TABLE_ACCOUNTS +
                        " (" +
                        KEY_ID + " TEXT " + " PRIMARY KEY " + ", " +
                        KEY_IS_GUEST + " INTEGER " + ", " +
                        KEY_EMAIL + " TEXT " +
                        ");";
        db.execSQL(accountTableString);
        // The UNIQUE constraint covers device id, relay, account and owner together, so one
        // physical device and relay can appear once per account/owner pair.
        String deviceTableString =
                "CREATE TABLE IF NOT EXISTS " +
                        TABLE_DEVICES +
                        " (" +
                        KEY_ID + " INTEGER " + " PRIMARY KEY " + " AUTOINCREMENT " + ", " +
                        KEY_DEVICE_ID + " TEXT " + ", " +
                        KEY_RELAY + " INTEGER " + ", " +
                        KEY_NAME + " TEXT " + ", " +
                        KEY_SN + " TEXT " + ", " +
                        KEY_IMAGE + " TEXT " + ", " +
                        KEY_ACCOUNT_ID + " TEXT " + ", " +
                        KEY_OWNER_ID + " TEXT " + ", " +
                        KEY_CODE + " TEXT " + ", " +
                        KEY_POSITION + " INTEGER " + ", " +
                        " UNIQUE(" + KEY_DEVICE_ID + ", " + KEY_RELAY + ", " + KEY_ACCOUNT_ID + ", " + KEY_OWNER_ID + ")" + ", " +
                        " FOREIGN KEY (" + KEY_ACCOUNT_ID + ") REFERENCES " + TABLE_ACCOUNTS + " (" + KEY_ID + ") ON UPDATE CASCADE" +
                        ");";
        db.execSQL(deviceTableString);
        // Key rows store a key as an integer (see BleManager.addressToLong) with an account number
        // and a sort position.
        String keyTableString =
                "CREATE TABLE IF NOT EXISTS " +
                        TABLE_KEYS +
                        " (" +
                        KEY_ID + " INTEGER " + " PRIMARY KEY " + " AUTOINCREMENT " + ", " +
                        KEY_KEY_ID + " INTEGER " + ", " +
                        KEY_ACCOUNT_ID + " INTEGER " + ", " +
                        KEY_POSITION + " INTEGER " +
                        ");";
        db.execSQL(keyTableString);
        // _id here is a plain integer primary key, supplied by insertGateway from a hex string
        // rather than generated.
        String gatewayTableString =
                "CREATE TABLE IF NOT EXISTS " +
                        TABLE_GATEWAYS +
                        " (" +
                        KEY_ID + " INTEGER " + " PRIMARY KEY " + ", " +
                        KEY_WIFI_MAC_ADDRESS + " TEXT " + ", " +
                        KEY_ADDRESS + " TEXT " + ", " +
                        KEY_PORT + " INTEGER " +
                        ");";
        db.execSQL(gatewayTableString);
        // The UNIQUE pair lets CONFLICT_REPLACE in connectDeviceToGateway rewrite an existing link
        // instead of duplicating it.
        String keyGatewayTableString =
                "CREATE TABLE IF NOT EXISTS " +
                        TABLE_KEY_GATEWAY_CON +
                        " (" +
                        KEY_KEY_ID + " INTEGER " + ", " +
                        KEY_GATEWAY_ID + " INTEGER " + ", " +
                        " UNIQUE(" + KEY_KEY_ID + ", " + KEY_GATEWAY_ID + ")" +
                        ");";
        db.execSQL(keyGatewayTableString);
    }

    /**
     * Closing a handle closes the database shared by this helper; the next getReadableDatabase or
     * getWritableDatabase call reopens it.
     */
    private void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private void closeCursorAndDatabase(Cursor cursor, SQLiteDatabase db) {
        closeCursor(cursor);
        closeDatabase(db);
    }

    /**
     * Creates or fully replaces the account row for the given id.
     */
    public void insertAccount(String id, boolean isGuest, String email) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        // Stored as an integer via AppUtils.toInt, since SQLite has no boolean type.
        values.put(KEY_IS_GUEST, AppUtils.toInt(isGuest));
        // With an empty or null email the column is left out, and because REPLACE deletes the old
        // row first, a previously stored email is lost.
        if (!TextUtils.isEmpty(email)) {
            values.put(KEY_EMAIL, email);
        }
        db.insertWithOnConflict(TABLE_ACCOUNTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        closeDatabase(db);
    }

    /**
     * Takes the caller's open database and does not close it, so it can run inside
     * replaceDevicesForAccount's transaction. Only rows where owner and account both equal
     * accountId go, which are the account's own devices.
     */
    public void deleteDevicesForAccount(SQLiteDatabase db, String accountId) {
        db.delete(TABLE_DEVICES,
                KEY_OWNER_ID + "=? AND " + KEY_ACCOUNT_ID + "=?",
                new String[]{
                        accountId,
                        accountId
                });
    }

    /**
     * Matches on device id and relay only, so the rows for that device under every account are
     * removed.
     */
    public void deleteDevice(String deviceId, int relay) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                TABLE_DEVICES,
                KEY_DEVICE_ID + "=? AND " + KEY_RELAY + "=?",
                new String[]{
                        deviceId,
                        String.valueOf(relay)
                }
        );
        closeDatabase(db);
    }

    /**
     * Removes rows owned by guestAccountId that are stored under parentAccountId.
     */
    public void deleteDevicesForOwner(String guestAccountId, String parentAccountId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                TABLE_DEVICES,
                KEY_OWNER_ID + "=? AND " + KEY_ACCOUNT_ID + "=?",
                new String[]{
                        guestAccountId,
                        parentAccountId
                }
        );
        closeDatabase(db);
    }

    /**
     * parentAccountId is matched against _code, the column that the save methods fill from their
     * accountId argument.
     */
    public void deleteDeviceByKey(String accountId, String parentAccountId, String deviceId, int relay) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(
                TABLE_DEVICES,
                KEY_ACCOUNT_ID + "=? AND " + KEY_CODE + "=? AND " + KEY_DEVICE_ID + "=? AND " + KEY_RELAY + "=?",
                new String[]{
                        accountId,
                        parentAccountId,
                        deviceId,
                        String.valueOf(relay)
                }
        );
        closeDatabase(db);
    }

    /**
     * Replaces the owner's own devices with the given list in one transaction. Any exception rolls
     * back every delete and insert, leaving the table as it was.
     */
    public void replaceDevicesForAccount(String ownerId, String accountId, Bundle... devices) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Clears rows where both _owner_id and _account_id equal ownerId before the new list
            // is written.
            deleteDevicesForAccount(db, ownerId);
            for (Bundle device : devices) {
                String macAddress = device.getString("serial_number");
                int relay = device.getInt("relay");
                // A device with the same serial and relay is removed under every account, so after
                // the loop each serial/relay pair in the list has exactly the one row inserted
                // here. An empty serial skips this step.
                if (!TextUtils.isEmpty(macAddress)) {
                    db.delete(
                            TABLE_DEVICES,
                            KEY_SN + "=? AND " + KEY_RELAY + "=?",
                            new String[]{
                                    macAddress,
                                    String.valueOf(relay)
                            }
                    );
                }
                ContentValues deviceContentValues = new ContentValues();
                deviceContentValues.put(KEY_DEVICE_ID, device.getString("device_id"));
                deviceContentValues.put(KEY_NAME, device.getString("device_name"));
                deviceContentValues.put(KEY_RELAY, relay);
                deviceContentValues.put(KEY_SN, macAddress);
                String image = device.getString("image");
                if (!TextUtils.isEmpty(image)) {
                    deviceContentValues.put(KEY_IMAGE, image);
                }
                // Column mapping: _account_id gets ownerId, _code gets accountId, _owner_id gets
                // the bundle's "owner_id".
                deviceContentValues.put(KEY_ACCOUNT_ID, ownerId);
                deviceContentValues.put(KEY_CODE, accountId);
                deviceContentValues.put(KEY_OWNER_ID, device.getString("owner_id"));
                deviceContentValues.put(KEY_POSITION, 0);
                // CONFLICT_REPLACE resolves any remaining clash on the device/relay/account/owner
                // unique key by deleting the older row.
                db.insertWithOnConflict(TABLE_DEVICES, null, deviceContentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // Closed directly rather than through closeDatabase; endTransaction has already run in the
        // finally block.
        db.close();
    }

    /**
     * Adds one device unless the same serial and relay is already stored with matching account and
     * owner. A stored row whose account and owner differ is deleted and replaced by the new one.
     */
    public void replaceOrAddDevice(String ownerId, String accountId, Bundle device) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String deviceId = device.getString("device_id");
            String macAddress = device.getString("serial_number");
            int relay = device.getInt("relay");
            // The serial is used exactly as given, without AppUtils.normalizeMac, so it must
            // already be in stored form to match.
            Cursor cursor = db.query(TABLE_DEVICES, null, KEY_SN + "=? AND " + KEY_RELAY + "=?",
                    new String[]{
                            macAddress,
                            String.valueOf(relay)
                    }, null, null, null);
            // Only the first matching row is examined; its account and owner decide which branch
            // runs below.
            boolean existingDevice = cursor.moveToFirst();
            String accId = null;
            String owId = null;
            if (existingDevice) {
                accId = cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT_ID));
                owId = cursor.getString(cursor.getColumnIndex(KEY_OWNER_ID));
            }
            closeCursor(cursor);
            if (existingDevice && accId != null && !accId.equals(owId)) {
                // the stored entry is held through another owner and gets replaced
                int deletedRows = db.delete(
                        TABLE_DEVICES,
                        KEY_SN + "=? AND " + KEY_RELAY + "=?",
                        new String[]{
                                macAddress,
                                String.valueOf(relay)
                        }
                );
                LogHelper.logInfo(getClass(), "replaceOrAddDevice deleted rows: %d", deletedRows);
            }
            // The thrown exception is caught a few lines down, so setTransactionSuccessful is
            // skipped, nothing is written, and the caller gets no error or return value.
            if (existingDevice && accId != null && accId.equals(owId)) {
                // key id is already loaded into the app
                throw new Exception("This key is already loaded.");
            }
            ContentValues deviceContentValues = new ContentValues();
            deviceContentValues.put(KEY_DEVICE_ID, deviceId);
            deviceContentValues.put(KEY_NAME, device.getString("device_name"));
            deviceContentValues.put(KEY_RELAY, relay);
            deviceContentValues.put(KEY_SN, macAddress);
            String image = device.getString("image");
            if (!TextUtils.isEmpty(image)) {
                deviceContentValues.put(KEY_IMAGE, image);
            }
            deviceContentValues.put(KEY_ACCOUNT_ID, ownerId);
            deviceContentValues.put(KEY_CODE, accountId);
            deviceContentValues.put(KEY_OWNER_ID, device.getString("owner_id"));
            deviceContentValues.put(KEY_POSITION, 0);
            db.insertWithOnConflict(TABLE_DEVICES, null, deviceContentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Works like replaceDevicesForAccount without first clearing the owner's devices, so devices
     * not in the list remain.
     */
    public void saveDevicesForAccount(String ownerId, String accountId, Bundle... devices) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Bundle device : devices) {
                String macAddress = device.getString("serial_number");
                int relay = device.getInt("relay");
                if (!TextUtils.isEmpty(macAddress)) {
                    db.delete(
                            TABLE_DEVICES,
                            KEY_SN + "=? AND " + KEY_RELAY + "=?",
                            new String[]{
                                    macAddress,
                                    String.valueOf(relay)
                            }
                    );
                }
                ContentValues deviceContentValues = new ContentValues();
                deviceContentValues.put(KEY_DEVICE_ID, device.getString("device_id"));
                deviceContentValues.put(KEY_NAME, device.getString("device_name"));
                deviceContentValues.put(KEY_RELAY, relay);
                deviceContentValues.put(KEY_SN, macAddress);
                String image = device.getString("image");
                if (!TextUtils.isEmpty(image)) {
                    deviceContentValues.put(KEY_IMAGE, image);
                }
                deviceContentValues.put(KEY_ACCOUNT_ID, ownerId);
                deviceContentValues.put(KEY_CODE, accountId);
                deviceContentValues.put(KEY_OWNER_ID, device.getString("owner_id"));
                deviceContentValues.put(KEY_POSITION, 0);
                db.insertWithOnConflict(TABLE_DEVICES, null, deviceContentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Returns the serial from the first row with this device id, formatted by
     * AppUtils.formatMacAddress, or null when no row exists.
     */
    public String getSerialByDeviceId(String deviceId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_DEVICES,
                new String[]{
                        KEY_SN,
                },
                KEY_DEVICE_ID + "=?",
                new String[]{
                        deviceId
                }, null, null, null);
        String serialNumber = null;
        if (cursor.moveToFirst()) {
            serialNumber = cursor.getString(cursor.getColumnIndex(KEY_SN));
        }
        closeCursorAndDatabase(cursor, db);
        return serialNumber != null ? AppUtils.formatMacAddress(serialNumber) : null;
    }

    /**
     * The lookup serial goes through AppUtils.normalizeMac, so it can be passed in display form;
     * the first matching row wins, or null is returned.
     */
    public String getDeviceIdBySerial(String serialNumber) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_DEVICES,
                new String[]{
                        KEY_DEVICE_ID,
                },
                KEY_SN + "=?",
                new String[]{
                        AppUtils.normalizeMac(serialNumber)
                }, null, null, null);
        String deviceId = null;
        if (cursor.moveToFirst()) {
            deviceId = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
        }
        closeCursorAndDatabase(cursor, db);
        return deviceId;
    }

    /**
     * Looks the device up by the key's address alone; the key's relay is ignored here.
     */
    public String getDeviceIdByKey(KeyId keyId) {
        return getDeviceIdBySerial(keyId.getAddress());
    }

    public Bundle getDeviceBundleByKey(KeyId keyId) {
        return getDevice(keyId.getAddress(), keyId.getRelay());
    }

    /**
     * Returns null when no row matches. When several accounts hold the device, the first row the
     * query returns is used.
     */
    public Bundle getDevice(String serialNumber, int relay) {
        SQLiteDatabase db = getReadableDatabase();
        Bundle device = null;
        Cursor cursor = db.query(
                TABLE_DEVICES,
                null,
                KEY_SN + "=? AND " + KEY_RELAY + "=?",
                new String[]{
                        AppUtils.normalizeMac(serialNumber),
                        String.valueOf(relay)
                },
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
            String deviceId = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
            String deviceName = cursor.getString(cursor.getColumnIndex(KEY_NAME));
            // The parameter is overwritten with the stored serial, so "serial_number" and
            // "device_address" reflect the database's form, not the caller's.
            serialNumber = cursor.getString(cursor.getColumnIndex(KEY_SN));
            // A NULL image column comes back as an empty string so readers never get a null
            // "image".
            int imageColumnIndex = cursor.getColumnIndex(KEY_IMAGE);
            String image = "";
            if (!cursor.isNull(imageColumnIndex)) {
                image = cursor.getString(imageColumnIndex);
            }
            String accountId = cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT_ID));
            String accountKey = cursor.getString(cursor.getColumnIndex(KEY_CODE));
            String ownerId = cursor.getString(cursor.getColumnIndex(KEY_OWNER_ID));
            int position = cursor.getInt(cursor.getColumnIndex(KEY_POSITION));
            device = new Bundle();
            device.putLong("id", id);
            device.putString("device_id", deviceId);
            device.putString("device_name", deviceName);
            // The relay argument is used directly; it equals the stored value because the query
            // matched on it.
            device.putInt("relay", relay);
            device.putString("serial_number", serialNumber);
            device.putString("image", image);
            device.putString("device_address", AppUtils.formatMacAddress(serialNumber));
            device.putString("account_id", accountId);
            device.putString("code", accountKey);
            device.putString("owner_id", ownerId);
            device.putInt("position", position);
            // True when the row's account id equals its owner id, meaning the device is held by
            // its own owner rather than shared to another account.
            device.putBoolean("is_owner", accountId.equals(ownerId));
        }
        closeCursorAndDatabase(cursor, db);
        return device;
    }

    /**
     * Every account's row for that device and relay is updated.
     */
    public void updateDeviceImage(String deviceId, int relay, String url) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE, url);
        db.update(
                TABLE_DEVICES,
                values,
                KEY_DEVICE_ID + "=? AND " + KEY_RELAY + "=?",
                new String[]{
                        deviceId,
                        String.valueOf(relay)
                }
        );
        closeDatabase(db);
    }

    /**
     * Only the image is applied, and only when the bundle has an "image" key; parentAccountId is
     * not used. The relay comes from the bundle, defaulting to 0 when absent.
     */
    public void updateDeviceFromBundle(String deviceId, String accountId, String parentAccountId, Bundle device) {
        SQLiteDatabase db = getWritableDatabase();
        int relay = device.getInt("relay");
        ContentValues values = new ContentValues();
        if (device.containsKey("image")) {
            values.put(KEY_IMAGE, device.getString("image"));
        }
        // Skips the update when nothing was collected, since db.update with empty ContentValues
        // would fail.
        if (values.size() > 0) {
            db.update(
                    TABLE_DEVICES,
                    values,
                    KEY_ACCOUNT_ID + "=? AND " + KEY_DEVICE_ID + "=? AND " + KEY_RELAY + "=?",
                    new String[]{
                            accountId,
                            deviceId,
                            String.valueOf(relay)
                    }
            );
        }
        closeDatabase(db);
    }

    /**
     * Like updateDeviceImage, but matches on the normalized serial instead of the device id, again
     * across all accounts.
     */
    public void updateDeviceImageBySerial(String serialNumber, int relay, String url) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_IMAGE, url);
        db.update(
                TABLE_DEVICES,
                values,
                KEY_SN + "=? AND " + KEY_RELAY + "=?",
                new String[]{
                        AppUtils.normalizeMac(serialNumber),
                        String.valueOf(relay)
                }
        );
        closeDatabase(db);
    }

    /**
     * Reads every device row of every account, then sorts the Bundles by the order that
     * AccountPreferences assigns to each.
     */
    public Bundle[] getAllDevices() {
        AccountPreferences preferences = App.getInstance().getSettingsHelper();
        SQLiteDatabase db = getReadableDatabase();
        List<Bundle> deviceList = new ArrayList<>();
        Cursor cursor = db.query(TABLE_DEVICES, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                String deviceId = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
                String deviceName = cursor.getString(cursor.getColumnIndex(KEY_NAME));
                int relay = cursor.getInt(cursor.getColumnIndex(KEY_RELAY));
                String serialNumber = cursor.getString(cursor.getColumnIndex(KEY_SN));
                int imageColumnIndex = cursor.getColumnIndex(KEY_IMAGE);
                String image = "";
                if (!cursor.isNull(imageColumnIndex)) {
                    image = cursor.getString(imageColumnIndex);
                }
                String accountId = cursor.getString(cursor.getColumnIndex(KEY_ACCOUNT_ID));
                String accountKey = cursor.getString(cursor.getColumnIndex(KEY_CODE));
                String ownerId = cursor.getString(cursor.getColumnIndex(KEY_OWNER_ID));
                int position = cursor.getInt(cursor.getColumnIndex(KEY_POSITION));
                Bundle device = new Bundle();
                device.putLong("id", id);
                device.putString("device_id", deviceId);
                device.putString("device_name", deviceName);
                device.putInt("relay", relay);
                device.putString("serial_number", serialNumber);
                device.putString("image", image);
                device.putString("device_address", AppUtils.formatMacAddress(serialNumber));
                device.putString("account_id", accountId);
                device.putString("code", accountKey);
                device.putString("owner_id", ownerId);
                device.putInt("position", position);
                device.putBoolean("is_owner", accountId.equals(ownerId));
                // The order is fetched per device from preferences, so it must be set before the
                // sort below reads "order".
                device.putInt("order", preferences.getDeviceOrder(device));
                deviceList.add(device);
            } while (cursor.moveToNext());
        }
        closeCursorAndDatabase(cursor, db);
        // Collections.sort is stable, so devices with equal order keep the query's row order.
        Collections.sort(deviceList, new Comparator<Bundle>() {
            @Override
            public int compare(Bundle o1, Bundle o2) {
                return Integer.valueOf(o1.getInt("order")).compareTo(o2.getInt("order"));
            }
        });
        return deviceList.toArray(new Bundle[0]);
    }

    /**
     * Returns the devices the account owns (owner and account both equal accountId). An empty or
     * null id returns an empty array without opening the database.
     */
    public Bundle[] getDevicesForOwner(String accountId) {
        List<Bundle> deviceList = new ArrayList<>();
        if (TextUtils.isEmpty(accountId)) {
            return deviceList.toArray(new Bundle[0]);
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_DEVICES,
                null,
                KEY_OWNER_ID + "=? AND " + KEY_ACCOUNT_ID + "=?",
                new String[]{
                        accountId,
                        accountId
                },
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                String deviceId = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
                String deviceName = cursor.getString(cursor.getColumnIndex(KEY_NAME));
                int relay = cursor.getInt(cursor.getColumnIndex(KEY_RELAY));
                String serialNumber = cursor.getString(cursor.getColumnIndex(KEY_SN));
                int imageColumnIndex = cursor.getColumnIndex(KEY_IMAGE);
                String image = "";
                if (!cursor.isNull(imageColumnIndex)) {
                    image = cursor.getString(imageColumnIndex);
                }
                String accountKey = cursor.getString(cursor.getColumnIndex(KEY_CODE));
                String ownerId = cursor.getString(cursor.getColumnIndex(KEY_OWNER_ID));
                int position = cursor.getInt(cursor.getColumnIndex(KEY_POSITION));
                Bundle device = new Bundle();
                device.putLong("id", id);
                device.putString("device_id", deviceId);
                device.putString("device_name", deviceName);
                device.putInt("relay", relay);
                device.putString("serial_number", serialNumber);
                device.putString("image", image);
                device.putString("device_address", AppUtils.formatMacAddress(serialNumber));
                // Filled from the argument, which the query guarantees equals the row's account
                // column, so "is_owner" is true for every result.
                device.putString("account_id", accountId);
                device.putString("code", accountKey);
                device.putString("owner_id", ownerId);
                device.putInt("position", position);
                device.putBoolean("is_owner", accountId.equals(ownerId));
                deviceList.add(device);
            } while (cursor.moveToNext());
        }
        closeCursorAndDatabase(cursor, db);
        return deviceList.toArray(new Bundle[0]);
    }

    /**
     * Stores or replaces a gateway. hexNumber is parsed as base 16 for the row id; for example
     * "1A" becomes 26, and a non-hex string throws NumberFormatException before the database is
     * touched.
     */
    public void insertGateway(String hexNumber, String macAddress, String ip, int port) {
        LogHelper.logInfo(getClass(), "insertGateway deviceId: %s, address: %s:%d, mac: %s", hexNumber, ip, port, macAddress);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        long deviceId = Long.parseLong(hexNumber, 16);
        values.put(KEY_ID, deviceId);
        values.put(KEY_WIFI_MAC_ADDRESS, macAddress);
        values.put(KEY_ADDRESS, ip);
        values.put(KEY_PORT, port);
        db.insertWithOnConflict(TABLE_GATEWAYS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        closeDatabase(db);
    }

    /**
     * Links the key found by address (account 0) to the gateway whose hex id is given. When no key
     * row matches, key id 0 is stored in the link.
     */
    public void connectDeviceToGateway(String deviceAddress, String gatewayId16) {
        LogHelper.logInfo(getClass(),"connectDeviceToGateway deviceAddress: %s, deviceId: %s", deviceAddress, gatewayId16);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Account 0 is hard-coded, so only key rows stored with account number 0 can be matched.
        long keyRowId = findKeyRowIdByName(db, deviceAddress, 0);
        values.put(KEY_KEY_ID, keyRowId);
        long deviceId = Long.parseLong(gatewayId16, 16);
        values.put(KEY_GATEWAY_ID, deviceId);
        db.insertWithOnConflict(TABLE_KEY_GATEWAY_CON, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        closeDatabase(db);
    }

    /**
     * Returns the _id of the first key row with this key value and account, or 0 when none exists;
     * 0 is never produced by AUTOINCREMENT, so it marks "not found".
     */
    private long findKeyRowId(SQLiteDatabase db, long keyId, int accountId) {
        Cursor cursor = db.query(TABLE_KEYS, new String[]{KEY_ID}, KEY_KEY_ID + "=? AND " + KEY_ACCOUNT_ID + "=?", new String[]{String.valueOf(keyId), String.valueOf(accountId)}, null, null, null);
        long id = 0;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
        }
        closeCursor(cursor);
        return id;
    }

    /**
     * Converts the textual address to the key's integer form via BleManager.addressToLong before
     * the lookup.
     */
    private long findKeyRowIdByName(SQLiteDatabase db, String address, int accountId) {
        return findKeyRowId(db, BleManager.addressToLong(address), accountId);
    }

    /**
     * Builds and sorts the full device list, including a preference lookup per row, just to test
     * for emptiness.
     */
    public boolean hasDevices() {
        return getAllDevices().length > 0;
    }

    /**
     * Returns stored key values as address strings, ordered by position ascending.
     */
    public List<String> getKeyIds() {
        SQLiteDatabase db = getReadableDatabase();
        List<String> list = new ArrayList<>();
        Cursor cursor = db.query(TABLE_KEYS, new String[]{KEY_KEY_ID, KEY_ACCOUNT_ID}, null, null, null, null, KEY_POSITION + " ASC");
        if (cursor.moveToFirst()) {
            do {
                long keyRowId = cursor.getLong(cursor.getColumnIndex(KEY_KEY_ID));
                long accountId = cursor.getLong(cursor.getColumnIndex(KEY_ACCOUNT_ID));
                // The stored integer is turned back into address form with
                // BleManager.longToMacAddress, which reverses the conversion used when keys are
                // looked up.
                String name = BleManager.longToMacAddress(keyRowId);
                list.add(name);
            } while (cursor.moveToNext());
        }
        closeCursorAndDatabase(cursor, db);
        return list;
    }

    /**
     * Looks up the relay of the row matching device id, _account_id and _code. ownerId is matched
     * against _code, not _owner_id.
     */
    public int getRelay(String deviceId, String accountId, String ownerId) {
        LogHelper.logDebug(getClass(), "getRelayShit ");
        LogHelper.logDebug(getClass(), "deviceId " + deviceId);
        LogHelper.logDebug(getClass(), "guestId " + accountId);
        LogHelper.logDebug(getClass(), "code " + ownerId);
        // Relay 1 is returned when no row matches.
        int relay = 1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_DEVICES,
                new String[]{
                        KEY_RELAY
                }, KEY_DEVICE_ID + "=? AND " + KEY_ACCOUNT_ID + "=? AND " + KEY_CODE + "=?",
                new String[]{
                        deviceId,
                        accountId,
                        ownerId
                }, null, null, null);
        if (cursor.moveToFirst()) {
            relay = cursor.getInt(cursor.getColumnIndex(KEY_RELAY));
        }
        closeCursorAndDatabase(cursor, db);
        return relay;
    }
}
