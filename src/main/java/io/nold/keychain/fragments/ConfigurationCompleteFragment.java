/*
 * Shows a key's name and photo, read from the device database by keyId, and offers ways to leave
 * the screen. Tapping the key card toggles the key's relay and then leaves the same way the close
 * and skip views do, through navigateNext to KeychainFragment. The download-done view instead
 * resets navigation toward ContactsFragment with extra page classes. Views are bound in
 * onCreateView, texts are set in onViewCreated, and data and click listeners are set in
 * onViewStateRestored.
 */
package io.nold.keychain.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;

public class ConfigurationCompleteFragment extends BaseKeychainFragment implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;

    private TextView skipView;
    private TextView downloadDoneView;

    private ImageView closeView;

    private TextView keyNameView;
    private ImageView keyPhotoView;
    private CardView keyCardView;

    private TextView shareView;


    private void navigateNext() {
        // Navigation failures are printed and swallowed, so a failed reset leaves this screen
        // showing.
        try {
            Bundle args = new Bundle();
            saveState(args);
            getPageNavigator().resetPage(KeychainFragment.class, KeychainFragment.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void proceed() {
        navigateNext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setText(AppUtils.getFragmentStringRes(this, R.string.looks_good, "Title"));
        messageView.setText(AppUtils.getFragmentStringRes(this, R.string.now_you_can_tap_on_your_key_to_test_it, "Title"));
        skipView.setText(AppUtils.getFragmentStringRes(this, R.string.i_m_the_only_one_using, "Title"));
        shareView.setText(AppUtils.getFragmentStringRes(this, R.string.share_this_key, "Title"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_configuration_complete, container, false);
        titleView = AppUtils.findView(rootView, R.id.tvTitle);
        messageView = AppUtils.findView(rootView, R.id.tvMessage);

        skipView = AppUtils.findView(rootView, R.id.tvSkip);
        downloadDoneView = AppUtils.findView(rootView, R.id.tvKeyDownloadDone);

        keyNameView = AppUtils.findView(rootView, R.id.tvKeyName);
        keyPhotoView = AppUtils.findView(rootView, R.id.ivKeyPhoto);
        keyCardView = AppUtils.findView(rootView, R.id.cvKey);

        shareView = AppUtils.findView(rootView, R.id.tvKeyDownloadDone);
        closeView = AppUtils.findView(rootView, R.id.ivClose);

        return rootView;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The helper is opened for a single lookup and closed right after. The returned bundle
        // supplies device_name and image, and keyId is the inherited field that selects the
        // device.
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getActivity());
        Bundle bundle = dbHelper.getDeviceBundleByKey(keyId);
        dbHelper.close();

        keyNameView.setText(bundle.getString("device_name"));

        String photoUrl = bundle.getString("image");
        // Without an image URL Glide is skipped and the photo view keeps its layout default.
        // Otherwise center crop runs before the 4-pixel rounded corners, so the corners apply to
        // the cropped image, which cross-fades in.
        if (!TextUtils.isEmpty(photoUrl)) {
            com.bumptech.glide.Glide.with(this).load(photoUrl)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                            new com.bumptech.glide.load.resource.bitmap.RoundedCorners(4))
                    .into(keyPhotoView);
        }

        AppUtils.setClickListenerAll(this, skipView, downloadDoneView, keyCardView, closeView);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cvKey:
                // toggleRelaySimple acts on the same keyId whose name and photo the card shows.
                getApp().getDeviceManager().toggleRelaySimple(keyId);
                // falls through to leave the screen
            case R.id.ivClose:
            case R.id.tvSkip:
                proceed();
                break;
            case R.id.tvKeyDownloadDone:
                // State is saved before the try here. resetPage receives ContactsFragment plus
                // KeySettingsFragment and GuestsFragment after the base KeychainFragment.
                Bundle args = new Bundle();
                saveState(args);

                try {
                    getPageNavigator().resetPage(KeychainFragment.class, ContactsFragment.class, args, KeySettingsFragment.class, GuestsFragment.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;


        }
    }
}
