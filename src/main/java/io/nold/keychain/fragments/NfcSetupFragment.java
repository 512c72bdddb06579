/*
 * Lists each stored device as a radio button and arms NFC foreground dispatch for the selected
 * one, so a tag read while this page is in front is delivered to MainActivity with that device's
 * address, relay and action 0. onViewStateRestored loads the devices from DeviceDatabaseHelper,
 * builds buttons with ids from 1 and selects the first; each later selection calls selectDevice,
 * which rebuilds the dispatch intent and the NFC payload. onPause turns dispatch off.
 * onNfcSetupDone and onNfcSetupFail flash a success or failure image, and the collapsing app bar
 * fades the subtitle and reveals a small title as it scrolls.
 */
package io.nold.keychain.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;

import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;

public class NfcSetupFragment extends BaseKeychainFragment implements View.OnClickListener {

    private ImageView phoneImage;
    private ImageView successImage;
    private ImageView failImage;
    private RadioGroup deviceList;
    private AppBarLayout appBar;
    private ViewGroup toolbar;
    private ImageView backButton;
    private TextView titleView;
    private TextView subtitleView;
    private TextView smallTitleView;
    /**
     * Device bundles in database order; the bundle at array index i belongs to radio id i + 1.
     */
    private Bundle[] devices;
    /**
     * Radio id of the current selection, counted from 1, not an array index; onNfcSetupDone passes
     * it back to selectDevice.
     */
    int selectedIndex = 0;
    private View toolbarBorder;

    @Override
    public void onPause() {
        // Foreground dispatch only works while the activity is resumed, so it is turned off here;
        // selectDevice turns it on again.
        super.onPause();
        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

    }

    @Override
    public void onNfcSetupDone() {

        // Both alphas are reset to 0 before the fade-in, so an earlier success or fail image
        // disappears at once.
        successImage.setVisibility(View.VISIBLE);
        successImage.setAlpha(0f);
        failImage.setAlpha(0f);
        successImage.animate()
                .alpha(1f)
                .setDuration(400)
                .setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // After the 400 ms fade-in the image stays for 2000 ms, then fades out
                        // over 400 ms. Clearing the listener keeps this end callback from running
                        // again when the fade-out ends.
                        successImage.animate().alpha(0f).setDuration(400).setStartDelay(2000).setListener(null);
                    }
                });


        // Re-arms dispatch for the same device by passing the stored radio id.
        selectDevice(selectedIndex);

    }

    @Override
    public void onNfcSetupFail() {
        failImage.setVisibility(View.VISIBLE);
        successImage.setAlpha(0f);
        failImage.setAlpha(0f);
        failImage.animate()
                .alpha(1f)
                .setDuration(400)
                .setStartDelay(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        failImage.animate().alpha(0f).setDuration(400).setStartDelay(2000).setListener(null);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nfc_setup, container, false);
        phoneImage = AppUtils.findView(view, R.id.ivNFCSetupPhone);
        successImage = AppUtils.findView(view, R.id.ivNFCSetupSuccess);
        failImage = AppUtils.findView(view, R.id.ivNFCSetupFail);
        deviceList = AppUtils.findView(view, R.id.rgDeviceList);
        appBar = AppUtils.findView(view, R.id.app_bar);
        toolbar = AppUtils.findView(view, R.id.vgToolbar);
        titleView = AppUtils.findView(view, R.id.tvTitle);
        subtitleView = AppUtils.findView(view, R.id.tvSubtitle);
        smallTitleView = AppUtils.findView(view, R.id.tvTitleSmall);
        backButton = AppUtils.findView(view, R.id.ivBack);
        toolbarBorder = AppUtils.findView(view, R.id.vgToolbarBorder);

        // density converts dp to pixels; each threshold below is a dp count times density.
        final float density = getMainActivity().getResources().getDisplayMetrics().density;
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fade out the subtitle while the bar collapses
                if (Math.abs(verticalOffset) < Math.round(density * 33)) {
                    int diff = Math.abs(verticalOffset);
                    float limit = Math.round(density * 20);
                    float ratio = diff / limit;
                    float alpha = 1 - ratio;
                    subtitleView.setAlpha(alpha);
                } else {
                    subtitleView.setAlpha(0f);
                }

                // Near full collapse, shrink the top padding and show the small title and border
                int limit = appBarLayout.getTotalScrollRange() - Math.round(density * 10);
                if (Math.abs(verticalOffset) > limit) {

                    // Top padding shrinks by the pixels scrolled past the limit: offset -190 gives
                    // 40 - (190 - 180) = 30, and full collapse at -200 gives 20.
                    toolbar.setPadding(Math.round(density * 20), Math.round(density * 20) - (Math.abs(verticalOffset) - limit), Math.round(density * 20), 0);
                    smallTitleView.animate().alpha(1f).setDuration(150);
                    toolbarBorder.animate().alpha(1f).setDuration(150);
                } else {
                    toolbar.setPadding(Math.round(density * 20), Math.round(density * 20), Math.round(density * 20), 0);
                    smallTitleView.animate().alpha(0f).setDuration(150);
                    toolbarBorder.animate().alpha(0f).setDuration(150);

                }
            }
        });

        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        AppUtils.setClickListenerAll(this, backButton);

        // fillAfter keeps the end frame once the animation stops; reset makes it start from the
        // beginning on each restore.
        Animation pushUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.nfc_phone);
        pushUpAnimation.setFillAfter(true);
        pushUpAnimation.setRepeatMode(Animation.REVERSE);
        pushUpAnimation.reset();
        phoneImage.startAnimation(pushUpAnimation);

        // The helper is closed as soon as the array is read; devices keeps the bundles.
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getActivity());
        devices = dbHelper.getAllDevices();
        dbHelper.close();

        // Old buttons are removed first so that a repeated restore does not duplicate the list.
        deviceList.removeAllViews();

        // Radio button ids start at 1 and follow the order of the devices
        int uiId = 1;
        for (Bundle device : devices) {
            String deviceName = AppUtils.getString(device, "device_name", (String) null);
            RadioButton button = new RadioButton(getActivity());
            button.setId(uiId);
            // The leading space keeps the name apart from the radio circle.
            button.setText(" " + deviceName);
            button.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rect_white));

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.settings_row));
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.settings_row_padding), 0, getResources().getDimensionPixelSize(R.dimen.settings_row_padding), getResources().getDimensionPixelSize(R.dimen.settings_row_margin));
            button.setLayoutParams(lp);
            deviceList.addView(button);
            uiId++;
        }
        // check(1) runs before the listener is set, so it fires no callback, and selectDevice is
        // called directly.
        deviceList.check(1);
        selectDevice(1);
        selectedIndex = 1;

        deviceList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectDevice(checkedId);
                selectedIndex = checkedId;
            }
        });

        AppUtils.setClickListenerAll(this, backButton);
    }

    /**
     * Disables any current dispatch, finds the device whose position matches the radio id, then
     * enables dispatch with an intent carrying that device. The loop visits every device; if no
     * position matches, the address stays empty and relay stays 0.
     */
    public void selectDevice(int checkedId) {
        NfcAdapter nfcAdapter = getNfcAdapter();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(getActivity());
        }

        int uiId = 1;
        String deviceAddress = "";
        int relay = 0;
        for (Bundle device : devices) {
            if (uiId == checkedId) {
                relay = AppUtils.getInt(device, "relay", 0);
                deviceAddress = AppUtils.getString(device, "device_address", (String) null);
            }
            uiId++;
        }

        if (nfcAdapter != null) {
            IntentFilter nfcIntentFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            // CLEAR_TOP with SINGLE_TOP hands the tag intent to the running MainActivity through
            // onNewIntent instead of starting a new instance.
            Intent intent = new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("device_address", deviceAddress);
            intent.putExtra("relay", relay);
            intent.putExtra("action", 0);
            // Payload is the normalized address followed by the relay number and the action digit
            // 0; relay 2 makes it end in "20".
            String payload = AppUtils.normalizeMac(deviceAddress) + String.valueOf(relay) + String.valueOf(0);
            getMainActivity().setNfcPayload(payload);
            // From Android 12 a PendingIntent must state its mutability; FLAG_MUTABLE lets the
            // system add the tag extras to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent pending = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                nfcAdapter.enableForegroundDispatch(getActivity(), pending, new IntentFilter[]{nfcIntentFilter}, null);
            } else {

                PendingIntent pending = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                nfcAdapter.enableForegroundDispatch(getActivity(), pending, new IntentFilter[]{nfcIntentFilter}, null);
            }
        }
    }

    public NfcAdapter getNfcAdapter() {

        // getDefaultAdapter returns null when the device has no NFC hardware; every caller checks
        // for null.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null) {
            return adapter;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivBack:
                try {
                    Bundle data = new Bundle();
                    // saveState fills the bundle that showCurrentPage then receives.
                    saveState(data);
                    getPageNavigator().showCurrentPage(data, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
