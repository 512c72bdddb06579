/*
 * Runs the login screen. It checks that both fields are filled, locks the inputs while a request
 * runs and unlocks them when a result arrives. The login button is enabled only while both fields
 * hold text. After a successful login, the next page depends on the current workflow string. The
 * screen also opens password recovery, closes back to the current page and shows the keyboard on
 * the email field when it starts.
 */
package io.nold.keychain.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;

/**
 * Email and password login. Credentials go to MainActivity.loginWithCredentials. The outcome comes
 * back through onLoggedIn on success or onLoginError on failure.
 */
public class LoginFragment extends BaseKeychainFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Bound to R.id.tvContinue, which is the login button that onClick handles.
     */
    private TextView tvDo;
    private TextView tvTitle;
    private TextView tvSubtitle;

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }
    /**
     * The email field, the password field and the login button are disabled so a second login
     * cannot start while one is running. Failures are only printed.
     */
    private void showProgress(){
        try{
            AppUtils.setEnabledAll(false, new View[]{etEmail,etPassword,tvDo});
            getMainActivity().onSelectionChanged(View.VISIBLE);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Undoes showProgress in reverse order. It is called from both onLoggedIn and onLoginError.
     */
    private void hideProgress(){
        try {
            getMainActivity().onSelectionChanged(View.GONE);
            AppUtils.setEnabledAll(true, new View[]{etEmail,etPassword,tvDo});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private EditText etEmail;
    private EditText etPassword;
    private TextView tvForgot;
    private TextInputLayout tilPassword;
    private TextInputLayout tilEmail;
    private ImageView ivClose;

    private void attemptLogin() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        // Each empty field gets its own error and a filled one has its error cleared. Example:
        // email filled, password empty shows only the password error. The method then returns
        // without contacting MainActivity.
        if(TextUtils.isEmpty(email) || TextUtils.isEmpty(password)){
            if(TextUtils.isEmpty(email))
            {
                tilEmail.setErrorEnabled(true);
                String msg = AppUtils.getFragmentStringRes(this, R.string.err_email_cannot_empty, "E-mail empty error message");
                tilEmail.setError(msg);
            }
            else{
                tilEmail.setErrorEnabled(false);
            }
            if(TextUtils.isEmpty(password))
            {
                tilPassword.setErrorEnabled(true);
                String msg = AppUtils.getFragmentStringRes(this, R.string.err_password_cannot_empty, "Password empty error message");
                tilPassword.setError(msg);
            }
            else{
                tilPassword.setErrorEnabled(false);
            }
            return;
        }
        tilEmail.setErrorEnabled(false);
        tilPassword.setErrorEnabled(false);
        // The keyboard is hidden before progress starts so it does not cover the progress state.
        hideKeyboard(etPassword, etEmail);
        showProgress();
        Bundle args = new Bundle();
        // MainActivity reads the credentials under the keys "username" and "password".
        args.putString("username", email);
        args.putString("password", password);
        getMainActivity().loginWithCredentials(args);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All visible labels are set from localized string resources once the view exists.
        tilEmail.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Email_address, "Device name hint"));
        tilPassword.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Password, "Password hint"));
        tvForgot.setText(AppUtils.getFragmentStringRes(this, R.string.btn_Forgot_password, "Forgot password button text"));
        tvDo.setText(AppUtils.getFragmentStringRes(this, R.string.btn_Login, "Login button text"));
        tvTitle.setText(AppUtils.getFragmentStringRes(this, R.string.welcome_back, "Login button text"));
        tvSubtitle.setText(AppUtils.getFragmentStringRes(this, R.string.sign_in_and_pick_up_where_you_left_off, "Login button text"));


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The XOR is true only when the button's current state differs from the desired one, so
        // setEnabled runs only on a change. Example: the button is enabled and the password is
        // cleared, so true ^ false = true and the button is disabled.
        if(tvDo.isEnabled() ^ (etEmail.getText().length() > 0 && etPassword.getText().length() > 0)){
            tvDo.setEnabled(etEmail.getText().length() > 0 && etPassword.getText().length() > 0);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_login, container, false);
        tilEmail = AppUtils.findView(view, R.id.tilEmail);
        tilPassword = AppUtils.findView(view, R.id.tilPassword);
        etEmail = AppUtils.findView(view, R.id.etEmail);
        etPassword = AppUtils.findView(view, R.id.etPassword);
        tvForgot = AppUtils.findView(view, R.id.tvForgot);
        tvDo = AppUtils.findView(view, R.id.tvContinue);
        ivClose = AppUtils.findView(view, R.id.ivClose);
        tvTitle = AppUtils.findView(view, R.id.tvTitle);
        tvSubtitle = AppUtils.findView(view, R.id.tvSubtitle);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is replaced as soon as the fragment is created, before any view
        // exists.
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.intro_1_blurred);
    }



    @Override
    protected void onLoginError(String error, String message) {
        // Inputs are unlocked first so the user can retry once the dialog closes. The dialog
        // receives the message before the error.
        super.onLoginError(error, message);
        hideProgress();
        getMainActivity().showErrorDialog(message, error);

    }

    @Override
    public void onViewStateRestored(Bundle args) {
        super.onViewStateRestored(args);
        // Only the Done or login action on the password field submits. Text listeners on both
        // fields drive the button state in afterTextChanged.
        etPassword.setOnEditorActionListener(this);
        etEmail.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        AppUtils.setClickListenerAll(this, tvForgot,tvDo, ivClose);
    }

    @Override
    protected void onLoggedIn(int verified) {
        super.onLoggedIn(verified);
        hideProgress();
        try{
            Bundle args = new Bundle();
            saveState(args);
            // The workflow match ignores case. The start workflow goes to SearchDevicesFragment,
            // the has-key workflow re-shows the current page, and any other value goes to
            // KeychainFragment.
            if("workflow_start".equalsIgnoreCase(getWorkflow())){
                getPageNavigator().switchPage(KeychainFragment.class, SearchDevicesFragment.class, args, true,true,SearchDevicesFragment.class);
            }
            else if("workflow_has_key".equalsIgnoreCase(getWorkflow())){
                getPageNavigator().showCurrentPage(args, true);
            }
            else{
                getPageNavigator().switchPage(KeychainFragment.class, KeychainFragment.class, args, true,true);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // post defers the work until the view is attached. The extra 600 ms delay comes before
            // focusing the email field and asking InputMethodManager to show the keyboard.
            etEmail.post(new Runnable() {
                @Override
                public void run() {
                    final InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Created inside the posted runnable, so this Handler uses the main thread's
                    // looper.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            etEmail.requestFocus();
                            imm.showSoftInput(etEmail, 0);
                        }
                    }, 600);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard when the screen stops so it does not stay open over the next page.
        hideKeyboard(etPassword, etEmail);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tvForgot:{
                try{
                    // The password is cleared before password recovery opens, which is shown with
                    // no arguments.
                    etPassword.setText("");
                    getPageNavigator().showClass(ForgotPasswordFragment.class, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }break;
            case R.id.tvContinue: {
                attemptLogin();
            }break;
            // Close returns to the current page with the fragment state.
            case R.id.ivClose:{
                try{
                    Bundle args = new Bundle();
                    saveState(args);
                    getPageNavigator().showCurrentPage(args, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }break;
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.etPassword) {
            // Submits on the standard Done action or on the app's custom login action id, and
            // returns true to consume it. Any other field or action is left to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == getResources().getInteger(R.integer.login)) {
                attemptLogin();
                return true;
            }
        }
        return false;
    }

}
