/*
 * Shows the opening screen: two ViewFlippers crossfade in step every 5 seconds, labels are filled
 * with localized strings, and taps lead to registration, login or settings. The views are found in
 * onCreateView, the flippers are started and the texts set in onViewCreated, and the click
 * listener is attached in onViewStateRestored. When the base fragment reports a new key through
 * onKeyAdded, the screen moves on to KeychainFragment.
 */
package io.nold.keychain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

public class StartFragment extends BaseKeychainFragment implements View.OnClickListener {

    private TextView setupButton;
    private TextView loginButton;
    private ImageView logoView;
    private Animation fadeInAnimation, fadeOutAnimation;
    private ViewFlipper introSlideshow;
    private ViewFlipper introSlideshowText;
    private TextView subtitleOne, subtitleTwo;
    private TextView homeLabel, officeLabel, airbnbLabel, communityLabel;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both flippers share the same interval and start together, so each image slide changes
        // with its text slide. Auto start makes each flipper begin again when it is attached to a
        // window.
        introSlideshow.setAutoStart(true);
        introSlideshow.setFlipInterval(5000);
        introSlideshow.startFlipping();

        introSlideshowText.setAutoStart(true);
        introSlideshowText.setFlipInterval(5000);
        introSlideshowText.startFlipping();

        // Every text comes from AppUtils in the fragment's localization and replaces the text from
        // the layout.
        subtitleOne.setText(AppUtils.getFragmentStringRes(this, R.string.intro_subtitle_line_1, "label"));
        subtitleTwo.setText(AppUtils.getFragmentStringRes(this, R.string.intro_subtitle_line_2, "label"));
        homeLabel.setText(AppUtils.getFragmentStringRes(this, R.string.home, "label"));
        officeLabel.setText(AppUtils.getFragmentStringRes(this, R.string.office, "label"));
        airbnbLabel.setText(AppUtils.getFragmentStringRes(this, R.string.airbnb, "label"));
        communityLabel.setText(AppUtils.getFragmentStringRes(this, R.string.community, "label"));
        setupButton.setText(AppUtils.getFragmentStringRes(this, R.string.btn_Start_the_setup, "label"));
        loginButton.setText(AppUtils.getFragmentStringRes(this, R.string.i_already_have_an_account, "label"));
    }

    @Override
    protected void onKeyAdded() {
        super.onKeyAdded();
        // Opens KeychainFragment with an empty bundle. A navigation failure is only printed,
        // leaving the start screen in place.
        try {
            Bundle bundle = new Bundle();
            getPageNavigator().switchPage(KeychainFragment.class, KeychainFragment.class, bundle, true, true, new Class[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean saveKeyAndFinish() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        loginButton = AppUtils.findView(view, R.id.tvLogin);
        setupButton = AppUtils.findView(view, R.id.tvSetup);

        introSlideshow = AppUtils.findView(view, R.id.introSlideshow);
        introSlideshowText = AppUtils.findView(view, R.id.introSlideshowText);
        logoView = AppUtils.findView(view, R.id.ivLogo);


        // The platform's stock fade animations are loaded once and shared by both flippers, so
        // image and text fade the same way.
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(),android.R.anim.fade_out);

        introSlideshow.setInAnimation(fadeInAnimation);
        introSlideshow.setOutAnimation(fadeOutAnimation);

        introSlideshowText.setInAnimation(fadeInAnimation);
        introSlideshowText.setOutAnimation(fadeOutAnimation);

        subtitleOne = AppUtils.findView(view, R.id.tvSubtitleOne);
        subtitleTwo = AppUtils.findView(view, R.id.tvSubtitleTwo);
        homeLabel = AppUtils.findView(view, R.id.tvSubtitleHome);
        officeLabel = AppUtils.findView(view, R.id.tvSubtitleOffice);
        airbnbLabel = AppUtils.findView(view, R.id.tvSubtitleAirbnb);
        communityLabel = AppUtils.findView(view, R.id.tvSubtitleCommunity);

        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The listener is attached here, after onCreateView has found the views; the logo counts
        // as a button too.
        AppUtils.setClickListenerAll(this, setupButton, loginButton, logoView);
    }

    @Override
    public void onClick(View view) {
        // Each target gets a fresh bundle, and only setup marks it with the workflow
        // "workflow_start" for RegisterFragment. Any navigation failure is only printed.
        switch(view.getId()) {
            case R.id.tvSetup:
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("workflow", "workflow_start");

                    getPageNavigator().showClass(RegisterFragment.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvLogin:
                try {
                    Bundle bundle = new Bundle();
                    getPageNavigator().showClass(LoginFragment.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // A tap on the logo opens settings.
            case R.id.ivLogo:
                try {
                    Bundle bundle = new Bundle();
                    getPageNavigator().showClass(SettingsFragment.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
