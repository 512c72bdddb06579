/*
 * Sends commands to BLE key devices through one guard that initializes the controller when needed
 * and turns failures into dialogs. It also relays broadcasts and permission results to hooks that
 * subclasses override. Each command method wraps one call on the application's NoldBleController
 * in a Callable and hands it to runSafely, which returns the BleException, or null. While the
 * activity is started, two receivers listen: one routes profile, PIN and disconnect actions to
 * overridable hooks, the other feeds BLE and system events to the listener callbacks below. A
 * photo path and a captured image URI are carried across saved instance state.
 */
package io.nold.keychain;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.nold.ble.BleEventListener;
import io.nold.ble.BleEventReceiver;
import io.nold.ble.BleException;
import io.nold.ble.BleManager;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.log.LogHelper;

import java.util.concurrent.Callable;

public class KeychainBaseActivity extends AppCompatActivity implements BleEventListener {

    /**
     * Built with this activity as its listener, so the callbacks below run when it receives an
     * event; it is registered in onStart and unregistered in onStop.
     */
    protected final BroadcastReceiver remoteReceiver = new BleEventReceiver(this);

    /**
     * Written under the key "mCurrentPhotoPath" and read back from it; stays null until set, and a
     * null value is not saved at all.
     */
    private String currentPhotoPath = null;
    private Uri capturedImageUri = null;

    /**
     * A plain cast, so the manifest must declare App as the application class or this throws
     * ClassCastException.
     */
    public App getApp() {
        return (App) getApplication();
    }

    /**
     * Returns a new AccountPreferences on each call; the profile-update receiver builds one per
     * broadcast.
     */
    public AccountPreferences createHelper(){
        return new AccountPreferences(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * This and the other empty callbacks do nothing here; a subclass overrides the ones it reacts
     * to. onCommandDone is the only listener callback with a body.
     */
    @Override
    public void onBleRestarted() {

    }

    @Override
    public void onInitialized(Bundle extras) {

    }

    @Override
    public void onBleStateChanged(Bundle extras, int state, int prevState) {

    }

    @Override
    public void onBatteryChanged(Bundle extras, int level, int scale, int status, int plugged) {

    }

    @Override
    public void onDeviceFound(Bundle extras, String deviceAddress, int batchType, String deviceName, int rssi, int rssiAvg) {

    }

    @Override
    public void onAdapterStateChanged(Bundle extras, int state, int prevState) {

    }

    @Override
    public void onInitializingFailed(Bundle extras, String errCode) {

    }

    @Override
    public void onScanningFailed(Bundle extras, String errorCode) {

    }

    @Override
    public void onCommandFailed(Bundle extras, String deviceAddress, int batchType, String deviceName, int commandType) {

    }

    @Override
    public void onConnectionStateChanged(Bundle extras, BluetoothDevice device, int state, int prevState) {

    }

    @Override
    public void onDeviceDisconnected(Bundle extras, BluetoothDevice device) {

    }

    /**
     * Only logs. When the remote_status flag is set (the same key startRemote puts in its bundle),
     * it logs the "closed" value for either of two characteristic UUIDs, falling back to -1. Other
     * UUIDs under the flag log nothing.
     */
    @Override
    public void onCommandDone(Bundle extras, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {
        String characteristicUuid = AppUtils.getString(extras, "characteristic_uuid", null);
        // getBoolean yields false for a missing key, so extras without the flag take the off
        // branch.
        if (extras.getBoolean("remote_status")) {
            if ("4e6f0103-6c64-4f70-656e-446576696365".equals(characteristicUuid)) {
                int closed = AppUtils.getInt(extras, "closed", -1);
                LogHelper.logInfo(getClass(), "REMOTE_STATUS_onCommandDone_on" + closed);
            } else if ("4e6f0104-6c64-4f70-656e-446576696365".equals(characteristicUuid)) {
                int closed = AppUtils.getInt(extras, "closed", -1);
                LogHelper.logInfo(getClass(), "REMOTE_STATUS_onCommandDone_on" + closed);
            }
        } else {
            LogHelper.logInfo(getClass(), "REMOTE_STATUS_onCommandDone_off");
        }
    }

    @Override
    public void onScanStarted(Bundle extras) {

    }

    @Override
    public void onScanModeChanged(Bundle extras, int scanMode, int prevMode) {

    }

    @Override
    public void onScanStopped(Bundle extras) {

    }

    @Override
    public void onBatteryLow(Bundle extras) {

    }

    @Override
    public void onBatteryOkay(Bundle extras) {

    }

    @Override
    public void onPowerConnected(Bundle extras) {

    }

    @Override
    public void onPowerDisconnected(Bundle extras) {

    }

    /**
     * Calls the controller directly, without runSafely, so no initialization happens and no error
     * dialog appears.
     */
    public void disconnectController(){
        getApp().getDeviceManager().disconnectAll();
    }

    /**
     * The pattern shared by the command methods below: the Callable issues one controller call and
     * returns true. That return value is ignored, and the BleException or null from runSafely is
     * passed back to the caller.
     */
    public BleException sendCommand(final KeyId keyId, final Bundle bundle) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().setDeviceMode(keyId, bundle);
                return true;
            }
        });
    }
    /**
     * Toggles the relay of the key at dest for the active account, marking the bundle with remote
     * and remote_status. If the controller is still uninitialized inside the Callable, it
     * initializes it itself. A BleException on that branch is printed and swallowed, so runSafely
     * sees success.
     */
    public BleException startRemote(final String dest) throws Exception {
            return runSafely(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    String accountId = getApp().getSettingsHelper().getActiveAccountId();
                    NoldBleController deviceManager = getApp().getDeviceManager();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("remote",true);
                    bundle.putBoolean("remote_status",true);
                    if (!deviceManager.isInitialized()) {
                        try {
                            deviceManager.initialize(getApp());
                            deviceManager.toggleRelay(new KeyId(dest, accountId, 1), bundle);
                        } catch (BleException e) {
                            e.printStackTrace();
                        }
                    } else {
                        deviceManager.toggleRelay(new KeyId(dest, accountId, 1), bundle);
                    }
                    return true;
                }
            });

    }

    /**
     * Sets only the flip flag and uses toggleRelay, which takes no scan step, unlike openKey and
     * closeKey.
     */
    public BleException flipKey(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("flip",true);
                getApp().getDeviceManager().toggleRelay(keyId, bundle);
                return true;
            }
        });
    }

    public BleException updateFirmware(final String address) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().requestFirmwareInfoByAddress(address);
                return true;
            }
        });
    }

     /**
      * Three cases. Controller initialized: run the function and return null. Initializing: show a
      * toast and return null without running it. Neither: initialize with this activity, then run
      * the function. A BleException from any step is printed, passed to showErrorDialog and
      * returned. Any other exception from call() propagates, which is why this and every caller
      * declare throws Exception.
      */
     public BleException runSafely(Callable<Boolean> function) throws Exception {
         BleException err = null;

         boolean isInitialized = getApp().getDeviceManager().isInitialized();
         boolean isInit = getApp().getDeviceManager().isInitializing();
         if (isInitialized) {
             try {
                 function.call();
                 return null;
             } catch (BleException e) {
                 err = e;
             }
         } else {
             // The command is dropped, not queued, while another initialization is running. The
             // caller gets null, the same as on success, and the toast is the only sign.
             if (isInit) {
                 Toast.makeText(this, R.string.toast_Initializing, Toast.LENGTH_SHORT).show();

             } else {
                 try {
                     // Initialization and the command share one try, so if initialize throws, the
                     // command never runs.
                     getApp().getDeviceManager().initialize(this);
                     function.call();
                     return null;
                 } catch (BleException e) {
                     err = e;
                 }
             }
         }

         if (err != null) {
             err.printStackTrace();
             // The exception message serves as the error code that showErrorDialog switches on;
             // for example, "not_initialized" triggers another initialization attempt.
             showErrorDialog(err.getMessage(), err.getExtras());
         }

         return err;
    }


    public BleException requestDeviceSettings(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().requestDeviceSettings(keyId);
                return true;
            }
        });
    }

    /**
     * Unlike its siblings this discards runSafely's result; a failure still shows the error
     * dialog.
     */
    public void requestDeviceInfoByAddress(final String address) throws Exception {
        runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().requestDeviceInfoByAddress(address);
                return true;
            }
        });
    }

    public BleException bindKeyToDevice(final KeyId keyId, final String targetDeviceAddress) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Binding is done by setIv with the target address and a null third argument.
                getApp().getDeviceManager().setIv(keyId, targetDeviceAddress, null);
                return true;
            }
        });
    }

    /**
     * closeKey and openKey go through toggleRelayWithScan rather than toggleRelay, each setting
     * its own action flag plus without_pool_not.
     */
    public BleException closeKey(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("close",true);
                bundle.putBoolean("without_pool_not",true);

                getApp().getDeviceManager().toggleRelayWithScan(keyId, bundle);
                return true;
            }
        });
    }

    public BleException openKey(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                Bundle bundle = new Bundle();
                bundle.putBoolean("open",true);
                bundle.putBoolean("without_pool_not",true);

                getApp().getDeviceManager().toggleRelayWithScan(keyId, bundle);
                return true;
            }
        });
    }

    public BleException setKeyOnline(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("online",true);
                getApp().getDeviceManager().toggleRelay(keyId, bundle);
                return true;
            }
        });
    }

    public BleException setPuk(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().setPuk(keyId);
                return true;
            }
        });
    }

    public BleException resetPuk(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().resetPuk(keyId);
                return true;
            }
        });
    }

    public BleException startDfu(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().startDfu(keyId, null,0);
                return true;
            }
        });
    }

    public BleException setPin(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().setPin(keyId);
                return true;
            }
        });
    }

    public BleException stopWaitingAndDisconnect(final KeyId keyId) throws Exception {
        return runSafely(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                getApp().getDeviceManager().stopWaitingAndDisconnect(keyId);
                return true;
            }
        });
    }

    /**
     * LocalBroadcastManager delivers only inside this process, so only receivers registered
     * locally (as in onStart) see the intent.
     */
    protected void broadcastAction(String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);

        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * The outcome travels as the boolean extra "granted"; onRequestPermissionsResult picks one of
     * four action names for it.
     */
    protected void broadcastPermissionResult(String action, boolean granted){
        Intent intent = new Intent(action);
        intent.putExtra("granted", granted);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Codes at or above 0x10000 are folded down. For example, 0x100A2 becomes 0xA2, which
            // is 162, so such results reach the same cases as plain codes.
            if (requestCode >= 0x10000) {
                requestCode -= 0x10000;
            }

            boolean withPermission = false;
            // Only the first grant result decides; a null or empty array counts as denied.
            if (grantResults != null && grantResults.length > 0) {
                withPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }

            switch (requestCode) {
                // 162 is the code showErrorDialog uses for its location requests; 160, 163 and 164
                // map to the camera, contacts and storage actions.
                case 162:
                    broadcastPermissionResult("io.nold.keychain.action_location_permission_added", withPermission);
                    break;
                case 164:
                    broadcastPermissionResult("io.nold.keychain.action_read_storage_permission_added", withPermission);
                    break;
                case 163:
                    broadcastPermissionResult("io.nold.keychain.action_read_contacts_permission_added", withPermission);
                    break;
                case 160:
                    broadcastPermissionResult("io.nold.keychain.action_camera_permission_added", withPermission);
                    break;
                // Unknown codes fall back to the permission name, but only when exactly one
                // permission was requested. Unmatched or null names leave perId at -1, and nothing
                // is broadcast.
                default:
                    if (permissions.length == 1) {
                        String permission = permissions[0];
                        int perId = -1;
                        if (permission != null) {
                            switch (permission) {
                                case Manifest.permission.ACCESS_FINE_LOCATION:
                                case Manifest.permission.ACCESS_COARSE_LOCATION:
                                    perId = 0;
                                    break;
                                case Manifest.permission.CAMERA:
                                    perId = 1;
                                    break;
                                case Manifest.permission.READ_EXTERNAL_STORAGE:
                                    perId = 2;
                                    break;
                                case Manifest.permission.READ_CONTACTS:
                                    perId = 3;
                                    break;
                            }
                        }

                        switch (perId) {
                            case 0:
                                broadcastPermissionResult("io.nold.keychain.action_location_permission_added", withPermission);
                                break;
                            case 1:
                                broadcastPermissionResult("io.nold.keychain.action_camera_permission_added", withPermission);
                                break;
                            case 2:
                                broadcastPermissionResult("io.nold.keychain.action_read_storage_permission_added", withPermission);
                                break;
                            case 3:
                                broadcastPermissionResult("io.nold.keychain.action_read_contacts_permission_added", withPermission);
                                break;
                        }
                    }
            }
        } catch (Exception e) {
            // Any exception while mapping is printed, and the result is then not broadcast.
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogHelper.logInfo(getClass(), "onRestoreInstanceState savedInstanceState is%s null", savedInstanceState != null ? " not" : "");
        // The keys here must match those written in onSaveInstanceState; a missing key leaves the
        // field unchanged.
        if (savedInstanceState.containsKey("mCurrentPhotoPath")) {
            currentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        if (savedInstanceState.containsKey("mCapturedImageURI")) {
            capturedImageUri = savedInstanceState.getParcelable("mCapturedImageURI");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null fields are skipped, so on restore the key is absent and the field keeps its null.
        if (currentPhotoPath != null) {
            outState.putString("mCurrentPhotoPath", currentPhotoPath);
        }

        if (capturedImageUri != null) {
            outState.putParcelable("mCapturedImageURI", capturedImageUri);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Called by receiver for the action_wrong_pin broadcast, with the key_id extra read using null
     * as fallback.
     */
    protected void onKeyDisconnected(KeyId keyId) {

    }

    /**
     * Called by receiver for the action_disconnected broadcast, with key_id and device_address
     * each read using null as fallback.
     */
    protected void onDeviceKeyReady(KeyId keyId, String deviceId) {

    }

    /**
     * Called for action_profile_updated. Each value comes from the extras when present, otherwise
     * from the stored value for the active account, and the empty string is the last fallback.
     */
    protected void onProfileUpdated(String accountId, String email, String firstName, String lastName, String fullName){

    }

    /**
     * Each receiver registered here is registered twice, on two channels. onStop undoes all four
     * registrations, so events arrive only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("io.nold.keychain.action_profile_updated");
        updateFilter.addAction("io.nold.keychain.action_wrong_pin");
        updateFilter.addAction("io.nold.keychain.action_disconnected");
        // The same receiver is registered twice: once globally on the application and once with
        // LocalBroadcastManager. An action sent both ways reaches it twice.
        // Android 14 refuses app-private actions without an export flag, which exists from API 33.
        // Before it, a permission only this app holds keeps other apps' broadcasts out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getApplication().registerReceiver(receiver, updateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplication().registerReceiver(receiver, updateFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(receiver, updateFilter);

        // register for ble events
        getApplicationContext().registerReceiver(remoteReceiver, NoldBleController.createSystemIntentFilter());
        // remoteReceiver takes system events through the global registration just above and BLE
        // events through LocalBroadcastManager, each with its own filter from NoldBleController.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(remoteReceiver, NoldBleController.createBleIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this must stay paired one-to-one with the registrations in onStart.
        getApplication().unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(receiver);

        // unregister from ble events
        getApplicationContext().unregisterReceiver(remoteReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(remoteReceiver);
    }

    /**
     * Handles the three actions in the filter built in onStart. It reads extras through
     * AppUtils.getExtras and routes each action to one of the hooks above.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            Bundle extras = AppUtils.getExtras(intent);

            switch (action) {
                case "io.nold.keychain.action_profile_updated":
                    AccountPreferences accountPreferences = createHelper();
                    String accountId = accountPreferences.getActiveAccountId();
                    // The stored value is read even when the extra is present, because the
                    // fallback argument is evaluated before getString runs.
                    String firstName = AppUtils.getString(extras, "first_name", accountPreferences.getFirstName(accountId, ""));
                    String lastName = AppUtils.getString(extras, "last_name", accountPreferences.getLastName(accountId, ""));
                    String fullName = AppUtils.getString(extras, "full_name", accountPreferences.getFullName(accountId, ""));
                    String email = AppUtils.getString(extras, "email", accountPreferences.getEmail(accountId, ""));
                    onProfileUpdated(accountId, email, firstName, lastName, fullName);
                    break;
                case "io.nold.keychain.action_disconnected":
                    KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
                    String deviceId = AppUtils.getString(extras, "device_address", null);
                    onDeviceKeyReady(keyId, deviceId);
                    break;
                case "io.nold.keychain.action_wrong_pin":
                    keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
                    onKeyDisconnected(keyId);
                    break;
            }
        }
    };

    /**
     * Three codes get special handling: enable Bluetooth, retry initialization, or ask for a
     * permission again. Any other code is shown verbatim in a dialog with one OK button.
     */
    public void showErrorDialog(String errCode, Bundle extras) {
        switch (errCode) {
            case "bluetooth_is_disabled":
                // Request code 161 is not among the permission codes handled in
                // onRequestPermissionsResult.
                BleManager.requestEnableBluetooth(this, 161);
                break;
            case "not_initialized":
                // If initialization fails again, this recurses with the new error's code, so a
                // different failure gets its own handling.
                try {
                    getApp().getDeviceManager().initialize(getApplicationContext());
                } catch (BleException e) {
                    e.printStackTrace();
                    showErrorDialog(e.getMessage(), e.getExtras());
                }
                break;
            case "location_permission_denied":
                final String permission = extras != null ? extras.getString("permission") : null;
                // A rationale dialog is shown only when a permission name came in the extras and
                // the system says a rationale is due. Otherwise the request is repeated after 100
                // ms on the Handler of the calling thread.
                final boolean shouldShowRationale = !TextUtils.isEmpty(permission) && ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (!shouldShowRationale) {
                    // ask again after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(KeychainBaseActivity.this, new String[]{permission}, 162);
                        }
                    }, 100);
                } else {
                    String title = AppUtils.getStringRes(this, R.string.title_Permission_not_granted, "Bluetooth permission denied dialog title");
                    String message = AppUtils.getStringRes(this, R.string.message_location_permission_desc,
                            "Bluetooth permission question message");
                    String tryAgain = AppUtils.getStringRes(this, R.string.btn_TRY_AGAIN,
                            "Try again Dialog button");
                    // The only button re-requests with code 162, and its result is rebroadcast as
                    // the location permission action.
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(tryAgain, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(KeychainBaseActivity.this,
                                            new String[]{permission},
                                            162);
                                }
                            }).show();
                }

                break;
            default:
                // For unrecognized codes the error code itself becomes the dialog message.
                String ok = AppUtils.getStringRes(this, R.string.btn_OK, "warning dialog ok");
                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setMessage(errCode)
                        .setNegativeButton(ok, null)
                        .show();
                break;
        }
    }

}
