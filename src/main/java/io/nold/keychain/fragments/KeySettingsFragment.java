/*
 * Drives the settings screen for one key. onCreateView inflates the layout, binds every view field
 * and installs a listener that reshapes the header while the app bar collapses. onViewCreated and
 * then onViewStateRestored fill those views, so the fields must already be bound when they run.
 * onViewStateRestored loads the key's bundle and sets labels, switches and visibility from the
 * owner flag, developer mode and stored settings. For a shared key it also parses the stored
 * restriction JSON into date and weekday rows, and for an owner it checks for a gateway on a
 * background thread. User actions arrive through onClick, onCheckedChanged and onActivityResult
 * and lead to navigation, confirmation dialogs, NFC tag writing or one of the two gateway
 * AsyncTasks, whose results come back as toasts and status views.
 */
package io.nold.keychain.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.AppBarLayout;

import io.nold.keychain.MainActivity;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.log.LogHelper;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the click listener for many rows and as the checked-change listener for
 * three switches. onClick and onCheckedChanged therefore pick their action by view id. An id with
 * no matching case does nothing.
 */
public class KeySettingsFragment extends BaseKeychainFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The view fields below are all assigned in onCreateView and stay null until that method has
     * run.
     */
    private TextView guestManager;
    private ViewGroup inviteGuestButton;
    private ViewGroup deviceName;
    private ViewGroup changePhoto;
    private ViewGroup writeNfcTag;
    private ViewGroup connectWithGateway;
    private ViewGroup connectWithGatewayRow;
    private ViewGroup statusWithGatewayRow;

    private TextView deviceNameTitle;
    private TextView deviceNameSubtitle;
    private TextView changePhotoLabel;
    private TextView allowNotificationLabel;
    private TextView advancedSettings;
    private TextView deleteKey;
    private TextView writeNfcTagLabel;
    private TextView connectWithGatewayLabel;
    private TextView statusWithGatewayLabel;

    /**
     * Each spinner doubles as a busy flag: onClick ignores a gateway row tap while its spinner is
     * visible, and the task's result handler hides it again.
     */
    private ProgressBar connectWithGatewayProgress;
    private ProgressBar statusWithGatewayProgress;
    /**
     * Hold the most recently started gateway tasks; every tap on a gateway row creates a new task
     * object.
     */
    private ConnectGatewayTask connectGatewayTask;
    private CheckGatewayStatusTask statusGatewayTask;

    /**
     * Only showStatusResult makes these visible; CheckGatewayStatusTask.onPreExecute hides both,
     * so after a check at most one of them shows.
     */
    private ViewGroup doorStatusOpen;
    private ViewGroup doorStatusClosed;


    private ViewGroup allowNotification;
    private Switch allowNotificationSwitch;
    private View allowNotificationTop;
    private View allowNotificationBottom;
    private TextView allowNotificationDetail;

    private ViewGroup advancedSettingsButton;
    private ViewGroup backgroundOpen;
    private Switch backgroundOpenSwitch;
    private View backgroundOpenTop;
    private View backgroundOpenBottom;
    private TextView backgroundOpenDetail;

    private TextView map;
    private View configureRangeTop;
    private View configureRangeBottom;

    private TextView notifiedTitle;
    private CheckedTextView alwaysChecked;
    private CheckedTextView arriveChecked;
    private View arriveTop;
    private View arriveBottom;
    private View alwaysBottom;
    private TextView notifiedDetail;

    private ViewGroup scanningTime;
    private TextView scanningTimeTitle;
    private TextView scanningTimeSubtitle;

    private ViewGroup autoConnect;
    private TextView autoConnectTitle;
    private Switch autoConnectSwitch;
    private TextView autoConnectText;

    private ViewGroup sharedKeyDetails;
    private TextView restrictionModeText;
    private TextView restrictionStart;
    private TextView restrictionEnd;
    private TextView restrictionDays;
    private ViewGroup restrictionMode;
    private ViewGroup restrictionModeStart;
    private ViewGroup restrictionModeEnd;
    private ViewGroup restrictionModeDays;

    private AppBarLayout appBar;
    private TextView titleText;
    private TextView subtitleText;
    private TextView titleSmallText;
    private ImageView guestStepImage;

    private ViewGroup toolbar;
    private View toolbarBorder;

    /**
     * Holds the square crop of the last camera result; onSaveInstanceState stores it under
     * "bitmap" when it is set.
     */
    private Bitmap photo;

    /**
     * Describes the key shown on this screen; "is_owner" and "owner_id" are read from it. It comes
     * from the arguments or saved state, or from the database when neither has it.
     */
    private Bundle device;

    /**
     * Cuts the largest centred square out of the bitmap; its side is the shorter dimension. For a
     * 400x300 landscape image the x offset is 400/2 - 300/2 = 50, so a 300x300 square starting at
     * (50, 0) is returned.
     */
    private Bitmap cropToSquare(Bitmap bmp) {
        Bitmap dst;
        if (bmp.getWidth() >= bmp.getHeight()){

            dst = Bitmap.createBitmap(
                    bmp,
                    bmp.getWidth()/2 - bmp.getHeight()/2,
                    0,
                    bmp.getHeight(),
                    bmp.getHeight()
            );

        }else{

            // Portrait or taller-than-wide case: a 300x400 image gives a y offset of 400/2 - 300/2
            // = 50 and a 300x300 square starting at (0, 50).
            dst = Bitmap.createBitmap(
                    bmp,
                    0,
                    bmp.getHeight()/2 - bmp.getWidth()/2,
                    bmp.getWidth(),
                    bmp.getWidth()
            );
        }
        return dst;
    }

    /**
     * Called on the first load, after a guest rename and from onDeviceNameChanged, so all three
     * paths show the name the same way.
     */
    private void setDeviceNameSubtitle(String newValue){
        deviceNameSubtitle.setText(newValue);
    }

    /**
     * Confirmation for an owner. Only the Yes button acts, asking the main activity to delete the
     * device by address and relay; Cancel has a null listener and just closes the dialog.
     */
    private void showDeleteKeyDialog() {

        String title = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_ttl_Delete_key,
                "Delete key dialog title"
        );
        String message = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_cnt_delete_key_question,
                "Delete key question message"
        );
        String yesTitle = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_btn_Yes,
                "Dialog button Yes"
        );
        String cancelTitle = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_btn_Cancel,
                "Dialog button cancel"
        );

        new AlertDialog.Builder(getActivity(), io.nold.keychain.R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getMainActivity().deleteDevice(deviceAddress, relay);
                    }
                })
                .setNegativeButton(cancelTitle, null)
                .show();
    }

    /**
     * Confirmation for a guest key. Unlike the owner path, Yes passes the whole device bundle
     * together with the address and relay to deleteDeviceLocally.
     */
    private void showRemoveKeyDialog() {
        String title = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_ttl_Remove_key,
                "Remove key dialog title"
        );
        String message = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_cnt_remove_key_question,
                "Remove key question message"
        );
        String yesTitle = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_btn_Yes,
                "Dialog button Yes"
        );
        String cancelTitle = AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.dialog_btn_Cancel,
                "Dialog button cancel"
        );

        new AlertDialog.Builder(getActivity(), io.nold.keychain.R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getMainActivity().deleteDeviceLocally(device, deviceAddress, relay);
                    }
                })
                .setNegativeButton(cancelTitle, null)
                .show();
    }

    /**
     * Shows the value in seconds, for example 30 becomes "30 sec". String.format uses the default
     * locale for the number.
     */
    private void showScanningTime(int value){
        scanningTimeSubtitle.setText(String.format("%d sec", value));
    }

    private void saveAutoConnect(boolean enabled){

        //temporarily disable "onCheckChanged" listener
        autoConnectSwitch.setOnCheckedChangeListener(null);

        // The setting is written before the switch is updated. When this runs from
        // onCheckedChanged the switch already holds the new value, so setChecked only matters when
        // it is called with a differing value.
        getSettings().setAutoConnect(deviceAddress, relay, enabled);
        autoConnectSwitch.setChecked(enabled);

        //re-enable "onCheckChanged" listener
        autoConnectSwitch.setOnCheckedChangeListener(this);

    }

    /**
     * Foreground dispatch turned on by the write-NFC-tag click has to be turned off before the
     * activity leaves the foreground; Android requires the disable call in onPause. Devices
     * without NFC get a null adapter and skip it.
     */
    @Override
    public void onPause() {
        super.onPause();
        NfcAdapter mNfcAdapter = getNfcAdapter();
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this.getActivity());

    }

    /**
     * Results are routed by request code: 12 carries a camera bitmap, 177 a picked scanning time
     * and 25 a new device name. Any result code other than RESULT_OK leaves everything as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                // Photo from Camera
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                photo = cropToSquare(bitmap);

                ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 is ignored by Bitmap.compress.
                photo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream .toByteArray();

                // Base64.DEFAULT wraps its output with line breaks, so the string sent to
                // updateDeviceImage contains newlines.
                String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                getMainActivity().updateDeviceImage(deviceAddress, relay, encodedImage);

            }

        }else if (requestCode == 177) {
            // Scanning time picked
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = AppUtils.getExtras(data);
                int newValue = AppUtils.getInt(bundle, "int_value", 0);
                // A missing extra reads as 0, so only a positive pick is stored and shown; zero or
                // a negative value changes nothing.
                if (newValue > 0) {
                    getSettings().setScanningTime(deviceAddress, relay, newValue);
                    showScanningTime(newValue);
                }
            }

        }else if (requestCode == 25) {
            // Device renamed
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = AppUtils.getExtras(data);
                String newValue = AppUtils.getString(bundle, "string_value", null);
                // An owner renames through the main activity, which receives the address and
                // relay, and the subtitle is not updated on that path here. A guest only stores a
                // local name and sees it right away.
                boolean isMine = AppUtils.getBoolean(device, "is_owner", false);
                if (isMine) {
                    getMainActivity().renameDevice(deviceAddress, relay, newValue);
                }else{
                    getSettings().setDeviceName(deviceAddress, relay, newValue);
                    setDeviceNameSubtitle(newValue);
                }
            }

        }
    }



    /**
     * Runs after onCreateView, so every field is bound. Developer mode only makes the notification
     * rows and the scanning-time row visible and clickable; nothing here hides them when the mode
     * is off.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getSettings().isDeveloperMode()){
            AppUtils.setVisibilityAll(
                    View.VISIBLE,
                    allowNotification,
                    allowNotificationTop,
                    allowNotificationBottom,
                    allowNotificationDetail,
                    scanningTime
            );

            AppUtils.setClickListenerAll(
                    this,
                    scanningTime
            );
        }

        // The auto-connect row and its switch get their listeners here, earlier than the other
        // switches, which are wired at the end of onViewStateRestored.
        AppUtils.setClickListenerAll(
            this,
            autoConnect
        );
        autoConnectSwitch.setOnCheckedChangeListener(this);

        guestManager.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_Invite_and_manage_guests,
                "label"));
        deviceNameTitle.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_Device_name,
                "Device name label"));
        advancedSettings.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_Advanced_settings,
                "Advance settings label"));
        allowNotificationLabel.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_Allow_notification,
                "Allow notification label"));
        changePhotoLabel.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_Change_photo,
                "Change photo label"));
        allowNotificationDetail.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.cnt_notification_desc,
                "Notification description"));
        writeNfcTagLabel.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_Write_Nfc_Tag,
                "Notification description"));
        alwaysChecked.setOnClickListener(this);
        arriveChecked.setOnClickListener(this);

        connectWithGatewayLabel.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_connect_with_gateway,
                "label"));
        statusWithGatewayLabel.setText(AppUtils.getFragmentStringRes(this,
                io.nold.keychain.R.string.lbl_status_with_gateway,
                "label"));

        // The header titles show the locally stored name; an unknown device gives an empty string
        // rather than null.
        String newValue = getSettings().getDeviceName(deviceAddress, relay, "");
        titleText.setText(newValue);
        titleSmallText.setText(newValue);

        autoConnectTitle.setText(AppUtils.getFragmentStringRes(this,
            io.nold.keychain.R.string.connect_on_launch,
            "label"));
        autoConnectText.setText(AppUtils.getFragmentStringRes(this,
            io.nold.keychain.R.string.auto_connect_text,
            "label"));

    }

    /**
     * A null or empty name is ignored, so the subtitle keeps its previous text instead of going
     * blank.
     */
    @Override
    protected void onDeviceNameChanged(String deviceAddress, String deviceId, int relay, String newValue) {
        super.onDeviceNameChanged(deviceAddress, deviceId, relay, newValue);
        if(!TextUtils.isEmpty(newValue) ) {
            setDeviceNameSubtitle(newValue);
        }
    }

    /**
     * Inflates the layout without attaching it to the container and binds every field.
     * onViewCreated and onViewStateRestored rely on this having happened.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View layout = inflater.inflate(io.nold.keychain.R.layout.fragment_key_settings, container, false);

        guestManager = AppUtils.findView(layout, io.nold.keychain.R.id.tvGuestManager);
        inviteGuestButton = AppUtils.findView(layout, io.nold.keychain.R.id.vgInviteGuestButton);
        deviceName = AppUtils.findView(layout, io.nold.keychain.R.id.vgDeviceName);
        changePhoto = AppUtils.findView(layout, io.nold.keychain.R.id.vgChangePhoto);
        writeNfcTag = AppUtils.findView(layout, io.nold.keychain.R.id.vgWriteNfcTag);
        connectWithGateway = AppUtils.findView(layout, io.nold.keychain.R.id.vgConnectWithGateway);
        connectWithGatewayRow = AppUtils.findView(layout, io.nold.keychain.R.id.vgConnectWithGatewayRow);
        statusWithGatewayRow = AppUtils.findView(layout, io.nold.keychain.R.id.vgStatusWithGatewayRow);

        deviceNameTitle = AppUtils.findView(layout, io.nold.keychain.R.id.tvDeviceNameTitle);
        deviceNameSubtitle = AppUtils.findView(layout, io.nold.keychain.R.id.tvDeviceNameSubtitle);
        changePhotoLabel = AppUtils.findView(layout, io.nold.keychain.R.id.tvChangePhoto);
        allowNotificationLabel = AppUtils.findView(layout, io.nold.keychain.R.id.tvAllowNotification);
        advancedSettings = AppUtils.findView(layout, io.nold.keychain.R.id.tvAdvancedSettings);
        writeNfcTagLabel = AppUtils.findView(layout, io.nold.keychain.R.id.tvWriteNfcTag);
        deleteKey = AppUtils.findView(layout, io.nold.keychain.R.id.tvDeleteKey);
        connectWithGatewayLabel = AppUtils.findView(layout, io.nold.keychain.R.id.tvConnectWithGateway);
        statusWithGatewayLabel = AppUtils.findView(layout, io.nold.keychain.R.id.tvStatusWithGateway);

        connectWithGatewayProgress = AppUtils.findView(layout, io.nold.keychain.R.id.pbConnectWithGatewayLoading);
        statusWithGatewayProgress = AppUtils.findView(layout, io.nold.keychain.R.id.pbStatusWithGatewayLoading);

        doorStatusClosed = AppUtils.findView(layout, io.nold.keychain.R.id.vgDoorStatusClosed);
        doorStatusOpen = AppUtils.findView(layout, io.nold.keychain.R.id.vgDoorStatusOpen);

        allowNotification = AppUtils.findView(layout, io.nold.keychain.R.id.vgAllowNotification);
        allowNotificationSwitch = AppUtils.findView(layout, io.nold.keychain.R.id.swAllowNotification);
        allowNotificationTop = AppUtils.findView(layout, io.nold.keychain.R.id.vAllowNotificationTop);
        allowNotificationBottom = AppUtils.findView(layout, io.nold.keychain.R.id.vAllowNotificationBottom);
        allowNotificationDetail = AppUtils.findView(layout, io.nold.keychain.R.id.tvAllowNotificationDetail);

        advancedSettingsButton = AppUtils.findView(layout, io.nold.keychain.R.id.vgAdvancedSettingsButton);

        backgroundOpen = AppUtils.findView(layout, io.nold.keychain.R.id.vgBackgroundOpen);
        backgroundOpenSwitch = AppUtils.findView(layout, io.nold.keychain.R.id.swBackgroundOpen);
        backgroundOpenTop = AppUtils.findView(layout, io.nold.keychain.R.id.vBackgroundOpenTop);
        backgroundOpenBottom = AppUtils.findView(layout, io.nold.keychain.R.id.vBackgroundOpenBottom);
        backgroundOpenDetail = AppUtils.findView(layout, io.nold.keychain.R.id.tvBackgroundOpenDetail);

        map = AppUtils.findView(layout, io.nold.keychain.R.id.tvMap);
        configureRangeTop = AppUtils.findView(layout, io.nold.keychain.R.id.vConfigureRangeTop);
        configureRangeBottom = AppUtils.findView(layout, io.nold.keychain.R.id.vConfigureRangeBottom);

        notifiedTitle = AppUtils.findView(layout, io.nold.keychain.R.id.tvNotifiedTitle);
        alwaysChecked = AppUtils.findView(layout, io.nold.keychain.R.id.ctvAlways);
        arriveChecked = AppUtils.findView(layout, io.nold.keychain.R.id.ctvArrive);
        arriveTop = AppUtils.findView(layout, io.nold.keychain.R.id.vArriveTop);
        arriveBottom = AppUtils.findView(layout, io.nold.keychain.R.id.vArriveBottom);
        alwaysBottom = AppUtils.findView(layout, io.nold.keychain.R.id.vAlwaysBottom);
        notifiedDetail = AppUtils.findView(layout, io.nold.keychain.R.id.tvNotifiedDetail);

        scanningTime = AppUtils.findView(layout, io.nold.keychain.R.id.vgScanningTime);
        scanningTimeTitle = AppUtils.findView(layout, io.nold.keychain.R.id.tvScanningTimeTitle);
        scanningTimeSubtitle = AppUtils.findView(layout, io.nold.keychain.R.id.tvScanningTimeSubtitle);

        autoConnect = AppUtils.findView(layout, io.nold.keychain.R.id.vgAutoConnect);
        autoConnectTitle = AppUtils.findView(layout, io.nold.keychain.R.id.tvAutoConnectTitle);
        autoConnectSwitch = AppUtils.findView(layout, io.nold.keychain.R.id.swAutoConnect);
        autoConnectText = AppUtils.findView(layout, io.nold.keychain.R.id.tvAutoConnectText);

        sharedKeyDetails = AppUtils.findView(layout, io.nold.keychain.R.id.vgSharedKeyDetails);
        restrictionModeText = AppUtils.findView(layout, io.nold.keychain.R.id.tvRestrictionMode);
        restrictionStart = AppUtils.findView(layout, io.nold.keychain.R.id.tvRestrictionStart);
        restrictionDays = AppUtils.findView(layout, io.nold.keychain.R.id.tvRestrictionDays);
        restrictionEnd = AppUtils.findView(layout, io.nold.keychain.R.id.tvRestrictionEnd);
        restrictionMode = AppUtils.findView(layout, io.nold.keychain.R.id.vgRestrictionMode);
        restrictionModeStart = AppUtils.findView(layout, io.nold.keychain.R.id.vgRestrictionModeStart);
        restrictionModeEnd = AppUtils.findView(layout, io.nold.keychain.R.id.vgRestrictionModeEnd);
        restrictionModeDays = AppUtils.findView(layout, io.nold.keychain.R.id.vgRestrictionModeDays);

        appBar = AppUtils.findView(layout, io.nold.keychain.R.id.app_bar);
        toolbar = AppUtils.findView(layout, io.nold.keychain.R.id.vgToolbar);
        titleText = AppUtils.findView(layout, io.nold.keychain.R.id.tvTitle);
        subtitleText = AppUtils.findView(layout, io.nold.keychain.R.id.tvSubtitle);
        titleSmallText = AppUtils.findView(layout, io.nold.keychain.R.id.tvTitleSmall);
        guestStepImage = AppUtils.findView(layout, io.nold.keychain.R.id.ivStepGuest);
        toolbarBorder = AppUtils.findView(layout, io.nold.keychain.R.id.vgToolbarBorder);

        // Density turns the dp sizes below into pixels; at density 2.0, for example, 20 dp is 40
        // px.
        final float density = this.getMainActivity().getResources().getDisplayMetrics().density;
        // Fade the subtitle and switch to the compact title while the app bar collapses
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

                // Over the first 33 dp of collapse the subtitle alpha is 1 - |offset| / 20 dp. At
                // density 2 an offset of -20 gives 1 - 20/40 = 0.5, and past 66 px the alpha is
                // fixed at 0.
                if (Math.abs(offset) < Math.round(33 * density)) {
                    float a = (float) Math.abs(offset) / Math.round(20 * density);
                    subtitleText.setAlpha(1.0f- a);
                }else{
                    subtitleText.setAlpha(0);

                }

                // t marks the point 10 dp before full collapse. With a 300 px scroll range at
                // density 2, t = 300 - 20 = 280.
                int t = appBarLayout.getTotalScrollRange() - Math.round(10 * density);
                if (Math.abs(offset) > t) {
                    // In the last 10 dp the top padding shrinks with the offset: at -290 it is 40
                    // - (290 - 280) = 30 px, and at full collapse -300 it is 20 px. The compact
                    // title and the border fade in over 150 ms.
                    int m = Math.round(20 * density) - (Math.abs(offset) - t);
                    toolbar.setPadding(Math.round(20* density),m, Math.round(20*density),0);
                    titleSmallText.animate().alpha(1.0f).setDuration(150);
                    toolbarBorder.animate().alpha(1.0f).setDuration(150);
                } else {
                    // Everywhere else the padding goes back to 20 dp on the left, top and right,
                    // and the compact title and border fade out.
                    toolbar.setPadding(Math.round(20* density),Math.round(20*density), Math.round(20*density),0);
                    titleSmallText.animate().alpha(0f).setDuration(150);
                    toolbarBorder.animate().alpha(0f).setDuration(150);
                }
            }
        });


        return layout;
    }


    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    /**
     * Fragment lifecycle runs this after onViewCreated, and again each time the view is recreated.
     * All state that depends on the key is therefore worked out here from the device bundle and
     * the settings.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The "device" key is also where onSaveInstanceState puts the bundle, so a recreated view
        // gets back the same key.
        device = AppUtils.getBundle(getArguments(), savedInstanceState, "device", (Bundle)null);
        // developerMode holds the advanced-mode flag, not the result of a gateway check.
        boolean developerMode = this.getSettings().isDeveloperMode();

        // Falls back to the database row for keyId, closing the helper as soon as the bundle has
        // been read.
        if (device == null){
            DeviceDatabaseHelper db = new DeviceDatabaseHelper(getActivity());
            device = db.getDeviceBundleByKey(keyId);
            db.close();
        }

        String newValue = getSettings().getDeviceName(deviceAddress, relay, "");
        // A missing "is_owner" flag counts as false, so such a key gets every guest-only treatment
        // below.
        boolean isMine = AppUtils.getBoolean(device, "is_owner", false);
        if (isMine) {
            subtitleText.setText(AppUtils.getFragmentStringRes(this,
                    io.nold.keychain.R.string.this_is_your_master_key,
                    "this_is_your_master_key"));
        }

        guestManager.setEnabled(isMine);
        setDeviceNameSubtitle(newValue);

        // A guest may change the photo in developer mode, but only an owner can open the advanced
        // settings.
        changePhotoLabel.setEnabled(isMine || developerMode);
        advancedSettings.setEnabled(isMine);
        String strDeleteKey = AppUtils.getFragmentStringRes(this, io.nold.keychain.R.string.lbl_Delete_key, "Delete key label");
        String strRemoveKey = AppUtils.getFragmentStringRes(this, io.nold.keychain.R.string.lbl_Remove_key, "Remove key label");
        // The label matches the dialog onClick picks with the same owner check: delete for an
        // owner, remove for a guest.
        deleteKey.setText(isMine ? strDeleteKey : strRemoveKey);

        boolean isAllowed = getSettings().hasAutoNotified(deviceAddress, relay);
        allowNotificationSwitch.setChecked(isAllowed);

        int notifyMode = getSettings().getAutoNotified(deviceAddress, relay);

        // Mode 1 checks "always"; every other stored value, including any default, checks
        // "arrive", so exactly one option is checked.
        if (notifyMode == 1) {
            alwaysChecked.setChecked(true);
            arriveChecked.setChecked(false);
        }else {
            alwaysChecked.setChecked(false);
            arriveChecked.setChecked(true);
        }

        // Any stored value other than exactly 1, including the -1 default, leaves the
        // background-open switch off.
        int backgroundUnlock = getSettings().getBackgroundOpen(deviceAddress, relay, -1);
        backgroundOpenSwitch.setChecked(backgroundUnlock == 1);

        // The background-open and notification-mode rows appear only when auto-notify is allowed.
        // The map and range rows below need developer mode as well.
        int isVisible = isAllowed ? View.VISIBLE : View.GONE;
        AppUtils.setVisibilityAll(
                isVisible,
                backgroundOpen,
                backgroundOpenSwitch,
                backgroundOpenTop,
                backgroundOpenBottom,
                backgroundOpenDetail,
                notifiedTitle,
                alwaysChecked,
                arriveChecked,
                arriveTop,
                arriveBottom,
                alwaysBottom,
                notifiedDetail
        );

        isVisible = (developerMode && isAllowed) ? View.VISIBLE : View.GONE;
        AppUtils.setVisibilityAll(
                isVisible,
                map,
                configureRangeTop,
                configureRangeBottom
        );

        boolean autoConnectOn = getSettings().isAutoConnect(deviceAddress, relay, false);
        // The auto-connect listener is already attached from onViewCreated, so if this changes the
        // switch state, saveAutoConnect runs and writes the same stored value back.
        autoConnectSwitch.setChecked(autoConnectOn);
        autoConnectSwitch.setEnabled(true);
        if (developerMode){
            int interval = getSettings().getScanningTimeOrDefault(deviceAddress, relay);
            showScanningTime(interval);
        }

        // These two listeners are attached only after their switches were set above, so restoring
        // the state fires nothing. onCheckedChanged has no case for either id anyway.
        allowNotificationSwitch.setOnCheckedChangeListener(this);

        backgroundOpenSwitch.setOnCheckedChangeListener(this);

        // Click listeners are attached to every interactive view in one call; views whose id has
        // no case in onClick, such as the map label, react with nothing.
        AppUtils.setClickListenerAll(
                this,
                guestManager,
                deviceName,
                changePhotoLabel,
                writeNfcTagLabel,
                advancedSettings,
                deleteKey,
                map,
                connectWithGatewayRow,
                statusWithGatewayRow,
                guestStepImage
        );

        // The cached gateway flag shows the section at once; the background check below then
        // confirms or hides it.
        if (isMine && !this.getSettings().isOfflineMode() && this.getSettings().isGatewayAvailable()){
            AppUtils.setVisibilityAll(
                    View.VISIBLE,
                    connectWithGateway
            );
        }

        if (isMine && !this.getSettings().isOfflineMode()) {
            // NoldApiClient is called off the main thread. The result is cached with
            // setGatewayAvailable, and visibility changes go through runOnUiThread because views
            // may only be touched on the main thread. If the call throws, both the cached flag and
            // the section visibility stay as they were.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    NoldApiClient nc = new NoldApiClient();
                    try {
                        if(nc.hasGateway()){
                            KeySettingsFragment.this.getSettings().setGatewayAvailable(true);
                            KeySettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.setVisibilityAll(
                                        View.VISIBLE,
                                        connectWithGateway
                                    );
                                }
                            });
                        }else{
                            KeySettingsFragment.this.getSettings().setGatewayAvailable(false);
                            KeySettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.setVisibilityAll(
                                            View.GONE,
                                            connectWithGateway
                                    );
                                }
                            });
                        }


                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
        // A guest sees the shared-key details, and the photo, guest-invite and advanced-settings
        // entries are hidden.
        if (!isMine) {
            AppUtils.setVisibilityAll(
                    View.VISIBLE,
                    sharedKeyDetails
            );
            AppUtils.setVisibilityAll(
                    View.GONE,
                    changePhoto
            );
            AppUtils.setVisibilityAll(
                    View.GONE,
                    inviteGuestButton
            );
            AppUtils.setVisibilityAll(
                    View.GONE,
                    advancedSettingsButton
            );
            String ownerName = AppUtils.getString(device, "owner_id", "");
            String restriction = getSettings().getKeyRestrictions(deviceAddress, relay, null);
            // Only an owner id containing "(" is put into the localised "sent to you by" text; any
            // other value leaves the subtitle empty.
            if (ownerName.contains("(")) {
                ownerName = String.format(
                        getString(io.nold.keychain.R.string.this_key_was_sent_to_you_by_x),
                        ownerName
                );
                subtitleText.setText(ownerName);
            }else{
                subtitleText.setText("");
            }


            // The restriction string is a JSON object with optional "mode", "start", "end" and
            // "days" keys. Each row becomes visible only when its key is present and parses, and a
            // null string leaves every row hidden.
            if (restriction != null) {
                try {
                    JSONObject restrictionObj = new JSONObject(restriction);
                    if (restrictionObj.has("mode")) {
                        String mode = restrictionObj.getString("mode");
                        // "range" and "recurring" have their own labels; any other mode string is
                        // shown as unlimited access.
                        if (mode.equals("range")) {
                            restrictionModeText.setText(AppUtils.getFragmentStringRes(this, io.nold.keychain.R.string.lbl_Date_range,"Date range"));
                        } else if (mode.equals("recurring")) {
                            restrictionModeText.setText(AppUtils.getFragmentStringRes(this, io.nold.keychain.R.string.lbl_Recurring_access, "Recurring access"));
                        } else {
                            restrictionModeText.setText(AppUtils.getFragmentStringRes(this, io.nold.keychain.R.string.lbl_Unlimited_access, "Unlimited access"));
                        }
                        AppUtils.setVisibilityAll(
                                View.VISIBLE,
                                restrictionMode
                        );
                    }
                    if (restrictionObj.has("start")) {
                        String start = restrictionObj.getString("start");
                        // The pattern letter Z expects an offset such as +0000 and does not accept
                        // a literal Z, so a trailing "Z" is rewritten first. A timestamp without
                        // milliseconds or in another shape throws ParseException and leaves the
                        // start row hidden.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        Date startTime;
                        try {
                            startTime = df.parse(start.replaceAll("Z$", "+0000"));
                            if (start != null && !start.isEmpty()) {
                                 // The parsed instant is shown in the device's default time zone
                                 // as year, month, day and 24-hour time separated by ". ".
                                 restrictionStart.setText(new SimpleDateFormat("yyyy. MM. dd. HH:mm").format(startTime));
                                AppUtils.setVisibilityAll(
                                        View.VISIBLE,
                                        restrictionModeStart
                                );
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                    if (restrictionObj.has("end")) {
                        String end = restrictionObj.getString("end");
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        Date endTime;
                        try {
                            // Same parsing as the start time; a parse failure only hides the end
                            // row and does not stop the days block after it.
                            endTime = df.parse(end.replaceAll("Z$", "+0000"));
                            if (end != null && !end.isEmpty()) {
                                restrictionEnd.setText(new SimpleDateFormat("yyyy. MM. dd. HH:mm").format(endTime));
                                AppUtils.setVisibilityAll(
                                        View.VISIBLE,
                                        restrictionModeEnd
                                );
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each entry needs "day", "start" and "end". A missing key throws
                    // JSONException, which the outer catch takes, ending all remaining restriction
                    // handling.
                    if (restrictionObj.has("days")) {
                        JSONArray days = restrictionObj.getJSONArray("days");
                        ArrayList<String> dayTexts = new ArrayList<>();

                        for (int i = 0; i < days.length(); i++) {
                            String day = days.getJSONObject(i).getString("day");
                            String dayStart = days.getJSONObject(i).getString("start");
                            String dayEnd = days.getJSONObject(i).getString("end");

                            TimeZone tz = TimeZone.getDefault();
                            String tzs = tz.getID();

                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            Date fromDay;
                            Date fromStartTime;
                            Date fromEndTime;
                            try {
                                // Each entry becomes the weekday name of "day" followed by the
                                // start and end clock times, for example "Monday 08:00 - 17:00",
                                // using the default locale and time zone. An entry that fails to
                                // parse is skipped and the rest are still listed.
                                fromDay = df.parse(day.replaceAll("Z$", "+0000"));
                                fromStartTime = df.parse(dayStart.replaceAll("Z$", "+0000"));
                                fromEndTime = df.parse(dayEnd.replaceAll("Z$", "+0000"));
                                dayTexts.add((new SimpleDateFormat("EEEE")).format(fromDay) + " " +
                                        (new SimpleDateFormat("HH:mm")).format(fromStartTime) + " - " +
                                        (new SimpleDateFormat("HH:mm")).format(fromEndTime));

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // ArrayList.toString gives "[a, b]"; removing the brackets and turning ",
                        // " into "," gives "Monday 08:00 - 17:00,Friday 09:00 - 12:00". The " - "
                        // inside an entry is untouched, and an empty list yields "" so the row
                        // stays hidden.
                        String daysText = dayTexts.toString().replace("[", "").replace("]", "").replace(", ", ",");
                        if (daysText != null && !daysText.isEmpty()) {
                                restrictionDays.setText(daysText);
                            AppUtils.setVisibilityAll(
                                    View.VISIBLE,
                                    restrictionModeDays
                            );
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        NfcAdapter mNfcAdapter = getNfcAdapter();

    }

    /**
     * Saves the photo and the device bundle only when they are set, under the keys "bitmap" and
     * "device".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photo != null)
            outState.putParcelable("bitmap", photo);
        if (device != null)
            outState.putBundle("device", device);
    }

    /**
     * After a deletion the navigator shows its current page again with an empty bundle; a failure
     * there is only printed.
     */
    @Override
    protected void onDeviceDeleted() {
        super.onDeviceDeleted();
        try {
            this.getPageNavigator().showCurrentPage(new Bundle(), true);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns null on hardware without NFC; the onPause and write-tag paths both check for that.
     */
    public NfcAdapter getNfcAdapter(){
        final android.nfc.NfcAdapter nfcAdapter;
        nfcAdapter = android.nfc.NfcAdapter.getDefaultAdapter(this.getActivity());

        if (nfcAdapter == null)
            return null;
        else
            return nfcAdapter;

    }

    /**
     * Only the auto-connect switch is handled; the notification and background-open switches reach
     * this method and nothing happens.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()){
            case io.nold.keychain.R.id.swAutoConnect:
                saveAutoConnect(b);
                break;
        }
    }

    /**
     * The navigation cases build a fresh bundle, fill it through saveState, and hand it to the
     * page navigator. Each catches and prints its own exceptions, so a failed navigation leaves
     * this screen in place.
     */
    @Override
    public void onClick(View view) {
        Bundle bundle;
        switch (view.getId()) {
            case io.nold.keychain.R.id.tvChangePhoto:
                try {
                    bundle = new Bundle();
                    saveState(bundle);
                    // The photo screen also gets a workflow tag and the owner flag taken from the
                    // device bundle.
                    bundle.putString("workflow", "workflow_set_photo");
                    bundle.putBoolean("is_owner", AppUtils.getBoolean(device, "is_owner", false));
                    this.getPageNavigator().showClass(SetDevicePhotoFragment.class, bundle);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case io.nold.keychain.R.id.tvAdvancedSettings:
                try {
                    bundle = new Bundle();
                    saveState(bundle);
                    this.getPageNavigator().showClass(DeviceSettingsFragment.class, bundle);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case io.nold.keychain.R.id.ivStepGuest:
                try {
                    bundle = new Bundle();
                    saveState(bundle);
                    this.getPageNavigator().showCurrentPage(bundle, true);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            case io.nold.keychain.R.id.tvGuestManager:
                try {
                    bundle = new Bundle();
                    saveState(bundle);
                    this.getPageNavigator().showClass(GuestsFragment.class, bundle);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                break;
            // Foreground dispatch sends tags discovered while this screen is in front to
            // MainActivity through the pending intent. CLEAR_TOP together with SINGLE_TOP hands
            // the intent to an existing top instance instead of starting a new one.
            case io.nold.keychain.R.id.tvWriteNfcTag:
                NfcAdapter mNfcAdapter = getNfcAdapter();
                if(mNfcAdapter != null) {
                    IntentFilter[] filters = new IntentFilter[1];
                    filters[0] = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

                    Intent i = new Intent(this.getActivity(), MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("device_address", deviceAddress);
                    i.putExtra("relay", relay);
                    i.putExtra("action", 0);

                    // The payload is the normalised address followed by the relay number and a
                    // trailing 0, matching the "action" extra of 0; relay 2, for example, appends
                    // "20".
                    String nfcData = AppUtils.normalizeMac(deviceAddress) + String.valueOf(relay) + String.valueOf(0);
                    this.getMainActivity().setNfcPayload(nfcData);

                    // FLAG_MUTABLE lets the system add the tag extras to the intent.
                    // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with
                    // request code 0, so the latest address and relay are used.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this.getActivity(), 0, i, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // Foreground dispatch stays on until onPause() disables it again.
                    mNfcAdapter.enableForegroundDispatch(this.getActivity(), pendingIntent, filters, null);

                    showNfcWritingDialog();
                }else{
                    Toast.makeText(this.getActivity(), "No NFC", Toast.LENGTH_SHORT).show();
                }
                break;

            case io.nold.keychain.R.id.vgDeviceName:
                // The dialog opens with the current stored name, or an empty field when none is
                // stored.
                String defValue = getSettings().getDeviceName(deviceAddress, relay, "");
                String ttl = AppUtils.getFragmentStringRes(this,
                        io.nold.keychain.R.string.dialog_ttle_Device_name,
                        "Device name dialog title");
                super.showTextInput(ttl, defValue, 25, "change_device_name", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;

            case io.nold.keychain.R.id.tvDeleteKey:
                // The owner flag is read again from the device bundle, so the dialog always
                // matches the label set in onViewStateRestored.
                boolean isMine = AppUtils.getBoolean(device, "is_owner", false);
                if (isMine) {
                    showDeleteKeyDialog();
                }else{
                    showRemoveKeyDialog();
                }
                break;

            case io.nold.keychain.R.id.vgScanningTime:
                // Request code 177 ties this picker to the scanning-time branch of
                // onActivityResult, which saves only positive values.
                int val = getSettings().getScanningTimeOrDefault(deviceAddress, relay);
                super.showNumberInput("Scanning time", val, 55, 177, "scanning_time_picker");
                break;

            case io.nold.keychain.R.id.vgConnectWithGatewayRow:
                // A visible spinner means a connect task is already running, so repeated taps
                // start nothing.
                if (connectWithGatewayProgress.getVisibility() == View.VISIBLE)
                    return;

                connectWithGatewayProgress.setVisibility(View.VISIBLE);

                // The task receives the address and relay in a bundle, so its background thread
                // never reads fragment fields.
                bundle = new Bundle();
                bundle.putString("device_address", deviceAddress);
                bundle.putInt("relay", relay);

                connectGatewayTask = new ConnectGatewayTask();
                connectGatewayTask.execute(bundle);

                break;

            case io.nold.keychain.R.id.vgStatusWithGatewayRow:
                if (statusWithGatewayProgress.getVisibility() == View.VISIBLE)
                    return;

                statusWithGatewayProgress.setVisibility(View.VISIBLE);

                bundle = new Bundle();
                bundle.putString("device_address", deviceAddress);
                bundle.putInt("relay", relay);

                statusGatewayTask = new CheckGatewayStatusTask();
                statusGatewayTask.execute(bundle);
                break;
        }
    }

    /**
     * An inner class, so its main-thread callbacks can reach the fragment's views and getActivity.
     * onPreExecute and onPostExecute run on the main thread, doInBackground on a worker.
     */
    class ConnectGatewayTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception lastError;

        public ConnectGatewayTask() {

        }

        /**
         * The response starts as not connected; a false answer and any exception from the client
         * both return that value.
         */
        protected Bundle doInBackground(Bundle... params) {
            Bundle bundle = params[0];
            String deviceAddress = bundle.getString("device_address");
            int relay = bundle.getInt("relay");
            NoldApiClient nc = new NoldApiClient();
            Bundle response = new Bundle();
            response.putBoolean("connected",false);

            try {
                boolean connected = nc.isRemoteConnected(
                        deviceAddress,
                        relay
                );

                if (connected){
                    response.putBoolean("connected",true);
                    return response;
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

            return response;
        }

        /**
         * Shows a toast for the outcome and hides the spinner, which lets the row be tapped again.
         */
        protected void showConnectResult(Bundle result) {
            boolean connected = result.getBoolean("connected");

            LogHelper.logInfo(getClass(), "connectToGateway - " + Boolean.toString(connected));

            String toastMessage;
            if (connected) {
                toastMessage = "Successfully connected";
                Toast.makeText(KeySettingsFragment.this.getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
            }else{
                toastMessage = "Gateway not found or unable to connect";
                Toast.makeText(KeySettingsFragment.this.getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
            }

            AppUtils.setVisibilityAll(
                    View.GONE,
                    connectWithGatewayProgress
            );
            super.onPostExecute(result);
            result = new Bundle();
        }

        @Override
        protected void onPreExecute() {
            AppUtils.setVisibilityAll(
                    View.VISIBLE,
                    connectWithGatewayProgress
            );
            super.onPreExecute();
            this.lastError = null;
        }

        protected void onPostExecute(Bundle result) {
            // The user may have left the screen while the check ran; there is nothing to show then.
            if (getActivity() == null)
                return;
            showConnectResult(result);
        }

    }

    /**
     * Same structure as ConnectGatewayTask, but it asks the gateway for a status and turns the
     * answer into the open or closed door view.
     */
    class CheckGatewayStatusTask extends AsyncTask<Bundle, Void, Bundle> {

        private Exception lastError;

        public CheckGatewayStatusTask() {

        }

        /**
         * Only when the client reports connected are the flag and the integer status copied into
         * the response. An exception, including one from reading a null status bundle, leaves it
         * as not connected.
         */
        protected Bundle doInBackground(Bundle... params) {
            Bundle bundle = params[0];
            String deviceAddress = bundle.getString("device_address");
            int relay = bundle.getInt("relay");
            NoldApiClient nc = new NoldApiClient();
            Bundle response = new Bundle();
            response.putBoolean("connected",false);

            try {
                Bundle status = nc.getRemoteStatus(
                        deviceAddress,
                        relay
                );

                boolean connected = status.getBoolean("connected");

                if (connected){
                    response.putBoolean("connected",true);
                    response.putInt("status", status.getInt("status"));
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }

            return response;
        }

        /**
         * Status 0 shows the open view and 1 the closed view; any other value gets a toast saying
         * the IN sensor is not enabled. Either way the spinner is hidden at the end.
         */
        protected void showStatusResult(Bundle result) {
            boolean connected = result.getBoolean("connected");

            LogHelper.logInfo(getClass(), "connectToGateway - " + Boolean.toString(connected));

            String toastMessage;
            if (connected) {
                int status = result.getInt("status");
                toastMessage = "Status checked";

                if(status == 0){
                    AppUtils.setVisibilityAll(View.VISIBLE, doorStatusOpen);
                    Toast.makeText(KeySettingsFragment.this.getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                }else if(status == 1){
                    AppUtils.setVisibilityAll(View.VISIBLE, doorStatusClosed);
                    Toast.makeText(KeySettingsFragment.this.getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                }else {
                    toastMessage = "IN sensor not enabled";
                    Toast.makeText(KeySettingsFragment.this.getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
                }

            }else{
                toastMessage = "Gateway not found or unable to connect";
                Toast.makeText(KeySettingsFragment.this.getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
            }

            AppUtils.setVisibilityAll(
                    View.GONE,
                    statusWithGatewayProgress
            );
            super.onPostExecute(result);
            result = new Bundle();
        }

        /**
         * Shows the spinner and hides both door views, so the result of an earlier check is not
         * left on screen during a new one.
         */
        @Override
        protected void onPreExecute() {
            AppUtils.setVisibilityAll(
                    View.VISIBLE,
                    statusWithGatewayProgress
            );
            AppUtils.setVisibilityAll(
                    View.GONE,
                    doorStatusOpen
            );
            AppUtils.setVisibilityAll(
                    View.GONE,
                    doorStatusClosed
            );
            super.onPreExecute();
            this.lastError = null;
        }

        /**
         * Matches AsyncTask.onPostExecute in the same way as the connect task. With no activity
         * attached, the result is dropped and the spinner is not touched.
         */
        protected void onPostExecute(Bundle result) {
            if (getActivity() == null)
                return;
            showStatusResult(result);
        }

    }

}
