/*
 * Collects the current password and a new password typed twice, checks them locally, and hands
 * them to the main activity to change the account password. Submission can start from the menu's
 * change action, the tvNext view, or the keyboard action on the current-password field, and all
 * three routes run submitChange. onCreateView binds every view field and wires the collapsing app
 * bar animation. onViewCreated and onViewStateRestored set texts and listeners on those fields, so
 * they rely on onCreateView having run first. When onPasswordChanged is invoked, a "Password
 * changed" toast is shown and the page navigator redisplays the current page.
 */
package io.nold.keychain.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

public class ChangePasswordFragment extends BaseKeychainFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Each layout wraps the EditText declared below it and shows that field's error message. All
     * of these view fields are null until onCreateView assigns them.
     */
    private TextInputLayout currentPasswordLayout;
    private TextInputLayout newPasswordLayout;
    private TextInputLayout confirmPasswordLayout;
    private EditText currentPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    /**
     * nextView is a text control whose click runs the same submitChange as the menu action.
     */
    private TextView nextView;

    private AppBarLayout appBarLayout;
    private ViewGroup toolbarGroup;
    private TextView titleView;
    private TextView subtitleView;

    /**
     * smallTitleView and toolbarBorderView are faded in only when the app bar is nearly collapsed.
     * A click on guestImageView redisplays the current page with the saved state.
     */
    private TextView smallTitleView;
    private ImageView guestImageView;
    private View toolbarBorderView;

    /**
     * Sends the inputs on only when all three are non-empty and the two new entries match.
     * Otherwise it sets or clears each field's error independently, so every problem shows at
     * once, and returns without sending.
     */
    private void submitChange() {
        String currentPassword = currentPasswordEdit.getText().toString();
        String newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();

        // For example, with current "a", new "x" and confirm "y", the current and new layouts
        // clear their errors and only the confirm layout shows the mismatch message.
        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword) || !newPassword.equals(confirmPassword)) {
            if (TextUtils.isEmpty(currentPassword)) {
                currentPasswordLayout.setErrorEnabled(true);
                currentPasswordLayout.setError("Password can not be empty");
            } else currentPasswordLayout.setErrorEnabled(false);

            if (TextUtils.isEmpty(newPassword)) {
                newPasswordLayout.setErrorEnabled(true);
                newPasswordLayout.setError("Password can not be empty");
            } else newPasswordLayout.setErrorEnabled(false);

            // An empty confirmation gets the empty message even when it also differs from the new
            // password, because emptiness is tested first.
            if (TextUtils.isEmpty(confirmPassword) || (!newPassword.equals(confirmPassword))) {
                confirmPasswordLayout.setErrorEnabled(true);
                if (TextUtils.isEmpty(confirmPassword)) confirmPasswordLayout.setError("Password can not be empty");
                else confirmPasswordLayout.setError("New passwords does not match");
            } else confirmPasswordLayout.setErrorEnabled(false);

            return;
        }

        // Errors left over from an earlier failed attempt are cleared before the request goes out.
        AppUtils.setErrorEnabledAll(false, currentPasswordLayout, newPasswordLayout, confirmPasswordLayout);
        hideKeyboard(currentPasswordEdit, newPasswordEdit, confirmPasswordEdit);

        // The old password is passed under its own key, separate from the new password and its
        // confirmation, for MainActivity.changePassword to read.
        Bundle args = new Bundle();
        args.putString("old_password", currentPassword);
        args.putString("password", newPassword);
        args.putString("password_confirmation", confirmPassword);

        getMainActivity().changePassword(args);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu holds the action_change item handled in onOptionsItemSelected, and
        // AppUtils.localizeFragmentMenu then runs over it.
        inflater.inflate(R.menu.change_password, menu);
        AppUtils.localizeFragmentMenu(this, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after onCreateView, so the bound views exist. The large title, the collapsed
        // small title and the submit text all show the same change-password string.
        titleView.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Change_password, "Title"));
        smallTitleView.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Change_password, "Title"));
        subtitleView.setText(AppUtils.getFragmentStringRes(this, R.string.enter_your_current_password_to_change_it, "Title"));
        nextView.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Change_password, "Title"));
        currentPasswordLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Current_password, "Current password hint"));
        newPasswordLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_New_password, "New password hint"));
        confirmPasswordLayout.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_New_password_again, "New password again hint"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than action_change go to the superclass, and returning true marks the change
        // action as consumed.
        if (item.getItemId() != R.id.action_change) return super.onOptionsItemSelected(item);

        submitChange();

        return true;
    }

    @Override
    protected void onPasswordChanged() {
        super.onPasswordChanged();

        Toast.makeText(getActivity(), "Password changed", Toast.LENGTH_SHORT).show();
        // The current page is redisplayed with an empty bundle. Any exception is printed and
        // swallowed, leaving the toast as the only feedback.
        try {
            Bundle args = new Bundle();
            getPageNavigator().showCurrentPage(args, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        currentPasswordLayout = AppUtils.findView(rootView, R.id.tilPassword);
        currentPasswordEdit = AppUtils.findView(rootView, R.id.etPassword);
        newPasswordLayout = AppUtils.findView(rootView, R.id.tilPasswordNew);
        newPasswordEdit = AppUtils.findView(rootView, R.id.etPasswordNew);
        confirmPasswordLayout = AppUtils.findView(rootView, R.id.tilPasswordNewAgain);
        confirmPasswordEdit = AppUtils.findView(rootView, R.id.etPasswordNewAgain);
        nextView = AppUtils.findView(rootView, R.id.tvNext);
        appBarLayout = AppUtils.findView(rootView, R.id.app_bar);
        toolbarGroup = AppUtils.findView(rootView, R.id.vgToolbar);
        titleView = AppUtils.findView(rootView, R.id.tvTitle);
        subtitleView = AppUtils.findView(rootView, R.id.tvSubtitle);
        smallTitleView = AppUtils.findView(rootView, R.id.tvTitleSmall);
        guestImageView = AppUtils.findView(rootView, R.id.ivStepGuest);
        toolbarBorderView = AppUtils.findView(rootView, R.id.vgToolbarBorder);

        // Density converts the dp distances below into pixels; at density 2, 20dp is 40px.
        final float density = getMainActivity().getResources().getDisplayMetrics().density;

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // the subtitle fades out during the first part of the collapse
                if (Math.abs(verticalOffset) < Math.round(33 * density)) {
                    // verticalOffset is zero when expanded and grows negative while collapsing, so
                    // its absolute value is the collapsed distance. At density 2, an offset of -20
                    // gives 20/40 = 0.5, so the subtitle is half faded.
                    float fadeRange = (float) Math.abs(verticalOffset) / Math.round(20 * density);
                    subtitleView.setAlpha(1 - fadeRange);
                } else {
                    subtitleView.setAlpha(0f);
                }

                // near full collapse the toolbar padding shrinks and the small title and border fade in
                int maxScroll = appBarLayout.getTotalScrollRange() - Math.round(10 * density);
                // maxScroll sits 10dp short of the full scroll range. At density 2 with a 200px
                // range, maxScroll is 180 and an offset of -190 gives a top padding of 40 - 10 =
                // 30px. At full collapse the padding reaches 20px, half of the expanded 40px.
                if (Math.abs(verticalOffset) > maxScroll) {
                    int delta = Math.round(20 * density) - (Math.abs(verticalOffset) - maxScroll);
                    toolbarGroup.setPadding(Math.round(20 * density), delta, Math.round(20 * density), 0);
                    smallTitleView.animate().alpha(1f).setDuration(150);
                    toolbarBorderView.animate().alpha(1f).setDuration(150);
                }
                else {
                    // Away from full collapse, the toolbar gets its full 20dp top padding back and
                    // the small title and border fade out over 150 ms.
                    toolbarGroup.setPadding(Math.round(20 * density), Math.round(20 * density), Math.round(20 * density), 0);
                    smallTitleView.animate().alpha(0f).setDuration(150);
                    toolbarBorderView.animate().alpha(0f).setDuration(150);
                }
            }
        });


        return rootView;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    // No broadcast reaches this; MainActivity.handleError already shows a failed change.
    protected void onFailure(String tag, String errorMessage) {

        // The tag argument is not used; only the message is passed to the main activity.
        getMainActivity().showErrorMessage(errorMessage);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Listeners are attached here, after onCreateView has bound the views. Only the
        // current-password field gets the editor listener, and onEditorAction checks for it by id.
        currentPasswordEdit.setOnEditorActionListener(this);
        AppUtils.setClickListenerAll(this, nextView, guestImageView);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Hiding the keyboard for all three fields on stop keeps it from staying open after this
        // screen is no longer visible.
        hideKeyboard(currentPasswordEdit, newPasswordEdit, confirmPasswordEdit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // ivStepGuest leaves without submitting and redisplays the current page with this
            // fragment's saved state. tvNext runs the same validation as the menu action.
            case R.id.ivStepGuest:
                try {
                    Bundle args = new Bundle();
                    // saveState runs before showCurrentPage, so args is already filled when it is
                    // handed over.
                    saveState(args);
                    getPageNavigator().showCurrentPage(args, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvNext:
                submitChange();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only etPassword is registered as a source, so any other view is reported as unhandled.
        if (v.getId() != R.id.etPassword) {
            return false;
        }
        // Besides IME_ACTION_DONE, the custom action id from R.integer.change also submits.
        // Returning false lets the keyboard apply its default handling.
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != getResources().getInteger(R.integer.change)) {
            return false;
        }
        submitChange();
        return true;
    }
}
