/*
 * Builds and drives the settings screen: onCreateView inflates the layout and caches its views,
 * onViewCreated fills labels, switch states and the draggable device list, and onViewStateRestored
 * adds click handlers and the profile values. Taps arrive in onClick, which opens other pages,
 * browser chooser intents, or text-input dialogs whose results come back through onActivityResult
 * under request codes 21 to 24 and 27. Switch changes go straight to the account preferences from
 * getSettings(), and the gateway switch first waits for a Firebase messaging token. Whether
 * Stormpath holds a non-empty access token decides which profile rows, handlers and header texts
 * are offered.
 */
package io.nold.keychain.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.stormpath.sdk.Stormpath;
import com.stormpath.sdk.StormpathConfiguration;

import io.nold.ble.KeyId;
import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.log.LogHelper;

/**
 * Acts as its own click and checked-change listener, so onClick and onCheckedChanged dispatch on
 * the id of whichever view was registered in onViewCreated or onViewStateRestored.
 */
public class SettingsFragment extends BaseKeychainFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
{
    /**
     * Receives the text typed into dialogs opened by showTextInputDefault or showTextInput, keyed
     * by request code: 21 is the first name, 22 the last name, 23 a new email, 24 the password for
     * that email and 27 the developer password. Each value is read from the result extras under
     * "string_value".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // Code 27 takes the else branch. Every other code goes through the switch, and codes
        // outside 21 to 24 pass through it without effect.
        if(requestCode!=27) {
            String newValue=null;
            Bundle args;
            switch(requestCode) {
                case 21:
                    // A cancelled dialog leaves the profile untouched; only RESULT_OK sends the
                    // new given name to updateProfile, and the Bundle carries just that one field.
                    if(resultCode== Activity.RESULT_OK)
                    {
                        newValue=AppUtils.getString(AppUtils.getExtras(data), "string_value", null);
                        args=new Bundle();
                        args.putString("givenName",newValue);
                        getMainActivity().updateProfile(args);
                    }
                    break;
                case 22:
                    if(resultCode== Activity.RESULT_OK)
                    {
                        newValue=AppUtils.getString(AppUtils.getExtras(data), "string_value", null);
                        args=new Bundle();
                        args.putString("surname",newValue);
                        getMainActivity().updateProfile(args);
                    }
                    break;
                case 23:
                    // The email change takes two steps. The new address is held in pendingEmail
                    // and a password dialog opens with code 24, so no update is sent until the
                    // password arrives.
                    if(resultCode==Activity.RESULT_OK) {
                        pendingEmail = AppUtils.getString(AppUtils.getExtras(data), "string_value", null);
                        showTextInputDefault(
                                AppUtils.getFragmentStringRes(this, R.string.dialog_ttl_Password, "Password dialog title"),
                                null,
                                24,
                                "change_email"
                        );
                    }
                    break;
                case 24:
                    // Sends the address kept from step 23 together with the password. pendingEmail
                    // is not cleared here, so it still holds the last address afterwards.
                    if(resultCode==Activity.RESULT_OK)
                    {
                        newValue=AppUtils.getString(AppUtils.getExtras(data), "string_value", null);
                        args=new Bundle();
                        args.putString("email",pendingEmail);
                        args.putString("password",newValue);
                        getMainActivity().updateProfile(args);
                    }
                    break;
            }
        } else {
            try {
                // Defaults to an empty string, so a missing value lands in the "Password empty"
                // branch.
                String newValue=AppUtils.getString(AppUtils.getExtras(data), "string_value", "");
                if(!TextUtils.isEmpty(newValue))
                {
                    // The typed text is MD5-hashed and its hex digest is compared with a fixed
                    // digest; only a match opens the developer menu.
                    if(AppUtils.md5(newValue).equals("e46393cc93057f62c5bbdb295bcab149"))
                    {
                        // Both flags are read once, before the menu is shown. The dialog messages
                        // and switchServer therefore see the values from the moment the password
                        // was accepted.
                        final boolean developerMode=getSettings().isDeveloperMode();
                        final boolean debmod=getSettings().isDebugServer();

                        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                                .setItems(new String[]{"Change Developer mode", "Change Server"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AlertDialog.Builder alert;
                                        // which is the index of the chosen item: 0 builds the
                                        // developer-mode dialog and 1 builds the server dialog.
                                        switch(which){
                                            case 0:
                                                alert=new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                                                        .setMessage(String.format("Developer mode contains beta functions which cause instable behavior.\nDeveloper mode is %s",developerMode?"ON":"OFF"))
                                                        .setPositiveButton("ON", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                getSettings().setDeveloperMode(true);
                                                                Toast.makeText(getActivity(),"Developer mode switched ON",Toast.LENGTH_SHORT).show();
                                                            }
                                                        })
                                                        .setNegativeButton("OFF", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                getSettings().setDeveloperMode(false);
                                                                Toast.makeText(getActivity(),"Developer mode switched OFF",Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                break;
                                            case 1:
                                                // Choosing either server goes through switchServer,
                                                // which signs the user out only when the server
                                                // actually changes.
                                                alert=new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                                                        .setMessage(String.format("Debug server contains beta functions which cause instable behavior. When you change, it will be logging out\nServer usage: %s",debmod?"debug":"release"))
                                                        .setPositiveButton("Debug", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                               // Passes the snapshot of the current server flag and
                                                               // the wanted one; switchServer decides whether
                                                               // anything changes.
                                                               switchServer(debmod,true);
                                                            }
                                                        })
                                                        .setNegativeButton("Release", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                               switchServer(debmod,false);
                                                            }
                                                        });
                                                break;
                                            default:
                                                Toast.makeText(getActivity(),"Invalid item choosed",Toast.LENGTH_SHORT).show();
                                                alert=null;
                                                break;
                                        }
                                        // alert stays null for an unexpected index, so a dialog is
                                        // shown only when one was built.
                                        if(alert!=null)
                                        {
                                            alert.show();
                                        }
                                    }
                                }).show();
                    }
                    else
                        Toast.makeText(getActivity(),"Password wrong",Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(getActivity(),"Password empty",Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure while checking the password or building the dialogs is only printed;
                // the user sees no message for it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the API between debug and release only when the requested server differs from the
     * current one, which is exactly when debmod XOR useDebug is true. For example, debmod false
     * and useDebug true logs out, stores the debug flag and re-creates Stormpath. Asking for the
     * server already in use only shows a toast.
     */
    private void switchServer( boolean debmod,boolean useDebug){
        if(debmod ^useDebug) {
            getMainActivity().logout();
            getSettings().setDebugServer(useDebug);
            Toast.makeText(getActivity(),
                    String.format(
                            "%s server choosed",
                            useDebug?"Debug":"Release")
                    ,Toast.LENGTH_SHORT)
                    .show();
            try {
                // Stormpath is reset and initialised again with a base URL from the
                // "keychain.server" system property, or a fixed default when the property is
                // unset. A failure here is only printed, and by then logout and the flag change
                // have already happened.
                Stormpath.reset();
                StormpathConfiguration stormpathConfig = new StormpathConfiguration.Builder()
                        .baseUrl(System.getProperty("keychain.server", "https://api.vendor.example/")).build();
                Stormpath.init(getApp(), stormpathConfig);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else
            Toast.makeText(getActivity(),String.format("%s server already set",useDebug?"Debug":"Release"),Toast.LENGTH_SHORT).show();
    }
    /**
     * Asks for confirmation before signing out; cancelling does nothing. On confirm it shows the
     * spinning overlay, obtains the messaging token and turns gateway sync off for it. A
     * background thread then deactivates this device on the server, logs out and switches to the
     * start page.
     */
    private void showLogoutDialog() {
        String dialogTitle = AppUtils.getFragmentStringRes(this, R.string.dialog_ttl_Logout, "App restart dialog title");
        String dialogMessage = AppUtils.getFragmentStringRes(this, R.string.dialog_cnt_logout_question, "App restart question message");
        String positiveButton = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Yes, "Dialog button Yes");
        String negativeButton = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel, "Dialog button Cancel");
        new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setMessage( dialogMessage)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // args stays empty, so StartFragment is opened without arguments.
                        final Bundle args=new Bundle();
                        // The overlay is made visible first, then faded to full opacity over 300
                        // ms while the icon spins, covering the screen during the network work.
                        loadingOverlay.setVisibility(View.VISIBLE);
                        loadingOverlay.animate().alpha(1).setDuration(300);
                        loadingIcon.startAnimation(spinAnimation);
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if(task.isComplete()){
                                    // The token is null when the task failed, so sign-out still
                                    // proceeds without one.
                                    final String fbtoken=  task.isSuccessful()?task.getResult():null;
                                    final NoldApiClient client=new NoldApiClient();
                                    // Gateway sync is turned off locally before the server call,
                                    // so it stays off even if deactivation fails.
                                    getSettings().setGatewayAndSync(false,fbtoken);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The network call runs off the main thread. Whether
                                            // setDeviceActivation succeeds or throws, the user is
                                            // logged out and sent to StartFragment; the catch path
                                            // repeats both steps, so a server error does not block
                                            // sign-out.
                                            try {
                                                client.setDeviceActivation(fbtoken,false,true);
                                                getMainActivity().logout();
                                                getPageNavigator().switchPage(StartFragment.class, StartFragment.class,args,true,true);
                                            }catch(Exception e){
                                                try {
                                                    getMainActivity().logout();
                                                    getPageNavigator().switchPage(StartFragment.class, StartFragment.class,args,true,true);
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                                e.printStackTrace();
                                            }

                                        }
                                    }).start();
                                }

                            }
                        });

                    }
                })
                .setNegativeButton(negativeButton,null)
                .show();

    }

    /**
     * Views cached from the inflated layout by onCreateView. They are used from onViewCreated
     * onward and are replaced each time the view is created again.
     */
    private TextView accountDetailsLabel;
    private TextView accountDetailsLabel2;
    private TextView appSettingsTitle;
    private TextView soundSubtitle;
    private TextView vibrateSubtitle;
    private TextView usualStuffLabel;
    private TextView firstNameSubtitle;
    private TextView lastNameSubtitle;
    private TextView emailSubtitle;
    private TextView changePasswordLabel;
    private TextView signOutLabel;
    private ViewGroup profileSettingsContainer;
    private ViewGroup firstNameContainer;
    private ViewGroup lastNameContainer;
    private ViewGroup emailContainer;
    private ViewGroup profileLoginContainer;
    private TextView firstNameTitle;
    private TextView lastNameTitle;
    private TextView emailTitle;
    private TextView loginLabel;
    private TextView legalLabel;
    private TextView appVersionValue;
    private TextView appVersionTitle;
    private TextView soundTitle;
    private TextView vibrateTitle;
    private TextView gatewayTitle;
    private TextView gatewayDetail;
    private TextView notificationsLabel;
    private TextView magicKeyTitle;
    private TextView magicKeyDetail;
    private ViewGroup appVersionContainer;
    private ViewGroup soundContainer;
    private ViewGroup vibrateContainer;
    private ViewGroup gatewayContainer;
    private ViewGroup magicKeyContainer;
    private ViewGroup notificationsContainer;
    private Switch soundSwitch;
    private Switch vibrateSwitch;
    private Switch gatewaySwitch;
    private Switch magicKeySwitch;
    private ViewGroup loadingOverlay;
    private ImageView loadingIcon;
    /**
     * Built in onCreateView each time the view is created, and started on loadingIcon by the
     * sign-out flow.
     */
    private RotateAnimation spinAnimation;
    private TextView helpLabel;
    private TextView cloudTitle;
    private AppBarLayout appBar;

    private TextView titleLabel;
    private TextView subtitleLabel;
    private TextView smallTitleLabel;
    private ImageView guestStepIcon;
    private ViewGroup toolbarContainer;
    private View toolbarBorder;
    private ViewGroup yourDevicesContainer;
    /**
     * Holds one row per stored device. The order of its children, read through each row's tag, is
     * what the ivStepGuest tap saves as the device order.
     */
    private DragLinearLayout deviceList;

    private TextView yourDevicesTitle;
    private TextView activateDeviceLabel;
    private TextView nfcReadersTitle;
    private TextView activateNfcLabel;

    private ViewGroup nfcReadersContainer;
    private TextView legacyModeLabel;
    private Switch legacyModeSwitch;
    private ViewGroup submitLogsContainer;
    private TextView submitLogsLabel;

    /**
     * Counts taps on the version row. It is reset to 0 when the view is created, and again after
     * the seventh tap opens the password dialog.
     */
    private int tapCount=0;
    /**
     * Carries the new email from request 23 to request 24, and is null until the first email
     * change.
     */
    private String pendingEmail=null;

    /**
     * Fills the inflated views with localized labels, switch states from the preferences, the
     * signed-in or signed-out header and one row per stored device.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        yourDevicesTitle.setText(AppUtils.getFragmentStringRes(this, R.string.your_devices_and_keys, "Language label"));
        activateDeviceLabel.setText(AppUtils.getFragmentStringRes(this, R.string.activate_a_new_nold_open_device, "Language label"));
        nfcReadersTitle.setText(AppUtils.getFragmentStringRes(this, R.string.nfc_setup_title, "Language label"));
        activateNfcLabel.setText(AppUtils.getFragmentStringRes(this, R.string.nfc_setup_button, "Language label"));
        accountDetailsLabel.setText(AppUtils.getFragmentStringRes(this, R.string.account_details, "Language label"));
        accountDetailsLabel2.setText(AppUtils.getFragmentStringRes(this, R.string.account_details, "Language label"));
        loginLabel.setText(AppUtils.getFragmentStringRes(this, R.string.sign_in, "Language label"));
        appSettingsTitle.setText(AppUtils.getFragmentStringRes(this, R.string.title_app_settings, "Language label"));
        soundSubtitle.setText(AppUtils.getFragmentStringRes(this, R.string.sound_when_you_use_your_keys, "Language label"));
        vibrateSubtitle.setText(AppUtils.getFragmentStringRes(this, R.string.vibrate_when_you_use_your_keys, "Language label"));
        helpLabel.setText(AppUtils.getFragmentStringRes(this, R.string.help, "Language label"));
        usualStuffLabel.setText(AppUtils.getFragmentStringRes(this, R.string.the_usual_stuff, "Language label"));
        legalLabel.setText(AppUtils.getFragmentStringRes(this, R.string.legal_amp_privacy_policy, "Language label"));
        vibrateTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Vibrate, "label"));
        soundTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Sound, "label"));
        gatewayTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Gateway, "label"));
        gatewayDetail.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Gateway_desc, "label"));
        magicKeyTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_MagicKey, "label"));
        magicKeyDetail.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_MagicKey_desc, "label"));
        // Switch states are set before their listeners are attached a few lines below, so
        // restoring stored values does not call onCheckedChanged and write them back.
        soundSwitch.setChecked(getSettings().isSound());
        vibrateSwitch.setChecked(getSettings().isVibration());
        gatewaySwitch.setChecked(getSettings().isGateway());
        magicKeySwitch.setChecked(getSettings().isMagicKey());
        appVersionTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_App_version, "App version label"));
        notificationsLabel.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Notifications, "label"));
        soundSwitch.setEnabled(true);
        vibrateSwitch.setEnabled(true);
        gatewaySwitch.setEnabled(true);
        magicKeySwitch.setEnabled(true);
        soundSwitch.setOnCheckedChangeListener(this);
        vibrateSwitch.setOnCheckedChangeListener(this);
        gatewaySwitch.setOnCheckedChangeListener(this);
        magicKeySwitch.setOnCheckedChangeListener(this);
        // Per-app notification settings exist only from Android O on
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            notificationsContainer.setVisibility(View.VISIBLE);
        else
            notificationsContainer.setVisibility(View.GONE);

        // A non-empty Stormpath.accessToken() is the signed-in test used throughout this class. It decides
        // the gateway row, the profile block, the NFC row and the profile click handlers.
        boolean isLoggedIn=!TextUtils.isEmpty(Stormpath.accessToken());
        // The gateway row is offered only to a signed-in user.
        AppUtils.setVisibilityAll(isLoggedIn?View.VISIBLE:View.GONE, gatewayContainer);

        // The direct-mode switch uses the raw "direct_mode" preference key, defaulting to off, and
        // shares onCheckedChanged with the other switches. As with them, it is checked before its
        // listener is set.
        legacyModeLabel.setText("Direct mode");
        legacyModeSwitch.setChecked(getSettings().getBoolean("direct_mode", false));
        legacyModeSwitch.setOnCheckedChangeListener(this);
        submitLogsContainer.setVisibility(View.GONE);

        if(isLoggedIn)
        {
            firstNameTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_First_name, "First name label"));
            lastNameTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Last_name, "Last name label"));
            emailTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Email_address, "Email label"));
            changePasswordLabel.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Change_password, "Change password label"));
            signOutLabel.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Sign_out, "Sign out label"));
            AccountPreferences pref=getSettings();
            // The full name of the active account, or an empty string when none is stored, is
            // shown in both the large and the collapsed title.
            String username=pref.getFullName(pref.getActiveAccountId(), "");
            titleLabel.setText(username);
            smallTitleLabel.setText(username);
            // pref.isActive chooses between the premium and free texts for the subtitle and the
            // subscription link.
            if(pref.isActive(""))
            {
                subtitleLabel.setText(AppUtils.getFragmentStringRes(this, R.string.you_are_on_the_premium_plan, "Language label"));
                cloudTitle.setText(AppUtils.getFragmentStringRes(this, R.string.manage_your_subscription, "Language label"));
            }
            else
            {
                subtitleLabel.setText(AppUtils.getFragmentStringRes(this, R.string.you_are_on_the_free_plan, "Language label"));
                cloudTitle.setText(AppUtils.getFragmentStringRes(this, R.string.upgrade_to_premium, "Language label"));
            }
            profileLoginContainer.setVisibility(View.GONE);
        }
        else
        {
            // When signed out, the profile block and subscription link are hidden and the header
            // shows the generic settings title.
            profileSettingsContainer.setVisibility(View.GONE);
            profileLoginContainer.setVisibility(View.VISIBLE);
            titleLabel.setText(AppUtils.getFragmentStringRes(this, R.string.action_settings, "Language label"));
            smallTitleLabel.setText(AppUtils.getFragmentStringRes(this, R.string.action_settings, "Language label"));
            subtitleLabel.setText(AppUtils.getFragmentStringRes(this, R.string.you_are_not_signed_in_currently, "Language label"));
            cloudTitle.setVisibility(View.GONE);
        }

        // The database is opened only to read all devices and is closed at once. Each entry is a
        // Bundle read here through "serial_number", "relay" and "device_name".
        DeviceDatabaseHelper db=new DeviceDatabaseHelper(getActivity());
        Bundle[] devices=db.getAllDevices();
        db.close();
        if(devices.length>0)
        {
            // scale converts dp to pixels; at density 2, for example, the 1 dp gap below each row
            // is 2 px and the 48 dp label height is 96 px.
            float scale=getMainActivity().getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 0, 0, Math.round(1*scale));
            for(final Bundle device : devices)
            {
                LinearLayout row=new LinearLayout(getActivity(), null, R.style.settings_devices_row, R.style.settings_devices_row);
                ImageView reorderIcon=new ImageView(getActivity(), null, R.style.settings_devices_reorder_icon, R.style.settings_devices_reorder_icon);
                row.setLayoutParams(rowParams);
                // The tag identifies the device in the saved order
                row.setTag(device.getString("serial_number")+device.getInt("relay"));
                // The tag joins the serial number and the relay number, so serial "A1" with relay
                // 2 gives "A12". The icon column is 54 dp wide and shows a reorder image when
                // there are several devices. A single device gets only a blank 20 dp indent and
                // cannot be reordered.
                int iconWidth=Math.round(20*scale);
                if(devices.length>1)
                    iconWidth=Math.round(54*scale);
                LinearLayout.LayoutParams iconParams=new LinearLayout.LayoutParams(iconWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                iconParams.setMargins(0, 0, 0, 0);
                reorderIcon.setLayoutParams(iconParams);
                TextView deviceLabel=new TextView(getActivity(), null, R.style.settings_devices_label, R.style.settings_devices_label);
                deviceLabel.setText(AppUtils.getString(device, "device_name", null));
                LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                labelParams.setMargins(0, 0, 0, 0);
                deviceLabel.setLayoutParams(labelParams);
                deviceLabel.setHeight(Math.round(48*scale));
                // Tapping a device name broadcasts a local intent carrying its key id and the
                // device Bundle; this row does not open the key settings itself.
                deviceLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent("io.nold.keychain.action_press_popup_settings");
                        intent.putExtra("key_id", AppUtils.deviceKeyFromBundle(device));
                        intent.putExtra("device", device);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                    }
                });
                if(devices.length>1)
                    reorderIcon.setImageResource(R.drawable.ic_icon_reorder);
                row.addView(reorderIcon);
                row.addView(deviceLabel);
                deviceList.addView(row);
            }
            if(devices.length>1)
            {
                // Each row is dragged by its reorder icon
                for(int i=0;i<deviceList.getChildCount();i++)
                {
                    View child=deviceList.getChildAt(i);
                    // Child 0 of each row is the reorder icon added first above, so that icon
                    // becomes the drag handle. Rows are draggable only when there is more than one
                    // device.
                    deviceList.setViewDraggable(child, ((ViewGroup) child).getChildAt(0));
                }
            }
            // The NFC reader row needs at least one device, an NFC adapter on the phone and a
            // signed-in user.
            if(getNfcAdapter()!=null && isLoggedIn)
                nfcReadersContainer.setVisibility(View.VISIBLE);
        }
        // The magic key option is offered only with four or more devices and is hidden otherwise.
        if(devices.length>3)
            magicKeyContainer.setVisibility(View.VISIBLE);
        else
            magicKeyContainer.setVisibility(View.GONE);
    }

    /**
     * Inflates the layout, looks up every view into the fields, builds the spinner animation and
     * attaches the app-bar scroll listener. No stored data is loaded here; onViewCreated does
     * that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

            // Inflate the layout for this fragment
            View settingsView= inflater.inflate(R.layout.fragment_app_settings, container, false);
            soundContainer=AppUtils.findView(settingsView, R.id.vgSound);
            soundTitle=AppUtils.findView(settingsView, R.id.tvSoundTitle);
            soundSwitch=AppUtils.findView(settingsView, R.id.swSound);
            vibrateContainer=AppUtils.findView(settingsView, R.id.vgVibrate);
            vibrateTitle=AppUtils.findView(settingsView, R.id.tvVibrateTitle);
            vibrateSwitch=AppUtils.findView(settingsView, R.id.swVibrate);
            appVersionContainer=AppUtils.findView(settingsView, R.id.vgAppVersion);
            appVersionValue=AppUtils.findView(settingsView, R.id.tvAppVersion);
            appVersionTitle=AppUtils.findView(settingsView, R.id.tvAppVersionTitle);
            gatewayContainer=AppUtils.findView(settingsView, R.id.vgGateway);
            gatewayTitle=AppUtils.findView(settingsView, R.id.tvGatewayTitle);
            gatewayDetail=AppUtils.findView(settingsView, R.id.tvGatewaySettingsDetail);
            magicKeyTitle=AppUtils.findView(settingsView, R.id.tvMagicKeyTitle);
            magicKeyDetail=AppUtils.findView(settingsView, R.id.tvMagicKeyDetail);
            gatewaySwitch=AppUtils.findView(settingsView, R.id.swGateway);
            magicKeySwitch=AppUtils.findView(settingsView, R.id.swMagicKey);
            magicKeyContainer=AppUtils.findView(settingsView, R.id.vgMagicKey);
            notificationsContainer=AppUtils.findView(settingsView, R.id.vgNotifications);
            notificationsLabel=AppUtils.findView(settingsView, R.id.tvNotifications);

            legacyModeLabel=AppUtils.findView(settingsView, R.id.tvLegacyMode);
            legacyModeSwitch=AppUtils.findView(settingsView, R.id.swLegacyMode);
            submitLogsContainer=AppUtils.findView(settingsView, R.id.vgSubmitLogs);
            submitLogsLabel=AppUtils.findView(settingsView, R.id.tvSubmitLogs);
            accountDetailsLabel=AppUtils.findView(settingsView, R.id.tvAccountDetails);
            accountDetailsLabel2=AppUtils.findView(settingsView, R.id.tvAccountDetails2);
            appSettingsTitle=AppUtils.findView(settingsView, R.id.tvAppSetings);
            soundSubtitle=AppUtils.findView(settingsView, R.id.tvSoundText);
            vibrateSubtitle=AppUtils.findView(settingsView, R.id.tvVibrateText);
            usualStuffLabel=AppUtils.findView(settingsView, R.id.tvUsualStuff);
            profileSettingsContainer=AppUtils.findView(settingsView, R.id.vgProfileSettings);
            firstNameContainer=AppUtils.findView(settingsView, R.id.vgFirstName);
            firstNameTitle=AppUtils.findView(settingsView, R.id.tvFirstNameTitle);
            lastNameTitle=AppUtils.findView(settingsView, R.id.tvLastNameTitle);
            emailTitle=AppUtils.findView(settingsView, R.id.tvEmailTitle);
            lastNameContainer=AppUtils.findView(settingsView, R.id.vgLastName);
            emailContainer=AppUtils.findView(settingsView, R.id.vgEmail);
            firstNameSubtitle=AppUtils.findView(settingsView, R.id.tvFirstNameSubtitle);
            lastNameSubtitle=AppUtils.findView(settingsView, R.id.tvLastNameSubtitle);
            emailSubtitle=AppUtils.findView(settingsView, R.id.tvEmailSubtitle);
            changePasswordLabel=AppUtils.findView(settingsView, R.id.tvChangePassword);
            signOutLabel=AppUtils.findView(settingsView, R.id.tvSignOut);
            profileLoginContainer=AppUtils.findView(settingsView, R.id.vgProfileLogin);
            loginLabel=AppUtils.findView(settingsView, R.id.tvLogin);
            legalLabel=AppUtils.findView(settingsView, R.id.tvLegal);
            helpLabel=AppUtils.findView(settingsView, R.id.tvHelp);
            cloudTitle=AppUtils.findView(settingsView, R.id.tvCloudTitle);

            yourDevicesContainer=AppUtils.findView(settingsView, R.id.vgYourDevices);
            deviceList=AppUtils.findView(settingsView, R.id.vgYourDevicesList);
            yourDevicesTitle=AppUtils.findView(settingsView, R.id.tvYourDevices);
            activateDeviceLabel=AppUtils.findView(settingsView, R.id.tvActivateDevice);
            nfcReadersTitle=AppUtils.findView(settingsView, R.id.tvNFCReaders);
            activateNfcLabel=AppUtils.findView(settingsView, R.id.tvActivateNewNFCReader);
            nfcReadersContainer=AppUtils.findView(settingsView, R.id.vgYourNFCReaders);
            loadingOverlay =AppUtils.findView(settingsView, R.id.loadingOverlay);
            loadingIcon =AppUtils.findView(settingsView, R.id.loadingOverlayIcon);
            // Makes one full turn around the icon's centre, with pivots at half its own width and
            // height. Each turn takes one second and the animation repeats until cleared.
            spinAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            spinAnimation.setDuration(1000);
            spinAnimation.setRepeatCount(Animation.INFINITE);

            appBar =AppUtils.findView(settingsView, R.id.app_bar);

            toolbarContainer= AppUtils.findView(settingsView, R.id.vgToolbar);
            titleLabel=AppUtils.findView(settingsView, R.id.tvTitle);
            subtitleLabel=AppUtils.findView(settingsView, R.id.tvSubtitle);
            smallTitleLabel=AppUtils.findView(settingsView, R.id.tvTitleSmall);
            guestStepIcon=AppUtils.findView(settingsView, R.id.ivStepGuest);
            toolbarBorder=AppUtils.findView(settingsView, R.id.vgToolbarBorder);

            final float scale=getMainActivity().getResources().getDisplayMetrics().density;

            // Reacts as the app bar collapses: verticalOffset is 0 when it is fully expanded and
            // grows negative while it collapses.
            appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The subtitle and subscription link fade with the scroll. Below 33 dp of
                    // offset their alpha is 1 minus offset divided by 20 dp, so at density 2 an
                    // offset of 20 px gives 1 − 20/40 = 0.5. From 33 dp on, both are fully hidden.
                    if(Math.abs(verticalOffset)<Math.round(33*scale)) {
                        float alpha= (float)Math.abs(verticalOffset)/(float)Math.round(20*scale);
                        subtitleLabel.setAlpha(1-alpha);
                        cloudTitle.setAlpha(1-alpha);
                    }
                    else
                    {
                        subtitleLabel.setAlpha(0);
                        cloudTitle.setAlpha(0);
                    }

                    // Within the last 10 dp of the scroll range, the toolbar's top padding shrinks
                    // from 20 dp and the small title and border fade in. With density 2 and a 200
                    // px range, target is 180 px; an offset of 190 gives a top padding of 40 − 10
                    // = 30 px, and it reaches 20 px when fully collapsed.
                    int lims=Math.round(10*scale);
                    int target=appBarLayout.getTotalScrollRange()-lims;
                    if(Math.abs(verticalOffset)>target)
                    {
                        int currentPad=Math.round(20*scale)-(Math.abs(verticalOffset)-target);
                        toolbarContainer.setPadding(Math.round(20*scale),currentPad,Math.round(20*scale),0);
                        smallTitleLabel.animate().alpha(1).setDuration(150);
                        toolbarBorder.animate().alpha(1).setDuration(150);
                    }
                    else
                    {
                        // Outside that band, the padding returns to 20 dp on the top and sides,
                        // and the collapsed title and border fade out over 150 ms.
                        toolbarContainer.setPadding(Math.round(20*scale), Math.round(20*scale), Math.round(20*scale), 0);
                        smallTitleLabel.animate().alpha(0).setDuration(150);
                        toolbarBorder.animate().alpha(0).setDuration(150);
                    }


                }
            });

            // A newly created view starts the hidden tap counter from zero.
            tapCount=0;
            return settingsView;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    /**
     * In the fragment lifecycle this runs after onViewCreated, so the views already hold their
     * data; here the version text is set and click handlers are registered.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Shows versionName followed by versionCode in parentheses, for example "2.1 (45)";
            // the trailing %s adds only an empty string. If the package lookup fails, the text
            // becomes "NULL".
            appVersionValue.setText(String.format("%s (%d%s)", packageInfo.versionName, packageInfo.versionCode, ""));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersionValue.setText("NULL");
        }
        // These handlers are registered whether or not the user is signed in, and onClick tells
        // them apart by view id.
        AppUtils.setClickListenerAll(this,
                helpLabel,
                legalLabel,
                guestStepIcon,
                cloudTitle,
                loginLabel,
                activateDeviceLabel,
                notificationsLabel,
                activateNfcLabel,
                appVersionContainer,
                submitLogsLabel);
        // The profile rows, password change and sign-out get handlers only when signed in, so taps
        // on them do nothing otherwise.
        if(!TextUtils.isEmpty(Stormpath.accessToken())) {
            AppUtils.setClickListenerAll(this,
                    firstNameContainer,
                    lastNameContainer,
                    emailContainer,
                    changePasswordLabel,
                    signOutLabel
            );

            // Reads the stored profile of the active account with empty-string defaults, and
            // pushes it through onProfileUpdatedWithVerified to fill the subtitles.
            AccountPreferences pref = getMainActivity().createHelper();
            String userId = pref.getActiveAccountId();
            String email = pref.getEmail(userId, "");
            String firstName = pref.getFirstName(userId, "");
            String lastName = pref.getLastName(userId, "");
            String fullName = pref.getFullName(userId, "");
            // -1 stands for a verified flag that is not stored.
            int verified = pref.getVerified(userId, -1);
            onProfileUpdatedWithVerified(userId, email, firstName, lastName, fullName, verified);
        }
    }

    /**
     * Opens KeySettingsFragment for the chosen key under the keys "key_id" and "device", the same
     * keys the device-row broadcast carries. A navigation failure is only printed.
     */
    @Override
    protected void onKeySettingsPressed(KeyId keyId, Bundle deviceProfile) {
        super.onKeySettingsPressed(keyId, deviceProfile);
        try {
            Bundle args = new Bundle();
            args.putParcelable("key_id", keyId);
            args.putBundle("device", deviceProfile);
            getPageNavigator().showClass(KeySettingsFragment.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * After the base class handles a profile update, this copies the new values into the profile
     * subtitles so they stay in step with each update this fragment receives.
     */
    @Override
    protected void onProfileUpdatedWithVerified(String userId, String email, String firstName, String lastName, String fullName, int verified) {
        super.onProfileUpdatedWithVerified(userId, email, firstName, lastName, fullName, verified);
        firstNameSubtitle.setText(firstName);
        lastNameSubtitle.setText(lastName);
        emailSubtitle.setText(email);
    }

    /**
     * After a device is removed, the current page is requested again with an empty Bundle; a
     * navigation error is only printed.
     */
    @Override
    protected void onDeviceDeleted() {
        super.onDeviceDeleted();
        try {
            Bundle args = new Bundle();
            getPageNavigator().showCurrentPage(args, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the default NFC adapter for the activity, or null on a phone without NFC.
     */
    public NfcAdapter getNfcAdapter() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter == null)
        {
            return null;
        }
        return adapter;
    }

    /**
     * Writes each switch's new state to the preferences, and the view id chooses the setting.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, final boolean checked) {
        switch(view.getId()){
            case R.id.swMagicKey:
                getSettings().setMagicKey(checked);
                break;
            case R.id.swLegacyMode:
                getSettings().putBoolean("direct_mode", checked);
                break;
            case R.id.swSound:
                getSettings().setSound(checked);
                break;
            case R.id.swVibrate:
                getSettings().setVibration(checked);
                break;
            case R.id.swGateway:
                // The gateway change waits for the messaging token. On success it stores off and
                // then the requested state, so turning it on always passes through off first. If
                // no token is obtained, nothing is stored.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if(task.isSuccessful()) {
                            String fbtoken = task.getResult();
                            getSettings().setGatewayAndSync(false,fbtoken);
                            getSettings().setGatewayAndSync(checked,fbtoken);
                        }
                    }
                });

                break;
        }
    }

    /**
     * Reads the active account and the sign-in state again on each tap, then dispatches on the
     * view id.
     */
    @Override
    public void onClick(View view) {
        final AccountPreferences p = getMainActivity().createHelper();
        final String userId=p.getActiveAccountId();
        boolean isLoggedIn=!TextUtils.isEmpty(Stormpath.accessToken());
        Bundle args = new Bundle();
        switch (view.getId()) {
            case R.id.ivStepGuest:
                // Collects the row tags in their current on-screen order, which reflects any
                // dragging, and joins them with ";", for example "A12;B70".
                String[] relays=new String[deviceList.getChildCount()];
                for(int i=0;i<deviceList.getChildCount();i++)
                {
                    relays[i]=deviceList.getChildAt(i).getTag()+"";
                }
                String config = TextUtils.join(";", relays);
                // The order is stored before saveState and showCurrentPage, so it is kept even if going
                // back throws.
                getSettings().setDevicesOrder(config);
                try {
                    args = new Bundle();
                    saveState(args);
                    getPageNavigator().showCurrentPage(args,true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvActivateDevice:
                // A signed-in user goes to device activation; anyone else is sent to registration
                // first.
                try {
                    getPageNavigator().showClass(
                            isLoggedIn
                                    ?ActivateDeviceFragment.class
                                    :RegisterFragment.class,
                            args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvActivateNewNFCReader:
                try {
                    saveState(args);
                    getPageNavigator().showClass(NfcSetupFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vgFirstName:
                // Opens a text dialog prefilled with the stored first name, or with the shown
                // subtitle when none is stored; the result returns to onActivityResult as request
                // 21.
                showTextInputDefault(
                        AppUtils.getFragmentStringRes(this, R.string.lbl_First_name, "First name dialog title"),
                        p.getFirstName(userId, firstNameSubtitle.getText().toString()),
                        21,
                        "first_name"
                );
                break;
            case R.id.vgLastName:
                // Same as the first name, but the result returns as request 22.
                showTextInputDefault(
                        AppUtils.getFragmentStringRes(this, R.string.lbl_Last_name, "First name dialog title"),
                        p.getLastName(userId, lastNameSubtitle.getText().toString()),
                        22,
                        "last_name"
                );
                break;
            case R.id.vgEmail:
                // Starts the two-step email change: the result returns as request 23, which then
                // asks for the password under request 24.
                showTextInputDefault(
                        AppUtils.getFragmentStringRes(this, R.string.lbl_Email_address, "Email address dialog title"),
                        p.getEmail(userId, emailSubtitle.getText().toString()),
                        23,
                        "email"
                );
                break;
            case R.id.tvChangePassword:
                try {
                    getPageNavigator().showClass(ChangePasswordFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvSignOut:
                showLogoutDialog();
                break;
            case R.id.tvLogin:
                try {
                    args=new Bundle();
                    args.putString("workflow","workflow_has_key");
                    getPageNavigator().showClass(LoginFragment.class, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vgAppVersion:
                // Seven taps on the version row ask for the developer password
                tapCount++;
                // On the seventh tap the counter resets and a password-type text dialog opens with
                // request 27; six taps do nothing visible.
                if(tapCount>=7) {
                    tapCount=0;
                    showTextInput(
                            "Password",
                            null,
                            27,
                            "unlock_developer_functions",
                            InputType.TYPE_TEXT_VARIATION_PASSWORD
                    );
                }
                break;
            case R.id.tvHelp:
                // Help, legal and subscription links open through a chooser, so the user picks the
                // app that handles the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.url_help)));
                Intent chooser = Intent.createChooser(browserIntent, "Open with");
                startActivity(chooser);
                break;
            case R.id.tvLegal:
                Intent browserIntent2 = new Intent(Intent.ACTION_VIEW);
                browserIntent2.setData(Uri.parse(getString(R.string.url_terms)));
                Intent chooser2 = Intent.createChooser(browserIntent2, "Open with");
                startActivity(chooser2);
                break;
            case R.id.tvCloudTitle:
                Intent browserIntent3 = new Intent(Intent.ACTION_VIEW);
                browserIntent3.setData(Uri.parse("https://cloud.vendor.example/#/subscription"));
                Intent chooser3 = Intent.createChooser(browserIntent3, "Open with");
                startActivity(chooser3);
                break;
            case R.id.tvNotifications:
                // Opens the system notification settings for this app's package; onViewCreated
                // shows this row only from Android O on.
                Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, "io.nold.keychain");
                startActivity(intent);
                break;

            case R.id.tvSubmitLogs:
                // The log is read on the UI thread, then archived and uploaded on a background
                // thread. The toast and clearing run back on the UI thread, only after a
                // successful upload, so a failed upload keeps the log.
                final String logs=LogHelper.getLog();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogHelper.uploadLogs(LogHelper.createLogArchive(logs));
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),
                                            "Logs uploaded", Toast.LENGTH_SHORT).show();
                                    LogHelper.clearLog();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            default:
                // Taps from any other view are ignored.
                return;
        }
    }
}
