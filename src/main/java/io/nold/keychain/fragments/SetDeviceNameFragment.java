/*
 * Collects a name for a new key on a screen with a collapsing toolbar, then passes it to the photo
 * step. onCreateView binds the views, fills in a default name built from the relay value, and
 * links the app bar's scroll offset to the subtitle fade and the compact title. onViewCreated sets
 * the localized texts, and onViewStateRestored attaches the click, editor-action and text
 * listeners. The Next button, the menu's next action and the keyboard's done or next action all
 * lead to submitName, which validates the text and opens SetDevicePhotoFragment with the saved
 * state plus device_name. The keyboard is shown when the fragment starts and hidden when it stops.
 */
package io.nold.keychain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

public class SetDeviceNameFragment extends BaseKeychainFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    private EditText nameEdit;
    private TextView nextButton;

    private TextInputLayout nameLayout;
    private TextView photoHintView;
    private ImageView guestStepImage;
    private ImageView closeImage;

    private AppBarLayout appBarLayout;
    private ViewGroup toolbarContainer;

    private TextView titleView;
    private TextView subtitleView;
    private TextView smallTitleView;
    private View toolbarBorder;

    @Override
    @UiThread
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same device_name key that submitName passes to the photo step.
        outState.putString("device_name", nameEdit.getText().toString());

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // These listeners are added after the super call, so text the framework restores into the
        // field does not pass through afterTextChanged.
        nameEdit.setOnEditorActionListener(this);

        AppUtils.setClickListenerAll(SetDeviceNameFragment.this, nextButton, guestStepImage, closeImage);
        nameEdit.addTextChangedListener(this);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The large and compact titles get the same text; the compact one only becomes visible
        // once the app bar is almost collapsed.
        titleView.setText(AppUtils.getFragmentStringRes(this, R.string.customize_your_key, "Title"));
        smallTitleView.setText(AppUtils.getFragmentStringRes(this, R.string.customize_your_key, "Title"));
        subtitleView.setText(AppUtils.getFragmentStringRes(this,
                R.string.choose_a_name_and_a_photo_for_your_new_key, "Title"));
        nameEdit.setHint(AppUtils.getFragmentStringRes(this, R.string.entry_gate_garade_door_etc, "Name hint"));
        photoHintView.setText(AppUtils.getFragmentStringRes(this, R.string.save_and_take_a_photo, "Name hint"));
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_device_name, container, false);
        nameLayout = AppUtils.findView(view, R.id.tilName);
        nameEdit = AppUtils.findView(view, R.id.etName);
        nextButton = AppUtils.findView(view, R.id.tvNext);
        // Fills in a default name numbered by the inherited relay value, so Next starts enabled.
        String deviceName = String.format("Acme Door #%d", this.relay);
        nameEdit.setText(deviceName);
        nextButton.setEnabled(!TextUtils.isEmpty(deviceName));

        photoHintView = AppUtils.findView(view, io.nold.keychain.R.id.tvDo);
        guestStepImage = AppUtils.findView(view, R.id.ivStepGuest);
        closeImage = AppUtils.findView(view, io.nold.keychain.R.id.ivClose);
        appBarLayout = AppUtils.findView(view, io.nold.keychain.R.id.app_bar);
        toolbarContainer = AppUtils.findView(view, io.nold.keychain.R.id.vgToolbar);
        titleView = AppUtils.findView(view, R.id.tvTitle);
        subtitleView = AppUtils.findView(view, io.nold.keychain.R.id.tvSubtitle);
        smallTitleView = AppUtils.findView(view, io.nold.keychain.R.id.tvTitleSmall);
        toolbarBorder = AppUtils.findView(view, io.nold.keychain.R.id.vgToolbarBorder);

        // Density converts the dp distances below into pixels.
        final float density = getMainActivity().getResources().getDisplayMetrics().density;
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offSet) {
                // The subtitle fades as the bar starts to collapse: alpha is 1 minus the offset
                // over 20 dp, and past 33 dp it is hidden. With density 2 the limit is 66 px, and
                // an offset of -20 gives alpha 1 - 20/40 = 0.5.
                int limit = Math.round(density *  33);
                if (Math.abs(offSet) < limit) {
                    float fade = Math.abs(offSet) / (float) (Math.round(density *  20));
                    subtitleView.setAlpha(1 - fade);
                } else {
                    subtitleView.setAlpha(0f);
                }

                // In the last 10 dp of the scroll range, the toolbar's top padding shrinks by the
                // excess so the row slides up, and the compact title and border fade in over 150
                // ms. Otherwise the padding goes back to 20 dp and they fade out. At density 2
                // with a 200 px range, the threshold is 180, and an offset of -190 gives top
                // padding 40 - 10 = 30.
                int toolbarOffset = appBarLayout.getTotalScrollRange() - Math.round(density * 10);
                if (Math.abs(offSet) > toolbarOffset) {
                    int padding = Math.round(density * 20);
                    int nextPadding = padding - (Math.abs(offSet) - toolbarOffset);
                    toolbarContainer.setPadding(Math.round(density * 20), nextPadding, Math.round(density * 20), 0);

                    smallTitleView.animate().alpha(1f).setDuration(150L);
                    toolbarBorder.animate().alpha(1f).setDuration(150L);
                } else {
                    toolbarContainer.setPadding(Math.round(density * 20), Math.round(density * 20), Math.round(density * 20), 0);
                    smallTitleView.animate().alpha(0f).setDuration(150L);
                    toolbarBorder.animate().alpha(0f).setDuration(150L);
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
    @UiThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @UiThread
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @UiThread
    @Override
    public void afterTextChanged(Editable s) {
        // The XOR is true only when the button state differs from whether the text is non-empty,
        // so setEnabled is called only on a change.
        boolean enabled = nextButton.isEnabled(), valid = (nameEdit.getText().length() > 0);
        if (enabled ^ valid) {
            nextButton.setEnabled(valid);
        }
    }

    @UiThread
    private void submitName() {
        // Nothing navigates when the name is empty; validateName has already shown the error on
        // the input layout.
        if (validateName()) {

            try {
                Bundle bundle = new Bundle();
                // Starts from the state the base class saves, then adds the name for the next
                // step.
                this.saveState(bundle);
                bundle.putString("device_name", nameEdit.getText().toString());

                // A navigation exception is only printed.
                this.getPageNavigator().showClass(SetDevicePhotoFragment.class, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @UiThread
    private boolean validateName() {

        String name = nameEdit.getText().toString();
        boolean nameValid = true;
        if (TextUtils.isEmpty(name)) {
            nameValid = false;

            // A non-empty name turns the error off, which clears an error left from an earlier
            // attempt.
            nameLayout.setErrorEnabled(true);
            final String nameEmptyError = AppUtils.getFragmentStringRes(this, R.string.err_name_cannot_empty,
                    "Name cannot empty error message");
            nameLayout.setError(nameEmptyError);
        } else {
            nameLayout.setErrorEnabled(false);
        }

        return nameValid;
    }

    @Override
    @UiThread
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_next:

                submitName();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @UiThread
    @Override
    public void onStart() {
        super.onStart();

        try {
            // Posting delays the focus and keyboard request until the view's message queue runs,
            // so showSoftInput targets a focused, attached view.
            nameEdit.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) SetDeviceNameFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    nameEdit.requestFocus();
                    imm.showSoftInput(nameEdit, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @UiThread
    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard that onStart opened, using the base class helper.
        this.hideKeyboard(nameEdit);

    }

    @Override
    @UiThread
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvNext: {
                submitName();
                break;
            }
            // The guest step icon reshows the current page with the base saved state, passing
            // true.
            case R.id.ivStepGuest: {
                try {
                    Bundle bundle = new Bundle();
                    this.saveState(bundle);
                    this.getPageNavigator().showCurrentPage(bundle, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Close goes back to the keychain screen by resetting navigation to KeychainFragment.
            case R.id.ivClose: {
                try {
                    Bundle bundle = new Bundle();
                    this.saveState(bundle);
                    this.getPageNavigator().resetPage(KeychainFragment.class, KeychainFragment.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    @Override
    @UiThread
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    @UiThread
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.etName:
                // Both the IME Done action and the action id from the R.integer.next resource
                // submit. Other actions and other views return false, so default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == getResources().getInteger(R.integer.next)) {
                    submitName();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    @UiThread
    public void onResume() {
        super.onResume();
    }


}
