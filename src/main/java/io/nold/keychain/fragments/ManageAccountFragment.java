/*
 * Shows the active account's first name, last name and e-mail, and lets the user edit them, open
 * the password change page or sign out. onCreateView binds every view, onViewCreated fills the
 * fixed labels, and onViewStateRestored attaches click handlers and loads the stored profile
 * through onProfileUpdatedWithVerified. A tap on a profile row opens a text input with a request
 * code, and onActivityResult maps each code back to a profile field passed to updateProfile. An
 * e-mail change takes two results: the new address waits in newEmail until the password prompt
 * returns. A photo result is cropped square, encoded as PNG then Base64 and sent to
 * updateDeviceImage.
 */
package io.nold.keychain.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AccountPreferences;
import io.nold.keychain.helpers.AppUtils;

/**
 * Handles its own clicks; onClick dispatches on the view id of the tapped row or link.
 */
public class ManageAccountFragment extends BaseKeychainFragment implements View.OnClickListener {
    private TextView emailValue;
    private TextView resendEmailView;
    private TextView firstNameValue;
    private TextView lastNameValue;
    private TextView changePasswordView;
    private TextView signOutView;
    private TextView keyDetailView;
    private TextView firstNameLabel;
    private TextView lastNameLabel;
    private TextView emailLabel;
    /**
     * Last photo cropped in onActivityResult; onSaveInstanceState puts it in the saved state under
     * "bitmap" when it is not null.
     */
    private Bitmap photo;
    private ViewGroup firstNameRow;
    private ViewGroup lastNameRow;
    private ViewGroup emailRow;
    private View resendContainer;
    /**
     * Address entered for request code 23, held until the password from code 24 arrives; null
     * until the first e-mail entry.
     */
    private String newEmail = null;

    /**
     * Cuts the largest centered square, its side equal to the shorter edge. For a 400x300 image
     * the x offset is 400/2 - 300/2 = 50, giving the square from x 50 to 350; a 300x400 image
     * takes the else branch with y offset 50. A square source takes the first branch with offset
     * 0.
     */
    private Bitmap cropToSquare(Bitmap source) {
        if (source.getWidth() >= source.getHeight()) {

            return Bitmap.createBitmap(
                    source,
                    source.getWidth() / 2 - source.getHeight() / 2,
                    0,
                    source.getHeight(),
                    source.getHeight());

        } else {

            return Bitmap.createBitmap(
                    source,
                    0,
                    source.getHeight() / 2 - source.getWidth() / 2,
                    source.getWidth(),
                    source.getWidth());
        }

    }

    /**
     * Asks the user to confirm signing out.
     */
    private void showLogoutDialog() {
        String title = AppUtils.getFragmentStringRes(this, R.string.dialog_ttl_Logout, "App restart dialog title");
        String content = AppUtils.getFragmentStringRes(this, R.string.dialog_cnt_logout_question, "App restart question message");
        String yes = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Yes, "Dialog button Yes");
        String cancel = AppUtils.getFragmentStringRes(this, R.string.dialog_btn_Cancel, "Dialog button Cancel");
        // The negative button has no listener, so Cancel only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle data = new Bundle();
                        try {
                            // If logout throws, switchPage is skipped and the stack trace is
                            // printed, leaving this page shown.
                            getMainActivity().logout();
                            getPageNavigator().switchPage(StartFragment.class, StartFragment.class, data, true, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Request codes 21, 22 and 23 are the ones onClick passes to showTextInputDefault. Code 24 is
        // the password step chained from 23. Code 12 delivers a photo. Results other than
        // RESULT_OK are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        Bundle result;
        String value;
        Bundle updateData;
        switch (requestCode) {
            case 21:
                if (resultCode == Activity.RESULT_OK) {
                    // AppUtils.getString is given null as its default for "string_value", and that
                    // value goes into the update bundle as is.
                    result = AppUtils.getExtras(data);
                    value = AppUtils.getString(result, "string_value", null);
                    updateData = new Bundle();
                    updateData.putString("givenName", value);
                    getMainActivity().updateProfile(updateData);
                }
                break;
            case 22:
                if (resultCode == Activity.RESULT_OK) {
                    result = AppUtils.getExtras(data);
                    value = AppUtils.getString(result, "string_value", null);
                    updateData = new Bundle();
                    updateData.putString("surname", value);
                    getMainActivity().updateProfile(updateData);
                }
                break;
            case 23:
                if (resultCode == Activity.RESULT_OK) {
                    result = AppUtils.getExtras(data);
                    value = AppUtils.getString(result, "string_value", null);
                    // Only stored here; the update waits for the password prompt, which uses
                    // request code 24 and type "change_email".
                    newEmail = value;
                    // Changing the e-mail address needs the password as well
                    showTextInputDefault(AppUtils.getFragmentStringRes(this, R.string.dialog_ttl_Password, "Password dialog title"), null, 24, "change_email");
                }
                break;
            case 24:
                if (resultCode == Activity.RESULT_OK) {
                    result = AppUtils.getExtras(data);
                    value = AppUtils.getString(result, "string_value", null);
                    updateData = new Bundle();
                    // newEmail is paired with the password here and is not cleared afterward, so
                    // it keeps the last entered address.
                    updateData.putString("email", newEmail);
                    updateData.putString("password", value);
                    getMainActivity().updateProfile(updateData);
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK) {
                    // The image arrives under the "data" extra and is cast straight to Bitmap.
                    Bundle extras = data.getExtras();
                    photo = cropToSquare((Bitmap) extras.get("data"));
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    photo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] photoAsBytes = byteArrayOutputStream.toByteArray();

                    // Base64.DEFAULT inserts line breaks into the output. Whatever receives
                    // base64Photo in updateDeviceImage gets it in that form.
                    String base64Photo = Base64.encodeToString(photoAsBytes, Base64.DEFAULT);

                    // deviceAddress and relay are not declared in this class; they are inherited
                    // from BaseKeychainFragment.
                    getMainActivity().updateDeviceImage(deviceAddress, relay, base64Photo);
                }
                break;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Labels are set in code from string resources, replacing any text given in the layout.
        firstNameLabel.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_First_name, "First name label"));
        lastNameLabel.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Last_name, "Last name label"));
        emailLabel.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Email_address, "Email label"));
        keyDetailView.setText(AppUtils.getFragmentStringRes(this, R.string.cnt_key_desc, "Key description"));

        resendEmailView.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Resend_verification_email, "Resend verification email label"));
        changePasswordView.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Change_password, "Change password label"));
        signOutView.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Sign_out, "Sign out label"));
    }

    /**
     * verified == 0 adds the "not verified" suffix. Only verified == 1 hides the resend option.
     * Any other value, such as the -1 default from onViewStateRestored, shows the resend option without the suffix.
     */
    @Override
    protected void onProfileUpdatedWithVerified(String accountId, String email, String firstName, String lastName, String fullName, int verified) {
        super.onProfileUpdatedWithVerified(accountId, email, firstName, lastName, fullName, verified);

        firstNameValue.setText(firstName);
        lastNameValue.setText(lastName);
        // With verified 0 the field shows the address, a space, then the localized label in
        // parentheses.
        String suffix = " (" + AppUtils.getFragmentStringRes(this, R.string.lbl_not_verified, "not verified label") + ")";
        emailValue.setText(email + (verified == 0 ? suffix : ""));

        // resendContainer and resendEmailView are hidden together, and only when verified is 1.
        AppUtils.setVisibilityAll((verified == 1) ? View.GONE : View.VISIBLE, resendContainer, resendEmailView);
    }

    /**
     * Every view field is bound here. onViewCreated and onProfileUpdatedWithVerified use these fields, so
     * this must run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_manage_account, container, false);
        firstNameRow = AppUtils.findView(view, R.id.vgFirstName);
        firstNameLabel = AppUtils.findView(view, R.id.tvFirstNameTitle);
        lastNameLabel = AppUtils.findView(view, R.id.tvLastNameTitle);
        emailLabel = AppUtils.findView(view, R.id.tvEmailTitle);
        lastNameRow = AppUtils.findView(view, R.id.vgLastName);
        emailRow = AppUtils.findView(view, R.id.vgEmail);
        firstNameValue = AppUtils.findView(view, R.id.tvFirstNameSubtitle);
        lastNameValue = AppUtils.findView(view, R.id.tvLastNameSubtitle);
        emailValue = AppUtils.findView(view, R.id.tvEmailSubtitle);
        resendContainer = AppUtils.findView(view, R.id.vRoomForResend);
        resendEmailView = AppUtils.findView(view, R.id.tvSendVerificationEmail);
        changePasswordView = AppUtils.findView(view, R.id.tvChangePassword);
        signOutView = AppUtils.findView(view, R.id.tvSignOut);
        keyDetailView = AppUtils.findView(view, R.id.tvKeyDetail);
        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Listeners are attached here, so they are set again each time view state is restored.
        // resendEmailView gets the listener, but onClick has no case for its id, so its taps reach
        // default and return.
        AppUtils.setClickListenerAll(this, firstNameRow, lastNameRow, emailRow, resendEmailView, changePasswordView, signOutView);
        // Profile values come from stored preferences for the active account, with empty strings
        // and -1 as defaults.
        AccountPreferences prefs = getMainActivity().createHelper();
        String accountId = prefs.getActiveAccountId();
        String email = prefs.getEmail(accountId, "");
        String fullName = prefs.getFullName(accountId, "");
        String firstName = prefs.getFirstName(accountId, "");
        String lastName = prefs.getLastName(accountId, "");
        int verified = prefs.getVerified(accountId, -1);

        onProfileUpdatedWithVerified(accountId, email, firstName, lastName, fullName, verified);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null photo is written to the bundle.
        if (photo != null) {
            outState.putParcelable("bitmap", photo);
        }
    }

    @Override
    protected void onDeviceDeleted() {
        super.onDeviceDeleted();
        try {
            // After a device is deleted the current page is redrawn with an empty bundle; a
            // failure is printed, not thrown.
            getPageNavigator().showCurrentPage(new Bundle(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        AccountPreferences prefs = getMainActivity().createHelper();
        String accountId = prefs.getActiveAccountId();
        String title;
        String value;
        String type;
        int code;

        // The three profile rows set title, current value, type and request code and fall through
        // to showTextInputDefault; every other case returns before it.
        switch (v.getId()) {
            case R.id.vgFirstName:
                title = AppUtils.getFragmentStringRes(this, R.string.lbl_First_name, "First name dialog title");
                // The stored preference wins; the text now on screen is only the default when the
                // preference has no value.
                value = prefs.getFirstName(accountId, firstNameValue.getText().toString());
                type = "first_name";
                // Codes 21, 22 and 23 must match the cases in onActivityResult, which route each
                // result to its field.
                code = 21;
                break;
            case R.id.vgLastName:
                title = AppUtils.getFragmentStringRes(this, R.string.lbl_Last_name, "First name dialog title");
                value = prefs.getLastName(accountId, lastNameValue.getText().toString());
                type = "last_name";
                code = 22;
                break;
            case R.id.vgEmail:
                title = AppUtils.getFragmentStringRes(this, R.string.lbl_Email_address, "Email address dialog title");
                value = prefs.getEmail(accountId, emailValue.getText().toString());
                type = "email";
                code = 23;
                break;
            case R.id.tvChangePassword:
                try {
                    Bundle data = new Bundle();
                    // Opens ChangePasswordFragment with an empty bundle; a navigation failure is
                    // printed.
                    getPageNavigator().showClass(ChangePasswordFragment.class, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.tvSignOut:
                showLogoutDialog();
                return;
            default:
                return;
        }

        // title, value, code and type are assigned on every path that reaches this line, since the
        // other cases return.
        showTextInputDefault(title, value, code, type);
    }
}
