/*
 * Lets a user request a password-reset e-mail. The typed address is checked for emptiness and
 * e-mail format, then sent on a background ResetPasswordTask through NoldApiClient, after any
 * earlier task is cancelled. A dialog reports the outcome, and its button returns to the current
 * page with the value the request returned stored under "email". The field can be prefilled from
 * the fragment arguments or saved state. The keyboard is opened shortly after start and hidden on
 * stop.
 */
package io.nold.keychain.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.NoldApiClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordFragment extends BaseKeychainFragment implements View.OnClickListener, TextView.OnEditorActionListener {


    private EditText emailField;
    private TextInputLayout emailLayout;
    private ImageView closeButton;
    private TextView continueButton;
    private TextView titleText;
    private TextView subtitleText;

    /**
     * Holds the latest reset request. On each valid submit it is replaced, after the previous one
     * has been passed to AppUtils.cancelTask.
     */
    private ResetPasswordTask _resetTask;


    private void submitEmail() {
        String email = emailField.getText().toString();
        Pattern pattern;
        Matcher matcher;

        String error = "";

        pattern = Patterns.EMAIL_ADDRESS;
        // matches() requires the whole text to fit Patterns.EMAIL_ADDRESS, not just part of it.
        matcher = pattern.matcher(email);
        // isValid starts true and is cleared by either check. The empty check comes first, so an
        // empty field gets the empty message, not the format one.
        boolean isValid = true;
        if (TextUtils.isEmpty(email)) {
            emailLayout.setErrorEnabled(true);
            error = AppUtils.getFragmentStringRes(this, R.string.err_email_cannot_empty, "E-mail empty error message");
            isValid = false;
        } else if (!matcher.matches()) {
            emailLayout.setErrorEnabled(true);
            error = AppUtils.getFragmentStringRes(this, R.string.err_email_not_valid, "E-mail not valid error message");
            isValid = false;
        }
        if (isValid) {
            emailLayout.setErrorEnabled(false);
            emailLayout.setError("");

            String text = AppUtils.getFragmentStringRes(this, R.string.toast_Sending, "Sending toast message");
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();

            //send restore password request
            AppUtils.cancelTask(_resetTask);
            _resetTask = new ResetPasswordTask();
            // The address is passed as a String[], so execute receives that array itself as its
            // varargs, and doInBackground's cast of the raw Object[] to String[] succeeds.
            _resetTask.execute(new String[]{email});

        } else {
            // Validation failed: error display was enabled above, so only the message is set here,
            // and no request is sent.
            emailLayout.setError(error);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleText.setText(AppUtils.getFragmentStringRes(this, R.string.forgot_your_password, "label"));
        subtitleText.setText(AppUtils.getFragmentStringRes(this, R.string.forgot_your_password_text, "label"));


        continueButton.setText(AppUtils.getFragmentStringRes(this, R.string.send_password_reminder, "label"));
        emailField.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Email_address, "E-mail address hint"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forgot, container, false);
        emailLayout = AppUtils.findView(view, R.id.tilEmail);
        emailField = AppUtils.findView(view, R.id.etEmail);
        closeButton = AppUtils.findView(view, R.id.ivClose);
        continueButton = AppUtils.findView(view, R.id.tvContinue);
        titleText = AppUtils.findView(view, R.id.tvTitle);
        subtitleText = AppUtils.findView(view, R.id.tvSubtitle);


        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Changes the background of the hosting activity's window, not just this fragment's view.
        getActivity().getWindow().setBackgroundDrawableResource(R.drawable.intro_1_blurred);



    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reads "email" with AppUtils.getString from the arguments and the saved state; only a
        // non-empty value replaces the field text.
        String email = AppUtils.getString(getArguments(), savedInstanceState, "email", null);
        if (!TextUtils.isEmpty(email)) {
            emailField.setText(email);
        }
        // Listeners are attached only after the view state is restored: one for the keyboard
        // action and one for the continue and close buttons.
        emailField.setOnEditorActionListener(this);

        AppUtils.setClickListenerAll(this, continueButton, closeButton);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Posting to the field defers the work until the view is attached; the extra 600 ms
            // delay then focuses the field and opens the soft keyboard.
            emailField.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);


                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emailField.requestFocus();
                            imm.showSoftInput(emailField, 0);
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
        // Hides the keyboard that onStart opened, so it does not stay up after the form leaves the
        // screen.
        hideKeyboard(emailField);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tvContinue:
                submitEmail();
                break;
            case R.id.ivClose:
                // Closing returns to the current page with this fragment's saved state and sends
                // no request; a navigation failure is only printed.
                try {
                    Bundle bundle = new Bundle();
                    saveState(bundle);
                getPageNavigator().showCurrentPage(bundle, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
                break;
        }
    }


    /**
     * Called when an action is being performed.
     *
     * @param v        The view that was clicked.
     * @param actionId Identifier of the action.  This will be either the
     *                 identifier you supplied, or {@link EditorInfo#IME_NULL
     *                 EditorInfo.IME_NULL} if being called due to the enter key
     *                 being pressed.
     * @param event    If triggered by an enter key, this is the event; otherwise, this is null.
     * @return Return true if you have consumed the action, else false.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {

            case R.id.etEmail:
                // Accepts both the Done action and the action id stored in R.integer.send.
                // Returning true consumes the action, so the editor does no further handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == getResources().getInteger(R.integer.send)) {
                    submitEmail();
                    return true;
                }
                break;

        }
        // Other actions and other views are not consumed, so the default editor handling applies.
        return false;
    }


    /**
     * Raw AsyncTask. onPreExecute clears the error, doInBackground sends the request off the main
     * thread, and onPostExecute shows the dialog back on the main thread.
     */
    class ResetPasswordTask extends AsyncTask {
        /**
         * Set by sendResetEmail when the API call throws and read by showResult to choose the
         * failure text. It is cleared in onPreExecute, so each run starts with no error.
         */
        private Exception error;

        protected void showResult(final String email) {
            super.onPostExecute(email);
            // The form was closed while the request ran: no screen is left to show the result on.
            if (!isAdded()) {
                return;
            }

            hideKeyboard(emailField);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);

            String title = AppUtils.getFragmentStringRes(ForgotPasswordFragment.this, R.string.dialog_ttl_Reset_password, "Reset password dialog title");

            String buttonText = AppUtils.getFragmentStringRes(ForgotPasswordFragment.this, R.string.dialog_btn_OK, "Dialog button OK");
            String tmpText = AppUtils.getFragmentStringRes(ForgotPasswordFragment.this, R.string.dialog_cnt_forgot_password_instruction_X_desc, "Reset password dialog message");
            // email here is the value returned by forgotPassword, not the typed address; it fills
            // the placeholder in the instruction text.
            String content = String.format(tmpText, email);
            // A thrown error or a null result replaces the instruction with the generic failure
            // message, so the format result above is discarded.
            if (error != null || email == null) {
                content = AppUtils.getFragmentStringRes(ForgotPasswordFragment.this, R.string.somethings_wrong, "Reset password dialog message");
            }

            builder.setTitle(title).
                    setMessage(content).
                    setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                Bundle bundle = new Bundle();
                                // Passes the returned value under "email", the same key
                                // onViewStateRestored reads.
                                bundle.putString("email", email);
                                getPageNavigator().showCurrentPage(bundle, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            builder.show();


        }

        protected String sendResetEmail(String... params) {
            String email = params[0];

            Bundle data = new Bundle();
            data.putString("email", email);

            NoldApiClient apiClient = new NoldApiClient();
            String emailResult = null;

            try {
                // Runs on the background thread. If the call throws, emailResult stays null and
                // the exception is kept in error for showResult.
                emailResult = apiClient.forgotPassword(data);
            } catch (Exception e) {
                e.printStackTrace();
                this.error = e;
            }
            return emailResult;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendResetEmail((String[]) params);
        }

        @Override
        protected void onPostExecute(Object email) {
            showResult((String) email);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.error = null;

        }


    }
}
