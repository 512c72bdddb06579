/*
 * Application singleton that connects the BLE layer to the rest of the app. onCreate builds a
 * NoldBleController, registers eventReceiver for system and local BLE broadcasts, and registers
 * keyActionReceiver for the app's own local actions. The BleEventListener callbacks pass adapter,
 * scan-mode, connection and power events to the controller. They also react to command results:
 * they refresh home-screen widgets keyed by address and relay, play a click and vibrate, report
 * relay state to the remote API from background threads, and show toasts. postKeyNotification
 * picks one of three channels from an event number and also uses that number as the notification
 * id. The static instance set by the constructor lets other code reach the Application, its
 * settings and its controller.
 */
package io.nold.keychain;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.nold.ble.BleEventListener;
import io.nold.ble.BleEventReceiver;
import io.nold.ble.BleManager;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.adapters.KeyListAdapter;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.keychain.services.TaskIntentService;
import io.nold.keychain.widgets.KeyWidget;
import io.nold.log.LogHelper;

import java.util.Locale;

/**
 * eventReceiver is built with this instance as its listener, and onCreate registers it twice: once
 * for system broadcasts and once for local ones.
 */
public class App extends Application implements BleEventListener {
    /**
     * Set by the constructor, which the platform runs once per process before onCreate;
     * getInstance returns null until then.
     */
    private static App instance;

    public App() {
        instance = this;
    }
    /**
     * Example: name "Door" and address "AA:BB" give "name: Door address: AA:BB"; a null or empty
     * name gives just "address: AA:BB".
     */
    private String describeDevice(String deviceName, String deviceAddress) {
        return (TextUtils.isEmpty(deviceName) ? "" : "name: " + deviceName + " ") +
                "address: " + deviceAddress;
    }


    /**
     * Acts only for the satisfying_click resource and ignores any other id. soundId starts at 0,
     * so the first call takes the else branch: playing id 0 fails and returns 0, so the sample is
     * loaded and then played from the load listener.
     */
    private void playClickSound(final int resid) {
        if (resid == R.raw.satisfying_click) {
            LogHelper.logInfo(KeyListAdapter.class, "START PLAY ");
            if (soundId < 0) {
                LogHelper.logInfo(KeyListAdapter.class, "START PLAY if1 ");
                soundPool.load(this, resid, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    private void resetLoading() {
                        soundLoading = false;
                    }

                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // soundLoading lets at most one callback start playback per second; the
                        // delayed resetLoading clears it after 1000 ms.
                        if (!soundLoading) {
                            soundLoading=true;
                            new android.os.Handler().postDelayed(
                                    () -> resetLoading(), 1000);
                            LogHelper.logInfo(KeyListAdapter.class, "START PLAY if2 ");
                            int i = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
                            // A non-zero stream id means playback started, so the sample id is
                            // kept for direct replay next time.
                            if (i != 0) soundId = sampleId;
                        }
                    }
                });
            } else {
                LogHelper.logInfo(KeyListAdapter.class, "START PLAY if2 ");
                // An already loaded sample replays at once; a non-zero stream id means it played,
                // so no reload happens.
                if (soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f) != 0) return;
                // load returns the new sample id before loading finishes, so soundId is set now
                // and set again by the listener once playback succeeds.
                soundId = soundPool.load(this, resid, 1);
                soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    private void resetLoading() {
                        soundLoading = false;
                    }

                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // Same one-second gate as the first branch, so a burst of load callbacks
                        // plays the click only once.
                        if (!soundLoading) {
                            soundLoading=true;
                            new android.os.Handler().postDelayed(
                                    () -> resetLoading(), 1000);
                            LogHelper.logInfo(KeyListAdapter.class, "START PLAY if3 ");
                            int i = soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
                            if (i != 0) soundId = sampleId;
                        }
                    }
                });
            }
        }
    }

    /**
     * Falls back to the address when getDeviceName returns an empty name, then refreshes that
     * key's widgets.
     */
    private void showCantFindToast(KeyId keyId){
        // The null third argument means a key with no stored name gets an empty result here, which
        // the branch below replaces with the address.
        String deviceName = getSettingsHelper().getDeviceName(keyId.getAddress(), keyId.getRelay(), null);
        String displayName;
        if (TextUtils.isEmpty(deviceName)) {
            displayName = keyId.getAddress();
        } else {
            displayName = deviceName;
        }
        String message = String.format(getString(R.string.toast_Cant_find_to_X), displayName);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        updateWidgets(keyId.getAddress(), keyId.getRelay());
    }

    /**
     * serial is the BLE address. It is mapped to the server's device id on the calling thread, and
     * only that id, relay and closed value are captured by the worker thread. Failures on that
     * thread are only printed.
     */
    private void sendCommandInBackground(String serial, int closed, int relay) {
        DeviceDatabaseHelper deviceDb = new DeviceDatabaseHelper(this);
        String deviceId = deviceDb.getDeviceIdBySerial(serial);
        // The database is closed before the thread starts, so the worker never touches it.
        deviceDb.close();

        Thread t = new Thread(new Runnable() {
            public void run()
            {
                NoldApiClient apiClient = new NoldApiClient();
                try {
                    apiClient.updateRemoteStatus(deviceId, relay, closed);
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }
    /**
     * Reached from onCommandDone with relay 1 or 2. "state" defaults to -1 and "remote" to false
     * when absent from the extras.
     */
    private void handleStateChange(String address, int relay, Bundle extras, int event) {
        int state = AppUtils.getInt(extras, "state", -1);
        boolean remote = AppUtils.getBoolean(extras, "remote", false);

        if (remote) {
            // A missing signature is passed on to connectRemote as null.
            String signature = AppUtils.getString(extras, "signature", null);
            DeviceDatabaseHelper deviceDb = new DeviceDatabaseHelper(this);
            String deviceId = deviceDb.getDeviceIdBySerial(address);
            deviceDb.close();

            Thread t = new Thread(new Runnable() {
                public void run()
                {
                    NoldApiClient apiClient = new NoldApiClient();
                    try {
                        apiClient.connectRemote(deviceId, relay, signature);
                    }  catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            t.start();
        }

        // Mode defaults to 0 when no mode is stored for this address and relay.
        int mode = getSettingsHelper().getDeviceMode(address, relay, 0);
        // Requests the activity log whenever a state-1 change arrives with event 13.
        if (state == 1 && event == 13) {
            TaskIntentService.requestActivityLog(this, address, relay);
        }
        // Because && binds tighter than ||, this reads as event 13 and (mode 0 with state 1, or
        // mode 2). Example: mode 0 with state 0 gives no feedback, while mode 2 with state 0
        // refreshes widgets, plays sound and vibrates. Other modes get no feedback here.
        if (event == 13 &&
                (mode == 0 && state == 1 || mode == 2)) {
            updateWidgets(address, relay);
            // A nanoTime stamp is logged to time the path from command to feedback.
            long time = System.nanoTime();
            LogHelper.logInfo(KeyListAdapter.class, "TIMEDEBUG END " + time);
            if (getSettingsHelper().isSound()) {
                playClickSound(R.raw.satisfying_click);
            }
            if (getSettingsHelper().isVibration()) {
                vibrate();
            }
        }
    }

    /**
     * When run, drops every connection the controller holds.
     */
    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            getDeviceManager().disconnectAll();
        }
    };

    /**
     * Assigned in onCreate. The forwarding callbacks dereference it, so they must not run before
     * onCreate.
     */
    private BleManager deviceManager;
    private BleEventReceiver eventReceiver = new BleEventReceiver(this);
    private Handler handler;
    /**
     * Built in onCreate; when run, it unregisters shakeListener from the sensor manager.
     */
    private Runnable sensorTimeoutTask;
    private SoundPool soundPool;
    /**
     * Sample id of the loaded click; it stays 0 until playClickSound sets it.
     */
    private int soundId;
    /**
     * True for one second after a load callback starts playback; it blocks further load callbacks
     * meanwhile.
     */
    private boolean soundLoading;

    public static App getInstance() {
        return instance;
    }

    private SensorManager getSensorManager() {
        return (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    private int lastOpenedId = -1;
    private int lastClosedId = -1;

    /**
     * Vibrates for 100 ms. API 26 and later use a one-shot VibrationEffect at default amplitude,
     * and older releases use the plain millisecond overload. Any exception is printed and
     * swallowed, so feedback never breaks the caller.
     */
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(100);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * State shared by every shakeListener event: the last two acceleration magnitudes and a
     * decaying shake score.
     */
    private float magnitude;
    private float previousMagnitude;
    private float shakeScore;
    private final SensorEventListener shakeListener = new SensorEventListener() {
        // Starts at 0, so the first reading over the threshold always passes the 5-second gap
        // check.
        public long lastShakeTime = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            long currentTime = System.currentTimeMillis();

            // Indices 0 to 2 are read as x, y and z, which requires a three-axis sensor.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            previousMagnitude = magnitude;
            magnitude = (float) Math.sqrt(x * x + y * y + z * z);
            float acceleration = magnitude - previousMagnitude;
            // Each event keeps 90% of the score and adds the change in magnitude. Example: a score
            // of 10 and a magnitude rising from 9.8 to 19.8 give 10 * 0.9 + 10 = 19. A following
            // identical reading adds 0 and decays the score to 17.1.
            shakeScore = shakeScore * 0.9f + acceleration;
            // NOTE : Change the Threshold based on your Accuracy

            if (shakeScore > 20 && (currentTime - lastShakeTime) > 5000) {
                // A shake counts only when the score is above 20 and more than 5000 ms have passed
                // since the last one; storing the time here starts the next window.
                lastShakeTime = currentTime;

                boolean isController = deviceManager instanceof NoldBleController;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onScanModeChanged(Bundle extras, int scanMode, int prevMode) {
        // Scan-mode changes are handed to the controller unchanged.
        deviceManager.onBluetoothScanModeChanged(extras, scanMode, prevMode);
    }

    @Override
    public void onScanningFailed(Bundle extras, String message) {

    }

    @Override
    public void onBleRestarted() {

    }

    @Override
    public void onPowerConnected(Bundle extras) {
        // The power and battery callbacks pass their extras straight to the matching controller
        // method.
        deviceManager.onPowerConnected(extras);
    }

    @Override
    public void onBatteryChanged(Bundle extras, int level, int scale, int status, int plugged) {
        deviceManager.onPowerDisconnected(extras);
    }

    @Override
    public void onBatteryLow(Bundle extras) {
        deviceManager.onBatteryLow(extras);
    }

    @Override
    public void onBatteryOkay(Bundle extras) {
        deviceManager.onBatteryOkay(extras);
    }

    @Override
    public void onScanStarted(Bundle extras) {

    }

    @Override
    public void onPowerDisconnected(Bundle extras) {
        deviceManager.onPowerDisconnected(extras);
    }

    @Override
    public void onInitialized(Bundle bundle) {

    }

    @Override
    public void onBleStateChanged(Bundle bundle, int state, int prevState) {

    }

    @Override
    public void onInitializingFailed(Bundle bundle, String message) {

    }

    @Override
    public void onDeviceDisconnected(Bundle bundle, BluetoothDevice device) {

    }

    @Override
    public void onConnectionStateChanged(Bundle bundle, BluetoothDevice device, int state, int prevState) {
        // The controller sees the change first, so widgets rebuilt below reflect its updated
        // connection state.
        deviceManager.onBluetoothConnectionStateChanged(bundle, device, state, prevState);
        String address = device.getAddress();
        // Both relays of the device are refreshed, since one address carries keys on relay 1 and
        // relay 2.
        updateWidgets(address, 1);
        updateWidgets(address, 2);
    }

    @Override
    public void onAdapterStateChanged(Bundle bundle, int state, int prevState) {
        deviceManager.onBluetoothStateChanged(bundle, state, prevState);
    }

    @Override
    public void onScanStopped(Bundle bundle) {
        // All device bundles are read before the loop, so the database is closed before any widget
        // work.
        DeviceDatabaseHelper db = new DeviceDatabaseHelper(this);
        Bundle[] devices = db.getAllDevices();
        db.close();
        for (Bundle device : devices) {
            String address = AppUtils.getString(device, "device_address", null);
            // A missing relay defaults to 0, and a missing address gives the widget key "null|0".
            int relay = AppUtils.getInt(device, "relay", 0);
            LogHelper.logInfo(getClass(), "widget-updateWidget-" + address + " - " + relay);

            updateWidgets(address, relay);
        }
    }

    @Override
    public void onCommandFailed(Bundle bundle, String address, int batchType, String name, int event) {
        int gattStatus = bundle.getInt("gatt_status", 0);
        String errorCode = AppUtils.getString(bundle, "error_code", null);
        // 133 is the generic GATT error reported when a connection attempt fails
        if ((event == 1 && gattStatus == 133) || "stop_connect".equals(errorCode)) {
            int relay = AppUtils.getInt(bundle, "relay", 0);
            // An empty stored name falls back to the address for the toast text.
            String deviceName = getSettingsHelper().getDeviceName(address, relay, name);
            String displayName = TextUtils.isEmpty(deviceName) ? address : deviceName;
            String message = String.format(getString(R.string.toast_Cant_connect_to_X), displayName);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        // Widgets for both relays refresh after every failure, whether or not a toast was shown.
        updateWidgets(address, 1);
        updateWidgets(address, 2);
    }

    @Override
    public void onDeviceFound(Bundle bundle, String address, int batchType, String name, int rssi, int rssiAvg) {

    }

    @Override
    public void onCommandDone(Bundle bundle, String address, int batchType, String name, int event, int rssi) {
        LogHelper.logInfo(getClass(), describeDevice(name, address));
        LogHelper.logInfo(getClass(), "widget-shit-test-" + event);
        // Logs every extra key so the contents of each command result can be seen in the log.
        for (String key : bundle.keySet()) {
            Log.d("myApplication", key + " is a key in the bundle");
        }
        String uuid = AppUtils.getString(bundle, "characteristic_uuid", null);
        // In gateway mode, a closed value on characteristic 0103 is sent to the API as relay 1,
        // and one on 0104 (below) as relay 2. closed -1 means the extra is absent and nothing is
        // sent. These two UUID checks are case-sensitive, while the ones below ignore case.
        if ("4e6f0103-6c64-4f70-656e-446576696365".equals(uuid) && getSettingsHelper().isGateway()) {
            int closed = AppUtils.getInt(bundle, "closed", -1);
            if (closed > -1) {
                sendCommandInBackground(address, closed, 1);
            }
        }
        if ("4e6f0104-6c64-4f70-656e-446576696365".equals(uuid) && getSettingsHelper().isGateway()) {
            int closed = AppUtils.getInt(bundle, "closed", -1);
            if (closed > -1) {
                sendCommandInBackground(address, closed, 2);
            }
        }
        // The widget and state handling below sits inside a catch that prints any exception, so a
        // malformed bundle cannot escape the callback.
        try {
            String characteristicUuid = AppUtils.getString(bundle, "characteristic_uuid", null);
            // Widgets are refreshed only for a non-null, non-empty address.
            if (address != null && !address.isEmpty()) {
                updateWidgets(address, 1);
                updateWidgets(address, 2);
            }
            if ("4e6f0110-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                if (event == 12) {
                    new AccountPreferences(this);
                    // "open" defaults to -1, so the connection's open_close_mode is cleared only
                    // when the bundle carries an open value of 0 or more and the controller has a
                    // connection for this address.
                    int open = AppUtils.getInt(bundle, "open", -1);
                    BleManager.DeviceConnection connection = getDeviceManager().getConnection(address);
                    if (open >= 0 && connection != null) {
                        connection.setBoolean("open_close_mode", false);
                    }
                    getSettingsHelper().isSound();
                    getSettingsHelper().isVibration();
                }
            } else if ("4e6f0101-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid)) {
                // Characteristic 0101 maps to relay 1 and 0102 below to relay 2; only event 13
                // reaches handleStateChange.
                if (event == 13) {
                    handleStateChange(address, 1, bundle, event);
                }
            } else if ("4e6f0102-6c64-4f70-656e-446576696365".equalsIgnoreCase(characteristicUuid) && event == 13) {
                handleStateChange(address, 2, bundle, event);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * language_code is read from the "pref" preferences. A null, empty or "default" value (any
     * case) gives the system default locale. Otherwise a Locale is built from the code alone: "de"
     * gives a locale with no country.
     */
    public Locale getAppLocale() {
        SharedPreferences sharedPreferences = getSharedPreferences("pref", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("language_code", null);
        Locale locale;
        if (TextUtils.isEmpty(language) || language.equalsIgnoreCase("default")) {
            locale = Locale.getDefault();
        } else {
            locale = new Locale(language);
        }
        return locale;
    }

    /**
     * Registered in onCreate through LocalBroadcastManager. Actions in that filter without a case
     * here are received and ignored.
     */
    private final BroadcastReceiver keyActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or a null action skips the switch entirely.
            String action = intent != null ? intent.getAction() : null;
            Bundle extras = AppUtils.getExtras(intent);
            if (action != null) {
                switch (action) {
                    case "io.nold.keychain.action_wrong_pin": {
                        KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
                        String message = AppUtils.getString(extras, "device_address", null);
                        break;
                    }
                    case "io.nold.keychain.action_scan_timeout": {
                        KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
                        // key_id must be present, because showCantFindToast dereferences it
                        // without a check.
                        showCantFindToast(keyId);
                        break;
                    }
                    case "io.nold.keychain.action_background_open": {
                        KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
                        // A key with no stored name is titled as address-relay, such as
                        // "AA:BB:CC:DD:EE:FF-1".
                        String deviceName = getSettingsHelper().getDeviceName(keyId.getAddress(), keyId.getRelay(), keyId.getAddress() + "-" + keyId.getRelay());
                        // The remainder lies strictly between -Integer.MAX_VALUE and
                        // Integer.MAX_VALUE, so the int cast keeps it intact, and one address
                        // always yields the same id. That id is passed as the event, which also
                        // picks the channel and notification id in postKeyNotification.
                        int deviceNotId = (int) (NoldBleController.addressToLong(keyId.getAddress()) % (long) Integer.MAX_VALUE);
                        String message = deviceName + " opened at background";
                        postKeyNotification(deviceNotId, deviceName, message, null);
                    }
                }
            }
        }
    };

    public void showDeviceNotification(int id, String message) {
        // Outside developer mode nothing is posted.
        if (!getSettingsHelper().isDeveloperMode()) {
            LogHelper.logInfo(getClass(), "sendNotification did not send beacause you are not developer mode");
            return;
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        // On Android 12 and later every PendingIntent must declare its mutability, so FLAG_MUTABLE
        // is added there.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from these builders
        // share one PendingIntent for the same MainActivity intent, updated in place.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, pendingIntentFlags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "nold_activity_channel");
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setColor(Color.RED)
                .setContentTitle(message)
                .setContentText("Lockmaker")
                .setContentIntent(resultPendingIntent);
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification.
        notificationManager.notify(id, builder.build());
    }

    public void postKeyNotification(int event, String title, String message, Bundle extras) {
        String CHANNEL_ID;
        // Creating a channel that already exists changes none of the user's settings, so calling
        // this on every post just makes sure the chosen channel exists.
        createNotificationChannels();
        // Event 13 selects the health channel, 11 and 12 the gateway channel, and any other number
        // the activity channel.
        if (event == 13) {
            CHANNEL_ID = "nold_gateway_health_channel";
        } else if (event == 11 || event == 12) {
            CHANNEL_ID = "nold_gateway_channel";
        } else {
            CHANNEL_ID = "nold_activity_channel";
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntentFlags = pendingIntentFlags | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, pendingIntentFlags);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Pattern: start at once, then 400 ms on, 100 off, 400 on, 100 off. On Android 8 and later
        // the channel's settings take the place of these per-notification vibrate, light, sound
        // and priority values.
        builder.setSmallIcon(R.drawable.ic_nold_logo_small_white)
                .setVibrate(new long[]{0, 400, 100, 400, 100})
                .setLights(Color.GREEN, 3000, 3000)
                .setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
        // Every event except 91 and 92 uses the passed title and message, and 11, 12 and 13
        // replace the title with a fixed string.
        if (event != 91 && event != 92) {
            builder.setContentTitle(title);
            builder.setContentText(message);
            // Local-only keeps the notification off bridged devices such as wearables.
            builder.setLocalOnly(true);
            if (event == 11) {
                builder.setContentTitle(getInstance().getString(R.string.notification_gateway_connect_title));
            }
            if (event == 12) {
                builder.setContentTitle(getInstance().getString(R.string.notification_gateway_status_title));
            }
            if (event == 13) {
                builder.setContentTitle(getInstance().getString(R.string.notification_gateway_health_title));
            }
            notifyBuilder(builder, event);
        } else {
            // extras must be non-null for events 91 and 92, because avatar, device and guest are
            // read from it without a check.
            String avatar = extras.getString("avatar");
            String device = extras.getString("device");
            String guest = extras.getString("guest");
            builder.setContentTitle(guest);
            if (event == 91) {
                message = getInstance().getString(R.string.notification_key_accepted);
            }
            if (event == 92) {
                message = getInstance().getString(R.string.notification_key_used);
            }
            // For 91 and 92 the passed message is replaced by a string resource, which is used as
            // a format pattern with the device name as its only argument.
            message = String.format(message, device);
            builder.setContentText(message);

            if (TextUtils.isEmpty(avatar)) {
                notifyBuilder(builder, event);
            } else {
                // Glide loads the avatar off the calling thread. The notification is posted from
                // the listener, with the bitmap as large icon on success or without it on failure,
                // so it is posted once either way.
                Glide.with(this)
                        .asBitmap()
                        .load(avatar)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                builder.setLargeIcon(resource);
                                notifyBuilder(builder, event);
                                // Returning false lets Glide finish the request normally after the
                                // notification is posted.
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                notifyBuilder(builder, event);
                                return false;
                            }
                        })
                        .submit();
            }
        }
    }

    /**
     * The event number is the notification id, so a later post with the same event replaces the
     * earlier one.
     */
    public void notifyBuilder(NotificationCompat.Builder builder, int event) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(event, builder.build());
    }

    public void updateWidgets(String address, int relay) {
        LogHelper.logInfo(getClass(), "widget-updateWidgets-" + address + " - " + relay);
        // Widgets are keyed by "address|relay", such as "AA:BB:CC:DD:EE:FF|1"; a null or empty id
        // list does nothing.
        Integer[] widgetIds = getSettingsHelper().getAppWidgetIds(address + "|" + relay);
        if (widgetIds != null && widgetIds.length > 0) {
            for (Integer widgetId : widgetIds) {
                RemoteViews remoteViews = KeyWidget.buildRemoteViews(getApplicationContext(), address + "|" + relay, widgetId);
                // Each widget gets freshly built RemoteViews rather than a partial update.
                AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, remoteViews);
            }
        }
    }

    public void unregisterReceivers() {
        // Undoes both registrations of eventReceiver from onCreate, while keyActionReceiver stays
        // registered. Calling this twice throws, because the platform rejects unregistering a
        // receiver that is not registered.
        getApplicationContext().unregisterReceiver(eventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    }

    /**
     * A scan the screens started is stopped. The receivers stay registered, because widgets,
     * notifications and gateway requests still need them.
     */
    public void onMainActivityDestroyed() {
        getDeviceManager().stopScan();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The link SDK talks to its API at the server address when one is set.
        if (System.getProperty("keychain.server") != null) io.branch.referral.Branch.setAPIUrl(System.getProperty("keychain.server"));
        io.branch.referral.Branch.getAutoInstance(this);
        // The auth SDK's base URL comes from the keychain.server system property, with a built-in
        // default when it is unset.
        com.stormpath.sdk.Stormpath.init(this,
                new com.stormpath.sdk.StormpathConfiguration.Builder()
                        .baseUrl(System.getProperty("keychain.server", "https://api.lockmaker.example/"))
                        .build()
        );

        com.stormpath.sdk.Stormpath.setLogLevel(Log.VERBOSE);
        AppUtils.configure(this, 2);

        // Marshmallow and later use the builder with ringtone-notification usage; older releases
        // use the constructor with one stream on the notification stream.
        if (AppUtils.isAtLeastMarshmallow()) {
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build())
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        }

        // Assigned before the receivers below are registered, because the BLE callbacks they
        // trigger forward to deviceManager.
        deviceManager = new NoldBleController();
        // onCreate runs on the main thread, so this Handler posts to the main looper.
        handler = new Handler();
        sensorTimeoutTask = new Runnable() {
            @Override
            public void run() {
                getSensorManager().unregisterListener(shakeListener);
            }
        };

        String languageCode = getSharedPreferences("pref", Context.MODE_PRIVATE).getString("language_code", null);
        if (languageCode != null && !languageCode.equalsIgnoreCase("default")) {
        }
        // The system filter goes through the application context and the BLE layer's own filter
        // through LocalBroadcastManager. Both deliver to the same eventReceiver.
        getApplicationContext().registerReceiver(eventReceiver, BleManager.createSystemIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, BleManager.createBleIntentFilter());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("io.nold.keychain.action_scan_timeout");
        intentFilter.addAction("io.nold.keychain.action_pin_writed");
        intentFilter.addAction("io.nold.keychain.action_download_new_puk");
        intentFilter.addAction("io.nold.keychain.action_download_new_pin");
        intentFilter.addAction("io.nold.keychain.action_set_new_puk");
        intentFilter.addAction("io.nold.keychain.action_puk_writed");
        intentFilter.addAction("io.nold.keychain.action_dfu");
        intentFilter.addAction("io.nold.keychain.action_wrong_pin");
        intentFilter.addAction("io.nold.keychain.action_firmware_info_downloaded");
        intentFilter.addAction("io.nold.keychain.action_background_open");

        LocalBroadcastManager.getInstance(this).registerReceiver(keyActionReceiver, intentFilter);
        LogHelper.logInfo(KeyListAdapter.class, "registerReceiverSHITTTT");

        // Channels exist from startup, so notifications posted before any postKeyNotification call
        // still have their channel.
        createNotificationChannels();
    }

    public AccountPreferences getSettingsHelper() {
        // A new AccountPreferences wrapper is built on every call; none is cached.
        return new AccountPreferences(getApplicationContext());
    }

    /**
     * Only on API 26 and later: creates the activity channel at default importance and the gateway
     * and gateway-health channels at low importance. The ids must match the ones used in
     * postKeyNotification and showDeviceNotification.
     */
    public void createNotificationChannels() {
        String name;
        String description;
        NotificationChannel deviceChannel;
        NotificationChannel gatewayChannel;
        NotificationChannel gatewayHealthChannel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            name = getInstance().getString(R.string.notification_activity_title);
            description = getInstance().getString(R.string.notification_activity_description);
            deviceChannel = new NotificationChannel("nold_activity_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
            deviceChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(deviceChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            name = getInstance().getString(R.string.notification_gateway_title);
            description = getInstance().getString(R.string.notification_gateway_description);
            gatewayChannel = new NotificationChannel("nold_gateway_channel", name, NotificationManager.IMPORTANCE_LOW);
            gatewayChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(gatewayChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            name = getInstance().getString(R.string.notification_gateway_health_title);
            description = getInstance().getString(R.string.notification_gateway_health_description);
            gatewayHealthChannel = new NotificationChannel("nold_gateway_health_channel", name, NotificationManager.IMPORTANCE_LOW);
            gatewayHealthChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(gatewayHealthChannel);
        }
    }

    public NoldBleController getDeviceManager() {
        // The cast holds because onCreate only ever assigns a NoldBleController; before onCreate
        // this returns null.
        return (NoldBleController) deviceManager;
    }

}
