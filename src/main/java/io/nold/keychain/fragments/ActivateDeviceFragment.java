/*
 * Runs the device activation screen: a spinning loader while the key is registered and its PUK is
 * set, and an error view with a retry button when a failure callback arrives. onViewStateRestored
 * starts registration through TaskIntentService, and the base class's callbacks drive the rest.
 * onSetupError, onKeyDisconnected, onScanTimeout and onCommandFailed swap in the error view and
 * set state. onClick reads state to choose between registering again, retrying setPuk, or opening
 * the logout dialog. onNewPukConfirmed moves on to ConfigurationCompleteFragment, and the close
 * icon returns to KeychainFragment. keyId, deviceAddress, accountId and relay are inherited fields
 * shared with the base class.
 */
package io.nold.keychain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.nold.ble.KeyId;
import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.services.TaskIntentService;

public class ActivateDeviceFragment extends BaseKeychainFragment implements View.OnClickListener {
    private ImageView loadingImage;
    private TextView titleText;
    private TextView detailText;
    private TextView errorDetailText;
    /**
     * Declared as a TextView but used as the retry button. It stays hidden until an error callback
     * shows it.
     */
    private TextView actionButton;
    private ImageView errorImage;
    // what the action button does: 0 retries the registration, 1 retries the key activation, 2 switches accounts
    private int state = 0;
    /**
     * deviceName and deviceImage come from the arguments or the saved state and are passed to each
     * registration attempt.
     */
    private String deviceImage;
    private ImageView closeImage;
    private String deviceName;

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activate_device, container, false);

        titleText = io.nold.keychain.helpers.AppUtils.findView(rootView, R.id.tvTitle);
        detailText = io.nold.keychain.helpers.AppUtils.findView(rootView, R.id.tvDetail);
        errorDetailText = io.nold.keychain.helpers.AppUtils.findView(rootView, R.id.tvDetailRed);
        actionButton = io.nold.keychain.helpers.AppUtils.findView(rootView, R.id.vgIndicator);
        loadingImage = io.nold.keychain.helpers.AppUtils.findView(rootView, R.id.ivLoading);
        errorImage = io.nold.keychain.helpers.AppUtils.findView(rootView, R.id.ivError);
        closeImage = io.nold.keychain.helpers.AppUtils.findView(rootView, R.id.ivClose);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.activating_the_device, "Title"));
        detailText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.hang_in_there_we_are_activating_your_device, "Subtitle"));


        // Rotates the loader a full turn around its own centre (pivots at half its width and
        // height) once per second, easing in and out, with no end. Error views only hide it; they
        // do not stop it.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        loadingImage.startAnimation(rotate);

    }

    private void setState(int state, String code, String message) {
        this.state = state;
    }

    @Override
    protected void onSetupError(int errorState, Bundle result) {
        super.onSetupError(errorState, result);
        String code = io.nold.keychain.helpers.AppUtils.getString(result, "code", "");
        String message = io.nold.keychain.helpers.AppUtils.getString(result, "message", "");
        // The base class's errorState becomes the button's action, following the mapping on the
        // state field. For device_not_yours the switch below sets state to 2.
        state = errorState;
        if (code == "device_not_yours") {
            state = 2;
        }
        // Shared error view: the button is shown, the loader is swapped for the error icon and a
        // generic title is set. The detail text changes only for the two codes below, so other
        // codes keep whatever drawable and subtitle were last set.
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.VISIBLE);
        loadingImage.setVisibility(View.GONE);
        titleText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.somethings_wrong, "Somethings wrong"));
        switch (code) {
            case "network_error":
                errorImage.setImageResource(R.drawable.ic_icon_error_wifi);
                detailText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.youll_need_to_be_connected, "You'll need to be connected"));
                actionButton.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.im_online_now_try_again, "Online, try again"));
                break;
            case "device_not_yours":
                errorImage.setImageResource(R.drawable.ic_icon_error);
                detailText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.this_device_is_alredy_activated, "Already activated"));
                // When result holds no email, a masked placeholder is shown instead.
                String email = io.nold.keychain.helpers.AppUtils.getString(result, "email", "****@****.io");
                errorDetailText.setText(email);
                errorDetailText.setVisibility(View.VISIBLE);
                actionButton.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.switch_accounts, "Switch accounts"));
                setState(2, code, message);
                break;
        }
    }

    @Override
    protected void onKeyDisconnected(KeyId keyId) {
        super.onKeyDisconnected(keyId);
        // Disconnects of other keys are ignored. For this key the button switches to retrying the
        // PUK step (state 1), not registration.
        if (keyId.getAddress().equals(deviceAddress)){
            state = 1;
            actionButton.setEnabled(true);
            actionButton.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            errorImage.setImageResource(R.drawable.ic_icon_error_bt);
            titleText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.somethings_wrong, "Title"));

            detailText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.make_sure_youre_in_close_range, "Title"));
            actionButton.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.close_try_again, "Close, try again"));
        }
    }

    @Override
    protected void onScanTimeout(KeyId keyId) {
        super.onScanTimeout(keyId);
        // Not found in range: the same retry as after a Bluetooth drop.
        onKeyDisconnected(keyId);
    }

    @Override
    public void onCommandFailed(Bundle extras, String address, final int batchType, String deviceName, final int commandType) {
        super.onCommandFailed(extras, address, batchType, deviceName, commandType);

        // state becomes 1 before the address test. A failure reported for another key therefore
        // still changes what the button does, although the screen changes only for this key.
        state = 1;
        if (keyId.getAddress().equals(address)) {
            actionButton.setEnabled(true);
            actionButton.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            loadingImage.setVisibility(View.GONE);
            errorImage.setImageResource(R.drawable.ic_icon_error_bt);
            titleText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.somethings_wrong, "Title"));
            detailText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.make_sure_youre_in_a_close_range, "Title"));
            actionButton.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.close_try_again, "Close, try again"));
        }
    }


    @Override
    public void onCommandDone(Bundle extras, String address, int batchType, String deviceName, int commandType, int rssi) {
        // The success of a single command changes nothing here; the screen waits for
        // onNewPukConfirmed.
        super.onCommandDone(extras, address, batchType, deviceName, commandType, rssi);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Looks up the name in the arguments and the saved state, with null as the fallback.
        deviceName = io.nold.keychain.helpers.AppUtils.getString(getArguments(), savedInstanceState, "device_name", null);
        deviceImage = io.nold.keychain.helpers.AppUtils.getString(getArguments(), savedInstanceState, "device_image", null);
        // The active account is read here so that the state 1 retry can build a KeyId with it.
        accountId = getMainActivity().createHelper().getActiveAccountId();
        // The button stays hidden while the first attempt runs.
        actionButton.setVisibility(View.GONE);

        // This fragment handles clicks for both the button and the close icon.
        io.nold.keychain.helpers.AppUtils.setClickListenerAll(this, actionButton, closeImage);

        try {
            // This runs on every view-state restore, so a recreated fragment starts registration
            // again. Any exception is printed and the loader keeps turning.
            TaskIntentService.registerDevice(getApp(), keyId, deviceName, deviceImage);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDownloadNewPuk() {
        super.onDownloadNewPuk();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onViewStateRestored() can restore them after the fragment is recreated.
        outState.putString("device_name", deviceName);
        outState.putString("device_image", deviceImage);
    }

    @Override
    protected void onNewPukDownloaded() {
        super.onNewPukDownloaded();
    }

    @Override
    protected void onNewPukConfirmed() {
        super.onNewPukConfirmed();
        // This is the only callback that leaves the screen on success.
        navigateForward();
    }

    private void navigateForward() {
        try {
            Bundle bundle = new Bundle();
            // saveState fills the bundle handed to the next page; what goes into it is decided by
            // the base class.
            saveState(bundle);
            getPageNavigator().resetPage(KeychainFragment.class, ConfigurationCompleteFragment.class, bundle, KeychainFragment.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Close abandons activation and resets navigation to KeychainFragment. The return skips
        // the button handling below.
        if (i == R.id.ivClose) {
            try {
                Bundle bundle = new Bundle();
                saveState(bundle);
                getPageNavigator().resetPage(KeychainFragment.class, KeychainFragment.class, bundle);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return;
        }

        // State 2 casts the activity to MainActivity to show its logout dialog. State values other
        // than 0, 1 and 2 do nothing.
        if (i == R.id.vgIndicator) {
            // State 0: brings back the loader view and registers the device again with the same
            // name and image.
            if (state == 0) {
                actionButton.setEnabled(false);
                actionButton.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                loadingImage.setVisibility(View.VISIBLE);
                errorDetailText.setVisibility(View.GONE);
                titleText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.activating_the_device, "Title"));
                detailText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.hang_in_there_we_are_activating_your_device, "Subtitle"));
                try {
                    TaskIntentService.registerDevice(getApp(), keyId, this.deviceName, this.deviceImage);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            } else if (state == 1) {
                // State 1: shows the same loader view but retries only the PUK step, using a KeyId
                // rebuilt from deviceAddress, accountId and relay.
                actionButton.setEnabled(false);
                actionButton.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                loadingImage.setVisibility(View.VISIBLE);
                errorDetailText.setVisibility(View.GONE);
                titleText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.activating_the_device, "Title"));
                detailText.setText(io.nold.keychain.helpers.AppUtils.getFragmentStringRes(this, R.string.hang_in_there_we_are_activating_your_device, "Subtitle"));
                try {
                    getDeviceManager().setPuk(new KeyId(deviceAddress, accountId, relay));
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            } else if (state == 2) {
                ((MainActivity) getActivity()).showLogoutDialog();
            }
        }
    }
}
