/*
 * MainActivity hosts the whole keychain UI in one container, where a StepPagerAdapter swaps
 * fragment steps, and it runs the account, device and guest calls against the server. Most public
 * request methods look up the device id by address in the local database, pack a Bundle, cancel
 * the earlier task of the same kind and start an AsyncTask. Each task calls NoldApiClient in the
 * background, then on the main thread updates the database or AccountPreferences and reports
 * through local broadcasts that fragments listen for. Most task failures go to handleError. Branch
 * deep links drive a key-download overlay, and NFC tag intents write the payload set through
 * setNfcPayload.
 */
package io.nold.keychain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ParseException;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.firebase.messaging.FirebaseMessaging;

import io.nold.ble.KeyId;
import io.nold.keychain.dialogs.LoginDialogFragment;
import io.nold.keychain.fragments.ActivateDeviceFragment;
import io.nold.keychain.fragments.AddGuestFragment;
import io.nold.keychain.fragments.AddRecurringFragment;
import io.nold.keychain.fragments.BaseKeychainFragment;
import io.nold.keychain.fragments.ChangePasswordFragment;
import io.nold.keychain.fragments.ConfigurationCompleteFragment;
import io.nold.keychain.fragments.ConfirmEmailFragment;
import io.nold.keychain.fragments.ContactsFragment;
import io.nold.keychain.fragments.DeviceSettingsFragment;
import io.nold.keychain.fragments.DfuFragment;
import io.nold.keychain.fragments.ForgotPasswordFragment;
import io.nold.keychain.fragments.GuestDetailFragment;
import io.nold.keychain.fragments.GuestShareFragment;
import io.nold.keychain.fragments.GuestsFragment;
import io.nold.keychain.fragments.KeychainFragment;
import io.nold.keychain.fragments.KeySettingsFragment;
import io.nold.keychain.fragments.LoginFragment;
import io.nold.keychain.fragments.ManageAccountFragment;
import io.nold.keychain.fragments.NfcSetupFragment;
import io.nold.keychain.fragments.RegisterFragment;
import io.nold.keychain.fragments.SearchDevicesFragment;
import io.nold.keychain.fragments.SetDeviceNameFragment;
import io.nold.keychain.fragments.SetDevicePhotoFragment;
import io.nold.keychain.fragments.SettingsFragment;
import io.nold.keychain.fragments.ShareAccessFragment;
import io.nold.keychain.fragments.StartFragment;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.keychain.helpers.StepPagerAdapter;
import io.nold.keychain.model.Contact;
import io.nold.keychain.model.DeviceCredentials;
import io.nold.log.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends KeychainBaseActivity {

    /**
     * Built in onCreate, so handleDoubleBackExit, logout and onSaveInstanceState need onCreate to
     * have run first. Its step state is written in onSaveInstanceState and read back with
     * restoreState when the activity is recreated.
     */
    protected StepPagerAdapter pageNavigator;
    /**
     * The toast shown on the first back press at the root step. handleDoubleBackExit keeps it so a
     * confirming second press can cancel it before the activity finishes.
     */
    private Toast exitToast;
    /**
     * Milliseconds of the last back press that showed the exit toast. It starts at 0, so the first
     * press after launch always falls outside the two-second window and only shows the toast.
     */
    private long lastBackPressTime;
    private boolean exitPending = false;
    /**
     * Each task field holds the last task of its kind. The matching request method passes it to
     * AppUtils.cancelTask before starting a replacement, so only the newest request of each kind
     * is meant to report back.
     */
    private WelcomeMessageTask welcomeTask;
    private SendGuestInvitesTask sendInvitesTask;
    private LoginTask loginTask;
    private RefreshDevicesTask refreshDevicesTask;
    private RefreshGuestListTask refreshGuestListTask;
    private RefreshGuestsTask refreshGuestsTask;
    private RenewGuestKeyTask renewGuestKeyTask;
    private GuestOperationTask guestOperationTask;
    private RenameDeviceTask renameDeviceTask;
    private UpdateDeviceImageTask updateImageTask;
    /**
     * One dialog shared by renameDevice, setProgressVisibility and the Branch callback in onStart.
     * Each of these dismisses the previous dialog before creating a new one, and RenameDeviceTask
     * dismisses it when the rename finishes.
     */
    private ProgressDialog progressDialog;

    /**
     * Set through setNfcPayload and read only in onNewIntent when a tag is discovered. If it is
     * still null, getBytes throws inside the try, msg stays null and action_nfc_setup_fail is
     * broadcast.
     */
    private String nfcPayload;
    private DeleteDeviceTask deleteDeviceTask;
    private UpdateProfileTask profileTask;
    private ChangePasswordTask changePasswordTask;
    private AcceptKeyTask acceptKeyTask;
    /**
     * Views of the key-download overlay, looked up in onCreate. The Branch callback in onStart
     * shows the panel, AcceptKeyTask fills it on success, showKeyErrorState fills it on failure,
     * and hideKeyDownloadPanel fades it out.
     */
    private TextView keyDownloadDone;
    private CardView keyDownloadCard;
    private TextView keyDownloadTitle;
    private TextView keyDownloadDetail;
    private TextView keyDownloadName;
    private ImageView keyDownloadPhoto;
    private ImageView keyDownloadIcon;
    private ImageView keyDownloadClose;
    private ImageView keyDownloadIconDone;
    private ImageView keyDownloadIconError;
    private TextView keyDownloadError;
    private TextView keyDownloadTerms;
    private ViewGroup keyDownloadPanel;

    /**
     * Returns the activity, so inner task classes and listeners can pass the outer instance where
     * a Context is needed.
     */
    private MainActivity getSelf() {
        return this;
    }

    /**
     * Switches the download overlay to its failure look. The error icon fades in, the title and
     * detail fade in 100 ms and 200 ms later so they appear in sequence, and the error label
     * becomes visible. A click on that label closes the panel through the listener set in
     * onCreate. It is called when a clicked link has no guest id, when acceptInvitation fails, or
     * when filling the success view throws.
     */
    private void showKeyErrorState() {
        keyDownloadIconError.animate().alpha(1f).start();
        keyDownloadTitle.setText(AppUtils.getStringRes(MainActivity.this, R.string.something_went_wrong, "label"));
        keyDownloadDetail.setText(AppUtils.getStringRes(MainActivity.this, R.string.this_key_is_already_loaded, "label"));
        keyDownloadTitle.animate().alpha(1f).setStartDelay(100).start();
        keyDownloadDetail.animate().alpha(1f).setStartDelay(200).start();
        keyDownloadError.setVisibility(View.VISIBLE);
        keyDownloadError.animate().alpha(1f).start();
    }

    /**
     * Fades the panel out over 500 ms and sets it GONE only in the end action. If it were hidden
     * at once, the fade would never be seen, and if it stayed VISIBLE at alpha 0, the panel would
     * still take up layout space.
     */
    private void hideKeyDownloadPanel() {
        keyDownloadPanel.animate().setDuration(500).alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                keyDownloadPanel.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * The message text comes from AppUtils.getStringOrDefault with apiMessage and a fallback. The
     * fallback is "Api error: " plus the code when errorCode is set, or an empty string otherwise.
     * For example, errorCode "bad_request" gives the fallback "Api error: bad_request". The
     * neutral button has no listener, so it only closes the dialog.
     */
    public void showErrorDialog(String apiMessage, String errorCode) {
        String title = AppUtils.getStringOrDefault(MainActivity.this, apiMessage,
                errorCode != null ? "Api error: " + errorCode : "");
        String label = AppUtils.getStringRes(MainActivity.this, R.string.dialog_btn_OK, "Dialog button OK");
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
        dialogBuilder.setMessage(title);
        dialogBuilder.setNeutralButton(label, null);
        dialogBuilder.show();
    }


    /**
     * Reads every stored device and closes the helper before handing the rows to refreshDevices.
     * refreshDevices then chooses which rows actually need a server refresh.
     */
    public void syncDevicesFromDb() {
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        Bundle[] existingDevices = dbHelper.getAllDevices();
        dbHelper.close();
        refreshDevices(existingDevices);
    }

    public void onEmptyHook() {
    }

    public StepPagerAdapter getPageNavigator() {
        return pageNavigator;
    }

    public void onSelectionChanged(int position) {

    }

    /**
     * setIntent comes first so that later getIntent calls see this intent rather than the launch
     * intent, for example the one in onStart's Branch init. The method then does three independent
     * things: it writes an NFC tag, restarts auto-connect remotes, and re-initialises the Branch
     * session.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        LogHelper.logInfo(getClass(), "onNewIntent intent is%s null", intent != null ? " not" : "");
        if (intent != null) {
            String action = intent.getAction();
            // Only ACTION_TAG_DISCOVERED intents write a tag. The tag must have the techs AppUtils
            // requires and be writable, or setup is reported as failed without any write.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (AppUtils.hasRequiredTechs(tag.getTechList()) && AppUtils.isTagWritable(tag)) {
                    NdefMessage msg = null;
                    try {
                        // The message holds two records in this order. The first is an external
                        // record carrying nfcPayload as its bytes, and the second is a MIME record
                        // of the keychain type with no data.
                        NdefRecord record = NdefRecord.createMime(
                                "application/io.nold.keychain", null);
                        NdefRecord aar = NdefRecord.createExternal("io.nold.keychain", "nold",
                                nfcPayload.getBytes());
                        msg = new NdefMessage(new NdefRecord[]{
                                aar, record});
                    } catch (Exception e) {
                        // Any failure while building the records leaves msg null, so the check
                        // below broadcasts action_nfc_setup_fail.
                        e.printStackTrace();
                    }
                    // action_nfc_setup_done is broadcast only when the message was built and
                    // written; otherwise action_nfc_setup_fail.
                    if (msg != null && writeNfcTag(tag, msg)) {
                        broadcastAction("io.nold.keychain.action_nfc_setup_done");
                    } else {
                        broadcastAction("io.nold.keychain.action_nfc_setup_fail");
                    }
                } else {
                    broadcastAction("io.nold.keychain.action_nfc_setup_fail");
                }
            }
        }

        if (intent != null) {
            // Logged for diagnosis only; neither value is used further in this method.
            LogHelper.logInfo(getClass(), "intent.getData(): %s", intent.getData() != null ? intent.getData().toString() : "null");
            LogHelper.logInfo(getClass(), "intent.getDataString(): %s", intent.getDataString());
            try {
                DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
                Bundle[] seenDevices = dbHelper.getAllDevices();
                dbHelper.close();

                // Collects each distinct device address whose auto-connect preference is set for
                // its relay. A device with several relay rows therefore starts only one remote.
                // For example, rows (A, 1, on), (A, 2, on) and (B, 1, off) give the list [A].
                List<String> connectedAddresses = new ArrayList<>();
                AccountPreferences prefs = createHelper();
                for (Bundle deviceBundle : seenDevices) {
                    String serial = AppUtils.getString(deviceBundle, "device_address", "");

                    int relay = AppUtils.getInt(deviceBundle, "relay", 0);
                    boolean isAutoConnect = prefs.isAutoConnect(serial, relay, false);
                    boolean alreadyConnected = connectedAddresses.contains(serial);
                    if (isAutoConnect && !alreadyConnected) {
                        connectedAddresses.add(serial);
                    }
                }

                for (String key : connectedAddresses) {
                    // One startRemote per collected address. Any exception, from the database or
                    // from startRemote, ends the whole step and is only printed.
                    startRemote(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // reInit restarts the Branch session for the new intent. This callback only logs the error
        // message or the link data, and returns when both are null.
        io.branch.referral.Branch.sessionBuilder(this).withCallback(new io.branch.referral.Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject linkInfo, io.branch.referral.BranchError error) {
                String str;
                if (error != null) {
                    str = error.getMessage();
                } else if (linkInfo != null) {
                    str = linkInfo.toString();
                } else {
                    return;
                }

                Log.e("BranchSDK_Tester", str);
            }
        }).reInit();
    }

    /**
     * Fetches the Firebase Messaging token asynchronously and, on success, sends it to the server
     * through RegisterPushTokenTask. A failed token fetch is dropped silently. It is called after
     * a successful credential login.
     */
    void registerPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    new RegisterPushTokenTask().execute(token);
                }
            }
        });
    }

    /**
     * Cancels any welcome request still running, then starts a new one. The result is cached in
     * AccountPreferences and broadcast as action_welcome_message_refreshed.
     */
    public void refreshWelcomeMessage() {
        AppUtils.cancelTask(welcomeTask);
        welcomeTask = new WelcomeMessageTask();
        welcomeTask.execute();
    }

    /**
     * Removes a device from this phone only, with no server call. It deletes the database row
     * matched by account id, code, device id and relay, and clears the device preferences for the
     * address and relay. It also clears the keychain visual and broadcasts action_device_deleted
     * with an empty bundle. Missing account_id or code values are passed as empty strings.
     */
    public void deleteDeviceLocally(Bundle deviceBundle, String deviceAddress, int relay) {
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        String id = deviceBundle.getString("device_id");
        dbHelper.deleteDeviceByKey(AppUtils.getString(deviceBundle, "account_id", ""),
                AppUtils.getString(deviceBundle, "code", ""),
                id, relay);
        dbHelper.close();

        AccountPreferences prefs = createHelper();
        prefs.clearDevice(deviceAddress, relay);

        String message = AppUtils.getStringRes(MainActivity.this, R.string.key_removed, "label");
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();

        Bundle bundle = new Bundle();
        createHelper().setKeychainVisual(null);

        broadcastAction("io.nold.keychain.action_device_deleted", bundle);
    }

    /**
     * When a key disconnects, the matching stored device is looked up. If it is not owned by this
     * account, its guest key is refreshed from the server. Owner devices are left alone. Missing
     * fields default to empty strings, and is_owner defaults to false.
     */
    @Override
    protected void onKeyDisconnected(KeyId keyId) {
        super.onKeyDisconnected(keyId);
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        Bundle deviceBundle = dbHelper.getDeviceBundleByKey(keyId);
        dbHelper.close();

        String deviceId = AppUtils.getString(deviceBundle, "device_id", "");
        String accountId = AppUtils.getString(deviceBundle, "account_id", "");
        String code = AppUtils.getString(deviceBundle, "code", "");
        boolean isAdmin = AppUtils.getBoolean(deviceBundle, "is_owner", false);
        createHelper();
        if (!isAdmin) {
            refreshDeviceKey(deviceId, accountId, code);
        }
    }

    /**
     * Server-side delete. The database maps the address to a device id, and the request carries
     * only device_id and relay. DeleteDeviceTask removes the local row and preferences only after
     * the server confirms.
     */
    public void deleteDevice(String deviceAddress, int relay) {
        AppUtils.cancelTask(deleteDeviceTask);
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        String deviceId = dbHelper.getDeviceIdBySerial(deviceAddress);
        dbHelper.close();

        deleteDeviceTask = new DeleteDeviceTask();
        Bundle request = new Bundle();
        request.putString("device_id", deviceId);
        request.putInt("relay", relay);
        deleteDeviceTask.execute(request);
    }

    /**
     * Operation 2 is any value other than 3, so GuestOperationTask calls deleteKey with the
     * guest's key id, the relay and the guest uid. The device id lookup uses the application
     * context rather than the activity.
     */
    public void removeGuest(String deviceAddress, int relay, Contact guest) {
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getApplicationContext());
        String deviceId = dbHelper.getDeviceIdBySerial(deviceAddress);
        dbHelper.close();

        Bundle request = new Bundle();
        request.putInt("operation", 2);
        request.putString("device_id", deviceId);
        request.putString("device_address", deviceAddress);
        request.putString("key_id", guest.getKeyId());
        request.putString("guest_id", guest.getUid());
        request.putInt("relay", relay);
        AppUtils.cancelTask(guestOperationTask);
        guestOperationTask = new GuestOperationTask();
        guestOperationTask.execute(request);
    }

    /**
     * Looks up the device id for the address and sends the image string with the relay.
     * UpdateDeviceImageTask then stores the image the server returns in the local database.
     * Nothing is broadcast.
     */
    public void updateDeviceImage(String deviceAddress, int relay, String deviceImage) {
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        String deviceId = dbHelper.getDeviceIdBySerial(deviceAddress);
        dbHelper.close();

        AppUtils.cancelTask(updateImageTask);
        Bundle request = new Bundle();
        request.putString("device_id", deviceId);
        request.putInt("relay", relay);
        request.putString("device_image", deviceImage);
        updateImageTask = new UpdateDeviceImageTask();
        updateImageTask.execute(request);
    }

    /**
     * Packs the whole invitation into one Bundle. The recurrings list is stored as a Serializable,
     * and guests as a Parcelable array. Timestamps of 0 or less become null dates inside
     * SendGuestInvitesTask. The id value is echoed back in the action_guests_invited broadcast, so
     * the caller can tell which invite batch finished.
     */
    public void inviteGuests(String deviceAddress, int relay, String mode, long startTs, long endTs,
            Contact[] guests, String id, ArrayList<Bundle> recurrings) {
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getApplicationContext());
        String deviceId = dbHelper.getDeviceIdBySerial(deviceAddress);
        dbHelper.close();

        Bundle request = new Bundle();
        request.putString("mode", mode);
        request.putLong("start_ts", startTs);
        request.putLong("end_ts", endTs);
        request.putParcelableArray("guests", guests);
        request.putString("device_id", deviceId);
        request.putString("device_address", deviceAddress);
        request.putInt("relay", relay);
        request.putSerializable("recurrings", recurrings);
        request.putString("id", id);
        AppUtils.cancelTask(sendInvitesTask);
        sendInvitesTask = new SendGuestInvitesTask();
        sendInvitesTask.execute(request);
    }

    /**
     * Builds credentials only for guest rows that have a non-empty device_id, account_id and code.
     * Null bundles and owner rows are skipped. For example, an owner row, a guest row with a code
     * and a guest row without a code yield one credential. When nothing qualifies, no task is
     * started and any refresh already running is not cancelled.
     */
    public void refreshDevices(Bundle[] existingDevices) {
        List<DeviceCredentials> deviceCredentials = new ArrayList<>();
        for (Bundle deviceBundle : existingDevices) {
            if (deviceBundle == null) {
                continue;
            }

            boolean isAdmin = AppUtils.getBoolean(deviceBundle, "is_owner", false);
            if (isAdmin) {
                continue;
            }

            String id = AppUtils.getString(deviceBundle, "device_id", null);
            String accountId = AppUtils.getString(deviceBundle, "account_id", null);
            String code = AppUtils.getString(deviceBundle, "code", null);
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(accountId) || TextUtils.isEmpty(code)) {
                continue;
            }

            DeviceCredentials deviceCredential = new DeviceCredentials(id, accountId, code);
            deviceCredentials.add(deviceCredential);
        }

        if (deviceCredentials.size() > 0) {
            AppUtils.cancelTask(refreshDevicesTask);
            refreshDevicesTask = new RefreshDevicesTask();
            refreshDevicesTask.execute(deviceCredentials.toArray(new DeviceCredentials[0]));
        }
    }

    /**
     * Started from the Branch link callback in onStart. The three values come from the link
     * metadata, and AcceptKeyTask shows the outcome in the key-download overlay.
     */
    public void acceptKey(String guestId, String code, String keyId) {
        AppUtils.cancelTask(acceptKeyTask);
        Bundle keyReq = new Bundle();
        keyReq.putString("guest_id", guestId);
        keyReq.putString("code", code);
        keyReq.putString("key_id", keyId);
        acceptKeyTask = new AcceptKeyTask();
        acceptKeyTask.execute(keyReq);
    }

    @Override
    protected void onProfileUpdated(String email, String fullName, String givenName, String surName, String langId) {
        super.onProfileUpdated(email, fullName, givenName, surName, langId);
    }

    /**
     * Does not authenticate. LoginTask downloads the account's device list and replaces the local
     * rows for the account. An empty userId makes the task fall back to the first device's
     * owner_id, or to the active account. verifyAfterLogin makes the task broadcast
     * action_loggedin. showLoginForm becomes handleError's allowRetry, which decides whether an
     * expired session opens the login dialog.
     */
    public void login(String userId, String code, boolean verifyAfterLogin, boolean showLoginForm) {
        AppUtils.cancelTask(loginTask);
        new AccountPreferences(MainActivity.this);
        Bundle arguments = new Bundle();
        arguments.putString("account_id", userId);
        arguments.putString("code", code);
        arguments.putBoolean("showLoginForm", showLoginForm);

        LogHelper.logInfo(getClass(), "handleError-SHIT-XXX-" + showLoginForm);

        loginTask = new LoginTask(verifyAfterLogin);
        loginTask.execute(arguments);
    }

    /**
     * Returns false only when the tag is null or when connect, format or write throws. A tag that
     * already speaks NDEF is written in place. Otherwise the tag is formatted with the message
     * through NdefFormatable when that tech is available. Each tech is closed in a finally block,
     * so a failed write does not leave the connection open.
     */
    public boolean writeNfcTag(Tag tag, NdefMessage msg) {
        if (tag != null) {
            try {
                Ndef ndefTag = Ndef.get(tag);
                if (ndefTag == null) {
                    // Let's try to format the Tag in NDEF
                    NdefFormatable nForm = NdefFormatable.get(tag);
                    if (nForm != null) {
                        nForm.connect();
                        try {
                            nForm.format(msg);
                        } finally {
                            nForm.close();
                        }
                    }
                } else {
                    ndefTag.connect();
                    try {
                        ndefTag.writeNdefMessage(msg);
                    } finally {
                        ndefTag.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Registers the account with Stormpath from the givenName, surname, email and password keys.
     * On success it logs in at once with the same email and password through loginWithCredentials.
     * On failure it broadcasts action_error_register with the developer message under "error" and
     * the user message under "message".
     */
    public void register(Bundle regReq) {
        String givenName = regReq.getString("givenName");
        String lastName = regReq.getString("surname");
        String email = regReq.getString("email");
        String password = regReq.getString("password");

        com.stormpath.sdk.models.RegisterParams accountRequest = new com.stormpath.sdk.models.RegisterParams(givenName, lastName, email, password);

        com.stormpath.sdk.Stormpath.register(accountRequest, new com.stormpath.sdk.StormpathCallback<Void>() {
            @Override
            public void onSuccess(Void account) {
                Bundle bundle = new Bundle();
                bundle.putString("username", email);
                bundle.putString("password", password);
                loginWithCredentials(bundle);
            }
            @Override
            public void onFailure(com.stormpath.sdk.models.StormpathError error) {
                Bundle bundle = new Bundle();
                bundle.putString("error", error.developerMessage());
                bundle.putString("message", error.message());
                broadcastAction("io.nold.keychain.action_error_register", bundle);
            }
        });
    }

    /**
     * The system back button and the action bar home item both go through handleBackNavigation, so
     * fragments can intercept back before the exit logic runs.
     */
    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order in onCreate matters. The layout is set before any findViewById, the navigator is
        // built and restored before auto-connect reads its current step, and the download-panel
        // views are bound before onStart's Branch callback can show the panel.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.main);

        LogHelper.logInfo(getClass(), "onCreate savedInstanceState is%s null", savedInstanceState != null ? " not" : "");
        // A non-empty Stormpath access token counts as a signed-in user. In that case the device
        // list for the active account is reloaded without prompting, because showLoginForm is
        // false.
        boolean hasUser = !TextUtils.isEmpty(com.stormpath.sdk.Stormpath.accessToken());

        if (hasUser) {
            AccountPreferences prefs = createHelper();
            String activeAccount = prefs.getActiveAccountId();
            prefs.getEmail(activeAccount, "");
            prefs.getFullName(activeAccount, "");

            login(activeAccount, "", false, false);
        }

        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        Bundle[] existingDevices = dbHelper.getAllDevices();
        boolean hasDevices = existingDevices.length > 0;
        dbHelper.close();
        // Only starts a background refresh for guest keys. It does not need the navigator, which
        // is created below.
        refreshDevices(existingDevices);
        Class startStep;
        Class resetStep;
        // Choosing the first step: a signed-in user or any stored device opens the keychain, and
        // otherwise the start screen. The same class is used as the reset step.
        if (hasUser || hasDevices) {
            startStep = KeychainFragment.class;
            resetStep = KeychainFragment.class;
        } else {
            startStep = StartFragment.class;
            resetStep = StartFragment.class;
        }

        pageNavigator = new StepPagerAdapter(getSupportFragmentManager(), R.id.vgContainer, 2,
                startStep, resetStep,
                StartFragment.class,
                KeychainFragment.class,
                ActivateDeviceFragment.class,
                SettingsFragment.class,
                ConfirmEmailFragment.class,
                ForgotPasswordFragment.class,
                KeySettingsFragment.class,
                LoginFragment.class,
                RegisterFragment.class,
                SearchDevicesFragment.class,
                SetDeviceNameFragment.class,
                SetDevicePhotoFragment.class,
                DeviceSettingsFragment.class,
                ConfigurationCompleteFragment.class,
                ManageAccountFragment.class,
                ChangePasswordFragment.class,
                GuestsFragment.class,
                GuestDetailFragment.class,
                GuestShareFragment.class,
                ContactsFragment.class,
                AddGuestFragment.class,
                ShareAccessFragment.class,
                DfuFragment.class,
                AddRecurringFragment.class,
                NfcSetupFragment.class);
        // savedInstanceState is null on a fresh launch. When the activity is recreated, the
        // restored state can replace the start step chosen above.
        pageNavigator.restoreState(savedInstanceState);
        try {
            // Remotes start automatically only when the current step is the keychain. The
            // per-address de-duplication is the same as in onNewIntent. Any exception, including
            // one from the navigator, is printed and the rest of onCreate continues.
            if (pageNavigator.getNextClass().equals(KeychainFragment.class)) {
                List<String> connectedAddresses = new ArrayList<>();
                AccountPreferences prefs = createHelper();
                for (Bundle deviceBundle : existingDevices) {
                    String serial = AppUtils.getString(deviceBundle, "device_address", "");
                    int relay = AppUtils.getInt(deviceBundle, "relay", 0);
                    boolean isAutoConnect = prefs.isAutoConnect(serial, relay, false);
                    boolean alreadyConnected = connectedAddresses.contains(serial);
                    if (isAutoConnect && !alreadyConnected) {
                        connectedAddresses.add(serial);
                    }
                }

                for (String key : connectedAddresses) {
                    startRemote(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Debug logging of every launch extra with its value and runtime class. Null values are
        // logged at error level instead.
        Bundle extras = AppUtils.getExtras(getIntent());
        if (extras != null) {
            Set<String> keySet = extras.keySet();

            for (String key : keySet) {
                Object value = extras.get(key);
                if (value != null) {
                    LogHelper.logDebug(getClass(), " %s: %s (%s)", key, value.toString(), value.getClass());
                } else {
                    Log.e(getClass().getSimpleName(), key + ": value is null!");
                }
            }
        }

        if (getIntent() != null) {
            LogHelper.logInfo(getClass(), "getIntent().getData(): %s", getIntent().getData() != null ? getIntent().getData().toString() : "null");
            LogHelper.logInfo(getClass(), "getIntent().getDataString(): %s", getIntent().getDataString());
        }

        keyDownloadPanel = (ViewGroup) findViewById(R.id.vgKeyDownload);
        keyDownloadTitle = (TextView) findViewById(R.id.tvKeyDownloadTitle);
        keyDownloadDetail = (TextView) findViewById(R.id.tvKeyDownloadDetail);
        keyDownloadName = (TextView) findViewById(R.id.tvKeyDownloadName);
        keyDownloadError = (TextView) findViewById(R.id.tvKeyDownloadError);
        keyDownloadDone = (TextView) findViewById(R.id.tvKeyDownloadDone);
        keyDownloadPhoto = (ImageView) findViewById(R.id.ivKeyDownloadPhoto);
        keyDownloadIcon = (ImageView) findViewById(R.id.ivKeyDownloadIcon);
        keyDownloadClose = (ImageView) findViewById(R.id.ivKeyDownloadClose);
        keyDownloadIconDone = (ImageView) findViewById(R.id.ivKeyDownloadIconDone);
        keyDownloadIconError = (ImageView) findViewById(R.id.ivKeyDownloadIconError);
        keyDownloadCard = (CardView) findViewById(R.id.cvKeyDownload);
        keyDownloadTerms = (TextView) findViewById(R.id.tvKeyDownloadTerms);

        // The error label, the done label, the close icon and the card all dismiss the overlay the
        // same way.
        keyDownloadError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyDownloadPanel();
            }
        });

        keyDownloadDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyDownloadPanel();
            }
        });

        keyDownloadClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyDownloadPanel();
            }
        });

        keyDownloadCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyDownloadPanel();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu titles are localised through AppUtils before the default handling runs.
        AppUtils.localizeActivityMenu(getSelf(), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.logInfo(getClass(), "onStop MainActivity");
        // Tells the application object that this activity is gone.
        getApp().onMainActivityDestroyed();
    }

    /**
     * Reaches the default back handling directly. This override routes back through
     * handleBackNavigation, so calling onBackPressed here would loop instead of finishing.
     */
    public void callSuperBackPressed() {
        super.onBackPressed();
    }

    /**
     * The navigator gets the first chance to step back. The exit logic runs only when goBack
     * returns false. A second press within 2000 ms finishes the activity. For example, a press at
     * 10 000 ms shows the toast and stores that time. A press at 11 500 ms is 1 500 ms later,
     * which is within the window, so the toast is cancelled and the activity exits. A press at 12
     * 100 ms instead is 2 100 ms later, so the toast shows again and the window restarts.
     */
    public void handleDoubleBackExit() {
        if (!pageNavigator.goBack(true)) {
            pageNavigator.getPreviousClass();
            long currentTime = System.currentTimeMillis();
            long doublePressTime = 2 * 1000;
            if (currentTime - lastBackPressTime <= doublePressTime) {
                if (exitToast != null) {
                    exitToast.cancel();
                }
                callSuperBackPressed();
            } else {
                lastBackPressTime = currentTime;
                exitToast = Toast.makeText(MainActivity.this, R.string.toast_Press_once_again_to_exit, Toast.LENGTH_SHORT);
                exitToast.show();
            }
        }
    }

    /**
     * The current fragment can consume back: saveKeyAndFinish returning true stops further
     * handling. A non-keychain fragment, a null fragment or a thrown exception all count as not
     * intercepted and fall through to the double-press exit.
     */
    public void handleBackNavigation() {
        boolean intercepted = false;
        try {
            androidx.fragment.app.Fragment fragment = getPageNavigator().getCurrentFragment();
            if (fragment != null && fragment instanceof BaseKeychainFragment) {
                intercepted = ((BaseKeychainFragment) fragment).saveKeyAndFinish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!intercepted) {
            handleDoubleBackExit();
        }
    }

    /**
     * Yes calls logout. No has no listener, so it only closes the dialog.
     */
    public void showLogoutDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getSelf(), R.style.MyAlertDialogStyle)
                .setTitle(R.string.dialog_ttl_Logout)
                .setMessage(R.string.dialog_cnt_logout_question)
                .setPositiveButton(R.string.dialog_btn_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        logout();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_No, null)
                .show();
    }

    /**
     * Signs out of Stormpath, clears the active account's stored user data and removes that
     * account's own devices. The owner's rows are read before they are deleted, because their
     * addresses and relays are needed afterwards to clear the matching device preferences. If no
     * rows remain, the UI returns to the start screen. Otherwise a list refresh is broadcast so
     * the keychain redraws with the remaining devices. It always returns true.
     */
    public boolean logout() {
        com.stormpath.sdk.Stormpath.logout();
        AccountPreferences prefs = new AccountPreferences(getSelf());
        String accountId = prefs.getActiveAccountId();
        prefs.clearUserData(accountId);
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        Bundle[] oldDevices = dbHelper.getDevicesForOwner(accountId);
        dbHelper.deleteDevicesForOwner(accountId, accountId);
        for (Bundle deviceBundle : oldDevices) {
            String serial = AppUtils.getString(deviceBundle, "device_address", null);
            int relay = AppUtils.getInt(deviceBundle, "relay", 0);
            prefs.clearDevice(serial, relay);
        }

        boolean hasDevices = dbHelper.hasDevices();
        dbHelper.close();
        if (!hasDevices) {
            try {
                Bundle resetBundle = new Bundle();
                getPageNavigator().navigateTo(StartFragment.class, resetBundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            broadcastAction("io.nold.keychain.action_device_list_refreshed");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. It behaves like back, and any exception is printed
        // rather than propagated.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        try {
            handleBackNavigation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogHelper.logInfo(getClass(), "onPause MainActivity");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        LogHelper.logInfo(getClass(), "onPostCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogHelper.logInfo(getClass(), "onResume MainActivity");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Pairs with restoreState in onCreate, so the current step survives recreation.
        pageNavigator.saveState(bundle);
    }

    /**
     * Refreshes a single guest key. It cancels any device refresh still running, including a batch
     * started by refreshDevices, so only this key is then refreshed.
     */
    public void refreshDeviceKey(String deviceId, String accountId, String code) {
        AppUtils.cancelTask(refreshDevicesTask);
        DeviceCredentials deviceCredentials = new DeviceCredentials(deviceId, accountId, code);
        refreshDevicesTask = new RefreshDevicesTask();

        refreshDevicesTask.execute(deviceCredentials);
    }

    /**
     * Shows a "Saving..." dialog before the request starts. RenameDeviceTask dismisses it when the
     * server answers, whether the rename succeeded or failed.
     */
    public void renameDevice(String serial, int relay, String deviceName) {
        AppUtils.dismissDialog(progressDialog);
        progressDialog = new ProgressDialog(getSelf());
        progressDialog.setMessage("Saving...");
        progressDialog.show();
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
        String id = dbHelper.getDeviceIdBySerial(serial);
        dbHelper.close();

        AppUtils.cancelTask(renameDeviceTask);
        Bundle request = new Bundle();
        request.putString("device_id", id);
        request.putString("device_address", serial);
        request.putInt("relay", relay);
        request.putString("device_name", deviceName);
        renameDeviceTask = new RenameDeviceTask();
        renameDeviceTask.execute(request);
    }

    /**
     * Opens the LoginDialogFragment under the given tag. Its only argument is the email used to
     * prefill the form.
     */
    protected void showFragmentDialog(String email, int requestCode, String tag) {
        LoginDialogFragment newFragment = new LoginDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        androidx.fragment.app.FragmentManager manager = getSelf().getSupportFragmentManager();
        newFragment.setArguments(bundle);
        newFragment.show(manager, tag);
    }

    /**
     * Two chained Stormpath calls. Login comes first, and only then is the user profile fetched.
     * The profile is saved, and saveAccount returns the id then used as the account id for login,
     * with verifyAfterLogin set so LoginTask broadcasts action_loggedin. The subscription from the
     * account status is stored with setSubscription. Either failure broadcasts action_error_login
     * with the same error and message keys.
     */
    public void loginWithCredentials(Bundle bundle) {
        String userName = bundle.getString("username");
        final String password = bundle.getString("password");
        com.stormpath.sdk.Stormpath.login(userName, password, new com.stormpath.sdk.StormpathCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                com.stormpath.sdk.Stormpath.getUserProfile(new com.stormpath.sdk.StormpathCallback<com.stormpath.sdk.models.UserProfile>() {
                    @Override
                    public void onSuccess(com.stormpath.sdk.models.UserProfile account) {
                        Log.d("storm", account.toString());
                        String accountId = account.getAccountStatus().getSubscription();
                        AccountPreferences prefs = createHelper();
                        String myMail = prefs.saveAccount(account);

                        prefs.setSubscription(accountId);
                        login(myMail, "", true, false);
                        prefs.getEmail(myMail, "");
                        prefs.getFullName(myMail, "");
                        // The push token is registered only after a successful profile fetch, so
                        // the server call runs with a valid session.
                        registerPushToken();
                    }
                    @Override
                    public void onFailure(com.stormpath.sdk.models.StormpathError error) {
                        LogHelper.logInfo(getClass(), "onFailure: %s", error.toString());
                        Bundle bundle = new Bundle();
                        bundle.putString("error", error.developerMessage());
                        bundle.putString("message", error.message());
                        broadcastAction("io.nold.keychain.action_error_login", bundle);
                    }
                });
            }
            @Override
            public void onFailure(com.stormpath.sdk.models.StormpathError error) {
                LogHelper.logInfo(getClass(), "onFailure: %s", error.toString());
                Bundle bundle = new Bundle();
                bundle.putString("error", error.developerMessage());
                bundle.putString("message", error.message());
                broadcastAction("io.nold.keychain.action_error_login", bundle);
            }
        });
    }

    protected void broadcastAction(String action) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager delivers only inside this app process, to receivers registered
        // with the same manager.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void showErrorMessage(String message) {
        // A null error code makes the dialog fall back to an empty default text when the message
        // has no resource.
        showErrorDialog(message, (String) null);
    }

    /**
     * VISIBLE shows a progress dialog; any other value only dismisses the current one.
     */
    public void setProgressVisibility(int visibility) {
        // Dismissing first means a new dialog never stacks on an old one, and any value other than
        // VISIBLE only hides.
        AppUtils.dismissDialog(progressDialog);
        if (visibility == View.VISIBLE) {
            progressDialog = new ProgressDialog(getSelf());
            progressDialog.show();
        }
    }

    public void updateProfile(Bundle profile) {
        AppUtils.cancelTask(profileTask);
        profileTask = new UpdateProfileTask();
        // On success UpdateProfileTask stores the returned profile under the active account id and
        // broadcasts action_profile_updated with it.
        profileTask.execute(profile);
    }

    public void setNfcPayload(String payload) {
        // Must be set before a tag is tapped, because onNewIntent reads it when the tag is
        // discovered.
        nfcPayload = payload;
    }

    protected void showLoginInput(String prefillEmail) {
        // Request code 174 is the one onActivityResult handles, by logging in with the returned
        // email and password.
        showFragmentDialog(prefillEmail, 174, "login_input");
    }

    public void changePassword(Bundle request) {
        AppUtils.cancelTask(changePasswordTask);
        changePasswordTask = new ChangePasswordTask();
        // On success ChangePasswordTask broadcasts action_password_changed with the server result.
        // Failures go to handleError with retry allowed.
        changePasswordTask.execute(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        AppUtils.logDebug(getClass(), "onActivityResult");
        super.onActivityResult(requestCode, resultCode, resultIntent);
        Bundle resultBundle = AppUtils.getExtras(resultIntent);
        // Only 174 is handled. Missing email or password extras become empty strings and are still
        // sent to loginWithCredentials. Any other request code is ignored.
        switch (requestCode) {
            case 174:
                Bundle bundle = new Bundle();
                String userName = AppUtils.getString(resultBundle, "email", "");
                String password = AppUtils.getString(resultBundle, "password", "");
                bundle.putString("username", userName);
                bundle.putString("password", password);
                loginWithCredentials(bundle);
                break;
        }
    }

    @Override
    public Resources getResources() {
        // Resources come from the Application object whenever it is available. The activity's own
        // Resources are used only when getApplication() returns null.
        if (getApplication() != null) {
            return getApplication().getResources();
        }
        return super.getResources();
    }

    @Override
    public void onStart() {
        super.onStart();
        LogHelper.logInfo(getClass(), "onStart MainActivity");
        // The welcome text is refreshed on every start while a Stormpath token exists.
        boolean hasUser = !TextUtils.isEmpty(com.stormpath.sdk.Stormpath.accessToken());
        if (hasUser) {
            refreshWelcomeMessage();
        }
        // Marks the app as in the foreground. onStop sets this back to false, so the flag follows
        // the visible lifecycle.
        createHelper().setFg(true);
        getReferrerUri(this);

        // Branch resolves the launch link from the current intent data. Content metadata values
        // read with optString are empty strings when a key is missing. The panel is shown only
        // when +clicked_branch_link is present and true, so ordinary launches without a link never
        // open the overlay.
        io.branch.referral.Branch.sessionBuilder(this).withCallback(new io.branch.referral.Branch.BranchUniversalReferralInitListener() {
            @Override
            public void onInitFinished(io.branch.indexing.BranchUniversalObject buo, io.branch.referral.util.LinkProperties lp,
                          io.branch.referral.BranchError error) {
                if (error == null && buo != null) {
                    JSONObject json = buo.getContentMetadata().convertToJson();
                    String guestID = json.optString("guestID");
                    String keyID = json.optString("keyID");
                    String code = json.optString("code");
                    if (json.has("+clicked_branch_link")) {
                        boolean hasBeenClicked = json.optBoolean("+clicked_branch_link");
                        if (hasBeenClicked) {
                            keyDownloadPanel.setVisibility(View.VISIBLE);
                            keyDownloadPanel.animate().setDuration(1000).alpha(1f).start();

                            // Spins the download icon endlessly around its centre, once per 1000
                            // ms with easing. AcceptKeyTask fades the icon out when the server
                            // answers.
                            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            rotate.setInterpolator(new AccelerateDecelerateInterpolator());
                            rotate.setDuration(1000);
                            rotate.setRepeatCount(Animation.INFINITE);
                            keyDownloadIcon.startAnimation(rotate);

                            // A non-empty guestID starts the key import and broadcasts
                            // action_key_added at once. An empty guestID switches the panel
                            // straight to its error state. The progress dialog is only created
                            // here, and show is not called on it.
                            if (!TextUtils.isEmpty(guestID)) {
                                AppUtils.dismissDialog(progressDialog);
                                progressDialog = new ProgressDialog(getSelf());
                                progressDialog.setMessage("Import key...");

                                broadcastAction("io.nold.keychain.action_key_added");
                                acceptKey(guestID, code, keyID);
                            } else {
                                Log.i("MyApp", "shit " + (error != null ? error.getMessage() : null));
                                showKeyErrorState();
                            }
                        }
                    }

                    Log.e("BranchSDK_Tester", "metadata " + buo.getContentMetadata().convertToJson());
                }
            }
        }).withData(getIntent().getData()).init();
    }

    /**
     * Tries the Uri referrer extra first, then parses the referrer name string. It returns null
     * when neither extra is present or parsing throws ParseException.
     */
    private Uri getReferrerUri(Activity activity) {
        Intent intent = activity.getIntent();
        android.net.Uri result = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (result != null) {
            return result;
        }
        final String referrer = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        if (referrer != null) {
            try {
                return android.net.Uri.parse(referrer);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.logInfo(getClass(), "onStop MainActivity");
        // Clears the foreground flag set in onStart.
        createHelper().setFg(false);
    }

    /**
     * Splits failures into two cases. An error code of invalid_grant, or a status of
     * accessToken_expired (both compared without case), means the session ended. In that case the
     * login dialog opens prefilled with the active account's email, and only when allowRetry is
     * true. Every other error shows the message in a dialog, preceded by a toast when showToast is
     * true. For example, the launch-time login passes allowRetry false, so an expired token there
     * shows nothing.
     */
    private void handleError(Exception error, boolean showToast, boolean allowRetry) {
        LogHelper.logInfo(getClass(), "handleError-SHIT");
        Bundle errorBundle = NoldApiClient.buildErrorBundle(error);

        String message = errorBundle.getString("message");
        String status = errorBundle.getString("status");
        String errorCode = errorBundle.getString("error");
        errorBundle.getInt("code");

        if ( "invalid_grant".equalsIgnoreCase(errorCode)
                || "accessToken_expired".equalsIgnoreCase(status)) {

            LogHelper.logInfo(getClass(), "handleError-SHIT-1" + showToast + allowRetry);

            AccountPreferences prefs = createHelper();
            String activeAccount = prefs.getActiveAccountId();
            String email = prefs.getEmail(activeAccount, "");

            if (allowRetry) {
                showLoginInput(email);
            }
        } else {
            LogHelper.logInfo(getClass(), "handleError-SHIT-2");

            if (showToast) {
                Toast.makeText(getSelf(), message, Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.logInfo(getClass(), "handleError-SHIT-3");
            }
            showErrorMessage(message);
        }
    }

    /**
     * Fetches the guests across all keys with getAllGuests, not per device. The device id, address
     * and relay from the request are echoed in the result. action_guest_list_refreshed is
     * broadcast in both outcomes, with "guests" added only on success, so listeners can stop
     * waiting either way.
     */
    class RefreshGuestsTask extends AsyncTask<Bundle, Void, Contact[]> {
        private Exception error;
        private String deviceId;
        private String deviceAddress;
        private int relay;

        @Override
        protected void onPostExecute(Contact[] result) {
            super.onPostExecute(result);
            Bundle resultBundle = new Bundle();
            resultBundle.putString("device_id", deviceId);
            resultBundle.putString("device_address", deviceAddress);
            resultBundle.putInt("relay", relay);
            if (error == null && result != null) {
                resultBundle.putParcelableArray("guests", result);
            } else {
                handleError(error, false, true);
            }
            broadcastAction("io.nold.keychain.action_guest_list_refreshed", resultBundle);
        }

        @Override
        protected Contact[] doInBackground(Bundle... params) {
            Contact[] result = null;
            Bundle request = params[0];
            // Fields written in doInBackground are read in onPostExecute. AsyncTask makes
            // background writes visible to onPostExecute, so no extra synchronisation is needed. A
            // missing relay defaults to 1.
            deviceId = request.getString("device_id", null);
            deviceAddress = request.getString("device_address", null);
            relay = request.getInt("relay", 1);
            NoldApiClient api = new NoldApiClient();
            try {
                result = api.getAllGuests();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before every run, so onPostExecute tests only this run's failure.
            error = null;
        }
    }

    /**
     * A null address logs a warning and returns without broadcasting anything. Otherwise the
     * device id is looked up, and the position goes to RefreshGuestListTask, which echoes it back
     * so the listener knows which page asked.
     */
    public void refreshGuestsAt(String deviceAddress, int relay, int position) {
        if (deviceAddress == null) {
            LogHelper.logWarning(getClass(), "deviceAddress is null");
            return;
        }

        AppUtils.cancelTask(refreshGuestListTask);
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getApplicationContext());
        String deviceId = dbHelper.getDeviceIdBySerial(deviceAddress);
        dbHelper.close();

        Bundle input = new Bundle();
        input.putString("device_id", deviceId);
        input.putString("device_address", deviceAddress);
        input.putInt("relay", relay);
        refreshGuestListTask = new RefreshGuestListTask(position);
        refreshGuestListTask.execute(input);
    }

    /**
     * Refreshes guest keys one credential at a time with refreshGuestKey. doInBackground always
     * returns an array, possibly partial. An exception stops the loop at that device, but the
     * bundles already fetched are still stored in onPostExecute, and the error is only logged.
     */
    class RefreshDevicesTask extends AsyncTask<DeviceCredentials, Void, Bundle[]> {

        private Exception error;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }

        @Override
        protected Bundle[] doInBackground(DeviceCredentials... args) {
            List<Bundle> result = new ArrayList<>();
            NoldApiClient api = new NoldApiClient();
            try {
                for (DeviceCredentials deviceCredentials : args) {
                    Bundle deviceDetails = api.refreshGuestKey(deviceCredentials.getDeviceId(), deviceCredentials.getAccountId(), deviceCredentials.getCode(), null);
                    result.add(deviceDetails);
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result.toArray(new Bundle[0]);
        }

        @Override
        protected void onPostExecute(Bundle[] result) {
            super.onPostExecute(result);
            if (result != null) {
                AccountPreferences prefs = new AccountPreferences(getSelf());
                DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
                for (Bundle deviceDetails : result) {
                    try {
                        String deviceId = AppUtils.getString(deviceDetails, "keyID", null);
                        String guestId = AppUtils.getString(deviceDetails, "guest_id", null);
                        String code = AppUtils.getString(deviceDetails, "code", null);
                        boolean isRevoked = AppUtils.getBoolean(deviceDetails, "revoked", false);
                        // A revoked key returned without a relay gets the relay from the local row
                        // matched by key id, guest id and code. This way the bundle handed to
                        // prefs.updateDevice names the relay to update.
                        if (isRevoked && !deviceDetails.containsKey("relay")) {
                            int relay = dbHelper.getRelay(deviceId, guestId, code);
                            deviceDetails.putInt("relay", relay);
                        }

                        // The address is read from the local row by key id and attached to the
                        // bundle, because prefs.updateDevice receives it only through this bundle.
                        // Each device has its own try, so one bad bundle does not stop the rest.
                        String newDeviceAddress = dbHelper.getSerialByDeviceId(deviceId);
                        dbHelper.updateDeviceFromBundle(deviceId, guestId, code, deviceDetails);
                        deviceDetails.putString("device_address", newDeviceAddress);
                        prefs.updateDevice(deviceDetails);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Bundle errorBundle = NoldApiClient.buildErrorBundle(error);
                String message = errorBundle.getString("message");
                String status = errorBundle.getString("status");
                String errorCode = errorBundle.getString("error");
                LogHelper.logInfo(getClass(), "msg:" + message);
                LogHelper.logInfo(getClass(), "status:" + status);
                LogHelper.logInfo(getClass(), "error:" + errorCode);
                // The helper is closed only after the loop. It is shared by every device in the
                // batch.
                dbHelper.close();
                broadcastAction("io.nold.keychain.action_device_list_refreshed");
            } else {
                broadcastAction("io.nold.keychain.action_device_list_refreshed");
                handleError(error, false, false);
            }
        }
    }

    /**
     * Downloads the device list for the signed-in user. verifyAfterLogin is fixed at construction,
     * while the account id, code and showLoginForm are read from the request bundle in
     * doInBackground.
     */
    class LoginTask extends AsyncTask<Bundle, Void, Bundle[]> {

        private Exception error;
        private String accountId;
        private String code;
        private final boolean verifyAfterLogin;
        private Boolean showLoginForm;

        public LoginTask(boolean verifyAfterLogin) {
            this.verifyAfterLogin = verifyAfterLogin;
        }

        @Override
        protected Bundle[] doInBackground(Bundle... args) {
            Bundle[] result = null;
            Bundle request = args[0];
            accountId = request.getString("account_id", "");
            code = request.getString("code", "");
            showLoginForm = request.getBoolean("showLoginForm", true);

            NoldApiClient api = new NoldApiClient();
            try {
                result = api.getDevices();
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle[] result) {
            super.onPostExecute(result);
            AccountPreferences prefs = new AccountPreferences(getSelf());
            if (error == null && result != null) {
                DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
                String current = accountId;
                // When no account id was given, the first returned device's owner_id is used, or
                // the active account when the list is empty. For example, accountId "" and a first
                // device with owner_id "u1" replace the rows stored for "u1".
                if (TextUtils.isEmpty(current)) {
                    current = result.length > 0 ? result[0].getString("owner_id") : createHelper().getActiveAccountId();
                }

                dbHelper.replaceDevicesForAccount(current, code, result);
                dbHelper.close();

                // The same device list is written to both stores: the database rows for the
                // account and the per-device preferences.
                prefs.saveDevices(result);
                if (verifyAfterLogin) {
                    // getVerified returns -1 when nothing is stored. The value is broadcast so the
                    // listener can decide what to show after login.
                    int verified = prefs.getVerified(current, -1);
                    Bundle resultBundle = new Bundle();
                    resultBundle.putInt("verified", verified);
                    broadcastAction("io.nold.keychain.action_loggedin", resultBundle);
                }

                broadcastAction("io.nold.keychain.action_device_list_refreshed");

            } else {
                // action_loggedin is sent on failure too, so a listener waiting for it is answered
                // either way. Errors here also show a toast, and showLoginForm decides whether an
                // expired session reopens the login dialog.
                if (verifyAfterLogin) {
                    int verified = prefs.getVerified(accountId, -1);
                    Bundle resultBundle = new Bundle();
                    resultBundle.putInt("verified", verified);
                    broadcastAction("io.nold.keychain.action_loggedin", resultBundle);
                }
                handleError(error, true, showLoginForm);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Same guard and lookup as refreshGuestsAt, but it runs RefreshGuestsTask and is tracked by
     * its own task field, so the two kinds of guest refresh do not cancel each other.
     */
    public void refreshGuests(String deviceAddress, int relay, int position) {
        if (deviceAddress == null) {
            LogHelper.logWarning(getClass(), "deviceAddress is null");
            return;
        }
        AppUtils.cancelTask(refreshGuestsTask);
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getApplicationContext());
        String deviceId = dbHelper.getDeviceIdBySerial(deviceAddress);
        dbHelper.close();
        Bundle input = new Bundle();
        input.putString("device_id", deviceId);
        input.putString("device_address", deviceAddress);
        input.putInt("relay", relay);
        input.putInt("position", position);
        refreshGuestsTask = new RefreshGuestsTask();
        refreshGuestsTask.execute(input);
    }

    /**
     * Fetches the guests of one device and relay with getGuests. position comes from the
     * constructor and is echoed in the broadcast. On failure the broadcast still carries the
     * device fields and position, but no "guests" key.
     */
    class RefreshGuestListTask extends AsyncTask<Bundle, Void, Contact[]> {

        private final int position;
        private Exception error;
        private String deviceId;
        private String deviceAddress;
        private int relay;

        public RefreshGuestListTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPostExecute(Contact[] result) {
            super.onPostExecute(result);
            Bundle resultBundle = new Bundle();
            resultBundle.putString("device_id", deviceId);
            resultBundle.putString("device_address", deviceAddress);
            resultBundle.putInt("relay", relay);
            resultBundle.putInt("position", position);
            if (error == null && result != null) {
                resultBundle.putParcelableArray("guests", result);
            } else {
                handleError(error, false, true);
            }
            broadcastAction("io.nold.keychain.action_guest_list_refreshed", resultBundle);
        }

        @Override
        protected Contact[] doInBackground(Bundle... params) {
            Contact[] result = null;
            Bundle request = params[0];
            deviceId = request.getString("device_id", null);
            deviceAddress = request.getString("device_address", null);
            relay = request.getInt("relay", 1);
            NoldApiClient api = new NoldApiClient();
            try {
                result = api.getGuests(deviceId, relay);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Asks the server for the welcome content in the default locale's language code, for example
     * "en". On success the subtitle is cached as the welcome message, the brand is saved, and the
     * full result is broadcast.
     */
    class WelcomeMessageTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = null;

            NoldApiClient api = new NoldApiClient();
            try {
                String currentLanguage = Locale.getDefault().getLanguage();
                LogHelper.logInfo(getClass(), "currentLanguage: " + currentLanguage);
                result = api.getWelcome(currentLanguage);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (error == null && result != null) {
                createHelper().setCachedWelcomeMessage(result.getString("subtitle"));
                createHelper().setCustomAppBrand(result.getString("brand"));
                broadcastAction("io.nold.keychain.action_welcome_message_refreshed", result);
            } else {
                handleError(error, false, false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Sends the messaging token with setDeviceActivation(token, false, false). The outcome,
     * success or error, is not reported anywhere.
     */
    class RegisterPushTokenTask extends AsyncTask<String, Void, Bundle> {

        private Exception error;

        @Override
        protected Bundle doInBackground(String... args) {
            Bundle result = null;
            String token = args[0];

            NoldApiClient api = new NoldApiClient();
            try {
                result = api.setDeviceActivation(token, false, false);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            Bundle resultBundle = new Bundle();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Calls deleteKey unless the operation is 3. On success it flags that devices need a refresh
     * and reloads the device's guest list with position 1. action_delete_guest is always
     * broadcast, echoing the request's "id" value, which is null when that key is absent.
     */
    class GuestOperationTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;
        private String id;
        private String deviceAddress;
        private int relay;
        private int operation;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle request = params[0];
            operation = request.getInt("operation", 0);
            Bundle result = null;
            id = request.getString("id", null);
            String guestId = request.getString("guest_id", null);
            String keyId = request.getString("key_id", null);
            deviceAddress = request.getString("device_address", null);
            relay = request.getInt("relay", 1);
            NoldApiClient api = new NoldApiClient();
            try {
                // operation 3 skips the server call
                if (operation != 3) {
                    result = api.deleteKey(keyId, relay, guestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            Bundle resultBundle = new Bundle();
            if (error == null && result != null) {
                createHelper().setNeedRefreshDevices(true);
                refreshGuestsAt(deviceAddress, relay, 1);
            } else {
                handleError(error, false, true);
            }
            resultBundle.putString("id", id);
            broadcastAction("io.nold.keychain.action_delete_guest", resultBundle);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Calls renewKey through RenewGuestKeyTask. Its result is broadcast as action_guests_invited
     * with an empty bundle.
     */
    public void renewGuestKey(String deviceAddress, int relay, Contact guest) {
        // Looks up the device id through the application context, as removeGuest does. The request
        // carries the guest's key id and uid, which RenewGuestKeyTask passes to renewKey.
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getApplicationContext());
        String deviceId = dbHelper.getDeviceIdBySerial(deviceAddress);
        dbHelper.close();

        Bundle request = new Bundle();
        request.putString("device_id", deviceId);
        request.putString("device_address", deviceAddress);
        request.putString("key_id", guest.getKeyId());
        request.putString("guest_id", guest.getUid());
        request.putInt("relay", relay);
        AppUtils.cancelTask(renewGuestKeyTask);
        renewGuestKeyTask = new RenewGuestKeyTask();
        renewGuestKeyTask.execute(request);
    }


    /**
     * Accepts a guest invitation from a clicked link and drives the download overlay. The guest id
     * and code kept from the request are also the keys used to store the new device locally.
     */
    class AcceptKeyTask extends AsyncTask<Bundle, Void, Bundle> {

        private String guestId;
        private String code;
        private String keyId;
        private Exception error;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = null;
            Bundle request = params[0];
            guestId = request.getString("guest_id");
            code = request.getString("code");
            keyId = request.getString("key_id");

            NoldApiClient api = new NoldApiClient();
            try {
                result = api.acceptInvitation(guestId, code, keyId);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            // The spinning icon is faded out first in both outcomes, so the spinner stops being
            // visible before the success or error state appears.
            keyDownloadIcon.animate().alpha(0f).start();
            if (error == null && result != null) {
                try {
                    AccountPreferences prefs = new AccountPreferences(getSelf());
                    DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
                    // The accepted key is stored both as a database row, replacing or adding it by
                    // guest id and code, and in the device preferences. A visual is saved only
                    // when non-empty, so an empty value does not overwrite an existing one.
                    dbHelper.replaceOrAddDevice(guestId, code, result);
                    dbHelper.close();

                    prefs.saveDevices(new Bundle[]{result});
                    String visual = result.getString("visual");
                    if (visual != null && !visual.isEmpty()) {
                        prefs.setKeychainVisual(visual);
                    }

                    String deviceName = result.getString("device_name");
                    String ownerId = result.getString("owner_id");
                    String image = result.getString("image");

                    keyDownloadIconDone.animate().alpha(1f).start();
                    keyDownloadTitle.setText(AppUtils.getStringRes(MainActivity.this, R.string.brand_new_key, "label"));
                    // The shared-access text is formatted with the owner id first and the device
                    // name second, matching the string resource's placeholders.
                    String accessWith =
                            String.format(getString(R.string.x_shared_access_with_you), ownerId, deviceName);
                    keyDownloadDetail.setText(accessWith);
                    // The privacy text is HTML. LinkMovementMethod makes its links clickable
                    // inside the TextView.
                    Spanned termsText = Html.fromHtml(AppUtils.getStringRes(MainActivity.this, R.string.guest_privacy_policy, "Guest privacy policy"));
                    keyDownloadTerms.setText(termsText);
                    keyDownloadTerms.setMovementMethod(LinkMovementMethod.getInstance());
                    keyDownloadTitle.animate().alpha(1f).setStartDelay(100).start();
                    keyDownloadDetail.animate().alpha(1f).setStartDelay(200).start();
                    keyDownloadCard.animate().alpha(1f).setStartDelay(300).start();
                    keyDownloadName.setText(deviceName);

                    if (!TextUtils.isEmpty(image)) {
                        // Glide loads the device photo with a cross-fade, centre crop and 4-pixel
                        // rounded corners. With no image URL, the photo view keeps what the layout
                        // gives it.
                        com.bumptech.glide.Glide.with(getApplicationContext()).load(image)
                                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                                .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                                        new com.bumptech.glide.load.resource.bitmap.RoundedCorners(4))
                                .into(keyDownloadPhoto);
                    }

                    keyDownloadDone.setVisibility(View.VISIBLE);
                    keyDownloadDone.animate().alpha(1f).start();
                    if (!createHelper().isGuestPolicyCheck()) {
                        keyDownloadTerms.setVisibility(View.VISIBLE);
                        keyDownloadTerms.animate().alpha(1f).start();
                    }

                    keyDownloadTerms.setVisibility(View.VISIBLE);
                    keyDownloadTerms.animate().alpha(1f).start();

                    // Records that the guest policy has been shown. isGuestPolicyCheck reads this
                    // on the next key download.
                    createHelper().setGuestPolicyCheck();

                    broadcastAction("io.nold.keychain.action_device_list_refreshed");
                } catch (Exception e) {
                    showKeyErrorState();
                }
            } else {
                showKeyErrorState();
            }
        }
    }

    /**
     * Renews a guest's key with renewKey. Success flags a device refresh and reloads the guest
     * list with position 1. Failure goes to handleError with retry allowed.
     */
    class RenewGuestKeyTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;
        private String id;
        private String deviceAddress;
        private int relay;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = null;
            Bundle request = params[0];
            id = request.getString("id", null);
            String guestId = request.getString("guest_id", null);
            String keyId = request.getString("key_id", null);
            deviceAddress = request.getString("device_address", null);
            relay = request.getInt("relay", 1);
            NoldApiClient api = new NoldApiClient();
            try {
                result = api.renewKey(keyId, relay, guestId);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            Bundle resultBundle = new Bundle();
            if (error == null && result != null) {
                createHelper().setNeedRefreshDevices(true);
                refreshGuestsAt(deviceAddress, relay, 1);
            } else {
                handleError(error, false, true);
            }
            broadcastAction("io.nold.keychain.action_guests_invited", resultBundle);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Sends one invite for all guests of a device and relay. The result is an array of status
     * bundles, broadcast under "guests_status". The request id is always echoed, so the caller can
     * close its pending state even on failure.
     */
    class SendGuestInvitesTask extends AsyncTask<Bundle, Void, Bundle[]> {

        private Exception error;
        private String id;

        @Override
        protected Bundle[] doInBackground(Bundle... params) {
            Bundle[] result = null;
            Bundle request = params[0];
            id = request.getString("id", null);
            String mode = request.getString("mode", null);
            String deviceId = request.getString("device_id", null);
            request.getString("device_address", null);
            int relay = request.getInt("relay", 1);
            Contact[] guests = (Contact[]) request.getParcelableArray("guests");
            ArrayList<Bundle> recurringTimes = (ArrayList<Bundle>) request.getSerializable("recurrings");
            long startDate = request.getLong("start_ts", 0L);
            long endDate = request.getLong("end_ts", 0L);

            // A non-positive timestamp means no date: 0 gives null and is passed on as an absent
            // start or end. Positive values are formatted as ISO 8601 by AppUtils.
            String startDateIso = startDate <= 0L ? null : AppUtils.formatIso8601(startDate);
            String endDateIso = endDate <= 0L ? null : AppUtils.formatIso8601(endDate);

            // The invite is built in the phone's current language code.
            String languageId = Locale.getDefault().getLanguage();
            NoldApiClient api = new NoldApiClient();
            try {
                result = api.buildGuestInvite(deviceId, relay, languageId, mode, startDateIso, endDateIso, recurringTimes, guests);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle[] results) {
            super.onPostExecute(results);
            Bundle resultBundle = new Bundle();
            if (error == null && results != null) {
                resultBundle.putParcelableArray("guests_status", results);
            } else {
                handleError(error, false, true);
            }
            resultBundle.putString("id", id);
            broadcastAction("io.nold.keychain.action_guests_invited", resultBundle);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Posts the profile bundle unchanged. On success the returned profile is saved under the
     * active account id and broadcast as action_profile_updated. Failures go to handleError with
     * retry allowed.
     */
    class UpdateProfileTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = new Bundle();
            Bundle request = params[0];
            NoldApiClient api = new NoldApiClient();
            try {
                result = api.updateProfile(request);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (error == null && result != null) {
                AccountPreferences prefs = new AccountPreferences(getSelf());
                String accountId = prefs.getActiveAccountId();
                prefs.saveUserInfo(accountId, result);
                broadcastAction("io.nold.keychain.action_profile_updated", result);
            } else {
                handleError(error, false, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    class ChangePasswordTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = new Bundle();
            Bundle request = params[0];
            NoldApiClient api = new NoldApiClient();
            try {
                result = api.changePassword(request);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (error == null && result != null) {
                broadcastAction("io.nold.keychain.action_password_changed", result);
            } else {
                handleError(error, false, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Works on a clone of the request, so the task's copy is not shared with the caller's bundle.
     * The address and the cloned request are kept for onPostExecute.
     */
    class RenameDeviceTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;
        private Bundle request;
        private String deviceAddress;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = new Bundle();
            request = (Bundle)params[0].clone();

            NoldApiClient api = new NoldApiClient();
            try {
                deviceAddress = request.getString("device_address");
                String deviceId = request.getString("device_id");
                int relay = request.getInt("relay");
                String deviceName = request.getString("device_name");
                result = api.renameDevice(deviceId, relay, deviceName);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            // The "Saving..." dialog from renameDevice is dismissed before either outcome is
            // handled.
            AppUtils.dismissDialog(MainActivity.this.progressDialog);
            Bundle resultBundle = new Bundle();
            if (error == null && result != null) {
                String deviceId = AppUtils.getString(result, "device_id", null);
                int relay = AppUtils.getInt(result, "relay", 0);
                String deviceName = AppUtils.getString(result, "device_name", null);
                resultBundle.putString("device_id", deviceId);
                resultBundle.putInt("relay", relay);
                resultBundle.putString("device_name", deviceName);

                // The new name is stored in preferences under the address from the request, with
                // the relay and name the server returned. action_device_name_changed carries the
                // server's device id, relay (0 when missing) and name.
                createHelper().setDeviceName(deviceAddress, relay, deviceName);
                broadcastAction("io.nold.keychain.action_device_name_changed", resultBundle);
            } else {
                String deviceId = request.getString("device_id");
                int relay = request.getInt("relay");
                resultBundle.putString("device_id", deviceId);
                resultBundle.putInt("relay", relay);

                handleError(error, false, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Uploads the image for a device and relay. On success the database image column is updated
     * from the result's device_id, relay and image. There is no broadcast, so any screen showing
     * the image must reload from the database.
     */
    class UpdateDeviceImageTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;
        private Bundle request;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = new Bundle();
            request = (Bundle)params[0].clone();
            NoldApiClient api = new NoldApiClient();
            try {
                String deviceId = request.getString("device_id");
                int relay = request.getInt("relay");
                String deviceImage = request.getString("device_image");
                result = api.uploadDeviceImage(deviceId, relay, deviceImage);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (error == null && result != null) {
                String deviceId = AppUtils.getString(result, "device_id", null);
                int relay = AppUtils.getInt(result, "relay", 0);
                String deviceImage = AppUtils.getString(result, "image", null);
                DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
                dbHelper.updateDeviceImage(deviceId, relay, deviceImage);
                dbHelper.close();
            } else {
                handleError(error, false, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }

    /**
     * Sends a clone of the request to deleteDeviceRelay and keeps the original.
     * action_device_deleted then broadcasts the original device_id and relay.
     */
    class DeleteDeviceTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception error;
        private Bundle request;

        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle result = new Bundle();
            request = params[0];
            Bundle requestCopy = (Bundle) request.clone();
            NoldApiClient api = new NoldApiClient();
            try {
                result = api.deleteDeviceRelay(requestCopy);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (error == null && result != null) {
                String deviceId = result.getString("device_id");
                int relay = result.getInt("relay");
                DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getSelf());
                // The address is read before the row is deleted, because it comes from that row.
                // It is needed afterwards to clear the device preferences.
                String serial = dbHelper.getSerialByDeviceId(deviceId);
                dbHelper.deleteDevice(deviceId, relay);
                dbHelper.close();

                AccountPreferences prefs = createHelper();
                prefs.clearDevice(serial, relay);

                // The toast text is a fixed English string, unlike the localised key_removed text
                // used by deleteDeviceLocally.
                AppUtils.makeToast(getSelf(), "Device deleted").show();
                broadcastAction("io.nold.keychain.action_device_deleted", request);
            } else {
                handleError(error, false, true);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            error = null;
        }
    }
}
