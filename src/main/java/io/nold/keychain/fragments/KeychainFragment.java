/*
 * Shows the user's stored keys as cards and runs the "magic key" card, reacting to BLE callbacks
 * from the base fragment. onCreateView binds every view field. onViewCreated sets the texts and,
 * on newer Android, waits for the Bluetooth scan and connect permissions before setupList builds
 * the RecyclerView from the device database. onViewStateRestored then fills in the greeting, the
 * branding and the spacer under the header. Callbacks that only change state (onCommandDone,
 * onConnectionStateChanged, PIN events) redraw the visible cards through refreshDeviceCards, while
 * callbacks that change the rows rebuild the adapter through refreshDeviceList. The magic key
 * shares magicKeySearching and magicKeyAddress: startMagicKeyScan toggles relay 1 on every stored
 * address, the first code 13 reply fixes the address, and a 10 s timer resets the state if no
 * reply arrives.
 */
package io.nold.keychain.fragments;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;

import io.nold.ble.BleException;
import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.App;
import io.nold.keychain.PoolActivity;
import io.nold.keychain.R;
import io.nold.keychain.adapters.KeyListAdapter;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.log.LogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the base keychain fragment and handles clicks itself; onViewCreated registers this class
 * as the click listener for every button, card and icon on the page.
 */
public class KeychainFragment extends BaseKeychainFragment implements View.OnClickListener {

    /**
     * Counts taps on the Bluetooth permission button. Every second tap opens the system app
     * settings instead of asking again, and the count then goes back to 0.
     */
    private int permissionTapCount = 0;

    private CardView magicKeyCard;
    private RelativeLayout magicKeyConnectingParent;
    /**
     * True from startMagicKeyScan until stopMagicKeyScan or resetMagicKey. While it is true, taps
     * on the magic card are ignored and onCommandDone treats a code 13 reply as the scan result.
     */
    private boolean magicKeySearching;
    /**
     * Address chosen by the magic key. An empty string, not null, means none is chosen:
     * refreshDeviceCards, onClick and the scan timeout all call isEmpty() on it, so onCreateView
     * must set it before any of them runs.
     */
    private String magicKeyAddress;
    private TextView magicKeyTitle;
    private TextView magicKeyDetail;
    private TextView magicKeyBoth;
    private TextView magicKeyMultiple;
    /**
     * Endless spin for the connecting icon during a magic-key scan. onCreateView builds it,
     * startMagicKeyScan starts it, and stopMagicKeyScan and resetMagicKey clear it.
     */
    public RotateAnimation spinAnimation;
    private LinearLayout magicKeyPopup;
    private CardView magicKeyRelayOneCard;
    private CardView magicKeyRelayTwoCard;
    private CardView magicKeyRelayBothCard;
    private TextView relayOneName;
    private TextView relayTwoName;
    private ImageView relayOneImage;
    private ImageView relayTwoImage;
    private ImageView popupCloseButton;
    private ImageView relayBothOneImage;
    private ImageView relayBothTwoImage;
    private TextView bluetoothPermissionButton;
    private ViewGroup enableBluetoothGroup;
    private TextView bluetoothPermissionTitle;
    private TextView bluetoothPermissionDesc;
    public ImageView magicKeyIcon;
    public ImageView magicKeyFilter;
    public ImageView magicKeyConnecting;

    private RecyclerView recyclerView;
    /**
     * Created only in setupList. On newer Android, setupList waits for the permission grant, so
     * code that reads visible positions through this field depends on setupList having run.
     */
    private LinearLayoutManager layoutManager;
    private KeyListAdapter deviceAdapter;
    private ViewGroup rootLayout;
    /**
     * Loaded in setupList. pulseDeviceCard attaches the shrink listener only when this field is
     * non-null.
     */
    private Animation pulseAnimation;
    private Button addDeviceButton;
    private AppBarLayout appBar;
    private TextView titleText;
    private TextView subtitleText;
    private TextView titleSmallText;
    private TextView debugNotice;
    private ImageView keychainLogo;
    private ViewGroup toolbarGroup;
    private NestedScrollView listScroll;
    private TextView listSpacer;
    private View toolbarBorder;
    private View brandLogo;
    private ImageView visualBackground;
    private ImageView refreshIcon;

    /**
     * Asks for confirmation before a key is removed. Only the positive button calls
     * deleteDeviceLocally with the given settings bundle, address and relay; Cancel has a null
     * listener, so it just closes the dialog.
     */
    private void showRemoveKeyDialog(final Bundle settings, final String deviceAddress, final int relayNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

        String title = AppUtils.getFragmentStringRes(this, R.string.dialog_ttl_Remove_key, "Remove key dialog title");
        String message = AppUtils.getFragmentStringRes(this, R.string.dialog_cnt_remove_key_question, "Remove key question message");
        String yes = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Yes, "Dialog button Yes");
        String cancel = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel, "Dialog button cancel");

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMainActivity().deleteDeviceLocally(settings, deviceAddress, relayNumber);
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    /**
     * Plays a short squeeze-and-bounce on the visible card that matches the address and relay. The
     * shrink takes 200 ms down to 0.95 scale, and the grow takes 400 ms back to 1 with a bounce.
     * The old state is read from settings (default 0) before it is compared with newState.
     */
    private void pulseDeviceCard(final String address, final int relay, int newState) {
        final AnimatorSet set = new AnimatorSet();
        final ValueAnimator shrinkAnimator = ValueAnimator.ofFloat(1f, 0.95f);
        shrinkAnimator.setDuration(200);
        shrinkAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        final ValueAnimator growAnimator = ValueAnimator.ofFloat(0.95f, 1f);
        growAnimator.setDuration(400);
        growAnimator.setInterpolator(new BounceInterpolator());

        int oldState = getSettings().getRelayState(address, relay, 0);

        // The pulse runs for a 0↔1 change or whenever the old state is 2 or 3. For example, old 0
        // and new 1 pulses, old 1 and new 1 does nothing, and old 2 pulses whatever the new state
        // is.
        if (
                (oldState == 0 &&
                        newState == 1) ||
                        (oldState == 1 &&
                                newState == 0) ||
                        (oldState == 2 ||
                                oldState == 3)) {

            // Only rows that are laid out right now can be matched. Keys scrolled out of view get
            // no pulse.
            int firstItemIndex = layoutManager.findFirstVisibleItemPosition();
            int lastItemIndex = layoutManager.findLastVisibleItemPosition();
            for (int i = firstItemIndex; i <= lastItemIndex; i++) {
                final View view = layoutManager.findViewByPosition(i);
                Object tag = view.getTag();
                if (tag != null && tag instanceof Bundle) {
                    final Bundle bundle = (Bundle) tag;
                    String itemAddress = AppUtils.getString(bundle, "device_address", null);
                    // The default is the requested relay, so a tag bundle with no "relay" entry
                    // matches any relay at the same address.
                    int itemRelay = AppUtils.getInt(bundle, "relay", relay);
                    if (address != null && address.equals(itemAddress) && relay == itemRelay) {
                        final View cardView = AppUtils.findView(view, R.id.cardView);
                        // Posting to the card queues the animator setup on the UI thread's message
                        // queue, so it runs after the current callback has finished.
                        cardView.post(new Runnable() {
                            @Override
                            public void run() {

                                if (null != pulseAnimation) {
                                    shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            float value = (Float) valueAnimator.getAnimatedValue();
                                            cardView.setScaleY(value);
                                            cardView.setScaleX(value);
                                        }
                                    });
                                }

                                growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                        float value = (Float) valueAnimator.getAnimatedValue();
                                        cardView.setScaleY(value);
                                        cardView.setScaleX(value);
                                    }
                                });

                                // The set plays grow after shrink ends, so the card dips first and
                                // then bounces back to full size.
                                set.play(shrinkAnimator);
                                set.play(growAnimator).after(shrinkAnimator);
                                set.start();

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Opens the system app-details screen for this package, where permissions that were denied
     * earlier can still be granted. A null activity (a detached fragment) makes the call do
     * nothing.
     */
    public static void openAppSettings(Activity activity) {
        if (activity == null)
            return;

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI picks which app's details page opens. The flags launch it in a new
        // task that is not kept in history or in the recents list.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    /**
     * Rebuilds the whole list from the device database. A new adapter replaces the old one, the
     * RecyclerView is hidden when there are zero rows, and getApp().updateWidgets is called for
     * every address and relay pair.
     */
    private void refreshDeviceList() {
        DeviceDatabaseHelper db = new DeviceDatabaseHelper(getActivity());
        Bundle[] bundles = db.getAllDevices();
        LogHelper.logInfo(getClass(), "refreshList devices: %d", bundles.length);
        // The helper is closed as soon as the rows are read; nothing below uses it again.
        db.close();
        deviceAdapter = new KeyListAdapter(getMainActivity(), bundles, this);

        recyclerView.setAdapter(deviceAdapter);

        if (bundles.length <= 0) {
            AppUtils.setVisibilityAll(View.GONE, new View[]{recyclerView});
        } else {
            AppUtils.setVisibilityAll(View.VISIBLE, new View[]{recyclerView});
        }

        for (Bundle device : bundles) {
            final String deviceAddress = AppUtils.getString(device, "device_address", null);
            // A row without a "relay" entry is passed to updateWidgets as relay 0.
            int deviceRelay = AppUtils.getInt(device, "relay", 0);
            LogHelper.logInfo(getClass(), "widget-updateWidget-" + deviceAddress + " - " + deviceRelay);
            getApp().updateWidgets(deviceAddress, deviceRelay);
        }

    }

    /**
     * Redraws the visible cards in place without replacing the adapter: each laid-out row gets a
     * new KeyViewHolder around its existing view, and updateKeyView reapplies the bundle stored in
     * the view's tag. First, while a magic-key address is pending, the device state of the address
     * passed in is checked. A null or empty address, as the scan and PIN callbacks pass, skips
     * that check.
     */
    private void refreshDeviceCards(String address) {

        // Check if there is a pending magic key request
        if (!magicKeyAddress.isEmpty()) {
            if (address != null && !address.isEmpty()) {
                int result = App.getInstance().getDeviceManager().getDeviceState(address);
                LogHelper.logInfo(getClass(), "magickey-state-" + result);
                // Only a state of exactly 0 clears the magic key. Any other value keeps the stored
                // address for the next tap on the card.
                if (result == 0) {
                    resetMagicKey();
                }
            }
        }

        int firstItemIndex = layoutManager.findFirstVisibleItemPosition();
        int lastItemIndex = layoutManager.findLastVisibleItemPosition();

        // The null check skips positions that have no laid-out view.
        for (int i = firstItemIndex; i <= lastItemIndex; i++) {
            View view = layoutManager.findViewByPosition(i);

            if (view != null) {
                Object tag = view.getTag();
                if (null != tag && tag instanceof Bundle) {
                    Bundle bundle = (Bundle) tag;
                    KeyListAdapter.KeyViewHolder holder = new KeyListAdapter.KeyViewHolder(view);
                    KeyListAdapter.updateKeyView(getActivity(), bundle, holder);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDeviceList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogHelper.logInfo(getClass(), "does this work? onRequestPermissionsResult v2");
                setupList();
            } else {
                LogHelper.logInfo(getClass(), "does this work? onRequestPermissionsResult v3");
                addDeviceButton.setVisibility(View.GONE);
                enableBluetoothGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(Bundle command, BluetoothDevice device, int oldState, int newState) {
        super.onConnectionStateChanged(command, device, oldState, newState);
        refreshDeviceCards(device.getAddress());
    }

    @Override
    public void onCommandFailed(Bundle command, String deviceAddress, int batchType, String deviceName, int commandCode) {
        super.onCommandFailed(command, deviceAddress, batchType, deviceName, commandCode);
        refreshDeviceCards(deviceAddress);
        App.getInstance().getSettingsHelper().setDebugMode(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.keychain, menu);
        AppUtils.localizeFragmentMenu(this, menu);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppUtils.setClickListenerAll(this, new View[]{
                addDeviceButton,
                keychainLogo,
                refreshIcon,
                magicKeyCard,
                magicKeyRelayOneCard,
                magicKeyRelayTwoCard,
                magicKeyRelayBothCard,
                popupCloseButton,
                bluetoothPermissionButton,
        });

        bluetoothPermissionButton.setText(AppUtils.getFragmentStringRes(this, R.string.bt_permission_btn, "title"));
        bluetoothPermissionTitle.setText(AppUtils.getFragmentStringRes(this, R.string.bt_permission_title, "title"));
        bluetoothPermissionDesc.setText(AppUtils.getFragmentStringRes(this, R.string.bt_permission_desc, "title"));

        // A debug setting of "not_set" switches debug mode on. The notice shown below reflects the
        // result.
        if ("not_set".equals(getSettings().getDebugSetting())) {
            getSettings().setDebugMode(true);
        }

        // The settings icon stays until settings have been opened 5 times; onClick raises this
        // count on each tap of the logo. For example, a count of 4 shows the settings icon, and a
        // count of 5 shows the app logo.
        keychainLogo.setImageResource(getSettings().getSettingsOpenCount() < 5 ? R.drawable.ic_icon_key_settings : R.drawable.ic_icon_app_logo);
        addDeviceButton.setText(AppUtils.getFragmentStringRes(this, R.string.activate_a_new_nold_open_device, "title"));
        titleSmallText.setText(AppUtils.getFragmentStringRes(this, R.string.your_keychain, "title"));
        debugNotice.setVisibility(getSettings().isDebugMode() ? View.VISIBLE : View.GONE);

        String brand = getSettings().getCustomAppBrand();
        // A non-empty custom brand makes the brand logo visible. A null or empty brand leaves the
        // logo as the layout sets it.
        if (brand != null && !brand.isEmpty()) {
            brandLogo.setVisibility(View.VISIBLE);
        }


        magicKeyTitle.setText(AppUtils.getFragmentStringRes(this, R.string.magic_key_title, "title"));
        magicKeyDetail.setText(AppUtils.getFragmentStringRes(this, R.string.magic_key_detail, "title"));
        magicKeyBoth.setText(AppUtils.getFragmentStringRes(this, R.string.magic_key_both, "title"));
        magicKeyMultiple.setText(AppUtils.getFragmentStringRes(this, R.string.magic_key_multiple, "title"));

        // SDK_INT above R means API 31 or later, where Bluetooth scanning and connecting need
        // these runtime permissions.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            int scanPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN);
            int connectPermission = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT);

            if (scanPermission != PackageManager.PERMISSION_GRANTED ||
                    connectPermission != PackageManager.PERMISSION_GRANTED) {
                // one or more are not granted
                String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

                // Request code 1 is the value onRequestPermissionsResult checks for.
                requestPermissions(perms, 1);
            } else {
                LogHelper.logInfo(getClass(), "does this work? onRequestPermissionsResult v1");
                setupList();
            }
        } else {
            setupList();
        }

    }

    @Override
    protected void onPoolModeChanged(KeyId keyId, int batteryState) {
        super.onPoolModeChanged(keyId, batteryState);

        final Intent i = new Intent(getActivity(), PoolActivity.class);
        i.putExtra("key_id", keyId);
        i.putExtra("closed", batteryState);
        i.putExtra("name", getSettings().getDeviceName(keyId.getDeviceAddress(), keyId.getRelay(), null));

        DeviceDatabaseHelper db = new DeviceDatabaseHelper(getActivity());
        Bundle deviceBundle = db.getDeviceBundleByKey(keyId);
        String image = deviceBundle.getString("image", "");
        // The image extra is added only for a non-empty path. The "closed" extra carries the
        // battery state that the device reported.
        if (image != null && !image.isEmpty()) {
            i.putExtra("image", image);
        }

        startActivity(i);
    }

    @Override
    protected void onKeySettingsPressed(KeyId keyId, Bundle bundle) {
        super.onKeySettingsPressed(keyId, bundle);

        try {
            Bundle args = new Bundle();
            args.putParcelable("key_id", keyId);
            args.putBundle("device", bundle);
            getPageNavigator().showClass(KeySettingsFragment.class, args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPinForOnlineKey(KeyId keyId, String errorMessage, boolean isSetPinError) {
        super.onPinForOnlineKey(keyId, errorMessage, isSetPinError);

        refreshDeviceCards(keyId.getDeviceAddress());

        if (isSetPinError) {
            getMainActivity().showErrorMessage(errorMessage);
        }

    }

    /**
     * Sends one toggleRelay for the given address and relay, using a KeyId built from the active
     * account id. The address is stored as the magic-key target, so later taps on the card reuse
     * it. An uninitialized controller is initialized first; if that throws BleException, the
     * toggle is skipped and the error is only printed. The payload is empty, unlike the scan
     * payload, which carries the remote and magic_key flags.
     */
    public void flipMagicKey(String address, int relay) {
        LogHelper.logInfo(getClass(), "magickey-flip");

        String keychainId = getApp().getSettingsHelper().getActiveAccountId();
        // The address is stored before the toggle, so it stays set even when initialization fails,
        // until resetMagicKey empties it.
        magicKeyAddress = address;
        KeyId keyId = new KeyId(address, keychainId, relay);

        NoldBleController manager = getApp().getDeviceManager();

        Bundle payload = new Bundle();

        if (!manager.isInitialized()) {
            try {
                manager.initialize(getApp());
                manager.toggleRelay(keyId, payload);
            } catch (BleException e) {
                e.printStackTrace();
            }
        } else {
            manager.toggleRelay(keyId, payload);
        }
    }

    @Override
    protected void onWelcomeMessageRefreshed(String keychainId, String keychainName) {
        super.onWelcomeMessageRefreshed(keychainId, keychainName);
        DeviceDatabaseHelper db = new DeviceDatabaseHelper(getActivity());
        Bundle[] bundles = db.getAllDevices();
        if (bundles.length < 1) {
            subtitleText.setText(AppUtils.getFragmentStringRes(this, R.string.empty_keychain, "title"));
            subtitleText.animate()
                    .alpha(1).setDuration(300);
        } else {
            if (!this.subtitleText.getText().toString().equals(getSettings().getWelcomeMessage())) {
                subtitleText.animate()
                        .alpha(0).setDuration(300)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (getSettings().isGateway()) {
                                    subtitleText.setText(R.string.lbl_Gateway_mode_enabled);
                                } else {
                                    String brand = getSettings().getCustomAppBrand();
                                    if (brand != null && !brand.isEmpty()) {
                                        subtitleText.setText("Access powered by Bluebird Gate Co.");
                                    } else {
                                        subtitleText.setText(keychainName);
                                    }

                                }
                                subtitleText.animate()
                                        .alpha(1).setDuration(300);
                            }
                        }).start();
            }
        }
    }

    @Override
    protected void onDeviceNameChanged(String deviceAddress, String deviceId, int deviceRelay, String deviceName) {
        super.onDeviceNameChanged(deviceAddress, deviceId, deviceRelay, deviceName);
        refreshDeviceCards(deviceAddress);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_refresh:
                boolean remote = !TextUtils.isEmpty(com.stormpath.sdk.Stormpath.accessToken());
                String keychainId = getSettings().getActiveAccountId();

                if (remote) {
                    getMainActivity().login(keychainId, "", false, false);
                }
                getMainActivity().syncDevicesFromDb();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewPinConfirmed() {
        super.onNewPinConfirmed();
        refreshDeviceCards(null);
        String message = AppUtils.getFragmentStringOrDefault(this, "Changes performed", "puk writed toast");
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDeviceListRefreshed() {
        super.onDeviceListRefreshed();
        refreshDeviceList();
        applyBranding();
        alignKeyToBottom();
    }

    @Override
    public boolean saveKeyAndFinish() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keychain,
                container,
                false);

        rootLayout = AppUtils.findView(view, R.id.root);
        recyclerView = AppUtils.findView(view, R.id.recyclerView);
        addDeviceButton = AppUtils.findView(view, R.id.btnAddDevice);

        // With nested scrolling off, the RecyclerView scrolls as part of the outer
        // NestedScrollView (listScroll) instead of on its own.
        recyclerView.setNestedScrollingEnabled(false);

        appBar = AppUtils.findView(view, R.id.app_bar);
        toolbarGroup = AppUtils.findView(view, R.id.vgToolbar);
        titleText = AppUtils.findView(view, R.id.tvTitle);
        subtitleText = AppUtils.findView(view, R.id.tvSubtitle);
        titleSmallText = AppUtils.findView(view, R.id.tvTitleSmall);
        keychainLogo = AppUtils.findView(view, R.id.keychainLogo);
        listScroll = AppUtils.findView(view, R.id.vgList);
        brandLogo = AppUtils.findView(view, R.id.vgBrandLogo);
        listSpacer = AppUtils.findView(view, R.id.vgListSpacer);
        toolbarBorder = AppUtils.findView(view, R.id.vgToolbarBorder);
        visualBackground = AppUtils.findView(view, R.id.ivVisualBg);
        debugNotice = AppUtils.findView(view, R.id.tvDebugNotice);
        refreshIcon = AppUtils.findView(view, R.id.ivRefresh);
        // density converts dp to pixels. At density 2.0, for example, 20 dp is 40 px.
        final float density = getMainActivity().getResources().getDisplayMetrics().density;

        // Ties the header to the collapsing app bar. The subtitle fades as the bar scrolls, and
        // near full collapse the toolbar's top padding shrinks while the small title replaces the
        // brand logo.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // While |offset| is under 33 dp, alpha is 1 − |offset| / 20 dp; beyond that it is
                // 0. At density 2, for example, an offset of −20 px gives 20/40 = 0.5, so the
                // alpha is 0.5, and −40 px gives alpha 0.
                if (Math.abs(verticalOffset) < Math.round(density * 33)) {
                    float fade = Math.abs(verticalOffset) / (float) (Math.round(density * 20));
                    subtitleText.setAlpha(1 - fade);
                } else {
                    subtitleText.setAlpha(0f);
                }

                // The threshold is 10 dp short of full collapse, and the top padding shrinks by
                // the pixels scrolled past it. At density 2 with a scroll range of 200 px, the
                // threshold is 180: an offset of −190 gives a top padding of 40 − (190 − 180) = 30
                // px, and −200 gives 20 px.
                int toolbarThreshold = appBarLayout.getTotalScrollRange() - Math.round(density * 10);
                int adjustedCollapsedPadding = Math.round(density * 20) -
                        (Math.abs(verticalOffset) - toolbarThreshold);

                // Past the threshold, the small title and the border fade in and the brand logo
                // fades out over 150 ms. Before it, the padding returns to 20 dp on all sides and
                // the opposite fades run.
                if (Math.abs(verticalOffset) > toolbarThreshold) {
                    toolbarGroup.setPadding(
                            Math.round(density * 20),
                            adjustedCollapsedPadding,
                            Math.round(density * 20),
                            0
                    );
                    titleSmallText.animate().alpha(1).setDuration(150);
                    brandLogo.animate().alpha(0).setDuration(150);
                    toolbarBorder.animate().alpha(1).setDuration(150);
                } else {
                    toolbarGroup.setPadding(
                            Math.round(density * 20),
                            Math.round(density * 20),
                            Math.round(density * 20),
                            0
                    );
                    titleSmallText.animate().alpha(0).setDuration(150);
                    brandLogo.animate().alpha(1).setDuration(150);
                    toolbarBorder.animate().alpha(0).setDuration(150);
                }

            }
        });

        // Magic Key Card

        magicKeyCard = AppUtils.findView(view, R.id.vgMagicKey);
        magicKeyIcon = AppUtils.findView(view, R.id.ivMagicKeyIcon);
        magicKeyFilter = AppUtils.findView(view, R.id.ivMagicKeyFilter);
        magicKeyConnecting = AppUtils.findView(view, R.id.ivMagicKeyConnecting);
        magicKeyConnectingParent = AppUtils.findView(view, R.id.vgMagicKeyConnectingParent);

        // Rotates about the icon's centre (0.5 relative to itself), one full turn every 1000 ms,
        // and repeats until clearAnimation is called.
        spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        spinAnimation.setDuration(1000);
        spinAnimation.setRepeatCount(Animation.INFINITE);

        magicKeyTitle = AppUtils.findView(view, R.id.tvMagicKeyTitle);
        magicKeyDetail = AppUtils.findView(view, R.id.tvMagicKeyDetail);
        magicKeyBoth = AppUtils.findView(view, R.id.tvMagicKeyBoth);
        magicKeyMultiple = AppUtils.findView(view, R.id.tvMagicKeyMultiple);

        // These initial values matter because magicKeyAddress must be non-null before any callback
        // calls isEmpty() on it.
        magicKeySearching = false;
        magicKeyAddress = "";

        // Magic Key Popup
        magicKeyPopup = AppUtils.findView(view, R.id.vgMagicKeyPopup);
        magicKeyRelayOneCard = AppUtils.findView(view, R.id.vgMagicKeyPopupRelayOne);
        magicKeyRelayTwoCard = AppUtils.findView(view, R.id.vgMagicKeyPopupRelayTwo);
        magicKeyRelayBothCard = AppUtils.findView(view, R.id.vgMagicKeyPopupRelayBoth);
        relayOneName = AppUtils.findView(view, R.id.tvMagicKeyPopupRelayOneName);
        relayTwoName = AppUtils.findView(view, R.id.tvMagicKeyPopupRelayTwoName);
        relayOneImage = AppUtils.findView(view, R.id.ivMagicKeyPopupRelayOneImage);
        relayTwoImage = AppUtils.findView(view, R.id.ivMagicKeyPopupRelayTwoImage);
        popupCloseButton = AppUtils.findView(view, R.id.ivMagicKeyPopupClose);
        relayBothOneImage = AppUtils.findView(view, R.id.ivMagicKeyPopupRelayBothOne);
        relayBothTwoImage = AppUtils.findView(view, R.id.ivMagicKeyPopupRelayBothTwo);

        bluetoothPermissionButton = AppUtils.findView(view, R.id.btnGetBluetoothPermission);
        enableBluetoothGroup = AppUtils.findView(view, R.id.vgEnableBluetooth);
        bluetoothPermissionTitle = AppUtils.findView(view, R.id.tvGetBluetoothPermissionTitle);
        bluetoothPermissionDesc = AppUtils.findView(view, R.id.tvGetBluetoothPermissionDesc);

        return view;

    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onCommandDone(Bundle command, String deviceAddress, int batchType, String deviceName, int commandCode, int rssi) {
        super.onCommandDone(command, deviceAddress, batchType, deviceName, commandCode, rssi);

        if (magicKeySearching && 13 == commandCode) {

            stopMagicKeyScan();
            magicKeyAddress = deviceAddress;

            DeviceDatabaseHelper helper = new DeviceDatabaseHelper(getActivity());
            // A null bundle is treated as that relay not being stored for the address.
            Bundle relayOne = helper.getDevice(deviceAddress, 1);
            Bundle relayTwo = helper.getDevice(deviceAddress, 2);


            // With rows for relays 1 and 2, the popup opens. With only relay 2 stored, relayOne is
            // null and relay 2 is toggled; with only relay 1 stored, relay 1 is toggled. When
            // neither row exists, the relayOne == null branch still toggles relay 2.
            if (relayOne != null && relayTwo != null) {

                showPopup();

                relayOneName.setText(relayOne.getString("device_name"));
                relayTwoName.setText(relayTwo.getString("device_name"));

                // Each image loads, centre-cropped, into both the single-relay tile and its half
                // of the "both" tile. An empty path leaves both images as laid out.
                if (!relayOne.getString("image").isEmpty()) {
                    Glide.with(this).load(relayOne.getString("image"))
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop())
                            .into(relayOneImage);

                    Glide.with(this).load(relayOne.getString("image"))
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop())
                            .into(relayBothOneImage);
                }
                if (!relayTwo.getString("image").isEmpty()) {
                    Glide.with(this).load(relayTwo.getString("image"))
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop())
                            .into(relayTwoImage);
                    Glide.with(this).load(relayTwo.getString("image"))
                            .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop())
                            .into(relayBothTwoImage);
                }

            } else if (relayOne == null) {
                flipMagicKey(deviceAddress, 2);
            } else {
                flipMagicKey(deviceAddress, 1);
            }

            Log.e("Touch", "magickey-connect");
        }

        refreshDeviceCards(deviceAddress);

        // When the command has no "state" entry, state is −1. pulseDeviceCard then pulses only if
        // the stored old state is 2 or 3.
        int state = AppUtils.getInt(command, "state", -1);
        String characteristicUuid = AppUtils.getString(command, "characteristic_uuid", null);

        // The characteristic UUID chooses relay 1 or relay 2. Any other UUID, or a missing one,
        // pulses nothing.
        if (commandCode == 13) {
            if ("4e6f0101-6c64-4f70-656e-446576696365".equals(characteristicUuid)) {
                pulseDeviceCard(deviceAddress, 1, state);
            } else if ("4e6f0102-6c64-4f70-656e-446576696365".equals(characteristicUuid)) {
                pulseDeviceCard(deviceAddress, 2, state);
            }
        }

    } // onCommandDone end

    @Override
    protected void onWrongPin(KeyId keyId) {
        super.onWrongPin(keyId);

        String message = AppUtils.getFragmentStringOrDefault(this, "Wrong code", "wrong pin toast");
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPopupDelete(KeyId keyId, Bundle settings) {
        super.onPopupDelete(keyId, settings);
        showRemoveKeyDialog(settings, keyId.getDeviceAddress(), keyId.getRelay());
    }

    /**
     * Stores a new visual and reapplies branding only when brandCode is non-empty and differs from
     * the stored value, so a repeated identical code does nothing. A null or empty code keeps the
     * stored visual.
     */
    public void updateBranding(String brandCode) {

        if (brandCode != null && !brandCode.isEmpty()) {
            if (!brandCode.equals(getSettings().getKeychainVisual(null))) {
                getSettings().setKeychainVisual(brandCode);
                applyBranding();
            }
        }

    }

    /**
     * A stored keychain visual is parsed as JSON with "title", "text" and "image" keys. The header
     * turns to white text on the dark background, and the image loads into the background with a
     * cross-fade. Without a stored visual, only the brand code checked below gets the white theme,
     * a fixed subtitle and a gradient background; any other brand changes nothing. A malformed
     * visual or a missing key throws JSONException, which is printed, and any icons, background or
     * text set before the failing getString stay applied.
     */
    public void applyBranding() {
        String brandJson = getSettings().getKeychainVisual(null);
        if (brandJson != null && !brandJson.isEmpty()) {
            try {
                JSONObject brandObject = new JSONObject(brandJson);

                keychainLogo.setImageResource(R.drawable.ic_icon_app_logo_white);
                refreshIcon.setImageResource(R.drawable.ic_icon_refresh_white);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.bg_dark));

                titleText.setText(brandObject.getString("title"));
                subtitleText.setText(brandObject.getString("text"));

                final int white = getResources().getColor(R.color.white);
                final int whiteTransparency = getResources().getColor(R.color.white_transparent);

                titleText.setTextColor(white);
                subtitleText.setTextColor(whiteTransparency);
                titleSmallText.setTextColor(white);

                Glide.with(this).load(brandObject.getString("image"))
                        .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                        .into(visualBackground);

                alignKeyToBottom();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (getSettings().getCustomAppBrand() != null && !getSettings().getCustomAppBrand().isEmpty()) {
            if(getSettings().getCustomAppBrand().equals("eagle")) {
                keychainLogo.setImageResource(R.drawable.ic_icon_app_logo_white);
                refreshIcon.setImageResource(R.drawable.ic_icon_refresh_white);

                final int white = getResources().getColor(R.color.white);
                final int whiteTransparency = getResources().getColor(R.color.white_transparent);

                titleText.setTextColor(white);
                subtitleText.setTextColor(whiteTransparency);
                titleSmallText.setTextColor(white);

                subtitleText.setText("Access powered by Bluebird Gate Co.");
                visualBackground.setImageResource(R.drawable.eagle_background_gradient);

                alignKeyToBottom();
            }
        }

    }

    /**
     * Sizes the spacer above the list so that a few keys sit at the bottom of the page. The work
     * waits for a global layout pass, so rootLayout and appBar already have measured heights. With
     * more than 3 keys, the spacer height is 0, the scroll goes back to the top, and the magic
     * card is shown if that setting is on. The list then fades in.
     */
    public void alignKeyToBottom() {

        LogHelper.logInfo(getClass(), "alignKeyToBottom-shit");

        final float density = getMainActivity().getResources().getDisplayMetrics().density;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        listSpacer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        LogHelper.logInfo(getClass(), "alignKeyToBottom-1");

                        int pageHeight = rootLayout.getHeight();
                        // The count comes from the adapter that refreshDeviceList set last.
                        int keyAmount = recyclerView.getAdapter().getItemCount();

                        if (keyAmount > 3) {
                            LogHelper.logInfo(getClass(), "alignKeyToBottom-3");
                            int desiredSpace = 200;

                            if (getSettings().isMagicKey()) {
                                magicKeyCard.setVisibility(View.VISIBLE);
                            }

                            listScroll.scrollTo(0, 0);
                            // A height of 0 removes the gap, so a long list starts right under the
                            // header.
                            listSpacer.setLayoutParams(new LinearLayout.LayoutParams(desiredSpace, 0));
                        } else {
                            LogHelper.logInfo(getClass(), "alignKeyToBottom-2");
                            int keyHeights = 0;

                            // The key block height is estimated: 0 keys gives 78 dp, 1 key gives
                            // 144 + 78 dp, and 2 or 3 keys give 144 dp each plus 10 dp. At density
                            // 2, for example, 2 keys give 2 × 288 + 20 = 596 px.
                            if (keyAmount < 1) {
                                keyHeights = Math.round(density * 78);
                            } else if (keyAmount < 2) {
                                keyHeights = (Math.round(density * 144) * keyAmount) + Math.round(density * 78);
                            } else {
                                keyHeights = (Math.round(density * 144) * keyAmount) + Math.round(density * 10);
                            }

                            int addHeight = pageHeight - appBar.getHeight();
                            int desiredSpace = 200;

                            // The spacer fills the space left between the app bar and the keys, or
                            // is 0 when the keys need more room. For example, a 1600 px page with
                            // a 400 px bar leaves 1200 px, so 2 keys at density 2 get a 1200 − 596
                            // = 604 px spacer.
                            if (addHeight > keyHeights) {
                                listSpacer.setLayoutParams(new LinearLayout.LayoutParams(desiredSpace, addHeight - keyHeights));
                            } else {
                                listSpacer.setLayoutParams(new LinearLayout.LayoutParams(desiredSpace, 0));
                            }
                        }

                        listScroll.animate().alpha(1);
                        appBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });


    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        updateGreeting();
        applyBranding();
        alignKeyToBottom();
        resetMagicKey();
    }

    @Override
    protected void onKeyExpired(KeyId keyId) {
        super.onKeyExpired(keyId);
        String message = AppUtils.getFragmentStringRes(this, R.string.toast_Key_expired, "Key expired toast message");
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        refreshDeviceList();
    }

    /**
     * Starts a magic-key search only when none is running; a call during a search does nothing. It
     * shows the filter and spinner, collects each distinct stored address, and sends one
     * toggleRelay to relay 1 of each address with the remote, remote_status and magic_key flags.
     * If no reply sets magicKeyAddress within 10 s, the state resets and a toast says no doors
     * were found. An exception in this block is printed, and the spinner keeps turning until
     * something resets it.
     */
    public void startMagicKeyScan() {
        LogHelper.logInfo(getClass(), "magickey-start");

        if (!magicKeySearching) {
            magicKeyFilter.setVisibility(View.VISIBLE);
            magicKeyFilter.animate().alpha(1).setDuration(150);
            magicKeyConnectingParent.animate().alpha(1).setDuration(150);
            magicKeyConnecting.setVisibility(View.VISIBLE);

            magicKeyConnecting.startAnimation(spinAnimation);
            magicKeySearching = true;

            try {

                DeviceDatabaseHelper deviceDb = new DeviceDatabaseHelper(getActivity());
                Bundle[] deviceBundles = deviceDb.getAllDevices();
                List<String> addresses = new ArrayList<>();
                getSettings();

                for (Bundle bundle : deviceBundles) {
                    String deviceAddress = AppUtils.getString(bundle, "device_address", "");

                    // Rows for different relays at one address count once. For example, rows
                    // (A,1), (A,2) and (B,1) give the addresses [A, B], so two toggles are sent.
                    if (!addresses.contains(deviceAddress)) {
                        addresses.add(deviceAddress);
                    }

                }

                Iterator<String> iterator = addresses.iterator();

                while (iterator.hasNext()) {
                    String deviceAddress = iterator.next();

                    String keychainId = getApp().getSettingsHelper().getActiveAccountId();
                    NoldBleController manager = getApp().getDeviceManager();
                    Bundle payload = new Bundle();

                    payload.putBoolean("remote", true);
                    payload.putBoolean("remote_status", true);
                    payload.putBoolean("magic_key", true);

                    if (!manager.isInitialized()) {
                        try {
                            manager.initialize(getApp());
                            manager.toggleRelay(new KeyId(deviceAddress, keychainId, 1), payload);
                        } catch (BleException e) {
                            e.printStackTrace();
                        }
                    } else {
                        manager.toggleRelay(new KeyId(deviceAddress, keychainId, 1), payload);
                    }

                }

                final int delayTime = 10000;

                // The Handler is created on the UI thread, so the timeout runs there and may touch
                // views and show a toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left the screen within the 10 s.
                        if (getActivity() == null) return;

                        // A reply within the 10 s sets magicKeyAddress in onCommandDone, so the
                        // timeout then leaves the found address alone.
                        if (magicKeyAddress.isEmpty()) {
                            resetMagicKey();
                            Toast.makeText(getActivity(), "No nearby doors found", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, delayTime);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only the search animation and the searching flag. The address and the filter overlay
     * stay, so a found address is kept for later taps; resetMagicKey is the full clear.
     */
    public void stopMagicKeyScan() {
        LogHelper.logInfo(getClass(), "magickey-stop");
        magicKeyConnecting.setVisibility(View.INVISIBLE);
        magicKeyConnecting.clearAnimation();
        magicKeySearching = false;
    }

    /**
     * Full clear: fades the filter out, stops the spinner and empties the address, so the next tap
     * on the card starts a new scan. It is called on view restore, on the scan timeout, and when
     * refreshDeviceCards sees state 0.
     */
    public void resetMagicKey() {
        LogHelper.logInfo(getClass(), "magickey-kill");
        magicKeyFilter.animate().alpha(0).setDuration(150);
        magicKeyConnecting.setVisibility(View.INVISIBLE);
        magicKeyConnecting.clearAnimation();
        magicKeySearching = false;
        magicKeyAddress = "";
    }

    /**
     * The title is picked at random, with equal odds, between a time-of-day greeting and the "your
     * keychain" text. With an access token, the subtitle becomes the empty-keychain text, the
     * welcome message or the gateway label. Without one, it is picked at random from the day,
     * key-count and single-key phrasings.
     */
    public void updateGreeting() {

        Calendar calendar = Calendar.getInstance();

        int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.get(Calendar.DAY_OF_WEEK);

        DeviceDatabaseHelper deviceDb = new DeviceDatabaseHelper(getActivity());
        Bundle[] keyDevices = deviceDb.getAllDevices();

        boolean remote = !TextUtils.isEmpty(com.stormpath.sdk.Stormpath.accessToken());

        // "greeting" is only a marker; when it is picked, the block below replaces it with a
        // localized greeting.
        String[] titleChoices = {"greeting",
                AppUtils.getFragmentStringRes(this, R.string.your_keychain, "title")};
        Random random = new Random();

        String subTitle = titleChoices[random.nextInt(2)];

        if (subTitle.equals("greeting")) {
            // The hour buckets are 0–8, 9–11, 12–16, 17–18, 19–21 and 22–23, so every hour of
            // HOUR_OF_DAY matches one. For example, hour 18 gives greeting_4 and hour 9 gives
            // greeting_2.
            if (timeOfDay >= 0 && timeOfDay < 9) {
                subTitle = AppUtils.getFragmentStringRes(this, R.string.greeting_1, "title");
            } else if (timeOfDay >= 9 && timeOfDay < 12) {
                subTitle = AppUtils.getFragmentStringRes(this, R.string.greeting_2, "title");
            } else if (timeOfDay >= 12 && timeOfDay < 17) {
                subTitle = AppUtils.getFragmentStringRes(this, R.string.greeting_3, "title");
            } else if (timeOfDay >= 17 && timeOfDay < 19) {
                subTitle = AppUtils.getFragmentStringRes(this, R.string.greeting_4, "title");
            } else if (timeOfDay >= 19 && timeOfDay < 22) {
                subTitle = AppUtils.getFragmentStringRes(this, R.string.greeting_5, "title");
            } else if (timeOfDay >= 22 && timeOfDay < 24) {
                subTitle = AppUtils.getFragmentStringRes(this, R.string.greeting_6, "title");
            }

        }

        titleText.setText(subTitle);
        int gatewayLabel = R.string.lbl_Gateway_mode_enabled;

        if (remote) {
            if (keyDevices.length < 1) {
                subtitleText.setText(AppUtils.getFragmentStringRes(this, R.string.empty_keychain, "title"));
            } else {
                if (!getSettings().isGateway()) {
                    subtitleText.setText(getSettings().getWelcomeMessage());
                } else {
                    subtitleText.setText(AppUtils.getFragmentStringRes(this, gatewayLabel, "title"));
                }
            }
            subtitleText.setAlpha(1);
        } else {
            // Each of the three options is equally likely. "keys" formats the device count
            // whatever it is, 0 or 1 included. "onekey" needs exactly one key that the user does
            // not own, and formats that key's owner id into the text; any other case falls back to
            // "daily".
            String[] occurance = {"daily", "keys", "onekey"};
            String randomOccurance = occurance[new Random().nextInt(occurance.length)];

            if (randomOccurance.equals("keys")) {
                if (keyDevices.length > 1) {
                    subTitle = String.format(getString(R.string.you_have_x_devices), keyDevices.length);
                } else {
                    AppUtils.getFragmentStringRes(this, gatewayLabel, "title");
                    subTitle = String.format(getString(R.string.you_have_x_devices), keyDevices.length);
                }

            } else if (randomOccurance.equals("onekey")) {
                if (keyDevices.length == 1) {
                    Bundle onlyKey = keyDevices[0];
                    boolean isOwner = onlyKey.getBoolean("is_owner");

                    if (!isOwner) {
                        String owner = onlyKey.getString("owner_id");
                        subTitle = String.format(getString(R.string.you_only_have_one_key), owner);
                    } else {
                        // Switching to "daily" lets the weekday branch below fill the subtitle.
                        randomOccurance = "daily";
                    }
                } else {
                    randomOccurance = "daily";
                }
            }

            if (randomOccurance.equals("daily")) {
                String weekDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.LONG, Locale.getDefault());
                // Capitalizes the first letter of the locale's weekday name, for example "lundi"
                // becomes "Lundi".
                weekDay = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1);
                subTitle = String.format(getString(R.string.x_is_a_perfect_day), weekDay);
            }

            subtitleText.setText(subTitle);

            subtitleText.animate()
                    .alpha(1).setDuration(300);

        }

    }

    /**
     * GONE is set in the end action, so the 300 ms fade is seen before the popup leaves the
     * layout.
     */
    protected void hidePopup() {
        magicKeyPopup.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                magicKeyPopup.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * VISIBLE is set before the alpha animation, the reverse order of hidePopup, so the fade-in
     * can be seen.
     */
    protected void showPopup() {
        magicKeyPopup.setVisibility(View.VISIBLE);
        magicKeyPopup.animate().alpha(1).setDuration(300);
    }

    @Override
    public void onScanStarted(Bundle command) {
        super.onScanStarted(command);
        refreshDeviceCards(null);
    }

    @Override
    protected void onPukWritten(KeyId keyId) {
        // The cards are redrawn first, then the toast confirms the write.
        super.onPukWritten(keyId);
        refreshDeviceCards(null);
        String message = AppUtils.getFragmentStringOrDefault(this, "Changes performed", "puk writed toast");
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPopupShare(KeyId keyId, Bundle bundle) {
        super.onPopupShare(keyId, bundle);

        try {
            Bundle args = new Bundle();
            args.putParcelable("key_id", keyId);
            args.putBundle("device", bundle);
            getPageNavigator().showClass(GuestsFragment.class, args);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onNewPukConfirmed() {
        super.onNewPukConfirmed();
        refreshDeviceCards(null);
        String message = AppUtils.getFragmentStringOrDefault(this, "Key refreshed", "new puk confirmed toast");
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDeviceDeleted() {
        super.onDeviceDeleted();
        refreshDeviceList();
    }

    @Override
    public void onScanStopped(Bundle command) {
        // Mirrors onScanStarted.
        super.onScanStopped(command);
        refreshDeviceCards(null);
    }

    /**
     * Builds the list once Bluetooth access is settled. It loads the pulse animation, creates the
     * layout manager, shows the add button and hides the permission panel, then fills the adapter.
     * onViewCreated calls it directly, or after a grant in onRequestPermissionsResult; until then
     * layoutManager and pulseAnimation are null.
     */
    protected void setupList() {
        pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.carview_pulse);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        addDeviceButton.setVisibility(View.VISIBLE);
        enableBluetoothGroup.setVisibility(View.GONE);
        refreshDeviceList();
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean remote = !TextUtils.isEmpty(com.stormpath.sdk.Stormpath.accessToken());
        String keychainId = getSettings().getActiveAccountId();

        if (remote && getSettings().isAutoSync()) {
            getMainActivity().login(keychainId, "", false, false);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        getDeviceManager().stopScan();
    }

    @Override
    public void onClick(View v) {

        boolean remote = !TextUtils.isEmpty(com.stormpath.sdk.Stormpath.accessToken());

        switch (v.getId()) {
            case R.id.vgMagicKey:
                LogHelper.logInfo(getClass(), "magickey-tap-" + magicKeySearching + " - " + magicKeyAddress);

                // Taps during a search are ignored. With a remembered address, a tap toggles relay
                // 1 at once instead of scanning again.
                if (!magicKeySearching) {
                    if (!magicKeyAddress.isEmpty()) {
                        flipMagicKey(magicKeyAddress, 1);
                    } else {
                        startMagicKeyScan();
                    }
                }

                break;

            case R.id.ivMagicKeyPopupClose:
                hidePopup();
                break;

            case R.id.vgMagicKeyPopupRelayOne:
                if (!magicKeyAddress.isEmpty()) {
                    flipMagicKey(magicKeyAddress, 1);
                }
                break;

            case R.id.vgMagicKeyPopupRelayTwo:
                if (!magicKeyAddress.isEmpty()) {
                    flipMagicKey(magicKeyAddress, 2);
                }
                break;

            case R.id.vgMagicKeyPopupRelayBoth:
                if (!magicKeyAddress.isEmpty()) {
                    // "Both" sends two separate toggles back to back, relay 1 and then relay 2,
                    // each through flipMagicKey.
                    flipMagicKey(magicKeyAddress, 1);
                    flipMagicKey(magicKeyAddress, 2);
                }
                break;


            case R.id.btnAddDevice:
                try {
                    Bundle bundle = new Bundle();

                    // With an access token, adding a device starts at the search screen; without
                    // one, it starts at registration.
                    if (remote) {
                        getPageNavigator().showClass(SearchDevicesFragment.class, bundle);
                    } else {
                        getPageNavigator().showClass(RegisterFragment.class, bundle);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case R.id.btnGetBluetoothPermission:
                // Odd taps request the permissions again, and even taps open app settings and
                // reset the count. For example, tap 1 requests, tap 2 opens settings, and tap 3
                // requests again.
                permissionTapCount++;
                if (permissionTapCount == 2) {
                    openAppSettings(getActivity());
                    permissionTapCount = 0;
                }
                else {
                    String[] perms = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                    requestPermissions(perms, 1);
                }

                break;

            case R.id.ivRefresh:

                // A one-shot turn of the refresh icon lasting 1 s, unlike the endless magic-key
                // spin.
                RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                rotateAnimation.setDuration(1000);
                refreshIcon.startAnimation(rotateAnimation);

                boolean cloud = !TextUtils.isEmpty(com.stormpath.sdk.Stormpath.accessToken());
                String keychainId = getSettings().getActiveAccountId();

                if (cloud) {
                    // Unlike the menu refresh and onStart, this login passes true as its last
                    // argument.
                    getMainActivity().login(keychainId, "", false, true);
                }

                getMainActivity().syncDevicesFromDb();
                break;

            case R.id.keychainLogo:
                try {
                    Bundle args = new Bundle();
                    // The count rises before navigation. onViewCreated uses it to swap the
                    // settings icon for the app logo after 5 opens.
                    getSettings().incrementSettingsOpenCount();
                    getPageNavigator().showClass(SettingsFragment.class, args);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
        }

    }

}
