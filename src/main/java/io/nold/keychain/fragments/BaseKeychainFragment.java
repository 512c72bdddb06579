/*
 * Serves as the base for the keychain app's screens. It keeps one key's context (device address,
 * account id, relay, key id and workflow), taken from fragment arguments or saved state. Between
 * onStart and onStop it registers receivers that turn BLE controller broadcasts and in-app local
 * broadcasts into calls on overridable hooks, almost all of them empty here, so a subclass
 * overrides only the events it reacts to. It also sets the toolbar title on resume, shows picker
 * and input dialogs targeted back at the fragment with request codes, and routes the toolbar home
 * button back to the current page. Most helpers assume the host activity is a MainActivity.
 */
package io.nold.keychain.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.nold.ble.BleEventListener;
import io.nold.ble.BleEventReceiver;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.dialogs.DatePickerFragment;
import io.nold.keychain.dialogs.NfcWriteDialogFragment;
import io.nold.keychain.dialogs.DelayDialogFragment2;
import io.nold.keychain.dialogs.TextInputDialogFragment;
import io.nold.keychain.dialogs.TimePickerDialogFragment;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.StepPagerAdapter;
import io.nold.keychain.model.Contact;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Implements BleEventListener so that the BleEventReceiver in globalReceiver can call back into
 * it. All the listener methods here have empty bodies, and subclasses fill in only the ones they
 * need.
 */
public abstract class BaseKeychainFragment extends androidx.fragment.app.Fragment implements BleEventListener {

	/**
	 * Cached in onCreate from the App's controller. Subclasses should go through
	 * getDeviceManager(), which refills the cache if it is still null.
	 */
	private NoldBleController deviceManager;

    /**
     * The per-key context fields are set in onCreate from the arguments first and then from saved
     * state. They are written back under the same keys by onSaveInstanceState and saveState, so a
     * key renamed in one place has to be renamed in all three.
     */
    protected String deviceAddress;
    protected String accountId;
    protected int relay;
    protected KeyId keyId;
	protected String workflow;

	/**
	 * A device with no LOCATION_MODE setting falls back to LOCATION_MODE_OFF and so counts as
	 * disabled. Any mode other than off counts as enabled.
	 */
	private boolean isLocationEnabled(Context context) {
		int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		return (mode != Settings.Secure.LOCATION_MODE_OFF);
	}

	/**
	 * Chooses the toolbar title with exact class equality rather than instanceof. A subclass of
	 * one of the listed fragments therefore keeps titleRes at 0, and the toolbar keeps whatever
	 * title it already had.
	 */
	@Override
	public void onResume() {
		AppUtils.logDebug(getClass(), "onResume");
		super.onResume();
		// 0 is the "no title" marker tested below, since 0 is never used as a valid resource id.
		int titleRes = 0;

		if(KeychainFragment.class.equals(getClass())) {
			titleRes = R.string.title_keychain;
		} else if(SearchDevicesFragment.class.equals(getClass())) {
			titleRes = R.string.title_search_devices;
		} else if(ActivateDeviceFragment.class.equals(getClass())) {
			titleRes = R.string.title_activate_device;
		} else if(SettingsFragment.class.equals(getClass())) {
			titleRes = R.string.title_app_settings;
		} else if(ConfirmEmailFragment.class.equals(getClass())) {
			titleRes = R.string.title_confirm_email;
		} else if(ForgotPasswordFragment.class.equals(getClass())) {
			titleRes = R.string.title_forgot;
		} else if(LoginFragment.class.equals(getClass())) {
			titleRes = R.string.title_login;
		} else if(RegisterFragment.class.equals(getClass())) {
			titleRes = R.string.title_register;
		} else if(SetDevicePhotoFragment.class.equals(getClass())) {
			titleRes = R.string.title_set_device_photo;
		} else if(SetDeviceNameFragment.class.equals(getClass())) {
			titleRes = R.string.title_set_device_name;
		} else if(StartFragment.class.equals(getClass())) {
			titleRes = R.string.title_start;
		} else if(DeviceSettingsFragment.class.equals(getClass())) {
			titleRes = R.string.title_device_settings;
		} else if(ConfigurationCompleteFragment.class.equals(getClass())) {
			titleRes = R.string.title_configuration_complete;
		} else if(GuestsFragment.class.equals(getClass())) {
			titleRes = R.string.title_guests_manager;
		} else if(ShareAccessFragment.class.equals(getClass())) {
			titleRes = R.string.title_share_access;
		} else if(AddGuestFragment.class.equals(getClass())) {
			titleRes = R.string.title_add_guest;
		} else if(GuestDetailFragment.class.equals(getClass())) {
			titleRes = R.string.title_guest_detail;
		} else if(KeySettingsFragment.class.equals(getClass())) {
			titleRes = R.string.title_key_settings;
		}

		if(titleRes != 0) {
			String title = AppUtils.getFragmentStringRes(this, titleRes, "Toolbar title");
			// Depends on the host being a MainActivity, because getMainActivity() returns null for
			// any other activity.
			getMainActivity().setTitle(title);
		}

		AppUtils.checkPageClasses(getClass(), KeychainFragment.class, GuestsFragment.class);
		AppUtils.checkPageClasses(getClass(), StartFragment.class);
	}
	/**
	 * Runs after super.onDestroy(), and asks the activity to hide its selection UI by passing
	 * View.GONE. The activity must still be a MainActivity at this point.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.logDebug(getClass(), "onDestroy");

		getMainActivity().onSelectionChanged(View.GONE);
	}
	@Override
	public void onBleRestarted() {

	}

	/**
	 * Forwards BLE broadcasts to the BleEventListener overrides below. It is registered for both
	 * system and local broadcasts in onStart().
	 */
	protected final BroadcastReceiver globalReceiver = new BleEventReceiver(this);

	/**
	 * Dispatches on the action string to one protected hook per action. An action handled here
	 * must also be added to the filter built in onStart(), or it never arrives. A null intent gives a
	 * null action, which matches no branch because equals is called on the literal.
	 */
	protected final BroadcastReceiver localReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;

			if(intent != null) {
				action = intent.getAction();
			}

			// The extras are read once up front for the branches that use the AppUtils getters.
			// Other branches read straight from the intent with getXxxExtra, so both styles appear
			// below.
			Bundle extras = AppUtils.getExtras(intent);

			if("io.nold.keychain.action_camera_permission_added".equals(action)) {
				// Each permission branch treats a missing "granted" extra as false, so a malformed
				// broadcast reports the permission as denied.
				boolean granted = intent.getBooleanExtra("granted", false);
				onCameraPermission(granted);
			} else if("io.nold.keychain.action_location_permission_added".equals(action)) {
				boolean granted = intent.getBooleanExtra("granted", false);
				onLocationPermission(granted);
			} else if("io.nold.keychain.action_read_contacts_permission_added".equals(action)) {
				final boolean granted = intent.getBooleanExtra("granted", false);
				onReadContactsPermission(granted);
			} else if("io.nold.keychain.action_read_storage_permission_added".equals(action)) {
				boolean granted = intent.getBooleanExtra("granted", false);
				onReadStoragePermission(granted);
			} else if("io.nold.keychain.action_fab_pressed".equals(action)) {
				onFabPressed();
			} else if("io.nold.keychain.action_reload_keychain".equals(action)) {
				onReloadKeychain();
			} else if("io.nold.keychain.action_key_exported".equals(action)) {
				// These popup and export branches read "key_id" from the intent directly. The
				// later branches fetch it from the extras bundle through AppUtils with a null
				// default.
				KeyId keyId = intent.getParcelableExtra("key_id");

				onKeyExported(keyId);
			} else if("io.nold.keychain.action_get_logs".equals(action)) {
				KeyId keyId = intent.getParcelableExtra("key_id");

				onLogsRequested(keyId);
			} else if("io.nold.keychain.action_press_popup_settings".equals(action)) {
				KeyId keyId = intent.getParcelableExtra("key_id");
				Bundle deviceExtras = intent.getBundleExtra("device");

				onKeySettingsPressed(keyId, deviceExtras);
			} else if("io.nold.keychain.action_press_popup_share".equals(action)) {
				KeyId keyId = intent.getParcelableExtra("key_id");
				Bundle deviceExtras = intent.getBundleExtra("device");

				onPopupShare(keyId, deviceExtras);
			} else if("io.nold.keychain.action_press_popup_open".equals(action)) {
				KeyId keyId = intent.getParcelableExtra("key_id");

				onPopupOpen(keyId);
			} else if("io.nold.keychain.action_press_popup_delete".equals(action)) {
				KeyId keyId = intent.getParcelableExtra("key_id");
				Bundle deviceExtras = intent.getBundleExtra("device");

				onPopupDelete(keyId, deviceExtras);
			} else if("io.nold.keychain.action_press_popup_local_open".equals(action)) {
				KeyId keyId = intent.getParcelableExtra("key_id");

				onPopupLocalOpen(keyId);
			} else if("io.nold.keychain.action_registered".equals(action)) {
				onRegistered();
			} else if("io.nold.keychain.action_key_added".equals(action)) {
				onKeyAdded();
			} else if("io.nold.keychain.action_loggedin".equals(action)) {
				// -1 means the broadcast did not say whether the account is verified. Subclasses
				// can use it to tell "unknown" apart from a real value.
				int verified = AppUtils.getInt(extras, "verified", -1);
				onLoggedIn(verified);
			} else if("io.nold.keychain.action_email_verified".equals(action)) {
				onEmailVerified();
			} else if("io.nold.keychain.action_edit".equals(action)) {
				onEdit();
			} else if("io.nold.keychain.action_done".equals(action)) {
				onDone();
			} else if("io.nold.keychain.action_delete_guest".equals(action)) {
				onDeleteGuest();
			} else if("io.nold.keychain.action_invite_guest".equals(action)) {
				onInviteGuest();
			} else if("io.nold.keychain.action_revoke_access".equals(action)) {
				onRevokeAccess();
			} else if("io.nold.keychain.action_ble_manager_exception".equals(action)) {
				String message = intent.getStringExtra("message");
				Bundle deviceExtras = intent.getBundleExtra("extras");

				onBleManagerException(message, deviceExtras);
			} else if("io.nold.keychain.action_selected_item_changed".equals(action)) {
				int index = intent.getIntExtra("index", 0);
				onSelectedItemChanged(index);
			} else if("io.nold.keychain.action_nold_device_found".equals(action)) {
				// The "device_address" extra is passed into the deviceId parameter. The hook's
				// argument order is name, address, model number, rssi, and model number and rssi
				// default to 0 when absent.
				String deviceId = intent.getStringExtra("device_address");
				int modelNumber = intent.getIntExtra("model_number", 0);
				int rssi = intent.getIntExtra("rssi", 0);
				String deviceName = intent.getStringExtra("device_name");
				onNoldDeviceFound(deviceName, deviceId, modelNumber, rssi);
			} else if("io.nold.keychain.action_unknown_device_found".equals(action)) {
				String deviceId = intent.getStringExtra("device_address");
				int modelNumber = intent.getIntExtra("model_number", 0);
				int rssi = intent.getIntExtra("rssi", 0);
				String deviceName = intent.getStringExtra("device_name");
				onUnknownDeviceFound(deviceName, deviceId, modelNumber, rssi);
			} else if("io.nold.keychain.action_device_list_refreshed".equals(action)) {

				onDeviceListRefreshed();
			} else if("io.nold.keychain.action_guest_page_active".equals(action)) {
				int position = AppUtils.getInt(extras, "position", -1);
				onGuestPageActive(position);
			} else if("io.nold.keychain.action_guest_list_refreshed".equals(action)) {
				// "guests" is read from the extras bundle itself rather than through AppUtils.
				// device_address defaults to null and relay defaults to 0.
				Contact[] guests = (Contact[]) extras.getParcelableArray("guests");
				String deviceAddress = AppUtils.getString(extras, "device_address", null);
				int relay = AppUtils.getInt(extras, "relay", 0);
				onGuestListRefreshed(deviceAddress, relay, guests);
			} else if("io.nold.keychain.action_device_deleted".equals(action)) {
				onDeviceDeleted();
			} else if("io.nold.keychain.action_error_register".equals(action)) {
				String error = AppUtils.getString(extras, "error", null);
				String message = AppUtils.getString(extras, "message", null);
				onRegisterError(error, message);
			} else if("io.nold.keychain.action_error_login".equals(action)) {
				String error = AppUtils.getString(extras, "error", null);
				String message = AppUtils.getString(extras, "message", null);
				onLoginError(error, message);
			} else if("io.nold.keychain.action_error_setup".equals(action)) {
				// The hook receives lastState (-1 when absent) together with the whole extras
				// bundle, so a subclass can read any other error detail it needs.
				int lastState = AppUtils.getInt(extras, "lastState", -1);
				onSetupError(lastState, extras);
			} else if("io.nold.keychain.action_key_expired".equals(action)) {
				KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
				onKeyExpired(keyId);
			} else if("io.nold.keychain.action_scan_timeout".equals(action)) {
				KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
				onScanTimeout(keyId);
			} else if("io.nold.keychain.action_disconnected".equals(action)) {
				KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
				onKeyDisconnected(keyId);
			} else if("io.nold.keychain.action_profile_updated".equals(action)) {
				// Each profile field falls back to the value stored for the active account, so a
				// broadcast overrides only the fields it carries. For example, a broadcast holding
				// only "email" gives the hook that new email plus the stored first, last and full
				// names, with verified taken from preferences (or -1 if none is stored).
				AccountPreferences accountPreferences = getMainActivity().createHelper();
				String accountId = accountPreferences.getActiveAccountId();
				String firstName = AppUtils.getString(extras, "first_name", accountPreferences.getFirstName(accountId, ""));
				String lastName = AppUtils.getString(extras, "last_name", accountPreferences.getLastName(accountId, ""));
				String fullName = AppUtils.getString(extras, "full_name", accountPreferences.getFullName(accountId, ""));
				String email = AppUtils.getString(extras, "email", accountPreferences.getEmail(accountId, ""));
				int verified = AppUtils.getInt(extras, "verified", accountPreferences.getVerified(accountId, -1));
				onProfileUpdatedWithVerified(accountId, email, firstName, lastName, fullName, verified);
			} else if("io.nold.keychain.action_guests_invited".equals(action)) {
				String id = AppUtils.getString(extras, "id", null);
				Parcelable[] guestStatuses = AppUtils.getParcelableArray(extras, "guests_status", null);
				onGuestsInvited(id, (Bundle[]) guestStatuses);
			} else if("io.nold.keychain.action_firmware_info_downloaded".equals(action)) {
				onFirmwareInfoDownloaded();
			} else if("io.nold.keychain.action_new_firmware_downloaded".equals(action)) {
				// The firmware id defaults to 0 when "fwid" is missing. It is passed into the
				// hook's parameter as it stands.
				int firmwareId = AppUtils.getInt(extras, "fwid", 0);
				onNewFirmwareDownloaded(firmwareId);
			} else if("io.nold.keychain.action_password_changed".equals(action)) {
				onPasswordChanged();
			} else if("io.nold.keychain.action_download_new_puk".equals(action)) {
				onDownloadNewPuk();
			} else if("io.nold.keychain.action_new_puk_downloaded".equals(action)) {
				onNewPukDownloaded();
			} else if("io.nold.keychain.action_new_pin_confirmed".equals(action)) {
				onNewPinConfirmed();
			} else if("io.nold.keychain.action_device_name_changed".equals(action)) {
				// The hook receives device_address, device_id, relay and the new device_name in that
				// order, matching its parameter names.
				String deviceAddress = AppUtils.getString(extras, "device_address", "");
				String deviceId = AppUtils.getString(extras, "device_id", "");
				int relay = AppUtils.getInt(extras, "relay", 0);
				String deviceName = AppUtils.getString(extras, "device_name", "");
				onDeviceNameChanged(deviceAddress, deviceId, relay, deviceName);
			} else if("io.nold.keychain.action_new_puk_confirmed".equals(action)) {
				onNewPukConfirmed();
			} else if("io.nold.keychain.action_wrong_pin".equals(action)) {
				KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
				onWrongPin(keyId);
			} else if("io.nold.keychain.action_puk_writed".equals(action)) {
				KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
				onPukWritten(keyId);
			} else if("io.nold.keychain.action_get_pin_for_online_key".equals(action)) {
				KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
				String message = AppUtils.getString(extras, "message", null);
				boolean isSetPinError = AppUtils.getBoolean(extras, "error", false);
				onPinForOnlineKey(keyId, message, isSetPinError);
			} else if("io.nold.keychain.action_pool_mode".equals(action)) {
				KeyId keyId = (KeyId) AppUtils.getParcelable(extras, "key_id", null);
				// "battery_low" arrives as -1 when the broadcast does not carry it.
				int batteryLow = AppUtils.getInt(extras, "battery_low", -1);
				onPoolModeChanged(keyId, batteryLow);
			} else if("io.nold.keychain.action_select_account".equals(action)) {
				// This is read as a long with getLongExtra, unlike the String accountId field, and
				// a missing extra gives 0.
				long accountId = intent.getLongExtra("account_id", 0);
				onAccountSelected(accountId);
			} else if("io.nold.keychain.action_welcome_message_refreshed".equals(action)) {
				String title = AppUtils.getString(extras, "title", null);
				String subtitle = AppUtils.getString(extras, "subtitle", null);
				onWelcomeMessageRefreshed(title, subtitle);
			} else if("io.nold.keychain.action_nfc_setup_done".equals(action)) {
				onNfcSetupDone();
			} else if("io.nold.keychain.action_nfc_setup_fail".equals(action)) {
				onNfcSetupFail();
			}
		}
	};

	/**
	 * The following empty protected hooks are called only from localReceiver, one per action.
	 * Overriding one has no effect unless the matching action is still in the filter built in
	 * onStart().
	 */
	protected void onNfcSetupDone() {

	}

	protected void onNfcSetupFail() {

	}

	protected void onKeyAdded() {

	}

	protected void onDone() {

	}

	protected void onEdit() {

	}

	protected void onFirmwareInfoDownloaded() {

	}

	protected void onEmailVerified() {

	}

	protected void onNewPinConfirmed() {

	}

	protected void onRevokeAccess() {

	}

	protected void onDeleteGuest() {

	}

	protected void onInviteGuest() {

	}

	protected void onPasswordChanged() {

	}

	protected void onDeviceListRefreshed() {

	}

	protected void onRegistered() {

	}

	protected void onReloadKeychain() {

	}

	protected void onFabPressed() {

	}

	/**
	 * The hour and minute go to the picker as "hour_of_day" and "minute". Targeting this fragment
	 * with requestCode routes the picker's result back to this fragment's onActivityResult.
	 */
	protected void showTimePicker(int initialHour, int initialMinute, int requestCode, String tag) {
		TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt("hour_of_day", initialHour);
		args.putInt("minute", initialMinute);
		newFragment.setArguments(args);
		newFragment.setTargetFragment(this, requestCode);
		newFragment.show(getFragmentManager(), tag);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The log line records the codes and whether data was present, before any branch runs.
		AppUtils.logClassFormat(getClass(), "onActivityResult requestCode: %d; resultCode: %d; data is%s null", new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data != null?" not":""});
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = AppUtils.getExtras(data);

		if(requestCode != 170) {
			// Request code 174 carries registration-style credentials. They are repackaged for
			// login, and a missing email or password becomes an empty string rather than null.
			if(requestCode == 174) {
				Bundle loginCredentials = new Bundle();
				String email = AppUtils.getString(extras, "email", "");
				String password = AppUtils.getString(extras, "password", "");
				// The key changes here: the "email" value is passed on under "username", which is
				// what the login bundle uses.
				loginCredentials.putString("username", email);
				loginCredentials.putString("password", password);
				getMainActivity().loginWithCredentials(loginCredentials);
			}
		} else {
			Calendar c = Calendar.getInstance();
			String time = DateFormat.getTimeInstance(DateFormat.MEDIUM, App.getInstance().getAppLocale()).format(c.getTime());
		}

	}

	/**
	 * Splits a minutes-since-midnight value into hour and minute. For example, 135 gives 2 and 15,
	 * and 1439 gives 23 and 59. Any negative input sends -1 for both, so the picker gets no
	 * initial time.
	 */
	protected void showTimePickerFromMinutes(int minutes, int requestCode, String tag) {
		int initialHour = -1;
		int initialMinute = -1;
		if(minutes >= 0) {
			initialHour = minutes / 60;
			initialMinute = minutes % 60;
		}

		showTimePicker(initialHour, initialMinute, requestCode, tag);
	}

	/**
	 * The caller's requestCode travels inside the "id" argument, while the target request code is
	 * always 171. Results therefore arrive under 171, and the dialog's own arguments say which
	 * field they belong to.
	 */
	protected void showDatePicker(int requestCode, long timestamp) {
		DatePickerFragment newFragment = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("id", requestCode);
		args.putLong("timestamp", timestamp);
		newFragment.setArguments(args);
		newFragment.setTargetFragment(this, 171);
		newFragment.show(getFragmentManager(), "date_picker");
	}

	protected void onSetupError(int lastState, Bundle errorExtras) {
	}

	/**
	 * Returns null unless getActivity() is a MainActivity.
	 */
	public MainActivity getMainActivity() {
		return (MainActivity)(getActivity() != null && getActivity() instanceof  MainActivity ?getActivity():null);
	}
	/**
	 * Uses the App singleton when getActivity() is null.
	 */
	public App getApp() {
		return (App)(getActivity() == null?App.getInstance():getActivity().getApplication());
	}

	protected void onAccountSelected(long accountId) {
	}

	@Override
	public void onInitialized(Bundle extras) {
	}

	@Override
	public void onBleStateChanged(Bundle extras, int state, int previousState) {
	}

	@Override
	public void onAdapterStateChanged(Bundle extras, int state, int previousState) {

	}

	@Override
	public void onScanningFailed(Bundle extras, String message) {

	}

	@Override
	public void onBatteryChanged(Bundle extras, int level, int scale, int voltage, int temperature) {

	}

	@Override
	public void onDeviceDisconnected(Bundle extras, BluetoothDevice gatt) {

	}

	@Override
	public void onScanStarted(Bundle extras) {
	}

	@Override
	public void onConnectionStateChanged(Bundle extras, BluetoothDevice device, int state, int newState) {

	}

	@Override
	public void onInitializingFailed(Bundle extras, String error) {

	}

	@Override
	public void onCommandFailed(Bundle extras, String command, int errorCode, String error, int length) {

	}

	public void onBondStateChanged(Bundle extras, int command, int errorCode) {

	}

	@Override
	public void onCommandDone(Bundle extras, String command, int commandCode, String responseCode, int responseLength, int otaStatus) {
	}

	@Override
	public void onDeviceFound(Bundle extras, String deviceName, int deviceRssi, String scanRecord, int identifier, int otaStatus) {

	}

	/**
	 * Writes the keys that onCreate(Bundle) reads back. Null strings and a null keyId are skipped, but
	 * relay is always written, including 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppUtils.logDebug(getClass(), "onSaveInstanceState");
		if(deviceAddress != null) {
			outState.putString("device_address", deviceAddress);
		}

		if(accountId != null) {
			outState.putString("account_id", accountId);
		}

		outState.putInt("relay", relay);
		if(keyId != null) {
			outState.putParcelable("key_id", keyId);
		}

		if(workflow != null) {
			outState.putString("workflow", workflow);
		}

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logDebug(getClass(), "onCreate");
		// Without this, onOptionsItemSelected would not receive the toolbar home item that leads
		// to saveKeyAndFinish().
		setHasOptionsMenu(true);
		setRetainInstance(false);
		deviceManager = getApp().getDeviceManager();
		deviceAddress = AppUtils.getString(getArguments(), savedInstanceState, "device_address", null);
		// accountId defaults to "" rather than null, which is why the fill-in below tests it with
		// TextUtils.isEmpty.
		accountId = AppUtils.getString(getArguments(), savedInstanceState, "account_id", "");
		relay = AppUtils.getInt(getArguments(), savedInstanceState, "relay", 0);
		keyId = (KeyId) AppUtils.getParcelable(getArguments(), savedInstanceState, "key_id", new KeyId(deviceAddress, accountId, relay));

		if(keyId != null) {
			if(TextUtils.isEmpty(deviceAddress)) {
				deviceAddress = keyId.getDeviceAddress();
			}
			// A relay of 0 or below counts as unset, so a stored 0 is replaced by the key's relay.
			if(relay <= 0) {
				relay = keyId.getRelay();
			}
			if(TextUtils.isEmpty(accountId)) {
				accountId = keyId.getAccountId();
			}
		}

		workflow = AppUtils.getString(getArguments(), savedInstanceState, "workflow", null);
		// This needs an attached activity; getActivity() is used without a null check.
		getActivity().getWindow().setBackgroundDrawableResource(R.color.gray_f4f5f7);
	}

	protected void onPukWritten(KeyId keyId) {
	}

	protected void onPopupShare(KeyId keyId, Bundle deviceExtras) {

	}

	protected void onLoginError(String error, String message) {

	}

	protected void onRegisterError(String error, String message) {

	}

	protected void onProfileUpdatedWithVerified(String accountId, String email, String firstName, String lastName, String fullName, int verified) {
	}

	/**
	 * showTextInput and showNumberInput make the fragment returned here the dialog's target,
	 * together with the request code.
	 */
	protected abstract BaseKeychainFragment getSelf();

	/**
	 * Passing 0 as the input type leaves "input_type" out of the arguments, so the dialog uses its
	 * own default.
	 */
	protected void showTextInputDefault(String title, String content, int requestCode, String tag) {
		showTextInput(title, content, requestCode, tag, 0);
	}

	protected void showTextInput(String title, String content, int requestCode, String tag, int inputType) {
		TextInputDialogFragment newFragment = new TextInputDialogFragment();
		Bundle args = new Bundle();
		args.putString("hint", title);
		args.putString("default", content);
		if(inputType != 0) {
			args.putInt("input_type", inputType);
		}

		newFragment.setArguments(args);
		// Unlike showTimePicker, this uses getSelf() as the target, so a subclass decides which
		// fragment receives the result.
		newFragment.setTargetFragment(getSelf(), requestCode);
		newFragment.show(getFragmentManager(), tag);
	}

	/**
	 * This override, together with onCreateView, onActivityCreated and onViewStateRestored, only
	 * logs whether saved state is present and then defers to super.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		AppUtils.logClassFormat(getClass(), "onViewCreated savedInstanceState is%s null", new Object[]{savedInstanceState != null?" not":""});
		super.onViewCreated(view, savedInstanceState);
	}

	protected void onKeyExported(KeyId keyId) {
	}

	protected void onLogsRequested(KeyId keyId) {
	}

	protected void onPopupDelete(KeyId keyId, Bundle deviceExtras) {
	}

	protected void onPopupOpen(KeyId keyId) {

	}

	protected void onPopupLocalOpen(KeyId keyId) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppUtils.logClassFormat(getClass(), "onCreateView savedInstanceState is%s null", new Object[]{savedInstanceState != null?" not":""});
		// Returns whatever the base Fragment gives, so a subclass that shows a layout must inflate
		// it in its own override.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void onSelectedItemChanged(int lastSelectedItem) {

	}

	protected void onUnknownDeviceFound(String deviceName, String deviceId, int modelNumber, int deviceRssi) {

	}

	protected void onWelcomeMessageRefreshed(String title, String subtitle) {
	}

	protected void onNoldDeviceFound(String deviceName, String deviceId, int modelNumber, int deviceRssi) {

	}

	// Asks the user to turn on location services when they are disabled
	protected void onScanTimeout(KeyId keyId) {
		// When location is on, a scan timeout shows nothing here. The negative button has a null
		// listener, so it only dismisses the dialog.
		if(!isLocationEnabled(getActivity())) {
			new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
					.setTitle(R.string.location_access_not_enabled)
					.setMessage(R.string.message_location_permission_desc)
					.setPositiveButton(R.string.location_access_not_enabled_cta, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The action string is the one behind
							// Settings.ACTION_LOCATION_SOURCE_SETTINGS, which opens the system
							// location settings screen.
							BaseKeychainFragment.this.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
						}
					})
					.setNegativeButton(R.string.dialog_btn_No, null)
					.show();
		}
	}

	protected void onDeviceDeleted() {

	}

	protected void onKeyDisconnected(KeyId keyId) {
	}

	protected void onBleManagerException(String message, Bundle extras) {

	}

	protected void onDeviceNameChanged(String deviceAddress, String deviceId, int relay, String deviceName) {

	}

	protected void onNewPukConfirmed() {

	}

	protected void onWrongPin(KeyId keyId) {

	}

	protected void onLoggedIn(int verified) {

	}

	protected void onNewFirmwareDownloaded(int error) {

	}

	@Override
	public void onStart() {
		AppUtils.logDebug(getClass(), "onStart");
		super.onStart();
		getPageNavigator().isCurrentPageEmpty();
		// These actions are delivered only through LocalBroadcastManager, so a hook fires only for
		// broadcasts sent in-process through that manager, never for system-wide ones.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("io.nold.keychain.action_camera_permission_added");
		intentFilter.addAction("io.nold.keychain.action_location_permission_added");
		intentFilter.addAction("io.nold.keychain.action_read_contacts_permission_added");
		intentFilter.addAction("io.nold.keychain.action_read_storage_permission_added");
		intentFilter.addAction("io.nold.keychain.action_fab_pressed");
		intentFilter.addAction("io.nold.keychain.action_reload_keychain");
		intentFilter.addAction("io.nold.keychain.action_key_exported");
		intentFilter.addAction("io.nold.keychain.action_get_logs");
		intentFilter.addAction("io.nold.keychain.action_press_popup_share");
		intentFilter.addAction("io.nold.keychain.action_press_popup_settings");
		intentFilter.addAction("io.nold.keychain.action_press_popup_open");
		intentFilter.addAction("io.nold.keychain.action_press_popup_delete");
		intentFilter.addAction("io.nold.keychain.action_press_popup_local_open");
		intentFilter.addAction("io.nold.keychain.action_select_account");
		intentFilter.addAction("io.nold.keychain.action_registered");
		intentFilter.addAction("io.nold.keychain.action_loggedin");
		intentFilter.addAction("io.nold.keychain.action_selected_item_changed");
		intentFilter.addAction("io.nold.keychain.action_nold_device_found");
		intentFilter.addAction("io.nold.keychain.action_unknown_device_found");
		intentFilter.addAction("io.nold.keychain.action_device_list_refreshed");
		intentFilter.addAction("io.nold.keychain.action_device_deleted");
		intentFilter.addAction("io.nold.keychain.action_error_login");
		intentFilter.addAction("io.nold.keychain.action_error_register");
		intentFilter.addAction("io.nold.keychain.action_profile_updated");
		intentFilter.addAction("io.nold.keychain.action_password_changed");
		intentFilter.addAction("io.nold.keychain.action_guests_invited");
		intentFilter.addAction("io.nold.keychain.action_revoke_access");
		intentFilter.addAction("io.nold.keychain.action_delete_guest");
		intentFilter.addAction("io.nold.keychain.action_invite_guest");
		intentFilter.addAction("io.nold.keychain.action_guest_page_active");
		intentFilter.addAction("io.nold.keychain.action_email_verified");
		intentFilter.addAction("io.nold.keychain.action_edit");
		intentFilter.addAction("io.nold.keychain.action_done");
		intentFilter.addAction("io.nold.keychain.action_error_setup");
		intentFilter.addAction("io.nold.keychain.action_key_expired");
		intentFilter.addAction("io.nold.keychain.action_firmware_info_downloaded");
		intentFilter.addAction("io.nold.keychain.action_new_firmware_downloaded");
		intentFilter.addAction("io.nold.keychain.action_key_added");
		intentFilter.addAction("io.nold.keychain.action_scan_timeout");
		intentFilter.addAction("io.nold.keychain.action_disconnected");
		intentFilter.addAction("io.nold.keychain.action_ble_manager_exception");
		intentFilter.addAction("io.nold.keychain.action_device_name_changed");
		intentFilter.addAction("io.nold.keychain.action_wrong_pin");
		intentFilter.addAction("io.nold.keychain.action_puk_writed");
		intentFilter.addAction("io.nold.keychain.action_new_pin_confirmed");
		intentFilter.addAction("io.nold.keychain.action_download_new_puk");
		intentFilter.addAction("io.nold.keychain.action_new_puk_downloaded");
		intentFilter.addAction("io.nold.keychain.action_new_puk_confirmed");
		intentFilter.addAction("io.nold.keychain.action_guest_list_refreshed");
		intentFilter.addAction("io.nold.keychain.action_get_pin_for_online_key");
		intentFilter.addAction("io.nold.keychain.action_pool_mode");
		intentFilter.addAction("io.nold.keychain.action_welcome_message_refreshed");
		intentFilter.addAction("io.nold.keychain.action_nfc_setup_done");
		intentFilter.addAction("io.nold.keychain.action_nfc_setup_fail");
		// globalReceiver is registered twice, once with the system for the controller's system
		// actions and once locally for its local actions. onStop() must undo all three registrations.
		// These are held by the application context, which outlives the fragment.
		getActivity().getApplicationContext().registerReceiver(globalReceiver, NoldBleController.createSystemIntentFilter());
		// The same receiver object is registered with two separate mechanisms. Each registration
		// needs its own unregister call in onStop().
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(globalReceiver, NoldBleController.createBleIntentFilter());
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(localReceiver, intentFilter);
	}

	protected void onLocationPermission(boolean granted) {
	}

	protected void onCameraPermission(boolean granted) {
	}

	protected void onReadContactsPermission(boolean granted) {
	}

	protected void onReadStoragePermission(boolean granted) {
	}

	protected void onPinForOnlineKey(KeyId keyId, String errorMessage, boolean isSetPinError) {

	}

	protected void onPoolModeChanged(KeyId keyId, int closed) {
	}

	/**
	 * Uses the currently focused view first and falls back to the first view passed in. If neither
	 * exists, or the activity is gone, the resulting exception is caught and printed, so the call
	 * never throws.
	 */
	protected void hideKeyboard(View... views) {
		try {
			View focusedView = getActivity().getCurrentFocus();
			if(focusedView == null && views.length > 0) {
				focusedView = views[0];
			}

			// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
			InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService("input_method");
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the toolbar home item is handled here; every other item goes to super.
		int itemId = item.getItemId();
		switch (itemId) {
			case android.R.id.home: {
				return saveKeyAndFinish();
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	/**
	 * Only device_address and key_id are handed to the current page; accountId, relay and workflow
	 * are not passed on. Any exception is caught and printed, and true is always returned, so the
	 * home press counts as handled even when navigation failed.
	 */
	public boolean saveKeyAndFinish() {
		try {
			Bundle args = new Bundle();
			args.putString("device_address", deviceAddress);
			args.putParcelable("key_id", keyId);
			getMainActivity().getPageNavigator().showCurrentPage(args, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	protected void onKeySettingsPressed(KeyId keyId, Bundle deviceExtras) {

	}

	/**
	 * Fills the cached controller lazily when onCreate(Bundle) has not run yet or left it null.
	 */
	protected NoldBleController getDeviceManager() {
		if(deviceManager == null) {
			deviceManager = getApp().getDeviceManager();
		}

		return deviceManager;
	}

	/**
	 * Unregisters exactly what onStart() registered, before super. Context.unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, so the two methods must stay
	 * paired.
	 */
	@Override
	public void onStop() {
		AppUtils.logDebug(getClass(), "onStop");
		// The system unregister comes first and the local ones follow, all before super.onStop(),
		// while getActivity() is still usable.
		getActivity().getApplicationContext().unregisterReceiver(globalReceiver);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(globalReceiver);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(localReceiver);
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppUtils.logClassFormat(getClass(), "onActivityCreated savedInstanceState is%s null", new Object[]{savedInstanceState != null?" not":""});
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onScanStopped(Bundle extras) {
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		AppUtils.logClassFormat(getClass(), "onViewStateRestored savedInstanceState is%s null", new Object[]{savedInstanceState != null?" not":""});
		super.onViewStateRestored(savedInstanceState);
	}

	public void onDeviceConnected(Bundle extras) {
	}

	public void onServicesDiscovered(Bundle extras) {
	}

	public void onBleStopped(Bundle extras) {
	}

	public void onDeviceReady(Bundle extras) {
	}

	@Override
	public void onScanModeChanged(Bundle extras, int scanMode, int prevMode) {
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
	 * Uses the same keys as onSaveInstanceState(Bundle), except that relay is written only when deviceAddress is
	 * set.
	 */
	protected void saveState(Bundle outState) {
		if(deviceAddress != null) {
			outState.putString("device_address", deviceAddress);
		}

		if(deviceAddress != null) {
			outState.putInt("relay", relay);
		}

		if(accountId != null) {
			outState.putString("account_id", accountId);
		}

		if(keyId != null) {
			outState.putParcelable("key_id", keyId);
		}

		if(workflow != null) {
			outState.putString("workflow", workflow);
		}

	}

	protected void onNewPukDownloaded() {
	}

	protected void onKeyExpired(KeyId keyId) {
	}

	protected void onDownloadNewPuk() {
	}

	protected void onGuestsInvited(String id, Bundle[] guestStatuses) {

	}

	protected void onGuestListRefreshed(String deviceAddress, int relay, Contact[] guests) {
	}

	protected void onGuestPageActive(int index) {

	}

	/**
	 * Requires a MainActivity host. With any other activity, getMainActivity() returns null and
	 * this call fails.
	 */
	protected StepPagerAdapter getPageNavigator() {
		return getMainActivity().getPageNavigator();
	}

	/**
	 * These getters expose the context resolved in onCreate. After onCreate, keyId and the three
	 * fields it backs have already been reconciled with one another.
	 */
	public String getDeviceAddress() {
		return deviceAddress;
	}

	public String getWorkflow() {
		return workflow;
	}

	public KeyId getKeyId() {
		return keyId;
	}

	public String getAccountId() {
		return accountId;
	}

	public int getRelay() {
		return relay;
	}

	/**
	 * A negative max leaves "max" out of the arguments; for example, passing -1 gives the dialog
	 * no upper limit argument. The default value is stored as an int, and the result goes to
	 * getSelf() under requestCode.
	 */
	protected void showNumberInput(String title, int content, int max, int requestCode, String tag) {
		DelayDialogFragment2 newFragment = new DelayDialogFragment2();
		Bundle args = new Bundle();
		args.putString("hint", title);
		args.putInt("default", content);
		if(max >= 0) {
			args.putInt("max", max);
		}

		newFragment.setArguments(args);
		newFragment.setTargetFragment(getSelf(), requestCode);
		newFragment.show(getFragmentManager(), tag);
	}

	/**
	 * Uses a fixed English title and the fixed request code 26 with this fragment as target, so
	 * its result arrives in onActivityResult under 26.
	 */
	protected void showNfcWritingDialog() {
		NfcWriteDialogFragment newFragment = new NfcWriteDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", "Write NFC tag");
		newFragment.setArguments(args);
		newFragment.setTargetFragment(this, 26);
		newFragment.show(getFragmentManager(), "nfc_writing_dialog");
	}

	/**
	 * Comes from the App's settings helper. The profile_updated branch above builds its own helper
	 * through MainActivity.createHelper() instead.
	 */
	protected AccountPreferences getSettings() {
		return getApp().getSettingsHelper();
	}
}
