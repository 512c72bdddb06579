/*
 * Screen that shows and changes the settings of one relay on a Bluetooth LE device: operation
 * mode, relay contact, pulse delay, auto close, open detection, pool mode, and hardware and
 * firmware details. When the view state is restored, it first draws values cached in the account
 * preferences, greyed out behind a spinning loading overlay, and onStart asks the main activity
 * for the live settings. Each device reply arrives in onCommandDone, which routes it by
 * characteristic UUID to a show method that redraws the control and clears the overlay. User edits
 * go out as command bundles through sendCommand, with the overlay shown until the matching reply
 * comes back. The show methods detach switch listeners while setting values, so redrawing a reply
 * never sends a command back to the device.
 */
package io.nold.keychain.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;

import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;

/**
 * Acts as its own click and switch listener, so onClick and onCheckedChanged branch on the view id
 * to choose which command bundle to build.
 */
public class DeviceSettingsFragment extends BaseKeychainFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ImageView stepGuestIcon;
    private ViewGroup deviceModeImpulseGroup, deviceModeOnOffGroup, toolbarGroup;
    private View overlayView, deviceModeImpulseRadio, deviceModeOnOffRadio, relayModeNoRadio, relayModeNcRadio;
    private TextView tvPulseDelaySubtitle,
            tvSerialNumber, tvRelayNum, tvHardwareRev, tvFirmwareRev,tvSerialNumberTitle, tvRelayNumTitle, tvHardwareRevTitle, tvFirmwareRevTitle, tvHardwareInfo, tvFirmwareUpdate,tvTitle, tvSubtitle, tvOperationMode,
            tvPulseDelayTitle, tvAutocloseTitle, tvOpenDetectionTitle, tvAutocloseText, tvPoolModeTitle, tvImpulseMode,
            tvRelayMode, tvRelayModeNo, tvRelayModeNc, tvOnOffMode, tvOnOffModeText, tvImpulseModeText, tvOpenDetectionText, tvPoolModeText, smallTitle;
    private Switch poolModeSwitch, autocloseSwitch, openDetectionSwitch;
    private SeekBar seekBar;
    private AppBarLayout appbar;
    private ImageView ivLoading;
    /**
     * Built once in onCreateView and shared by showLoading, which starts it, and hideLoading,
     * which clears it.
     */
    private RotateAnimation rotateAnimation;
    private View vFirmwareUpdateTop, vgToolbarBorder, vFirmwareUpdateBottom;
    /**
     * Last operation mode passed to showMode, stored even when it is out of range; it is 0 until
     * the first showMode call, and the relay NO and NC clicks read it to stay in the current pulse
     * or on/off family.
     */
    private int mode;
    /**
     * Held in a field so that onNewFirmwareDownloaded, which runs later, can dismiss the searching
     * dialog opened by the firmware download option.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_device_settings, container, false);
        tvOperationMode = AppUtils.findView(result, R.id.tvOperationMode);
        tvImpulseMode = AppUtils.findView(result, R.id.tvImpulseMode);
        tvImpulseModeText = AppUtils.findView(result, R.id.tvImpulseModeText);
        tvOnOffMode = AppUtils.findView(result, R.id.tvOnOffMode);
        tvOnOffModeText = AppUtils.findView(result, R.id.tvOnOffModeText);
        tvPoolModeTitle = AppUtils.findView(result, R.id.tvPoolModeTitle);
        tvPoolModeText = AppUtils.findView(result, R.id.tvPoolModeText);

        tvAutocloseText = AppUtils.findView(result, R.id.tvAutocloseText);
        tvOpenDetectionText = AppUtils.findView(result, R.id.tvOpenDetectionText);
        tvHardwareInfo = AppUtils.findView(result, R.id.tvHardwareInfo);
        tvFirmwareUpdate = AppUtils.findView(result, R.id.tvFirmwareUpdate);
        vFirmwareUpdateTop = AppUtils.findView(result, R.id.vFirmwareUpdateTop);
        vFirmwareUpdateBottom = AppUtils.findView(result, R.id.vFirmwareUpdateBottom);

        vgPulseDelay = AppUtils.findView(result, R.id.vgPulseDelay);
        tvPulseDelaySubtitle = AppUtils.findView(result, R.id.tvPulseDelaySubtitle);
        vgAutoclose = AppUtils.findView(result, R.id.vgAutoclose);
        vgOpenDetection = AppUtils.findView(result, R.id.vgOpenDetection);

        autocloseSwitch = AppUtils.findView(result, R.id.swAutoclose);
        openDetectionSwitch = AppUtils.findView(result, R.id.swOpenDetection);

        tvSerialNumber = AppUtils.findView(result, R.id.tvSerialNumber);
        tvRelayNum = AppUtils.findView(result, R.id.tvRelayNumber);
        tvHardwareRev = AppUtils.findView(result, R.id.tvHardwareRevision);
        tvFirmwareRev = AppUtils.findView(result, R.id.tvFirmwareRevision);

        tvPulseDelayTitle = AppUtils.findView(result, R.id.tvPulseDelayTitle);
        tvAutocloseTitle = AppUtils.findView(result, R.id.tvAutocloseTitle);
        tvOpenDetectionTitle = AppUtils.findView(result, R.id.tvOpenDetectionTitle);

        tvSerialNumberTitle = AppUtils.findView(result, R.id.tvSerialNumberTitle);
        tvRelayNumTitle = AppUtils.findView(result, R.id.tvRelayNumberTitle);
        tvHardwareRevTitle = AppUtils.findView(result, R.id.tvHardwareRevisionTitle);
        tvFirmwareRevTitle = AppUtils.findView(result, R.id.tvFirmwareRevisionTitle);

        vgPoolMode = AppUtils.findView(result, R.id.vgPoolMode);
        poolModeSwitch = AppUtils.findView(result, R.id.swPoolMode);
        vgRelayModeGroup = AppUtils.findView(result, R.id.vgRelayMode);
        vgRelayModeNo = AppUtils.findView(result, R.id.vgRelayModeNO);
        vgRelayModeNc = AppUtils.findView(result, R.id.vgRelayModeNC);
        relayModeNoRadio = AppUtils.findView(result, R.id.vgRelayModeNOSW);
        relayModeNcRadio = AppUtils.findView(result, R.id.vgRelayModeNCSW);
        tvRelayMode = AppUtils.findView(result, R.id.tvRelayMode);
        tvRelayModeNo = AppUtils.findView(result, R.id.tvRelayModeNO);
        tvRelayModeNc = AppUtils.findView(result, R.id.tvRelayModeNC);

        appbar = AppUtils.findView(result, R.id.app_bar);
        toolbarGroup = AppUtils.findView(result, R.id.vgToolbar);
        tvTitle = AppUtils.findView(result, R.id.tvTitle);
        tvSubtitle = AppUtils.findView(result, R.id.tvSubtitle);
        smallTitle = AppUtils.findView(result, R.id.tvTitleSmall);
        stepGuestIcon = AppUtils.findView(result, R.id.ivStepGuest);
        vgToolbarBorder = AppUtils.findView(result, R.id.vgToolbarBorder);
        // Screen density converts the dp thresholds in the offset listener below into pixels.
        final float density = getMainActivity().getResources().getDisplayMetrics().density;

        // As the app bar collapses, the subtitle fades out, and over the last 10 dp of scroll the
        // toolbar's top padding shrinks while the small title and border fade in.
        appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            if (Math.abs(verticalOffset) < Math.round(density * 33)) {
                // With density 2, fade is offset divided by 40, so an offset of -20 gives alpha
                // 0.5; from 33 dp of scroll onward the subtitle is pinned at alpha 0.
                float fade = (float) Math.abs(verticalOffset) / Math.round(density * 20);
                tvSubtitle.setAlpha(1 - fade);
            } else {
                tvSubtitle.setAlpha(0);
            }

            // With a total scroll range of 200 px and density 2, the threshold is 200 - 20 = 180
            // px.
            int collapseThreshold = appBarLayout.getTotalScrollRange() - Math.round(density * 10);
            if (Math.abs(verticalOffset) > collapseThreshold) {
                // Continuing the example, an offset of -190 gives a top padding of 40 - (190 -
                // 180) = 30 px, and full collapse at -200 gives 20 px, so the padding slides from
                // 20 dp down to 10 dp.
                int paddingTop = Math.round(density * 20) - (Math.abs(verticalOffset) - collapseThreshold);
                toolbarGroup.setPadding(Math.round(density * 20), paddingTop, Math.round(density * 20), 0);
                smallTitle.animate()
                        .alpha(1)
                        .setDuration(150);

                vgToolbarBorder.animate()
                        .alpha(1)
                        .setDuration(150);

            } else {
                // The listener fires on every offset change, so the full 20 dp padding is set
                // again here to undo the collapsed padding when the user scrolls back down.
                toolbarGroup.setPadding(Math.round(density * 20), Math.round(density * 20), Math.round(density * 20), 0);
                smallTitle.animate()
                        .alpha(0)
                        .setDuration(150);

                vgToolbarBorder.animate()
                        .alpha(0)
                        .setDuration(150);
            }
        });

        deviceModeImpulseGroup = AppUtils.findView(result, R.id.vgDeviceModeImpulse);
        deviceModeOnOffGroup = AppUtils.findView(result, R.id.vgDeviceModeOnOff);
        deviceModeImpulseRadio = AppUtils.findView(result, R.id.vgDeviceModeImpulseSW);
        deviceModeOnOffRadio = AppUtils.findView(result, R.id.vgDeviceModeOnOffSW);

        seekBar = AppUtils.findView(result, R.id.sbImpulseLength);
        // Each seek bar step stands for 250 ms of pulse delay
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Milliseconds from the latest user move in the current touch; onStartTrackingTouch
            // resets it to 0 so onStopTrackingTouch can tell whether the finger moved the bar at
            // all.
            int pulseDelayMs = 0;

            // This sends the value from the last user move once the finger lifts, so dragging
            // sends only one setting. A touch that moves nothing sends nothing.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (pulseDelayMs == 0) return;
                tvPulseDelaySubtitle.setText( pulseDelayMs + "ms" );
                sendPulseDelay(pulseDelayMs);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                pulseDelayMs = 0;
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves count; setProgress in showPulseDelay also triggers this callback
                // with fromUser false, and that must not mark a pending change.
                if (fromUser) {
                    // Progress 1 to 40 maps to 250 to 10000 ms; for example, progress 6 gives 1500
                    // ms and a secondary progress of 6.
                    if (progress > 0 && progress <= 40) {
                        progress *= 250;
                        tvPulseDelaySubtitle.setText(String.valueOf(progress) + "ms");
                        seekBar.setSecondaryProgress(progress/250);
                        pulseDelayMs = progress;
                    } else {
                        // Progress 0, or anything above 40, falls back to the smallest delay of
                        // 250 ms with secondary progress 1, so the bar never sends a delay of 0.
                        tvPulseDelaySubtitle.setText(String.valueOf(250) + "ms");
                        seekBar.setSecondaryProgress(1);
                        pulseDelayMs = 250;
                    }

                }
            }
        });

        overlayView = AppUtils.findView(result, R.id.vOverlay);
        ivLoading = AppUtils.findView(result, R.id.ivLoading);
        // One full turn about the icon's own centre each second, repeating until hideLoading
        // clears it.
        rotateAnimation = new RotateAnimation(
                0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);

        return result;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The firmware update row and its dividers stay hidden unless developer mode is on.
        if (getSettings().isDeveloperMode()) {
            AppUtils.setVisibilityAll(View.VISIBLE, tvFirmwareUpdate, vFirmwareUpdateTop, vFirmwareUpdateBottom);
        }

        tvTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Advanced_settings, "label"));
        tvOperationMode.setText(AppUtils.getFragmentStringRes(this, R.string.operation_mode, "label"));
        tvImpulseMode.setText(AppUtils.getFragmentStringRes(this, R.string.impulse_mode, "label"));
        tvImpulseModeText.setText(AppUtils.getFragmentStringRes(this, R.string.impulse_mode_text, "label"));
        tvOnOffMode.setText(AppUtils.getFragmentStringRes(this, R.string.on_off_mode, "label"));
        tvOnOffModeText.setText(AppUtils.getFragmentStringRes(this, R.string.on_off_mode_text, "label"));
        tvPoolModeTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Pool_mode, "label"));
        tvPoolModeText.setText(AppUtils.getFragmentStringRes(this, R.string.pool_mode_text, "label"));
        tvAutocloseText.setText(AppUtils.getFragmentStringRes(this, R.string.auto_close_text, "label"));
        tvOpenDetectionText.setText(AppUtils.getFragmentStringRes(this, R.string.open_detection_text, "label"));
        tvHardwareInfo.setText(AppUtils.getFragmentStringRes(this, R.string.hardware_info, "label"));
        tvFirmwareUpdate.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Check_firmware_update, "label"));

        tvPulseDelayTitle.setText(AppUtils.getFragmentStringRes(this, R.string.impulse_length, "Pulse delay label"));
        tvAutocloseTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Autoclose, "Autoclose label"));
        tvOpenDetectionTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_OpenDetection, "Detection label"));

        tvSerialNumberTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Serial_number, "Serial number label"));
        tvRelayNumTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Relay_number, "Relay number label"));
        tvHardwareRevTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Hardware_revision, "Hardware revision label"));
        tvFirmwareRevTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Firmware_revision, "Firmware revision label"));

        tvRelayMode.setText(AppUtils.getFragmentStringRes(this, R.string.relay_mode, "Relay mode title"));
        tvRelayModeNo.setText(AppUtils.getFragmentStringRes(this, R.string.relay_mode_no, "Relay mode NO label"));
        tvRelayModeNc.setText(AppUtils.getFragmentStringRes(this, R.string.relay_mode_nc, "Relay mode NC label"));

        // Only the pulse delay text gets its listener here, and tapping it opens the manual entry
        // dialog in onClick; every other click and switch listener is attached in
        // onViewStateRestored.
        AppUtils.setClickListenerAll(this,
                tvPulseDelaySubtitle);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Asks for the live settings on every start; replies arrive one characteristic at a
            // time in onCommandDone. If the request throws, the exception is printed and the
            // cached values stay under the overlay.
            getMainActivity().requestDeviceSettings(keyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound in onCreateView; the rows are greyed out or made unclickable until the device reports
     * its pool function.
     */
    private ViewGroup vgPulseDelay;
    private ViewGroup vgAutoclose, vgPoolMode;
    private ViewGroup vgOpenDetection, vgRelayModeGroup, vgRelayModeNo, vgRelayModeNc;


    @Override
    protected void onNewFirmwareDownloaded(int size) {

        super.onNewFirmwareDownloaded(size);

        // Dismisses the searching dialog opened by the firmware option in onClick before either
        // branch runs.
        AppUtils.dismissDialog(progressDialog);

        // A positive size means a firmware file arrived, so the current state is saved into a
        // bundle and DfuFragment is opened with it; a size of zero or less shows the up-to-date
        // toast instead.
        if (size > 0) {
            try {
                Bundle bundle = new Bundle();
                saveState(bundle);
                getPageNavigator().showClass(DfuFragment.class, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String message = AppUtils.getFragmentStringRes(
                    this,
                    R.string.toast_Firmware_is_up_to_date,
                    "Firmware is up to date toast"
            );

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }




    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onCommandDone(Bundle bundle, String deviceAddress, int batchType, String deviceName, int commandType, int rssi) {
        super.onCommandDone(bundle, deviceAddress, batchType, deviceName, commandType, rssi);

        try {
            // The callback can arrive for any device, so replies addressed to another device are
            // ignored.
            if (this.deviceAddress.equals(deviceAddress)) {
                // A missing UUID defaults to the empty string, which matches no branch, so such a
                // reply is dropped.
                String characteristicUuid = AppUtils.getString(bundle, "characteristic_uuid", "");

                // Each settings characteristic redraws its control with fromBluetooth true and
                // clears the overlay; a missing value defaults to -1, which the show methods treat
                // as invalid.
                if (characteristicUuid.equals("4e6f0111-6c64-4f70-656e-446576696365")) {
                    showMode(AppUtils.getInt(bundle, "mode", -1), true);
                    hideLoading();
                }

                if (characteristicUuid.equals("4e6f0112-6c64-4f70-656e-446576696365")) {
                    showPulseDelay(AppUtils.getInt(bundle, "pulse_delay", -1), true);
                    hideLoading();
                }

                if (characteristicUuid.equals("4e6f0113-6c64-4f70-656e-446576696365")) {
                    // Auto close arrives as a boolean and is turned into 1 or 0, the only values
                    // showAutoclose accepts as valid.
                    showAutoclose(AppUtils.getBoolean(bundle, "auto_close", false) ? 1 : 0, true);
                    hideLoading();
                }

                if (characteristicUuid.equals("4e6f0114-6c64-4f70-656e-446576696365")) {
                    showOpenDetection(AppUtils.getInt(bundle, "detection", -1), true);
                    hideLoading();
                }

                // Pool function reply. The greyed-out setting rows are enabled and made clickable
                // only when the function is not 1 or developer mode is on, so with pool mode
                // active an ordinary user cannot edit the other settings.
                if (characteristicUuid.equals("4e6f0115-6c64-4f70-656e-446576696365")) {
                    int function = AppUtils.getInt(bundle, "function", -1);
                    showPoolMode(function, true);
                    if (function != 1 || getSettings().isDeveloperMode()) {
                        setGroupsEnabled(true, vgPulseDelay, vgAutoclose, vgPoolMode, vgOpenDetection);
                        vgAutoclose.setClickable(true);
                        vgOpenDetection.setClickable(true);
                        vgPoolMode.setClickable(true);
                    }
                    hideLoading();
                }

                // Device information replies update text only and leave the loading overlay as it
                // is.
                if (characteristicUuid.equals(NoldBleController.SERIAL_NUMBER_CHARACTERISTIC)) {
                    showSerialNumber(AppUtils.getString(bundle, "serial_number", ""));
                }

                if (characteristicUuid.equals(NoldBleController.HARDWARE_REVISION_CHARACTERISTIC)) {
                    showHardwareRevision(AppUtils.getString(bundle, "hardware_revision", ""));
                }

                if (characteristicUuid.equals(NoldBleController.FIRMWARE_REVISION_CHARACTERISTIC)) {
                    showFirmwareRevision(AppUtils.getString(bundle, "firmware_revision", ""));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onScanTimeout(KeyId keyId) {
        super.onScanTimeout(keyId);

        // Replaces the connecting subtitle with an unable-to-connect message naming the device,
        // and hides the spinner icon.
        String subtitle = String.format(
                getString(R.string.unable_to_connect_to_x),
                getSettings().getDeviceName(deviceAddress, relay, ""));

        tvSubtitle.setText(subtitle);
        ivLoading.setVisibility(View.GONE);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Cached values are read with -1 as the default, so a relay with nothing stored falls
        // through to the else branch below.
        AccountPreferences prefs = getSettings();

        int mode = prefs.getDeviceMode(deviceAddress, relay, -1);
        int autoClose = prefs.getAutoClose(deviceAddress, relay, -1);
        int detection = prefs.getDetection(deviceAddress, relay, -1);
        int pulseDelay = prefs.getPulseDelay(deviceAddress, relay, -1);
        int poolMode = prefs.getFunction(deviceAddress, relay, -1);

        // Only modes 0 to 3 are drawn from the cache. fromBluetooth false keeps the pulse delay
        // row disabled until the device confirms it. For example, cached mode 3 shows the auto
        // close switch and hides the pulse delay row.
        if (mode > -1 && mode < 4) {
            // Modes 0 and 1 are pulse modes, 2 and 3 are on/off modes
            if (mode <= 1) {
                showPulseDelay(pulseDelay, false);
            } else {
                showAutoclose(autoClose, false);
            }
            showMode(mode, false);
            showOpenDetection(detection, false);
        } else {
            // An unknown or missing mode hides both rows that depend on the mode family and shows
            // only open detection.
            AppUtils.setVisibilityAll(View.GONE,
                    vgPulseDelay,
                    vgAutoclose);
            AppUtils.setVisibilityAll(View.VISIBLE,
                    vgOpenDetection);
        }

        AppUtils.setClickListenerAll(this,
                tvFirmwareUpdate,
                deviceModeImpulseGroup,
                deviceModeOnOffGroup,
                vgRelayModeNo,
                vgRelayModeNc,
                stepGuestIcon);

        autocloseSwitch.setOnCheckedChangeListener(this);
        openDetectionSwitch.setOnCheckedChangeListener(this);

        // These rows stay unclickable until onCommandDone receives the pool function reply.
        vgAutoclose.setClickable(false);
        vgOpenDetection.setClickable(false);
        vgPoolMode.setClickable(false);

        // The serial number starts as the formatted key address and is replaced if the device
        // sends its serial number characteristic.
        showSerialNumber(AppUtils.formatKeyAddress(this.keyId));
        showRelayNumber(this.relay);

        // The pool mode row is revealed and wired to this fragment only in developer mode.
        if (prefs.isDeveloperMode()) {
            AppUtils.setVisibilityAll(View.VISIBLE, vgPoolMode);
            AppUtils.setClickListenerAll(this, vgPoolMode);
            poolModeSwitch.setOnCheckedChangeListener(this);
            showPoolMode(poolMode, false);
        }

        // This runs after showMode, which sets a connected subtitle and hides the overlay. The
        // connecting subtitle and showLoading must therefore come last, so the screen marks the
        // cached values as unconfirmed.
        String subtitle = String.format(
                getString(R.string.just_a_sec_connecting_to),
                getSettings().getDeviceName(deviceAddress, relay, ""));

        tvSubtitle.setText(subtitle);
        showLoading();
    }

    /**
     * Called from both the seek bar release and the manual entry dialog. The function key is sent
     * as 0 beside the delay, and the overlay stays until the pulse delay reply reaches
     * onCommandDone.
     */
    public void sendPulseDelay(int pulseDelay) {
        showLoading();
        Bundle bundle = new Bundle();
        bundle.putInt("pulse_delay", pulseDelay);
        bundle.putInt("function", 0);
        try {
            getMainActivity().sendCommand(keyId, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSerialNumber(String serialNumber) {
        // Tag and text hold the same value, so the raw string is kept beside what is displayed.
        tvSerialNumber.setTag(serialNumber);
        tvSerialNumber.setText(serialNumber);
    }

    private void showRelayNumber(int relayNumber) {
        // The relay number is kept as an Integer tag and shown as decimal text.
        tvRelayNum.setTag(relayNumber);
        tvRelayNum.setText(String.valueOf(relayNumber));
    }

    private void showHardwareRevision(String hardwareRevision) {
        tvHardwareRev.setTag(hardwareRevision);
        tvHardwareRev.setText(hardwareRevision);
    }

    private void showFirmwareRevision(String firmwareRevision) {
        tvFirmwareRev.setTag(firmwareRevision);
        tvFirmwareRev.setText(firmwareRevision);
    }

    /**
     * Sets the enabled state of every descendant of each group, recursing into nested groups; the
     * groups passed in keep their own state. A null array, null groups and null children are
     * skipped.
     */
    private void setGroupsEnabled(boolean enabled, ViewGroup ... groups) {
        if (groups != null) {
            for (ViewGroup group : groups) {
                if (group != null) {
                    for (int x = 0; x < group.getChildCount(); x++) {
                        View v = group.getChildAt(x);
                        if (v != null) {
                            v.setEnabled(enabled);
                            if (v instanceof ViewGroup) {
                                setGroupsEnabled(enabled, (ViewGroup)v);
                            }
                        }
                    }
                }
            }
        }
    }

    private void showLoading() {
        // The overlay fades to 60% opacity over 150 ms and the spinner starts. Repeated calls
        // restart the same shared animation.
        overlayView.animate().alpha(0.6f).setDuration(150);
        ivLoading.setVisibility(View.VISIBLE);
        ivLoading.startAnimation(rotateAnimation);
        Log.e("shit", "ivLoadingVisible");
    }

    private void hideLoading() {
        // Fades the overlay out and stops the spinner. It runs after each settings reply, so when
        // several replies are pending, the overlay clears on the first one.
        overlayView.animate().alpha(0).setDuration(150);
        ivLoading.clearAnimation();
        ivLoading.setVisibility(View.GONE);
        Log.e("shit", "ivLoadingGone");
    }

    private void showPulseDelay(int pulseDelay, boolean fromBluetooth) {
        // The tag keeps the raw delay, including -1, and the manual entry dialog uses it to
        // prefill its field.
        tvPulseDelaySubtitle.setTag(pulseDelay);
        if (pulseDelay > -1) {
            // Cached values (fromBluetooth false) disable the row's children, and a device reply
            // enables them.
            setGroupsEnabled(fromBluetooth, vgPulseDelay);
            tvPulseDelaySubtitle.setText(String.format("%dms", pulseDelay));
            // Integer division: 1100 ms gives progress 4, so the bar sits at the 1000 ms step
            // while the text reads 1100 ms.
            int progress = pulseDelay / 250;
            seekBar.setProgress(progress);
        } else {
            String invalidValue = AppUtils.getFragmentStringRes(this, R.string.val_Invalid_value, "Invalid value");
            tvPulseDelaySubtitle.setText(invalidValue);
        }
    }

    private void showAutoclose(int autoclose, boolean fromBluetooth) {
        vgAutoclose.setTag(autoclose);
        // The listener is removed while the checked state is set, so drawing a value does not fire
        // onCheckedChanged and send it back to the device.
        autocloseSwitch.setOnCheckedChangeListener(null);
        if (autoclose > -1 && autoclose < 2) {
            autocloseSwitch.setChecked(autoclose == 1);
        } else {
            autocloseSwitch.setEnabled(false);
            autocloseSwitch.setChecked(false);
        }
        autocloseSwitch.setOnCheckedChangeListener(this);
    }

    private void showOpenDetection(int detection, boolean fromBluetooth) {
        vgOpenDetection.setTag(detection);
        // Same rule as auto close: the listener is detached during the update, and only 0 or 1
        // counts as valid.
        openDetectionSwitch.setOnCheckedChangeListener(null);
        if (detection > -1 && detection < 2) {
            openDetectionSwitch.setChecked(detection == 1);
        } else {
            openDetectionSwitch.setEnabled(false);
            openDetectionSwitch.setChecked(false);
        }
        openDetectionSwitch.setOnCheckedChangeListener(this);
    }

    private void showPoolMode(int poolMode, boolean fromBluetooth) {
        vgPoolMode.setTag(poolMode);
        // Same detach and validity rule as the other switches, applied to the pool function value.
        poolModeSwitch.setOnCheckedChangeListener(null);
        if (poolMode > -1 && poolMode < 2) {
            poolModeSwitch.setChecked(poolMode == 1);
        } else {
            poolModeSwitch.setEnabled(false);
            poolModeSwitch.setChecked(false);
        }
        poolModeSwitch.setOnCheckedChangeListener(this);
    }

    private void showMode(int mode, boolean fromBluetooth) {
        this.mode = mode;
        // Mode 0 and 1 select the impulse radio, and 2 and 3 select on/off; the even modes mark
        // the NO contact and the odd modes mark NC. The pulse family shows pulse delay and hides
        // auto close, and the on/off family does the opposite.
        if (mode == 0 || mode == 1) {
            deviceModeImpulseRadio.setBackgroundResource(R.drawable.ic_icon_radio_on);
            deviceModeOnOffRadio.setBackgroundResource(R.drawable.ic_icon_radio_off);
            if (mode == 0) {
                relayModeNoRadio.setBackgroundResource(R.drawable.ic_icon_radio_on);
                relayModeNcRadio.setBackgroundResource(R.drawable.ic_icon_radio_off);
            } else {
                relayModeNoRadio.setBackgroundResource(R.drawable.ic_icon_radio_off);
                relayModeNcRadio.setBackgroundResource(R.drawable.ic_icon_radio_on);
            }
            AppUtils.setVisibilityAll(View.GONE,vgAutoclose);
            AppUtils.setVisibilityAll(View.VISIBLE, vgPulseDelay, vgOpenDetection, vgRelayModeGroup);
        } else if (mode == 2  || mode == 3) {
            deviceModeOnOffRadio.setBackgroundResource(R.drawable.ic_icon_radio_on);
            deviceModeImpulseRadio.setBackgroundResource(R.drawable.ic_icon_radio_off);
            if (mode == 2) {
                relayModeNoRadio.setBackgroundResource(R.drawable.ic_icon_radio_on);
                relayModeNcRadio.setBackgroundResource(R.drawable.ic_icon_radio_off);
            } else {
                relayModeNoRadio.setBackgroundResource(R.drawable.ic_icon_radio_off);
                relayModeNcRadio.setBackgroundResource(R.drawable.ic_icon_radio_on);
            }
            AppUtils.setVisibilityAll(View.GONE, vgPulseDelay);
            AppUtils.setVisibilityAll(View.VISIBLE, vgAutoclose, vgOpenDetection, vgRelayModeGroup);
        }
        // Any other mode value leaves the radios and rows untouched, but the subtitle and overlay
        // below are still updated, for cached and live data alike.
        String device = getSettings().getDeviceName(deviceAddress, relay, "");
        String subtitle = String.format(
                getString(R.string.connected_to_x),
                device);

        tvSubtitle.setText(subtitle);
        hideLoading();
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean b) {
        // The overlay is shown before branching and clears when the device's reply for that
        // characteristic reaches onCommandDone.
        showLoading();
        Bundle bundle;
        switch (view.getId()) {
            case R.id.swAutoclose:
                bundle = new Bundle();
                bundle.putBoolean("auto_close", b);
                bundle.putInt("function", 0);
                try {
                    getMainActivity().sendCommand(keyId, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.swOpenDetection:
                bundle = new Bundle();
                // Detection is sent as 1 or 0 rather than a boolean, matching the integer that the
                // reply carries.
                if (b) {
                    bundle.putInt("detection", 1);
                } else {
                    bundle.putInt("detection", 0);
                }
                bundle.putInt("function", 0);
                try {
                    getMainActivity().sendCommand(keyId, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.swPoolMode:
                bundle = new Bundle();
                // Turning pool mode on also sends the on/off mode, auto close on and detection 1
                // in the same bundle. Turning it off sends only function 0 and leaves the other
                // settings as they are.
                bundle.putInt("function", b ? 1 : 0);
                if (b) {
                    bundle.putString("device_mode", "device_mode_bistabil");
                    bundle.putBoolean("auto_close", true);
                    bundle.putInt("detection", 1);
                }
                try {
                    getMainActivity().sendCommand(keyId, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Bundle bundle;
        switch (view.getId()) {
            case R.id.tvPulseDelaySubtitle:
                // Manual pulse delay entry, for values the 250 ms seek bar steps cannot reach.
                final Dialog dialog = new Dialog(getMainActivity());
                dialog.setTitle(R.string.impulse_length);
                dialog.setContentView(R.layout.dialog_impulse_length);

                Button cancel = (Button) dialog.findViewById(R.id.cancel);
                Button save = (Button) dialog.findViewById(R.id.save);

                final EditText impulseLength = (EditText) dialog.findViewById(R.id.impulseLength);
                // Prefilled from the tag set by showPulseDelay.
                impulseLength.setText(tvPulseDelaySubtitle.getTag() + "");

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });

                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        int pulseDelay;
                        try {
                            // An empty or non-numeric entry returns early and leaves the dialog
                            // open.
                            pulseDelay = Integer.parseInt(impulseLength.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Accepts 10 to 10000 ms inclusive; an entry such as 9 or 10001 is ignored
                        // and the dialog stays open.
                        if (pulseDelay > 9 && pulseDelay < 10001) {
                            sendPulseDelay(pulseDelay);
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.vgDeviceModeImpulse:
                // Choosing pulse mode also sends auto close off, while the on/off click below
                // sends only the mode.
                bundle = new Bundle();
                bundle.putInt("function", 0);
                bundle.putString("device_mode", "device_mode_pulse");
                bundle.putBoolean("auto_close", false);
                showLoading();
                try {
                    getMainActivity().sendCommand(keyId, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.vgDeviceModeOnOff:
                bundle = new Bundle();
                bundle.putInt("function", 0);
                bundle.putString("device_mode", "device_mode_bistabil");
                showLoading();
                try {
                    getMainActivity().sendCommand(keyId, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.vgRelayModeNO:
                bundle = new Bundle();
                bundle.putInt("function", 0);
                // The contact choice keeps the current family: mode 0 or 1 sends the pulse mode
                // and anything else sends the on/off mode. Because mode is 0 before the first
                // showMode, an early click sends the pulse family.
                if (mode == 0 || mode == 1) {
                    bundle.putString("device_mode", "device_mode_pulse");
                } else {
                    bundle.putString("device_mode", "device_mode_bistabil");
                }
                showLoading();
                try {
                    getMainActivity().sendCommand(keyId, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.vgRelayModeNC:
                bundle = new Bundle();
                bundle.putInt("function", 0);
                if (mode == 0 || mode == 1) {
                    // NC sends the inverse name of the same family.
                    bundle.putString("device_mode", "device_mode_pulse_inverse");
                } else {
                    bundle.putString("device_mode", "device_mode_bistabil_inverse");
                }
                showLoading();
                try {
                    getMainActivity().sendCommand(keyId, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvFirmwareUpdate:

                // Option 0 starts a new firmware download; option 1 opens DfuFragment directly
                // with the saved state.
                String options[] = new String[2];
                options[0] = "Download";
                options[1] = "Continue";

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                        .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:

                                // Clears the started and loaded flags of each zip path stored for
                                // this device, so none of them counts as started or loaded.
                                String[] zipsPaths = getSettings().getZipsPaths(deviceAddress);
                                for (int x = 0; x < zipsPaths.length; x++) {
                                    String zipPath = zipsPaths[x];
                                    getSettings().putBoolean("started" + zipPath, false);
                                    getSettings().putBoolean("loaded" + zipPath, false);
                                }

                                try {
                                    // Any earlier dialog is dismissed before it is replaced.
                                    // updateFirmware runs before show, so the dialog is never
                                    // shown if that call throws; onNewFirmwareDownloaded dismisses
                                    // it later.
                                    AppUtils.dismissDialog(progressDialog);
                                    progressDialog = new ProgressDialog(getActivity());
                                    String searching = AppUtils.getStringRes(
                                            getActivity(),
                                            R.string.btn_Searching,
                                            "dialog message"
                                    );
                                    progressDialog.setMessage(searching);
                                    getMainActivity().updateFirmware(deviceAddress);
                                    progressDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                break;
                            case 1:
                                try {
                                    Bundle bundle = new Bundle();
                                    saveState(bundle);
                                    getPageNavigator().showClass(DfuFragment.class, bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                });
                builder.show();
                break;
            case R.id.ivStepGuest:
                try {
                    // Saves the current state and asks the page navigator to show the current page
                    // with that bundle.
                    Bundle bundle1 = new Bundle();
                    saveState(bundle1);
                    getPageNavigator().showCurrentPage(bundle1, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
